package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Fronts the native library: the 12-bit JPEG codec lives in the native library "decamino", which is not
 * part of this source, so no reader is created here.
 */
public final class JPEG12ReaderSpi extends ImageReaderSpi {

	public JPEG12ReaderSpi() {

		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "jpeg12", "JPEG12" };
		inputTypes = new Class<?>[] { ImageInputStream.class };
	}

	@Override
	public boolean canDecodeInput(Object source) {

		return false;
	}

	@Override
	public ImageReader createReaderInstance(Object extension) throws IOException {

		Plugin.checkLoaded();
		throw new IIOException("The 12-bit JPEG reader is not available");
	}

	@Override
	public String getDescription(Locale locale) {

		return "12-bit JPEG reader (native library)";
	}
}
