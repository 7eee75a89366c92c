/*
 * Singleton three-component YCbCr color space that converts to and from RGB with fixed linear
 * coefficients and clamps every result to 0..1. The CIEXYZ conversions throw.
 */
package fr.zentelor.imageio.jpeg;

import java.awt.color.ColorSpace;

public final class sYCC extends ColorSpace {
    private static void clamp(float[] fs) {
        if (fs[0] < 0.0F) fs[0] = 0.0F;
        if (fs[1] < 0.0F) fs[1] = 0.0F;
        if (fs[2] < 0.0F) fs[2] = 0.0F;
        if (fs[0] > 1.0F) fs[0] = 1.0F;
        if (fs[1] > 1.0F) fs[1] = 1.0F;
        if (fs[2] > 1.0F) fs[2] = 1.0F;
    }

    private static sYCC INSTANCE = new sYCC();

    public static sYCC getInstance() {
        return INSTANCE;
    }

    private sYCC() {
        super(TYPE_YCbCr, 3);
    }

    @Override
    public final float[] fromCIEXYZ(float[] fs) {
        throw new RuntimeException("Unsupported");
    }

    @Override
    public final float[] fromRGB(float[] fs) {
        float[] ycc = new float[3];
        ycc[0] = 0.299F * fs[0] + 0.587F * fs[1] + 0.114F * fs[2];
        // Chroma is centred on 0.5, so a grey input with all three channels at 0.6 gives Cb and Cr
        // of exactly 0.5.
        ycc[1] = 0.5F - 0.16874F * fs[0] - 0.33126F * fs[1] + 0.5F * fs[2];
        ycc[2] = 0.5F + 0.5F * fs[0] - 0.41869F * fs[1] - 0.08131F * fs[2];
        clamp(ycc);
        return ycc;
    }

    @Override
    public final String getName(int i) {
        switch (i) {
            case 0:
                return "Y";
            case 1:
                return "Cb";
            // Any index other than 0 and 1 is named Cr.
            default:
                return "Cr";
        }
    }

    @Override
    public final float[] toCIEXYZ(float[] fs) {
        throw new RuntimeException("Unsupported");
    }

    @Override
    public final float[] toRGB(float[] fs) {
        float[] rgb = new float[3];
        // The 0.5 chroma offset is folded into the constants: 0.700995 is 1.40199 × 0.5, so Cr at
        // 0.5 leaves red equal to Y.
        rgb[0] = fs[0] + 1.40199F * fs[2] - 0.700995F;
        rgb[1] = fs[0] - 0.34411F * fs[1] - 0.7141F * fs[2] + 0.529105F;
        rgb[2] = fs[0] + 1.77198F * fs[1] - 0.88599F;
        clamp(rgb);
        return rgb;
    }
}
