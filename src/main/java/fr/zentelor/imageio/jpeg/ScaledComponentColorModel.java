/*
 * Normalizes signed 16-bit samples into float components, using per-component scales fixed at
 * construction and clamping each result to the color space's range. Color components and an
 * optional trailing alpha are handled differently: color samples are read as signed, while alpha
 * is read unsigned and mapped into 0..1.
 */
package fr.zentelor.imageio.jpeg;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

final class ScaledComponentColorModel extends ComponentColorModel {
    private final int componentCount;
    private final int colorComponentCount;
    private final float[] scales;
    private final float[] maxValues;
    private final float[] minValues;
    private final boolean hasAlpha;
    private float alphaScale;

    ScaledComponentColorModel(ColorSpace colorspace, int[] bitDepths, boolean alpha, boolean alphaPremultiplied) {
        super(colorspace, alpha, alphaPremultiplied,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_SHORT);
        componentCount = bitDepths.length;
        colorComponentCount = alpha ? componentCount - 1 : componentCount;
        scales = new float[colorComponentCount];
        maxValues = new float[colorComponentCount];
        minValues = new float[colorComponentCount];
        hasAlpha = alpha;
        for (int i = 0; i < colorComponentCount; i++) {
            maxValues[i] = colorspace.getMaxValue(i);
            minValues[i] = colorspace.getMinValue(i);
            // The shift binds after the subtraction, so the divisor is 2^(depth-1)-1. For depth 8
            // and a maximum of 1.0 the scale is 1/127, and a sample of 127 maps to exactly 1.0.
            scales[i] = maxValues[i] / ((1 << bitDepths[i] - 1) - 1);
        }
        // Alpha uses its full bit depth as an unsigned range, so 8 bits give a scale of 1/255.
        if (alpha) alphaScale = 1.0F / ((1 << bitDepths[bitDepths.length - 1]) - 1);
    }

    @Override
    public final float[] getNormalizedComponents(Object object, float[] fs, int normOffset) {
        short[] samples = (short[]) object;
        // A new array is sized to hold every component after the offset normOffset.
        if (fs == null) fs = new float[componentCount + normOffset];
        for (int index = 0; index < colorComponentCount; index++) {
            float f;
            // Samples stay sign-extended here, so a negative value scales below the minimum and is
            // clamped up to it.
            if ((f = samples[index] * scales[index]) < minValues[index]) f = minValues[index];
            else if (f > maxValues[index]) f = maxValues[index];
            fs[normOffset + index] = f;
        }
        if (hasAlpha) {
            float f;
            // Alpha is taken from the last array element and masked to unsigned before scaling.
            if ((f = (samples[samples.length - 1] & 0xffff) * alphaScale) < 0.0F) f = 0.0F;
            if (f > 1.0F) f = 1.0F;
            fs[normOffset + colorComponentCount] = f;
        }
        return fs;
    }
}
