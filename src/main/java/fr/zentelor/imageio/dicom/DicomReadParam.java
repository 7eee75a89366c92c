package fr.zentelor.imageio.dicom;

import javax.imageio.ImageReadParam;

/**
 * Parameter set for reading one DICOM image: stored, real world or
 * modality values, the VOI view and the JPEG 2000 reduce factor.
 */

public class DicomReadParam extends ImageReadParam
{
	private boolean readStoredValues = false;
	private String readRealWorldValues = null;
	private VOILUTType voiLutType = null;
	private int voiLutViewIndex = 0;
	private int reduceFactor = 0;

	/**
	 * Create a new DicomReadParam instance with
	 * default parameters.
	 */

	public DicomReadParam()
	{
	}

	/**
	 * Whether stored pixel values are read as-is, with the
	 * stored color model. This wins over real world values.
	 *
	 * @param readStoredValues whether to read stored values
	 */

	public void setReadStoredValues(final boolean readStoredValues)
	{
		this.readStoredValues = readStoredValues;
	}

	public boolean getReadStoredValues()
	{
		return readStoredValues;
	}

	/**
	 * Selects the Real World Value Mapping item whose LUT Label or
	 * Measurement Units Code Value equals the given string; an empty
	 * string selects the first item, null reads modality values.
	 *
	 * @param label LUT label or units code value, or null
	 */

	public void setReadRealWorldValues(final String label)
	{
		readRealWorldValues = label;
	}

	public String getReadRealWorldValues()
	{
		return readRealWorldValues;
	}

	/**
	 * The kind of VOI view applied at read time; null chooses
	 * a window first, then a VOI LUT.
	 *
	 * @param type VOI LUT type or null
	 */

	public void setVOILUTType(final VOILUTType type)
	{
		voiLutType = type;
	}

	public VOILUTType getVOILUTType()
	{
		return voiLutType;
	}

	public void setVOILUTViewIndex(final int index)
	{
		if(index < 0)
			throw new IllegalArgumentException("Negative VOI view index");
		voiLutViewIndex = index;
	}

	public int getVOILUTViewIndex()
	{
		return voiLutViewIndex;
	}

	public void JPEG2000_setReduceFactor(final int reduceFactor)
	{
		if(reduceFactor < 0)
			throw new IllegalArgumentException("Negative reduce factor");
		this.reduceFactor = reduceFactor;
	}

	public int JPEG2000_getReduceFactor()
	{
		return reduceFactor;
	}
}
