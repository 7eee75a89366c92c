/*
 * Holds JPEG 2000 writer settings as plain fields set through setters. The constructor enables
 * compression and offers two compression types. setCompressionQuality accepts a quality only after
 * setCompressionMode(MODE_EXPLICIT).
 */
package fr.zentelor.imageio.jpeg;

import javax.imageio.ImageWriteParam;

/**
 * Fronts the native library: parameters of its JPEG 2000 writer, which is not part of this source.
 */
public class JPEG2000WriteParam extends ImageWriteParam {

	private boolean qualityIsBitRate;
	private float[] compressionQualities;
	private int maxCodestreamSize;
	private int numResolutions;

	public JPEG2000WriteParam() {

		// Without this flag, the compression setters of ImageWriteParam throw
		// UnsupportedOperationException.
		canWriteCompressed = true;
		// setCompressionType accepts only a name found in this array.
		compressionTypes = new String[] { "reversible", "irreversible" };
	}

	@Override
	public void setCompressionQuality(float quality) {

		// Unlike the base method, there is no 0 to 1 range check and no need to pick a compression
		// type first, so any float is stored.
		if (getCompressionMode() != MODE_EXPLICIT)
			throw new IllegalStateException("Compression mode not MODE_EXPLICIT!");
		compressionQuality = quality;
	}

	public void setQualityIsBitRate(boolean qualityIsBitRate) {

		this.qualityIsBitRate = qualityIsBitRate;
	}

	public void setCompressionQualities(float[] qualities) {

		compressionQualities = qualities;
	}

	public void setMaxCodestreamSize(int size) {

		maxCodestreamSize = size;
	}

	public void setNumResolutions(int numResolutions) {

		this.numResolutions = numResolutions;
	}
}
