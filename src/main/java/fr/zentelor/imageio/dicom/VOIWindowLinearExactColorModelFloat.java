package fr.zentelor.imageio.dicom;

import java.awt.image.DataBuffer;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * VOI window with the LINEAR_EXACT function (PS3.3 C.11.2.1.3.2) for float samples. A width of 0
 * or less is a step at the center.
 */
public final class VOIWindowLinearExactColorModelFloat extends VOIWindowColorModel {

    // Set by updateWindow, which first runs inside the super constructor, before the field
    // initializers of this class: so these have none and are not final.
    private double lower, upper;

    public VOIWindowLinearExactColorModelFloat(double center, double width,
            Presentation presentation, SingleComponent cs, AlphaGenerator alpha) {

        super(DataBuffer.TYPE_FLOAT, true, 32, center, width, presentation, cs, alpha);
    }

    public VOIWindowLinearExactColorModelFloat(double center, double width) {

        this(center, width, Presentation.MONOCHROME2, DicomColorSpace.getGray(), null);
    }

    @Override
    public VOIWindowLinearExactColorModelFloat color(SingleComponent cs, AlphaGenerator alpha) {
        return new VOIWindowLinearExactColorModelFloat(center, width, presentation,
                cs == null ? component : cs, alpha);
    }

    @Override
    protected void updateWindow() {
        // A width of 0 or less leaves lower = upper = center: the step.
        double half = Math.max(width, 0) / 2;
        lower = center - half;
        upper = center + half;
    }

    private float voi(double x) {
        if (x <= lower) {
            return minValue;
        }
        if (x > upper) {
            return maxValue;
        }
        return (float) (((x - center) / width + .5) * (maxValue - minValue) + minValue);
    }

    @Override
    float pixelToVoi(int pixel) {
        return voi(pixel);
    }

    @Override
    float scaleVoi(float sample) {
        return voi(sample);
    }

    @Override
    float voiToFloat(float voi) {
        double t = (voi - minValue) / (double) (maxValue - minValue);
        return (float) (width <= 0 ? (t > .5 ? Math.nextUp(center) : center)
                : center + width * (t - .5));
    }
}
