/*
 * Turns stored DICOM pixel data into rasters and chooses the models that display them. readPixels
 * copies samples from the sub-image stream into a raster. modality works out the rescale or
 * Modality LUT of a frame, and createSampleModel and voiColorModel use it to choose a data type,
 * sign and bit depth. voiColorModel then builds a window, VOI LUT or default colour model on a
 * resolved presentation. The convertRaster methods apply a rescale or a LUT to band 0, while
 * computeRegion, the range scanners and the small model queries serve the writer.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;

/**
 * Static raster utilities: reading native pixel data, the modality and VOI transforms of a frame
 * (PS3.3 C.11.1, C.11.2), and raster geometry and ranges for the writer.
 */
final class DicomRasterOps {

    /**
     * Tags packed with the group in the high 16 bits and the element in the low 16.
     */
    private static final int PHOTOMETRIC_INTERPRETATION = 0x00280004;
    private static final int BITS_ALLOCATED = 0x00280100;
    private static final int BITS_STORED = 0x00280101;
    private static final int PIXEL_REPRESENTATION = 0x00280103;
    private static final int RESCALE_INTERCEPT = 0x00281052;
    private static final int RESCALE_SLOPE = 0x00281053;
    private static final int WINDOW_CENTER = 0x00281050;
    private static final int WINDOW_WIDTH = 0x00281051;
    private static final int VOI_LUT_FUNCTION = 0x00281056;
    private static final int MODALITY_LUT_SEQUENCE = 0x00283000;
    private static final int LUT_DESCRIPTOR = 0x00283002;
    private static final int LUT_DATA = 0x00283006;
    private static final int VOI_LUT_SEQUENCE = 0x00283010;
    private static final int PIXEL_VALUE_TRANSFORMATION_SEQUENCE = 0x00289145;
    private static final int FRAME_VOI_LUT_SEQUENCE = 0x00289132;
    private static final int PRESENTATION_LUT_SEQUENCE = 0x20500010;
    private static final int PRESENTATION_LUT_SHAPE = 0x20500020;

    private DicomRasterOps() {
    }

    /**
     * Reads samples of frame frameIndex into dst. Units are bits, bytes, shorts, ints or floats, or
     * doubles for 1, 8, 16, 32 or 64 bits allocated; frames follow each other without alignment.
     * Destination (dstRegion.x + i, dstRegion.y + j, dstBands[k]) takes source (srcRegion.x +
     * i * xSubsampling, srcRegion.y + j * ySubsampling, srcBands[k]). 32 or 64 bits into a float
     * or double raster are IEEE values; narrower samples are sign-extended when signed.
     */
    static void readPixels(DicomSubImageInputStream in, int frameIndex, int bitsAllocated,
            WritableRaster dst, int samplesPerPixel, int planarConfiguration, boolean signed,
            int columns, int rows, Rectangle srcRegion, Rectangle dstRegion, int[] srcBands,
            int[] dstBands, int xSubsampling, int ySubsampling) throws IOException {

        // A frame holds samplesPerPixel planes or as many interleaved samples, so frame f starts f
        // * planeSize * samplesPerPixel units in. E.g. 512x512 RGB frame 2 starts at 2 * 262144 *
        // 3 = 1572864.
        long planeSize = (long) columns * rows;
        long frameStart = frameIndex * planeSize * samplesPerPixel;
        // Planar configuration 1 stores one plane per sample. With a single sample both layouts
        // coincide, so it is read as interleaved.
        boolean planar = planarConfiguration == 1 && samplesPerPixel > 1;
        int width = dstRegion.width;
        // Source pixels spanned by one destination row, and units read for them.
        int span = (width - 1) * xSubsampling + 1;
        // Interleaved rows read every sample of each spanned pixel, and planar rows read one plane
        // only. E.g. width 4 with xSubsampling 3 spans 10 pixels, which is 30 units for
        // interleaved RGB.
        int units = planar ? span : span * samplesPerPixel;
        int dataType = dst.getSampleModel().getDataType();
        // Float and double destinations take 32- and 64-bit samples as IEEE values. Any other
        // destination takes them as ints.
        boolean real = dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE;

        // Only the buffer matching bitsAllocated is allocated. 1-bit data shares the byte buffer,
        // one unit per byte.
        byte[] bytes = bitsAllocated <= 8 ? new byte[units] : null;
        short[] shorts = bitsAllocated == 16 ? new short[units] : null;
        int[] ints = bitsAllocated == 32 && !real ? new int[units] : null;
        float[] floats = bitsAllocated == 32 && real ? new float[units] : null;
        double[] doubles = bitsAllocated == 64 ? new double[units] : null;

        // Holds one band of one row, typed to match the raster's setSamples variant.
        int[] intRow = real ? null : new int[width];
        double[] realRow = real ? new double[width] : null;

        for (int j = 0; j < dstRegion.height; j++) {
            // First source pixel of this destination row within the frame plane. It is computed in
            // long so large frames don't overflow int.
            long pixel = (srcRegion.y + (long) j * ySubsampling) * columns + srcRegion.x;
            for (int k = 0; k < dstBands.length; k++) {
                int first;
                int step;
                long pos;
                if (planar) {
                    // Planar: jump to the plane of the source band, then step over pixels of that
                    // plane.
                    pos = frameStart + srcBands[k] * planeSize + pixel;
                    first = 0;
                    step = xSubsampling;
                } else {
                    // Interleaved: start at the pixel's first sample, offset by the band and step
                    // over whole pixels.
                    pos = frameStart + pixel * samplesPerPixel;
                    first = srcBands[k];
                    step = xSubsampling * samplesPerPixel;
                }
                // A pixel-interleaved row is read once for all bands.
                if (planar || k == 0) {
                    switch (bitsAllocated) {
                    case 1:
                        in.readBitsAsBytes(pos, bytes, 0, units);
                        break;
                    case 8:
                        in.readBytes(pos, bytes, 0, units);
                        break;
                    case 16:
                        in.readShorts(pos, shorts, 0, units);
                        break;
                    case 32:
                        if (real) {
                            in.readFloats(pos, floats, 0, units);
                        } else {
                            in.readInts(pos, ints, 0, units);
                        }
                        break;
                    // Any other bitsAllocated value arrives here and is read as doubles.
                    default:
                        in.readDoubles(pos, doubles, 0, units);
                    }
                }
                for (int i = 0, n = first; i < width; i++, n += step) {
                    double v;
                    int s;
                    switch (bitsAllocated) {
                    case 1:
                        // 1-bit units are already 0 or 1, so sign does not apply.
                        s = bytes[n];
                        v = s;
                        break;
                    case 8:
                        // Signed samples sign-extend through Java's byte and short types, and
                        // unsigned ones are masked. E.g. byte 0xFF gives -1 signed and 255
                        // unsigned.
                        s = signed ? bytes[n] : bytes[n] & 0xFF;
                        v = s;
                        break;
                    case 16:
                        s = signed ? shorts[n] : shorts[n] & 0xFFFF;
                        v = s;
                        break;
                    case 32:
                        // 32-bit data was read into either floats or ints, so only the matching
                        // one is used.
                        s = real ? 0 : ints[n];
                        v = real ? floats[n] : s;
                        break;
                    default:
                        v = doubles[n];
                        // 64-bit values going to an int raster are truncated toward zero by the
                        // cast.
                        s = (int) v;
                    }
                    if (real) {
                        realRow[i] = v;
                    } else {
                        intRow[i] = s;
                    }
                }
                if (real) {
                    // Each call writes one row of one destination band.
                    dst.setSamples(dstRegion.x, dstRegion.y + j, width, 1, dstBands[k], realRow);
                } else {
                    dst.setSamples(dstRegion.x, dstRegion.y + j, width, 1, dstBands[k], intRow);
                }
            }
        }
    }

    /**
     * Modality transform of one frame, as the modality rules give it.
     */
    static final class Modality {
        /**
         * IDENTITY applies no transform, RESCALE applies v * slope + intercept, and LUT looks up
         * the Modality LUT.
         */
        static final int IDENTITY = 0, RESCALE = 1, LUT = 2;

        int kind = IDENTITY;
        // Data type of the modality values, and their range.
        int type;
        double lo, hi;
        /**
         * True when Pixel Representation is 1, meaning stored values are two's complement.
         */
        boolean pixelRepresentation1;
        int bitsStored;
        /**
         * Bits per Modality LUT entry, taken from the third LUT Descriptor value.
         */
        int lutBits;
        double slope, intercept;
        // The Modality LUT's first mapped value, signed for Pixel Representation 1, and data.
        int lutFirst;
        Object lutData;
    }

    /**
     * Starts from the stored range given by Bits Stored and sign. It then applies a rescale when
     * slope or intercept differ from identity, or otherwise a complete Modality LUT, setting the
     * resulting type and range. The frame's Pixel Value Transformation group is preferred over the
     * top-level attributes.
     */
    static Modality modality(DataSet ds, int frameIndex, int storedType) {
        Modality m = new Modality();
        m.type = storedType;
        m.pixelRepresentation1 = ds.getInt(PIXEL_REPRESENTATION) == 1;
        // A Bits Stored of 0 falls back to Bits Allocated.
        if ((m.bitsStored = ds.getInt(BITS_STORED)) == 0) {
            m.bitsStored = ds.getInt(BITS_ALLOCATED);
        }
        // Range of bitsStored bits. E.g. 12 bits gives [-2048, 2047] signed and [0, 4095]
        // unsigned.
        if (m.pixelRepresentation1) {
            m.lo = -Math.pow(2, m.bitsStored - 1);
            m.hi = Math.pow(2, m.bitsStored - 1) - 1;
        } else {
            m.lo = 0;
            m.hi = Math.pow(2, m.bitsStored) - 1;
        }

        DataSet md = ds.getFunctionalGroupMacro(PIXEL_VALUE_TRANSFORMATION_SEQUENCE, frameIndex);
        if (md == null) {
            md = ds;
        }
        double slope = md.getDouble(RESCALE_SLOPE);
        // A slope of 0 is taken as 1, so the rescale never collapses every value to the intercept.
        if (slope == 0) {
            slope = 1;
        }
        double intercept = md.getDouble(RESCALE_INTERCEPT);
        m.slope = slope;
        m.intercept = intercept;

        if (storedType == DataBuffer.TYPE_FLOAT || storedType == DataBuffer.TYPE_DOUBLE) {
            // Float data: the rescale is applied and the type kept.
            m.kind = (slope != 1 || intercept != 0) ? Modality.RESCALE : Modality.IDENTITY;
            return m;
        }

        if (slope != 1 || intercept != 0) {
            m.kind = Modality.RESCALE;
            // The stored range is mapped through the rescale. A negative slope swaps the ends,
            // hence min and max. E.g. 12-bit unsigned with slope 1 and intercept -1024 gives
            // [-1024, 3071], which selects TYPE_SHORT.
            double a = m.lo * slope + intercept;
            double b = m.hi * slope + intercept;
            m.lo = Math.min(a, b);
            m.hi = Math.max(a, b);
            // A fractional slope or intercept needs float values. Otherwise the narrowest integer
            // type holding the mapped range wins, and byte is chosen only when the stored data
            // were bytes.
            if (slope != Math.rint(slope) || intercept != Math.rint(intercept)) {
                m.type = DataBuffer.TYPE_FLOAT;
            } else if (storedType == DataBuffer.TYPE_BYTE && m.lo >= 0 && m.hi <= 255) {
                m.type = DataBuffer.TYPE_BYTE;
            } else if (m.lo >= 0 && m.hi <= 65535) {
                m.type = DataBuffer.TYPE_USHORT;
            } else if (m.lo >= -32768 && m.hi <= 32767) {
                m.type = DataBuffer.TYPE_SHORT;
            } else if (m.lo >= Integer.MIN_VALUE && m.hi <= Integer.MAX_VALUE) {
                m.type = DataBuffer.TYPE_INT;
            } else {
                m.type = DataBuffer.TYPE_FLOAT;
            }
            return m;
        }

        // A non-identity rescale takes precedence over a Modality LUT. The LUT is used only when
        // its descriptor has at least three values and LUT Data is present.
        DataSet lut = md.getDataSet(MODALITY_LUT_SEQUENCE);
        int[] descriptor;
        if (lut != null && (descriptor = lut.getInts(LUT_DESCRIPTOR)) != null
                && descriptor.length > 2 && lut.getObject(LUT_DATA) != null) {
            m.kind = Modality.LUT;
            m.lutBits = descriptor[2];
            // The first mapped value is 16-bit signed for Pixel Representation 1 and unsigned
            // otherwise. E.g. 0xF800 gives -2048 signed and 63488 unsigned.
            m.lutFirst = m.pixelRepresentation1 ? (short) descriptor[1] : descriptor[1] & 0xFFFF;
            m.lutData = lut.getObject(LUT_DATA);
            // Output spans the LUT entry bits, [0, 2^lutBits - 1]. It is held in bytes up to 8
            // bits and in unsigned shorts above that.
            m.type = m.lutBits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
            m.lo = 0;
            m.hi = Math.pow(2, m.lutBits) - 1;
        }
        return m;
    }

    /**
     * Returns the model of the modality values of a frame: the stored model unless a rescale or a
     * Modality LUT changes the type. A null size keeps the size of stored.
     */
    static SampleModel createSampleModel(DataSet ds, SampleModel stored, int frameIndex,
            Dimension size) throws IOException {

        int width = size == null ? stored.getWidth() : size.width;
        int height = size == null ? stored.getHeight() : size.height;
        // Only one-band data that is not PALETTE COLOR has a modality transform that can change
        // the type.
        if (stored.getNumBands() == 1 && !"PALETTE COLOR".equals(ds.getString(PHOTOMETRIC_INTERPRETATION))) {
            Modality m = modality(ds, frameIndex, stored.getDataType());
            if (m.type != stored.getDataType()) {
                // A new single-band model is made when the modality type differs. E.g. 16-bit
                // unsigned stored data with intercept -1024 becomes TYPE_SHORT.
                return new PixelInterleavedSampleModel(m.type, width, height, 1, width, new int[] { 0 });
            }
        }
        // Otherwise the stored layout is kept, resized when a size is given.
        return size == null ? stored : stored.createCompatibleSampleModel(width, height);
    }

    /**
     * Returns the first Real World Value Mapping item, from the frame's functional group or else
     * the top level, whose LUT Label or Measurement Units code value equals realWorld. An empty
     * realWorld takes the first item. When nothing matches, including when there is no sequence,
     * it throws ApplicationError.
     */
    static DataSet realWorldItem(DataSet ds, int frameIndex, String realWorld)
            throws DicomException {

        List<DataSet> items = ds.getFunctionalGroupMacroSequence(0x00409096, frameIndex);
        if (items == null) {
            items = ds.getSequence(0x00409096); // Real World Value Mapping Sequence
        }
        if (items != null) {
            for (DataSet item : items) {
                DataSet units;
                if (realWorld.isEmpty() || realWorld.equals(item.getString(0x00409210)) // LUT Label
                        || ((units = item.getDataSet(0x004008EA)) != null // Measurement Units Code Sequence
                                && realWorld.equals(units.getString(0x00080100)))) { // Code Value
                    return item;
                }
            }
        }
        throw new DicomException("ApplicationError", "No real world value mapping " + realWorld);
    }

    /**
     * Puts in values the Real World Value First and Last Value Mapped of a mapping item (the double
     * ones for float data), its slope and intercept, and returns whether first and last are both
     * present.
     */
    static boolean realWorldValues(DataSet item, boolean real, double[] values) {
        int firstTag = real ? 0x00409213 : 0x00409216;
        int lastTag = real ? 0x00409214 : 0x00409211;
        values[0] = item.getDouble(firstTag);
        values[1] = item.getDouble(lastTag);
        // values[2] gets the slope tag and values[3] the intercept tag. Callers compute v *
        // values[2] + values[3].
        values[2] = item.getDouble(0x00409225);
        values[3] = item.getDouble(0x00409224);
        return item.has(firstTag) && item.has(lastTag);
    }

    /**
     * Returns the one-band model of the real world values of a frame, and their range in minMax.
     */
    static SampleModel createRealWorldSampleModel(DataSet ds, SampleModel stored, int frameIndex,
            String realWorld, double[] minMax) throws IOException {

        DataSet item = realWorldItem(ds, frameIndex, realWorld);
        int storedType = stored.getDataType();
        boolean real = storedType == DataBuffer.TYPE_FLOAT || storedType == DataBuffer.TYPE_DOUBLE;
        double[] lut = item.getDoubles(0x00409212); // Real World Value LUT Data
        double min, max;
        // A LUT gives its own extremes as the range. Otherwise first and last are mapped through
        // slope and intercept.
        if (lut != null) {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            for (double v : lut) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        } else {
            double[] v = new double[4];
            realWorldValues(item, real, v);
            // Min and max are needed because a negative slope reverses the ends. E.g. first 0,
            // last 4095, slope -0.5 and intercept 100 give 100 and -1947.5, so the range is
            // [-1947.5, 100].
            min = Math.min(v[0] * v[2] + v[3], v[1] * v[2] + v[3]);
            max = Math.max(v[0] * v[2] + v[3], v[1] * v[2] + v[3]);
        }
        minMax[0] = min;
        minMax[1] = max;
        int width = stored.getWidth();
        // Real world values are held as double only for double stored data, and as float for every
        // other type.
        return new PixelInterleavedSampleModel(storedType == DataBuffer.TYPE_DOUBLE
                ? DataBuffer.TYPE_DOUBLE : DataBuffer.TYPE_FLOAT,
                width, stored.getHeight(), 1, width, new int[] { 0 });
    }

    /**
     * Returns the VOI color model of a frame of modality values of model sm: the window or VOI LUT
     * chosen by type and index (null type: the first window, else the first LUT, else none), with
     * the presentation of the data set unless one is given. Data that are not one-sample
     * MONOCHROME1 or MONOCHROME2 keep stored. Float data without VOI give null.
     */
    static ColorModel createColorModel(DataSet ds, SampleModel sm, ColorModel stored,
            int frameIndex, Presentation presentation, VOILUTType type, int index)
            throws IOException {

        return voiColorModel(ds, sm, stored, frameIndex, presentation, type, index, null);
    }

    /**
     * Same as the sample model variant on bi's models; float data without VOI get a window over
     * the range of bi's raster, so the result is never null.
     */
    static ColorModel createColorModel(DataSet ds, BufferedImage bi, int frameIndex,
            Presentation presentation, VOILUTType type, int index) {

        // The raster lets voiColorModel fit a window to the data range when float data has no VOI.
        return voiColorModel(ds, bi.getSampleModel(), bi.getColorModel(), frameIndex,
                presentation, type, index, bi.getRaster());
    }

    static ColorModel createImageColorModel(DataSet ds, BufferedImage bi, int frameIndex,
            Presentation presentation, VOILUTType type, int index) throws IOException {

        return createColorModel(ds, bi, frameIndex, presentation, type, index);
    }

    /**
     * Returns stored for data that is not one-band monochrome. Otherwise it resolves the
     * presentation, takes signedness and bit depth from the modality transform, then builds a
     * window, VOI LUT or default model by VOI type.
     */
    private static ColorModel voiColorModel(DataSet ds, SampleModel sm, ColorModel stored,
            int frameIndex, Presentation presentation, VOILUTType type, int index, Raster raster) {

        String pi = ds.getString(PHOTOMETRIC_INTERPRETATION);
        // A missing Photometric Interpretation is taken as MONOCHROME2.
        if (pi == null) {
            pi = "MONOCHROME2";
        }
        if (sm.getNumBands() != 1 || !(pi.equals("MONOCHROME1") || pi.equals("MONOCHROME2"))) {
            return stored;
        }

        // The Presentation LUT Sequence is tried first, then Presentation LUT Shape, then the
        // photometric interpretation.
        if (presentation == null) {
            DataSet lut = ds.getDataSet(PRESENTATION_LUT_SEQUENCE);
            if (lut != null) {
                presentation = Presentation.getInstanceFromPresentationLUTSequence(lut);
            }
            if (presentation == null) {
                presentation = ds.has(PRESENTATION_LUT_SHAPE)
                        ? Presentation.getInstanceFromPresentationLUTShape(ds.getString(PRESENTATION_LUT_SHAPE))
                        : Presentation.getInstanceFromPhotometricInterpretation(pi);
            }
        }

        int dataType = sm.getDataType();
        Modality m = modality(ds, frameIndex, dataType);
        // Signed for TYPE_SHORT, or for TYPE_INT holding signed stored values or a rescaled range
        // below zero.
        boolean signed = dataType == DataBuffer.TYPE_SHORT
                || (dataType == DataBuffer.TYPE_INT && (m.pixelRepresentation1 || m.lo < 0));
        // Input bits of the VOI stage. They are Bits Stored without a transform, the entry bits
        // after a Modality LUT, and the type width after a rescale, e.g. 16 for TYPE_SHORT.
        int bits = m.kind == Modality.IDENTITY ? m.bitsStored
                : m.kind == Modality.LUT ? m.lutBits : DataBuffer.getDataTypeSize(dataType);

        // The frame's Frame VOI LUT group is used when present, otherwise the top-level window and
        // LUT attributes.
        DataSet voi = ds.getFunctionalGroupMacro(FRAME_VOI_LUT_SEQUENCE, frameIndex);
        if (voi == null) {
            voi = ds;
        }
        // With no type requested, a window at index wins, then a table. When neither exists, type
        // stays null and the defaults below apply.
        if (type == null) {
            type = ds.getVOILUTCount(frameIndex, VOILUTType.WINDOW) > index ? VOILUTType.WINDOW
                    : ds.getVOILUTCount(frameIndex, VOILUTType.TABLE) > index ? VOILUTType.TABLE
                            : null;
        } else if (index >= ds.getVOILUTCount(frameIndex, type)) {
            throw new IllegalArgumentException("No VOI " + type + " at index " + index);
        }

        if (type == VOILUTType.WINDOW) {
            // Window Center and Width are multi-valued, and index picks the pair.
            double c = voi.getDoubles(WINDOW_CENTER)[index];
            double w = voi.getDoubles(WINDOW_WIDTH)[index];
            String function = voi.getString(VOI_LUT_FUNCTION);
            // SIGMOID selects the sigmoid models. Any other value, or none, selects a linear model
            // below.
            boolean sigmoid = "SIGMOID".equals(function);
            // Float and double data get models built without type, sign or bit depth. Integer
            // types pass them to bound the input.
            switch (dataType) {
            case DataBuffer.TYPE_FLOAT:
                return sigmoid ? new VOIWindowSigmoidColorModelFloat(c, w, presentation, DicomColorSpace.getGray(), null)
                        : new VOIWindowLinearExactColorModelFloat(c, w, presentation, DicomColorSpace.getGray(), null);
            case DataBuffer.TYPE_DOUBLE:
                return sigmoid ? new VOIWindowSigmoidColorModelDouble(c, w, presentation, DicomColorSpace.getGray(), null)
                        : new VOIWindowLinearExactColorModelDouble(c, w, presentation, DicomColorSpace.getGray(), null);
            default:
                if (sigmoid) {
                    return new VOIWindowSigmoidColorModel(dataType, signed, bits, c, w, presentation,
                            DicomColorSpace.getGray(), null);
                }
                // For integer data, LINEAR_EXACT gets the exact model and every other function
                // value gets the plain linear one.
                if ("LINEAR_EXACT".equals(function)) {
                    return new VOIWindowLinearExactColorModel(dataType, signed, bits, c, w, presentation,
                            DicomColorSpace.getGray(), null);
                }
                return new VOIWindowLinearColorModel(dataType, signed, bits, c, w, presentation,
                        DicomColorSpace.getGray(), null);
            }
        }

        if (type == VOILUTType.TABLE) {
            // The same index selects the item of the VOI LUT Sequence, from the frame group or the
            // data set.
            DataSet item = voi.getSequence(VOI_LUT_SEQUENCE).get(index);
            int[] descriptor = item.getInts(LUT_DESCRIPTOR);
            // Same sign rule as the Modality LUT's first mapped value.
            int first = m.pixelRepresentation1 ? (short) descriptor[1] : descriptor[1] & 0xFFFF;
            Object data = item.getObject(LUT_DATA);
            // A descriptor count of 0 stands for 65536 entries.
            int count = descriptor[0] == 0 ? 65536 : descriptor[0];
            // 8-bit entries come two per word, low byte first, or one per word: told apart by the
            // data length.
            short[] words = data instanceof byte[] ? null : toShortArray(data);
            // Packed 8-bit data has fewer words than entries. Entry k is the low byte of word k/2
            // for even k and the high byte for odd k, e.g. word 0x1234 gives 0x34 then 0x12.
            if (descriptor[2] <= 8 && words != null && words.length < count) {
                byte[] bytes = new byte[count];
                for (int k = 0; k < count; k++) {
                    bytes[k] = (byte) (words[k >> 1] >>> ((k & 1) << 3));
                }
                data = bytes;
            }
            // The first matching form builds the model: bytes, then boxed numbers, then shorts.
            if (data instanceof byte[]) {
                return new VOILUTColorModel(dataType, descriptor[2], first, (byte[]) data,
                        presentation, DicomColorSpace.getGray(), null);
            }
            if (data instanceof Number[]) {
                return new VOILUTColorModel(dataType, descriptor[2], first, (Number[]) data,
                        presentation, DicomColorSpace.getGray(), null);
            }
            return new VOILUTColorModel(dataType, descriptor[2], first, words,
                    presentation, DicomColorSpace.getGray(), null);
        }

        // Float data without VOI gets a window spanning the raster's actual minimum to maximum, or
        // null without a raster. E.g. [-5, 15] gives center 5 and width 20.
        if (dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE) {
            if (raster == null) {
                return null;
            }
            double[] range = doubleRange(raster);
            double c = (range[0] + range[1]) / 2;
            double w = range[1] - range[0];
            return dataType == DataBuffer.TYPE_FLOAT
                    ? new VOIWindowLinearExactColorModelFloat(c, w, presentation, DicomColorSpace.getGray(), null)
                    : new VOIWindowLinearExactColorModelDouble(c, w, presentation, DicomColorSpace.getGray(), null);
        }
        // Integer data with no VOI and no modality transform gets the default model over Bits
        // Stored.
        if (m.kind == Modality.IDENTITY) {
            return new VOIDefaultColorModel(dataType, signed, m.bitsStored, presentation,
                    DicomColorSpace.getGray(), null);
        }
        // After a rescale or Modality LUT, the window covers the modality range. E.g. [-1024,
        // 3071] gives center 1023.5 and width 4095.
        return new VOIWindowLinearExactColorModel(dataType, signed, bits, (m.lo + m.hi) / 2,
                m.hi - m.lo, presentation, DicomColorSpace.getGray(), null);
    }

    /**
     * Returns a LUT as shorts: short[] itself, byte[] widened unsigned, int[] and Number[]
     * narrowed; null for anything else.
     */
    static short[] toShortArray(Object lut) {
        if (lut instanceof short[]) {
            // A short[] is returned itself, not copied, so the caller shares it.
            return (short[]) lut;
        }
        short[] shorts;
        if (lut instanceof byte[]) {
            byte[] bytes = (byte[]) lut;
            shorts = new short[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Bytes widen unsigned, so -1 becomes 255.
                shorts[i] = (short) (bytes[i] & 0xFF);
            }
        } else if (lut instanceof int[]) {
            int[] ints = (int[]) lut;
            shorts = new short[ints.length];
            for (int i = 0; i < ints.length; i++) {
                // Ints keep only their low 16 bits, so 70000 becomes 4464.
                shorts[i] = (short) ints[i];
            }
        } else if (lut instanceof Number[]) {
            Number[] numbers = (Number[]) lut;
            shorts = new short[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                shorts[i] = numbers[i].shortValue();
            }
        } else {
            shorts = null;
        }
        return shorts;
    }

    /**
     * VOI models report their own sign. Otherwise short, float and double transfer types count as
     * signed.
     */
    static boolean isSigned(ColorModel cm) {
        if (cm == null) {
            return false;
        }
        if (cm instanceof VOIColorModel) {
            return ((VOIColorModel) cm).isSigned();
        }
        int type = cm.getTransferType();
        return type == DataBuffer.TYPE_SHORT || type == DataBuffer.TYPE_FLOAT
                || type == DataBuffer.TYPE_DOUBLE;
    }

    /**
     * VOI models give their declared bit depth, index models their pixel size, and other models
     * the size of component 0.
     */
    static int getBitDepth(ColorModel cm) {
        if (cm instanceof VOIColorModel) {
            return ((VOIColorModel) cm).bitDepth;
        }
        if (cm instanceof IndexColorModel) {
            return cm.getPixelSize();
        }
        return cm.getComponentSize(0);
    }

    /**
     * Returns the sample model of the first image of a pixel data value (nested collections of
     * rasters or IIOImages), sized to the image; null for anything else.
     */
    static SampleModel getSampleModel(Object pixelDataValue) {
        Object value = pixelDataValue;
        // Descends through the first element of each nested collection. An empty collection gives
        // null.
        while (value instanceof Collection) {
            Iterator<?> i = ((Collection<?>) value).iterator();
            if (!i.hasNext()) {
                return null;
            }
            value = i.next();
        }
        if (value instanceof Raster) {
            return ((Raster) value).getSampleModel();
        }
        if (value instanceof IIOImage) {
            IIOImage image = (IIOImage) value;
            if (image.hasRaster()) {
                return image.getRaster().getSampleModel();
            }
            RenderedImage ri = image.getRenderedImage();
            // A rendered image's model may be tile-sized, so a compatible model of the whole image
            // size is made.
            return ri.getSampleModel().createCompatibleSampleModel(ri.getWidth(), ri.getHeight());
        }
        return null;
    }

    /**
     * Inclusive range of an output type, held in longs so the unsigned 32-bit maximum fits. Types
     * other than byte, ushort and short take the int ranges.
     */
    private static long[] sampleRange(int type, boolean signed) {
        switch (type) {
        case DataBuffer.TYPE_BYTE:
            return new long[] { 0, 0xFF };
        case DataBuffer.TYPE_USHORT:
            return new long[] { 0, 0xFFFF };
        case DataBuffer.TYPE_SHORT:
            return new long[] { Short.MIN_VALUE, Short.MAX_VALUE };
        default:
            return signed ? new long[] { Integer.MIN_VALUE, Integer.MAX_VALUE }
                    : new long[] { 0, 0xFFFFFFFFL };
        }
    }

    /**
     * Writes v * slope + intercept of band 0 of in to out over in's bounds, rounded half up and
     * clamped to the range of out's type (TYPE_INT unsigned unless outSigned). Float and double
     * output is not rounded.
     */
    static void convertRaster(Raster in, boolean inSigned, WritableRaster out, boolean outSigned,
            double slope, double intercept) {

        int inType = in.getSampleModel().getDataType();
        int outType = out.getSampleModel().getDataType();
        boolean realIn = inType == DataBuffer.TYPE_FLOAT || inType == DataBuffer.TYPE_DOUBLE;
        boolean realOut = outType == DataBuffer.TYPE_FLOAT || outType == DataBuffer.TYPE_DOUBLE;
        // Integer output is clamped to its type's range, and real output is not.
        long[] range = realOut ? null : sampleRange(outType, outSigned);
        int x = in.getMinX();
        int width = in.getWidth();
        int[] ints = realIn ? null : new int[width];
        double[] values = new double[width];
        int[] outInts = realOut ? null : new int[width];

        for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
            if (realIn) {
                in.getSamples(x, y, width, 1, 0, values);
            } else {
                // Integer samples arrive as ints and are reinterpreted by the input type's width
                // and sign. E.g. a TYPE_USHORT 65535 read signed gives -1.
                in.getSamples(x, y, width, 1, 0, ints);
                for (int i = 0; i < width; i++) {
                    int v = ints[i];
                    switch (inType) {
                    case DataBuffer.TYPE_BYTE:
                        values[i] = inSigned ? (byte) v : v & 0xFF;
                        break;
                    case DataBuffer.TYPE_USHORT:
                    case DataBuffer.TYPE_SHORT:
                        values[i] = inSigned ? (short) v : v & 0xFFFF;
                        break;
                    default:
                        // Unsigned TYPE_INT goes through a long mask, so -1 becomes 4294967295.
                        values[i] = inSigned ? v : v & 0xFFFFFFFFL;
                    }
                }
            }
            for (int i = 0; i < width; i++) {
                values[i] = values[i] * slope + intercept;
            }
            if (realOut) {
                out.setSamples(x, y, width, 1, 0, values);
            } else {
                for (int i = 0; i < width; i++) {
                    // floor(v + 0.5) rounds halves up, negatives included, so -2.5 gives -2.
                    // Clamping follows, so 70000.4 into TYPE_USHORT gives 65535.
                    double v = Math.floor(values[i] + .5);
                    // The long-to-int cast keeps the bit pattern, so unsigned TYPE_INT values
                    // above Integer.MAX_VALUE are stored as their two's-complement ints.
                    outInts[i] = (int) (v < range[0] ? range[0] : v > range[1] ? range[1] : (long) v);
                }
                out.setSamples(x, y, width, 1, 0, outInts);
            }
        }
    }

    /**
     * Writes lut[unsigned(v) - offset] of band 0 of in to out over in's bounds, the index clamped
     * to the table. Byte entries are unsigned, short entries too unless out is TYPE_SHORT.
     */
    static void convertRaster(Raster in, WritableRaster out, int offset, Object lut) {
        byte[] bytes = lut instanceof byte[] ? (byte[]) lut : null;
        short[] shorts = bytes == null ? toShortArray(lut) : null;
        // Index of the last entry, to which oversized inputs clamp.
        int last = (bytes != null ? bytes.length : shorts.length) - 1;
        boolean signedOut = out.getSampleModel().getDataType() == DataBuffer.TYPE_SHORT;
        int inType = in.getSampleModel().getDataType();
        int x = in.getMinX();
        int width = in.getWidth();
        int[] samples = new int[width];

        for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
            in.getSamples(x, y, width, 1, 0, samples);
            for (int i = 0; i < width; i++) {
                // Inputs are treated as unsigned: 32-bit for TYPE_INT and the low 16 bits
                // otherwise, so a TYPE_SHORT -1 reads as 65535.
                long v = inType == DataBuffer.TYPE_INT ? samples[i] & 0xFFFFFFFFL
                        : samples[i] & 0xFFFF;
                long index = v - offset;
                // E.g. offset 100 with a 256-entry table: input 50 uses entry 0 and input 500 uses
                // entry 255.
                int n = (int) (index < 0 ? 0 : index > last ? last : index);
                // TYPE_SHORT output keeps short entries signed. Every other output reads entries
                // unsigned.
                samples[i] = bytes != null ? bytes[n] & 0xFF
                        : signedOut ? shorts[n] : shorts[n] & 0xFFFF;
            }
            out.setSamples(x, y, width, 1, 0, samples);
        }
    }

    static Raster toRaster(RenderedImage ri) {
        // A BufferedImage's own raster is shared, while other images give getData's copy.
        return ri instanceof BufferedImage ? ((BufferedImage) ri).getRaster() : ri.getData();
    }

    static Raster toRaster(RenderedImage ri, Rectangle r) {
        return ri.getData(r);
    }

    /**
     * Sets region to the image bounds within the source region of param, moved by the
     * subsampling offsets, and destSize to the subsampled size of region. A null param takes the
     * whole image.
     */
    static void computeRegion(IIOImage image, ImageWriteParam param, Rectangle region,
            Dimension destSize) {

        // A raster gives its bounds, and a rendered image gives its minimum corner and size.
        if (image.hasRaster()) {
            region.setBounds(image.getRaster().getBounds());
        } else {
            RenderedImage ri = image.getRenderedImage();
            region.setBounds(ri.getMinX(), ri.getMinY(), ri.getWidth(), ri.getHeight());
        }
        int xSubsampling = 1;
        int ySubsampling = 1;
        if (param != null) {
            if (param.getSourceRegion() != null) {
                region.setBounds(region.intersection(param.getSourceRegion()));
            }
            // The subsampling offsets move the origin and shorten the region by the same amount.
            region.x += param.getSubsamplingXOffset();
            region.width -= param.getSubsamplingXOffset();
            region.y += param.getSubsamplingYOffset();
            region.height -= param.getSubsamplingYOffset();
            xSubsampling = param.getSourceXSubsampling();
            ySubsampling = param.getSourceYSubsampling();
        }
        // Ceiling division counts the sampled pixels. E.g. width 10 with subsampling 3 keeps
        // pixels 0, 3, 6 and 9, so 4 columns.
        destSize.setSize((region.width + xSubsampling - 1) / xSubsampling,
                (region.height + ySubsampling - 1) / ySubsampling);
    }

    /**
     * Same as computeRegion; destSize gives Columns and Rows.
     */
    static void fillGeometry(IIOImage image, ImageWriteParam param, Rectangle region,
            Dimension destSize) {

        computeRegion(image, param, region, destSize);
    }

    static int[] intRange(Raster r) {
        // Covers every sample of every band. An empty raster returns {Integer.MAX_VALUE,
        // Integer.MIN_VALUE}.
        int[] range = { Integer.MAX_VALUE, Integer.MIN_VALUE };
        int[] row = null;
        for (int y = r.getMinY(); y < r.getMinY() + r.getHeight(); y++) {
            // The first call allocates row and later calls refill it.
            row = r.getPixels(r.getMinX(), y, r.getWidth(), 1, row);
            for (int v : row) {
                range[0] = Math.min(range[0], v);
                range[1] = Math.max(range[1], v);
            }
        }
        return range;
    }

    static long[] longRange(Raster r) {
        // Widens intRange, so values are limited to what int samples hold.
        int[] range = intRange(r);
        return new long[] { range[0], range[1] };
    }

    static float[] floatRange(Raster r) {
        // Starts from the infinities, so an empty or all-NaN raster returns {+infinity,
        // -infinity}.
        float[] range = { Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY };
        float[] row = null;
        for (int y = r.getMinY(); y < r.getMinY() + r.getHeight(); y++) {
            row = r.getPixels(r.getMinX(), y, r.getWidth(), 1, row);
            for (float v : row) {
                // NaN fails both tests.
                if (v < range[0]) {
                    range[0] = v;
                }
                if (v > range[1]) {
                    range[1] = v;
                }
            }
        }
        return range;
    }

    static double[] doubleRange(Raster r) {
        // Same scan in double precision, with the same result for empty or all-NaN rasters.
        double[] range = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        double[] row = null;
        for (int y = r.getMinY(); y < r.getMinY() + r.getHeight(); y++) {
            row = r.getPixels(r.getMinX(), y, r.getWidth(), 1, row);
            for (double v : row) {
                if (v < range[0]) {
                    range[0] = v;
                }
                if (v > range[1]) {
                    range[1] = v;
                }
            }
        }
        return range;
    }

    static boolean isPalette(ColorModel cm) {
        return cm instanceof IndexColorModel;
    }
}
