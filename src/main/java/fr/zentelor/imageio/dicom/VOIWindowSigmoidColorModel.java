package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * VOI window with the SIGMOID function (PS3.3 C.11.2.1.3.1) for integral samples. A width of 0 or
 * less is a step at the center.
 */
public final class VOIWindowSigmoidColorModel extends VOIWindowColorModel {

    // Set by updateWindow, which first runs inside the super constructor, before the field
    // initializers of this class: so it has none and is not final.
    private double slope;

    private final long minSample, maxSample;
    private final boolean unsigned;

    public VOIWindowSigmoidColorModel(int transferType, boolean signed, int inbits,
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
    public VOIWindowSigmoidColorModel color(SingleComponent cs, AlphaGenerator alpha) {
        return new VOIWindowSigmoidColorModel(transferType, signed, bitDepth, center, width,
                presentation, cs == null ? component : cs, alpha);
    }

    @Override
    protected void updateWindow() {
        slope = -4 / width;
    }

    @Override
    float pixelToVoi(int pixel) {
        double x = unsigned ? pixel & 0xFFFFFFFFL : pixel;
        if (width <= 0) {
            return x <= center ? minValue : maxValue;
        }
        return (float) ((maxValue - minValue) / (1 + Math.exp(slope * (x - center))) + minValue);
    }

    @Override
    int voiToSample(float voi) {
        double t = (voi - minValue) / (double) (maxValue - minValue);
        long s = Math.round(width <= 0 ? (t > .5 ? Math.floor(center) + 1 : center)
                : center - width / 4 * Math.log(1 / t - 1));
        return (int) Math.min(Math.max(s, minSample), maxSample);
    }
}
