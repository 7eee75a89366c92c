package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * Base class for VOI color models of one-component pixel data defined by
 * window center and width parameters. The lowest and highest values of band 0
 * of the color space are recorded at construction.
 * 
 * @see Presentation
 */
public abstract class VOIWindowColorModel extends VOIColorModel {

    final float minValue;
    final float maxValue;

    /**
     * Not final: setWindow changes these after construction, and subclasses react through
     * updateWindow.
     */
    double center;
    double width;

    VOIWindowColorModel(final int transferType, final boolean signed,
            final int inbits, final double window_center,
            final double window_width, final Presentation presentation,
            final SingleComponent cs, final AlphaGenerator alpha) {

        super(transferType, signed, inbits, presentation, cs, alpha);

        minValue = cs.getMinValue(0);
        maxValue = cs.getMaxValue(0);

        // A subclass's updateWindow runs here, before that subclass's constructor body, so it must
        // not rely on fields set there.
        setWindow(window_center, window_width);
    }

    public final void setWindow(final double window_center,
            final double window_width) {

        center = window_center;
        width = window_width;

        // Called after both values are stored, so updateWindow always sees a consistent center and
        // width pair.
        updateWindow();
    }

    // Template method
    protected void updateWindow() {
    }

    public double getCenter() {
        return center;
    }

    public double getWidth() {
        return width;
    }

    @Override
    public String toString() {

        return super.toString() + " width=" + width + " center=" + center
                + " ";
    }

    @Override
    public abstract VOIWindowColorModel color(
            final SingleComponent cs, final AlphaGenerator alpha);
}
