/*
 * Registers the DICOM reader with Image I/O: the constructor fills the provider's descriptive
 * fields and a shared instance is exposed. canDecodeInput accepts StorageSCP and DataSet objects
 * outright, while files and streams are probed for the "DICM" marker after a 128-byte preamble.
 * createReaderInstance ignores its argument and returns a new DicomReader bound to this provider.
 */
package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageInputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public final class DicomReaderSpi extends ImageReaderSpi
{
	public DicomReaderSpi()
	{
		vendorName = "zentelor";
		version = "2.14";
		names = new String[] { "dicom" };
		MIMETypes = new String[] { "application/dicom" };
		nativeStreamMetadataFormatClassName = "DicomMetadataFormat";
		nativeStreamMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
		pluginClassName = "fr.zentelor.imageio.dicom.DicomReader";
		suffixes = new String[] { "dcm" };
		supportsStandardStreamMetadataFormat = true;
		inputTypes = new Class[] { ImageInputStream.class, File.class,
			StorageSCP.class, DataSet.class };
		writerSpiNames = new String[] {
			"fr.zentelor.imageio.dicom.DicomWriterSpi" };
	}

	static final DicomReaderSpi instance = new DicomReaderSpi();

	public static DicomReaderSpi getInstance()
	{
		return instance;
	}

	@Override
	public final String getDescription(final Locale locale)
	{
		return "DeCaMino reader";
	}

	private static final byte[] magicBytes = "DICM".getBytes();

	/* The DICM magic value follows a 128-byte preamble. */
	static boolean isDicomStream(final ImageInputStream iis)
		throws IOException
	{
		// A stream shorter than 128 bytes cannot hold the marker, so it is rejected before
		// reading.
		if(iis.skipBytes(128) != 128)
			return false;
		final byte[] bytes = new byte[magicBytes.length];
		// readFully throws EOFException when fewer than four bytes remain; the stream branch turns
		// that into false, while the File branch lets it propagate.
		iis.readFully(bytes);
		return Arrays.equals(bytes, magicBytes);
	}

	@Override
	public final boolean canDecodeInput(final Object input) throws IOException
	{
		if(input instanceof StorageSCP)
			return true;
		if(input instanceof DataSet)
			return true;
		if(input instanceof File)
		{
			// A File is probed through its own stream, closed on exit.
			try(final BufferedFileImageInputStream iis =
				new BufferedFileImageInputStream((File)input))
			{
				return isDicomStream(iis);
			}
		}
		if(!(input instanceof ImageInputStream))
			return false;
		final ImageInputStream iis = (ImageInputStream)input;
		// mark and reset leave the caller's stream position unchanged whether the probe succeeds,
		// fails or throws.
		iis.mark();
		try
		{
			return isDicomStream(iis);
		}
		catch(final IOException e)
		{
			return false;
		}
		finally
		{
			iis.reset();
		}
	}

	@Override
	public final ImageReader createReaderInstance(final Object extension)
	{
		return new DicomReader(this);
	}
}
