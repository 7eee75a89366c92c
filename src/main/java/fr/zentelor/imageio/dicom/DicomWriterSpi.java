/*
 * Describes a DICOM image writer to the Image I/O service provider framework and creates instances
 * of it. The constructor sets the writer's format name, MIME type, file suffix, stream metadata
 * format, accepted output types and companion reader.
 */
package fr.zentelor.imageio.dicom;

import java.io.File;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public final class DicomWriterSpi extends ImageWriterSpi
{

   /**
    * A shared instance is built when the class loads, but the public constructor can still make
    * others.
    */
   static final DicomWriterSpi instance = new DicomWriterSpi();

   public DicomWriterSpi()
   {
      vendorName = "zentelor";
      version = "2.14";
      names = new String[] { "dicom" };
      MIMETypes = new String[] { "application/dicom" };
      nativeStreamMetadataFormatClassName = "DicomStreamMetadataFormat";
      nativeStreamMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
      pluginClassName = "fr.zentelor.imageio.dicom.DicomWriter";
      suffixes = new String[] { "dcm" };
      supportsStandardStreamMetadataFormat = true;
      // Besides streams and files, the writer accepts a StorageSCU, a PeerAE or a retrieve
      // operation as output; the writer has to handle each of these types.
      outputTypes = new Class<?>[] { ImageOutputStream.class, File.class, StorageSCU.class, PeerAE.class, QueryRetrieveSCP.Operation.class };
      readerSpiNames = new String [] { "fr.zentelor.imageio.dicom.DicomReaderSpi" };
   }

   public static DicomWriterSpi getInstance()
   {
      return instance;
   }

   @Override
   public final String getDescription(final Locale locale)
   {
      return "DeCaMino writer";
   }

   @Override
   public final boolean canEncodeImage(final ImageTypeSpecifier type)
   {
      // Only the band count is checked, so data type and sample size are ignored. A 2-band image,
      // such as gray plus alpha, gives false.
      final int numBands = type.getSampleModel().getNumBands();
      if ((numBands != 1) && (numBands != 3) && (numBands != 4))
         return false;
      return true;
   }

   @Override
   public final ImageWriter createWriterInstance(final Object extension)
   {
      // The extension argument is ignored, and each call returns a new writer bound to this
      // provider.
      return new DicomWriter(this);
   }

}
