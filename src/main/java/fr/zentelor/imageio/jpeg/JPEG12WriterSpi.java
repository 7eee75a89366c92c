package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fronts the native library: the 12-bit JPEG codec lives in the native library "decamino", which is not
 * part of this source, so no writer is created here.
 */
public final class JPEG12WriterSpi extends ImageWriterSpi {

	public JPEG12WriterSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg12", "JPEG12" };
		outputTypes = new Class<?>[] { ImageOutputStream.class };
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {

		return false;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) throws IOException {

		Plugin.checkLoaded();
		throw new IIOException("The 12-bit JPEG writer is not available");
	}

	@Override
	public String getDescription(Locale locale) {

		return "12-bit JPEG writer (native library)";
	}
}
