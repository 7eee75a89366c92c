package fr.zentelor.imageio.jpeg;

import javax.imageio.ImageWriteParam;

/**
 * Fronts the native library: parameters of its JPEG-LS writer, which is not part of this source.
 */
public class JPEGLSWriteParam extends ImageWriteParam {

	private int interleaving;

	public JPEGLSWriteParam() {

		canWriteCompressed = true;
	}

	@Override
	public void setCompressionQuality(float quality) {

		if (getCompressionMode() != MODE_EXPLICIT)
			throw new IllegalStateException("Compression mode not MODE_EXPLICIT!");
		compressionQuality = quality;
	}

	/**
	 * @param interleaving 0 for no interleaving, 2 for sample interleaving
	 */
	public void setInterleaving(int interleaving) {

		this.interleaving = interleaving;
	}
}
