package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

/**
 * A window of length bytes starting at offset in another stream. streamPos is relative to the
 * window, and every read seeks the underlying stream first, so its own position is never relied
 * on.
 */
final class DicomSubImageInputStream extends ImageInputStreamImpl {

    private final ImageInputStream stream;
    private final long offset;
    private final long length;
    private final boolean swapBytes;

    private void seekToOffset() throws IOException {
        stream.seek(offset + streamPos);
    }

    DicomSubImageInputStream(ImageInputStream stream, long offset, long length, boolean swapBytes,
            boolean bigEndian) {
        this.stream = stream;
        this.offset = offset;
        this.length = length;
        this.byteOrder = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        // Swapping applies only when requested and the order is big-endian. The order is fixed
        // here, and setByteOrder throws.
        this.swapBytes = swapBytes && bigEndian;
    }

    @Override public final void setByteOrder(ByteOrder byteOrder) {
        throw new UnsupportedOperationException("The byte order cannot be changed");
    }

    // Reading

    @Override public final int read() throws IOException {
        if (streamPos >= length)
            return -1;
        bitOffset = 0;
        seekToOffset();
        int b = stream.read();
        if (b < 0)
            return -1;
        streamPos++;
        return b;
    }

    @Override public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (streamPos >= length)
            return -1;
        // Clamps to the end of the window: with length 100, position 95 and len 10, only 5 bytes
        // are read.
        if (streamPos + len > length)
            len = (int) (length - streamPos);
        bitOffset = 0;
        seekToOffset();
        int byteCount = stream.read(b, off, len);
        if (byteCount < 0)
            return -1;
        streamPos += byteCount;
        return byteCount;
    }

    /**
     * Reads a set of consecutive bytes, accessing directly the underlying stream.
     * 
     * @param pos
     *            The starting position
     * @param b
     *            The buffer where to read the bytes
     * @param off
     *            The offset into that buffer
     * @param len
     *            The number of bytes to read
     * @throws IOException
     * @see javax.imageio.stream.ImageInputStream#readBytes
     */
    public final void readBytes(long pos, byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return;
        if (pos + len > length)
            throw new EOFException();
        bitOffset = 0;
        // If the first byte is at an odd position, appends it at the beginning of the buffer
        if (swapBytes && (pos & 1) == 1) {
            streamPos = pos - 1;
            int v = read();
            if (v < 0)
                throw new EOFException();
            b[off++] = (byte) v;
            len--;
            streamPos++;
        } else
            streamPos = pos;
        seekToOffset();
        stream.readFully(b, off, len);
        streamPos += len;
        // Swap the bytes
        if (swapBytes) {
            for (int i = 0; i < len - 1; i += 2) {
                byte tmp = b[off + i];
                b[off + i] = b[off + i + 1];
                b[off + i + 1] = tmp;
            }
            // If it's an odd number of bytes, read the last byte
            if ((len & 1) == 1) {
                int v = stream.read();
                if (v < 0) {
                    streamPos--;
                    throw new IOException("Truncated stream : odd number of bytes");
                }
                b[off + len - 1] = (byte) v;
            }
        }
    }

    public final void readShorts(long pos, short[] s, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        // pos counts elements, not bytes: shorts ×2, floats ×4, doubles ×8, so short 10 starts at
        // byte 20.
        streamPos = pos << 1;
        seekToOffset();
        readFully(s, off, len);
    }

    public final void readFloats(long pos, float[] f, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        streamPos = pos << 2;
        seekToOffset();
        readFully(f, off, len);
    }

    public final void readDoubles(long pos, double[] d, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        streamPos = pos << 3;
        seekToOffset();
        readFully(d, off, len);
    }

    /**
     * This method always read pairs of 16 bits integers and swaps them if requested.
     * 
     * @param pos
     *            The starting position
     * @param i
     *            The buffer where to read the ints
     * @param off
     *            The offset into that buffer
     * @param len
     *            The number of ints to read
     * @throws IOException
     */
    public final void readInts(long pos, int[] i, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        streamPos = pos << 2;
        seekToOffset();
        readFully(i, off, len);
        // Swaps the 16-bit halves, e.g. 0x11112222 becomes 0x22221111.
        if (swapBytes)
            for (int n = len - 1; n >= 0; n--)
                i[off + n] = (i[off + n] >>> 16) | (i[off + n] << 16);
    }

    /**
     * Reads bits as bytes, one bit per byte. The packed bits are first read into the same buffer
     * and then expanded in place, from the end.
     * 
     * @param pos
     *            The starting position, in bits
     * @param b
     *            The buffer where to read the bits as bytes
     * @param off
     *            The offset into that buffer
     * @param len
     *            The number of bits to read
     * @throws IOException
     */
    public final void readBitsAsBytes(long pos, byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        // pos 10 and len 8 span bits 10..17, so bytes 1..2 are read. Expansion runs from the end,
        // so each packed byte is read before its slot is overwritten.
        long firstByte = pos / 8;
        readBytes(firstByte, b, off, (int) ((pos + len - 1) / 8 - firstByte + 1));
        len--;
        for (; len >= 0; len--)
            b[off + len] = (b[off + (int) ((pos + len) / 8 - firstByte)]
                    & BitMasks.masks[(int) ((pos + len) % 8)]) == 0 ? (byte) 0 : 1;
    }

    public final void readBitsAsShorts(long pos, short[] s, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        long firstByte = pos / 8;
        byte[] bytes = new byte[(int) ((pos + len - 1) / 8 - firstByte + 1)];
        readBytes(firstByte, bytes, 0, bytes.length);
        len--;
        for (; len >= 0; len--)
            s[off + len] = (bytes[(int) ((pos + len) / 8 - firstByte)]
                    & BitMasks.masks[(int) ((pos + len) % 8)]) == 0 ? (short) 0 : (short) 1;
    }

    public final void readBitsAsInts(long pos, int[] i, int off, int len) throws IOException {
        if (len == 0)
            return;
        bitOffset = 0;
        long firstByte = pos / 8;
        byte[] bytes = new byte[(int) ((pos + len - 1) / 8 - firstByte + 1)];
        readBytes(firstByte, bytes, 0, bytes.length);
        len--;
        for (; len >= 0; len--)
            i[off + len] = (bytes[(int) ((pos + len) / 8 - firstByte)]
                    & BitMasks.masks[(int) ((pos + len) % 8)]) == 0 ? 0 : 1;
    }

    // Information

    @Override public final long length() {
        return length;
    }

    // Positioning

    @Override public final void seek(long pos) {
        // Only records the position; there is no bound check, and the underlying seek happens at
        // the next read.
        streamPos = pos;
        bitOffset = 0;
    }

    @Override public final void flushBefore(long pos) throws IOException {
        // Translates to an absolute position in the underlying stream.
        stream.flushBefore(pos + offset);
        flushedPos = pos;
    }

    // Caching

    @Override public final boolean isCached() {
        return stream.isCached();
    }

    @Override public final boolean isCachedMemory() {
        return stream.isCachedMemory();
    }

    @Override public final boolean isCachedFile() {
        return stream.isCachedFile();
    }

}
