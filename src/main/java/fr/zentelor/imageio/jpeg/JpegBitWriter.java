package fr.zentelor.imageio.jpeg;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * This class allows to write data, byte per byte or bit per bit, to a
 * <code>javax.imageio.stream.ImageOutputStream</code>.<br>
 * Instance are tied to a single stream.
 */
final class JpegBitWriter {

	/** Output to write to */
	private final ImageOutputStream output;
	/** Byte buffer for data to be written to the output **/
	private final byte[] buffer = new byte[20000];
	/** Write pointer to the buffer **/
	private int bufferPos = 0;

	/**
	 * Create a JPEG bit writer linked to the provided
	 * <code>ImageOutputStream</code>, backed with a byte array buffer.
	 * 
	 * @param output
	 *            The stream where bytes should be written to.
	 */
	JpegBitWriter(ImageOutputStream output) {

		this.output = output;
	}

	/** Write a JPEG marker to the output **/
	final void writeMarker(int marker) throws IOException {

		writeShort(0xFF00 | marker);
	}

	/** Write all data in buffer to the output **/
	final void flush() throws IOException {

		output.write(buffer, 0, bufferPos);
		bufferPos = 0;
	}

	/** Write a binary short (2 bytes on stream) to the output **/
	final void writeShort(int s) throws IOException {

		buffer[bufferPos++] = (byte) (s >> 8);
		// The buffer is flushed as soon as it is full, so no write ever indexes past it.
		if (bufferPos == 20000)
			flush();
		buffer[bufferPos++] = (byte) (s);
		if (bufferPos == 20000)
			flush();
	}

	/** Write a byte on the output **/
	final void writeByte(int b) throws IOException {

		buffer[bufferPos++] = (byte) (b);
		if (bufferPos == 20000)
			flush();
	}

	/** Number of bits pending in the bit buffer **/
	private int bitCount = 0;
	/** Partial byte waiting for completion **/
	private byte bitBuffer = 0;

	/**
	 * Write a value composed of the low <code>bitCount</code> bits in the
	 * parameter <code>value</code>, storing excess bit till completion.
	 * 
	 * @param value
	 *            The value to be written, only the low <code>bitCount</code>
	 *            bits will be written.
	 * @param bitCount
	 *            The number of bits to store from <code>value</code>
	 * @throws IOException
	 *             If a write error occurs.
	 */
	final void writeBits(short value, int bitCount) throws IOException {

		short currentVal = (short) (value & (short) ((1 << bitCount) - 1));
		int remaining = bitCount;
		while (remaining > 0) {
			if (remaining + this.bitCount >= 8) {
				// Save all we can to buffer and flush it
				this.bitBuffer |= (currentVal >>> (remaining + this.bitCount
				        - 8));
				// Bits fill each byte most significant first. With 3 bits pending and 7 to write,
				// the top 5 complete this byte and 2 remain.
				writeByte(this.bitBuffer);
				// The stuffed 00 stops a decoder from reading a data FF as a marker, matching
				// readByteUnstuffed.
				if (this.bitBuffer == (byte) 0xFF)
					writeByte(0x00); // 0xFF is stuffed as 0xFF00
				this.bitBuffer = 0x00;
				// Keep the 8 - bitCount remaining bits in currentVal
				remaining -= (8 - this.bitCount);
				this.bitCount = 0;
			}
			else {
				// Store more byte in the buffer
				currentVal = (short) (currentVal << (8 - (remaining + this.bitCount)));
				this.bitBuffer |= currentVal;
				this.bitCount += remaining;
				remaining = 0;
			}
		}
	}

	/** Pad any remaining bits in the buffer with 1s and write it. **/
	final void flushBits() throws IOException {

		if (this.bitCount > 0) {
			// Padding with 1 bits completes the last byte of the scan before a marker follows.
			writeBits((short) 0xFF, 8 - this.bitCount);
		}
	}
}
