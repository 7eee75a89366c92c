/*
 * Maps the frames of encapsulated pixel data to the inherited fragment list and opens a stream for
 * each frame. frameFragments holds each frame's first fragment index, or -1 while that is unknown.
 * markFrameStart, linkFragment and mapFragments fill it in. openStream takes a frame's last
 * fragment to be the one before the next frame's start, or else the final fragment.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

final class EncapsulatedFrames extends PixelData {
    final private int[] frameFragments;

    /**
     * frameCount must be at least one, because frame 0 is pinned to fragment 0 and every other
     * frame starts unassigned.
     */
    EncapsulatedFrames(TransferSyntax ts, String valueRepresentation, int frameCount) {
        super(frameCount, ts, valueRepresentation, frameCount);
        frameFragments = new int[frameCount];
        frameFragments[0] = 0;
        for (int i = 1; i < frameCount; i++)
            frameFragments[i] = -1;
    }

    /**
     * Opens a stream over the fragment or fragments making up the given frame.
     */
    @Override
    final ImageInputStream openStream(int frameNumber) throws IOException {
        if (frameNumber < 0 || frameNumber >= frameFragments.length)
            throw new IllegalArgumentException("No such frame");
        int firstFragment;
        if ((firstFragment = frameFragments[frameNumber]) < 0)
            throw new IllegalArgumentException("Cannot seek to frame " + frameNumber);
        // Example: with five fragments and frameFragments {0, 3, -1}, frame 0 spans fragments 0 to
        // 2 and gets a concatenated stream. Frame 1, whose successor is unknown, spans fragments 3
        // to 4.
        if (firstFragment == fragments.size() - 1
                || (frameNumber < frameFragments.length - 1 && frameFragments[frameNumber + 1] == firstFragment + 1)) {
            return getFragment(firstFragment).open();
        } else {
            int lastFragment = frameNumber < frameFragments.length - 1 && frameFragments[frameNumber + 1] > firstFragment ? frameFragments[frameNumber + 1] - 1 : fragments.size() - 1;
            return new ConcatenatedImageInputStream(fragments, firstFragment, lastFragment);
        }
    }

    /**
     * Must be called before the frame's first fragment is added, since it records the current list
     * size as that fragment's index.
     */
    final void markFrameStart(int frameNumber) {
        frameFragments[frameNumber] = fragments.size();
    }

    final boolean isUnassigned(int frameNumber) {
        if (frameNumber < 0 || frameNumber >= frameFragments.length)
            throw new IllegalArgumentException("No such frame");
        return frameFragments[frameNumber] < 0;
    }

    /**
     * Sets the next frame's start just after fragmentNumber; ignored for the last frame.
     */
    final void linkFragment(int frameNumber, int fragmentNumber) {
        if (frameNumber < frameFragments.length - 1 && frameNumber >= 0)
            frameFragments[frameNumber + 1] = fragmentNumber + 1;
    }

    final int getFragmentIndex(int frameNumber) {
        if (frameNumber < 0 || frameNumber >= this.frameFragments.length)
            throw new IllegalArgumentException("No such frame");
        return frameFragments[frameNumber];
    }

    /**
     * Assigns one fragment to each frame.
     */
    final void mapFragments() throws DicomException {
        if (frameCount != fragments.size())
            throw new DicomException("ApplicationError", "The number of fragments does not match the number of frames");
        for (int i = 0; i < frameCount; i++)
            frameFragments[i] = i;
    }

    final boolean allFramesAssigned() {
        for (int i = 0; i < frameCount; i++) {
            if (frameFragments[i] < 0)
                return false;
        }
        return true;
    }
}
