package fr.zentelor.imageio.dicom;

/**
 * Single-bit masks by bit position, least significant first: in 1-bit pixel data the first pixel
 * is bit 0 (PS3.5 8.1.1).
 */
final class BitMasks {

    static final int[] masks = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };

    private BitMasks() {
    }
}
