/*
 * Describes one DICOM value as a byte range (offset and length) inside an Input, together with its
 * VR code and byte order, and copies or exposes those bytes. writeConverted seeks the Input's
 * stream and copies the value to an output stream, regrouping it between the element widths found
 * in VR_SIZES. writeTo copies it byte for byte, and open wraps the range in a
 * DicomSubImageInputStream. Each of these reads the length at call time, which setLength can
 * change.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.HashMap;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

class DicomElement {
	/**
	 * Element width in bytes per VR code; a VR that is absent from the map is treated as one byte
	 * wide.
	 */
	private static final HashMap<String, Integer> VR_SIZES;
	static {
		VR_SIZES = new HashMap<>();
		VR_SIZES.put("US", 2);
		VR_SIZES.put("SS", 2);
		VR_SIZES.put("OW", 2);
		VR_SIZES.put("AT", 2);
		VR_SIZES.put("OF", 4);
		VR_SIZES.put("OL", 4);
		VR_SIZES.put("UL", 4);
		VR_SIZES.put("SL", 4);
		VR_SIZES.put("FL", 4);
		VR_SIZES.put("OD", 8);
		VR_SIZES.put("FD", 8);
		VR_SIZES.put("UV", 8);
		VR_SIZES.put("SV", 8);
		VR_SIZES.put("OV", 8);
	}

	final long offset;
	private long length;
	final Input input;
	private String vr;
	private boolean bigEndian;

	DicomElement(Input input, long offset, long length, String vr, boolean bigEndian) {
		assert length >= 0;
		this.offset = offset;
		this.length = length;
		this.input = input;
		this.vr = vr;
		this.bigEndian = bigEndian;
	}

	final void writeConverted(ImageOutputStream out, String outVR) throws IOException {
		ImageInputStream in = input.getStream();
		in.seek(offset);
		long i = 0;
		Integer s = VR_SIZES.get(vr);
		int inLength = (s == null) ? 1 : s;
		// The value must hold a whole number of elements, so 6 bytes of a 4-byte VR fail here.
		if ((length % inLength) != 0)
			throw new DicomException("ProtocolViolation", "Illegal length");
		long count = length / inLength;
		s = VR_SIZES.get(outVR);
		int outLength = (s == null) ? 1 : s;
		// The branch is chosen by the pair of input and output widths; any pair not handled below,
		// such as 4 to 2, throws.
		if (inLength == 1 && outLength == 1) {
			byte[] buffer = new byte[2048];
			while (i < length) {
				int avail = (int) ((length - i > 2048) ? 2048 : length - i);
				in.readFully(buffer, 0, avail);
				out.write(buffer, 0, avail);
				i += avail;
			}
		} else if (inLength == 2 && outLength == 2) {
			// Same-width copies read with the element's byte order and write with whatever order
			// out has, so when the two orders differ, the bytes of each element are swapped.
			in.setByteOrder((bigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			short[] buffer = new short[1024];
			while (i < count) {
				int avail = (int) ((count - i > 1024) ? 1024 : count - i);
				in.readFully(buffer, 0, avail);
				out.writeShorts(buffer, 0, avail);
				i += avail;
			}
		} else if (inLength == 4 && outLength == 4) {
			in.setByteOrder((bigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			int[] buffer = new int[512];
			while (i < count) {
				int avail = (int) ((count - i > 512) ? 512 : count - i);
				in.readFully(buffer, 0, avail);
				out.writeInts(buffer, 0, avail);
				i += avail;
			}
		} else if (inLength == 8 && outLength == 8) {
			in.setByteOrder((bigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			long[] buffer = new long[512];
			while (i < count) {
				int avail = (int) ((count - i > 512) ? 512 : count - i);
				in.readFully(buffer, 0, avail);
				out.writeLongs(buffer, 0, avail);
				i += avail;
			}
		} else if (inLength == 2 && outLength == 1) {
			in.setByteOrder((bigEndian) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			short[] buff = new short[1024];
			byte[] buffer = new byte[2048];
			while (i < count) {
				int avail = (int) ((count - i > 1024) ? 1024 : count - i);
				in.readFully(buff, 0, avail);
				for (int j = 0; j < avail; ++j) {
					// Each short is written low byte first whatever the byte orders, so 0x1234
					// becomes 0x34 then 0x12.
					buffer[j * 2] = (byte) buff[j];
					buffer[j * 2 + 1] = (byte) (buff[j] >> 8);
				}
				out.write(buffer, 0, avail << 1);
				i += avail;
			}
		} else if (inLength == 1 && outLength == 2) {
			byte[] buff = new byte[2048];
			short[] buffer = new short[1024];
			while (i < length) {
				int avail = (int) ((length - i > 2048) ? 2048 : length - i);
				in.readFully(buff, 0, avail);
				for (int j = 0; j < avail; ++j) {
					// Even bytes set the low half, which also clears the previous value, and odd
					// bytes fill the high half: 0x34, 0x12 gives 0x1234. An odd trailing byte
					// leaves a short with a zero high half, hence (avail + 1) / 2.
					if ((j % 2) == 0)
						buffer[j / 2] = (short) (buff[j] & 0xFF);
					else
						buffer[j / 2] |= (short) (buff[j] << 8);
				}
				out.writeShorts(buffer, 0, (avail + 1) / 2);
				i += avail;
			}
		} else
			throw new DicomException("ServiceError", "Invalid VR conversion");
	}

	/**
	 * Raw copy with no byte-order handling, 2048 bytes at a time from offset.
	 */
	final void writeTo(OutputStream out) throws IOException {
		byte[] buffer = new byte[2048];
		ImageInputStream in = input.getStream();
		in.seek(offset);
		for (long i = 0; i < length;) {
			int avail = (int) ((length - i > 2048) ? 2048 : length - i);
			in.readFully(buffer, 0, avail);
			out.write(buffer, 0, avail);
			i += avail;
		}
	}

	final DicomSubImageInputStream open() throws IOException {
		// The flag passed is true only when the VR is OW.
		return new DicomSubImageInputStream(input.getStream(), offset, length,
				"OW".equals(vr), bigEndian);
	}
	final long getLength() {
		return length;
	}

	/**
	 * Affects later copies and opens; a DicomSubImageInputStream already built keeps the length it
	 * was given.
	 */
	final void setLength(long length) {
		this.length = length;
	}
}
