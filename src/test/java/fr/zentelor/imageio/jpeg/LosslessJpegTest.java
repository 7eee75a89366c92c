/*
 * Tests a lossless JPEG reader and writer through the Image I/O registry. The `write` and `read`
 * helpers encode an image or raster into a byte array with a chosen predictor and band
 * interleaving, then decode it back as a raster. `assertSamplesEqual` compares the two band by
 * band. The licence flag is switched on before and after all tests, and one test switches it off
 * for a while. Other tests check which reader is picked for lossless and baseline streams,
 * provider ordering, signed 16-bit samples, and a patched point transform combined with source
 * band selection.
 */
package fr.zentelor.imageio.jpeg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class LosslessJpegTest {

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	@AfterAll
	static void done() {
		TestLicence.set(true);
	}

	/** An image of the given type filled with a gradient plus noise, so every predictor has work. */
	private static BufferedImage image(int type, int max) {
		// The 37 by 23 size is odd in both directions, so no row or column count is a power of
		// two.
		BufferedImage image = new BufferedImage(37, 23, type);
		WritableRaster r = image.getRaster();
		// Seeding with the image type makes each image reproducible from run to run.
		Random random = new Random(type);
		for (int y = 0; y < r.getHeight(); y++)
			for (int x = 0; x < r.getWidth(); x++)
				for (int b = 0; b < r.getNumBands(); b++)
					r.setSample(x, y, b, ((x * 97 + y * 31 + b * 50) * ((max >> 8) + 1) + random.nextInt(16)) % (max + 1));
		return image;
	}

	private static byte[] write(Object image, int predictor, boolean interleaved) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg-lossless").next();
		JPEGLosslessWriteParam param = (JPEGLosslessWriteParam) writer.getDefaultWriteParam();
		// A predictor of 0 stands for the writer's defaults: the param is left untouched, null is
		// passed to write, and the interleaved flag is ignored.
		if (predictor > 0) {
			param.setPredictor(predictor);
			param.setBandsInterleaved(interleaved);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			// Both rasters and buffered images are accepted; a raster is wrapped without a colour
			// model.
			IIOImage iio = image instanceof Raster ? new IIOImage((Raster) image, null, null)
			        : new IIOImage((BufferedImage) image, null, null);
			writer.write(null, iio, predictor > 0 ? param : null);
		}
		writer.dispose();
		return bytes.toByteArray();
	}

	/**
	 * The first registered reader for the format name is used, and image index 0 is read.
	 */
	private static Raster read(byte[] data, ImageReadParam param) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg-lossless").next();
		reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
		return reader.readRaster(0, param);
	}

	/**
	 * Only the expected samples are masked. With 0xFFFF, a signed short such as -5 becomes 65531,
	 * so it can be compared with the decoded values as an unsigned 16-bit sample.
	 */
	private static void assertSamplesEqual(Raster expected, Raster actual, int mask) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int b = 0; b < expected.getNumBands(); b++) {
			int[] e = expected.getSamples(0, 0, expected.getWidth(), expected.getHeight(), b, (int[]) null);
			int[] a = actual.getSamples(0, 0, actual.getWidth(), actual.getHeight(), b, (int[]) null);
			for (int i = 0; i < e.length; i++)
				e[i] &= mask;
			assertArrayEquals(e, a, "band " + b);
		}
	}

	@Test
	void roundTripsGreyAndRgbWithEveryParameterSetting() throws IOException {
		BufferedImage[] images = { image(BufferedImage.TYPE_BYTE_GRAY, 255),
		        image(BufferedImage.TYPE_USHORT_GRAY, 65535), image(BufferedImage.TYPE_3BYTE_BGR, 255) };
		for (BufferedImage image : images) {
			// default param, then predictor 6 interleaved and predictor 4 one scan per band
			assertSamplesEqual(image.getRaster(), read(write(image, 0, true), null), 0xFFFF);
			assertSamplesEqual(image.getRaster(), read(write(image, 6, true), null), 0xFFFF);
			assertSamplesEqual(image.getRaster(), read(write(image, 4, false), null), 0xFFFF);
		}
		BufferedImage rgb = images[2];
		// Decoding through ImageIO.read exercises the full image path rather than readRaster, here
		// with predictor 7 and one scan per band.
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(write(rgb, 7, false)));
		assertEquals(rgb.getRGB(5, 7), back.getRGB(5, 7));
	}

	@Test
	void imageIoPicksTheLosslessReaderOnlyForLosslessStreams(@TempDir Path dir) throws IOException {
		BufferedImage grey = image(BufferedImage.TYPE_BYTE_GRAY, 255);
		File lossless = dir.resolve("lossless.jpg").toFile();
		Files.write(lossless.toPath(), write(grey, 0, true));
		try (ImageInputStream in = ImageIO.createImageInputStream(lossless)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			// The lossless reader must come first among the readers ImageIO offers for this
			// stream.
			assertInstanceOf(JpegImageReader.class, readers.next());
		}
		assertSamplesEqual(grey.getRaster(), ImageIO.read(lossless).getRaster(), 0xFF);

		ByteArrayOutputStream baseline = new ByteArrayOutputStream();
		ImageIO.write(grey, "jpeg", baseline);
		try (ImageInputStream in = new MemoryCacheImageInputStream(
		        new ByteArrayInputStream(baseline.toByteArray()))) {
			// Probing a baseline stream must return false and leave the stream position at 0, so
			// the next reader still starts from the beginning.
			assertFalse(new JPEGLosslessReaderSpi().canDecodeInput(in));
			assertEquals(0, in.getStreamPosition());
		}
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(baseline.toByteArray()));
		assertNotNull(decoded);
		assertEquals(grey.getWidth(), decoded.getWidth());
	}

	@Test
	void aJpegFormatProviderIsOrderedBeforeTheOtherJpegReaders() {
		// The registry holds only the ImageReaderSpi category, so no other providers interfere
		// with the ordering under test.
		ServiceRegistry registry = new ServiceRegistry(List.<Class<?>>of(ImageReaderSpi.class).iterator());
		ImageReaderSpi png = ImageIO.getImageReadersByFormatName("png").next().getOriginatingProvider();
		ImageReaderSpi jpeg = ImageIO.getImageReadersByFormatName("jpeg").next().getOriginatingProvider();
		registry.registerServiceProvider(png, ImageReaderSpi.class);
		registry.registerServiceProvider(jpeg, ImageReaderSpi.class);
		// jpeg comes after png, so the new provider meets itself before it meets jpeg.
		registry.setOrdering(ImageReaderSpi.class, png, jpeg);
		// An anonymous subclass named "jpeg" takes the place of a real provider; its decode and
		// create methods do nothing.
		JpegReaderSpi spi = new JpegReaderSpi() {
			{
				names = new String[] { "jpeg" };
			}

			public boolean canDecodeInput(Object source) {
				return false;
			}

			public ImageReader createReaderInstance(Object extension) {
				return null;
			}

			public String getDescription(Locale locale) {
				return "jpeg";
			}
		};
		registry.registerServiceProvider(spi, ImageReaderSpi.class);
		// unsetOrdering returns true only if an ordering from spi to jpeg was already set, so
		// registration itself must have placed spi before the existing jpeg provider.
		assertTrue(registry.unsetOrdering(ImageReaderSpi.class, spi, jpeg));
	}

	@Test
	void readerAndWriterRefuseWithoutLicence() {
		// The finally block restores the licence even when an assertion fails, so later tests are
		// unaffected.
		TestLicence.set(false);
		try {
			Error e = assertThrows(Error.class, () -> new JPEGLosslessReaderSpi().createReaderInstance());
			assertEquals("Invalid Licence Key", e.getMessage());
			assertThrows(Error.class, () -> new JPEGLosslessWriterSpi().createWriterInstance());
		} finally {
			TestLicence.set(true);
		}
	}

	@Test
	void signedSamplesRoundTripWithEveryPredictor() throws IOException {
		WritableRaster raster = Raster.createWritableRaster(
		        new PixelInterleavedSampleModel(DataBuffer.TYPE_SHORT, 19, 11, 1, 19, new int[] { 0 }), null);
		Random random = new Random(3);
		for (int y = 0; y < raster.getHeight(); y++)
			for (int x = 0; x < raster.getWidth(); x++)
				raster.setSample(x, y, 0, random.nextInt(4000) - 2000);
		for (int predictor = 1; predictor <= 7; predictor++)
			assertSamplesEqual(raster, read(write(raster, predictor, true), null), 0xFFFF);
	}

	@Test
	void pointTransformWithASourceBandLeftOut() throws IOException {
		// A max of 127 keeps the samples within 7 bits, so they still fit in a byte after the
		// shift.
		BufferedImage rgb = image(BufferedImage.TYPE_3BYTE_BGR, 127);
		byte[] data = write(rgb, 1, true);
		// Sets Al = 1 in the SOS, so the reader shifts the decoded samples after the scan.
		for (int i = 0; i < data.length - 1; i++) {
			if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xDA) {
				// The segment length counts its own two bytes, so the segment occupies data[i+2]
				// to data[i+2+length-1]. For three components the length is 12, so the last byte
				// is at i+13. Only the first SOS is patched.
				int length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
				data[i + 2 + length - 1] = 1;
				break;
			}
		}
		ImageReadParam param = new ImageReadParam();
		// Only source band 2 is decoded, and its samples must match band 2 of the full decode.
		param.setSourceBands(new int[] { 2 });
		Raster band = read(data, param);
		Raster all = read(data, null);
		assertEquals(1, band.getNumBands());
		assertArrayEquals(all.getSamples(0, 0, 37, 23, 2, (int[]) null),
		        band.getSamples(0, 0, 37, 23, 0, (int[]) null));
		// After the shift, the lowest bit of every sample is 0; one pixel is checked.
		assertEquals(0, all.getSample(4, 5, 2) & 1);
	}
}
