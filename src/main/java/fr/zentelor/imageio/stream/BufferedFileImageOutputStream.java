/*
 * Collects writes in a byte buffer and passes them to a RandomAccessFile in blocks. The file
 * pointer plus bufferCount always equals streamPos. Each read, length query, close and seek to a
 * new position first flushes the buffer, so the file holds every written byte and its pointer sits
 * at streamPos. Reads then go straight to the file without buffering.
 */
package fr.zentelor.imageio.stream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.ImageOutputStreamImpl;

public class BufferedFileImageOutputStream extends ImageOutputStreamImpl {

	private RandomAccessFile raf;
	private final byte[] buffer;
	private int bufferCount;

	public
	BufferedFileImageOutputStream(final File file) throws IOException {
		// A null file is passed on as a null RandomAccessFile, so the main constructor rejects it
		// with IllegalArgumentException.
		this(file == null ? null : new RandomAccessFile(file, "rw"), 4096);
	}

	public
	BufferedFileImageOutputStream(final File file, final int bufSize) throws IOException {
		this(file == null ? null : new RandomAccessFile(file, "rw"), bufSize);
	}

	public
	BufferedFileImageOutputStream(final RandomAccessFile raf) {
		this(raf, 4096);
	}

	public
	BufferedFileImageOutputStream(final RandomAccessFile raf, final int bufSize) {
		if (raf == null)
			throw new IllegalArgumentException("raf == null!");
		if (bufSize <= 0)
			throw new IllegalArgumentException("bufSize < 1 !");
		this.raf = raf;
		this.buffer = new byte[bufSize];
	}

	@Override
	public
	int read() throws IOException {
		this.checkClosed();
		this.flushBuffer();
		this.bitOffset = 0;
		final int b;
		if ((b = this.raf.read()) != -1)
			++this.streamPos;
		return b;
	}

	@Override
	public
	int read(final byte[] b, final int off, final int len) throws IOException {
		this.checkClosed();
		this.flushBuffer();
		this.bitOffset = 0;
		final int nbytes;
		if ((nbytes = this.raf.read(b, off, len)) != -1)
			this.streamPos += nbytes;
		return nbytes;
	}

	private void flushBuffer() throws IOException {
		if (this.bufferCount > 0) {
			this.raf.write(this.buffer, 0, this.bufferCount);
			this.bufferCount = 0;
		}
	}

	@Override
	public
	void write(final int b) throws IOException {
		// Pending bits from bit-level writes go out first, so byte writes start on a byte
		// boundary.
		this.flushBits();
		if (this.bufferCount == this.buffer.length)
			this.flushBuffer();
		this.buffer[this.bufferCount++] = (byte) b;
		++this.streamPos;
	}

	@Override
	public
	void write(final byte[] b, int off, int len)
		throws IOException {
		this.flushBits();
		// With a 4096-byte buffer holding 4000 bytes, a 500-byte write fills the last 96 bytes,
		// flushes, then buffers the remaining 404. A 10000-byte write fills 96, flushes, then
		// sends 9904 straight to the file.
		int spaceLeft = this.buffer.length - this.bufferCount;
		// Empty the buffer if it's full
		if (spaceLeft == 0) {
			this.flushBuffer();
			spaceLeft = this.buffer.length;
			// There is room in the buffer, but the request is bigger than the space left
		} else if (spaceLeft < this.buffer.length
				   && len > spaceLeft) {
			// First copy part of the request into the buffer, then flush it

			// Copy spaceLeft bytes into buffer
			System.arraycopy(b, off, this.buffer, this.bufferCount, spaceLeft);
			this.bufferCount = this.buffer.length;
			this.streamPos += spaceLeft;
			this.flushBuffer();

			// Adjust remaining portion of request
			len -= spaceLeft;
			off += spaceLeft;
			spaceLeft = this.buffer.length;
		}

		if (len <= spaceLeft) {
			// Request is no bigger than remaining size of buffer,
			// so just copy it there.
			System.arraycopy(b, off, this.buffer, this.bufferCount, len);
			this.bufferCount += len;
			this.streamPos += len;
		} else {
			// Request is still bigger than a buffer, and buffer is empty
			assert this.bufferCount == 0;
			// This branch is also reached when the buffer starts empty, because the partial-fill
			// branch runs only for a partly filled buffer.
			this.raf.write(b, off, len);
			this.streamPos += len;
		}
	}

	@Override
	public
	long length() {
		try {
			this.checkClosed();
			this.flushBuffer();
			return this.raf.length();
		} catch (final IOException e) {
			return -1;
		}
	}

	@Override
	public
	void seek(final long pos) throws IOException {
		this.checkClosed();
		if (pos < this.flushedPos)
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		this.bitOffset = 0;
		// Seeking to the current position keeps the buffered bytes. Otherwise they are flushed
		// first so they land at their own offsets before the pointer moves.
		if (pos != this.streamPos) {
			this.flushBuffer();
			this.raf.seek(pos);
			this.streamPos = this.raf.getFilePointer();
		}
	}

	@Override
	public
	void close() throws IOException {
		this.flushBuffer();
		super.close();
		if (this.raf != null)
			this.raf.close();
		this.raf = null;
	}
}
