/*
 * Serves reads from a byte array through the ImageIO stream API. ImageInputStreamImpl's seek, mark
 * and multi-byte reads all work through streamPos against the array.
 */
package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * An image input stream over a byte array, which is kept without a copy.
 */
final class ByteArrayImageStream extends ImageInputStreamImpl {

    private final byte[] data;

    ByteArrayImageStream(byte[] data) {
        this.data = data;
    }

    @Override
    public final int read() {
        bitOffset = 0;
        // Byte reads clear any partial bit position. Past the end the result is -1.
        return streamPos < data.length ? data[(int) streamPos++] & 0xFF : -1;
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        bitOffset = 0;
        if (len == 0)
            return 0;
        if (streamPos >= data.length)
            return -1;
        // The count is capped at the bytes left, so a read straddling the end returns a short
        // count and the next read returns -1.
        int n = (int) Math.min(len, data.length - streamPos);
        System.arraycopy(data, (int) streamPos, b, off, n);
        streamPos += n;
        return n;
    }

    @Override
    public final long length() {
        return data.length;
    }
}
