package fr.zentelor.imageio.dicom;

import javax.imageio.ImageWriteParam;

/**
 * Parameter set for one instance of a DICOM-encoded image.
 * Contains compression parameters (JPEG2000 or JPEG lossless)
 * and a transfer syntax UID as compression type.
 */

public class DicomWriteParam extends ImageWriteParam
{
	private boolean qualityIsBitRate = true;
	private float[] compressionQualities = null;
	private int maxCodestreamSize = 0;
	private boolean reversible = true;
	private int numResolutions = 6;
	private int predictor = 1;
	private boolean writeStoredValues = false;

	/**
	 * Create a new DicomWriteParam instance with
	 * default parameters.
	 */

	public DicomWriteParam()
	{
		canWriteCompressed = true;
		canWriteProgressive = false;
		canWriteTiles = false;
		// Compression type names are transfer syntax UIDs, which TransferSyntaxes.lookup resolves
		// back.
		compressionTypes = TransferSyntaxes.COMPRESSED_UIDS;
		compressionType = null;
		compressionMode = MODE_DEFAULT;
	}

	/**
	 * Whether stored pixel values are written as-is,
	 * without modality mapping.
	 *
	 * @return whether to write stored values
	 */

	public boolean getWriteStoredValues()
	{
		return writeStoredValues;
	}

	/**
	 * Reset all compression parameters to their defaults,
	 * clearing the compression type.
	 */

	@Override
	public void unsetCompression()
	{
		// The inherited call throws unless the mode is MODE_EXPLICIT, so the resets below run only
		// in that mode. The values must match the field initializers. writeStoredValues is not a
		// compression setting and survives.
		super.unsetCompression();
		qualityIsBitRate = true;
		compressionQualities = null;
		maxCodestreamSize = 0;
		reversible = true;
		numResolutions = 6;
		predictor = 1;
	}

	/**
	 * Whether stored pixel values are written as-is,
	 * without modality mapping.
	 *
	 * @param writeStoredValues whether to write stored values
	 */

	public void setWriteStoredValues(final boolean writeStoredValues)
	{
		this.writeStoredValues = writeStoredValues;
	}

	/**
	 * Every JPEG2000 and JPEG lossless accessor below, and both quality accessors, throw
	 * IllegalStateException unless setCompressionMode(MODE_EXPLICIT) was called first.
	 */
	private void requireExplicitMode()
	{
		if(getCompressionMode() != MODE_EXPLICIT)
			throw new IllegalStateException("Compression mode is not MODE_EXPLICIT");
	}

	/**
	 * Sets the compression quality, which also becomes the
	 * single JPEG2000 compression quality level.
	 */

	@Override
	public void setCompressionQuality(final float quality)
	{
		// Unlike the inherited version, this makes no range or compression-type check, so a bit
		// rate above 1.0 is kept as given. It also replaces any list set through
		// JPEG2000_setCompressionQualities with this single value.
		requireExplicitMode();
		compressionQuality = quality;
		compressionQualities = new float[] { quality };
	}

	@Override
	public float getCompressionQuality()
	{
		requireExplicitMode();
		return compressionQuality;
	}

	/**
	 * Sets whether JPEG2000 compression quality values
	 * are bit rates.
	 */

	public void JPEG2000_setQualityIsBitRate(final boolean qualityIsBitRate)
	{
		requireExplicitMode();
		this.qualityIsBitRate = qualityIsBitRate;
	}

	/**
	 * Returns whether JPEG2000 compression quality values
	 * are bit rates.
	 *
	 * @return {@code true} iff the compression qualities are
	 * bit rates
	 */

	public boolean JPEG2000_isQualityBitRate()
	{
		requireExplicitMode();
		return qualityIsBitRate;
	}

	/**
	 * Sets the list of JPEG2000 compression quality levels.
	 * The meaning of the levels depends on
	 * {@link #JPEG2000_setQualityIsBitRate(boolean)}.
	 * The default is {@code null}.
	 *
	 * @param qualities an array of compression quality levels,
	 * or {@code null}
	 */

	public void JPEG2000_setCompressionQualities(final float[] qualities)
	{
		requireExplicitMode();
		// The array is cloned, so later changes to the caller's array do not alter these settings.
		// The single compressionQuality is left unchanged.
		compressionQualities = qualities == null ? null : qualities.clone();
	}

	/**
	 * Returns the list of JPEG2000 compression quality levels.
	 * The meaning of the levels depends on
	 * whether {@link #JPEG2000_isQualityBitRate()} is true.
	 * The default value is {@code null}.
	 *
	 * @return a copy of the compression quality levels, or
	 * {@code null}
	 */

	public float[] JPEG2000_getCompressionQualities()
	{
		requireExplicitMode();
		return compressionQualities == null ? null
			: compressionQualities.clone();
	}

	/**
	 * Sets a JPEG2000-specific maximum code-stream size.
	 * Defaults to 0.
	 *
	 * @param maxCSize a maximum codestream size
	 */

	public void JPEG2000_setMaxCodestreamSize(final int maxCSize)
	{
		requireExplicitMode();
		maxCodestreamSize = maxCSize;
	}

	/**
	 * Returns the JPEG2000-specific maximum code-stream size.
	 * Defaults to 0.
	 *
	 * @return the maximum codestream size
	 */

	public int JPEG2000_getMaxCodestreamSize()
	{
		requireExplicitMode();
		return maxCodestreamSize;
	}

	/**
	 * Specifies whether the JPEG2000 compressor
	 * may use reversible compression.
	 * Defaults to {@code true}.
	 *
	 * @param reversible {@code true} if reversible compression
	 * may be used
	 */

	public void JPEG2000_setReversible(final boolean reversible)
	{
		requireExplicitMode();
		this.reversible = reversible;
	}

	/**
	 * Returns {@code true} if the JPEG2000 compressor
	 * may use reversible compression.
	 *
	 * @return {@code true} if reversible compression may be used
	 */

	public boolean JPEG2000_isReversible()
	{
		requireExplicitMode();
		return reversible;
	}

	/**
	 * Sets the number of resolution levels for
	 * JPEG2000 compression (6 by default).
	 *
	 * @param nr the number of resolutions
	 *
	 * @see #JPEG2000_getNumResolutions()
	 */

	public void JPEG2000_setNumResolutions(final int nr)
	{
		requireExplicitMode();
		numResolutions = nr;
	}

	/**
	 * Returns the number of resolution levels
	 * for JPEG2000 compression (6 by default).
	 *
	 * @return the number of resolutions
	 *
	 * @see #JPEG2000_setNumResolutions(int)
	 */

	public int JPEG2000_getNumResolutions()
	{
		requireExplicitMode();
		return numResolutions;
	}

	/**
	 * Sets the DICOM JPEG lossless predictor value SV.
	 *
	 * @param SV predictor SV to use in codestream
	 */
	public void JPEGLossless_setPredictor(final int SV)
	{
		requireExplicitMode();
		predictor = SV;
	}

	/**
	 * Returns the DICOM JPEG lossless predictor value SV.
	 *
	 * @return predictor currently set
	 */
	public int JPEGLossless_getPredictor()
	{
		requireExplicitMode();
		return predictor;
	}

	@Override
	public String getLocalizedCompressionTypeName()
	{
		// This returns null while no type is set or the UID is not known.
		final TransferSyntax ts = compressionType == null ? null :
			TransferSyntaxes.lookup(compressionType);
		return ts == null ? null : ts.name;
	}

	@Override
	public boolean isCompressionLossless()
	{
		// An unset or unknown compression type counts as lossless, and unlike the inherited method
		// no mode check is made.
		final TransferSyntax ts = compressionType == null ? null :
			TransferSyntaxes.lookup(compressionType);
		return ts == null || ts.lossless;
	}
}
