package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * VOI window with the LINEAR_EXACT function (PS3.3 C.11.2.1.3.2) for integral samples. A width of
 * 0 or less is a step at the center.
 */
public final class VOIWindowLinearExactColorModel extends VOIWindowColorModel {

    // Set by updateWindow, which first runs inside the super constructor, before the field
    // initializers of this class: so these have none and are not final.
    private double lower, upper;

    private final long minSample, maxSample;
    private final boolean unsigned;

    public VOIWindowLinearExactColorModel(int transferType, boolean signed, int inbits,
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
    public VOIWindowLinearExactColorModel color(SingleComponent cs, AlphaGenerator alpha) {
        return new VOIWindowLinearExactColorModel(transferType, signed, bitDepth, center, width,
                presentation, cs == null ? component : cs, alpha);
    }

    @Override
    protected void updateWindow() {
        // A width of 0 or less leaves lower = upper = center: the step.
        double half = Math.max(width, 0) / 2;
        lower = center - half;
        upper = center + half;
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
        return (float) (((x - center) / width + .5) * (maxValue - minValue) + minValue);
    }

    @Override
    int voiToSample(float voi) {
        double t = (voi - minValue) / (double) (maxValue - minValue);
        long s = Math.round(width <= 0 ? (t > .5 ? Math.floor(center) + 1 : center)
                : center + width * (t - .5));
        return (int) Math.min(Math.max(s, minSample), maxSample);
    }
}
