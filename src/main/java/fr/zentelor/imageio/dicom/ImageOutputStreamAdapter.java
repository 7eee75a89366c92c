/*
 * Presents an ImageOutputStream as an OutputStream by forwarding writes. Unlike the input adapter,
 * close here closes the wrapped stream.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.stream.ImageOutputStream;

final class ImageOutputStreamAdapter extends OutputStream {
    private final ImageOutputStream stream;

    ImageOutputStreamAdapter(ImageOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void write(int b) throws IOException {
        stream.write(b);
    }

    @Override
    public final void write(byte[] b) throws IOException {
        stream.write(b, 0, b.length);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    @Override
    public final void flush() throws IOException {
        // Flushing before the current position lets the wrapped stream release buffered data,
        // after which it can no longer seek back before that point.
        stream.flushBefore(stream.getStreamPosition());
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }
}
