/*
 * Checks Dictionary lookups of names, keywords and VRs for standard tags, for tags reached only
 * through repeating groups, and for private tags and UIDs added at run time with learn. A second
 * test checks that a data set marks a VR as unknown only for a tag the dictionary lacks.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DictionaryTest {

	@Test
	void looksUpStandardRepeatingAndLearnedEntries() {
		assertEquals("Patient's Name", Dictionary.getName(0x00100010));
		assertEquals("PatientName", Dictionary.getKeyword(0x00100010));
		assertEquals("PN", Dictionary.getVR(0x00100010));
		// (60xx,3000) resolves through the repeating groups for any even overlay group
		assertEquals("Overlay Data", Dictionary.getName(0x60023000));
		assertEquals("OverlayData", Dictionary.getKeyword(0x60023000));
		assertEquals("ox", Dictionary.getVR(0x60023000));
		assertEquals("Explicit VR Little Endian", Dictionary.getUIDName("1.2.840.10008.1.2.1"));

		// The private tag and the made-up UID must be unknown before learn is called, so the later
		// asserts prove that learn added them.
		assertNull(Dictionary.getName(0x002910F1));
		assertNull(Dictionary.getKeyword(0x002910F1));
		assertNull(Dictionary.getVR(0x002910F1));
		assertNull(Dictionary.getUIDName("1.2.3.4.5.6.7.8.9"));
		Dictionary.learn(0x002910F1, "LO", "TestKeyword", "Test Name");
		// The three-argument form stores its last string as the keyword, as the keyword lookup
		// below shows.
		Dictionary.learn(0x002910F2, "SH", "Other Name");
		Dictionary.learnUID("1.2.3.4.5.6.7.8.9", "Test UID");
		assertEquals("Test Name", Dictionary.getName(0x002910F1));
		assertEquals("TestKeyword", Dictionary.getKeyword(0x002910F1));
		assertEquals("LO", Dictionary.getVR(0x002910F1));
		assertEquals("Other Name", Dictionary.getKeyword(0x002910F2));
		assertEquals("Test UID", Dictionary.getUIDName("1.2.3.4.5.6.7.8.9"));
	}

	@Test
	void knownTagHasKnownVrBeforeAnyLookUp() {
		DataSet ds = new DataSet();
		ds.set(0x00100020, "X");
		// (0029,10F3) was never learned, unlike its neighbours, so only this element has an
		// unknown VR.
		ds.set(0x002910F3, "Y");
		assertFalse(ds.get(0x00100020).hasUnknownVR());
		assertEquals(true, ds.get(0x002910F3).hasUnknownVR());
	}
}
