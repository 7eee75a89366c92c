/*
 * Abstracts where a DICOM stream's bytes come from: an ImageInputStream the caller supplies, a
 * file opened on demand, or a deflated region of another Input expanded into a cached stream.
 * Callers get bytes through getStream. close and dispose release resources in a way that each
 * implementation decides, and either may do nothing.
 */
package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.stream.FileCacheImageInputStream;
import javax.imageio.stream.ImageInputStream;

interface Input extends Closeable {
	ImageInputStream getStream() throws IOException;

	@Override
	void close();

	long length() throws IOException;

	void dispose();

	class FromImageInputStream implements Input {
		private final ImageInputStream stream;

		/**
		 * The stream stays owned by the caller: close and dispose leave it open.
		 */
		FromImageInputStream(ImageInputStream iis) {
			stream = iis;
		}

		@Override
		public ImageInputStream getStream() {
			return stream;
		}

		@Override
		public void close() {
		}

		@Override
		public long length() throws IOException {
			return stream.length();
		}

		@Override
		public void dispose() {
		}
	}

	class FromFile implements Input {
		private final File file;
		private BufferedFileImageInputStream stream;

		FromFile(File f) {
			file = f;
		}

		@Override
		public synchronized ImageInputStream getStream() throws IOException {
			if (stream == null)
				stream = new BufferedFileImageInputStream(file);
			return stream;
		}

		@Override
		public synchronized void close() {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
				stream = null;
			}
		}

		@Override
		public void dispose() {
		}

		@Override
		public long length() {
			// Taken from the file itself, so it works without opening the stream.
			return file.length();
		}
	}

	class FromDeflatedInput implements Input {
		private final Input source;
		private final long offset;
		private FileCacheImageInputStream cache;
		private InflaterInputStream inflater;
		private Inflater decompressor;

		FromDeflatedInput(Input i, long idx) {
			source = i;
			offset = idx;
		}

		@Override
		public synchronized ImageInputStream getStream() throws IOException {
			if (cache == null) {
				ImageInputStream iis = source.getStream();
				iis.seek(offset);
				inflater = new InflaterInputStream(new ImageInputStreamAdapter(
						iis), decompressor = new Inflater(true));
				cache = new FileCacheImageInputStream(inflater, null);
			}
			return cache;
		}

		@Override
		public void close() {
		}

		@Override
		public synchronized void dispose() {
			if (cache != null) {
				try {
					cache.close();
				} catch (IOException ex) {
				}
				try {
					inflater.close();
				} catch (IOException ex) {
				}
				// The stream's close ends only an inflater of its own making.
				decompressor.end();
				cache = null;
				inflater = null;
			}
			source.close();
		}

		@Override
		public long length() {
			// -1 because the inflated size is not known in advance.
			return -1;
		}
	}
}
