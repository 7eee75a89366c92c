package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * VOI window with the SIGMOID function (PS3.3 C.11.2.1.3.1) for double samples. A width of 0 or
 * less is a step at the center.
 */
public final class VOIWindowSigmoidColorModelDouble extends VOIWindowColorModel {

    // Set by updateWindow, which first runs inside the super constructor, before the field
    // initializers of this class: so it has none and is not final.
    private double slope;

    public VOIWindowSigmoidColorModelDouble(double center, double width,
            Presentation presentation, SingleComponent cs, AlphaGenerator alpha) {

        super(DataBuffer.TYPE_DOUBLE, true, 64, center, width, presentation, cs, alpha);
    }

    @Override
    public VOIWindowSigmoidColorModelDouble color(SingleComponent cs, AlphaGenerator alpha) {
        return new VOIWindowSigmoidColorModelDouble(center, width, presentation,
                cs == null ? component : cs, alpha);
    }

    @Override
    protected void updateWindow() {
        slope = -4 / width;
    }

    private float voi(double x) {
        if (width <= 0) {
            return x <= center ? minValue : maxValue;
        }
        return (float) ((maxValue - minValue) / (1 + Math.exp(slope * (x - center))) + minValue);
    }

    @Override
    float pixelToVoi(int pixel) {
        return voi(pixel);
    }

    @Override
    float scaleVoiAsDouble(double sample) {
        return voi(sample);
    }

    @Override
    double voiToDouble(float voi) {
        double t = (voi - minValue) / (double) (maxValue - minValue);
        return width <= 0 ? (t > .5 ? Math.nextUp(center) : center)
                : center - width / 4 * Math.log(1 / t - 1);
    }
}
