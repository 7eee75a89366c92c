/*
 * Writes bytes as a run of items on an underlying stream, each an 8-byte header followed by
 * payload. Callers bracket each fragment with startFragment and finishFragment, then call close.
 * close walks from the position captured at construction and patches each header's length, so
 * items must lie back to back from there. An item that reaches the size limit is ended and a new
 * one opened, so fragmentLengths can outnumber startFragment calls.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.ImageOutputStreamImpl;

final class FragmentWriter extends ImageOutputStreamImpl {

    private int fragmentIndex = -1;

    final ArrayList<Long> fragmentLengths;

    private long fragmentLength = 0L;

    private final ImageOutputStream output;

    private final long startPosition;

    final long[] fragmentOffsets;

    FragmentWriter(ImageOutputStream output, int numberOfFragments) throws IOException {
        fragmentLengths = new ArrayList<>(numberOfFragments);
        this.output = output;
        startPosition = output.getStreamPosition();
        fragmentOffsets = new long[numberOfFragments];
        setByteOrder(output.getByteOrder());
    }

    final void startFragment() throws IOException {
        fragmentIndex++;
        fragmentOffsets[fragmentIndex] = output.getStreamPosition();
        writeItemHeader();
    }

    /**
     * Pads an odd length with a zero byte through write, which also counts it, so recorded lengths
     * are even. For example, 5 payload bytes are recorded as 6.
     */
    private void recordFragmentLength() throws IOException {
        if ((fragmentLength % 2L) == 1L)
            write(0);
        fragmentLengths.add(fragmentLength);
    }

    /* Item tag (FFFE,E000) with a length that is filled in on close */
    private void writeItemHeader() throws IOException {
        output.writeShort(0xFFFE);
        output.writeShort(0xE000);
        output.writeInt(0);
        fragmentLength = 0L;
    }

    final void finishFragment() throws IOException {
        recordFragmentLength();
    }

    @Override
    public final void write(int b) throws IOException {
        if (fragmentLength == 0xfffffffeL) {
            /* There is a 2^32-2 bytes limit on fragment size */
            recordFragmentLength();
            writeItemHeader();
        }
        output.write(b);
        fragmentLength++;
        this.streamPos++;
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        if (fragmentLength + len <= 0xfffffffeL) {
            output.write(b, off, len);
            fragmentLength += len;
        } else {
            // A single split is enough: len is an int, so the remainder always fits under the
            // limit in the new item.
            int firstPart = (int) (0xfffffffeL - fragmentLength);
            output.write(b, off, firstPart);
            fragmentLength = 0xfffffffeL;
            recordFragmentLength();
            writeItemHeader();
            output.write(b, off + firstPart, len - firstPart);
            fragmentLength = len - firstPart;
        }
        this.streamPos += len;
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
    public final void close() throws IOException {
        long pos = startPosition;
        for (long length: fragmentLengths) {
            output.seek(pos + 4L);
            // The int cast keeps the low 32 bits, so lengths up to the limit are written as their
            // unsigned value.
            output.writeInt((int) length);
            pos += length + 8L;
        }
        // Leaves the underlying stream just past the last item; the underlying stream itself stays
        // open.
        output.seek(pos);
        super.close();
    }
}
