/*
 * Packs a DICOM tag into one int, with the group in the high 16 bits and the element in the low
 * 16, and converts between that packing, its two parts and the printed form.
 */
package fr.zentelor.imageio.dicom;

/**
 * Tags used by the code, as {@code 0xGGGGEEEE} values, and helpers on tags.
 */
public final class Tag {

	/**
	 * Group 0000 elements, which are the fields of a command set.
	 */
	public static final int CommandGroupLength = 0x00000000;
	public static final int AffectedSOPClassUID = 0x00000002;
	public static final int CommandField = 0x00000100;
	public static final int MessageID = 0x00000110;
	public static final int MessageIDBeingRespondedTo = 0x00000120;
	public static final int DataSetType = 0x00000800;
	public static final int Status = 0x00000900;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int HighBit = 0x00280102;
	public static final int PixelRepresentation = 0x00280103;
	public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
	public static final int GreenPaletteColorLookupTableDescriptor = 0x00281102;
	public static final int BluePaletteColorLookupTableDescriptor = 0x00281103;
	public static final int RedPaletteColorLookupTableData = 0x00281201;
	public static final int GreenPaletteColorLookupTableData = 0x00281202;
	public static final int BluePaletteColorLookupTableData = 0x00281203;
	/** The group 6000 value; other overlay groups are ORed into it. */
	public static final int OverlayType = 0x60000040;
	/** The group 6000 value; other overlay groups are ORed into it. */
	public static final int OverlayData = 0x60003000;
	public static final int ExtendedOffsetTable = 0x7FE00001;
	public static final int ExtendedOffsetTableLengths = 0x7FE00002;
	public static final int PixelData = 0x7FE00010;
	/**
	 * Group FFFE sets the sign bit, so these three values are negative ints, and signed
	 * comparisons order them before every other tag.
	 */
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	private Tag() {
	}

	/**
	 * Only the element is masked, so an element of -1 becomes FFFF instead of spilling into the
	 * group; create(0x7FE0, 0x0010) gives 0x7FE00010.
	 */
	public static int create(int group, int element) {
		return (group << 16) | (element & 0xFFFF);
	}

	/**
	 * The group as an unsigned 16-bit value.
	 */
	public static int getGroupNumber(int tag) {
		// The unsigned shift turns 0xFFFEE000 into 0xFFFE (65534); a signed shift would give -2.
		return tag >>> 16;
	}

	public static int getElementNumber(int tag) {
		// The mask keeps the element positive even when its top bit is set, as in E0DD.
		return tag & 0xFFFF;
	}

	/**
	 * Gives "(GGGG,EEEE)" in upper-case hexadecimal.
	 */
	public static String toString(int tag) {
		// toString(0x00280010) gives "(0028,0010)".
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}

}
