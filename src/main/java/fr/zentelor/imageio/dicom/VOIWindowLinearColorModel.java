package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * VOI window with the LINEAR function (PS3.3 C.11.2.1.2.1) for integral samples. A width under 1
 * is taken as 1.
 */
public final class VOIWindowLinearColorModel extends VOIWindowColorModel {

    // Set by updateWindow, which first runs inside the super constructor, before the field
    // initializers of this class: so these have none and are not final.
    private double origin, span, lower, upper;

    private final long minSample, maxSample;
    private final boolean unsigned;

    public VOIWindowLinearColorModel(int transferType, boolean signed, int inbits,
            double center, double width, Presentation presentation,
            SingleComponent cs, AlphaGenerator alpha) {

        super(transferType, signed, inbits, center, width, presentation, cs, alpha);

        // Rejects non-integral transfer types.
        long[] range = integerRange(transferType, signed, inbits);
        minSample = range[0];
        maxSample = range[1];
        unsigned = transferType == DataBuffer.TYPE_INT && !signed;
    }

    @Override
    public VOIWindowLinearColorModel color(SingleComponent cs, AlphaGenerator alpha) {
        return new VOIWindowLinearColorModel(transferType, signed, bitDepth, center, width,
                presentation, cs == null ? component : cs, alpha);
    }

    @Override
    protected void updateWindow() {
        origin = center - .5;
        span = Math.max(width, 1) - 1;
        lower = origin - span / 2;
        upper = origin + span / 2;
    }

    @Override
    float pixelToVoi(int pixel) {
        double x = unsigned ? pixel & 0xFFFFFFFFL : pixel;
        if (x <= lower) {
            return minValue;
        }
        if (x > upper) {
            return maxValue;
        }
        return (float) (((x - origin) / span + .5) * (maxValue - minValue) + minValue);
    }

    @Override
    int voiToSample(float voi) {
        double t = (voi - minValue) / (double) (maxValue - minValue);
        long s = Math.round(origin + span * (t - .5));
        return (int) Math.min(Math.max(s, minSample), maxSample);
    }
}
