/*
 * Presents an ImageInputStream as an InputStream by forwarding each call. Closing only detaches
 * the wrapped stream, which stays open, and later reads, skips and resets then fail with an
 * IOException.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

final class ImageInputStreamAdapter extends InputStream {
    private ImageInputStream stream;

    ImageInputStreamAdapter(ImageInputStream stream) {
        this.stream = stream;
    }

    private void ensureOpen() throws IOException {
        if (stream == null)
            throw new IOException("Stream closed");
    }

    @Override
    public final int read() throws IOException {
        ensureOpen();
        return stream.read();
    }

    @Override
    public final int read(byte[] b) throws IOException {
        ensureOpen();
        return stream.read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        return stream.read(b, off, len);
    }

    @Override
    public final long skip(long n) throws IOException {
        ensureOpen();
        return stream.skipBytes(n);
    }

    @Override
    public final int available() throws IOException {
        ensureOpen();
        long l;
        // Remaining bytes from the current position, capped at Integer.MAX_VALUE because available
        // returns an int.
        if ((l = stream.length() - stream.getStreamPosition()) > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        else
            return (int) l;
    }

    @Override
    public final void close() {
        stream = null;
    }

    @Override
    public final void mark(int readlimit) {
        // The read limit is ignored. Each mark pushes the position on the ImageInputStream's mark
        // stack and reset pops it, so marks nest instead of replacing one another.
        if (stream != null)
            stream.mark();
    }

    @Override
    public final void reset() throws IOException {
        ensureOpen();
        stream.reset();
    }

    @Override
    public final boolean markSupported() {
        return true;
    }
}
