package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fronts the native library: the JPEG 2000 codec lives in the native library "decamino", which is not
 * part of this source, so no writer is created here.
 */
public final class J2KWriterSpi extends ImageWriterSpi {

	public J2KWriterSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg2000", "JPEG2000" };
		outputTypes = new Class<?>[] { ImageOutputStream.class };
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {

		return false;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) throws IOException {

		Plugin.checkLoaded();
		throw new IIOException("The JPEG 2000 writer is not available");
	}

	@Override
	public String getDescription(Locale locale) {

		return "JPEG 2000 writer (native library)";
	}
}
