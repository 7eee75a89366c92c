package fr.zentelor.imageio.jpeg;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.stream.ImageInputStream;

/**
 * This class allows to read data from a
 * <code>javax.imageio.stream.ImageInputStream</code> on a bit basis.<br>
 * Instance are tied to a single stream.
 * <p>
 * This class also provides the methods necessary to verify whether the stream
 * is at a marker segment (a JPEG code that can appear anywhere, not just in the
 * data stream) and to read these segments.
 */
final class JpegBitReader {

	/** Input buffer **/
	private final byte[] buffer;
	/** current position in the buffer **/
	private int bufferPos = 0;
	/** end of the buffer, at which 'fillBuffer' will be called. **/
	private int bufferEnd = 0;
	/** The input stream **/
	private final ImageInputStream input;
	/** MarkerSegment instance for the last marker segment read. **/
	private MarkerSegment segment = null;

	/**
	 * Create a JPEG bit reader linked to the provided
	 * <code>ImageInputStream</code>, backed with a byte array buffer.
	 * <code>ImageInputStream</code> methods <code>read()</code> and
	 * <code>readShort()</code> should not be called if the BitReader didn't
	 * observe the position of the stream after these calls.
	 * 
	 * @param input
	 *            The ImageInputStream storing the byte data.
	 * @param bufferSize
	 *            The size of the buffer to read in data.
	 */
	JpegBitReader(ImageInputStream input, int bufferSize) {

		this.input = input;
		this.buffer = new byte[bufferSize];
	}

	/**
	 * Get the current position of the stream.
	 * 
	 * @return The current stream position.
	 */
	final long getPosition() throws IOException {

		// The stream is ahead by the unread buffered bytes. If 100 bytes were buffered and 30
		// consumed, the logical position is 70 bytes behind the stream.
		return input.getStreamPosition() - (bufferEnd - bufferPos);
	}

	/**
	 * Read the marker found at the current position of the stream, if found,
	 * and remember it as the current marker segment.
	 * 
	 * @return MarkerSegment object when a marker was found, null if no marker
	 *         was found or its length is invalid.
	 * @throws IOException
	 */
	final MarkerSegment readMarker() throws IOException {

		// Read the next byte to find '0xFF' marker
		if (bufferPos == bufferEnd)
			fillBuffer(2);
		// A non-FF byte is consumed even though no marker is returned.
		if (buffer[bufferPos++] != (byte) 0xFF)
			return null;
		if (bufferPos == bufferEnd)
			fillBuffer(1);
		// Runs of FF are fill bytes; the first byte after them that is not FF is the marker code.
		int valueRead = (buffer[bufferPos++] & 0xFF);
		// Skip fill bytes (0xFF)
		while (valueRead == 0xFF) {
			if (bufferPos == bufferEnd)
				fillBuffer(1);
			valueRead = (buffer[bufferPos++] & 0xFF);
		}
		// We weren't after a marker segment
		if (valueRead <= 0)
			return null;
		// Get the segment length
		int segmentLength = 0;
		// The stored length includes its own 2 bytes
		if (!MarkerSegment.hasNoLength[valueRead]) {
			// The stored length counts its own two bytes, so a stored 2 means empty data and
			// values below 2 are rejected. The segment position is taken after these bytes.
			segmentLength = readUnsignedShort() - 2;
			// Negative length is forbidden
			if (segmentLength < 0)
				return null;
		}
		// Create a marker segment reference for this new segments
		segment = new MarkerSegment(valueRead, segmentLength, this.getPosition());
		return segment;
	}

	/**
	 * Skips the length of the current segment ahead of the current read
	 * position.
	 * 
	 * @return true if data was disposed, false if not skipped, or error.
	 */
	final boolean skipSegmentData() throws IOException {

		if (segment == null)
			return false;
		if (segment.length == 0)
			return true;
		// Skips from the current position, so this assumes none of the segment data has been read
		// yet.
		bufferPos += segment.length;
		if (bufferPos > this.bufferEnd) {
			// Bytes past the buffer are skipped on the stream and the buffer is marked empty. The
			// result is false when the stream skips fewer bytes than asked.
			boolean ret = input.skipBytes(bufferPos
			        - this.bufferEnd) == (bufferPos - this.bufferEnd);
			bufferPos = this.bufferEnd;
			return ret;
		}
		return true;
	}

	/**
	 * Skip a number of bytes forward. Potentially more efficient than
	 * <code>input.seek(input.getStreamPosition() + n)</code>.
	 * 
	 * @param n
	 *            Amount to skip.
	 */
	final void seekForward(long n) throws IOException {

		bufferPos += n;
		if (bufferPos > bufferEnd) {
			// The stream position already includes every buffered byte, so only the part beyond
			// bufferEnd is sought.
			input.seek(input.getStreamPosition() + (bufferPos - bufferEnd));
			bufferPos = bufferEnd;
		}
	}

	/**
	 * Return an 2 bytes unsigned integer from the input stream.
	 * 
	 * @throws IOException
	 */
	final int readUnsignedShort() throws IOException {

		// Efficient path
		if (bufferEnd > bufferPos + 2) {
			// The strict comparison sends exactly two remaining bytes to the slow path, which
			// handles them correctly.
			bufferPos += 2;
			return ((buffer[bufferPos - 2] & 0xff) << 8) | (buffer[bufferPos - 1] & 0xff);
		}
		// Slow path
		if (bufferEnd == bufferPos)
			fillBuffer(2);
		// Bytes are taken one at a time because a refill discards the buffer, so a value may
		// straddle two fills.
		byte b1 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(1);
		byte b2 = buffer[bufferPos++];
		return ((b1 & 0xff) << 8) | (b2 & 0xff);
	}

	/**
	 * Read an unsigned byte from the input stream.
	 * 
	 * @return unsigned byte. Throws EOFException if EOF full was reached.
	 */
	final int readUnsignedByte() throws IOException {

		if (bufferEnd == bufferPos)
			fillBuffer(1);
		return (buffer[bufferPos++] & 0xff);
	}

	/**
	 * Read a byte from the input stream using unstuffing of FF bytes followed
	 * by 00 bytes. Advances the stream.
	 */
	private int readByteUnstuffed() throws IOException {

		if (bufferEnd == bufferPos)
			fillBuffer(1);
		int byteRead = (buffer[bufferPos++] & 0xff);
		if (byteRead == 0xFF) {
			// Markers are not supported here: a FF byte must be followed by a
			// 00 stuffing byte, which is discarded
			if (bufferEnd == bufferPos)
				fillBuffer(1);
			// FF in entropy data must be followed by a 00 stuffing byte, which is dropped. FF
			// itself is returned as data.
			if (buffer[bufferPos++] != 0)
				throw new IIOException("Corrupted Stream at pos " + getPosition());
		}
		return byteRead;
	}

	/**
	 * Return an 4 bytes unsigned integer from the input stream.
	 * 
	 * @return unsigned integer. Throws EOFException if EOF full was reached.
	 */
	final long readUnsignedInt() throws IOException {

		// Efficient path
		if (bufferEnd > bufferPos + 4) {
			bufferPos += 4;
			// The mask to long stops sign extension: FF 00 00 00 gives 4278190080, not -16777216.
			return (((buffer[bufferPos - 4] & 0xff) << 24)
			        | ((buffer[bufferPos - 3] & 0xff) << 16)
			        | ((buffer[bufferPos - 2] & 0xff) << 8) | (buffer[bufferPos - 1] & 0xff))
			        & 0xFFFFFFFFL;
		}
		// Slow path
		if (bufferEnd == bufferPos)
			fillBuffer(4);
		byte b1 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(3);
		byte b2 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(2);
		byte b3 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(1);
		byte b4 = buffer[bufferPos++];
		return (((b1 & 0xff) << 24) | ((b2 & 0xff) << 16)
		        | ((b3 & 0xff) << 8) | (b4 & 0xff)) & 0xFFFFFFFFL;
	}

	/**
	 * Return an 4 bytes signed integer from the input stream.
	 * 
	 * @return signed integer. Throws EOFException if EOF full was reached.
	 */
	final int readInt() throws IOException {

		// Efficient path
		if (bufferEnd > bufferPos + 4) {
			bufferPos += 4;
			return ((buffer[bufferPos - 4] & 0xff) << 24) | ((buffer[bufferPos - 3] & 0xff) << 16)
			        | ((buffer[bufferPos - 2] & 0xff) << 8) | (buffer[bufferPos - 1] & 0xff);
		}
		// Slow path
		if (bufferEnd == bufferPos)
			fillBuffer(4);
		byte b1 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(3);
		byte b2 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(2);
		byte b3 = buffer[bufferPos++];
		if (bufferEnd == bufferPos)
			fillBuffer(1);
		byte b4 = buffer[bufferPos++];
		return ((b1 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b3 & 0xff) << 8)
		        | (b4 & 0xff);
	}

	/** Returns true if the bit reader is in the current marker segment). **/
	final boolean isInSegment() throws IOException {

		// The logical position is compared, not the stream position, which may be ahead because of
		// buffering.
		if (segment != null && segment.position + segment.length > getPosition())
			return true;
		return false;
	}

	/** Number of bits left in the bit buffer **/
	private int bitsLeft = 0;
	/** Store bit to read byte-wise **/
	private int bitBuffer;

	/**
	 * Reads a single bit from the JPEG stream. Throws EOFException when the
	 * stream ends. Markers aren't dealt with as they shouldn't appear in the
	 * bit stream.
	 */
	final int readBit() throws IOException {

		if (this.bitsLeft == 0) {
			this.bitBuffer = this.readByteUnstuffed();
			this.bitsLeft = 8;
		}

		this.bitsLeft--;
		// Bits are taken most significant first.
		return (this.bitBuffer >> (this.bitsLeft)) & 1;
	}

	/** Array to keep binary mask of int size : 0b1, 0b11, 0b111, ... **/
	private final static int[] bitMasks = new int[] { 0, 0x01, 0x03, 0x07, 0x0F,
	        0x1F, 0x3F, 0x7F, 0xFF };

	/**
	 * Reads an <code>n</code> bits from the JPEG stream. Throws EOFException
	 * when the stream ends. Markers aren't dealt with as they shouldn't appear
	 * in the bit stream.
	 * 
	 * @param n
	 *            The number of bits to read.
	 */
	final int readBits(int n) throws IOException {

		if (this.bitsLeft == 0) {
			this.bitBuffer = this.readByteUnstuffed();
			this.bitsLeft = 8;
		}
		// All bits to read are in the bitBuffer
		if (n <= this.bitsLeft) {
			this.bitsLeft -= n;
			// bitMasks has nine entries, so each partial read must take at most 8 bits.
			return (this.bitBuffer >> (this.bitsLeft)) & bitMasks[n];
		}
		// Get the bits left in the stream
		int n1 = n - this.bitsLeft;
		// The bits left in the current byte become the top of the result. For example, 3 bits left
		// and n = 12 takes those 3, a whole byte, then 1 more bit: n may not exceed bitsLeft + 16.
		int result = (this.bitBuffer & bitMasks[this.bitsLeft]) << n1;
		// Read up to 8 bits
		this.bitBuffer = this.readByteUnstuffed();
		// Remaining bits are in this byte
		if (n1 <= 8) {
			this.bitsLeft = 8 - n1;
			return result | ((this.bitBuffer >> (this.bitsLeft)) & (bitMasks[n1]));
		}
		// Otherwise keep on reading bits
		n1 -= 8;
		result |= (this.bitBuffer << (n1));
		this.bitBuffer = this.readByteUnstuffed();
		this.bitsLeft = 8 - n1;
		return result | ((this.bitBuffer >> (this.bitsLeft)) & (bitMasks[n1]));
	}

	/** Resets the bit buffer. */
	final void resetBits() {

		// Drops the unread bits of the current byte, so the next bit read starts on a fresh byte.
		this.bitsLeft = 0;
	}

	/** Read a sequence of bytes. Advances the stream. */
	final void readBytes(byte[] bytes) throws IOException {

		int lengthLeftInBuffer = this.bufferEnd - bufferPos;
		// Fill the array and advance the bufferPos
		if (bytes.length <= lengthLeftInBuffer) {
			System.arraycopy(buffer, this.bufferPos, bytes, 0, bytes.length);
			this.bufferPos += bytes.length;
			return;
		}
		// Fill array with all that's left in the buffer, then query the input
		if (lengthLeftInBuffer > 0)
			System.arraycopy(buffer, bufferPos, bytes, 0, lengthLeftInBuffer);
		// The remainder is read straight from the stream without unstuffing. The buffer is marked
		// empty so getPosition stays consistent.
		this.input.readFully(bytes, lengthLeftInBuffer, (bytes.length - lengthLeftInBuffer));
		this.bufferPos = this.bufferEnd;
	}

	/**
	 * Read more data from the stream, discarding the current buffer content.
	 * Throws EOFException if the stream ends before enough bytes were read.
	 * 
	 * @param minBytes
	 *            Minimum number of bytes to read into the buffer.
	 * @throws IOException
	 */
	private void fillBuffer(int minBytes) throws IOException {

		this.bufferPos = 0;
		this.bufferEnd = 0;
		int bytesRead = 0;
		// read may return fewer bytes than asked, so reading continues until at least minBytes
		// bytes are buffered. Only call this when the buffer is used up, since it discards unread
		// bytes.
		while (this.bufferEnd < minBytes) {
			if ((bytesRead = this.input.read(this.buffer,
			        this.bufferEnd, this.buffer.length - this.bufferEnd)) == -1)
				throw new EOFException();
			else
				this.bufferEnd += bytesRead;
		}
	}
}
