package fr.zentelor.imageio.dicom;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads DICOM images from files, streams, in-memory data sets and
 * storage SCPs. The data set is parsed on the first query that needs it.
 */

public class DicomReader extends ImageReader
{
	/**
	 * The data set read from the input, or the input data set itself;
	 * null until parsed.
	 */

	DataSet dataSet;

	// The Input made for a file or stream input, and the inflating Input of a deflated file
	private Input source;
	private Input.FromDeflatedInput deflated;
	// (0002,0010) of a file or stream input
	private String transferSyntaxUid;
	private DicomMetadata metadata;
	// One codec reader per transfer syntax, re-targeted for each frame
	private final HashMap<TransferSyntax, ImageReader> codecs = new HashMap<>();
	private final AttributeSink sink;

	// Stored models of frame 0, shared by all frames; sampleModel is null until computed
	private SampleModel sampleModel;
	private ColorModel colorModel;
	// True when a codec gave the stored models: its decoded image is then the stored image
	private boolean codecModels;
	private int columns;
	private int rows;
	private int bitsAllocated;
	private int bitsStored;
	private int highBit;
	private int pixelRepresentation;
	private int samplesPerPixel;
	private int planarConfiguration;
	private String photometricInterpretation;
	private int dataType;

	public DicomReader(final ImageReaderSpi originatingProvider)
	{
		super(originatingProvider);
		this.sink = new AttributeSink()
		{
			@Override
			public final void report(final int index, final String code,
				final String details)
			{
				processWarningOccurred(details == null ?
					DicomException.describe(code) :
					(DicomException.describe(code) + ": " + details));
			}

			@Override
			public final void report(final String code, final String details)
			{
				report(0, code, details);
			}
		};
	}

	/**
	 * Builds a new DicomReader instance.
	 */

	public DicomReader()
	{
		this(DicomReaderSpi.getInstance());
	}

	/**
	 * Accepts an {@code ImageInputStream}, a {@code File}, a
	 * {@code DataSet} or a {@code StorageSCP}. Nothing is read here;
	 * seekForwardOnly and ignoreMetadata are ignored.
	 */

	@Override
	public void setInput(final Object input, final boolean seekForwardOnly,
		final boolean ignoreMetadata)
	{
		releaseState();
		super.setInput(input, seekForwardOnly, ignoreMetadata);
	}

	@Override
	public void reset()
	{
		releaseState();
		super.reset();
	}

	@Override
	public void dispose()
	{
		releaseState();
		super.dispose();
	}

	/**
	 * Closes the Inputs this reader made (they reopen if metadata still
	 * reads from them) and the codec readers. A data set input's Inputs
	 * and a caller's stream are left alone.
	 */

	private void releaseState()
	{
		if(deflated != null)
			deflated.dispose();
		if(source != null)
			source.close();
		for(final ImageReader r : codecs.values())
			r.dispose();
		codecs.clear();
		source = null;
		deflated = null;
		dataSet = null;
		transferSyntaxUid = null;
		metadata = null;
		sampleModel = null;
		colorModel = null;
		codecModels = false;
	}

	private void ensureParsed()
		throws IOException
	{
		if(dataSet != null)
			return;
		if(input == null)
			throw new IllegalStateException("No input");
		if(input instanceof DataSet)
		{
			dataSet = (DataSet)input;
			return;
		}
		if(input instanceof StorageSCP)
		{
			try
			{
				dataSet = ((StorageSCP)input).receiveObject();
			}
			catch(final InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for an object");
			}
			return;
		}
		source = input instanceof File ? new Input.FromFile((File)input) :
			new Input.FromImageInputStream((ImageInputStream)input);
		final ImageInputStream stream = source.getStream();
		boolean dicom;
		try
		{
			dicom = DicomReaderSpi.isDicomStream(stream);
		}
		catch(final EOFException e)
		{
			dicom = false;
		}
		if(!dicom)
			throw new DicomException("ProtocolViolation",
				"No DICM prefix after the 128-byte preamble");
		final DataSet meta = new DicomStreamReader(source,
			TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN, sink, false, false).readGroup();
		final String uid = meta.getString(0x00020010); // Transfer Syntax UID
		if(uid == null)
			throw new DicomException("ProtocolViolation",
				"No transfer syntax UID in the file meta information");
		final TransferSyntax ts = TransferSyntaxes.require(uid);
		Input data = source;
		// The deflated data set is parsed with the deflated syntax itself, so native pixel data
		// keep it.
		if(ts == TransferSyntaxes.DEFLATED_EXPLICIT_LITTLE_ENDIAN)
			data = deflated = new Input.FromDeflatedInput(source,
				stream.getStreamPosition());
		final DicomStreamReader parser = new DicomStreamReader(data, ts, sink,
			false, false);
		final DataSet ds = parser.readDataSet();
		// Group 0002 stays out of the data set; only the SOP class and instance are copied when
		// the data set lacks them, as in a DICOMDIR.
		if(ds.getSOPClass() == null && meta.getString(0x00020002) != null)
			ds.setSOPClass(meta.getString(0x00020002));
		if(ds.getSOPInstance() == null && meta.getString(0x00020003) != null)
			ds.setSOPInstance(meta.getString(0x00020003));
		// Without values left in the input, nothing needs it open.
		if(!parser.isValueDeferred())
		{
			if(deflated != null)
				deflated.dispose();
			source.close();
		}
		transferSyntaxUid = uid;
		dataSet = ds;
	}

	@Override
	public int getNumImages(final boolean allowSearch)
		throws IOException
	{
		ensureParsed();
		if(dataSet.getPixelData() == null)
		{
			if(dataSet.getPixelDataValue() != null)
				throw new DicomException("Unsupported",
					"Pixel data held as images or rasters cannot be read");
			return 0;
		}
		final int frames = dataSet.getInt(0x00280008); // Number of Frames
		return frames > 0 ? frames : 1;
	}

	private void checkIndex(final int imageIndex)
		throws IOException
	{
		if(imageIndex < 0 || imageIndex >= getNumImages(true))
			throw new IndexOutOfBoundsException("No image " + imageIndex);
	}

	@Override
	public int getWidth(final int imageIndex)
		throws IOException
	{
		checkIndex(imageIndex);
		return dataSet.getInt(Tag.Columns);
	}

	@Override
	public int getHeight(final int imageIndex)
		throws IOException
	{
		checkIndex(imageIndex);
		return dataSet.getInt(Tag.Rows);
	}

	/**
	 * Returns the metadata of the current input, built on the input's
	 * data set itself.
	 *
	 * @return DICOM metadata
	 */

	public DicomMetadata getDicomMetadata()
		throws IOException
	{
		ensureParsed();
		if(metadata == null)
			metadata = new DicomMetadata(dataSet);
		return metadata;
	}

	/**
	 * Returns the Transfer Syntax UID of the file or stream read, or
	 * that of the pixel data of other inputs.
	 *
	 * @return Transfer syntax UID
	 */

	public String getTransferSyntax()
		throws IOException
	{
		ensureParsed();
		return transferSyntaxUid != null ? transferSyntaxUid :
			dataSet.getPixelDataTransferSyntax();
	}

	@Override
	public IIOMetadata getStreamMetadata()
		throws IOException
	{
		return getDicomMetadata();
	}

	/**
	 * All metadata is stream metadata.
	 */

	@Override
	public IIOMetadata getImageMetadata(final int imageIndex)
	{
		return null;
	}

	@Override
	public ImageReadParam getDefaultReadParam()
	{
		return new DicomReadParam();
	}

	@Override
	public boolean canReadRaster()
	{
		return true;
	}

	final SampleModel getSampleModel()
		throws IOException
	{
		ensureStoredModels();
		return sampleModel;
	}

	final ColorModel getColorModel()
		throws IOException
	{
		ensureStoredModels();
		return colorModel;
	}

	@Override
	public ImageTypeSpecifier getRawImageType(final int imageIndex)
		throws IOException
	{
		checkIndex(imageIndex);
		ensureStoredModels();
		return new ImageTypeSpecifier(colorModel, sampleModel);
	}

	/**
	 * The default-mode (modality values) type, then the stored type.
	 */

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(final int imageIndex)
		throws IOException
	{
		final ImageTypeSpecifier raw = getRawImageType(imageIndex);
		final ArrayList<ImageTypeSpecifier> types = new ArrayList<>(2);
		final SampleModel sm = DicomRasterOps.createSampleModel(dataSet,
			sampleModel, imageIndex, null);
		final ColorModel cm = DicomRasterOps.createColorModel(dataSet, sm,
			colorModel, imageIndex, null, null, 0);
		if(cm != null && (sm != sampleModel || cm != colorModel))
			types.add(new ImageTypeSpecifier(cm, sm));
		types.add(raw);
		return types.iterator();
	}

	private int intValue(final int tag, final int defaultValue)
	{
		final Object value = dataSet.getObject(tag);
		return value instanceof Number ? ((Number)value).intValue() :
			defaultValue;
	}

	private void ensureStoredModels()
		throws IOException
	{
		ensureParsed();
		if(sampleModel != null)
			return;
		final PixelData pd = dataSet.getPixelData();
		if(pd == null)
			throw new DicomException("Unsupported", "No encoded pixel data");
		columns = dataSet.getInt(Tag.Columns);
		rows = dataSet.getInt(Tag.Rows);
		bitsAllocated = dataSet.getInt(Tag.BitsAllocated);
		bitsStored = intValue(Tag.BitsStored, bitsAllocated);
		highBit = intValue(Tag.HighBit, bitsStored - 1);
		pixelRepresentation = dataSet.getInt(Tag.PixelRepresentation);
		samplesPerPixel = intValue(Tag.SamplesPerPixel, 1);
		planarConfiguration = dataSet.getInt(Tag.PlanarConfiguration);
		final String pi = dataSet.getString(Tag.PhotometricInterpretation);
		photometricInterpretation = pi == null ? "MONOCHROME2" : pi;
		if(dataSet.getObject(Tag.PixelData) == null)
			// Float Pixel Data (OF), else Double Float Pixel Data (OD)
			dataType = dataSet.getObject(0x7FE00008) != null ?
				DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE;
		else
			switch(bitsAllocated)
			{
			case 1:
				dataType = DataBuffer.TYPE_BYTE;
				break;
			case 8:
				dataType = pixelRepresentation == 1 ? DataBuffer.TYPE_SHORT :
					DataBuffer.TYPE_BYTE;
				break;
			case 16:
				dataType = pixelRepresentation == 1 ? DataBuffer.TYPE_SHORT :
					DataBuffer.TYPE_USHORT;
				break;
			case 32:
				dataType = DataBuffer.TYPE_INT;
				break;
			default:
				throw new DicomException("Unsupported",
					"Bits Allocated " + bitsAllocated);
			}

		final TransferSyntax ts = pd.transferSyntax;
		// Only JPEG and JPEG 2000 codecs can give color models of their own (adjustColorModel);
		// no other codec is opened here.
		if(samplesPerPixel == 3 &&
			(ts instanceof TransferSyntax.JpegTransferSyntax ||
			ts instanceof TransferSyntax.Jpeg2000TransferSyntax))
		{
			final ImageReader r = codecReader(ts);
			if(r != null)
			{
				r.setInput(pd.openStream(0), false, true);
				final ImageTypeSpecifier spec = r.getImageTypes(0).next();
				final ColorModel cm = ((TransferSyntax.AbstractCodecTransferSyntax)ts)
					.adjustColorModel(spec.getColorModel());
				if(cm != null)
				{
					colorModel = cm;
					codecModels = true;
					sampleModel = spec.getSampleModel(columns, rows);
					return;
				}
			}
		}

		final ColorModel cm;
		switch(photometricInterpretation)
		{
		case "MONOCHROME1":
		case "MONOCHROME2":
			final Presentation presentation =
				Presentation.getInstanceFromPhotometricInterpretation(
				photometricInterpretation);
			if(dataType == DataBuffer.TYPE_FLOAT)
				cm = new VOIWindowLinearExactColorModelFloat(0.5, 1,
					presentation, DicomColorSpace.getGray(), null);
			else if(dataType == DataBuffer.TYPE_DOUBLE)
				cm = new VOIWindowLinearExactColorModelDouble(0.5, 1,
					presentation, DicomColorSpace.getGray(), null);
			else
				cm = new VOIDefaultColorModel(dataType, pixelRepresentation == 1,
					bitsStored, presentation, DicomColorSpace.getGray(), null);
			break;
		case "PALETTE COLOR":
			cm = createPalette();
			break;
		case "RGB":
		case "YBR_FULL":
		case "YBR_FULL_422":
		case "YBR_ICT":
		case "YBR_RCT":
			cm = new ComponentColorModel(DicomColorSpace.getInstance(
				photometricInterpretation, 3),
				new int[] { bitsStored, bitsStored, bitsStored }, false, false,
				Transparency.OPAQUE, dataType);
			break;
		default:
			throw new DicomException("Unsupported",
				"Photometric Interpretation " + photometricInterpretation);
		}
		colorModel = cm;
		// Pixel-interleaved also for planar configuration 1 and RLE: samples are interleaved
		// while decoding.
		sampleModel = new PixelInterleavedSampleModel(dataType, columns, rows,
			samplesPerPixel, columns * samplesPerPixel, identity(samplesPerPixel));
	}

	/**
	 * Builds the palette from the red, green and blue lookup table
	 * descriptors {count (0 = 65536), first mapped, bits} and data.
	 */

	private ColorModel createPalette()
		throws DicomException
	{
		final int size = 1 << bitsStored;
		final byte[][] palette = new byte[3][size];
		for(int c = 0; c < 3; c++)
		{
			final int[] descriptor = dataSet.getInts(Tag.RedPaletteColorLookupTableDescriptor + c);
			final short[] data = dataSet.getShorts(Tag.RedPaletteColorLookupTableData + c);
			if(descriptor == null || descriptor.length < 3 || data == null)
				throw new DicomException("Unsupported",
					"Missing or segmented palette color lookup table");
			final int count = descriptor[0] == 0 ? 65536 : descriptor[0];
			final int first = descriptor[1];
			final boolean wide = descriptor[2] > 8;
			// 8-bit entries one per word (PS3.3 C.7.6.3.1.5 note) are told apart by the data
			// length.
			final boolean packed = !wide && data.length < count;
			for(int p = 0; p < size; p++)
			{
				final int k = Math.min(Math.max(p - first, 0), count - 1);
				// 16-bit entries keep their high byte; 8-bit entries come two per word, low byte
				// first, or one per word.
				palette[c][p] = (byte)(wide ? data[k] >>> 8 : packed ?
					data[k >> 1] >>> ((k & 1) << 3) : data[k]);
			}
		}
		return new IndexColorModel(bitsAllocated, size, palette[0], palette[1],
			palette[2]);
	}

	private static int[] identity(final int n)
	{
		final int[] a = new int[n];
		for(int i = 0; i < n; i++)
			a[i] = i;
		return a;
	}

	private ImageReader codecReader(final TransferSyntax ts)
	{
		ImageReader r = codecs.get(ts);
		if(r == null)
		{
			try
			{
				r = ((TransferSyntax.AbstractCodecTransferSyntax)ts).createReader(bitsStored);
			}
			catch(final DicomException e)
			{
				return null;
			}
			if(r != null)
				codecs.put(ts, r);
		}
		return r;
	}

	/**
	 * A raster of the stored type and the given size and band count,
	 * pixel-interleaved, at 0, 0.
	 */

	private WritableRaster createRaster(final int width, final int height,
		final int bands)
	{
		return Raster.createWritableRaster(new PixelInterleavedSampleModel(
			dataType, width, height, bands, width * bands, identity(bands)),
			null);
	}

	/**
	 * Decodes the stored values of a frame: the source region, subsampling
	 * and bands apply. The raster is at 0, 0.
	 */

	private WritableRaster readStored(final int imageIndex,
		final ImageReadParam param, final Rectangle srcRegion, final int width,
		final int height, final int[] srcBands)
		throws IOException
	{
		final PixelData pd = dataSet.getPixelData();
		final TransferSyntax ts = pd.transferSyntax;
		final int xs = param == null ? 1 : param.getSourceXSubsampling();
		final int ys = param == null ? 1 : param.getSourceYSubsampling();
		final int[] bands = srcBands != null ? srcBands :
			identity(sampleModel.getNumBands());
		WritableRaster raster;
		if(ts instanceof TransferSyntax.NativeTransferSyntax)
		{
			final DicomSubImageInputStream in;
			final int frame;
			if(pd instanceof MultiFramePixelData)
			{
				in = pd.getFragment(imageIndex).open();
				frame = 0;
			}
			else
			{
				in = ((MonolithicPixelData)pd).openStream();
				frame = imageIndex;
			}
			if("YBR_FULL_422".equals(photometricInterpretation))
				raster = crop(readYbrFull422(in, frame), srcRegion, xs, ys,
					bands, width, height);
			else
			{
				raster = createRaster(width, height, bands.length);
				DicomRasterOps.readPixels(in, frame,
					dataType == DataBuffer.TYPE_FLOAT ? 32 :
					dataType == DataBuffer.TYPE_DOUBLE ? 64 : bitsAllocated,
					raster, samplesPerPixel, planarConfiguration,
					pixelRepresentation == 1, columns, rows, srcRegion,
					new Rectangle(0, 0, width, height), bands,
					identity(bands.length), xs, ys);
			}
			extract(raster);
			return raster;
		}
		if(pd instanceof EncapsulatedFrames &&
			((EncapsulatedFrames)pd).isUnassigned(imageIndex))
			throw new DicomException("Unsupported",
				"Cannot locate frame " + imageIndex +
				" without a basic offset table");
		if(ts == TransferSyntaxes.RLE_LOSSLESS)
		{
			raster = crop(decodeRle(pd.openStream(imageIndex)), srcRegion, xs,
				ys, bands, width, height);
			extract(raster);
			return raster;
		}
		final TransferSyntax.AbstractCodecTransferSyntax codec =
			(TransferSyntax.AbstractCodecTransferSyntax)ts;
		final ImageReader r = codecReader(ts);
		if(r == null)
			throw new DicomException("Unsupported",
				"Cannot decode pixel data from transfer syntax " + ts.uid);
		// Not seek-forward-only: flushing the frame stream would flush the shared file stream.
		r.setInput(pd.openStream(imageIndex), false, true);
		// The codec decodes the computed region with subsampling; bands and destination are
		// applied here.
		final DicomReadParam p = new DicomReadParam();
		p.setSourceRegion(srcRegion);
		p.setSourceSubsampling(xs, ys, 0, 0);
		if(param instanceof DicomReadParam)
			p.JPEG2000_setReduceFactor(
				((DicomReadParam)param).JPEG2000_getReduceFactor());
		final BufferedImage bi = r.read(0, codec.adjustReadParam(p, r));
		raster = bi.getRaster();
		if(codecModels)
			return srcBands == null ? raster : raster.createWritableChild(0, 0,
				raster.getWidth(), raster.getHeight(), 0, 0, srcBands);
		// Codec samples are copied into the stored layout, so an unsigned codec output becomes
		// signed for Pixel Representation 1.
		final int w = raster.getWidth(), h = raster.getHeight();
		final WritableRaster stored = createRaster(w, h, bands.length);
		final int[] row = new int[w];
		for(int k = 0; k < bands.length; k++)
			for(int y = 0; y < h; y++)
			{
				raster.getSamples(raster.getMinX(), raster.getMinY() + y, w, 1,
					bands[k], row);
				for(int x = 0; x < w; x++)
					row[x] = fromRaw(row[x] & 0xFFFFFFFFL);
				stored.setSamples(0, y, w, 1, k, row);
			}
		extract(stored);
		return stored;
	}

	/**
	 * A raw sample of Bits Allocated bits, sign-extended for Pixel
	 * Representation 1.
	 */

	private int fromRaw(final long raw)
	{
		final int shift = 32 - bitsAllocated;
		final int v = (int)raw;
		return pixelRepresentation == 1 && shift > 0 ? v << shift >> shift :
			bitsAllocated < 32 ? v & (int)((1L << bitsAllocated) - 1) : v;
	}

	/**
	 * Stored values (PS3.5 8.1.1): the Bits Stored bits ending at High Bit,
	 * sign-extended for Pixel Representation 1.
	 */

	private void extract(final WritableRaster raster)
	{
		if(dataType == DataBuffer.TYPE_FLOAT ||
			dataType == DataBuffer.TYPE_DOUBLE ||
			bitsStored >= bitsAllocated && highBit == bitsStored - 1)
			return;
		final int shift = highBit + 1 - bitsStored;
		final long mask = (1L << bitsStored) - 1;
		final long rawMask = bitsAllocated >= 32 ? 0xFFFFFFFFL :
			(1L << bitsAllocated) - 1;
		final int extend = 32 - bitsStored;
		final int w = raster.getWidth(), h = raster.getHeight();
		final int[] row = new int[w * raster.getNumBands()];
		for(int y = 0; y < h; y++)
		{
			raster.getPixels(0, y, w, 1, row);
			for(int i = 0; i < row.length; i++)
			{
				final int v = (int)(((row[i] & rawMask) >>> shift) & mask);
				row[i] = pixelRepresentation == 1 ? v << extend >> extend : v;
			}
			raster.setPixels(0, y, w, 1, row);
		}
	}

	/**
	 * Copies the subsampled region and bands of a whole frame; the frame
	 * itself when nothing is cropped.
	 */

	private WritableRaster crop(final WritableRaster frame,
		final Rectangle srcRegion, final int xs, final int ys, final int[] bands,
		final int width, final int height)
	{
		if(srcRegion.x == 0 && srcRegion.y == 0 && xs == 1 && ys == 1 &&
			width == frame.getWidth() && height == frame.getHeight() &&
			bands.length == frame.getNumBands())
		{
			boolean same = true;
			for(int k = 0; k < bands.length; k++)
				same &= bands[k] == k;
			if(same)
				return frame;
		}
		final WritableRaster raster = createRaster(width, height, bands.length);
		final int[] row = new int[(width - 1) * xs + 1];
		final int[] out = new int[width];
		for(int k = 0; k < bands.length; k++)
			for(int y = 0; y < height; y++)
			{
				frame.getSamples(srcRegion.x, srcRegion.y + y * ys, row.length, 1,
					bands[k], row);
				for(int x = 0; x < width; x++)
					out[x] = row[x * xs];
				raster.setSamples(0, y, width, 1, k, out);
			}
		return raster;
	}

	/**
	 * Reads a YBR_FULL_422 frame (Y1 Y2 Cb Cr for each pair of pixels)
	 * and repeats Cb and Cr for both pixels.
	 */

	private WritableRaster readYbrFull422(final DicomSubImageInputStream in,
		final int frame)
		throws IOException
	{
		final int length = columns * rows * 2;
		final byte[] b = new byte[length];
		in.readBytes((long)frame * length, b, 0, length);
		final WritableRaster raster = createRaster(columns, rows, 3);
		final int[] row = new int[columns * 3];
		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < columns; x++)
			{
				final int n = y * columns + x;
				final int pair = (n >> 1) << 2;
				row[x * 3] = b[pair + (n & 1)] & 0xFF;
				row[x * 3 + 1] = b[pair + 2] & 0xFF;
				row[x * 3 + 2] = b[pair + 3] & 0xFF;
			}
			raster.setPixels(0, y, columns, 1, row);
		}
		return raster;
	}

	private static int readUnsignedIntLE(final byte[] b, final int offset)
	{
		return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 |
			(b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
	}

	/**
	 * Decodes an RLE frame (PS3.5 Annex G) into a whole frame of the
	 * stored type, pixel-interleaved.
	 */

	private WritableRaster decodeRle(final ImageInputStream in)
		throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for(int n; (n = in.read(buffer)) >= 0;)
			bytes.write(buffer, 0, n);
		final byte[] data = bytes.toByteArray();
		if(data.length < 64)
			throw new DicomException("ProtocolViolation", "Truncated RLE header");
		final int bytesPerSample = bitsAllocated / 8;
		final int segments = readUnsignedIntLE(data, 0);
		if(segments != samplesPerPixel * bytesPerSample)
			throw new DicomException("ProtocolViolation", "RLE segment count " +
				segments + " instead of " + samplesPerPixel * bytesPerSample);
		final int pixels = columns * rows;
		final byte[][] decoded = new byte[segments][];
		for(int s = 0; s < segments; s++)
		{
			final int start = readUnsignedIntLE(data, 4 + 4 * s);
			final int end = s + 1 < segments ? readUnsignedIntLE(data, 8 + 4 * s) :
				data.length;
			decoded[s] = unpackBits(data, start, Math.min(end, data.length), pixels);
		}
		final WritableRaster raster = createRaster(columns, rows, samplesPerPixel);
		final int[] row = new int[columns * samplesPerPixel];
		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < columns; x++)
				for(int s = 0; s < samplesPerPixel; s++)
				{
					// Segment s * bytesPerSample + b holds byte b, most significant first.
					long v = 0;
					for(int b = 0; b < bytesPerSample; b++)
						v = v << 8 | decoded[s * bytesPerSample + b][y * columns + x] & 0xFF;
					row[x * samplesPerPixel + s] = fromRaw(v);
				}
			raster.setPixels(0, y, columns, 1, row);
		}
		return raster;
	}

	/**
	 * PackBits: n in 0..127 copies n+1 bytes, -127..-1 repeats the next
	 * byte 1-n times, -128 is skipped. Bytes past length are ignored.
	 */

	private static byte[] unpackBits(final byte[] data, int p, final int end,
		final int length)
	{
		final byte[] out = new byte[length];
		int o = 0;
		while(o < length && p < end)
		{
			final int n = data[p++];
			if(n >= 0)
			{
				final int count = Math.min(Math.min(n + 1, length - o), end - p);
				System.arraycopy(data, p, out, o, count);
				p += n + 1;
				o += count;
			}
			else if(n != -128 && p < end)
			{
				final int count = Math.min(1 - n, length - o);
				final byte v = data[p++];
				for(int i = 0; i < count; i++)
					out[o++] = v;
			}
		}
		return out;
	}

	/**
	 * Modality values (rescale or Modality LUT) of one-sample, non-palette
	 * data, in the given modality sample model's type.
	 */

	private WritableRaster toModality(final WritableRaster stored,
		final int frame, final SampleModel sm)
	{
		final int w = stored.getWidth(), h = stored.getHeight();
		if(samplesPerPixel == 1 &&
			!"PALETTE COLOR".equals(photometricInterpretation))
		{
			final DicomRasterOps.Modality m = DicomRasterOps.modality(dataSet,
				frame, dataType);
			final double slope = m.slope, intercept = m.intercept;
			final boolean floating = dataType == DataBuffer.TYPE_FLOAT ||
				dataType == DataBuffer.TYPE_DOUBLE;
			if(m.kind == DicomRasterOps.Modality.RESCALE)
			{
				final WritableRaster out = Raster.createWritableRaster(
					sm.createCompatibleSampleModel(w, h), null);
				final double min = floating || pixelRepresentation == 0 ? 0 :
					-(1L << (bitsStored - 1));
				final int type = sm.getDataType();
				final boolean outSigned = type != DataBuffer.TYPE_BYTE &&
					type != DataBuffer.TYPE_USHORT && (type != DataBuffer.TYPE_INT ||
					pixelRepresentation == 1 || Math.min(min * slope + intercept,
					(min + (1L << bitsStored) - 1) * slope + intercept) < 0);
				DicomRasterOps.convertRaster(stored,
					floating || pixelRepresentation == 1, out, outSigned, slope,
					intercept);
				return out;
			}
			if(m.kind == DicomRasterOps.Modality.LUT)
			{
				// LUT[clamp(v - first, 0, n - 1)], with the stored value and first signed for
				// Pixel Representation 1
				final int first = m.lutFirst;
				final Object data = m.lutData;
				final byte[] bytes = data instanceof byte[] ? (byte[])data : null;
				final short[] shorts = bytes == null ?
					DicomRasterOps.toShortArray(data) : null;
				final int last = (bytes != null ? bytes.length : shorts.length) - 1;
				final boolean unsigned = dataType == DataBuffer.TYPE_INT &&
					pixelRepresentation == 0;
				final WritableRaster out = Raster.createWritableRaster(
					sm.createCompatibleSampleModel(w, h), null);
				final int[] row = new int[w];
				for(int y = 0; y < h; y++)
				{
					stored.getSamples(0, y, w, 1, 0, row);
					for(int x = 0; x < w; x++)
					{
						final long index = (unsigned ? row[x] & 0xFFFFFFFFL : row[x]) - first;
						final int n = (int)Math.min(Math.max(index, 0), last);
						row[x] = bytes != null ? bytes[n] & 0xFF : shorts[n] & 0xFFFF;
					}
					out.setSamples(0, y, w, 1, 0, row);
				}
				return out;
			}
		}
		if(sm.getDataType() == stored.getSampleModel().getDataType())
			return stored;
		final WritableRaster out = Raster.createWritableRaster(
			sm.createCompatibleSampleModel(w, h), null);
		out.setRect(stored);
		return out;
	}

	private WritableRaster toRealWorld(final WritableRaster stored,
		final int frame, final String label, final SampleModel sm)
		throws DicomException
	{
		final DataSet item = DicomRasterOps.realWorldItem(dataSet, frame, label);
		final boolean floating = dataType == DataBuffer.TYPE_FLOAT ||
			dataType == DataBuffer.TYPE_DOUBLE;
		final double[] values = new double[4];
		final boolean bounded = DicomRasterOps.realWorldValues(item, floating,
			values);
		final double first = values[0], last = values[1];
		final double[] lut = item.getDoubles(0x00409212); // LUT Data
		final double slope = values[2], intercept = values[3];
		final boolean unsigned = dataType == DataBuffer.TYPE_INT &&
			pixelRepresentation == 0;
		final int w = stored.getWidth(), h = stored.getHeight();
		final WritableRaster out = Raster.createWritableRaster(
			sm.createCompatibleSampleModel(w, h), null);
		final double[] row = new double[w];
		for(int y = 0; y < h; y++)
		{
			stored.getSamples(0, y, w, 1, 0, row);
			for(int x = 0; x < w; x++)
			{
				double v = unsigned && row[x] < 0 ? row[x] + 4294967296.0 : row[x];
				if(bounded)
					v = Math.min(Math.max(v, first), last);
				row[x] = lut != null ? lut[(int)Math.min(Math.max(v - first, 0),
					lut.length - 1)] : v * slope + intercept;
			}
			out.setSamples(0, y, w, 1, 0, row);
		}
		return out;
	}

	/**
	 * An opaque gray or sRGB model (alpha with 2 or 4 bands) for a raster
	 * no DICOM model fits.
	 */

	private static ColorModel placeholder(final Raster raster)
	{
		final int bands = raster.getNumBands();
		final boolean alpha = bands == 2 || bands == 4;
		return new ComponentColorModel(ColorSpace.getInstance(bands < 3 ?
			ColorSpace.CS_GRAY : ColorSpace.CS_sRGB), alpha, false,
			alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
			raster.getTransferType());
	}

	/**
	 * Reads stored values, real world values or modality values (the
	 * default) per the {@code DicomReadParam}.
	 */

	@Override
	public BufferedImage read(final int imageIndex, final ImageReadParam param)
		throws IOException
	{
		checkIndex(imageIndex);
		ensureStoredModels();
		final BufferedImage destination = param == null ? null :
			param.getDestination();
		final Rectangle srcRegion = new Rectangle();
		final Rectangle dstRegion = new Rectangle();
		computeRegions(param, columns, rows, destination, srcRegion, dstRegion);
		final int[] srcBands = param == null ? null : param.getSourceBands();
		final int[] dstBands = param == null ? null : param.getDestinationBands();
		final int numBands = sampleModel.getNumBands();
		checkReadParamBandSettings(param, numBands, destination != null ?
			destination.getSampleModel().getNumBands() :
			srcBands != null ? srcBands.length : numBands);
		WritableRaster raster = readStored(imageIndex, param, srcRegion,
			dstRegion.width, dstRegion.height, srcBands);

		final DicomReadParam dp = param instanceof DicomReadParam ?
			(DicomReadParam)param : null;
		ColorModel cm;
		if(dp != null && dp.getReadStoredValues())
			cm = colorModel;
		else if(dp != null && dp.getReadRealWorldValues() != null)
		{
			final double[] minMax = new double[2];
			final SampleModel sm = DicomRasterOps.createRealWorldSampleModel(
				dataSet, sampleModel, imageIndex, dp.getReadRealWorldValues(),
				minMax);
			raster = toRealWorld(raster, imageIndex, dp.getReadRealWorldValues(), sm);
			if(sm.getDataType() == DataBuffer.TYPE_DOUBLE)
				cm = new VOIWindowLinearExactColorModelDouble(
					(minMax[1] + minMax[0]) / 2, minMax[1] - minMax[0]);
			else if(sm.getDataType() == DataBuffer.TYPE_FLOAT)
				cm = new VOIWindowLinearExactColorModelFloat(
					(minMax[1] + minMax[0]) / 2, minMax[1] - minMax[0]);
			else
				cm = colorModel;
		}
		else
		{
			final VOILUTType type = dp == null ? null : dp.getVOILUTType();
			final int index = dp == null ? 0 : dp.getVOILUTViewIndex();
			final SampleModel sm = DicomRasterOps.createSampleModel(dataSet,
				sampleModel, imageIndex, null);
			raster = toModality(raster, imageIndex, sm);
			cm = DicomRasterOps.createColorModel(dataSet, sm, colorModel,
				imageIndex, null, type, index);
			// Float data without VOI: a window over the decoded values
			if(cm == null)
				cm = DicomRasterOps.createImageColorModel(dataSet,
					new BufferedImage(placeholder(raster), raster, false, null),
					imageIndex, null, type, index);
		}
		// Band subsets fit no DICOM model.
		if(!cm.isCompatibleRaster(raster))
			cm = placeholder(raster);

		if(destination == null && dstRegion.x == 0 && dstRegion.y == 0 &&
			dstBands == null)
			return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
		// The samples go to the destination offset and bands; a destination image keeps its
		// color model.
		final WritableRaster target = destination != null ?
			destination.getRaster() : raster.createCompatibleWritableRaster(
			dstRegion.x + raster.getWidth(), dstRegion.y + raster.getHeight());
		final int w = Math.min(raster.getWidth(), target.getWidth() - dstRegion.x);
		final int h = Math.min(raster.getHeight(), target.getHeight() - dstRegion.y);
		final double[] row = new double[w];
		for(int k = 0; k < raster.getNumBands(); k++)
			for(int y = 0; y < h; y++)
			{
				raster.getSamples(0, y, w, 1, k, row);
				target.setSamples(dstRegion.x, dstRegion.y + y, w, 1,
					dstBands == null ? k : dstBands[k], row);
			}
		return destination != null ? destination :
			new BufferedImage(cm, target, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * Always reads stored values; the source region, subsampling and
	 * bands apply. The raster is at 0, 0.
	 */

	@Override
	public Raster readRaster(final int imageIndex, final ImageReadParam param)
		throws IOException
	{
		checkIndex(imageIndex);
		ensureStoredModels();
		final Rectangle srcRegion = new Rectangle();
		final Rectangle dstRegion = new Rectangle();
		computeRegions(param, columns, rows, null, srcRegion, dstRegion);
		final int[] srcBands = param == null ? null : param.getSourceBands();
		if(srcBands != null)
			for(final int band : srcBands)
				if(band < 0 || band >= sampleModel.getNumBands())
					throw new IllegalArgumentException("Source band " + band);
		return readStored(imageIndex, param, srcRegion, dstRegion.width,
			dstRegion.height, srcBands);
	}

	/**
	 * A lazily read view of the whole frame unless the parameters ask for
	 * a region, subsampling, bands, a destination or a reduce factor.
	 */

	@Override
	public RenderedImage readAsRenderedImage(final int imageIndex,
		final ImageReadParam param)
		throws IOException
	{
		if(param == null || param.getSourceRegion() == null &&
			param.getSourceXSubsampling() == 1 &&
			param.getSourceYSubsampling() == 1 &&
			param.getSubsamplingXOffset() == 0 &&
			param.getSubsamplingYOffset() == 0 &&
			param.getSourceBands() == null &&
			param.getDestinationBands() == null &&
			param.getDestination() == null &&
			param.getDestinationOffset().x == 0 &&
			param.getDestinationOffset().y == 0 &&
			!(param instanceof DicomReadParam &&
			((DicomReadParam)param).JPEG2000_getReduceFactor() != 0))
		{
			checkIndex(imageIndex);
			return new DicomRenderedImage(this, imageIndex, param);
		}
		return read(imageIndex, param);
	}
}
