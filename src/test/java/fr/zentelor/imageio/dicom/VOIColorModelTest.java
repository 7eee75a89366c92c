/*
 * Checks the VOI colour models that turn stored pixel values into 12-bit P-values and then into
 * RGB: windows against the PS3.3 formulas, lookup tables, default scaling, presentation settings
 * read from written files, pseudo-colour and alpha, and GSDF display calibration against the
 * PS3.14 JND curve. Most tests write a DicomMetadata and a raster with DicomWriter into the
 * temporary directory, read the file back through ImageIO or DicomReader, and compare P-values or
 * RGB values pixel by pixel. The GSDF tests change Plugin settings shared by the whole process, so
 * they leave GSDF enabled on the 0.2 to 80 range when they finish.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleUnaryOperator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class VOIColorModelTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/** The 12-bit P-value component of a pixel. */
	private static int component(ColorModel cm, Object pixel) {
		// Takes the first component of a data-element pixel, for models fed arrays such as float
		// or double samples.
		return cm.getComponents(pixel, null, 0)[0];
	}

	private static int component(ColorModel cm, int pixel) {
		// Same for an int pixel, used when the test passes the stored value directly.
		return cm.getComponents(pixel, null, 0)[0];
	}

	@Test
	void windowFunctionsFollowPs33() {
		double c = 100, w = 50;
		// PS3.3 C.11.2.1.2.1, C.11.2.1.3.1 and C.11.2.1.3.2, output range 0..1
		DoubleUnaryOperator linear = x -> x <= c - .5 - (w - 1) / 2 ? 0
				: x > c - .5 + (w - 1) / 2 ? 1 : (x - (c - .5)) / (w - 1) + .5;
		// The exact form runs from 75 to 125, so 76 gives (76 - 100) / 50 + .5 = 0.02, or 82 once
		// scaled.
		DoubleUnaryOperator exact = x -> x <= c - w / 2 ? 0 : x > c + w / 2 ? 1 : (x - c) / w + .5;
		// At the centre the sigmoid is exactly 0.5, which rounds to 2048 of 4095.
		DoubleUnaryOperator sigmoid = x -> 1 / (1 + Math.exp(-4 * (x - c) / w));
		Presentation p = Presentation.MONOCHROME2;
		DicomColorSpace.SingleComponent gray = DicomColorSpace.getGray();
		ColorModel[] models = { new VOIWindowLinearColorModel(DataBuffer.TYPE_SHORT, true, 16, c, w, p, gray, null),
				new VOIWindowLinearExactColorModel(DataBuffer.TYPE_SHORT, true, 16, c, w, p, gray, null),
				new VOIWindowSigmoidColorModel(DataBuffer.TYPE_SHORT, true, 16, c, w, p, gray, null) };
		DoubleUnaryOperator[] functions = { linear, exact, sigmoid };
		for (int m = 0; m < 3; m++)
			for (int x : new int[] { -20, 50, 75, 76, 90, 100, 110, 124, 125, 126, 150 })
				assertEquals(Math.round(functions[m].applyAsDouble(x) * 4095), component(models[m], x),
						models[m].getClass().getSimpleName() + " at " + x);

		// The float and double models are checked at fractional inputs that integer samples cannot
		// hold.
		ColorModel exactFloat = new VOIWindowLinearExactColorModelFloat(c, w);
		ColorModel sigmoidDouble = new VOIWindowSigmoidColorModelDouble(c, w, p, gray, null);
		for (double x : new double[] { 60.5, 80.25, 100, 112.5, 140 }) {
			assertEquals(Math.round(exact.applyAsDouble(x) * 4095), component(exactFloat, new float[] { (float) x }));
			assertEquals(Math.round(sigmoid.applyAsDouble(x) * 4095), component(sigmoidDouble, new double[] { x }));
		}
	}

	@Test
	void lutDefaultPresentationAndPseudoColour() throws IOException {
		// Entries start at stored value 10: 3 lies below and clamps to the first entry, 11 reads
		// entry 1, and 99 lies past the end and gives the last entry.
		VOILUTColorModel lut = new VOILUTColorModel(DataBuffer.TYPE_USHORT, 12, 10, new short[] { 0, 1000, 4095 });
		assertEquals(0, component(lut, 3));
		assertEquals(1000, component(lut, 11));
		assertEquals(4095, component(lut, 99));
		VOIDefaultColorModel signed = new VOIDefaultColorModel(DataBuffer.TYPE_SHORT, true, 12);
		// For signed 12-bit data the range -2048 to 2047 is shifted up by 2048 onto 0 to 4095.
		assertEquals(0, component(signed, -2048));
		assertEquals(2048, component(signed, 0));
		assertEquals(4095, component(signed, 2047));

		// Presentation read from the file: MONOCHROME1, the INVERSE shape, a Presentation LUT
		DataSet plut = new DataSet();
		plut.set(0x00283002, new int[] { 4, 0, 12 });
		plut.set(0x00283006, new short[] { 4095, 0, 2000, 1000 });
		// MONOCHROME1 and INVERSE both flip the scaled value: 64 scales to 64 * 4095 / 255, about
		// 1028, and 4095 - 1028 = 3067; the Presentation LUT instead gives each of the four pixels
		// its own entry, in order.
		int[][] expected = { { 4095, 3067, 2039, 0 }, { 4095, 3067, 2039, 0 }, { 4095, 0, 2000, 1000 } };
		for (int i = 0; i < 3; i++) {
			DicomMetadata md = DicomReaderTest.image(1, 4, 8, 8, 0, i == 0 ? "MONOCHROME1" : "MONOCHROME2");
			if (i == 1)
				md.getDataSet().set(0x20500020, "INVERSE");
			if (i == 2)
				md.getDataSet().set(0x20500010, List.of(plut));
			File f = dir.resolve("p" + i + ".dcm").toFile();
			DicomWriter w = new DicomWriter();
			w.setOutput(f);
			w.write(md, new IIOImage(DicomReaderTest.raster(DataBuffer.TYPE_BYTE, 4, 1, 0, 64, 128, 255), null, null), null);
			BufferedImage bi = ImageIO.read(f);
			for (int x = 0; x < 4; x++)
				assertEquals(expected[i][x], component(bi.getColorModel(), bi.getRaster().getDataElements(x, 0, null)));
		}

		// Views of a file with two windows and a VOI LUT
		DicomMetadata md = DicomReaderTest.image(1, 4, 8, 8, 0, "MONOCHROME2");
		// Two windows, centre 128 with width 256 and centre 10 with width 20; the first is the one
		// that read applies by default.
		md.getDataSet().set(0x00281050, new double[] { 128, 10 });
		md.getDataSet().set(0x00281051, new double[] { 256, 20 });
		DataSet table = new DataSet();
		table.set(0x00283002, new int[] { 2, 0, 8 });
		table.set(0x00283006, new short[] { 255, 0 });
		md.getDataSet().set(0x00283010, List.of(table));
		File f = dir.resolve("views.dcm").toFile();
		DicomWriter w = new DicomWriter();
		w.setOutput(f);
		w.write(md, new IIOImage(DicomReaderTest.raster(DataBuffer.TYPE_BYTE, 4, 1, 0, 1, 20, 255), null, null), null);
		DicomReader reader = new DicomReader();
		reader.setInput(f);
		DicomMetadata read = reader.getDicomMetadata();
		assertEquals(2, read.getNumVOIViews(0, VOILUTType.WINDOW));
		assertEquals(1, read.getNumVOIViews(0, VOILUTType.TABLE));
		BufferedImage bi = reader.read(0);
		assertEquals(128, ((VOIWindowColorModel) bi.getColorModel()).getCenter());
		BufferedImage narrow = read.changeVOIView(bi, 0, VOILUTType.WINDOW, 1);
		// Changing the view replaces only the colour model; the raster is shared.
		assertSame(bi.getRaster(), narrow.getRaster());
		// Pixel 2 holds 20, past the top of the narrow window.
		assertEquals(0xFFFFFFFF, narrow.getRGB(2, 0)); // 20 is above 10 +/- 10
		BufferedImage inverted = read.changeVOIView(bi, 0, VOILUTType.TABLE, 0);
		// The table maps 0 to 255 and 1 to 0, so pixel 0 turns white and pixel 1 black.
		assertEquals(0xFFFFFFFF, inverted.getRGB(0, 0));
		assertEquals(0xFF000000, inverted.getRGB(1, 0));

		// Pseudo-colour and alpha on the same window
		VOIWindowLinearExactColorModel grey = new VOIWindowLinearExactColorModel(DataBuffer.TYPE_USHORT, false, 16, 50, 100,
				Presentation.MONOCHROME2, DicomColorSpace.getGray(), null);
		VOIWindowLinearExactColorModel pseudo = grey.color(
				new DicomColorSpace.SingleComponent(new int[] { 0xFF0000, 0x00FF00, 0x0000FF }), AlphaGenerator.P_VALUES);
		assertEquals(0x00FF0000, pseudo.getRGB(0));
		assertEquals(0x8000FF00, pseudo.getRGB(50));
		assertEquals(0xFF0000FF, pseudo.getRGB(100));
		// A constant alpha of .5 becomes 0x80 on the white at the top of the window.
		assertEquals(0x80FFFFFF, grey.color(null, new AlphaGenerator.Constant(.5f)).getRGB(100));
		// 1 - p at value 0 gives full opacity on black.
		assertEquals(0xFF000000, grey.color(null, new AlphaGenerator.FromPValue(p -> 1 - p)).getRGB(0));
	}

	/** JND index of a luminance (PS3.14 A.1). */
	private static double jnd(double luminance) {
		double[] k = { 71.498068, 94.593053, 41.912053, 9.8247004, 0.28175407, -1.1878455, -0.18014349, 0.14710899,
				-0.017046845 };
		// Sums the coefficients times successive powers of the decimal logarithm of the luminance.
		double x = Math.log10(luminance), sum = 0, power = 1;
		for (double a : k) {
			sum += a * power;
			power *= x;
		}
		return sum;
	}

	@Test
	void gsdfFollowsPs314() {
		VOIDefaultColorModel cm = new VOIDefaultColorModel(DataBuffer.TYPE_BYTE, false, 8);
		WritableRaster r = DicomReaderTest.raster(DataBuffer.TYPE_BYTE, 3, 1, 0, 128, 255);
		BufferedImage bi = new BufferedImage(cm, r, false, null);
		DicomColorSpace.SingleComponent grey = DicomColorSpace.getGray();
		try {
			int defaultMid = bi.getRGB(1, 0);
			for (float[] range : new float[][] { { 1, 300 }, { 0.5f, 4000 } }) {
				// Enabling GSDF must move the mid grey, yet keep black and white at the two ends.
				Plugin.enableGSDF(range[0], range[1]);
				assertNotEquals(defaultMid, bi.getRGB(1, 0));
				assertEquals(0xFF000000, bi.getRGB(0, 0));
				assertEquals(0xFFFFFFFF, bi.getRGB(2, 0));
				// Equal P-value steps are equal steps of the JND index
				double j0 = jnd(range[0]), j1 = jnd(range[1]);
				// For every 15th P-value, the luminance taken from the Y of toCIEXYZ and scaled
				// into the range must land within 0.1 of the straight line between the two end JND
				// indices.
				for (int pv = 0; pv <= 4095; pv += 15) {
					double y = grey.toCIEXYZ(new float[] { pv / 4095f })[1];
					assertEquals(j0 + pv / 4095.0 * (j1 - j0), jnd(range[0] + y * (range[1] - range[0])), 0.1);
				}
			}
			Plugin.disableGSDF();
			// Without GSDF, 128 maps straight to grey 0x80.
			assertEquals(0xFF808080, bi.getRGB(1, 0));
		} finally {
			// Leaves GSDF on the 0.2 to 80 range that gsdfTablesAreCompleteWhilePublished also
			// publishes.
			Plugin.enableGSDF(0.2f, 80f);
		}
	}

	@Test
	void gsdfTablesAreCompleteWhilePublished() throws InterruptedException {
		DicomColorSpace.SingleComponent grey = DicomColorSpace.getGray();
		AtomicBoolean stop = new AtomicBoolean();
		AtomicInteger wrong = new AtomicInteger();
		// Reads white in a loop while the main thread republishes the tables; any other result
		// means a reader saw tables being filled.
		Thread painter = new Thread(() -> {
			while (!stop.get())
				if (grey.toRGB(1f) != 0xFFFFFF)
					wrong.incrementAndGet();
		});
		painter.start();
		try {
			// Stops after 50 republications or at the first wrong read, whichever comes first.
			for (int i = 0; i < 50 && wrong.get() == 0; i++)
				Plugin.enableGSDF(0.2f, 80f);
		} finally {
			stop.set(true);
			// Bounded join so that a stuck reader thread cannot hang the test.
			painter.join(5000);
		}
		assertEquals(0, wrong.get());
	}

	@Test
	void voiLutKeepsItsBitDepthWhenWritten() throws IOException {
		// 12-bit entries starting at 0; the raster holds 0, 1 and 2, one pixel per entry.
		VOILUTColorModel cm = new VOILUTColorModel(DataBuffer.TYPE_USHORT, 12, 0, new short[] { 0, 2048, 4095 });
		Raster r = DicomReaderTest.raster(DataBuffer.TYPE_USHORT, 3, 1, 0, 1, 2);
		DicomMetadata md = new DicomMetadata();
		md.setSOPClass("1.2.840.10008.5.1.4.1.1.7");
		File f = dir.resolve("lut.dcm").toFile();
		DicomWriter w = new DicomWriter();
		w.setOutput(f);
		w.write(md, new IIOImage(new BufferedImage(cm, (WritableRaster) r, false, null), null, null), null);
		BufferedImage bi = ImageIO.read(f);
		assertInstanceOf(VOILUTColorModel.class, bi.getColorModel());
		// Entry 1 keeps its 12-bit value 2048 after the round trip, and entry 2, at 4095, is full
		// white.
		assertEquals(2048, component(bi.getColorModel(), bi.getRaster().getDataElements(1, 0, null)));
		assertEquals(0xFFFFFFFF, bi.getRGB(2, 0));
	}

	@Test
	void packedEightBitVoiLutGivesTheSameGreysAsOneEntryPerWord() throws IOException {
		// Entries 0, 64, 128, 255 at 8 bits: one to a word, or two to a word low byte first
		short[][] data = { { 0, 64, 128, 255 }, { 0x4000, (short) 0xFF80 } };
		DicomMetadata md = DicomReaderTest.image(1, 4, 16, 12, 1, "MONOCHROME2");
		DataSet table = new DataSet();
		// Four entries of 8 bits, starting at stored value -2, so the pixels -2, -1, 0 and 1 each
		// pick one entry in turn.
		table.set(0x00283002, new int[] { 4, -2, 8 });
		md.getDataSet().set(0x00283010, List.of(table));
		BufferedImage[] images = new BufferedImage[3];
		for (int i = 0; i < 2; i++) {
			// The same table item is reused; each round replaces its data before writing.
			table.set(0x00283006, data[i]);
			File f = dir.resolve("packed" + i + ".dcm").toFile();
			DicomWriter w = new DicomWriter();
			w.setOutput(f);
			w.write(md, new IIOImage(DicomReaderTest.raster(DataBuffer.TYPE_SHORT, 4, 1, -2, -1, 0, 1), null, null), null);
			images[i] = ImageIO.read(f); // LUT Data read back as US values
		}
		// md still holds the packed words as written, so this view decodes them without the file
		// round trip.
		images[2] = md.changeVOIView(images[1], 0, VOILUTType.TABLE, 0); // packed words held as OW
		assertEquals(0xFF000000, images[0].getRGB(0, 0));
		assertEquals(0xFFFFFFFF, images[0].getRGB(3, 0));
		for (int x = 0; x < 4; x++) {
			assertEquals(images[0].getRGB(x, 0), images[1].getRGB(x, 0));
			assertEquals(images[0].getRGB(x, 0), images[2].getRGB(x, 0));
		}
	}
}
