/*
 * Writes images and data sets with DicomWriter into files in the JUnit temporary directory, reads
 * them back with DicomReader and checks the file meta group, the transfer syntax used and the
 * pixel differences. image() builds a smooth 33x21 source of one of four kinds, write() encodes it
 * in one syntax, and maxDifference compares rasters, so that lossless syntaxes must round-trip
 * exactly. Other tests cover frame sequences, a failed sequence, source regions, transcoding,
 * pixel data kept encoded, character sets and the licence check.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class DicomWriterTest {

	/**
	 * Transfer syntax UIDs used below; the string ORIGINAL keeps the syntax of pixel data already
	 * held.
	 */
	private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1", IMPLICIT_LE = "1.2.840.10008.1.2",
			EXPLICIT_BE = "1.2.840.10008.1.2.2", DEFLATED = "1.2.840.10008.1.2.1.99",
			JPEG_BASELINE = "1.2.840.10008.1.2.4.50", JPEG_LOSSLESS = "1.2.840.10008.1.2.4.57",
			JPEG_LOSSLESS_SV1 = "1.2.840.10008.1.2.4.70", JPEG_LS = "1.2.840.10008.1.2.4.80";
	private static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/**
	 * Sets the licence flag again after all tests, since setOutputNeedsTheLicence clears it for a
	 * while.
	 */
	@AfterAll
	static void done() {
		TestLicence.set(true);
	}

	/** A smooth image of the given kind: 8-bit grey, 16-bit grey, signed 16-bit grey or RGB. */
	private static BufferedImage image(String kind) {
		BufferedImage image;
		// Signed uses one 16-bit TYPE_SHORT band from a grey ComponentColorModel. Ranges: signed
		// (x - 16) * 500 + y runs from -8000 to 8020, grey16 x * 120 + y reaches 3860, the others
		// x * 4 + y * 2 + b * 40 reach 248, within 8 bits.
		if (kind.equals("signed")) {
			ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
					new int[] { 16 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_SHORT);
			image = new BufferedImage(cm, cm.createCompatibleWritableRaster(33, 21), false, null);
		} else
			image = new BufferedImage(33, 21, kind.equals("grey8") ? BufferedImage.TYPE_BYTE_GRAY
					: kind.equals("grey16") ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		WritableRaster r = image.getRaster();
		for (int y = 0; y < r.getHeight(); y++)
			for (int x = 0; x < r.getWidth(); x++)
				for (int b = 0; b < r.getNumBands(); b++)
					r.setSample(x, y, b, kind.equals("signed") ? (x - 16) * 500 + y
							: kind.equals("grey16") ? x * 120 + y : x * 4 + y * 2 + b * 40);
		return image;
	}

	private static DicomReader reader(File file) {
		DicomReader reader = new DicomReader();
		reader.setInput(file);
		return reader;
	}

	/** Largest absolute difference between the samples of two rasters of the same size. */
	private static int maxDifference(Raster a, Raster b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getNumBands(), b.getNumBands());
		int max = 0;
		// Loops over the height of a; b must be at least as tall.
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int i = 0; i < a.getNumBands(); i++)
					max = Math.max(max, Math.abs(a.getSample(x, y, i) - b.getSample(x, y, i)));
		return max;
	}

	/** Checks the preamble, the prefix and the file meta group; returns the meta string values. */
	private static Map<Integer, String> checkFileMeta(File file) throws Exception {
		// Little endian, because the file meta group is encoded in explicit VR little endian.
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The 128-byte preamble must be zero and DICM must follow at offset 128.
		for (int i = 0; i < 128; i++)
			assertEquals(0, buf.get(i));
		assertEquals("DICM", new String(buf.array(), 128, 4, StandardCharsets.US_ASCII));
		buf.position(132);
		Map<Integer, String> values = new HashMap<>();
		int groupEnd = -1;
		// Reads elements while the group number at the current position is 2.
		while (buf.getShort(buf.position()) == 2) {
			// A little endian int of group then element puts the element in the upper half, so >>>
			// 16 gives the element number.
			int tag = 0x20000 | buf.getInt() >>> 16;
			String vr = new String(buf.array(), buf.position(), 2, StandardCharsets.US_ASCII);
			buf.position(buf.position() + 2);
			// OB has two reserved bytes and then a 4-byte length, read in place before skipping 6
			// bytes; other VRs here have a 2-byte length.
			int length = vr.equals("OB") ? buf.getInt(buf.position() + 2) : buf.getShort() & 0xFFFF;
			if (vr.equals("OB"))
				buf.position(buf.position() + 6);
			byte[] value = new byte[length];
			buf.get(value);
			// The group length gives the end position, checked after the loop; the version must be
			// bytes 0 and 1; other values are kept as strings with NUL padding and spaces removed.
			if (tag == 0x00020000)
				groupEnd = buf.position() + ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
			else if (tag == 0x00020001)
				assertArrayEquals(new byte[] { 0, 1 }, value);
			else
				values.put(tag, new String(value, StandardCharsets.US_ASCII).replace("\0", "").trim());
		}
		assertEquals(groupEnd, buf.position());
		// The implementation class UID and version name must be the plugin's.
		assertEquals("1.2.826.0.1.3680043.2.228.0.2", values.get(0x00020012));
		assertEquals(Plugin.implementationVersionName, values.get(0x00020013));
		return values;
	}

	@Test
	void writesImagesInEachSyntaxThroughImageIO() throws Exception {
		String[] lossless = { EXPLICIT_LE, IMPLICIT_LE, EXPLICIT_BE, DEFLATED, JPEG_LOSSLESS, JPEG_LOSSLESS_SV1 };
		for (String kind : new String[] { "grey8", "grey16", "signed", "rgb" })
			for (String syntax : new String[] { EXPLICIT_LE, IMPLICIT_LE, EXPLICIT_BE, DEFLATED, JPEG_LOSSLESS, JPEG_LOSSLESS_SV1, JPEG_BASELINE }) {
				// Baseline JPEG carries 8-bit samples only, so the 16-bit kinds skip it.
				if (syntax.equals(JPEG_BASELINE) && (kind.equals("grey16") || kind.equals("signed")))
					continue;
				BufferedImage source = image(kind);
				File file = dir.resolve(kind + syntax + ".dcm").toFile();
				ImageWriter writer = ImageIO.getImageWritersByFormatName("dicom").next();
				writer.setOutput(file);
				DicomMetadata md = new DicomMetadata();
				md.setSOPClass(SECONDARY_CAPTURE);
				DicomWriteParam param = (DicomWriteParam) writer.getDefaultWriteParam();
				// Stored values are written with explicit compression mode and the syntax UID as
				// the compression type.
				param.setWriteStoredValues(true);
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(syntax);
				writer.write(md, new IIOImage(source, null, null), param);
				String what = kind + " " + syntax;
				assertEquals(syntax, ((DicomWriter) writer).getLastTransferSyntax(), what);

				Map<Integer, String> meta = checkFileMeta(file);
				assertEquals(SECONDARY_CAPTURE, meta.get(0x00020002), what);
				assertEquals(syntax, meta.get(0x00020010), what);
				DicomReader reader = reader(file);
				DataSet ds = reader.getDicomMetadata().getDataSet();
				// The SOP Instance UID of the meta group must match the one in the data set.
				assertEquals(meta.get(0x00020003), ds.getSOPInstance(), what);
				// SOP Instance, Study and Series Instance UIDs are generated under the 2.25 root.
				for (int tag : new int[] { 0x00080018, 0x0020000D, 0x0020000E })
					assertTrue(ds.getString(tag).startsWith("2.25."), what);
				assertEquals("ISO_IR 100", ds.getString(0x00080005), what);
				assertEquals(syntax, reader.getTransferSyntax(), what);
				int difference = maxDifference(source.getRaster(), reader.readRaster(0, null));
				// Baseline may differ by less than 16; every other syntax must be exact.
				assertTrue(syntax.equals(JPEG_BASELINE) ? difference < 16 : difference == 0, what + ": " + difference);
			}
	}

	@Test
	void writesASequenceOfFrames() throws Exception {
		File file = dir.resolve("frames.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.prepareWriteSequence(new DicomMetadata());
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY);
			// Frame i holds 10 * i + 1 at (1,1), so the frames can be told apart.
			frame.getRaster().setSample(1, 1, 0, 10 * i + 1);
			writer.writeToSequence(new IIOImage(frame, null, null), null);
		}
		writer.endWriteSequence();
		DicomReader reader = reader(file);
		assertEquals(3, reader.getNumImages(true));
		// Number of Frames must be written as 3.
		assertEquals(3, reader.getDicomMetadata().getDataSet().getInt(0x00280008));
		for (int i = 0; i < 3; i++)
			assertEquals(10 * i + 1, reader.readRaster(i, null).getSample(1, 1, 0));
	}

	@Test
	void aFailedSequenceLeavesNothingForTheNextWrite() throws Exception {
		File file = dir.resolve("after.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.prepareWriteSequence(null);
		writer.writeToSequence(new IIOImage(new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
		// A 5-wide frame after a 6-wide one, so endWriteSequence rejects the mismatch.
		writer.writeToSequence(new IIOImage(new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
		assertThrows(DicomException.class, writer::endWriteSequence);
		// The next plain write must produce a single-frame file with none of the failed frames.
		writer.write(null, new IIOImage(image("grey8"), null, null), null);
		DicomReader reader = reader(file);
		assertEquals(1, reader.getNumImages(true));
		assertEquals(0, maxDifference(image("grey8").getRaster(), reader.readRaster(0, null)));
	}

	@Test
	void writesTheSourceRegionOfAnRgbImage() throws Exception {
		File file = dir.resolve("region.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setSourceRegion(new Rectangle(8, 6, 5, 3));
		writer.write(null, new IIOImage(image("rgb"), null, null), param);
		// Columns 8..12 and rows 6..8 of the source must equal the whole image read back.
		assertEquals(0, maxDifference(image("rgb").getRaster().createChild(8, 6, 5, 3, 0, 0, null),
				reader(file).readRaster(0, null)));
	}

	@Test
	void setOutputNeedsTheLicence() {
		TestLicence.set(false);
		try {
			// Without the licence, setOutput throws an Error; finally sets it again for the later
			// tests.
			assertThrows(Error.class, () -> new DicomWriter().setOutput(dir.resolve("x.dcm").toFile()));
		} finally {
			TestLicence.set(true);
		}
	}

	/** Writes the image in the given syntax and returns the file. */
	private File write(String name, BufferedImage image, String syntax) throws Exception {
		File file = dir.resolve(name).toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.setTransferSyntax(syntax);
		writer.write(null, new IIOImage(image, null, null), null);
		return file;
	}

	@Test
	void transcodesAFileReadBack() throws Exception {
		// Each pair is source syntax then target: JPEG lossless to big endian, native to JPEG
		// lossless, and ORIGINAL, which keeps JPEG lossless.
		String[][] jobs = { { JPEG_LOSSLESS_SV1, EXPLICIT_BE }, { EXPLICIT_LE, JPEG_LOSSLESS }, { JPEG_LOSSLESS, "ORIGINAL" } };
		for (String[] job : jobs) {
			File source = write("source.dcm", image("rgb"), job[0]);
			DicomMetadata md = reader(source).getDicomMetadata();
			// A data set read from a file can be re-encoded in each native syntax, but not in
			// JPEG-LS.
			assertTrue(md.getDataSet().canBeEncodedWith(EXPLICIT_LE));
			assertTrue(md.getDataSet().canBeEncodedWith(IMPLICIT_LE));
			assertTrue(md.getDataSet().canBeEncodedWith(EXPLICIT_BE));
			assertTrue(md.getDataSet().canBeEncodedWith(DEFLATED));
			assertFalse(md.getDataSet().canBeEncodedWith(JPEG_LS));
			File target = dir.resolve("target.dcm").toFile();
			DicomWriter writer = new DicomWriter();
			writer.setOutput(target);
			writer.setTransferSyntax(job[1]);
			writer.write(md);
			String expected = job[1].equals("ORIGINAL") ? job[0] : job[1];
			assertEquals(expected, writer.getLastTransferSyntax());
			DicomReader reader = reader(target);
			assertEquals(expected, reader.getTransferSyntax());
			// Transcoding keeps the SOP Instance UID.
			assertEquals(md.getSOPInstance(), reader.getDicomMetadata().getSOPInstance());
			assertEquals(0, maxDifference(image("rgb").getRaster(), reader.readRaster(0, null)));
		}
	}

	/** Metadata holding a 4x4 grey image encoded in the given syntax, kept as it is. */
	private DicomMetadata encoded(byte[] stream, String syntax, String photometric) throws Exception {
		DicomMetadata md = new DicomMetadata();
		DataSet ds = md.getDataSet();
		ds.set(0x00080016, SECONDARY_CAPTURE);
		// An 8-bit unsigned 4x4 image, with 3 samples per pixel only for RGB.
		ds.set(0x00280002, photometric.equals("RGB") ? 3 : 1);
		ds.set(0x00280004, photometric);
		ds.set(0x00280010, 4);
		ds.set(0x00280011, 4);
		ds.set(0x00280100, 8);
		ds.set(0x00280101, 8);
		ds.set(0x00280102, 7);
		ds.set(0x00280103, 0);
		// The stream is saved to a file in the temporary directory and handed to setPixelData with
		// its syntax.
		Path data = Files.write(dir.resolve(syntax + ".bin"), stream);
		md.setPixelData(ImageIO.createImageInputStream(data.toFile()), syntax, false);
		return md;
	}

	@Test
	void keepsEncodedPixelDataAsItIs() throws Exception {
		// a JPEG baseline stream labelled RGB, kept: the label stays
		BufferedImage rgb = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		ImageIO.write(rgb, "jpeg", jpeg);
		File file = dir.resolve("rgb.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.write(encoded(jpeg.toByteArray(), JPEG_BASELINE, "RGB"));
		assertEquals(JPEG_BASELINE, writer.getLastTransferSyntax());
		assertEquals("RGB", reader(file).getDicomMetadata().getDataSet().getString(0x00280004));

		// JPEG-LS cannot be decoded here: ORIGINAL is chosen over explicit little endian
		DicomMetadata md = encoded(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 }, JPEG_LS, "MONOCHROME2");
		// The bytes are only a start and an end marker, so they cannot be decoded for re-encoding
		// in explicit little endian.
		assertFalse(md.getDataSet().canBeEncodedWith(EXPLICIT_LE));
		// Syntaxes are tried in order and the first that fits the data set is used.
		writer.setTransferSyntaxes(new String[] { EXPLICIT_LE, "ORIGINAL" });
		writer.write(md);
		assertEquals(JPEG_LS, writer.getLastTransferSyntax());
		assertEquals(JPEG_LS, reader(file).getTransferSyntax());
	}

	@Test
	void rewritesCodeExtensionCharacterSets() throws Exception {
		// Two values with code extensions; in the second pair the first value is empty, which
		// stands for the default repertoire.
		for (String[] charsets : new String[][] { { "ISO 2022 IR 6", "ISO 2022 IR 87" }, { "", "ISO 2022 IR 87" } }) {
			DicomMetadata md = new DicomMetadata();
			md.getDataSet().set(0x00080005, charsets);
			md.getDataSet().set(0x00100010, "Doe^John");
			File file = dir.resolve("charsets.dcm").toFile();
			DicomWriter writer = new DicomWriter();
			writer.setOutput(file);
			writer.write(md);
			DicomMetadata back = reader(file).getDicomMetadata();
			// Both values must come back as written, the empty first one included.
			assertArrayEquals(charsets, back.getDataSet().getStrings(0x00080005));
			File again = dir.resolve("again.dcm").toFile();
			writer.setOutput(again);
			writer.write(back);
			// The rewritten file must still decode the family name component.
			assertEquals("Doe", reader(again).getDicomMetadata().getDataSet().getPersonName(0x00100010).get(0)[0]);
		}
	}

	@Test
	void labelsAPaletteImageWrittenAsJpegBaselineAsYcbcr() throws Exception {
		// A two-entry palette: black and magenta.
		byte[] red = { 0, (byte) 255 }, green = { 0, 0 }, blue = { 0, (byte) 255 };
		BufferedImage palette = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 2, red, green, blue));
		DicomReader reader = reader(write("palette.dcm", palette, JPEG_BASELINE));
		// Baseline JPEG stores colour as YCbCr, so the palette image is labelled YBR_FULL_422.
		assertEquals("YBR_FULL_422", reader.getDicomMetadata().getDataSet().getString(0x00280004));
	}
}
