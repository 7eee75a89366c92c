package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageOutputStream;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * Writes DICOM data sets built from a sequence of
 * {@code RenderedImage}s and {@code Raster}s to files,
 * streams or network peers.
 */

public class DicomWriter extends ImageWriter
{

	/**
	 * Metadata is normalized unless it contains
	 * raw attributes.
	 */

	public static final int NORMALIZE_NOT_RAW = 0;

	/**
	 * Metadata is always normalized.
	 */

	public static final int NORMALIZE_ALL = 1;

	/**
	 * Metadata is never normalized.
	 */

	public static final int NORMALIZE_NONE = 2;

	/**
	 * Metadata is normalized only if it has no
	 * SOP instance UID. This is the default.
	 */
	public static final int NORMALIZE_NEW_INSTANCE = 3;

	private int normalization = NORMALIZE_NEW_INSTANCE;

	private DicomMetadata md;
	private final ArrayList<IIOImage> iis = new ArrayList<>();
	final ArrayList<ImageWriteParam> wps = new ArrayList<>();
	final AttributeSink listener;

	DicomWriter(final ImageWriterSpi originatingProvider)
	{
		super(originatingProvider);
		this.listener = new AttributeSink()
		{
			@Override
			public final void report(final int index, final String code,
				final String reason)
			{
				processWarningOccurred(index,
					reason == null ? DicomException.describe(code) :
					(DicomException.describe(code) + ": " + reason));
			}

			@Override
			public final void report(final String code, final String reason)
			{
				// Warnings without an image index are reported against index 0.
				report(0, code, reason);
			}
		};
	}

	/**
	 * Builds a new DicomWriter instance.
	 */

	public DicomWriter()
	{
		this(DicomWriterSpi.instance);
	}

	@Override
	public boolean canWriteRasters()
	{
		return true;
	}

	@Override
	public IIOMetadata getDefaultStreamMetadata(final ImageWriteParam param)
	{
		return new DicomMetadata();
	}

	@Override
	public IIOMetadata getDefaultImageMetadata(
		final ImageTypeSpecifier imageType, final ImageWriteParam param)
	{
		return null;
	}

	/**
	 * Configure stream metadata normalization at write time.
	 *
	 * @param normalization the desired normalization approach
	 *
	 * @see #NORMALIZE_NONE
	 * @see #NORMALIZE_ALL
	 * @see #NORMALIZE_NOT_RAW
	 * @see #NORMALIZE_NEW_INSTANCE
	 */
	public void setNormalization(final int normalization)
	{
		this.normalization = normalization;
	}

	@Override
	public IIOMetadata convertStreamMetadata(final IIOMetadata inData,
		final ImageWriteParam param)
	{
		if(inData == null)
			return null;

		/*
		 * When we copy metadata, we discard pixel data,
		 * extended offset tables and group lengths.
		 */

		if(inData instanceof DicomMetadata)
		{
			final DicomMetadata iim = (DicomMetadata)inData;
			final DataSet dataSet = new DataSet();
			dataSet.hasRawAttributes = iim.dataSet.hasRawAttributes;
			dataSet.bigEndian = iim.dataSet.bigEndian;
			// Byte order and the raw flag carry over. Elements whose element number is 0 are the
			// group lengths being dropped.
			for(final DataElement element : iim.dataSet.elements.values())
				if(element.tag != Tag.ExtendedOffsetTable &&
					element.tag != Tag.ExtendedOffsetTableLengths &&
					element.tag != Tag.PixelData &&
					Tag.getElementNumber(element.tag) != 0 &&
					element.tag != 0x7FE00008 &&
					element.tag != 0x7FE00009)
					dataSet.add(element);
			return new DicomMetadata(dataSet);
		}
		if(inData.isStandardMetadataFormatSupported())
		{
			return metadataFromTree(inData);
		}

		return null;
	}

	private static DicomMetadata metadataFromTree(final IIOMetadata iim)
	{
		final Node node = iim.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
		if(node == null)
			return null;
		try
		{
			final DicomMetadata md = new DicomMetadata();
			md.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, node);
			return md;
		}
		catch(final IIOInvalidTreeException ignored)
		{
			return null;
		}
	}

	@Override
	public IIOMetadata convertImageMetadata(final IIOMetadata inData,
		final ImageTypeSpecifier imageType, final ImageWriteParam param)
	{
		return null;
	}

	/**
	 * Write metadata only, without image data.
	 *
	 * @param streamMetadata the metadata to write
	 * @throws java.io.IOException error writing stream
	 */
	public void write(final DicomMetadata streamMetadata)
		throws IOException
	{
		prepareWriteSequence(streamMetadata);
		endWriteSequence();
	}

	@Override
	public void write(final IIOMetadata streamMetadata, IIOImage image,
		final ImageWriteParam param) throws IOException
	{
		prepareWriteSequence(streamMetadata);
		writeToSequence(image, param);
		endWriteSequence();
	}

	@Override
	public boolean canWriteSequence()
	{
		return true;
	}

	@Override
	public void prepareWriteSequence(final IIOMetadata streamMetadata)
	{
		clearAbortRequest();
		iis.clear();
		wps.clear();
		md = streamMetadata == null ? new DicomMetadata() :
			streamMetadata instanceof DicomMetadata ?
			new DicomMetadata((DicomMetadata)streamMetadata) :
			streamMetadata.isStandardMetadataFormatSupported() ?
			metadataFromTree(streamMetadata) :
			new DicomMetadata();
	}

	@Override
	public void abort()
	{
		super.abort();
		iis.clear();
		wps.clear();
		md = null;
	}

	@Override
	public void writeToSequence(final IIOImage image, final ImageWriteParam param)
		throws DicomException
	{
		if(md == null)
			throw new DicomException("ApplicationError", "prepareWriteSequence was not called");
		// Images cannot be queued onto metadata holding raw attributes. write(DicomMetadata) still
		// writes such metadata because it never calls this method.
		if(md.dataSet.hasRawAttributes)
			throw new DicomException("ApplicationError", "Cannot writetoSequence when raw values are present");
		iis.add(image);
		wps.add(param);
	}

	@Override
	public void endWriteSequence()
		throws IOException
	{
		if(md == null)
			throw new DicomException("ApplicationError", "prepareWriteSequence was not called");

		final DataSet dataSet = md.dataSet;

		/* Apply source band selection and destination type. */

		for(int i = 0; i != iis.size(); ++i)
		{
			final ImageWriteParam param = wps.get(i);
			if(param == null)
				continue;
			if(param.getDestinationType() != null ||
				param.getSourceBands() != null)
			{
				final IIOImage image = iis.get(i);
				final int[] bands = param.getSourceBands();
				final ImageTypeSpecifier type = param.getDestinationType();
				ColorModel cm = null;
				final SampleModel source = image.hasRaster() ?
					image.getRaster().getSampleModel() :
					image.getRenderedImage().getSampleModel();
				final SampleModel sm = bands == null ? source :
					source.createSubsetSampleModel(bands);
				if(type != null)
				{
					cm = type.getColorModel();
					if(!cm.isCompatibleSampleModel(sm))
						throw new IllegalArgumentException(
							"Destination image type specifier " +
							"contains a color model which is not " +
							"compatible with destination sample model");
				}
				if(image.hasRaster())
				{
					final Raster wr = image.getRaster();
					// The subset sample model views the original data buffer, so the selected
					// bands are not copied.
					final WritableRaster r = Raster.createWritableRaster(
						sm, wr.getDataBuffer(),
						new Point(wr.getMinX(), wr.getMinY()));
					iis.set(i, cm == null ? new IIOImage(r, null, null) :
						new IIOImage(new BufferedImage(cm, r, false, null)
						,null, null));
				}
				else
				{
					final RenderedImage ri = image.getRenderedImage();
					if(cm == null)
					{
						if(!(ri.getColorModel()
							instanceof ComponentColorModel))
							throw new UnsupportedOperationException(
								"Source band selection and non-component color model");
						final ComponentColorModel ccm =
							(ComponentColorModel)ri.getColorModel();
						final int[] bandSizes;
						final int[] componentSizes = ccm.getComponentSize();
						if(bands == null)
							bandSizes = componentSizes;
						else
						{
							bandSizes = new int[bands.length];
							for(int j = 0; j != bands.length; ++j)
								bandSizes[j] = componentSizes[bands[j]];
						}
						// One band becomes gray and any other count sRGB. The model is opaque,
						// without alpha.
						cm = new ComponentColorModel(ColorSpace.getInstance(
							bandSizes.length == 1 ? ColorSpace.CS_GRAY :
							ColorSpace.CS_sRGB), bandSizes, false, false,
							ColorModel.OPAQUE, sm.getTransferType());
					}
					iis.set(i, new IIOImage(new ReformattedImage(
						ri, sm, cm), null, null));
				}
			}
		}

		/*
		 * SOP class may already be set in the metadata.
		 */

		final String sopClass = dataSet.getSOPClass();

		/*
		 * All images must share the dimensions of the first one.
		 */

		if(iis.size() > 0)
		{
			// Only the first image sets rows and columns. Every later image must match them after
			// the band selection and destination type applied above.
			final Rectangle r0 = new Rectangle();
			final Dimension d0 = new Dimension();
			DicomRasterOps.fillGeometry(iis.get(0), wps.get(0), r0, d0);
			md.setDimensions(d0.width, d0.height);
			for(int i = 1; i != iis.size(); ++i)
			{
				final Rectangle r2 = new Rectangle();
				final Dimension d2 = new Dimension();
				DicomRasterOps.fillGeometry(iis.get(i), wps.get(i), r2, d2);
				/* rows, columns */
				if(md.dataSet.getInt(Tag.Rows) != d2.height ||
					md.dataSet.getInt(Tag.Columns) != d2.width)
					throw new DicomException("ApplicationError", "Inconsistent dimensions");
			}
		}

		/*
		 * Derive rescale and bit depth for secondary capture images.
		 * Don't override explicit rescale metadata.
		 */

		/* rescale slope, rescale intercept */
		if((sopClass == null || sopClass.equals("1.2.840.10008.5.1.4.1.1.7.3")) &&
			!dataSet.has(0x00281053) && !dataSet.has(0x00281052))
		{
			if(iis.size() > 0)
			{
				/* Set when samples need 16 bits. */

				boolean forceMono16 = false;

				/* Cleared when any sample is floating-point. */

				boolean intScale = true;

				// These start inverted so the first range replaces them. If every image writes
				// stored values, they stay inverted and the test below adds no rescale.
				double iMin = Double.MAX_VALUE;
				double iMax = -Double.MAX_VALUE;

				for(int i = 0; i != iis.size(); ++i)
				{
					final IIOImage ii = iis.get(i);
					final ImageWriteParam p = wps.get(i);
					final Raster r;
					final RenderedImage ri;
					final boolean stored;
					if(ii.hasRaster())
					{
						r = ii.getRaster();
						ri = null;
						stored = true;
					}
					else
					{
						ri = ii.getRenderedImage();
						r = DicomRasterOps.toRaster(ri);
						stored = p instanceof DicomWriteParam &&
							((DicomWriteParam)p).getWriteStoredValues();
					}
					if(stored)
					{
						/*
						 * Stored values must fit in 16 unsigned bits.
						 */
						final int[] range;
						range = DicomRasterOps.intRange(r);
						if(range[0] < 0 || range[1] > 0xffff)
						{
							throw new DicomException("ApplicationError", "Stored values out of range for secondary capture");
						}
						// Values above 0xff need 16 bits allocated and stored.
						if(range[1] > 0xff)
							forceMono16 = true;
					}
					else
					{
						// Only rendered images reach this branch, since raster inputs always take
						// the stored branch, so ri is non-null in the TYPE_INT test below.
						final int t = r.getTransferType();
						if(t == DataBuffer.TYPE_DOUBLE)
						{
							final double[] range = DicomRasterOps.doubleRange(r);
							if(range[0] < iMin)
								iMin = range[0];
							if(range[1] > iMax)
								iMax = range[1];
							forceMono16 = true;
							intScale = false;
						}
						else if(t == DataBuffer.TYPE_FLOAT)
						{
							final float[] range = DicomRasterOps.floatRange(r);
							if(range[0] < iMin)
								iMin = range[0];
							if(range[1] > iMax)
								iMax = range[1];
							forceMono16 = true;
							intScale = false;
						}
						else if(t == DataBuffer.TYPE_INT &&
							ri.getColorModel() != null &&
							!DicomRasterOps.isPalette(ri.getColorModel()))
						{
							final long[] range = DicomRasterOps.longRange(r);
							if(range[0] < iMin)
								iMin = range[0];
							if(range[1] > iMax)
								iMax = range[1];
							if(range[0] < 0 || range[1] > 0xff)
								forceMono16 = true;
						}
						else
						{
							final int[] range = DicomRasterOps.intRange(r);
							if(range[0] < iMin)
								iMin = range[0];
							if(range[1] > iMax)
								iMax = range[1];
							if(range[0] < 0 || range[1] > 0xff)
								forceMono16 = true;
						}
					}
				}
				// Integer samples within 0..0xffff are written unscaled. Otherwise the observed
				// range is spread over 0..0xffff. For samples from -1.0 to 1.0, the intercept is
				// -1.0 and the slope is 2/65535, about 3.05e-5. Equal minimum and maximum give a
				// slope of 1 rather than 0.
				if(!intScale || iMin < 0 || iMax > 0xffff)
				{
					/* rescale intercept, rescale slope */
					dataSet.put(0x00281052, iMin);
					dataSet.put(0x00281053,
						iMax == iMin ? 1.0 : (iMax - iMin) / 0xffff);
				}
				if(forceMono16)
				{
					/* bits allocated, bits stored */
					dataSet.put(Tag.BitsAllocated, 16);
					dataSet.put(Tag.BitsStored, 16);
				}
				/* pixel representation */
				dataSet.put(Tag.PixelRepresentation, 0);
			}
		}

		/*
		 * Rendered images are mapped through the modality transform
		 * unless stored values are requested.
		 */

		final ArrayList<IIOImage> frames = new ArrayList<>();
		boolean rasterSetAttributes = false;
		for(int i = 0; i != iis.size(); ++i)
		{
			final IIOImage ii = iis.get(i);
			// Raster inputs pass through unchanged and never set raster attributes here.
			if(ii.hasRaster())
				frames.add(ii);
			else
			{
				final ImageWriteParam p = wps.get(i);
				RenderedImage ri = ii.getRenderedImage();
				final ColorModel cm0;
				// Stored values, and the SOP class tested here, skip the modality transform.
				if(p instanceof DicomWriteParam &&
					((DicomWriteParam)p).getWriteStoredValues() ||
					"1.2.840.10008.5.1.4.1.1.30".equals(sopClass))
				{
					cm0 = null;
				}
				else
				{
					ri = ModalityRenderedImage.createModalityImage(ri, dataSet, i);
					cm0 = ii.getRenderedImage().getColorModel();
				}
				frames.add(new IIOImage(ri,null, null));

				/* Raster attributes come from the first rendered image. */

				if(!rasterSetAttributes)
				{
					// ri is the modality-mapped image when mapping took place, so the sample and
					// color model written here describe the encoded pixels. cm0 carries the
					// caller's color model, or null when no mapping took place.
					dataSet.setRasterAttributes(ri.getSampleModel(),
						ri.getColorModel(), cm0);
					rasterSetAttributes = true;
				}
			}
		}
		if(frames.size() > 0)
		{
			/*
			 * The pixel data tag depends on the transfer type.
			 */
			IIOImage ii = frames.get(0);
			// Only the first image decides between the float, double and integer pixel data tags.
			// All frames are stored under that one tag.
			final int dataType = ii.hasRaster() ?
				ii.getRaster().getTransferType() :
				ii.getRenderedImage().getSampleModel().getTransferType();
			final int tag;
			if(dataType == DataBuffer.TYPE_FLOAT)
				tag = 0x7FE00008; /* float pixel data */
			else if(dataType == DataBuffer.TYPE_DOUBLE)
				tag = 0x7FE00009; /* double float pixel data */
			else
				tag = Tag.PixelData;
			/* number of frames */
			if(frames.size() > 1)
			{
				// Several images give a multi-frame count. A single image sets an existing frame
				// count to 1 but adds none when it is absent.
				dataSet.put(0x00280008, frames.size());
			}
			else
			{
				if(dataSet.has(0x00280008))
					dataSet.put(0x00280008, 1);
			}
			// Multi-frame data is stored as a list of images, a single frame as the image itself.
			dataSet.put(tag, frames.size() > 1 ? frames : ii);
		}

		/*
		 * Normalize metadata as configured.
		 */

		switch(normalization)
		{
		case NORMALIZE_ALL:
			md.applyToDataSet(listener);
			break;
		case NORMALIZE_NEW_INSTANCE:
			if(md.getSOPInstance() == null)
				md.applyToDataSet(listener);
			break;
		case NORMALIZE_NONE:
			break;
		case NORMALIZE_NOT_RAW:
			if(!dataSet.hasRawAttributes)
				md.applyToDataSet(listener);
			break;
		default:
			break;
		}

		/*
		 * Store the settings of VOI color models.
		 */

		for(int i = 0; i != iis.size(); ++i)
		{
			// This reads iis, the images before modality mapping, so a VOIColorModel supplied by
			// the caller is still seen. Frame indexes follow queue order.
			final IIOImage ii = iis.get(i);
			if(ii.hasRaster())
				continue;
			final ColorModel cm = ii.getRenderedImage().getColorModel();
			if(cm instanceof VOIColorModel)
				md.setVOIView((VOIColorModel)cm, i);
		}

		/*
		 * Select the first acceptable transfer syntax.
		 */

		if(output instanceof ImageOutputStream ||
			output instanceof File)
		{
			TransferSyntax ts = null;
			for(final TransferSyntax candidate : resolveTransferSyntaxes())
			{
				if(!dataSet.supportsTransferSyntax(candidate))
					continue;
				// ORIGINAL_SYNTAX stands for the syntax the data set already carries.
				ts = candidate == TransferSyntaxes.ORIGINAL_SYNTAX ?
					dataSet.getTransferSyntax() : candidate;
				break;
			}
			if(ts == null)
				throw new DicomException("ServiceError", "None of The selected transfer syntaxes can be used to encode this instance");
			if(output instanceof File)
			{
				final File file = (File)output;
				// Any existing file is deleted before writing; a failed delete is ignored.
				file.delete();
				try(final BufferedFileImageOutputStream iio =
					new BufferedFileImageOutputStream(
						file))
				{
					writeDicomFile(md.dataSet, iio, ts, this);
				}
			}
			else
			{
				writeDicomFile(md.dataSet, (ImageOutputStream)output, ts, this);
			}
			// Set here for file and stream outputs; network outputs get it from
			// Association.sendMessage.
			lastSyntax = ts;
		}
		else if(output instanceof StorageSCU)
		{
			((StorageSCU)output).store(md.dataSet, this, listener, null,
				0, true);
		}
		else if(output instanceof QueryRetrieveSCP.Operation)
		{
			((QueryRetrieveSCP.Operation)output).execute(md.dataSet,
				this, listener);
		}
		else
			throw new IllegalStateException("Output not set");
		// State is cleared only after a successful write. If anything above throws, the queued
		// images and parameters remain until abort, dispose or the next prepareWriteSequence.
		iis.clear();
		wps.clear();
		md = null;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		md = null;
		iis.clear();
		wps.clear();
	}

	@Override
	public void setOutput(final Object output)
	{
		Plugin.checkLicense();
		// A PeerAE is wrapped in a StorageSCU, so endWriteSequence sends to it through the
		// StorageSCU branch.
		super.setOutput(output instanceof PeerAE ?
			new StorageSCU((PeerAE)output) : output);
	}

	private TransferSyntax[] transferSyntaxes =
		TransferSyntaxes.UNCOMPRESSED_SYNTAXES_WITH_ORIGINAL;

	public void setTransferSyntaxes(final String[] uids)
	{
		/*
		 * A missing or empty list restores the default syntaxes.
		 */
		transferSyntaxes = uids == null || uids.length == 0 ?
				TransferSyntaxes.UNCOMPRESSED_SYNTAXES_WITH_ORIGINAL :
				TransferSyntaxes.lookupAll(uids);
	}

	public void setTransferSyntax(final String tsid)
	{
		setTransferSyntaxes(tsid == null ? null : new String[] { tsid });
	}

	final TransferSyntax[] resolveTransferSyntaxes()
		throws DicomException
	{
		// Only the first image's parameters are consulted. An explicit compression type there
		// replaces the configured list with that single syntax.
		return wps.size() > 0 && wps.get(0) != null &&
			wps.get(0).getCompressionMode() == ImageWriteParam.MODE_EXPLICIT &&
			wps.get(0).getCompressionType() != null ?
			new TransferSyntax[] {TransferSyntaxes.require(
				wps.get(0).getCompressionType()) } :
			transferSyntaxes;
	}

	@Override
	public ImageWriteParam getDefaultWriteParam()
	{
		return new DicomWriteParam();
	}

	TransferSyntax lastSyntax = null;

	/**
	 * Returns the Transfer Syntax UID used to encode
	 * the last data set written.
	 *
	 * @return Last transfer syntax
	 */

	public String getLastTransferSyntax()
	{
		return lastSyntax == null ? null : lastSyntax.uid;
	}

	private static final byte[] zeroBlock = new byte[] { 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static final byte[] fileMetaVersion = new byte[] { 0, 1 };

	/**
	 * Writes one Data Set as a DICOM file, with preamble
	 * and file meta information.
	 *
	 * @param dataSet the dataset to write
	 * @param iio the relevant output stream
	 * @param ts the transfer syntax to encode the data set with
	 * @param writer optional parent writer
	 * @throws IOException error writing to stream
	 */

	static void writeDicomFile(final DataSet dataSet,
		final ImageOutputStream iio, final TransferSyntax ts,
		final DicomWriter writer) throws IOException
	{
		// Little-endian order covers the preamble and file meta group; the data set itself is
		// encoded per ts below.
		iio.setByteOrder(ByteOrder.LITTLE_ENDIAN);

		/*
		 * Write magic value DICM preceded by 128 zeros.
		 */

		for(int i = 8; i > 0; --i)
			iio.write(zeroBlock);

		// The preamble above is eight 16-byte zero blocks, 128 bytes, matching the skip in
		// DicomReaderSpi.isDicomStream.
		iio.write('D');
		iio.write('I');
		iio.write('C');
		iio.write('M');

		final DataSet dataSetFileMeta = new DataSet();
		String sop = dataSet.getSOPClass();
		// A missing SOP class or instance is written as an empty value, which metaLength still
		// counts.
		if(sop == null)
			sop = "";
		String inst = dataSet.getSOPInstance();
		if(inst == null)
			inst = "";
		/*
		 * Length of the file meta elements following the
		 * file meta length element, with even-padded strings.
		 */
		int metaLength = 22 + ((sop.length() + 1) & ~1) + 8 +
			((inst.length() + 1) & ~1) + 8 +
			((ts.uid.length() + 1) & ~1) + 8 +
			30 + 8 + ((Plugin.implementationVersionName.length() + 1) & ~1);
		/* file meta group: length, version, media SOP class and instance,
		   transfer syntax, implementation class UID and version name */
		dataSetFileMeta.put(0x00020000, (long)metaLength);
		dataSetFileMeta.put(0x00020001, fileMetaVersion);
		dataSetFileMeta.put(0x00020002, sop);
		dataSetFileMeta.put(0x00020003, inst);
		dataSetFileMeta.put(0x00020010, ts.uid);
		dataSetFileMeta.put(0x00020012, "1.2.826.0.1.3680043.2.228.0.2");
		dataSetFileMeta.put(0x00020013, Plugin.implementationVersionName);

		// File meta elements are always explicit VR little endian, whatever syntax the data set
		// uses.
		dataSetFileMeta.writeElements(iio,
			TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN, false, writer, true, null);

		dataSet.write(iio, ts, false, writer);
	}
}
