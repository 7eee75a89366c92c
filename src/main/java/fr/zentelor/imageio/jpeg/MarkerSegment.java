package fr.zentelor.imageio.jpeg;

/**
 * This class represents a marker segment of a JPEG stream. Marker segments are
 * data in the JPEG stream that are tagged with a header byte, follow by a 2
 * byte length and a data containers.
 * <p>
 * Use the <code>marker</code>, <code>length</code> and <code>position</code>
 * fields to read the data that the marker points to.
 */
final class MarkerSegment {

	/**
	 * Flags for the markers that have no length bytes.
	 */
	static final boolean[] hasNoLength = new boolean[256];
	static {
		// Markers flagged here have no length field; readMarker gives them length 0 and reads no
		// length bytes.
		for (int i = 0; i < 8; i++)
			MarkerSegment.hasNoLength[0xD0 + i] = true;
		MarkerSegment.hasNoLength[0xD8] = true;
		MarkerSegment.hasNoLength[0x4F] = true;
		MarkerSegment.hasNoLength[0x93] = true;
		MarkerSegment.hasNoLength[0xD9] = true;
		MarkerSegment.hasNoLength[0x01] = true;
	}

	/** Marker id and segment size **/
	int marker, length;
	/**
	 * Position at the start of the marker data (after the header bytes and
	 * length bytes)
	 **/
	long position;

	/**
	 * Create a MarkerSegment.
	 * 
	 * @param id
	 *            Id of the marker element.
	 * @param length
	 *            Length, in bytes, of the marker element.
	 * @param position
	 *            Position at the start of the marker segment data.
	 */
	MarkerSegment(int id, int length, long position) {

		this.marker = id;
		this.length = length;
		// The position points past the marker and length bytes, so position + length is the end of
		// the segment.
		this.position = position;
	}
}
