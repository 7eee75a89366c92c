package fr.zentelor.imageio.jpeg;

import java.util.Iterator;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;

/**
 * Reader service provider that, when registered, orders itself before every
 * other registered <code>ImageReaderSpi</code> that handles the "jpeg" format.
 */
abstract class JpegReaderSpi extends ImageReaderSpi {

	@Override
	public void onRegistration(ServiceRegistry registry, Class<?> category) {

		// Selects providers whose format names include "jpeg", case-insensitively. Only providers
		// already registered at this point are ordered.
		Iterator<ImageReaderSpi> readers = registry.getServiceProviders(
		        ImageReaderSpi.class, provider -> {
			        for (String format : ((ImageReaderSpi) provider).getFormatNames()) {
				        if (format.equalsIgnoreCase("jpeg")) {
					        return true;
				        }
			        }
			        return false;
		        }, true);
		while (readers.hasNext()) {
			ImageReaderSpi reader = readers.next();
			// Places this provider before each other match, so lookups for the jpeg format return
			// this reader first. It is already registered, so it may be one of the matches.
			if (reader != this)
				registry.setOrdering(ImageReaderSpi.class, this, reader);
		}
	}
}
