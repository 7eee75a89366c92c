package fr.zentelor.imageio.jpeg;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;

final class ScaledComponentColorModel extends ComponentColorModel {
    private final int componentCount;
    private final int colorComponentCount;
    private final float[] scales;
    private final float[] maxValues;
    private final float[] minValues;
    private final boolean hasAlpha;
    private float alphaScale;

    ScaledComponentColorModel(ColorSpace colorspace, int[] bitDepths, boolean alpha, boolean alphaPremultiplied) {
        // Transparency is TRANSLUCENT (3) with alpha and OPAQUE (1) without. Samples are stored as
        // DataBuffer.TYPE_SHORT (2).
        super(colorspace, alpha, alphaPremultiplied, alpha ? 3 : 1, 2);
        componentCount = bitDepths.length;
        colorComponentCount = alpha ? componentCount - 1 : componentCount;
        scales = new float[colorComponentCount];
        maxValues = new float[colorComponentCount];
        minValues = new float[colorComponentCount];
        hasAlpha = alpha;
        for (int i = 0; i < colorComponentCount; i++) {
            maxValues[i] = colorspace.getMaxValue(i);
            minValues[i] = colorspace.getMinValue(i);
            scales[i] = maxValues[i] / ((1 << bitDepths[i] - 1) - 1);
        }
        // Alpha uses the full unsigned range. With 8 alpha bits the scale is 1/255.
        if (alpha) alphaScale = 1.0F / ((1 << bitDepths[bitDepths.length - 1]) - 1);
    }

    @Override
    public final float[] getNormalizedComponents(Object object, float[] fs, int i) {
        // Colour samples are read as signed shorts, then clamped to the colour space's own min and
        // max.
        short[] samples = (short[]) object;
        // A new array is sized to hold every component after the offset i.
        if (fs == null) fs = new float[componentCount + i];
        for (int index = 0; index < colorComponentCount; index++) {
            float f;
            if ((f = (float) samples[index] * scales[index]) < minValues[index]) f = minValues[index];
            else if (f > maxValues[index]) f = maxValues[index];
            fs[i + index] = f;
        }
        if (hasAlpha) {
            float f;
            // The alpha sample is masked to unsigned before scaling, so it always lands in 0..1.
            if ((f = (float) (samples[samples.length - 1] & 0xffff) * alphaScale) < 0.0F) f = 0.0F;
            if (f > 1.0F) f = 1.0F;
            fs[i + colorComponentCount] = f;
        }
        return fs;
    }
}
