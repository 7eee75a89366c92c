/*
 * Builds small DICOM images in a temporary folder, gathers them into a file set and writes its
 * DICOMDIR. It then checks that reading the DICOMDIR back gives the same patient, study, series
 * and image tree in insertion order, with each image record pointing at an existing file. One test
 * also cuts the SOP class element out of the DICOMDIR bytes and reads both forms, writing each
 * back. The other marks records as not in use and checks that they vanish on read and stay gone
 * after a rewrite.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class FileSetTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/**
	 * Each image is a 4x4 8-bit gray picture whose data set holds the SOP class, patient ID and
	 * name, and the study and series UIDs that the file set groups records by. Parent folders are
	 * created first because the path may name a subfolder.
	 */
	private File image(String path, String patient, String study, String series) throws Exception {
		File file = dir.resolve(path).toFile();
		file.getParentFile().mkdirs();
		DicomMetadata md = new DicomMetadata();
		DataSet ds = md.getDataSet();
		ds.set(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
		ds.set(0x00100020, patient);
		ds.set(0x00100010, patient + "^Test");
		ds.set(0x0020000D, study);
		ds.set(0x0020000E, series);
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.write(md, new IIOImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
		return file;
	}

	/** The "type:key" of each record, depth first, with referenced files checked to exist. */
	private void walk(FileSet.Directory directory, List<String> out) {
		for (FileSet.Record record : directory) {
			String type = record.getType();
			DataSet ds = record.getDataSet();
			// The key depends on the record level: patient ID, study UID, series UID, and for
			// images (0004,1511), which the expected list compares to each file's SOP instance
			// UID.
			int key = type.equals("PATIENT") ? 0x00100020 : type.equals("STUDY") ? 0x0020000D : type.equals("SERIES") ? 0x0020000E : 0x00041511;
			out.add(type + ":" + ds.getString(key));
			if (type.equals("IMAGE")) {
				assertTrue(record.getFile().isFile(), record.getFile().toString());
				assertEquals("1.2.840.10008.5.1.4.1.1.7", record.getSOPClass());
				assertEquals("1.2.840.10008.1.2.1", record.getTransferSyntax());
			}
			if (record.getLowerLevelDirectory() != null)
				walk(record.getLowerLevelDirectory(), out);
		}
	}

	@Test
	void writesAndReadsADicomdir() throws Exception {
		File[] files = { image("A/IM1", "P1", "1.2.3.1", "1.2.3.1.1"), image("A/IM2", "P1", "1.2.3.1", "1.2.3.1.2"),
				image("A/IM3", "P1", "1.2.3.2", "1.2.3.2.1"), image("B/IM1", "P2", "1.2.3.3", "1.2.3.3.1") };
		FileSet fileSet = new FileSet("TESTSET");
		List<String> expected = new ArrayList<>();
		for (File file : files) {
			DicomReader reader = new DicomReader();
			fileSet.add(file, reader);
			reader.setInput(file);
			// The SOP instance UID is read back from each file because image() never sets one.
			expected.add(reader.getDicomMetadata().getSOPInstance());
		}
		fileSet.write(dir.toFile());
		File dicomdir = dir.resolve("DICOMDIR").toFile();

		// also as a standard file set lays it out: the SOP class only in the file meta group
		byte[] bytes = Files.readAllBytes(dicomdir.toPath());
		// The bytes sought are an explicit-VR little-endian element with tag (0008,0016), VR UI,
		// length 0x14 (20), then the 20-character UID; cutting them out leaves the SOP class only
		// in the file meta group.
		byte[] element = "\b\0\u0016\0UI\u0014\0001.2.840.10008.1.3.10".getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int at = text.indexOf(new String(element, StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream without = new ByteArrayOutputStream();
		// Copies the bytes before the element and those after it, so the copy is shorter by
		// exactly the element's length.
		without.write(bytes, 0, at);
		without.write(bytes, at + element.length, bytes.length - at - element.length);
		File withoutSopClass = dir.resolve("DICOMDIR2").toFile();
		Files.write(withoutSopClass.toPath(), without.toByteArray());

		// each set, read from outside the working directory, is written back there; the last read is
		// of the DICOMDIR so written
		for (File file : new File[] { dicomdir, withoutSopClass, dicomdir }) {
			// The third pass reads the DICOMDIR written by the second pass, which was read from
			// the stripped copy, so a set read and written back must keep its tree.
			FileSet back = new FileSet(file, new DicomReader());
			assertEquals("TESTSET", back.getID());
			List<String> walked = new ArrayList<>();
			walk(back.getRootDirectory(), walked);
			assertEquals(List.of("PATIENT:P1", "STUDY:1.2.3.1", "SERIES:1.2.3.1.1", "IMAGE:" + expected.get(0),
					"SERIES:1.2.3.1.2", "IMAGE:" + expected.get(1), "STUDY:1.2.3.2", "SERIES:1.2.3.2.1",
					"IMAGE:" + expected.get(2), "PATIENT:P2", "STUDY:1.2.3.3", "SERIES:1.2.3.3.1",
					"IMAGE:" + expected.get(3)), walked);
			// Each pass writes into dir and replaces DICOMDIR there, which is why the passes run
			// in this order.
			back.write(dir.toFile());
		}
		// Confirms that the element was really found and removed, so the second pass read a
		// DICOMDIR without it.
		assertFalse(without.size() == bytes.length);
	}

	@Test
	void rewritesADicomdirWithoutItsInactiveRecords() throws Exception {
		FileSet fileSet = new FileSet("TESTSET");
		fileSet.add(image("A/IM1", "P1", "1.2.3.1", "1.2.3.1.1"), new DicomReader());
		fileSet.add(image("A/IM2", "P1", "1.2.3.1", "1.2.3.1.2"), new DicomReader());
		fileSet.add(image("B/IM1", "P2", "1.2.3.3", "1.2.3.3.1"), new DicomReader());
		// the last patient and the only image of the last series of P1 are marked not in use
		fileSet.getRootDirectory().get(1).getDataSet().put(0x00041410, 0);
		// First patient, then its first study, then that study's series directory; series index 1
		// is 1.2.3.1.2, whose only image gets marked.
		FileSet.Directory series = fileSet.getRootDirectory().get(0).getLowerLevelDirectory().get(0).getLowerLevelDirectory();
		series.get(1).getLowerLevelDirectory().get(0).getDataSet().put(0x00041410, 0);
		fileSet.write(dir.toFile());
		File dicomdir = dir.resolve("DICOMDIR").toFile();
		// read, they are dropped; written again, nothing points to them any more
		FileSet back = new FileSet(dicomdir, null);
		List<String> walked = new ArrayList<>();
		walk(back.getRootDirectory(), walked);
		back.write(dir.toFile());
		List<String> again = new ArrayList<>();
		walk(new FileSet(dicomdir, null).getRootDirectory(), again);
		// Index 3 is the first series' image, whose UID is not known here, so it is skipped; after
		// it only the second series remains, without its image, and P2 is gone.
		assertEquals(List.of("PATIENT:P1", "STUDY:1.2.3.1", "SERIES:1.2.3.1.1"), walked.subList(0, 3));
		assertEquals(List.of("SERIES:1.2.3.1.2"), walked.subList(4, walked.size()));
		// Equal walks show the rewrite did not bring the dropped records back.
		assertEquals(walked, again);
	}
}
