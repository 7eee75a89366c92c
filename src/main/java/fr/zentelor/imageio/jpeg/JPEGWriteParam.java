package fr.zentelor.imageio.jpeg;

import javax.imageio.ImageWriteParam;

/**
 * Fronts the native library: parameters of its 12-bit JPEG writer, which is not part of this
 * source.
 */
public class JPEGWriteParam extends ImageWriteParam {

	private int writeJFIF;
	private int writeAdobe;

	public void setWriteJFIF(int writeJFIF) {

		this.writeJFIF = writeJFIF;
	}

	public void setWriteAdobe(int writeAdobe) {

		this.writeAdobe = writeAdobe;
	}
}
