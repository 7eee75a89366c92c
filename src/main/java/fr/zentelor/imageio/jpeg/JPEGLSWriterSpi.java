package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * Fronts the native library: the JPEG-LS codec lives in the native library "decamino", which is not
 * part of this source, so no writer is created here.
 */
public final class JPEGLSWriterSpi extends ImageWriterSpi {

	public JPEGLSWriterSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg-ls", "JPEG-LS" };
		outputTypes = new Class<?>[] { ImageOutputStream.class };
	}

	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type) {

		return false;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension) throws IOException {

		Plugin.checkLoaded();
		throw new IIOException("The JPEG-LS writer is not available");
	}

	@Override
	public String getDescription(Locale locale) {

		return "JPEG-LS writer (native library)";
	}
}
