/*
 * Accepts an image for the lossless JPEG writer when its sample model stores integer samples
 * (byte, unsigned short, short or int) and every band has 1 to 16 bits. Float and double buffers
 * are refused. Each writer it creates is a new JpegLosslessImageWriter. The reader and writer
 * providers name each other.
 */
package fr.zentelor.imageio.jpeg;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Service provider of the lossless JPEG (process 14) writer.
 */
public final class JPEGLosslessWriterSpi extends ImageWriterSpi {

	public JPEGLosslessWriterSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg-lossless", "JPEG-LOSSLESS" };
		pluginClassName = "fr.zentelor.imageio.jpeg.JpegLosslessImageWriter";
		outputTypes = new Class<?>[] { ImageOutputStream.class };
		readerSpiNames = new String[] { "fr.zentelor.imageio.jpeg.JPEGLosslessReaderSpi" };
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {

		SampleModel sm = type.getSampleModel();
		switch (sm.getDataType()) {
		case DataBuffer.TYPE_BYTE:
		case DataBuffer.TYPE_USHORT:
		case DataBuffer.TYPE_SHORT:
		case DataBuffer.TYPE_INT:
			break;
		default:
			return false;
		}
		// The bit depth decides, not the buffer type: an int buffer with 12-bit bands passes, and
		// one with 32-bit bands fails.
		for (int b = 0; b < sm.getNumBands(); b++) {
			if (sm.getSampleSize(b) < 1 || sm.getSampleSize(b) > 16)
				return false;
		}
		return true;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) {

		return new JpegLosslessImageWriter(this);
	}

	@Override
	public String getDescription(Locale locale) {

		return "Lossless JPEG (process 14) writer";
	}
}
