/*
 * Claims lossless JPEG streams by walking the markers from the start of image to the first frame
 * header, and creates a new JpegImageReader for them. canDecodeInput marks the stream and resets
 * it in a finally block. The stream therefore ends at the same position whether the answer is true
 * or false, or an EOFException ends the scan.
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Service provider of the lossless JPEG (process 14) reader. It claims only streams whose first
 * frame header is SOF3, so other JPEG streams still reach the standard JPEG reader.
 */
public final class JPEGLosslessReaderSpi extends JpegReaderSpi {

	public JPEGLosslessReaderSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg-lossless", "JPEG-LOSSLESS" };
		pluginClassName = "fr.zentelor.imageio.jpeg.JpegImageReader";
		inputTypes = new Class<?>[] { ImageInputStream.class };
		writerSpiNames = new String[] { "fr.zentelor.imageio.jpeg.JPEGLosslessWriterSpi" };
	}

	@Override
	public boolean canDecodeInput(Object source) throws IOException {

		if (!(source instanceof ImageInputStream))
			return false;
		ImageInputStream in = (ImageInputStream) source;
		in.mark();
		try {
			// A JPEG stream must open with FF D8, the start of image marker.
			if (in.read() != 0xFF || in.read() != 0xD8)
				return false;
			while (true) {
				if (in.read() != 0xFF)
					return false;
				int marker;
				// Skips fill bytes.
				while ((marker = in.read()) == 0xFF)
					;
				// C0 to CF are frame headers except C4, C8 and CC. The first one found decides,
				// and only C3 is claimed, so a baseline stream reaching C0 returns false.
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
				        && marker != 0xCC)
					return marker == 0xC3;
				// read gives -1 at end of stream. End of image or start of scan before any frame
				// header leaves no frame to match.
				if (marker < 0 || marker == 0xD9 || marker == 0xDA)
					return false;
				// These markers have no length field, so the next marker follows at once.
				if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
					continue;
				// The length counts its own two bytes: 16 means 14 payload bytes to skip, and
				// below 2 is malformed.
				int length = in.readUnsignedShort();
				if (length < 2)
					return false;
				in.skipBytes(length - 2);
			}
		}
		catch (java.io.EOFException e) {
			return false;
		}
		finally {
			in.reset();
		}
	}

	@Override
	public ImageReader createReaderInstance(Object extension) {

		return new JpegImageReader(this);
	}

	@Override
	public String getDescription(Locale locale) {

		return "Lossless JPEG (process 14) reader";
	}
}
