/*
 * Round-trips DICOM objects through DicomWriter or ImageIO and checks what DicomReader returns:
 * stored samples, rescaled modality values, colour models built from window, palette or VOI LUT
 * data, metadata trees, and pixel data wrapped from JPEG, MPEG-2 and MP4 streams. Most tests build
 * a DicomMetadata with image(), add attributes to its DataSet, write stored samples with write()
 * into the JUnit temporary directory and read the file back. The licence flag is set once before
 * any test, because DicomWriter.setOutput needs it. Results are compared through samples(), which
 * flattens any raster to an int array in row order.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

import fr.zentelor.imageio.TestLicence;

class DicomReaderTest {

	/**
	 * A fresh directory per test; write() maps each name to one file in it, so a name reused
	 * within a test overwrites the earlier file.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		// Without this flag DicomWriter.setOutput throws an Error, so it must be set before any
		// test writes a file.
		TestLicence.set(true);
	}

	/** Metadata of a one-sample image; High Bit is Bits Stored - 1. */
	static DicomMetadata image(int rows, int columns, int bitsAllocated, int bitsStored, int pixelRepresentation,
			String photometric) {
		DicomMetadata md = new DicomMetadata();
		DataSet ds = md.getDataSet();
		// Sets SOP Class, Samples per Pixel 1, photometric interpretation, Rows, Columns, the
		// three bit depths and Pixel Representation (0 unsigned, 1 signed); callers then add
		// rescale, window or LUT attributes to the same data set.
		ds.set(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
		ds.set(0x00280002, 1);
		ds.set(0x00280004, photometric);
		ds.set(0x00280010, rows);
		ds.set(0x00280011, columns);
		ds.set(0x00280100, bitsAllocated);
		ds.set(0x00280101, bitsStored);
		ds.set(0x00280102, bitsStored - 1);
		ds.set(0x00280103, pixelRepresentation);
		return md;
	}

	/**
	 * One band, pixel stride 1 and scanline stride equal to the width; samples must hold width *
	 * height values in row order.
	 */
	static WritableRaster raster(int type, int width, int height, int... samples) {
		WritableRaster r = Raster.createWritableRaster(
				new PixelInterleavedSampleModel(type, width, height, 1, width, new int[] { 0 }), null);
		r.setPixels(0, 0, width, height, samples);
		return r;
	}

	static int[] samples(Raster r) {
		// Starts at the raster's own origin, so child rasters from a source region are read
		// correctly; passing null lets getPixels allocate the array.
		return r.getPixels(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), (int[]) null);
	}

	/** Writes stored values (a Raster), an image or (null) the metadata alone, in the given syntax (null: default). */
	File write(String name, DicomMetadata md, Object image, String syntax) throws IOException {
		File f = dir.resolve(name + ".dcm").toFile();
		DicomWriter w = new DicomWriter();
		w.setTransferSyntax(syntax);
		w.setOutput(f);
		// md may be null when an image is given, in which case the writer derives the attributes
		// from the image, as the JPEG and colour tests rely on; with no image only md is written,
		// with any pixel data already set in it.
		if (image == null)
			w.write(md);
		else
			w.write(md, image instanceof Raster ? new IIOImage((Raster) image, null, null)
					: new IIOImage((RenderedImage) image, null, null), null);
		return f;
	}

	/** Signed 12-bit samples, rescale 2 / -1024 and a window 0 / 400. */
	static DicomMetadata signed12() {
		// Rows 2, columns 4, 16 bits allocated with 12 stored, signed; -2048 and 2047 in SIGNED
		// are the two ends of that 12-bit range.
		DicomMetadata md = image(2, 4, 16, 12, 1, "MONOCHROME2");
		DataSet ds = md.getDataSet();
		ds.set(0x00281052, -1024.0);
		ds.set(0x00281053, 2.0);
		ds.set(0x00281050, 0.0);
		ds.set(0x00281051, 400.0);
		return md;
	}

	/**
	 * Eight samples filling a 4x2 image in row order.
	 */
	static final int[] SIGNED = { -2048, -1, 0, 1, 300, 512, 600, 2047 };

	@Test
	void readsGreyFilesOfEachKind() throws IOException {
		// 16-bit signed with rescale and window, in the four native syntaxes
		int[] expected = Arrays.stream(SIGNED).map(v -> v * 2 - 1024).toArray();
		// Explicit and implicit little endian, explicit big endian and deflated; all four must
		// decode to the same modality values.
		for (String ts : new String[] { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2", "1.2.840.10008.1.2.2",
				"1.2.840.10008.1.2.1.99" }) {
			BufferedImage bi = ImageIO.read(write("s16", signed12(), raster(DataBuffer.TYPE_SHORT, 4, 2, SIGNED), ts));
			assertArrayEquals(expected, samples(bi.getRaster()), ts);
			// assertInstanceOf returns the cast model, so its window can be checked.
			VOIWindowLinearColorModel cm = assertInstanceOf(VOIWindowLinearColorModel.class, bi.getColorModel());
			assertEquals(400, cm.getWidth());
			// Pixel (0,1) is the fifth sample, 300, giving 300 * 2 - 1024 = -424, below a window
			// centred on 0 with width 400 (about -200 to 200), so it renders black.
			assertEquals(0xFF000000, bi.getRGB(0, 1)); // -424: below the window
			// Pixel (3,1) holds 2047, giving 3070, well above the window, so it renders white.
			assertEquals(0xFFFFFFFF, bi.getRGB(3, 1)); // 3070: above it
		}

		// 8-bit through ImageIO on both sides, read from a stream
		BufferedImage grey = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setPixels(0, 0, 4, 2, new int[] { 0, 10, 20, 30, 1, 11, 255, 31 });
		File f = dir.resolve("g8.dcm").toFile();
		// ImageIO.write returns true only when a writer for the "dicom" format name was found and
		// used.
		assertTrue(ImageIO.write(grey, "dicom", f));
		ImageReader reader = ImageIO.getImageReadersByFormatName("dicom").next();
		// Reading from an ImageInputStream exercises the stream input path rather than File input.
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			reader.setInput(in);
			BufferedImage bi = reader.read(0);
			assertArrayEquals(samples(grey.getRaster()), samples(bi.getRaster()));
			// Unsigned 8-bit grey with no rescale or window gets the default VOI colour model.
			assertInstanceOf(VOIDefaultColorModel.class, bi.getColorModel());
		}

		// Bits Stored 12 of 16: the high bits are not part of the value
		BufferedImage u12 = ImageIO.read(write("u12", image(1, 4, 16, 12, 0, "MONOCHROME2"),
				raster(DataBuffer.TYPE_USHORT, 4, 1, 0x1000, 0x1001, 0x0FFF, 0xF123), null));
		// Only the low 12 bits count: 0x1000 becomes 0, 0x1001 becomes 1 and 0xF123 becomes 0x123.
		assertArrayEquals(new int[] { 0, 1, 4095, 0x123 }, samples(u12.getRaster()));

		// 1 bit allocated, rows not byte aligned
		int[] bits = { 1, 0, 1, 1, 0, 0, 1, 0, 0, 1 };
		BufferedImage b1 = ImageIO.read(write("b1", image(2, 5, 1, 1, 0, "MONOCHROME2"),
				raster(DataBuffer.TYPE_BYTE, 5, 2, bits), null));
		assertArrayEquals(bits, samples(b1.getRaster()));

		// JPEG baseline, decoded by the JDK reader
		BufferedImage flat = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Sets every sample to 100 directly through the byte buffer.
		Arrays.fill(((java.awt.image.DataBufferByte) flat.getRaster().getDataBuffer()).getData(), (byte) 100);
		// Null metadata, so the writer derives the attributes; baseline JPEG is lossy, hence the
		// tolerance of 2.
		BufferedImage jpeg = ImageIO.read(write("jpeg", null, flat, "1.2.840.10008.1.2.4.50"));
		for (int v : samples(jpeg.getRaster()))
			assertTrue(Math.abs(v - 100) <= 2, "baseline sample " + v);
	}

	@Test
	void readsColourAndPaletteFiles() throws IOException {
		BufferedImage rgb = new BufferedImage(4, 2, BufferedImage.TYPE_3BYTE_BGR);
		WritableRaster planes = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, 4, 2, 3, null);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 4; x++) {
				// Red is x * 60, green y * 100 and blue (x + 4y) * 10, so every pixel differs.
				rgb.setRGB(x, y, (x * 60) << 16 | (y * 100) << 8 | (x + y * 4) * 10);
				// The same samples held in three separate bands, so this source is written with
				// planes one after another.
				planes.setPixel(x, y, rgb.getRaster().getPixel(x, y, (int[]) null));
			}
		BufferedImage planar = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
				false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE), planes, false, null);
		DicomReader reader = new DicomReader();
		for (BufferedImage source : new BufferedImage[] { rgb, planar }) {
			reader.setInput(write("rgb", null, source, null));
			// Planar Configuration must be 1 for the banded source and 0 for the interleaved one;
			// both must decode to the same pixels.
			assertEquals(source == planar ? 1 : 0, reader.getDicomMetadata().getDataSet().getInt(0x00280006));
			BufferedImage bi = reader.read(0);
			assertArrayEquals(samples(rgb.getRaster()), samples(bi.getRaster()));
			assertEquals(rgb.getRGB(3, 1), bi.getRGB(3, 1));
		}

		// Palette of 16-bit entries, written from an IndexColorModel
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		// Red rises, green falls and blue is i * 3 modulo 256, so the entries 0, 10, 100 and 255
		// all differ.
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) i;
			g[i] = (byte) (255 - i);
			b[i] = (byte) (i * 3);
		}
		BufferedImage indexed = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 256, r, g, b));
		indexed.getRaster().setPixels(0, 0, 4, 1, new int[] { 0, 10, 100, 255 });
		// No metadata: the writer turns the IndexColorModel into palette attributes and the reader
		// rebuilds the same colours.
		BufferedImage palette = ImageIO.read(write("pal16", null, indexed, null));
		for (int x = 0; x < 4; x++)
			assertEquals(indexed.getRGB(x, 0), palette.getRGB(x, 0));

		// 8-bit entries, first mapped 1: two per word (PS3.3 C.7.6.3.1.5), or one per word
		short[][][] layouts = { { { 0x140A, 0x281E }, { 0x0201, 0x0403 }, { (short) 0xE6DC, (short) 0xD2C8 } },
				{ { 10, 20, 30, 40 }, { 1, 2, 3, 4 }, { 0xDC, 0xE6, 0xC8, 0xD2 } } };
		for (short[][] data : layouts) {
			DicomMetadata md = image(1, 4, 8, 8, 0, "PALETTE COLOR");
			for (int c = 0; c < 3; c++) {
				// Descriptor {4, 1, 8}: four entries, first mapped value 1, 8 bits each. Packed,
				// each word holds two entries low byte first: red 0x140A gives 10 then 20, green
				// 0x0201 gives 1 then 2, blue 0xE6DC gives 0xDC then 0xE6.
				md.getDataSet().set(0x00281101 + c, new int[] { 4, 1, 8 });
				md.getDataSet().set(0x00281201 + c, data[c]);
			}
			// Pixels 0 and 1 both map to entry 0, pixel 4 to entry 3 and pixel 200 is clamped to
			// entry 3.
			BufferedImage bi = ImageIO.read(write("pal8", md, raster(DataBuffer.TYPE_BYTE, 4, 1, 0, 1, 4, 200), null));
			assertEquals(0xFF0A01DC, bi.getRGB(0, 0)); // below first: entry 0
			assertEquals(0xFF0A01DC, bi.getRGB(1, 0));
			// Pixel 4 maps to entry 3: red 40 (0x28), green 4, blue 0xD2.
			assertEquals(0xFF2804D2, bi.getRGB(2, 0));
			assertEquals(0xFF2804D2, bi.getRGB(3, 0)); // past the last entry
		}
	}

	/** The samples of the RLE resource: scattered values, then constant rows. */
	static int frameSample(int x, int y, int frame) {
		// Rows 0 to 19 hold a hash of x, y and frame cut to a signed 16-bit value; rows from 20
		// hold -1000 for frame 0 and -1001 for frame 1, giving constant runs.
		return y < 20 ? (short) ((x * 7919 + y * 104729 + frame * 13) * 0x9E3779B1 >>> 16) : -1000 - frame;
	}

	@Test
	void readsEachFrameOfMultiFrameFiles() throws IOException, URISyntaxException {
		// 32 rows by 24 columns, all 16 bits stored, signed; intercept -10, slope 1 and Number of
		// Frames 2.
		DicomMetadata md = image(32, 24, 16, 16, 1, "MONOCHROME2");
		md.getDataSet().set(0x00281052, -10.0);
		md.getDataSet().set(0x00281053, 1.0);
		md.getDataSet().set(0x00280008, 2);
		File[] files = new File[3];
		// Native explicit little endian and JPEG lossless with first-order prediction, both
		// lossless so frames compare exactly.
		String[] syntaxes = { "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.4.70" };
		for (int i = 0; i < 2; i++) {
			files[i] = dir.resolve("mf" + i + ".dcm").toFile();
			DicomWriter w = new DicomWriter();
			w.setTransferSyntax(syntaxes[i]);
			w.setOutput(files[i]);
			// The calls must come in this order: prepare with the shared metadata, one
			// writeToSequence per frame, then endWriteSequence to finish the file.
			w.prepareWriteSequence(md);
			for (int f = 0; f < 2; f++) {
				// The zero array only sizes the raster; every sample is then set from frameSample.
				WritableRaster r = raster(DataBuffer.TYPE_SHORT, 24, 32, new int[24 * 32]);
				for (int y = 0; y < 32; y++)
					for (int x = 0; x < 24; x++)
						r.setSample(x, y, 0, frameSample(x, y, f));
				w.writeToSequence(new IIOImage(r, null, null), null);
			}
			w.endWriteSequence();
		}
		// The same frames, made once with dcmcrle +fs 1 from the native file: RLE, 2 fragments
		// per frame and an offset table
		files[2] = new File(getClass().getResource("rle-2frames-2fragments.dcm").toURI());

		DicomReader reader = new DicomReader();
		// The RLE resource holds these same frames, so frameSample must stay unchanged for it to
		// match.
		for (File file : files) {
			reader.setInput(file);
			assertEquals(2, reader.getNumImages(true));
			for (int f = 0; f < 2; f++) {
				Raster read = reader.read(f).getRaster();
				// readRaster returns the stored values; read and readAsRenderedImage apply the
				// intercept, giving v - 10.
				Raster stored = reader.readRaster(f, null);
				Raster rendered = reader.readAsRenderedImage(f, reader.getDefaultReadParam()).getData();
				for (int y = 0; y < 32; y++)
					for (int x = 0; x < 24; x++) {
						int v = frameSample(x, y, f);
						assertEquals(v, stored.getSample(x, y, 0));
						assertEquals(v - 10, read.getSample(x, y, 0), file + " frame " + f);
						assertEquals(v - 10, rendered.getSample(x, y, 0));
					}
			}
		}
		reader.dispose();
	}

	@Test
	void readParamChoosesValuesViewsAndRegion() throws IOException {
		// 3 rows by 4 columns, signed 12-bit, rescale 2 / -1024, and two windows: centre 0 width
		// 400, then centre 100 width 50.
		DicomMetadata md = image(3, 4, 16, 12, 1, "MONOCHROME2");
		DataSet ds = md.getDataSet();
		ds.set(0x00281052, -1024.0);
		ds.set(0x00281053, 2.0);
		ds.set(0x00281050, new double[] { 0, 100 });
		ds.set(0x00281051, new double[] { 400, 50 });
		// A VOI LUT with descriptor {2, 0, 8}: two 8-bit entries from first mapped value 0,
		// holding 255 then 0.
		DataSet table = new DataSet();
		table.set(0x00283002, new int[] { 2, 0, 8 });
		table.set(0x00283006, new short[] { 255, 0 });
		ds.set(0x00283010, List.of(table));
		// First real world value mapping: linear over stored -2048..2047 with slope 0.5 and
		// intercept 1, and units code mm2/s.
		DataSet linear = new DataSet();
		linear.set(0x00409210, "LIN");
		linear.set(0x00409216, -2048);
		linear.set(0x00409211, 2047);
		linear.set(0x00409225, 0.5);
		linear.set(0x00409224, 1.0);
		DataSet units = new DataSet();
		units.set(0x00080100, "mm2/s");
		linear.set(0x004008EA, List.of(units));
		// Second mapping: a table over stored values 0..3, one value per entry.
		DataSet lut = new DataSet();
		lut.set(0x00409210, "TAB");
		lut.set(0x00409216, 0);
		lut.set(0x00409211, 3);
		lut.set(0x00409212, new double[] { 1.5, 2.5, 3.5, 4.5 });
		ds.set(0x00409096, List.of(linear, lut));
		int[] stored = { -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 2047 };
		DicomReader reader = new DicomReader();
		reader.setInput(write("param", md, raster(DataBuffer.TYPE_SHORT, 4, 3, stored), null));

		DicomReadParam p = new DicomReadParam();
		// Stored values bypass rescale and every LUT, so the raster equals the written samples.
		p.setReadStoredValues(true);
		assertArrayEquals(stored, samples(reader.read(0, p).getRaster()));

		// The empty label, the label LIN and the units code all select the linear mapping; TAB
		// selects the table.
		for (String label : new String[] { "", "LIN", "mm2/s", "TAB" }) {
			p = new DicomReadParam();
			p.setReadRealWorldValues(label);
			BufferedImage bi = reader.read(0, p);
			assertInstanceOf(VOIWindowLinearExactColorModelFloat.class, bi.getColorModel());
			// Table: the stored value is clamped to 0..3 and indexes 1.5..4.5, so -2 gives 1.5 and
			// 8 gives 4.5; linear: 8 gives 8 * 0.5 + 1 = 5.
			double[] expected = Arrays.stream(stored).mapToDouble(v -> label.equals("TAB")
					? 1.5 + Math.min(Math.max(v, 0), 3) : v * 0.5 + 1).toArray();
			assertArrayEquals(expected, bi.getRaster().getPixels(0, 0, 4, 3, (double[]) null), label);
		}
		DicomReadParam none = new DicomReadParam();
		// A label matching no mapping makes read fail with DicomException.
		none.setReadRealWorldValues("none");
		assertThrows(DicomException.class, () -> reader.read(0, none));

		p = new DicomReadParam();
		p.setVOILUTType(VOILUTType.WINDOW);
		// View index 1 selects the second centre and width pair.
		p.setVOILUTViewIndex(1);
		VOIWindowColorModel window = (VOIWindowColorModel) reader.read(0, p).getColorModel();
		assertEquals(100, window.getCenter());
		assertEquals(50, window.getWidth());
		// TABLE with index 0 selects the only VOI LUT of the sequence.
		p.setVOILUTType(VOILUTType.TABLE);
		p.setVOILUTViewIndex(0);
		BufferedImage bi = reader.read(0, p);
		assertInstanceOf(VOILUTColorModel.class, bi.getColorModel());
		assertEquals(0xFFFFFFFF, bi.getRGB(0, 0)); // modality -1028 clamps to entry 0 (255)
		// There is no second VOI LUT, so index 1 is rejected with IllegalArgumentException.
		p.setVOILUTViewIndex(1);
		// Copied to an effectively final local so the lambda can use it.
		DicomReadParam missing = p;
		assertThrows(IllegalArgumentException.class, () -> reader.read(0, missing));

		// Columns 1 and 3 of rows 1 and 2
		p = new DicomReadParam();
		// Region columns 1..3, rows 1..2; stored rows 1 and 2 are 2, 3, 4, 5 and 6, 7, 8, 2047.
		p.setSourceRegion(new Rectangle(1, 1, 3, 2));
		// Horizontal period 2 keeps columns 1 and 3, giving 3, 5, 7 and 2047, whose modality
		// values are 3 * 2 - 1024 = -1018 up to 2047 * 2 - 1024 = 3070.
		p.setSourceSubsampling(2, 1, 0, 0);
		assertArrayEquals(new int[] { 3, 5, 7, 2047 }, samples(reader.readRaster(0, p)));
		assertArrayEquals(new int[] { -1018, -1014, -1010, 3070 }, samples(reader.read(0, p).getRaster()));
		// Two kept columns make the rendered image 2 pixels wide.
		assertEquals(2, reader.readAsRenderedImage(0, p).getWidth());
	}

	/**
	 * Searches direct children only and returns the first with the given node name, or null.
	 */
	private static Node child(Node node, String name) {
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeName().equals(name))
				return c;
		return null;
	}

	/**
	 * Steps down one name at a time and reads the value attribute of the last node; a missing step
	 * ends in a NullPointerException.
	 */
	private static String value(Node node, String... path) {
		for (String name : path)
			node = child(node, name);
		return ((IIOMetadataNode) node).getAttribute("value");
	}

	@Test
	void readsMetadataAndTrees() throws IOException {
		DicomMetadata md = image(2, 4, 16, 12, 1, "MONOCHROME2");
		// Pixel Spacing is row spacing then column spacing, so 0.5 must come back as vertical and
		// 0.25 as horizontal spacing.
		md.getDataSet().set(0x00280030, new double[] { 0.5, 0.25 });
		File f = write("md", md, raster(DataBuffer.TYPE_SHORT, 4, 2, SIGNED), "1.2.840.10008.1.2.4.70");
		// The first reader registered for the dicom format name is expected to be DicomReader.
		DicomReader reader = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
		reader.setInput(f);
		DicomMetadata read = (DicomMetadata) reader.getStreamMetadata();
		// The stream metadata is the same object the reader returns from getDicomMetadata.
		assertSame(read, reader.getDicomMetadata());
		assertEquals("1.2.840.10008.1.2.4.70", reader.getTransferSyntax());
		assertEquals("1.2.840.10008.5.1.4.1.1.7", read.getDataSet().getSOPClass());
		assertEquals(4, read.getDataSet().getInt(0x00280011));

		Node tree = read.getAsTree("fr_zentelor_imageio_dicom_1.0");
		// Native tree nodes carry the DataElement as user object; Rows holds 2.
		assertEquals(2, ((DataElement) ((IIOMetadataNode) child(tree, "Rows")).getUserObject()).value);
		// The transfer syntax comes from the reader, not from a node of the native tree.
		assertNull(child(tree, "TransferSyntaxUID"));
		Node standard = read.getAsTree("javax_imageio_1.0");
		assertEquals("GRAY", ((IIOMetadataNode) child(child(standard, "Chroma"), "ColorSpaceType")).getAttribute("name"));
		assertEquals("JPEG-LOSSLESS", value(standard, "Compression", "CompressionTypeName"));
		assertEquals("SignedIntegral", value(standard, "Data", "SampleFormat"));
		assertEquals("0.25", value(standard, "Dimension", "HorizontalPhysicalPixelSpacing"));
		assertEquals("0.5", value(standard, "Dimension", "VerticalPhysicalPixelSpacing"));

		// A new metadata takes both trees: the native one, and a standard palette
		DicomMetadata copy = new DicomMetadata();
		assertEquals("fr_zentelor_imageio_dicom_1.0", copy.getNativeMetadataFormatName());
		copy.mergeTree("fr_zentelor_imageio_dicom_1.0", tree);
		assertEquals(2, copy.getDataSet().getInt(0x00280010));
		BufferedImage indexed = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_INDEXED);
		// PNG default metadata for an 8-bit indexed type is converted to DicomMetadata; once the
		// photometric interpretation is PALETTE COLOR, the standard tree must export all 256
		// palette entries.
		DicomMetadata palette = (DicomMetadata) new DicomWriter().convertStreamMetadata(
				ImageIO.getImageWritersByFormatName("png").next().getDefaultImageMetadata(
						new javax.imageio.ImageTypeSpecifier(indexed), null), null);
		palette.getDataSet().set(0x00280004, "PALETTE COLOR");
		assertEquals(256, child(child(palette.getAsTree("javax_imageio_1.0"), "Chroma"), "Palette")
				.getChildNodes().getLength());
	}

	@Test
	void standardPaletteAbove32767Keeps16BitEntries() throws IOException {
		// A standard tree with two palette entries, 0 and 65535 in each channel; a value that
		// needs 16 bits must give descriptor {2, 0, 16}: two entries, first mapped 0, 16 bits
		// each.
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"), chroma = new IIOMetadataNode("Chroma"),
				palette = new IIOMetadataNode("Palette");
		root.appendChild(chroma);
		chroma.appendChild(palette);
		for (String v : new String[] { "0", "65535" }) {
			IIOMetadataNode entry = new IIOMetadataNode("PaletteEntry");
			entry.setAttribute("index", v.equals("0") ? "0" : "1");
			for (String c : new String[] { "red", "green", "blue" })
				entry.setAttribute(c, v);
			palette.appendChild(entry);
		}
		DicomMetadata md = new DicomMetadata();
		md.mergeTree("javax_imageio_1.0", root);
		assertArrayEquals(new int[] { 2, 0, 16 }, md.getDataSet().getInts(0x00281101));
	}

	@Test
	void readsDataSetsAndStorageScpObjects() throws IOException {
		// A data set built in code, with raw little endian words as pixel data
		DicomMetadata md = image(2, 4, 16, 16, 1, "MONOCHROME2");
		// Intercept 5 and slope 1 on full 16-bit signed words, so each expected value is the word
		// plus 5.
		md.getDataSet().set(0x00281052, 5.0);
		md.getDataSet().set(0x00281053, 1.0);
		int[] words = { -300, -1, 0, 1, 2, 1000, 32762, -32768 };
		// Eight 16-bit words in little endian order, matching the syntax given to
		// setWordPixelData.
		ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : words)
			bytes.putShort((short) v);
		md.setWordPixelData(new ByteArrayImageStream(bytes.array()), "1.2.840.10008.1.2.1");
		DicomReader reader = new DicomReader();
		// A DataSet can be the reader input directly, without a file.
		reader.setInput(md.getDataSet());
		assertEquals(1, reader.getNumImages(true));
		assertArrayEquals(Arrays.stream(words).map(v -> v + 5).toArray(), samples(reader.read(0).getRaster()));

		// An object sent by a DicomWriter to a storage SCP on a loopback port
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int port;
		// Binding port 0 yields a free loopback port, which is released before the SCP listens on
		// it.
		try (ServerSocket s = new ServerSocket(0, 1, loopback)) {
			port = s.getLocalPort();
		}
		StorageSCP scp = new StorageSCP(port, loopback, (SecureTransport) null);
		scp.start();
		try {
			// A preemptive timeout fails the test after 30 seconds instead of letting a stalled
			// association hang it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				DicomWriter w = new DicomWriter();
				w.setOutput(new PeerAE(loopback, port, "SCU", "SCP"));
				w.write(signed12(), new IIOImage(raster(DataBuffer.TYPE_SHORT, 4, 2, SIGNED), null, null), null);
				// The SCP itself is the reader input, which yields the object it has just
				// received.
				reader.setInput(scp);
				assertArrayEquals(Arrays.stream(SIGNED).map(v -> v * 2 - 1024).toArray(),
						samples(reader.read(0).getRaster()));
			});
			assertInstanceOf(ReceivedObject.class, reader.getDicomMetadata().getDataSet());
		} finally {
			// Stopped in finally so the SCP shuts down even when an assertion fails.
			scp.stop();
		}
	}

	@Test
	void wrapsStreamsAsPixelData() throws IOException {
		BufferedImage grey = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Row 3 is set to 200 on black, so lossy error shows along its edges.
		for (int x = 0; x < 16; x++)
			grey.getRaster().setSample(x, 3, 0, 200);
		File baseline = dir.resolve("b.jpg").toFile();
		File lossless = dir.resolve("l.jpg").toFile();
		ImageIO.write(grey, "jpeg", baseline);
		ImageIO.write(grey, "jpeg-lossless", lossless);
		// Syntaxes the wrapper must detect: JPEG baseline for the file written as jpeg and JPEG
		// lossless for the one written as jpeg-lossless.
		String[] detected = { "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.57" };
		File[] sources = { baseline, lossless };
		for (int i = 0; i < 2; i++) {
			DicomMetadata md = new DicomMetadata();
			md.setSOPClass("1.2.840.10008.5.1.4.1.1.7");
			// No syntax is given, so setPixelData detects it from the stream and fills Columns
			// from the image header, as the two asserts check.
			md.setPixelData(new FileImageInputStream(sources[i]), null, true);
			assertEquals(detected[i], md.getDataSet().getPixelDataTransferSyntax());
			assertEquals(16, md.getDataSet().getInt(0x00280011));
			DicomReader reader = new DicomReader();
			reader.setInput(write("wrapped", md, null, null));
			assertEquals(detected[i], reader.getTransferSyntax());
			Raster r = reader.read(0).getRaster();
			// Lossless must match exactly; baseline sample (5,3) may differ from 200 by at most 4.
			if (i == 1)
				assertArrayEquals(samples(grey.getRaster()), samples(r));
			else
				assertTrue(Math.abs(r.getSample(5, 3, 0) - 200) <= 4);
			reader.dispose();
		}
		// A JPEG 2000 codestream: no reader without the native library
		DicomMetadata md = new DicomMetadata();
		// 48 bytes starting with the FF4F and FF51 markers of a JPEG 2000 codestream, the rest
		// zero.
		byte[] codestream = new byte[48];
		codestream[0] = codestream[2] = (byte) 0xFF;
		codestream[1] = 0x4F;
		codestream[3] = 0x51;
		DicomException e = assertThrows(DicomException.class,
				() -> md.setPixelData(new ByteArrayImageStream(codestream), null, true));
		assertTrue(e.getDetails().contains("not recognized"), e.getDetails());
	}

	/** Wraps a video stream as pixel data and checks the syntax, size, frames and frame time it sets. */
	private static void assertVideo(byte[] stream, String syntax, int rows, int columns, int frames, double frameTime)
			throws IOException {
		DicomMetadata md = new DicomMetadata();
		// Frame Time is in milliseconds, so 25 Hz video gives 40.
		md.setPixelData(new ByteArrayImageStream(stream), null, true);
		DataSet ds = md.getDataSet();
		assertEquals(syntax, ds.getPixelDataTransferSyntax());
		assertEquals(rows, ds.getInt(0x00280010));
		assertEquals(columns, ds.getInt(0x00280011));
		assertEquals(frames, ds.getInt(0x00280008));
		assertEquals(frameTime, ds.getDouble(0x00181063), 1e-9);
	}

	/** A 188-byte transport stream packet starting a unit of the given PID, padded with 0xFF. */
	private static void packet(ByteBuffer b, int pid, int... payload) {
		// Header: sync byte 0x47, payload unit start flag 0x40 with the top PID bits, the low PID
		// byte, and 0x10 for payload only; the rest of the 188 bytes is 0xFF.
		int start = b.position();
		b.put(new byte[] { 0x47, (byte) (0x40 | pid >> 8), (byte) pid, 0x10 });
		for (int v : payload)
			b.put((byte) v);
		while (b.position() < start + 188)
			b.put((byte) 0xFF);
	}

	@Test
	void wrapsAnMpeg2TransportStream() throws IOException {
		ByteBuffer ts = ByteBuffer.allocate(3 * 188);
		// PAT: program 1 on PID 0x100; PMT: MPEG-2 video (type 2) on PID 0x101
		packet(ts, 0, 0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE1, 0, 0, 0, 0, 0);
		// The PMT on PID 0x100 lists stream type 2 on elementary PID 0x101, where the video packet
		// goes.
		packet(ts, 0x100, 0, 2, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 1, 0xF0, 0, 2, 0xE1, 1, 0xF0, 0, 0, 0, 0, 0);
		// PES header, sequence header 720x576 at 25 Hz, extension main profile at main level, three pictures
		packet(ts, 0x101, 0, 0, 1, 0xE0, 0, 0, 0x80, 0, 0, 0, 0, 1, 0xB3, 0x2D, 0x02, 0x40, 0x23, 0xFF, 0xFF, 0xE0, 0x18,
				0, 0, 1, 0xB5, 0x14, 0x8A, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0, 0, 1, 0, 0x11, 0, 0, 1, 0, 0x11, 0, 0, 1,
				0, 0x11);
		// Sequence header bytes 0x2D 0x02 0x40 give width 0x2D0 = 720 and height 0x240 = 576;
		// frame rate code 3 is 25 Hz, so the frame time is 40 ms; three picture start codes give 3
		// frames.
		assertVideo(ts.array(), "1.2.840.10008.1.2.4.100", 576, 720, 3, 40);
	}

	/** An MP4 box: size, type and content. */
	private static byte[] box(String type, byte[]... content) {
		// The size counts the 8-byte header of size and four-character type plus all content.
		int size = 8;
		for (byte[] c : content)
			size += c.length;
		ByteBuffer b = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
		for (byte[] c : content)
			b.put(c);
		return b.array();
	}

	/**
	 * Big endian 32-bit values, as MP4 boxes store them.
	 */
	private static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	@Test
	void wrapsAnMp4Container() throws IOException {
		// A video track: 1920x1080 in its first sample entry, 3 samples lasting 120 of 1000 units
		byte[] entry = ByteBuffer.allocate(36).putInt(36).put("avc1".getBytes()).putInt(32, 1920 << 16 | 1080).array();
		// stsd: version and flags 0, then one entry; stsz: version and flags 0, sample size 0 and
		// sample count 3.
		byte[] stbl = box("stbl", box("stsd", ints(0, 1), entry), box("stsz", ints(0, 0, 3)));
		// mdhd version 0: version and flags, two times, then timescale 1000 and duration 120, so 3
		// samples over 120 ms last 40 ms each; hdlr type vide marks a video track.
		byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 120)), box("hdlr", ints(0, 0), "vide".getBytes()),
				box("minf", stbl));
		byte[] mp4 = ByteBuffer.allocate(16 + 16 + mdia.length).put(box("ftyp", "isom".getBytes()))
				.put(box("moov", box("trak", mdia))).array();
		assertVideo(mp4, "1.2.840.10008.1.2.4.102", 1080, 1920, 3, 40);
	}

	@Test
	void modalityLutImageIsWrittenBack() throws IOException {
		// Implicit VR: the LUT Data come back as US values, first mapped value -2
		DicomMetadata md = image(1, 6, 16, 12, 1, "MONOCHROME2");
		// Modality LUT: descriptor {4, -2, 16}, four 16-bit entries starting at stored value -2.
		DataSet lut = new DataSet();
		lut.set(0x00283002, new int[] { 4, -2, 16 });
		lut.set(0x00283006, new short[] { 100, 200, 300, 400 });
		md.getDataSet().set(0x00283000, List.of(lut));
		DicomReader reader = new DicomReader();
		reader.setInput(write("mlut", md, raster(DataBuffer.TYPE_SHORT, 6, 1, -7, -2, -1, 0, 1, 8), "1.2.840.10008.1.2"));
		// Stored -7 and -2 give entry 0 (100), -1, 0 and 1 give 200, 300 and 400, and 8 is clamped
		// to 400.
		int[] modality = { 100, 100, 200, 300, 400, 400 };
		BufferedImage bi = reader.read(0);
		assertArrayEquals(modality, samples(bi.getRaster()));
		// Writing the modality image back with its metadata turns each value into the stored value
		// of its LUT entry: 100 to -2, 200 to -1, 300 to 0 and 400 to 1.
		reader.setInput(write("back", reader.getDicomMetadata(), bi, null));
		assertArrayEquals(new int[] { -2, -2, -1, 0, 1, 1 }, samples(reader.readRaster(0, null)));
		assertArrayEquals(modality, samples(reader.read(0).getRaster()));
	}

	@Test
	void readsOpenDateTimeRangesOfAQuery() throws IOException {
		// An open range ending in a hyphen and a closed one, each padded with a space to an even
		// length.
		for (String range : new String[] { "20200101- ", "20200101-20200102 " }) {
			ByteBuffer b = ByteBuffer.allocate(8 + range.length()).order(ByteOrder.LITTLE_ENDIAN);
			// Implicit VR little endian element: putInt(0x002A0008) writes group 0008 then element
			// 002A, followed by the 4-byte length and the value.
			b.putInt(0x002A0008).putInt(range.length()).put(range.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
			DataSet ds = new DicomStreamReader(new Input.FromImageInputStream(new ByteArrayImageStream(b.array())),
					TransferSyntaxes.IMPLICIT_LITTLE_ENDIAN, null, false, true).readDataSet();
			// The open end reads back as a null upper bound.
			assertEquals(new TemporalRange<>(LocalDate.of(2020, 1, 1), range.length() > 10 ? LocalDate.of(2020, 1, 2) : null),
					ds.getObject(0x0008002A), range);
		}
	}
}
