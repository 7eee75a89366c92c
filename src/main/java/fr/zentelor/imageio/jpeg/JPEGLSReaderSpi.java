package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Fronts the native library: the JPEG-LS codec lives in the native library "decamino", which is not
 * part of this source, so no reader is created here.
 */
public final class JPEGLSReaderSpi extends ImageReaderSpi {

	public JPEGLSReaderSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg-ls", "JPEG-LS" };
		inputTypes = new Class<?>[] { ImageInputStream.class };
	}

	@Override
	public boolean canDecodeInput(Object source) {

		return false;
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {

		Plugin.checkLoaded();
		throw new IIOException("The JPEG-LS reader is not available");
	}

	@Override
	public String getDescription(Locale locale) {

		return "JPEG-LS reader (native library)";
	}
}
