/*
 * Presents fragments firstIndex through lastIndex of a shared list of DicomElement values as one
 * seekable byte stream, with positions starting at zero and running through the fragments back to
 * back. A read maps streamPos to an offset inside the current fragment and seeks that fragment's
 * own input stream before copying. seek finds the owning fragment by summing lengths from the
 * first fragment, and length caches the same sum.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

final class ConcatenatedImageInputStream extends ImageInputStreamImpl {
	private final ArrayList fragments;
	private final int firstIndex, lastIndex;
	/**
	 * -1 means not yet computed; length fills it on its first call and then reuses it, so fragment
	 * lengths must not change after that.
	 */
	private long cachedLength = -1;
	private int currentIndex;
	private DicomElement currentFragment;
	private long fragmentStart;

	ConcatenatedImageInputStream(ArrayList fragments, int firstIndex, int lastIndex) {
		this.fragments = fragments;
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
		currentIndex = firstIndex;
		fragmentStart = 0L;
		currentFragment = fragmentAt(firstIndex);
	}

	private DicomElement fragmentAt(int i) {
		return (DicomElement) fragments.get(i);
	}

	@Override
	public final int read(byte[] buf, int ofs, int len) throws IOException {
		if (currentFragment == null)
			return -1;
		// At the end of the current fragment, step to the next one; the end of the last fragment
		// is the end of the stream.
		if (streamPos == fragmentStart + currentFragment.getLength()) {
			if (currentIndex == lastIndex)
				return -1;
			++currentIndex;
			currentFragment = fragmentAt(currentIndex);
			fragmentStart = streamPos;
		}
		ImageInputStream in = currentFragment.input.getStream();
		// Seeks before every copy because getStream can hand the same stream to other elements,
		// which may have moved it.
		in.seek(streamPos - fragmentStart + currentFragment.offset);
		// A read never crosses a fragment boundary: with fragmentStart 0, length 100, streamPos 90
		// and len 30, len drops to 10 and the caller gets a short read.
		if (streamPos + len > fragmentStart + currentFragment.getLength())
			len = (int) (fragmentStart + currentFragment.getLength() - streamPos);
		in.readFully(buf, ofs, len);
		streamPos += len;
		return len;
	}

	private final byte[] singleByte = new byte[1];

	@Override
	public final int read() throws IOException {
		int n;
		if ((n = read(singleByte, 0, 1)) < 0)
			return n;
		return singleByte[0] & 0xFF;
	}

	@Override
	public final void seek(long pos) {
		if (pos < 0L)
			throw new IndexOutOfBoundsException("negative seek position");
		// Example with fragments of 100 and 50 bytes: seek(120) passes the first (start becomes
		// 100) and selects the second with fragmentStart 100. A position past the end leaves
		// currentFragment null, so read returns -1.
		if (currentFragment == null || pos < fragmentStart
				|| pos >= fragmentStart + currentFragment.getLength()) {
			// Must locate new fragment by traversing them from the start
			currentFragment = null;
			currentIndex = -1;
			fragmentStart = 0L;
			long start = 0L;
			for (int i = firstIndex; i <= lastIndex; ++i) {
				DicomElement di = fragmentAt(i);
				if (pos >= start && pos < start + di.getLength()) {
					currentFragment = di;
					currentIndex = i;
					fragmentStart = start;
					break;
				}
				start += di.getLength();
			}
		}
		streamPos = pos;
	}

	@Override
	public final long length() {
		if (cachedLength == -1L) {
			cachedLength = 0L;
			for (int i = firstIndex; i <= lastIndex; ++i)
				cachedLength += fragmentAt(i).getLength();
		}
		return cachedLength;
	}

	final int getCurrentIndex() {
		return currentIndex;
	}

}
