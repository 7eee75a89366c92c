/*
 * Parses a fixed-layout header segment in its constructor, reading big-endian values in turn from
 * a JpegBitReader. A leading unsigned short is skipped. Eight unsigned 32-bit values follow,
 * giving the image and tile sizes and offsets, then a component count and one three-byte record
 * per component. Only the first byte of each record is kept.
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;

final class Jp2SizeMarker {
    int componentCount;
    long imageWidth;
    long imageHeight;
    long imageOffsetX;
    long imageOffsetY;
    long tileWidth;
    long tileHeight;
    long tileOffsetX;
    long tileOffsetY;
    Component[] components;

    static final class Component {
        int precisionByte;
        int bitDepth;
        boolean signed;
    }

    Jp2SizeMarker(JpegBitReader jpegbitreader) throws IOException {
        jpegbitreader.readUnsignedShort();
        imageWidth = jpegbitreader.readUnsignedInt();
        imageHeight = jpegbitreader.readUnsignedInt();
        imageOffsetX = jpegbitreader.readUnsignedInt();
        imageOffsetY = jpegbitreader.readUnsignedInt();
        tileWidth = jpegbitreader.readUnsignedInt();
        tileHeight = jpegbitreader.readUnsignedInt();
        tileOffsetX = jpegbitreader.readUnsignedInt();
        tileOffsetY = jpegbitreader.readUnsignedInt();
        componentCount = jpegbitreader.readUnsignedShort();
        components = new Component[componentCount];
        for (int i = 0; i < componentCount; i++) {
            Component component;
            components[i] = component = new Component();
            component.precisionByte = jpegbitreader.readUnsignedByte();
            // The low seven bits hold depth minus one, and the top bit marks signed samples: 0x07
            // gives an unsigned 8-bit component and 0x8F gives a signed 16-bit one.
            component.bitDepth = (component.precisionByte & 0x7f) + 1;
            component.signed = component.precisionByte > 127;
            jpegbitreader.readUnsignedByte();
            jpegbitreader.readUnsignedByte();
        }
    }
}
