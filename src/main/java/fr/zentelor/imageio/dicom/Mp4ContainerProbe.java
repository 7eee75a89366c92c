package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Recognises an MP4 container (ISO/IEC 14496-12) and reads the picture size, number of samples
 * and duration of its first video track.
 */
final class Mp4ContainerProbe {

    private final ImageInputStream in;
    private final long end;
    private final byte[] buffer = new byte[8];

    private Mp4ContainerProbe(ImageInputStream in) throws IOException {
        this.in = in;
        long length = in.length();
        end = length < 0 ? Long.MAX_VALUE : length;
    }

    /**
     * Returns null when the stream is not an MP4 container with a video track. The stream
     * position is unchanged.
     */
    static ImageInfo probe(ImageInputStream in) throws IOException {
        in.mark();
        try {
            return new Mp4ContainerProbe(in).parse();
        } catch (EOFException e) {
            return null;
        } finally {
            in.reset();
        }
    }

    private ImageInfo parse() throws IOException {
        in.seek(4);
        if (!"ftyp".equals(readType()))
            return null;
        long[] moov = findBox(0, end, "moov");
        if (moov == null)
            return null;
        for (long pos = moov[0]; pos < moov[1];) {
            long[] trak = findBox(pos, moov[1], "trak");
            if (trak == null)
                return null;
            ImageInfo info = readTrack(trak);
            if (info != null)
                return info;
            pos = trak[1];
        }
        return null;
    }

    /**
     * Reads a track whose media handler is "vide"; null for other tracks.
     */
    private ImageInfo readTrack(long[] trak) throws IOException {
        long[] mdia = findBox(trak[0], trak[1], "mdia");
        if (mdia == null)
            return null;
        long[] hdlr = findBox(mdia[0], mdia[1], "hdlr");
        // version and flags, pre_defined, handler_type
        if (hdlr == null)
            return null;
        in.seek(hdlr[0] + 8);
        if (!"vide".equals(readType()))
            return null;

        ImageInfo info = new ImageInfo();
        info.transferSyntax = TransferSyntaxes.MPEG4_HIGH_41;
        long[] stbl = null;
        long[] minf = findBox(mdia[0], mdia[1], "minf");
        if (minf != null)
            stbl = findBox(minf[0], minf[1], "stbl");

        // Size from the first visual sample entry, else from the track header (16.16 values)
        long[] stsd = stbl == null ? null : findBox(stbl[0], stbl[1], "stsd");
        if (stsd != null && readInt(stsd[0] + 4) > 0) {
            // entry size and type, reserved, data reference index, pre_defined and reserved
            info.columns = readShort(stsd[0] + 8 + 32);
            info.rows = readShort(stsd[0] + 8 + 34);
        } else {
            long[] tkhd = findBox(trak[0], trak[1], "tkhd");
            if (tkhd == null)
                return null;
            long p = tkhd[0] + (readByte(tkhd[0]) == 1 ? 88 : 76);
            info.columns = (int) (readInt(p) >>> 16);
            info.rows = (int) (readInt(p + 4) >>> 16);
        }

        // Frames from the sample sizes, else from the decoding times
        long frames = 0;
        long[] stsz = stbl == null ? null : findBox(stbl[0], stbl[1], "stsz");
        if (stsz != null)
            frames = readInt(stsz[0] + 8);
        if (frames == 0 && stbl != null) {
            long[] stts = findBox(stbl[0], stbl[1], "stts");
            if (stts != null) {
                long count = readInt(stts[0] + 4);
                for (long i = 0; i < count; i++)
                    frames += readInt(stts[0] + 8 + i * 8);
            }
        }
        info.numberOfFrames = frames;

        long[] mdhd = findBox(mdia[0], mdia[1], "mdhd");
        if (mdhd != null && frames > 0) {
            long timescale, duration;
            if (readByte(mdhd[0]) == 1) {
                timescale = readInt(mdhd[0] + 20);
                duration = readLong(mdhd[0] + 24);
            } else {
                timescale = readInt(mdhd[0] + 12);
                duration = readInt(mdhd[0] + 16);
            }
            if (timescale > 0)
                info.frameTime = duration * 1000.0 / timescale / frames;
        }
        return info;
    }

    /**
     * Finds the first box of the given type between from and to. Returns its content start and
     * end.
     */
    private long[] findBox(long from, long to, String type) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            long size = readInt(pos);
            String t = readType();
            long content = pos + 8;
            if (size == 1) {
                size = readLong(pos + 8);
                content += 8;
            } else if (size == 0)
                size = to - pos;
            if (size < content - pos)
                return null;
            long boxEnd = Math.min(pos + size, to);
            if (t.equals(type))
                return new long[] { content, boxEnd };
            pos = boxEnd;
        }
        return null;
    }

    private String readType() throws IOException {
        in.readFully(buffer, 0, 4);
        return new String(buffer, 0, 4, "ISO-8859-1");
    }

    private int readByte(long pos) throws IOException {
        in.seek(pos);
        in.readFully(buffer, 0, 1);
        return buffer[0] & 0xFF;
    }

    private int readShort(long pos) throws IOException {
        in.seek(pos);
        in.readFully(buffer, 0, 2);
        return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
    }

    /**
     * Big-endian, whatever the stream's byte order; unsigned.
     */
    private long readInt(long pos) throws IOException {
        in.seek(pos);
        in.readFully(buffer, 0, 4);
        return ((buffer[0] & 0xFFL) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8)
                | (buffer[3] & 0xFF);
    }

    private long readLong(long pos) throws IOException {
        return (readInt(pos) << 32) | readInt(pos + 4);
    }
}
