/*
 * Maps integral pixels through a VOI lookup table given as a byte, short or `Number` array, where
 * entry 0 belongs to pixel value `first`. `pixelToVoi` clamps the index and reads a float table
 * that is built lazily, at most once, from the LUT scaled into the color space's range.
 * `getByteLUT` lazily builds an 8-bit copy by shifting wider entries. The inverse mapping is not
 * supported.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

public final class VOILUTColorModel extends VOIColorModel {

    /**
     * The pixel value that selects LUT entry 0.
     */
    private final int first;

    private final int lastIndex;

    // Lazily built caches of the LUT.

    private volatile float[] floatTable;
    /**
     * For a byte LUT this is the caller's array itself; for other LUTs it stays null until
     * `buildByteTable` fills it.
     */
    private byte[] byteTable;

    /**
     * Kept in its original array type so `color` can rebuild through the matching constructor.
     */
    private final Object lut;

    public VOILUTColorModel(
            int transferType, int inbits, int first, byte[] lut,
            Presentation presentation, SingleComponent cs, AlphaGenerator a) {

        // A byte LUT always creates an unsigned model.
        super(transferType, false, inbits, presentation, cs, a);

        this.lut = lut;
        byteTable = lut;
        this.first = first;
        lastIndex = lut.length - 1;
    }

    public VOILUTColorModel(int transferType, int inbits, int first, byte[] lut) {

        this(transferType, inbits, first, lut,
                Presentation.MONOCHROME2, DicomColorSpace.getGray(), null);

    }

    public VOILUTColorModel(
            int transferType, int inbits, int first, short[] lut,
            Presentation presentation, SingleComponent cs, AlphaGenerator a) {

        // The model is signed exactly when the transfer type is SHORT.
        super(transferType, transferType == DataBuffer.TYPE_SHORT,
                inbits, presentation, cs, a);

        this.lut = lut;
        this.first = first;
        lastIndex = lut.length - 1;
    }

    public VOILUTColorModel(int transferType, int inbits, int first, short[] lut) {

        this(transferType, inbits, first, lut,
                Presentation.MONOCHROME2, DicomColorSpace.getGray(), null);
    }

    public VOILUTColorModel(int transferType, int inbits, int first,
            Number[] lut, final Presentation presentation,
            final SingleComponent cs, final AlphaGenerator a) {

        super(transferType, transferType == DataBuffer.TYPE_SHORT,
                inbits, presentation, cs, a);

        this.lut = lut;
        this.first = first;
        lastIndex = lut.length - 1;
    }

    public VOILUTColorModel(
            int transferType, int inbits, int first, Number[] lut) {

        this(transferType, inbits, first, lut,
                Presentation.MONOCHROME2,
                DicomColorSpace.getGray(), null);
    }

    @Override
    public final VOILUTColorModel color(SingleComponent cs, AlphaGenerator a) {

        if (cs == null) {
            cs = component;
        }

        // The constructor is chosen by the LUT's runtime array type, so the copy keeps the same
        // table handling.
        if (lut instanceof byte[]) {
            return new VOILUTColorModel(transferType, bitDepth, first,
                    (byte[]) lut, presentation, cs, a);
        }

        if (lut instanceof short[]) {
            return new VOILUTColorModel(transferType, bitDepth, first,
                    (short[]) lut, presentation, cs, a);
        }

        return new VOILUTColorModel(transferType, bitDepth, first,
                (Number[]) lut, presentation, cs, a);
    }

    public final int getFirst() {
        return first;
    }

    public final short[] getShortLUT() {
        return DicomRasterOps.toShortArray(lut);
    }

    // Beware of the fact this returns an internal pointer to this
    // instance's array.
    public final byte[] getByteLUT() {
        buildByteTable();
        return byteTable;
    }

    /**
     * The method is synchronized and checks for an existing table first, so concurrent first calls
     * build it only once.
     */
    private synchronized void buildValueTable() {

        if (floatTable != null) {
            return;
        }

        float minValue = getColorSpace().getMinValue(0);
        float maxValue = getColorSpace().getMaxValue(0);

        if (lut instanceof byte[]) {

            // Byte entries are unsigned 0..255, spread over the full range; with [0, 1], entry 128
            // becomes about 0.502.
            double scale = (maxValue - minValue) / 255.f;

            float[] table = new float[byteTable.length];
            for (int i = 0; i < byteTable.length; i++) {

                table[i] = (float) (minValue + (byteTable[i] & 0xFF)
                        * scale);

                if (table[i] > maxValue) {
                    table[i] = maxValue;
                }
            }

            // Published only once filled, for pixelToVoi's unsynchronized check.
            floatTable = table;
            return;
        }

        // Other LUTs are read as unsigned 16-bit and scaled by the pixel size. At 12 bits, 4095
        // maps to maxValue, and larger entries are clamped to maxValue.
        double scale = (maxValue - minValue) / ((1 << getPixelSize()) - 1);
        // The conversion happens on every build, although the table is built at most once.
        short[] shortLut = DicomRasterOps.toShortArray(lut);

        float[] table = new float[shortLut.length];
        for (int i = 0; i < shortLut.length; i++) {

            table[i] = (float) (minValue + (shortLut[i] & 0xFFFF)
                    * scale);

            if (table[i] > maxValue) {
                table[i] = maxValue;
            }
        }
        floatTable = table;
    }

    final boolean isByteLut() {
        return lut instanceof byte[];
    }

    private synchronized void buildByteTable() {

        if (byteTable != null) {
            return;
        }

        short[] shortLut = DicomRasterOps.toShortArray(lut);
        // Keeps the top 8 of `getPixelSize()` bits; at 12 bits the shift is 4, so entry 4095
        // becomes 255.
        int shift = getPixelSize() - 8;

        byteTable = new byte[shortLut.length];

        for (int i = 0; i < shortLut.length; i++) {
            byteTable[i] = (byte) (shortLut[i] >> shift);
        }
    }

    @Override
    final float pixelToVoi(int pixel) {

        // This unsynchronized check on the volatile field avoids locking once the table exists;
        // the builder checks again under the lock.
        if (floatTable == null) {
            buildValueTable();
        }

        int index;

        // Out-of-range pixels are clamped to the first or last entry.
        if ((index = pixel - first) < 0) {
            // For example, with `first` = -1024, pixel -1000 reads index 24, and pixel -2000 reads
            // index 0.
            index = 0;
        }
        if (index > lastIndex) {
            index = lastIndex;
        }

        return floatTable[index];
    }

    @Override
    final int voiToSample(float voi) {
        // Any inverse request on an integral transfer type, such as `getDataElement`, therefore
        // fails for LUT models.
        throw new UnsupportedOperationException("Inverse VOI LUT");
    }
}
