/*
 * Stores an overlay as a list of same-sized rasters, one per frame, starting at a given frame
 * number. The first raster added fixes the overlay's width and height. Later rasters must match
 * them, and every raster must start at (0,0). A frame lookup subtracts the origin to get a list
 * index and yields null outside the stored range.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

public class MultiframeOverlay extends Overlay {

    private final int frameOrigin;
    private final ArrayList<WritableRaster> rasters;

    public MultiframeOverlay(String type, int x, int y, int frameOrigin) {
        super(type, x, y);
        rasters = new ArrayList<WritableRaster>();
        this.frameOrigin = frameOrigin;
    }

    @Override public void addRaster(WritableRaster raster) {
        if (raster.getMinX() != 0 || raster.getMinY() != 0)
            throw new IllegalArgumentException("The raster has minX or minY not equal to zero");
        if (rasters.size() == 0) {
            width = raster.getWidth();
            height = raster.getHeight();
        } else if (raster.getWidth() != width || raster.getHeight() != height)
            throw new IllegalArgumentException(
                    "The raster does not have the same dimensions than the raster previously added");
        rasters.add(raster);
    }

    public void addImage(BufferedImage image) {
        addRaster(image.getRaster());
    }

    public int getNumFrames() {
        return rasters.size();
    }

    public BufferedImage getImage(int i) {
        return createImage(rasters.get(i));
    }

    @Override public BufferedImage getImageForFrame(int n) {
        int i;
        // With origin 5 and three rasters, frame 5 gives index 0 and frame 7 gives index 2. Frames
        // 4 and 8 fall outside the list and give null.
        return (i = n - frameOrigin) >= 0 && i < rasters.size() ? getImage(i) : null;
    }

    public WritableRaster getRaster(int i) {
        return rasters.get(i);
    }

    public int getFrameOrigin() {
        return frameOrigin;
    }

}
