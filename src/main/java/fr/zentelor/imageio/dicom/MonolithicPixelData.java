/*
 * Pixel data held as one fragment for all frames, so the only stream it opens covers the whole
 * value.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

final class MonolithicPixelData extends PixelData {

    MonolithicPixelData(TransferSyntax ts, String valueRepresentation, int frameCount) {
        super(frameCount, ts, valueRepresentation, 1);
    }

    final DicomSubImageInputStream openStream() throws IOException {
        return getFragment(0).open();
    }

    @Override
    final ImageInputStream openStream(int frameNumber) throws IOException {
        // Frame 0 yields the whole-value stream; any frame number above zero is rejected.
        if (frameNumber > 0)
            throw new IllegalArgumentException("A frame stream cannot be constructed from monolithic pixel data");
        return openStream();
    }

}
