/*
 * Shows a source RenderedImage through a substituted sample model and color model, while its size,
 * tile grid, sources and properties come straight from the source. getTile wraps each source
 * tile's data buffer in a raster built on the new sample model, at the same translation, and cuts
 * it to the tile's bounds. getData and copyData allocate writable rasters from that sample model
 * and fill them tile by tile through getTile, so every read path goes through the same
 * reinterpretation of the source bytes.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A view of a rendered image through other sample and color models, e.g. a band subset. Tiles
 * share the source's data buffers; nothing is copied.
 */
final class ReformattedImage implements RenderedImage {
    private final RenderedImage source;
    /**
     * Laid over each source buffer as it is, so its data type and layout decide how the bytes are
     * read; createCompatibleSampleModel also sizes the rasters made by getData and copyData.
     */
    private final SampleModel sampleModel;
    /**
     * Returned unchanged by getColorModel and not checked against the sample model here.
     */
    private final ColorModel colorModel;

    ReformattedImage(RenderedImage source, SampleModel sampleModel, ColorModel colorModel) {
        this.source = source;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
    }

    /**
     * Gives the source's own sources, not the source itself.
     */
    @Override
    public Vector<RenderedImage> getSources() {
        return source.getSources();
    }

    @Override
    public Object getProperty(String name) {
        return source.getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return source.getPropertyNames();
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public SampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public int getMinX() {
        return source.getMinX();
    }

    @Override
    public int getMinY() {
        return source.getMinY();
    }

    @Override
    public int getNumXTiles() {
        return source.getNumXTiles();
    }

    @Override
    public int getNumYTiles() {
        return source.getNumYTiles();
    }

    @Override
    public int getMinTileX() {
        return source.getMinTileX();
    }

    @Override
    public int getMinTileY() {
        return source.getMinTileY();
    }

    @Override
    public int getTileWidth() {
        return source.getTileWidth();
    }

    @Override
    public int getTileHeight() {
        return source.getTileHeight();
    }

    @Override
    public int getTileGridXOffset() {
        return source.getTileGridXOffset();
    }

    @Override
    public int getTileGridYOffset() {
        return source.getTileGridYOffset();
    }

    /**
     * The source tile's buffer read through this image's sample model, cut to the tile's bounds.
     */
    @Override
    public Raster getTile(int tileX, int tileY) {
        Raster t = source.getTile(tileX, tileY);
        // Reusing the source tile's translation keeps each image coordinate on the same buffer
        // position, so a tile whose minimum is (256, 0) still reads its first sample where the
        // source does.
        Raster r = Raster.createRaster(sampleModel, t.getDataBuffer(),
                new Point(t.getSampleModelTranslateX(), t.getSampleModelTranslateY()));
        // Child origin equals parent origin, so coordinates stay in image space while the extent
        // shrinks to the source tile's actual bounds.
        return r.createChild(t.getMinX(), t.getMinY(), t.getWidth(), t.getHeight(),
                t.getMinX(), t.getMinY(), null);
    }

    @Override
    public Raster getData() {
        return getData(new Rectangle(getMinX(), getMinY(), getWidth(), getHeight()));
    }

    @Override
    public Raster getData(Rectangle rect) {
        // The raster starts at the rectangle's location, so copyData's intersections work in image
        // coordinates.
        return copyData(Raster.createWritableRaster(
                sampleModel.createCompatibleSampleModel(rect.width, rect.height),
                rect.getLocation()));
    }

    /**
     * Copies the tiles that meet the raster's bounds; a null raster gets the whole image.
     */
    @Override
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null)
            raster = Raster.createWritableRaster(
                    sampleModel.createCompatibleSampleModel(getWidth(), getHeight()),
                    new Point(getMinX(), getMinY()));
        Rectangle bounds = raster.getBounds();
        // Grid cells are derived, not read from tiles: with tile width 256 and offset 0, tx = 2
        // covers x from 512 to 767.
        for (int ty = getMinTileY(); ty < getMinTileY() + getNumYTiles(); ty++) {
            for (int tx = getMinTileX(); tx < getMinTileX() + getNumXTiles(); tx++) {
                Rectangle tileBounds = new Rectangle(
                        tx * getTileWidth() + getTileGridXOffset(),
                        ty * getTileHeight() + getTileGridYOffset(),
                        getTileWidth(), getTileHeight());
                Rectangle common = tileBounds.intersection(bounds);
                // Skipping cells outside the bounds avoids fetching source tiles that contribute
                // nothing.
                if (common.isEmpty())
                    continue;
                Raster tile = getTile(tx, ty);
                // Recomputed from the real tile, which may be smaller than its grid cell at the
                // image edge.
                common = tile.getBounds().intersection(bounds);
                if (!common.isEmpty())
                    raster.setRect(tile.createChild(common.x, common.y, common.width, common.height,
                            common.x, common.y, null));
            }
        }
        // The same raster that was passed in, filled in place.
        return raster;
    }
}
