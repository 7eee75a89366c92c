package fr.zentelor.imageio.dicom;

import javax.imageio.stream.ImageOutputStreamImpl;

/**
 * An output stream that drops what is written and counts the bytes, so the stream position
 * gives the offsets and the length of an encoding.
 */
final class SizeCountingStream extends ImageOutputStreamImpl {

    SizeCountingStream() {
    }

    @Override
    public final void write(int b) {
        streamPos++;
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        streamPos += len;
    }

    @Override
    public final int read() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void seek(long pos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long length() {
        return streamPos;
    }
}
