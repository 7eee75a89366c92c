/*
 * Writes patient names to UTF-8 DICOM files and reads them back as PersonName values. It checks
 * the split into component groups of five components each, byte-for-byte round trips, and equality
 * and hashing that ignore case and trailing empty components. It also checks how a missing middle
 * group and surplus groups are handled.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class PersonNameTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/** Writes a data set holding the PN value in UTF-8 and returns the file. */
	private File write(String name, Object pn) throws Exception {
		DicomMetadata md = new DicomMetadata();
		// ISO_IR 192 declares UTF-8, which the ideographic and phonetic groups need.
		md.getDataSet().set(0x00080005, "ISO_IR 192");
		if (pn instanceof String)
			md.getDataSet().set(0x00100010, (String) pn);
		else
			md.getDataSet().set(0x00100010, (PersonName) pn);
		File file = dir.resolve(name).toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.write(md);
		return file;
	}

	private static DicomMetadata read(File file) throws Exception {
		DicomReader reader = new DicomReader();
		reader.setInput(file);
		return reader.getDicomMetadata();
	}

	@Test
	void parsesGroupsAndFormatsThemBackUnchanged() throws Exception {
		String[] values = { "Yamada^Tarou=\u5c71\u7530^\u592a\u90ce=\u3084\u307e\u3060^\u305f\u308d\u3046", "Doe^^Ann^Dr", "=\u5c71\u7530^\u592a\u90ce" };
		for (String value : values) {
			File first = write("first.dcm", value);
			DicomMetadata md = read(first);
			PersonName pn = md.getDataSet().getPersonName(0x00100010);
			// split with limit -1 keeps empty groups, so "=山田^太郎" counts as two groups with an
			// empty first one.
			assertEquals(value.split("=", -1).length, pn.size(), value);
			// written back from the parsed PersonName: the same file, byte for byte
			File second = dir.resolve("second.dcm").toFile();
			DicomWriter writer = new DicomWriter();
			writer.setOutput(second);
			writer.write(md);
			// Equal bytes show that parsing and formatting lose nothing, including the empty
			// component in "Doe^^Ann^Dr".
			assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()), value);
		}
		PersonName pn = read(write("groups.dcm", values[0])).getDataSet().getPersonName(0x00100010);
		// Missing components come back as null, padded to five; index 1 is the second group.
		assertArrayEquals(new String[] { "\u5c71\u7530", "\u592a\u90ce", null, null, null }, pn.get(1));
		assertArrayEquals(new String[] { "Doe", null, "Ann", "Dr", null },
				read(write("empty.dcm", values[1])).getDataSet().getPersonName(0x00100010).get(0));
		// The first group is formatted as the given name followed by the family name in upper
		// case.
		assertEquals("Tarou YAMADA", pn.toString());
	}

	@Test
	void copiesComparesAndParsesOddGroups() throws Exception {
		// a missing middle group: copied when the writer copies the metadata
		PersonName gap = new PersonName(new String[] { "Doe", "John" }, null, new String[] { "do", "jon" });
		PersonName back = read(write("gap.dcm", gap)).getDataSet().getPersonName(0x00100010);
		assertEquals(gap, back);
		// These are equal despite the case difference and the trailing null component.
		assertEquals(new PersonName(new String[] { "Doe" }, null, null), new PersonName(new String[] { "DOE", null }, null, null));
		// equal names, case apart, find each other in a hash set
		assertTrue(new HashSet<>(List.of(gap)).contains(new PersonName(new String[] { "DOE", "john", null }, null, new String[] { "Do", "Jon" })));
		// more than three groups: the first three are kept
		back = read(write("four.dcm", "A=B=C=D")).getDataSet().getPersonName(0x00100010);
		// Of "A=B=C=D", the first three groups are kept and D is dropped.
		assertEquals(3, back.size());
		assertEquals("C", back.get(2)[0]);
	}
}
