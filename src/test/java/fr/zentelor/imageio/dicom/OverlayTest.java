/*
 * Writes images with overlays through DicomWriter and reads them back through DicomReader. It
 * checks overlay bits taken from the high bits of pixel data, as well as overlay planes stored as
 * their own elements, both single-frame and multi-frame. It reuses DicomReaderTest's image, raster
 * and samples helpers. It also adds and removes overlays on a data set already read from a file.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.IIOImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class OverlayTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/** A 0/1 overlay raster of the given size. */
	private static WritableRaster bits(int width, int height, int seed) {
		// A sample is 1 when (x*3 + y*5 + seed) % 7 < 3: with seed 0, (0,0) gives 0 and so 1,
		// while (1,0) gives 3 and so 0; each seed shifts the pattern, so rasters with different
		// seeds differ.
		WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 1, null);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				r.setSample(x, y, 0, (x * 3 + y * 5 + seed) % 7 < 3 ? 1 : 0);
		return r;
	}

	private static void assertPixels(Raster expected, BufferedImage actual) {
		assertArrayEquals(DicomReaderTest.samples(expected), DicomReaderTest.samples(actual.getRaster()));
	}

	private DataSet writeAndRead(DicomMetadata md, Raster pixels) throws IOException {
		File f = dir.resolve("overlay.dcm").toFile();
		DicomWriter w = new DicomWriter();
		w.setOutput(f);
		w.write(md, new IIOImage(pixels, null, null), null);
		DicomReader reader = new DicomReader();
		reader.setInput(f);
		return reader.getDicomMetadata().getDataSet();
	}

	@Test
	void readsOverlaysEmbeddedInHighBits() throws IOException {
		DicomMetadata md = DicomReaderTest.image(2, 4, 16, 12, 0, "MONOCHROME2");
		DataSet ds = md.getDataSet();
		// Overlay group 6000 gets 2 rows, 4 columns, type G, origin (1,1), 16 bits allocated and
		// bit position 12, so each overlay bit is bit 12 of a stored pixel.
		ds.set(0x60000010, 2);
		ds.set(0x60000011, 4);
		ds.set(0x60000040, "G");
		ds.set(0x60000050, new int[] { 1, 1 });
		ds.set(0x60000100, 16);
		ds.set(0x60000102, 12);
		// Bit 12 (0x1000) is set in 0x1000, 0x1001, 0xF123 and 0x3ABC but not in 0x0FFF, 5, 0x8005
		// or 0x4000, which gives the expected 1,1,0,1,0,0,0,1.
		DataSet read = writeAndRead(md, DicomReaderTest.raster(DataBuffer.TYPE_USHORT, 4, 2,
				0x1000, 0x1001, 0x0FFF, 0xF123, 5, 0x8005, 0x4000, 0x3ABC));
		assertEquals(1, read.getNumOverlays());
		Overlay o = read.getOverlay(0);
		// The stored origin (1,1) comes back as (0,0), so bounds are zero-based.
		assertEquals(new Rectangle(0, 0, 4, 2), o.getBounds());
		BufferedImage image = o.getImageForFrame(0);
		assertArrayEquals(new int[] { 1, 1, 0, 1, 0, 0, 0, 1 }, DicomReaderTest.samples(image.getRaster()));
		// Pixel (2,0) holds 0x0FFF, whose bit 12 is clear.
		assertEquals(0, image.getRGB(2, 0) >>> 24); // 0 is transparent
	}

	@Test
	void writesAndReadsOverlayPlanes() throws IOException {
		DicomMetadata md = DicomReaderTest.image(12, 12, 8, 8, 0, "MONOCHROME2");
		DataSet ds = md.getDataSet();
		SingleframeOverlay single = new SingleframeOverlay(Overlay.TYPE_GRAPHICS, 1, 2);
		// A 12-bit row is not a whole number of bytes, so the 144 bits must be packed across row
		// ends.
		single.addRaster(bits(12, 12, 0)); // 144 bits: rows are not byte aligned
		ds.add(single);
		MultiframeOverlay multi = new MultiframeOverlay(Overlay.TYPE_ROI, 0, 0, 0);
		multi.addRaster(bits(5, 3, 1));
		multi.addRaster(bits(5, 3, 2));
		ds.add(multi);
		// The pixel data is all zeros, so the overlays read back cannot come from high bits.
		DataSet read = writeAndRead(md, DicomReaderTest.raster(DataBuffer.TYPE_BYTE, 12, 12, new int[144]));

		Overlay[] overlays = read.getOverlays();
		assertEquals(2, overlays.length);
		assertInstanceOf(SingleframeOverlay.class, overlays[0]);
		assertEquals(new Rectangle(1, 2, 12, 12), overlays[0].getBounds());
		assertPixels(bits(12, 12, 0), overlays[0].getImageForFrame(0));
		// A single-frame overlay gives the same image for any frame number, here frame 5.
		assertPixels(bits(12, 12, 0), overlays[0].getImageForFrame(5));
		MultiframeOverlay frames = assertInstanceOf(MultiframeOverlay.class, overlays[1]);
		assertEquals(0, frames.getFrameOrigin());
		assertPixels(bits(5, 3, 1), frames.getImageForFrame(0));
		assertPixels(bits(5, 3, 2), frames.getImageForFrame(1));
		// Only two rasters were added, so there is no frame 2.
		assertNull(frames.getImageForFrame(2));

		// Added to a data set read from a file, readable at once; then removed
		SingleframeOverlay added = new SingleframeOverlay(Overlay.TYPE_GRAPHICS, 0, 0);
		added.addRaster(bits(3, 2, 4));
		read.add(added);
		assertEquals(3, read.getOverlays().length);
		assertPixels(bits(3, 2, 4), read.getOverlay(2).getImageForFrame(0));
		// Removing index 0 moves the ROI overlay to the front, and the rows element of group 6000
		// is no longer in the data set.
		read.removeOverlay(0);
		assertEquals(2, read.getNumOverlays());
		assertEquals(Overlay.TYPE_ROI, read.getOverlay(0).getType());
		assertFalse(read.has(0x60000010));
	}
}
