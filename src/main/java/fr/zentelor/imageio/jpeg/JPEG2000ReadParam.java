package fr.zentelor.imageio.jpeg;

import javax.imageio.ImageReadParam;

/**
 * Fronts the native library: parameters of its JPEG 2000 reader, which is not part of this source.
 */
public class JPEG2000ReadParam extends ImageReadParam {

	private int reduceFactor;

	public void setReduceFactor(int reduceFactor) {

		this.reduceFactor = reduceFactor;
	}
}
