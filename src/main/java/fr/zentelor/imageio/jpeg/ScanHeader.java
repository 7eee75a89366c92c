/*
 * Represents a JPEG start-of-scan header: the components a scan covers, with their DC and AC table
 * ids, plus the spectral and successive-approximation bytes. One constructor parses the segment
 * body, and the other builds a lossless scan in which spectralStart carries the predictor. write
 * emits the SOS segment, marker 218 (0xDA).
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;

final class ScanHeader {
    int componentCount;
    int spectralStart;
    private int spectralEnd;
    private int successiveHigh;
    int successiveLow;
    Component[] components;

    static final class Component {
        int componentId;
        int dcTable;
        int acTable;
    }

    ScanHeader(JpegBitReader jpegbitreader) throws IOException {
        componentCount = jpegbitreader.readUnsignedByte();
        components = new Component[componentCount];
        for (int i = 0; i < componentCount; i++) {
            Component component;
            components[i] = component = new Component();
            component.componentId = jpegbitreader.readUnsignedByte();
            int tables;
            // The high nibble is the DC table and the low nibble the AC table, so 0x10 gives DC 1
            // and AC 0.
            component.dcTable = tables = jpegbitreader.readUnsignedByte();
            component.acTable = tables & 0xf;
            component.dcTable >>= 4;
        }
        spectralStart = jpegbitreader.readUnsignedByte();
        spectralEnd = jpegbitreader.readUnsignedByte();
        int approximation;
        successiveHigh = approximation = jpegbitreader.readUnsignedByte();
        // The high nibble is the upper successive-approximation bit position and the low nibble
        // the lower one, which lossless scans use as the point transform.
        successiveLow = approximation & 0xf;
        successiveHigh >>= 4;
    }

    ScanHeader(int predictor, int[] componentIds) {
        componentCount = componentIds.length;
        // In a lossless scan the first spectral byte selects the predictor, and the other
        // approximation fields are written as 0.
        spectralStart = predictor;
        spectralEnd = successiveHigh = successiveLow = 0;
        components = new Component[componentIds.length];
        for (int index = 0; index < componentIds.length; index++) {
            components[index] = new Component();
            components[index].componentId = componentIds[index];
            components[0].acTable = components[0].dcTable = 0;
        }
    }

    final void write(JpegBitWriter jpegbitwriter) throws IOException {
        jpegbitwriter.writeMarker(218);
        // The length covers its own two bytes, the count byte and the three trailing bytes (6)
        // plus 2 per component, e.g. 12 for three components.
        jpegbitwriter.writeShort(2 * componentCount + 6);
        jpegbitwriter.writeByte(componentCount);
        for (int i = 0; i < componentCount; i++) {
            jpegbitwriter.writeByte(components[i].componentId);
            jpegbitwriter.writeByte((components[i].dcTable << 4) + components[i].acTable);
        }
        jpegbitwriter.writeByte(spectralStart);
        jpegbitwriter.writeByte(spectralEnd);
        jpegbitwriter.writeByte((successiveHigh << 4) + successiveLow);
    }
}
