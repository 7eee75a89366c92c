/*
 * Forwards a JPEG byte stream to a target stream, dropping an APP0 segment that directly follows
 * the SOI marker. The first six bytes are buffered so that the SOI, the next marker and its two
 * length bytes can be checked before anything is forwarded. streamPos counts input bytes, not
 * bytes sent to the target.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.ImageOutputStreamImpl;

final class JpegAppSegmentFilter extends ImageOutputStreamImpl {
    private int appSegmentLength;
    private boolean appSegmentFound;
    private ImageOutputStream target;
    private final byte[] header = new byte[6];

    JpegAppSegmentFilter(ImageOutputStream target) {
        this.target = target;
    }

    @Override
    public final void write(byte[] buf, int off, int len) throws IOException {
        if (len == 0)
            return;
        int i = off;
        int end = off + len;
        if (streamPos < 6L) {
            while (i < end && streamPos < 6L) {
                header[(int) streamPos] = buf[i];
                i++;
                streamPos++;
            }
            if (streamPos < 6L)
                return;
            if (header[0] != (byte) 0xFF || header[1] != (byte) 0xD8)
                throw new IOException("JPEG stream being written does not start with SOI");
            if (header[2] == (byte) 0xFF && header[3] == (byte) 0xE0) {
                /* There is an APP0 segment here, skip it */
                appSegmentLength = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                target.write(header, 0, 2);
                appSegmentFound = true;
            } else {
                target.write(header, 0, 6);
                appSegmentFound = false;
            }
        }
        if (appSegmentFound && streamPos < appSegmentLength + 4) {
            if (streamPos + end - i > appSegmentLength + 4) {
                // Skips the part of this chunk still inside the segment and forwards the rest; a
                // chunk that ends inside the segment is dropped entirely.
                int start = (int) (i + (appSegmentLength + 4 - streamPos));
                target.write(buf, start, end - start);
            }
        } else
            target.write(buf, i, end - i);
        streamPos += end - i;
    }

    private final byte[] singleByte = new byte[1];
    @Override
    public final void write(int b) throws IOException {
        // Routed through the array method so that single-byte writes also pass the header check
        // and skipping.
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }
    @Override
    public final void seek(long pos) {
        throw new Error("Unsupported seek");
    }

    @Override
    public final int read(byte[] buf, int offset, int len) {
        throw new Error("Unsupported read");
    }
    @Override
    public final int read() {
        throw new Error("Unsupported read");
    }
}
