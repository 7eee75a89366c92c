package fr.zentelor.imageio.dicom;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;

/**
 * Two-entry model of overlay rasters: 0 is transparent, 1 is the overlay color with its alpha.
 */
final class OverlayColorModel extends IndexColorModel {

    OverlayColorModel(SampleModel sm, Color color) {
        super(sm.getSampleSize(0), 2, new int[] { 0x00000000, color.getRGB() }, 0, true, -1,
                sm.getTransferType());
    }
}
