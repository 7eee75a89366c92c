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
        public final float a;
        public final int b;
        public final int c;

        public Constant(float alpha) {
            a = alpha;
            b = Math.round(255 * alpha);
            c = Math.round(4095 * alpha);
        }
    }

    /**
     * Alpha computed from the P-value by a function.
     */
    public static final class FromPValue extends AlphaGenerator {

        public final PValueFunction a;

        public FromPValue(PValueFunction f) {
            a = f;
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
