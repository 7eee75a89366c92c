package fr.zentelor.imageio.dicom;

/**
 * Alpha of a VOI color model, derived from the P-value. The set is closed: P_VALUES, Constant and
 * FromPValue.
 * 
 * @see VOIColorModel#color(DicomColorSpace.SingleComponent, AlphaGenerator)
 */
public abstract class AlphaGenerator {

    /**
     * Alpha equals the P-value.
     */
    public static final AlphaGenerator P_VALUES = new AlphaGenerator() {
    };

    AlphaGenerator() {
    }

    /**
     * The same alpha for every pixel.
     */
    public static final class Constant extends AlphaGenerator {

        /**
         * Alpha in [0, 1], as 8 bits and as 12 bits.
         */
        public final float alpha;
        public final int alpha8;
        public final int alpha12;

        public Constant(float alpha) {
            this.alpha = alpha;
            alpha8 = Math.round(255 * alpha);
            alpha12 = Math.round(4095 * alpha);
        }
    }

    /**
     * Alpha computed from the P-value by a function.
     */
    public static final class FromPValue extends AlphaGenerator {

        public final PValueFunction function;

        public FromPValue(PValueFunction f) {
            function = f;
        }
    }

    /**
     * Maps a P-value in [0, 1] to an alpha in [0, 1].
     */
    @FunctionalInterface
    public interface PValueFunction {
        float get(float pValue);
    }
}
