package fr.zentelor.imageio.dicom;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class SingleframeOverlay extends Overlay {

    private WritableRaster raster;

    public SingleframeOverlay(String type, int x, int y) {
        super(type, x, y);
    }

    /**
     * The raster must start at 0,0. A later call replaces the raster and the size.
     */
    @Override public void addRaster(WritableRaster raster) {
        if (raster.getMinX() != 0 || raster.getMinY() != 0)
            throw new IllegalArgumentException("The raster has minX or minY not equal to zero");
        width = raster.getWidth();
        height = raster.getHeight();
        this.raster = raster;
    }

    public void addImage(BufferedImage image) {
        addRaster(image.getRaster());
    }

    public WritableRaster getRaster() {
        return raster;
    }

    public BufferedImage getImage() {
        return raster == null ? null : createImage(raster);
    }

    /**
     * The overlay applies to every frame, so every index from 0 gives the same image.
     */
    @Override public BufferedImage getImageForFrame(int index) {
        return index >= 0 ? getImage() : null;
    }

}
