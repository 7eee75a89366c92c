/*
 * Presents one frame of a DicomReader as a single-tile RenderedImage whose pixels the reader
 * decodes on each data request. The sample and color models are worked out lazily on the first
 * getColorModel or getSampleModel call, according to the read parameters. Stored values keep the
 * reader's models, and real-world values get a float or double model windowed on their range.
 * Otherwise both models come from the data set with the chosen VOI LUT. IOExceptions are wrapped
 * in RuntimeException because RenderedImage methods declare none.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageReadParam;

final class DicomRenderedImage
implements
   RenderedImage
{
   private DicomReader reader;
   private int         frameIndex;
   private ImageReadParam readParam;
   /**
    * Set once ensureLoaded has run, so it also serves as the loaded flag.
    */
   private SampleModel     sampleModel = null;
   private ColorModel      colorModel = null;

   DicomRenderedImage( DicomReader reader, int frameIndex, ImageReadParam readParam ) {
      this.reader     = reader;
      this.frameIndex = frameIndex;
      this.readParam  = readParam;
   }

   private void ensureLoaded()
      throws
         IOException
   {
      // Only the first call computes the models; later calls return at once.
      if( sampleModel != null ) return;

      // Defaults used when readParam is not a DicomReadParam.
      int    voiLutViewIndex = 0;
      VOILUTType type        = null;

      colorModel  = reader.getColorModel();
      sampleModel = reader.getSampleModel();

      if( readParam instanceof DicomReadParam ) {
         DicomReadParam dParam = (DicomReadParam)readParam;

         // Stored values keep the reader's sample and color models unchanged.
         if( dParam.getReadStoredValues() ) return;

         String realWorld = dParam.getReadRealWorldValues();

         if( realWorld != null ) {
            double[] minMax = new double[2];
            // minMax receives the value range, and the window is centred on its midpoint with a
            // width equal to the range. For example, -100 to 300 gives centre 100 and width 400.
            // Any other data type keeps the reader's color model.
            sampleModel = DicomRasterOps.createRealWorldSampleModel( reader.dataSet, sampleModel, frameIndex, realWorld, minMax );

            if( sampleModel.getDataType() == DataBuffer.TYPE_DOUBLE )
               colorModel = new VOIWindowLinearExactColorModelDouble( (minMax[1] + minMax[0]) / 2, minMax[1] - minMax[0] );

            else if( sampleModel.getDataType() == DataBuffer.TYPE_FLOAT )
               colorModel = new VOIWindowLinearExactColorModelFloat( (minMax[1] + minMax[0]) / 2, minMax[1] - minMax[0] );

            return;
         }

         voiLutViewIndex = dParam.getVOILUTViewIndex();
         type            = dParam.getVOILUTType();
      }

      sampleModel = DicomRasterOps.createSampleModel( reader.dataSet, sampleModel, frameIndex, null );
      colorModel  = DicomRasterOps.createColorModel( reader.dataSet, sampleModel, colorModel, frameIndex, null, type, voiLutViewIndex );

      // When the data set alone yields no color model, the frame is decoded and the color model is
      // derived from the decoded image.
      if( colorModel == null )
         //Fallback: derive the color model from the decoded image
         colorModel = DicomRasterOps.createImageColorModel( reader.dataSet, reader.read( frameIndex, readParam ), frameIndex, null, type, voiLutViewIndex );
   }

   /* RenderedImage interface */

   @Override public final Vector<RenderedImage> getSources() { return null; }
   @Override public final Object getProperty( String name )  { return Image.UndefinedProperty; }
   @Override public final String[] getPropertyNames()        { return null; }

   @Override
   public final ColorModel getColorModel() {
      try {
         ensureLoaded();
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
      return colorModel;
   }

   @Override
   public final SampleModel getSampleModel() {
      try {
         ensureLoaded();
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
      return sampleModel;
   }

   @Override
   public final int getWidth() {
      try {
         return reader.getWidth( frameIndex );
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
   }

   @Override
   public final int getHeight() {
      try {
         return reader.getHeight( frameIndex );
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
   }

   @Override public final int  getMinX()       { return 0; }
   @Override public final int  getMinY()       { return 0; }
   /**
    * The whole frame is one tile at the origin, so the tile size equals the image size.
    */
   @Override public final int  getNumXTiles()  { return 1; }
   @Override public final int  getNumYTiles()  { return 1; }
   @Override public final int  getMinTileX()   { return 0; }
   @Override public final int  getMinTileY()   { return 0; }
   @Override public final int  getTileWidth()  { return getWidth(); }
   @Override public final int  getTileHeight() { return getHeight(); }
   @Override public final int  getTileGridXOffset() { return 0; }
   @Override public final int  getTileGridYOffset() { return 0; }
   /**
    * Tile indices are ignored because the only tile is the full frame.
    */
   @Override public final Raster getTile( int tileX, int tileY ) { return getData(); }

   @Override
   public final Raster getData() {
      try {
         // Each call has the reader decode the frame again; no raster is kept in this class.
         return reader.read( frameIndex, readParam ).getRaster();
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
   }

   @Override
   public final Raster getData( Rectangle rect ) {
      try {
         return reader.read( frameIndex, readParam ).getData( rect );
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
   }

   @Override
   public final WritableRaster copyData( WritableRaster raster ) {
      try {
         return reader.read( frameIndex, readParam ).copyData( raster );
      } catch( IOException ex ) {
         throw new RuntimeException( ex );
      }
   }
}
