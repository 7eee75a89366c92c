/*
 * Pixel data with one fragment per frame, so a frame number is used directly as the fragment index
 * when opening its stream.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

final class MultiFramePixelData extends PixelData {

    MultiFramePixelData(TransferSyntax ts, String valueRepresentation, int frameCount) {
        super(frameCount, ts, valueRepresentation, frameCount);
    }

    @Override
    final ImageInputStream openStream(int frameNumber) throws IOException {
        return getFragment(frameNumber).open();
    }
}
