package fr.zentelor.imageio.jpeg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class compresses raw images using the JPEG lossless format.
 */
final class JpegLosslessImageWriter extends ImageWriter {

	/**
	 * Create a JPEG lossless image writer.
	 * 
	 * @param provider
	 *            The service provider creating this writer.
	 */
	JpegLosslessImageWriter(ImageWriterSpi provider) {

		super(provider);
		Lic.checkLicensed();
	}

	/**
	 * Check if this writer is able to write Rasters without embedded
	 * <code>ColorModels</code>.
	 * 
	 * @return True if {@link #write(IIOMetadata, IIOImage, ImageWriteParam)}
	 *         accepts an <code>IIOImage</code> with a <code>Raster</code> as
	 *         its source of image data.
	 */
	@Override
	public final boolean canWriteRasters() {

		return true;
	}

	/**
	 * Append an image to the output. If the output is an
	 * <code>ImageOutputStream</code>, the image is appended at the current
	 * position, overwriting bytes already in the stream starting at that
	 * position.
	 * 
	 * @param streamMetadata
	 *            An <code>IIOMetadata</code> object representing stream
	 *            metadata; ignored.
	 * @param image
	 *            The image to be written.
	 * @param param
	 *            An <code>JPEGLosslessWriteParam</code> to be used during
	 *            compression.
	 * @throws IOException
	 *             If an error occurs during writing.
	 */
	@Override
	public final void write(IIOMetadata streamMetadata, IIOImage image,
	        ImageWriteParam param) throws IOException {

		if (image == null)
			throw new IllegalArgumentException();

		ImageOutputStream output;
		// The output must already be an ImageOutputStream; any other output type fails the cast
		// before the null check.
		if ((output = (ImageOutputStream) this.getOutput()) == null)
			throw new IllegalStateException("Output is not set");

		// Get the writing parameters
		int predictor = 1;
		boolean interleaved = true;
		// A null param uses the default, so predictor 1 and interleaving stay on. A param of
		// another type keeps these defaults but still supplies the region and subsampling.
		if (param == null)
			param = this.getDefaultWriteParam();
		else {
			if (param instanceof JPEGLosslessWriteParam) {
				predictor = ((JPEGLosslessWriteParam) param).getPredictor();
				interleaved = ((JPEGLosslessWriteParam) param)
				        .areBandsInterleaved();
			}
		}
		Rectangle region = Predictor.getSourceRectangle(image, param);
		int xStep = param.getSourceXSubsampling();
		int yStep = param.getSourceYSubsampling();
		// Rounds up so the last partial step still yields a pixel. For example, width 10 with step
		// 3 gives (10 + 2) / 3 = 4 pixels, at offsets 0, 3, 6 and 9.
		int xPixels = (region.width + xStep - 1) / xStep; // Ceil
		int yPixels = (region.height + yStep - 1) / yStep; // Ceil
		ColorModel cm = Predictor.getDestinationColorModel(image, param);
		int[] bandIndexes = Predictor.getSourceBands(image, param, null);
		// A JPEG scan holds at most four components, so more bands are written as one scan per
		// band.
		if (bandIndexes.length > 4)
			interleaved = false;
		// Lossless frames allow 2 to 16 bits. Clamping also keeps the predictor's default value, 1
		// << (precision - 1), meaningful for a palette of one entry.
		int precision = Predictor.getPrecision(image, cm);
		if (precision > 16)
			precision = 16;
		else if (precision < 2)
			precision = 2;

		// Get a bit writer to the output
		JpegBitWriter bitWriter = new JpegBitWriter(output);
		// Write Start of Image marker
		bitWriter.writeMarker(0xD8);
		// Write image header
		FrameHeader header = new FrameHeader(precision, xPixels, yPixels,
		        bandIndexes.length);
		header.write(bitWriter);

		// Get a value source
		Raster raster;
		if (image.hasRaster())
			raster = image.getRaster();
		else {
			RenderedImage renderedImage = image.getRenderedImage();
			// Get the indexes of the tiles spanned by the source region
			int firstTileX = tileIndex(region.x,
			        renderedImage.getTileGridXOffset(),
			        renderedImage.getTileWidth());
			// The last pixel is at x + width - 1. Using x + width would count one tile too many
			// when the region ends on a tile boundary.
			int upToTileX = tileIndex(region.x + region.width - 1,
			        renderedImage.getTileGridXOffset(),
			        renderedImage.getTileWidth());
			int firstTileY = tileIndex(region.y,
			        renderedImage.getTileGridYOffset(),
			        renderedImage.getTileHeight());
			int upToTileY = tileIndex(region.y + region.height - 1,
			        renderedImage.getTileGridYOffset(),
			        renderedImage.getTileHeight());
			// Check for the optimal case of retrieving a single tile
			if (firstTileX == upToTileX && firstTileY == upToTileY) {
				// A tile and getData both use image coordinates, so region.x and region.y index
				// either raster directly.
				raster = renderedImage.getTile(firstTileX, firstTileY);
			}
			else { // General case: retrieve the source region
				raster = renderedImage.getData(region);
			}
		}

		// Create the predictor for the source region
		Predictor pred = Predictor.create(predictor, raster, region.x, region.y,
		        precision, xStep, yStep);

		// Write actual data
		if (interleaved) {
			// Calculate the prediction results
			short[][][] values = new short[bandIndexes.length][yPixels][xPixels];
			// Components are numbered 0..n-1 in frame order, not by their source band numbers.
			int[] compSelect = new int[bandIndexes.length];
			for (int b = 0; b < bandIndexes.length; b++) {
				compSelect[b] = b;
				int y = region.y;
				// The loop is bounded by source coordinates and yP counts output rows; with the
				// rounded-up counts this gives exactly yPixels rows.
				for (int yP = 0; y < region.y + region.height; yP++, y += yStep) {
					int x = region.x;
					for (int xP = 0; x < region.x + region.width; xP++, x += xStep) {
						// The short cast keeps the residual modulo 2^16, so 16-bit samples still
						// fit.
						values[b][yP][xP] = (short) (pred.sample(x, y,
						        bandIndexes[b])
						        - pred.predict(x, y, bandIndexes[b]));
					}
				}
			}

			// Get the Huffman table for the scan and write the table marker
			HuffmanTable table = HuffmanTable.fromFrequencies(values);
			// One table covers all components of the scan and must precede the scan header that
			// uses it.
			table.write(bitWriter);
			// Write the Scan header using data from image header and Huffman
			// Tables
			ScanHeader scanHeader = new ScanHeader(predictor, compSelect);
			scanHeader.write(bitWriter);
			// Write the scan data
			byte compCode;
			for (int yP = 0; yP < yPixels; yP++) {
				for (int xP = 0; xP < xPixels; xP++) {
					for (int b = 0; b < bandIndexes.length; b++) {
						short value = values[b][yP][xP];
						// Write the code to output stream, followed by
						// additional bits if necessary
						compCode = HuffmanTable.bitLength(value);
						table.encode(bitWriter, compCode);
						// Categories 0 and 16 carry no extra bits. A negative value is sent as
						// value - 1: -3 in category 2 becomes -4, whose low two bits are 00.
						if (compCode > 0 && compCode < 16)
							bitWriter.writeBits((value > 0 ? value
							        : (short) (value - 1)), compCode);
					}
				}
			}
			// Flush pending bits to the buffer
			bitWriter.flushBits();
		}
		else {
			// Write one scan for each component
			// Calculate the prediction results
			short[][] values = new short[yPixels][xPixels];
			// One residual array is reused per band, so each band is fully encoded before the next
			// overwrites it.
			for (int b = 0; b < bandIndexes.length; b++) {
				int y = region.y;
				for (int yP = 0; y < region.y + region.height; yP++, y += yStep) {
					int x = region.x;
					for (int xP = 0; x < region.x + region.width; xP++, x += xStep) {
						values[yP][xP] = (short) (pred.sample(x, y,
						        bandIndexes[b])
						        - pred.predict(x, y, bandIndexes[b]));
					}
				}
				// Get the Huffman table for the scan and write the table marker
				HuffmanTable table = HuffmanTable
				        .fromFrequencies(new short[][][] { values });
				// Each single-component scan gets its own table, built only from that band's
				// residuals.
				table.write(bitWriter);
				// Write the Scan marker
				ScanHeader scanHeader = new ScanHeader(predictor,
				        new int[] { b });
				scanHeader.write(bitWriter);
				// Write the scan data
				byte compCode;
				for (int yP = 0; yP < yPixels; yP++) {
					for (int xP = 0; xP < xPixels; xP++) {
						short value = values[yP][xP];
						// Write the code to output stream, followed by
						// additional bits if necessary
						compCode = HuffmanTable.bitLength(value);
						table.encode(bitWriter, compCode);
						if (compCode > 0 && compCode < 16)
							bitWriter.writeBits((value > 0 ? value
							        : (short) (value - 1)), compCode);
					}
				}
				// Flush pending bits to the buffer
				bitWriter.flushBits();
			}
		}
		// Write end of Image marker
		bitWriter.writeMarker(0xD9);
		// Flush buffer to output stream
		bitWriter.flush();
	}

	/**
	 * Converts the <code>IIOMetadata</code> object to the native image
	 * metadata.
	 * 
	 * @return null, since JPEG Lossless does not support metadata.
	 */
	@Override
	public final IIOMetadata convertImageMetadata(IIOMetadata inData,
	        ImageTypeSpecifier type, ImageWriteParam param) {

		return null;
	}

	/**
	 * Converts the <code>IIOMetadata</code> object to the native stream
	 * metadata.
	 * 
	 * @return null, since JPEG Lossless does not support metadata.
	 */
	@Override
	public final IIOMetadata convertStreamMetadata(IIOMetadata inData,
	        ImageWriteParam param) {

		return null;
	}

	/**
	 * Get an <code>IIOMetadata</code> object with default stream metadata, to
	 * be used by the <code>writeSequence</code> method.
	 * 
	 * @return null, since JPEG Lossless does not support metadata.
	 */
	@Override
	public final IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {

		return null;
	}

	/**
	 * Get an <code>IIOMetadata</code> object with default image metadata, to be
	 * used by the <code>write</code> method.
	 * 
	 * @return null, since JPEG Lossless does not support metadata.
	 */
	@Override
	public final IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier type,
	        ImageWriteParam param) {

		return null;
	}

	/**
	 * Get the default <code>JPEGLosslessWriteParam</code> instance.
	 * 
	 * @return A <code>JPEGLosslessWriteParam</code>.
	 */
	@Override
	public final ImageWriteParam getDefaultWriteParam() {

		return new JPEGLosslessWriteParam();
	}

	/**
	 * Gets the index of the tile containing a given pixel coordinate, given the
	 * tile grid offset and the tile size (rounding towards negative infinity).
	 */
	private static int tileIndex(int p, int tileGridXOffset, int tileWidth) {

		p -= tileGridXOffset;
		// Java division truncates toward zero, so negative offsets are shifted first. For example,
		// p = -1 with width 4 gives (-1 + 1 - 4) / 4 = -1 rather than 0.
		if (p < 0) {
			p += 1 - tileWidth;
		}
		return p / tileWidth;
	}
}
