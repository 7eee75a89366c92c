package fr.zentelor.imageio.jpeg;

import javax.imageio.ImageWriteParam;

/**
 * Parameters of the lossless JPEG writer: the predictor (selection value 1 to 7) and whether the
 * bands are written in one interleaved scan or in one scan per band.
 */
public class JPEGLosslessWriteParam extends ImageWriteParam {

	private int predictor = 1;
	private boolean bandsInterleaved = true;

	public JPEGLosslessWriteParam() {

		canWriteCompressed = true;
	}

	public int getPredictor() {

		return predictor;
	}

	public void setPredictor(int predictor) {

		this.predictor = predictor;
	}

	public boolean areBandsInterleaved() {

		return bandsInterleaved;
	}

	public void setBandsInterleaved(boolean interleaved) {

		bandsInterleaved = interleaved;
	}

	/**
	 * Stores any value: the quality has no meaning for a lossless codec.
	 */
	@Override
	public void setCompressionQuality(float quality) {

		if (getCompressionMode() != MODE_EXPLICIT)
			throw new IllegalStateException("Compression mode not MODE_EXPLICIT!");
		compressionQuality = quality;
	}
}
