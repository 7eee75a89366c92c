/*
 * Checks two static plug-in settings: the specific character set that written files declare, and
 * the SOP classes that the storage SCP accepts. Each test restores the setting it changes.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class PluginTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/** Writes a data set with a patient name under the current plug-in settings; returns it read back. */
	private DataSet writeAndRead() throws Exception {
		DicomMetadata md = new DicomMetadata();
		// The umlauts need a character set beyond ASCII, so the name read back shows that the set
		// took effect.
		md.getDataSet().set(0x00100010, "M\u00fcller^J\u00f6rg");
		File file = dir.resolve("charset.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.write(md);
		DicomReader reader = new DicomReader();
		reader.setInput(file);
		return reader.getDicomMetadata().getDataSet();
	}

	@Test
	void writtenFilesCarryTheSpecificCharacterSet() throws Exception {
		try {
			Plugin.setSpecificCharacterSet("ISO_IR 192");
			DataSet ds = writeAndRead();
			assertEquals("ISO_IR 192", ds.getString(0x00080005));
			assertEquals("M\u00fcller", ds.getPersonName(0x00100010).get(0)[0]);
			// a Java name stands for its plain DICOM term
			Plugin.setSpecificCharacterSet("ISO-8859-1");
			assertEquals("ISO_IR 100", writeAndRead().getString(0x00080005));
			Plugin.setSpecificCharacterSet("ISO-8859-2");
			assertEquals("ISO_IR 101", writeAndRead().getString(0x00080005));
			// An unknown Java name, an unknown DICOM term and a real Java charset with no DICOM
			// term each throw UnsupportedEncodingException.
			for (String unknown : new String[] { "NO-SUCH-CHARSET", "ISO_IR 999", "KOI8-R" })
				assertThrows(UnsupportedEncodingException.class, () -> Plugin.setSpecificCharacterSet(unknown), unknown);
		} finally {
			// Puts back ISO_IR 100 even when an assert fails, so the other tests write with it.
			Plugin.setSpecificCharacterSet("ISO_IR 100");
		}
	}

	@Test
	void storageScpAcceptsTheSupportedSopClasses() throws Exception {
		int port;
		// Port 0 makes the system choose a free port, and the socket is closed before the SCP uses
		// that port; the SCP is only queried, never started.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		StorageSCP scp = new StorageSCP(port);
		String uid = "1.2.826.0.1.3680043.9.9999.1";
		assertTrue(scp.acceptsSopClass("1.2.840.10008.5.1.4.1.1.7"));
		assertFalse(scp.acceptsSopClass(uid));
		// The same SCP instance sees the class once Plugin adds it and loses it once Plugin
		// removes it, so acceptance follows Plugin's list at call time.
		Plugin.addSupportedSOPClass(uid, "Test Storage", true);
		assertTrue(scp.acceptsSopClass(uid));
		Plugin.removeSupportedSOPClass(uid);
		assertFalse(scp.acceptsSopClass(uid));
	}
}
