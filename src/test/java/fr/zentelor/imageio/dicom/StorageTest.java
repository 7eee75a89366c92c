/*
 * Exercises C-STORE from a DicomWriter whose output is a PeerAE to a StorageSCP on the loopback
 * address, and the settings that steer what the two sides negotiate. send builds one fixed 8 by 6
 * 16-bit image and assertSentPixels checks a received object against the same formula, so each
 * test can verify pixels without keeping the sent image. The provider is used three ways: as a
 * queue drained with receiveObject, with a StorageSCPListener handed each object, and with a
 * ReceivedObjectListener whose return value accepts or refuses the object and which may set the
 * response status. LO, SC and freePort are shared with the other network tests.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.zentelor.imageio.TestLicence;

/** C-STORE through StorageSCP and DicomWriter to a PeerAE, on loopback. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StorageTest {

	static final InetAddress LO = InetAddress.getLoopbackAddress();
	static final String SC = "1.2.840.10008.5.1.4.1.1.7", CT = "1.2.840.10008.5.1.4.1.1.2";
	static final String EXPLICIT = "1.2.840.10008.1.2.1", IMPLICIT = "1.2.840.10008.1.2", JPEG_LOSSLESS = "1.2.840.10008.1.2.4.70";

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/**
	 * Binds an ephemeral port and releases it at once, returning only its number for a provider to
	 * bind afterwards.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static DicomWriter send(int port, String sopClass, String... syntaxes) throws IOException {
		// The writer calls as SCU and addresses the provider as SCP, the titles that the received
		// objects are checked against.
		return send(new PeerAE(LO, port, "SCU", "SCP"), sopClass, syntaxes);
	}

	/** Sends an 8x6 16-bit image of the given SOP class, offering the given syntaxes (none: the default). */
	static DicomWriter send(PeerAE peer, String sopClass, String... syntaxes) throws IOException {
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				image.getRaster().setSample(x, y, 0, x * 1000 + y);
		DicomMetadata md = new DicomMetadata();
		md.setSOPClass(sopClass);
		DicomWriter writer = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
		// An empty syntaxes array leaves the choice to the writer's default syntaxes.
		writer.setTransferSyntaxes(syntaxes);
		writer.setOutput(peer);
		writer.write(md, new IIOImage(image, null, null), null);
		// Returned so that callers can ask getLastTransferSyntax which syntax was actually used.
		return writer;
	}

	/** Reads the received image back through ImageIO and compares it with what send wrote. */
	static void assertSentPixels(DataSet received) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("dicom").next();
		reader.setInput(received);
		Raster r = reader.read(0).getRaster();
		assertEquals(8, r.getWidth());
		assertEquals(6, r.getHeight());
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				assertEquals(x * 1000 + y, r.getSample(x, y, 0));
	}

	@Test
	void receiveThroughQueueListenerAndObjectListener() throws Exception {
		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null);
		scp.start();
		try {
			send(port, SC);
			send(port, CT);
			// Both objects are already queued, and receiveObject hands them back in order, SC
			// first.
			ReceivedObject o = scp.receiveObject();
			// AE titles and UIDs each in their own slot
			assertEquals("SCU", o.getRemoteAE());
			assertEquals("SCP", o.getLocalAE());
			assertEquals(LO, o.getRemoteAddress());
			assertTrue(o.getRemotePort() > 0);
			assertEquals(SC, o.sopClass);
			assertEquals(o.getSOPInstance(), o.sopInstance);
			assertEquals(EXPLICIT, o.transferSyntax.uid);
			assertSentPixels(o);
			// The first object's data is no longer needed after the pixel check.
			o.discardData();
			assertEquals(CT, scp.receiveObject().sopClass);
		} finally {
			scp.stop();
		}

		BlockingQueue<ReceivedObject> heard = new LinkedBlockingQueue<>();
		int listened = freePort();
		scp = new StorageSCP(listened, LO, null, (StorageSCPListener) heard::add);
		scp.start();
		try {
			send(listened, SC);
			send(listened, CT);
			assertEquals(SC, heard.poll(5, TimeUnit.SECONDS).sopClass);
			assertEquals(CT, heard.poll(5, TimeUnit.SECONDS).sopClass);
		} finally {
			scp.stop();
		}

		// accepts SC and refuses CT: the association is aborted and the sender fails
		int choosing = freePort();
		// add always returns true on this unbounded queue, so every object is recorded and the
		// class check alone decides acceptance.
		scp = new StorageSCP(choosing, LO, null, (ReceivedObjectListener) (o, response) -> heard.add(o) && SC.equals(o.sopClass));
		scp.start();
		try {
			send(choosing, SC);
			// Refusing CT aborts the association, which the writer reports as an IOException.
			assertThrows(IOException.class, () -> send(choosing, CT));
			assertEquals(SC, heard.poll(5, TimeUnit.SECONDS).sopClass);
			// The refused object was still handed to the listener before the refusal.
			assertEquals(CT, heard.poll(5, TimeUnit.SECONDS).sopClass);
		} finally {
			scp.stop();
		}
	}

	@Test
	void settingsChangeWhatIsNegotiated() throws Exception {
		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null);
		scp.start();
		try {
			scp.setAcceptedSOPClasses(new String[] { CT });
			// With only CT accepted, SC is refused during negotiation and the writer reports
			// ServiceRefused.
			assertEquals("ServiceRefused", assertThrows(DicomException.class, () -> send(port, SC)).getMessage());
			send(port, CT);
			scp.setAcceptedSOPClasses(null);
			assertThrows(DicomException.class, () -> send(port, "1.2.3.4"));
			scp.setAcceptAllSOPClasses();
			send(port, "1.2.3.4");
			// the refused objects were not stored
			assertEquals(CT, scp.receiveObject().sopClass);
			assertEquals("1.2.3.4", scp.receiveObject().sopClass);

			scp.setPreferredTransferSyntaxes(new String[] { IMPLICIT });
			// The writer offers its default syntaxes and ends up with the provider's preferred
			// one.
			assertEquals(IMPLICIT, send(port, SC).getLastTransferSyntax());
			assertEquals(IMPLICIT, scp.receiveObject().transferSyntax.uid);
		} finally {
			scp.stop();
		}
	}

	@Test
	void sendTakesTheFirstSyntaxTheScpAcceptsAndReportsFailures() throws Exception {
		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null);
		scp.start();
		try {
			scp.setPreferredTransferSyntaxes(new String[] { EXPLICIT });
			// The offer lists JPEG lossless first, yet EXPLICIT is used, so the provider's
			// preference decides over the order offered.
			assertEquals(EXPLICIT, send(port, SC, JPEG_LOSSLESS, EXPLICIT).getLastTransferSyntax());
			assertSentPixels(scp.receiveObject());
			scp.setPreferredTransferSyntaxes(new String[] { JPEG_LOSSLESS });
			assertEquals(JPEG_LOSSLESS, send(port, SC, EXPLICIT, JPEG_LOSSLESS).getLastTransferSyntax());
			ReceivedObject o = scp.receiveObject();
			assertEquals(JPEG_LOSSLESS, o.transferSyntax.uid);
			// Lossless compression must give back every sample of the formula exactly.
			assertSentPixels(o);
		} finally {
			scp.stop();
		}

		int failing = freePort();
		scp = new StorageSCP(failing, LO, null, (ReceivedObjectListener) (o, response) -> {
			// Accepting the object while setting a failure status makes the store fail on the
			// sender's side after negotiation succeeded.
			response.set(0x0900, 0xA700); // out of resources
			return true;
		});
		scp.start();
		try {
			DicomException e = assertThrows(DicomException.class, () -> send(failing, SC));
			assertEquals("ServiceError", e.getMessage());
			assertTrue(e.getDetails().contains("0xA700"), e.getDetails());
		} finally {
			scp.stop();
		}
	}

	@Test
	void rawValuesObjectIsForwardedWithItsUids() throws Exception {
		int port = freePort(), next = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null), forwarded = new StorageSCP(next, LO, null);
		// With raw values on, the received object is passed on through DicomReader and DicomWriter
		// to the second provider.
		scp.setRawValues(true);
		scp.start();
		forwarded.start();
		try {
			send(port, SC);
			ReceivedObject o = scp.receiveObject();
			DicomReader reader = new DicomReader();
			reader.setInput(o);
			DicomWriter writer = new DicomWriter();
			writer.setOutput(new PeerAE(LO, next, "SCU", "NEXT"));
			writer.write(reader.getDicomMetadata());
			ReceivedObject f = forwarded.receiveObject();
			assertEquals(SC, f.getSOPClass());
			// The forwarded copy keeps the SOP instance UID of the first transfer.
			assertEquals(o.sopInstance, f.getSOPInstance());
			assertSentPixels(f);
		} finally {
			scp.stop();
			forwarded.stop();
		}
	}

	@Test
	void storageScpNeedsTheLicence() throws IOException {
		int port = freePort();
		TestLicence.set(false);
		try {
			// Construction alone must fail while the licence is off; the finally turns it back on
			// for the other tests.
			assertThrows(Error.class, () -> new StorageSCP(port));
		} finally {
			TestLicence.set(true);
		}
	}
}
