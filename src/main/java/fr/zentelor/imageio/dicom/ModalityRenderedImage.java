package fr.zentelor.imageio.dicom;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * A rendered image that reflects the modality transformations from rescale slope/intercept
 * or lookup table from the input.
 *
 */
abstract class ModalityRenderedImage implements RenderedImage {
    /**
     * Tags are packed as group and element in one int, e.g. 0x00281053 is group 0x0028, element
     * 0x1053.
     */
    private static final int PIXEL_VALUE_TRANSFORMATION_SEQUENCE = 0x00289145;
    private static final int RESCALE_INTERCEPT = 0x00281052;
    private static final int RESCALE_SLOPE = 0x00281053;
    private static final int BITS_ALLOCATED = 0x00280100;
    private static final int BITS_STORED = 0x00280101;
    private static final int PIXEL_REPRESENTATION = 0x00280103;
    private static final int MODALITY_LUT_SEQUENCE = 0x00283000;
    private static final int LUT_DESCRIPTOR = 0x00283002;
    private static final int LUT_DATA = 0x00283006;
    private static final int PHOTOMETRIC_INTERPRETATION = 0x00280004;

    private final ColorModel colorModel;
    private final SampleModel sampleModel;

    private final RenderedImage source;
    final boolean signed;

    /**
     * Create a ModalityRenderedImage.
     * @param source the RenderedImage from the image reader
     * @param set the data set with rescale slope/intercept information
     * @param frame frame number
     * @return the modified image, or the source if no transformation applies
     */
    static RenderedImage createModalityImage(RenderedImage source, DataSet set, int frame) {
        // Use the frame's pixel value transformation macro if present,
        // otherwise the top level data set
        DataSet modDataSet = set.getFunctionalGroupMacro(
                PIXEL_VALUE_TRANSFORMATION_SEQUENCE, frame);
        // A frame without its own pixel value transformation falls back to the top-level rescale
        // values. Bit depth and pixel representation are always read from the top level.
        if (modDataSet == null) {
            modDataSet = set;
        }

        // Manage modality LUT precedence:
        // A non-identity rescale slope or intercept, or floating point data,
        // take precedence over the lookup table
        final double rescaleIntercept = modDataSet.getDouble(RESCALE_INTERCEPT);
        final double rescaleSlope = modDataSet.getDouble(RESCALE_SLOPE);
        final int bitsAllocated = set.getInt(BITS_ALLOCATED);
        final int bitsStored = set.getInt(BITS_STORED);
        final boolean signed = set.getInt(PIXEL_REPRESENTATION) == 1;

        // Ignore slope if 0
        final double slope = (rescaleSlope == 0) ? 1 : rescaleSlope;
        // Float or double source data always takes the linear path, even with an identity rescale,
        // so a lookup table is never applied to it.
        if (slope != 1 || rescaleIntercept != 0 ||
                source.getSampleModel().getDataType() == DataBuffer.TYPE_FLOAT ||
                source.getSampleModel().getDataType() == DataBuffer.TYPE_DOUBLE) {
            // This is the inverse of value = slope * stored + intercept. With slope 2 and
            // intercept -1024 it gives 0.5 and 512, so value 0 maps back to stored 512.
            final double dataSlope        = 1.0/slope;
            final double dataIntercept    = -rescaleIntercept/slope;

            // A missing (0) bits allocated becomes 16, and anything under 8 is widened to 8. For
            // example 12 stays 12 and selects a 16-bit type below.
            final int outbitsAllocated = (bitsAllocated == 0) ? 16 : (bitsAllocated < 8 ? 8 : bitsAllocated);
            // A bits stored below 2 is taken as absent and replaced by the output allocated depth.
            final int outbitsStored = (bitsStored < 2) ? outbitsAllocated : bitsStored;

            final String photometric             = set.getString(PHOTOMETRIC_INTERPRETATION);

            final int type;
            // Up to 8 bits gives byte, up to 16 gives short or unsigned short by pixel
            // representation, and anything wider gives int.
            if (outbitsAllocated <= 8) {
                type = DataBuffer.TYPE_BYTE;
            }
            else if (outbitsAllocated <= 16) {
                type = signed ? DataBuffer.TYPE_SHORT : DataBuffer.TYPE_USHORT;
            }
            else {
                type = DataBuffer.TYPE_INT;
            }
            return new LinearRescaledImage(source, type, signed, outbitsStored, dataSlope, dataIntercept,
                    photometric);
        } else {
            // Identity rescale on integer data: apply the modality lookup table, if any
            final DataSet seq;
            // With no modality LUT the source itself is returned, not wrapped.
            if ((seq = modDataSet.getDataSet(MODALITY_LUT_SEQUENCE)) == null) {
                return source;
            }

            final short[] desc = seq.getShorts(LUT_DESCRIPTOR);
            final Object data = seq.getObject(LUT_DATA);

            // A LUT without a descriptor or data is ignored the same way.
            if (data == null || desc == null) {
                return source;
            }
            // The descriptor's second value is the first mapped input value. It is sign-extended
            // only for signed pixels, so 0x8000 reads as -32768 when signed and 32768 when
            // unsigned.
            int offset = signed ? desc[1] : desc[1] & 0xffff;
            // This is the last input value covered: offset plus entry count minus one, e.g. offset
            // 0 with 4096 entries gives 4095.
            final int lastInput = offset+Array.getLength(data)-1;
            final boolean signedLut = offset < 0;
            int outbitsStored = bitsStored;

            if (bitsStored < 2) {
                // bits stored not given, so get it from the LUT range
                final int low = offset < 0 ? 1 - offset : offset;
                final int high = lastInput < 0 ? 1 - lastInput : lastInput;
                outbitsStored = 0;
                for (int i = low > high ? low : high; i > 0; i >>= 1) {
                    outbitsStored++;
                }
            }

            // Without a usable bits allocated, 8 or 16 is picked from the derived bits stored.
            final int outbitsAllocated = (bitsAllocated < 8) ?
                                          (outbitsStored <= 8 ? 8 : 16) : bitsAllocated;

            // Inverse table: each stored LUT value maps back to offset plus its index
            final Object outLut;
            // The table is indexed by the unsigned LUT value, with 256 entries for byte data and
            // 65536 for short data. Values that no LUT entry produces stay 0, and where two
            // entries hold the same value the higher index wins. The casts keep only the low 8 or
            // 16 bits of offset+i.
            if (data instanceof byte[]) {
                final byte[] lut = (byte[])data;
                if (outbitsAllocated > 8) {
                    short[] tmplut = new short[256];
                    for (int i = 0 ; i < lut.length; i++) {
                        tmplut[lut[i] & 0xff] = (short)(offset+i);
                    }
                    outLut = tmplut;
                }
                else {
                    byte[] tmplut = new byte[256];
                    for (int i = 0 ; i < lut.length; i++) {
                        tmplut[lut[i] & 0xff] = (byte)(offset+i);
                    }
                    outLut = tmplut;
                }
            }
            else {
                final short[] lut = DicomRasterOps.toShortArray(data);
                if (outbitsAllocated > 8) {
                    short[] tmplut = new short[65536];
                    for (int i = 0 ; i < lut.length; i++) {
                        tmplut[lut[i] & 0xffff] = (short)(offset+i);
                    }
                    outLut = tmplut;
                }
                else {
                    byte[] tmplut = new byte[65536];
                    for (int i = 0 ; i < lut.length; i++) {
                        tmplut[lut[i] & 0xffff] = (byte)(offset+i);
                    }
                    outLut = tmplut;
                }
            }
            // Only exactly 8 allocated bits gives a byte raster; otherwise a negative first input
            // value selects signed shorts.
            final int type = (outbitsAllocated == 8) ? DataBuffer.TYPE_BYTE :
                                          ((signedLut) ? DataBuffer.TYPE_SHORT : DataBuffer.TYPE_USHORT);
            return new LookupTableImage(source, type, outbitsStored, outLut);
        }
    }

    /**
     * A ModalityRenderedImage with linear rescale slope/intercept transform to the pixel image.
     */
    static final class LinearRescaledImage extends ModalityRenderedImage {
        private final boolean signedSource;
        private final double slope;
        private final double intercept;

        /**
         * Creates a new LinearRescaledImage
         * @param source the source image
         * @param type the target data type
         * @param signed whether the target image is signed
         * @param bitDepth the bit depth of the samples
         * @param slope rescale slope
         * @param intercept rescale intercept
         * @param photometric photometric interpretation
         */
        LinearRescaledImage(RenderedImage source, int type, boolean signed,
                int bitDepth, double slope, double intercept, String photometric) {
            super(source, type, signed, bitDepth, photometric);
            // The source's signedness is read from its color model, independently of the target's
            // signed flag.
            this.signedSource = DicomRasterOps.isSigned(source.getColorModel());
            this.slope = slope;
            this.intercept = intercept;
        }

        @Override
        final void convertRaster(Raster input, WritableRaster output) {
            DicomRasterOps.convertRaster(input, signedSource, output, signed, slope, intercept);
        }
    }

    /**
     * A ModalityRenderedImage with a lookup table to the pixel image.
     */
    static final class LookupTableImage extends ModalityRenderedImage {
        private final Object lookupTable;

        /**
         * Creates a new LookupTableImage
         * @param source the source image
         * @param type the target data type
         * @param bitDepth the bit depth of the samples
         * @param lookupTable the lookup table to apply
         */
        LookupTableImage(RenderedImage source, int type, int bitDepth, Object lookupTable) {
            // The lookup table output is always treated as unsigned MONOCHROME2.
            super(source, type, false, bitDepth, "MONOCHROME2");
            this.lookupTable = lookupTable;
        }

        @Override
        final void convertRaster(Raster input, WritableRaster output) {
            DicomRasterOps.convertRaster(input, output, 0, lookupTable);
        }
    }

    /**
     * Creates a ModalityRenderedImage.
     * @param source the input image
     * @param type the target data type
     * @param signed whether the target image is signed
     * @param bitDepth the number of bits for each value
     * @param photometric the photometric interpretation
     */
    ModalityRenderedImage(RenderedImage source, int type, boolean signed, int bitDepth,
            String photometric) {
        SampleModel m = source.getSampleModel();
        // This is one band, pixel interleaved, with scanline stride equal to width and sized like
        // the source's sample model. Only the data type differs from the source.
        sampleModel = new PixelInterleavedSampleModel(type, m.getWidth(), m.getHeight(), 1, m.getWidth(), new int[] {0});
        colorModel = VOIColorModel.createColorModel(sampleModel, signed, photometric, 1, bitDepth);
        this.source = source;
        this.signed = signed;
    }

    /**
     * Convert raster.
     * @param input the input raster
     * @param output the output raster
     */
    abstract void convertRaster(Raster input, WritableRaster output);

    @Override
    public Vector<RenderedImage> getSources() {
        // No source list and no properties are exposed.
        return null;
    }
    @Override
    public Object getProperty(String name) {
        return Image.UndefinedProperty;
    }
    @Override
    public String[] getPropertyNames() {
        return null;
    }
    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }
    @Override
    public SampleModel getSampleModel() {
        return sampleModel;
    }
    @Override
    public int getWidth() {
        return source.getWidth();
    }
    @Override
    public int getHeight() {
        return source.getHeight();
    }
    @Override
    public int getMinX() {
        return source.getMinX();
    }
    @Override
    public int getMinY() {
        return source.getMinY();
    }
    @Override
    public int getNumXTiles() {
        return source.getNumXTiles();
    }
    @Override
    public int getNumYTiles() {
        return source.getNumYTiles();
    }
    @Override
    public int getMinTileX() {
        return source.getMinTileX();
    }
    @Override
    public int getMinTileY() {
        return source.getMinTileY();
    }
    @Override
    public int getTileWidth() {
        return source.getTileWidth();
    }
    @Override
    public int getTileHeight() {
        return source.getTileHeight();
    }
    @Override
    public int getTileGridXOffset() {
        return source.getTileGridXOffset();
    }
    @Override
    public int getTileGridYOffset() {
        return source.getTileGridYOffset();
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        // Each call converts the source tile again and nothing is cached. The output tile keeps
        // the source tile's origin.
        Raster tile = source.getTile(tileX, tileY);
        WritableRaster out = Raster.createWritableRaster(sampleModel,
                new Point(tile.getMinX(), tile.getMinY()));
        convertRaster(tile, out);
        return out;
    }
    @Override
    public Raster getData() {
        Raster in = DicomRasterOps.toRaster(source);
        // The output is sized and placed like the input raster rather than taking the sample
        // model's own size.
        WritableRaster out = Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(in.getWidth(), in.getHeight()),
                new Point(in.getMinX(), in.getMinY()));
        convertRaster(in, out);
        return out;
    }
    @Override
    public Raster getData(Rectangle rect) {
        Raster in = DicomRasterOps.toRaster(source, rect);
        WritableRaster out = Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(in.getWidth(), in.getHeight()),
                new Point(in.getMinX(), in.getMinY()));
        convertRaster(in, out);
        return out;
    }
    @Override
    public WritableRaster copyData(WritableRaster raster) {
        // With no target raster, a new raster of the whole image is returned.
        if (raster == null) {
            return (WritableRaster)getData();
        }
        // The source is copied into a raster in its own layout over the target's bounds, then
        // converted into the caller's raster, which is returned.
        WritableRaster sourceData = Raster.createWritableRaster(
                source.getSampleModel().createCompatibleSampleModel(raster.getWidth(), raster.getHeight()),
                new Point(raster.getMinX(), raster.getMinY()));
        source.copyData(sourceData);
        convertRaster(sourceData, raster);
        return raster;
    }
}
