/*
 * Serves a read-only stream from a RandomAccessFile through one reusable buffer. The buffer is a
 * window of bufferLength file bytes starting at bufferStart. The inherited streamPos is the
 * logical position: reads copy from the window when streamPos falls inside it and otherwise refill
 * from streamPos. Seeking only moves streamPos, so the file pointer is repositioned lazily on the
 * next refill or direct read.
 */
package fr.zentelor.imageio.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.ImageInputStreamImpl;

public class BufferedFileImageInputStream extends ImageInputStreamImpl implements AutoCloseable {

	private final RandomAccessFile raf;
	private final byte[] buffer;
	private long bufferStart = 0;
	private int bufferLength;

	public
	BufferedFileImageInputStream(final File file) throws IOException {
		this(file, 4096);
	}

	public
	BufferedFileImageInputStream(final File file, final int bufSize) throws IOException {
		this(new RandomAccessFile(file, "r"), bufSize);
	}

	public
	BufferedFileImageInputStream(final RandomAccessFile raf) {
		this(raf, 4096);
	}

	public
	BufferedFileImageInputStream(final RandomAccessFile raf, final int bufSize) {
		if (raf == null)
			throw new IllegalArgumentException("raf == null!");
		if (bufSize < 2)
			throw new IllegalArgumentException("bufSize <= 2!");
		this.raf = raf;
		this.buffer = new byte[bufSize];
	}

	/**
	 * On end of file this returns false with bufferLength set to 0, so the window is empty rather
	 * than negative.
	 */
	private boolean fillBuffer() throws IOException {
		this.raf.seek(this.streamPos); // refill the buffer from the current stream position
		this.bufferStart = this.streamPos;
		this.bufferLength = this.raf.read(this.buffer, 0, this.buffer.length);
		assert bufferLength != 0;
		if (this.bufferLength > 0)
			return true;
		this.bufferLength = 0;
		return false;
	}

	@Override
	public
	int read() throws IOException {
		this.checkClosed();
		// Every byte read discards any partial bit position left by bit-level reads.
		this.bitOffset = 0;
		if (this.streamPos >= this.bufferStart
			&& this.streamPos < this.bufferStart + this.bufferLength
			|| this.fillBuffer())
			return this.buffer[(int) (this.streamPos++ - this.bufferStart)] & 0xFF;
		return -1;
	}

	@Override
	public
	int read(final byte[] bytes, int off, int len) throws IOException {
		this.checkClosed();
		this.bitOffset = 0;
		int alreadyRead = 0;
		if (this.streamPos >= this.bufferStart
			&& this.streamPos < this.bufferStart + this.bufferLength) {
			// Number of unread bytes between streamPos and the end of the window.
			alreadyRead = (int) (this.bufferStart + this.bufferLength - this.streamPos);
			if (len <= alreadyRead) {
				System.arraycopy(this.buffer, (int) (this.streamPos - this.bufferStart), bytes, off, len);
				this.streamPos += len;
				return len;
			}
			System.arraycopy(this.buffer, (int) (this.streamPos - this.bufferStart), bytes, off, alreadyRead);
			this.streamPos += alreadyRead;
			off += alreadyRead;
			len -= alreadyRead;
		}
		// A remainder at least as large as the buffer skips it and goes straight into the caller's
		// array. With a 4096-byte buffer holding 100 unread bytes, a 5000-byte request copies 100
		// and reads 4900 directly. A 300-byte request copies 100 and refills for the other 200.
		if (len >= this.buffer.length) {
			this.raf.seek(this.streamPos);
			final int actuallyRead = this.raf.read(bytes, off, len);
			if (actuallyRead >= 0) {
				this.streamPos += actuallyRead;
				return alreadyRead + actuallyRead;
			}
			if (alreadyRead > 0)
				return alreadyRead;
			return -1;
		}
		// Only one refill is made, so the call can return fewer bytes than asked.
		if (this.fillBuffer()) {
			final int actuallyRead = this.bufferLength > len ? len : this.bufferLength;
			System.arraycopy(this.buffer, 0, bytes, off, actuallyRead);
			this.streamPos += actuallyRead;
			return alreadyRead + actuallyRead;
		}
		if (alreadyRead > 0)
			return alreadyRead;
		return -1;
	}

	@Override
	public
	long length() {
		try {
			this.checkClosed();
			return this.raf.length();
		} catch (final IOException e) {
			// On a closed stream checkClosed throws, so length reports -1.
			return -1;
		}
	}

	@Override
	public
	void seek(final long pos) throws IOException {
		this.checkClosed();
		if (pos < this.flushedPos)
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		this.streamPos = pos;
	}

	@Override
	public
	void close() throws IOException {
		super.close();
		this.raf.close();
	}

	@Override
	protected
	void finalize() throws Throwable {
		this.raf.close();
	}
}
