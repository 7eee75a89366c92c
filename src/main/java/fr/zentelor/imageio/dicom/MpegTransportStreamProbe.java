package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * Recognises an MPEG-2 transport stream carrying MPEG-1 or MPEG-2 video (ISO/IEC 13818-1 and
 * 13818-2) and reads the picture size, frame rate, level and number of pictures of its first
 * video stream.
 */
final class MpegTransportStreamProbe {

    private static final int PACKET_SIZE = 188;

    /**
     * Frame rates in Hz by frame_rate_code; 0 is forbidden.
     */
    private static final double[] FRAME_RATES = { 0, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50,
            60000 / 1001.0, 60 };

    // Program map PID from the PAT, video PID from the PMT, -1 while unknown
    private int pmtPid = -1;
    private int videoPid = -1;

    // Start code scanner state over the video elementary stream
    private int zeros;
    private boolean prefix;
    private int pendingCode = -1;
    private final byte[] pending = new byte[8];
    private int pendingLength;

    private int width = -1, height, frameRateCode, level = -1;
    private long pictures;

    private MpegTransportStreamProbe() {
    }

    /**
     * Returns null when the stream is not a transport stream with MPEG video. The stream position
     * is unchanged.
     */
    static ImageInfo probe(ImageInputStream in) throws IOException {
        in.mark();
        try {
            return new MpegTransportStreamProbe().parse(in);
        } catch (EOFException e) {
            return null;
        } finally {
            in.reset();
        }
    }

    private ImageInfo parse(ImageInputStream in) throws IOException {
        byte[] packet = new byte[PACKET_SIZE];
        // Three sync bytes one packet apart
        for (int i = 0; i < 3; i++) {
            in.seek((long) i * PACKET_SIZE);
            if (in.read() != 0x47)
                return null;
        }
        in.seek(0);
        while (readPacket(in, packet)) {
            if (packet[0] != 0x47)
                break;
            int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
            boolean unitStart = (packet[1] & 0x40) != 0;
            int adaptation = (packet[3] >> 4) & 3;
            if ((adaptation & 1) == 0)
                continue;
            int start = 4;
            if ((adaptation & 2) != 0)
                start += 1 + (packet[4] & 0xFF);
            if (start >= PACKET_SIZE)
                continue;
            if (pid == 0 && unitStart && pmtPid < 0)
                readPat(packet, start);
            else if (pid == pmtPid && unitStart && videoPid < 0) {
                readPmt(packet, start);
                if (videoPid < 0)
                    return null;
            } else if (pid == videoPid) {
                if (unitStart) {
                    // PES header: start code prefix, stream id, packet length, then for video
                    // two flag bytes and the header data length
                    if (start + 9 > PACKET_SIZE || packet[start] != 0 || packet[start + 1] != 0
                            || packet[start + 2] != 1)
                        continue;
                    start += 9 + (packet[start + 8] & 0xFF);
                }
                if (start < PACKET_SIZE)
                    scan(packet, start, PACKET_SIZE);
            }
        }
        if (videoPid < 0 || width < 0 || frameRateCode <= 0 || frameRateCode >= FRAME_RATES.length)
            return null;
        ImageInfo info = new ImageInfo();
        info.columns = width;
        info.rows = height;
        info.frameTime = 1000 / FRAME_RATES[frameRateCode];
        info.numberOfFrames = pictures;
        // MPEG-1 video has no sequence extension and stays within main level.
        if (level == 8 || level < 0)
            info.transferSyntax = TransferSyntaxes.MPEG2_MAIN_LEVEL;
        else if (level == 4 || level == 6)
            info.transferSyntax = TransferSyntaxes.MPEG2_HIGH_LEVEL;
        else
            return null;
        return info;
    }

    private static boolean readPacket(ImageInputStream in, byte[] packet) throws IOException {
        int n = 0;
        while (n < packet.length) {
            int r = in.read(packet, n, packet.length - n);
            if (r < 0)
                return false;
            n += r;
        }
        return true;
    }

    /**
     * Takes the PID of the first program (program number other than 0) of the association table.
     */
    private void readPat(byte[] p, int start) {
        int s = start + 1 + (p[start] & 0xFF);
        if (s + 8 > PACKET_SIZE || p[s] != 0x00)
            return;
        int sectionLength = ((p[s + 1] & 0x0F) << 8) | (p[s + 2] & 0xFF);
        int end = Math.min(s + 3 + sectionLength - 4, PACKET_SIZE);
        for (int i = s + 8; i + 4 <= end; i += 4) {
            int program = ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
            if (program != 0) {
                pmtPid = ((p[i + 2] & 0x1F) << 8) | (p[i + 3] & 0xFF);
                return;
            }
        }
    }

    /**
     * Takes the PID of the first elementary stream of type 0x01 (MPEG-1 video) or 0x02 (MPEG-2
     * video) of the program map table.
     */
    private void readPmt(byte[] p, int start) {
        int s = start + 1 + (p[start] & 0xFF);
        if (s + 12 > PACKET_SIZE || p[s] != 0x02)
            return;
        int sectionLength = ((p[s + 1] & 0x0F) << 8) | (p[s + 2] & 0xFF);
        int end = Math.min(s + 3 + sectionLength - 4, PACKET_SIZE);
        int programInfoLength = ((p[s + 10] & 0x0F) << 8) | (p[s + 11] & 0xFF);
        for (int i = s + 12 + programInfoLength; i + 5 <= end;) {
            int streamType = p[i] & 0xFF;
            int pid = ((p[i + 1] & 0x1F) << 8) | (p[i + 2] & 0xFF);
            if (streamType == 0x01 || streamType == 0x02) {
                videoPid = pid;
                return;
            }
            i += 5 + (((p[i + 3] & 0x0F) << 8) | (p[i + 4] & 0xFF));
        }
    }

    /**
     * Looks for start codes across packet boundaries: picture starts are counted, sequence headers
     * and extensions are decoded from the bytes that follow their code.
     */
    private void scan(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) {
            int v = b[i] & 0xFF;
            if (pendingCode >= 0) {
                pending[pendingLength++] = (byte) v;
                if (pendingLength == pending.length) {
                    decode(pendingCode, pending);
                    pendingCode = -1;
                }
            }
            if (prefix) {
                prefix = false;
                if (v == 0x00)
                    pictures++;
                else if ((v == 0xB3 || v == 0xB5) && pendingCode < 0) {
                    pendingCode = v;
                    pendingLength = 0;
                }
            } else if (v == 1 && zeros >= 2)
                prefix = true;
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private void decode(int code, byte[] p) {
        if (code == 0xB3) {
            if (width >= 0)
                return;
            // horizontal_size_value (12 bits), vertical_size_value (12), aspect ratio (4),
            // frame_rate_code (4)
            width = ((p[0] & 0xFF) << 4) | ((p[1] & 0xF0) >> 4);
            height = ((p[1] & 0x0F) << 8) | (p[2] & 0xFF);
            frameRateCode = p[3] & 0x0F;
        } else if ((p[0] & 0xF0) == 0x10 && level < 0) {
            // Sequence extension: id (4 bits), profile and level (8), progressive (1), chroma
            // format (2), horizontal size extension (2), vertical size extension (2)
            level = (p[1] & 0xF0) >> 4;
            if (width >= 0) {
                width |= (((p[1] & 0x01) << 1) | ((p[2] & 0x80) >> 7)) << 12;
                height |= ((p[2] & 0x60) >> 5) << 12;
            }
        }
    }
}
