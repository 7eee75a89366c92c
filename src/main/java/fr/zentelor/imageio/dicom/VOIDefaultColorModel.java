package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * Implements a default VOI transform.
 * <p>
 * The integral sample range given by the transfer type, signedness and bit
 * depth is mapped linearly onto the value range of the color space component.
 * </p>
 * <p>
 * Transfer type may be any <b>integral</b> numeric type.
 * </p>
 */

public final class VOIDefaultColorModel extends VOIColorModel {

    // min/maxValue are the min/max values of the color space component.

    private final float minValue;
    private final float maxValue;
    private final double scale, offset;

    private final long minRange;
    private final long maxRange;
    private final int minPixel;
    private final int maxPixel;

    // Unsigned 32-bit samples must be widened to long before scaling.

    private final boolean unsigned;

    public VOIDefaultColorModel(
            int transferType, boolean signed, int inbits,
            Presentation presentation, SingleComponent cs, AlphaGenerator a) {

        super(transferType, signed, inbits, presentation, cs, a);

        minValue = cs.getMinValue(0);
        maxValue = cs.getMaxValue(0);

        long[] minmax = integerRange(transferType, signed, inbits);

        minRange = minmax[0];
        maxRange = minmax[1];

        // For unsigned 32-bit data, maxRange 4294967295 casts to -1. That is the int bit pattern
        // of the largest unsigned sample, which voiToSample returns when clamping.
        minPixel = (int) minRange;
        maxPixel = (int) maxRange;

        // [minRange, maxRange] -> [minValue, maxValue]

        scale = ((double) (maxValue - minValue)) / (maxRange - minRange);

        // With a component range of [0, 1], unsigned 8-bit gives scale = 1/255 and offset = 0.
        // Signed 16-bit gives scale = 1/65535 and offset = 32768/65535, about 0.5.
        offset = minValue - minRange * scale;

        // Only TYPE_INT needs this flag, because the narrower types are already masked to
        // non-negative ints before pixelToVoi.
        unsigned = (transferType == DataBuffer.TYPE_INT) && !signed;
    }

    public VOIDefaultColorModel(int transferType, boolean signed, int inbits) {

        this(transferType, signed, inbits,
                Presentation.MONOCHROME2, DicomColorSpace.getGray(), null);
    }

    @Override
    public final VOIDefaultColorModel color(SingleComponent cs, AlphaGenerator a) {

        // A null cs keeps the current component. Transfer type, signedness, depth and presentation
        // are always carried over.
        return new VOIDefaultColorModel(transferType, signed, bitDepth,
                presentation, cs == null ? component : cs, a);
    }

    @Override
    final int voiToSample(float voi) {

        // Inverts the linear map, rounds half away from zero, then clamps to the integral range.
        double sample = (voi - offset) / scale;

        if (transferType != DataBuffer.TYPE_INT) {

            int s = (int) (sample > 0.d ? (sample + .5d) : (sample - .5d));

            if (s > maxPixel) {
                return maxPixel;
            }

            return Math.max(s, minPixel);
        }

        // Rounded as long so out-of-range 32-bit samples clamp correctly.

        long sLong = (long) ((sample > 0.d ? (sample + .5d) : (sample - .5d)));

        // Comparing with the long bounds before narrowing keeps values past 2^31 from wrapping.
        if (sLong > maxRange) {
            return maxPixel;
        }

        if (sLong < minRange) {
            return minPixel;
        }

        return (int) sLong;
    }

    @Override
    final float pixelToVoi(int pixel) {

        float voi;

        if (unsigned) {
            // The mask reads the int's bit pattern as unsigned, so -1 maps to 4294967295 and the
            // top of the range.
            voi = (float) (offset + (pixel & 0xFFFFFFFFL) * scale);
        } else {
            voi = (float) (offset + pixel * scale);
        }

        // Clamps to the component range, so rounding in the double-to-float step can't leave
        // [minValue, maxValue].
        if (voi < minValue) {
            return minValue;
        }

        return Math.min(voi, maxValue);
    }

    @Override
    public final String toString() {

        return getClass().getSimpleName()
                + " #pixelBits = " + pixel_bits;
    }
}
