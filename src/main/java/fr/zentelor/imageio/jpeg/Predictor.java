package fr.zentelor.imageio.jpeg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;

/**
 * Class implementing JPEG prediction functions and getting from an
 * <code>ImageWriteParam</code> the data necessary to select a proper value
 * source for prediction.
 */
abstract class Predictor {

	/** <code>Raster</code> object storing the values */
	Raster raster;
	/** Index of the first pixel of the source region */
	int originX, originY;
	/** Prediction value for the first sample */
	int defaultValue;
	/** Horizontal/vertical distance between consecutive pixels */
	int subsampleX, subsampleY;
	/** Keeps the low precision bits, so signed and unsigned samples predict alike */
	int mask;

	/**
	 * Factory method for getting the proper Predictor instance given the
	 * predictor index and precision
	 * 
	 * @param predictor
	 *            The index provided by the prediction selection value.
	 * @param raster
	 *            The raster containing values used for prediction.
	 * @param x
	 *            Index of the first X pixel.
	 * @param y
	 *            Index of the first Y pixel.
	 * @param precision
	 *            Number of bits in each input pixel
	 * @param xStep
	 *            Horizontal distance between the source pixels.
	 * @param yStep
	 *            Vertical distance between the source pixels.
	 * @throws IIOException
	 *             If the prediction selection value is incorrect.
	 */
	static Predictor create(int predictor, Raster raster, int x, int y,
	        int precision, int xStep, int yStep) throws IIOException {

		Predictor pred;
		switch (predictor) {
			case 1:
				pred = new LeftPredictor();
				break;
			case 2:
				pred = new UpPredictor();
				break;
			case 3:
				pred = new UpLeftPredictor();
				break;
			case 4:
				pred = new GradientPredictor();
				break;
			case 5:
				pred = new LeftPlusHalfUpPredictor();
				break;
			case 6:
				pred = new UpPlusHalfLeftPredictor();
				break;
			case 7:
				pred = new AveragePredictor();
				break;
			default:
				throw new IIOException("Incorrect Predictor Selection Value");
		}
		// Residuals are predicted from the samples of this raster, masked to the precision. A
		// lossless decoder reconstructs the same values, so both sides predict alike.
		pred.raster = raster;
		pred.originX = x;
		pred.originY = y;
		// This is the prediction for the first sample only: 2^(P-1), so precision 8 predicts 128.
		pred.defaultValue = 1 << (precision - 1);
		pred.subsampleX = xStep;
		pred.subsampleY = yStep;
		pred.mask = (1 << precision) - 1;
		return pred;
	}

	/**
	 * Perform prediction based on a specific predictor index. This method is
	 * implemented with a custom behavior by the subclasses below.
	 * 
	 * @param x
	 *            Index of the X pixel.
	 * @param y
	 *            Index of the Y pixel.
	 * @param band
	 *            Index of the sample component.
	 * @return The predicted value.
	 */
	abstract int predict(int x, int y, int band);

	/** Sample of the raster as an unsigned value of the precision. */
	final int sample(int x, int y, int band) {

		return this.raster.getSample(x, y, band) & this.mask;
	}

	/** Predictor that returns the left value (the up value in the first column) */
	static final class LeftPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			// Neighbours lie subsampleX or subsampleY apart in source coordinates, matching the
			// writer's loops. The first column falls back to the sample above.
			if (x <= this.originX)
				if (y <= this.originY)
					return this.defaultValue;
				else
					return this.sample(x, y - this.subsampleY, band);
			else
				return this.sample(x - this.subsampleX, y, band);
		}
	}

	/** Predictor that returns the up value (the left value in the first row) */
	static final class UpPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			// The first row falls back to the left sample; elsewhere the sample directly above is
			// used.
			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else
				return this.sample(x, y - this.subsampleY, band);
		}
	}

	/**
	 * Predicts from the upper-left sample, except on the first row (left) and first column (up).
	 */
	static final class UpLeftPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else if (x <= this.originX)
				return this.sample(x, y - this.subsampleY, band);
			else
				return this.sample(x - this.subsampleX, y
				        - this.subsampleY, band);
		}
	}

	static final class GradientPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			// The sum left + up - upper-left can leave the sample range; the writer's short cast
			// wraps the residual.
			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else if (x <= this.originX)
				return this.sample(x, y - this.subsampleY, band);
			else
				return this.sample(x, y - this.subsampleY, band)
				        + this.sample(x - this.subsampleX, y, band)
				        - this.sample(x - this.subsampleX, y
				                - this.subsampleY, band);
		}
	}

	/**
	 * Left + ((up - upperLeft) >> 1): with left 100, up 90 and upper-left 95 this is 100 + (-5 >>
	 * 1) = 97. The shift rounds toward negative infinity.
	 */
	static final class LeftPlusHalfUpPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else if (x <= this.originX)
				return this.sample(x, y - this.subsampleY, band);
			else
				return this.sample(x - this.subsampleX, y, band)
				        + ((this.sample(x, y - this.subsampleY, band)
				                - this.sample(x - this.subsampleX, y
				                        - this.subsampleY, band)) >> 1);
		}
	}

	/**
	 * Up + ((left - upperLeft) >> 1), with the same edge fallbacks as the other predictors.
	 */
	static final class UpPlusHalfLeftPredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else if (x <= this.originX)
				return this.sample(x, y - this.subsampleY, band);
			else
				return this.sample(x, y - this.subsampleY, band)
				        + ((this.sample(x - this.subsampleX, y, band)
				                - this.sample(x - this.subsampleX, y
				                        - this.subsampleY, band)) >> 1);
		}
	}

	/**
	 * (left + up) >> 1: left 101 and up 90 predict 95.
	 */
	static final class AveragePredictor extends Predictor {

		@Override
		final int predict(int x, int y, int band) {

			if (y <= this.originY)
				if (x <= this.originX)
					return this.defaultValue;
				else
					return this.sample(x - this.subsampleX, y, band);
			else if (x <= this.originX)
				return this.sample(x, y - this.subsampleY, band);
			else
				return (this.sample(x - this.subsampleX, y, band) + this
				        .sample(x, y - this.subsampleY, band)) >> 1;
		}
	}

	/**
	 * Get the source rectangle of the image, comparing with the source region
	 * in the param and its offset.
	 * 
	 * @param image
	 *            The image containing the data
	 * @param param
	 *            The ImageWriteParam defining the region from which data
	 *            should be read
	 * @return The rectangle containing the data.
	 */
	static Rectangle getSourceRectangle(IIOImage image, ImageWriteParam param) {

		int imgMinX, imgMinY, imgWidth, imgHeight;
		if (image.hasRaster()) {
			Raster iRaster = image.getRaster();
			imgMinX = iRaster.getMinX();
			imgMinY = iRaster.getMinY();
			imgWidth = iRaster.getWidth();
			imgHeight = iRaster.getHeight();
		}
		else {
			RenderedImage iRenderedImage = image.getRenderedImage();
			imgMinX = iRenderedImage.getMinX();
			imgMinY = iRenderedImage.getMinY();
			imgWidth = iRenderedImage.getWidth();
			imgHeight = iRenderedImage.getHeight();
		}

		// The subsampling offsets are applied first, then the region is clipped to the image. For
		// example, image x 0..99 with region x 90, width 20 gives width 10.
		Rectangle sourceRegion = param.getSourceRegion();
		if (sourceRegion != null) {
			sourceRegion.x += param.getSubsamplingXOffset();
			sourceRegion.width -= param.getSubsamplingXOffset();
			sourceRegion.y += param.getSubsamplingYOffset();
			sourceRegion.height -= param.getSubsamplingYOffset();
			if (imgMinX + imgWidth < sourceRegion.x + sourceRegion.width)
				sourceRegion.width = imgMinX + imgWidth - sourceRegion.x;
			if (imgMinY + imgHeight < sourceRegion.y + sourceRegion.height)
				sourceRegion.height = imgMinY + imgHeight - sourceRegion.y;
			if (imgMinX > sourceRegion.x) {
				sourceRegion.width -= imgMinX - sourceRegion.x;
				sourceRegion.x = imgMinX;
			}
			if (imgMinY > sourceRegion.y) {
				sourceRegion.height -= imgMinY - sourceRegion.y;
				sourceRegion.y = imgMinY;
			}
		}
		else
			sourceRegion = new Rectangle(imgMinX
			        + param.getSubsamplingXOffset(), imgMinY
			        + param.getSubsamplingYOffset(), imgWidth
			        - param.getSubsamplingXOffset(), imgHeight
			        - param.getSubsamplingYOffset());

		return sourceRegion;
	}

	/**
	 * Get the destination color model for this write param, or null if the
	 * image has a raster.
	 */
	static ColorModel getDestinationColorModel(IIOImage image,
	        ImageWriteParam param) {

		ImageTypeSpecifier type;
		// The destination type takes precedence; a bare raster has no color model, so null is
		// returned.
		if (param != null && (type = param.getDestinationType()) != null)
			return type.getColorModel();
		else if (image.hasRaster())
			return null;
		else
			return image.getRenderedImage().getColorModel();
	}

	/**
	 * Select the source bands to write, checking from their specification in
	 * Param.
	 */
	static int[] getSourceBands(IIOImage image, ImageWriteParam param,
	        ColorModel colorModel) {

		SampleModel sm = image.hasRaster() ? image.getRaster().getSampleModel()
		        : image.getRenderedImage().getSampleModel();
		int[] bands = null;
		// Without a band selection, all bands are taken in order.
		if (param == null || param.getSourceBands() == null) {
			bands = new int[sm.getNumBands()];
			for (int i = 0; i < bands.length; i++)
				bands[i] = i;
		}
		else {
			bands = param.getSourceBands();
			// check bounds
			for (int band : bands)
				if (band < 0 || band >= sm.getNumBands())
					throw new IllegalArgumentException(
					        "Incorrect specification of source bands");
		}

		// Look for discrepancies in number of bands specified and in color
		// model, if any
		if (colorModel instanceof ComponentColorModel) {
			// Only a ComponentColorModel is compared; with the null model the writer passes, no
			// check is made.
			if (colorModel.getNumComponents() != bands.length)
				throw new IllegalArgumentException(
				        "Band specification and number of "
				                + "components in color model do not match");
		}
		return bands;

	}

	/** Get the binary precision in bits to use to output data */
	static int getPrecision(IIOImage image, ColorModel colorModel) {

		SampleModel sm;
		int precision = 0;
		// These are the bits of the highest palette index: map size 256 gives 8. A one-entry
		// palette gives 0, which the writer raises to 2.
		if (colorModel instanceof IndexColorModel) {
			// Number of bits needed for the highest palette index
			int size = ((IndexColorModel) colorModel).getMapSize() - 1;
			while (size > 0) {
				precision++;
				size >>= 1;
			}
		}
		else {
			sm = image.hasRaster() ? image.getRaster().getSampleModel()
			        : image.getRenderedImage().getSampleModel();
			// The first component's size is used for component models; otherwise the pixel size is
			// split evenly, so 24 bits over 3 bands gives 8.
			if (colorModel != null)
				if (colorModel instanceof ComponentColorModel)
					precision = colorModel.getComponentSize(0);
				else
					precision = colorModel.getPixelSize() / sm.getNumBands();
			else {
				// Grab the amount of precision from the highest precision band
				int sampleSize;
				// Takes the widest band, so narrower bands are encoded at that precision.
				for (int b = 0; b < sm.getNumBands(); b++)
					if ((sampleSize = sm.getSampleSize(b)) > precision)
						precision = sampleSize;
			}
		}

		return precision;
	}
}
