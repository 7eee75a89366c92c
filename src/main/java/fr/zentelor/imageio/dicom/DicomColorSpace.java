package fr.zentelor.imageio.dicom;

import java.awt.color.ColorSpace;

import fr.zentelor.imageio.jpeg.sYCC;

/**
 * Color spaces of DICOM photometric interpretations, and the one-component space of the VOI color
 * models.
 */
public final class DicomColorSpace {

    private static final SingleComponent GRAY = new SingleComponent();

    private DicomColorSpace() {
    }

    /**
     * The shared gray component, calibrated by the GSDF while it is enabled in Plugin.
     */
    public static SingleComponent getGray() {
        return GRAY;
    }

    /**
     * Returns the space of a photometric interpretation; a null one is chosen by component count.
     * Interpretations without a space give null.
     */
    public static ColorSpace getInstance(String pi, int numComponents) {
        if (pi == null) {
            return numComponents == 1 ? GRAY
                    : numComponents == 3 || numComponents == 4 ? ColorSpace.getInstance(ColorSpace.CS_sRGB)
                            : null;
        }
        switch (pi) {
        case "RGB":
        case "YBR_ICT":
        case "YBR_RCT":
        case "ARGB":
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        case "YBR_FULL":
        case "YBR_FULL_422":
            return sYCC.getInstance();
        case "MONOCHROME1":
        case "MONOCHROME2":
            return GRAY;
        default:
            return null;
        }
    }

    public static String getPhotometricInterpretation(ColorSpace cs) {
        if (cs instanceof SingleComponent) {
            return "MONOCHROME2";
        }
        switch (cs.getType()) {
        case ColorSpace.TYPE_GRAY:
            return "MONOCHROME2";
        case ColorSpace.TYPE_YCbCr:
            return "YBR_FULL";
        case ColorSpace.TYPE_CMYK:
            return "CMYK";
        case ColorSpace.TYPE_HSV:
            return "HSV";
        default:
            return "RGB";
        }
    }

    /**
     * Name of the javax_imageio_1.0 ColorSpaceType of a photometric interpretation, or null.
     */
    static String toColorSpaceTypeName(String pi) {
        switch (pi) {
        case "MONOCHROME1":
        case "MONOCHROME2":
            return "GRAY";
        case "RGB":
        case "ARGB":
        case "PALETTE COLOR":
            return "RGB";
        case "HSV":
        case "CMYK":
            return pi;
        default:
            return pi.startsWith("YBR_") ? "YCbCr" : null;
        }
    }

    /**
     * One gray component of range [0, 1] holding the P-value. Without a table it renders gray,
     * through the GSDF while Plugin.gsdfEnabled is set; with a table of 0xRRGGBB entries it
     * renders pseudo-color, entry round(p * (n - 1)) for P-value p.
     */
    public static class SingleComponent extends ColorSpace {

        private static final long serialVersionUID = 1L;

        private final int[] table;

        protected SingleComponent() {
            super(TYPE_GRAY, 1);
            table = null;
        }

        public SingleComponent(int[] rgbTable) {
            super(TYPE_GRAY, 1);
            table = rgbTable;
        }

        private static float clamp(float p) {
            return p < 0 ? 0 : p > 1 ? 1 : p;
        }

        // The 12-bit pixel value of the GSDF tables.
        private static int pixelValue(float p) {
            return Math.round(clamp(p) * 4095);
        }

        private static ColorSpace sRGB() {
            return ColorSpace.getInstance(CS_sRGB);
        }

        public int toRed(float p) {
            return (toRGB(p) >> 16) & 0xFF;
        }

        public int toGreen(float p) {
            return (toRGB(p) >> 8) & 0xFF;
        }

        public int toBlue(float p) {
            return toRGB(p) & 0xFF;
        }

        /**
         * Returns 0xRRGGBB.
         */
        public int toRGB(float p) {
            if (table != null) {
                return table[Math.round(clamp(p) * (table.length - 1))] & 0xFFFFFF;
            }
            int v = Plugin.gsdfEnabled ? GSDF.srgbOf(pixelValue(p)) : Math.round(clamp(p) * 255);
            return (v << 16) | (v << 8) | v;
        }

        @Override
        public float[] toRGB(float[] colorvalue) {
            float p = clamp(colorvalue[0]);
            if (table == null && !Plugin.gsdfEnabled) {
                return new float[] { p, p, p };
            }
            int rgb = toRGB(p);
            return new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f };
        }

        @Override
        public float[] fromRGB(float[] rgbvalue) {
            if (table != null) {
                // Nearest entry in 8-bit RGB.
                int nearest = 0;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < table.length; i++) {
                    double r = ((table[i] >> 16) & 0xFF) - rgbvalue[0] * 255;
                    double g = ((table[i] >> 8) & 0xFF) - rgbvalue[1] * 255;
                    double b = (table[i] & 0xFF) - rgbvalue[2] * 255;
                    double d = r * r + g * g + b * b;
                    if (d < best) {
                        best = d;
                        nearest = i;
                    }
                }
                return new float[] { nearest / (float) (table.length - 1) };
            }
            float mean = (rgbvalue[0] + rgbvalue[1] + rgbvalue[2]) / 3;
            if (!Plugin.gsdfEnabled) {
                return new float[] { mean };
            }
            // sRGB-decoded luminance
            double l = mean <= 0.04045 ? mean / 12.92 : Math.pow((mean + 0.055) / 1.055, 2.4);
            return new float[] { GSDF.pixelValueFor(l) / 4095f };
        }

        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            if (table == null && Plugin.gsdfEnabled) {
                // Relative luminance on the D50 white of the profile connection space.
                float y = GSDF.relLuminanceOf(pixelValue(colorvalue[0]));
                return new float[] { 0.9642f * y, y, 0.8249f * y };
            }
            return sRGB().toCIEXYZ(toRGB(colorvalue));
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            if (table == null && Plugin.gsdfEnabled) {
                return new float[] { GSDF.pixelValueFor(colorvalue[1]) / 4095f };
            }
            return fromRGB(sRGB().fromCIEXYZ(colorvalue));
        }
    }
}
