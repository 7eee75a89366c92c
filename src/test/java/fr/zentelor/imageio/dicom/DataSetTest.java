/*
 * Tests DataSet as a typed value store. build fills a data set with UIDs, multi-valued strings,
 * person names, numbers, arrays, dates, times, zoned values and a sequence item. The tests read
 * these values back directly, after a write and read through a file in a temporary directory, and
 * through equals and hashCode. Two more tests copy a value from a stream that gives one byte per
 * read, and write a lookup table of 32768 entries in explicit VR little endian.
 */
package fr.zentelor.imageio.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.stream.ImageInputStreamImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.zentelor.imageio.TestLicence;

class DataSetTest {

	/**
	 * JUnit supplies a fresh temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	private static final LocalDate DATE = LocalDate.of(2020, 1, 2);
	private static final LocalTime TIME = LocalTime.of(10, 11, 12);
	private static final LocalDateTime DATE_TIME = LocalDateTime.of(2020, 1, 2, 3, 4, 5);
	/**
	 * A +2 hour offset, so the round trip must keep the offset and not only the instant.
	 */
	private static final ZonedDateTime ZONED = ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.ofHours(2));

	/**
	 * Returns a new data set on each call, equal to the last, which the equality and hashing tests
	 * depend on.
	 */
	private static DataSet build() {
		DataSet ds = new DataSet();
		ds.set(0x00080016, "1.2.840.10008.5.1.4.1.1.7");
		ds.set(0x00080060, new String[] { "CT", "MR" });
		ds.set(0x00100010, new PersonName(new String[] { "Doe", "John" }, null, null));
		ds.set(0x00081070, new PersonName[] { new PersonName("A"), new PersonName("B") });
		ds.set(0x00280010, 512);
		// A Number array given as boxed doubles is read back as a double array.
		ds.set(0x00281050, new Number[] { 40.0, 400.0 });
		ds.set(0x00281201, new short[] { 1, 2, 3 });
		ds.set(0x00189220, new double[] { 2.5 });
		ds.set(0x00080020, DATE);
		ds.set(0x00080021, new LocalDate[] { DATE, DATE.plusDays(1) });
		ds.set(0x00080030, TIME);
		ds.set(0x00080031, new LocalTime[] { TIME });
		ds.set(0x0008002A, DATE_TIME);
		ds.set(0x00181202, new LocalDateTime[] { DATE_TIME });
		ds.set(0x00080015, ZONED);
		ds.set(0x00189074, new ZonedDateTime[] { ZONED });
		// a DT holding only a date
		ds.set(0x00189151, DATE);
		DataSet item = new DataSet();
		item.set(0x00081150, "1.2.3");
		item.set(0x00081155, "1.2.3.4");
		// The same item is given once as a list, read with getSequence, and once alone, read with
		// getDataSet.
		ds.set(0x00081140, List.of(item));
		ds.set(0x00082112, item);
		return ds;
	}

	@Test
	void setsGetsAndDumpsTypedValues() {
		DataSet ds = build();
		// The date range is set only here and not in build, so the file round trip never writes
		// it.
		ds.set(0x00080022, new TemporalRange<>(DATE, DATE.plusDays(9)));
		assertEquals(512, ds.getInt(0x00280010));
		assertArrayEquals(new double[] { 40.0, 400.0 }, ds.getDoubles(0x00281050));
		// Two string values read as one string come back joined by a comma and a space.
		assertEquals("CT, MR", ds.getString(0x00080060));
		assertArrayEquals(new short[] { 1, 2, 3 }, ds.getShorts(0x00281201));
		assertEquals(DATE, ds.getLocalDate(0x00080020));
		assertArrayEquals(new LocalDate[] { DATE, DATE.plusDays(1) }, ds.getLocalDates(0x00080021));
		assertEquals(TIME, ds.getLocalTime(0x00080030));
		assertEquals(DATE_TIME, ds.getLocalDateTime(0x0008002A));
		assertEquals(ZONED, ds.getZonedDateTime(0x00080015));
		assertEquals(DATE, ds.getTemporal(0x00080020));
		assertEquals(new TemporalRange<>(DATE, DATE.plusDays(9)), ds.getObject(0x00080022));
		// The family name Doe, stored first, is printed last and in capitals.
		assertEquals("John DOE", ds.getPersonName(0x00100010).toString());
		assertEquals(2, ds.getPersonNames(0x00081070).length);
		assertEquals("1.2.3.4", ds.getSequence(0x00081140).get(0).getString(0x00081155));
		assertEquals("1.2.3", ds.getDataSet(0x00082112).getString(0x00081150));

		String dump = ds.toString();
		assertTrue(dump.contains("Patient's Name = John DOE"), dump);
		assertTrue(dump.contains("Rows = 512"), dump);
		// The leading space shows the item's element indented under its sequence in the dump.
		assertTrue(dump.contains(" Referenced SOP Instance UID = 1.2.3.4"), dump);

		DataSet other = build();
		other.set(0x00080022, new TemporalRange<>(DATE, DATE.plusDays(9)));
		// Equality compares content: two separately built data sets with the same range are equal.
		assertEquals(ds, other);
		assertTrue(other.has(0x00280010));
		other.remove(0x00280010);
		assertFalse(other.has(0x00280010));
		// Removing one element is enough to make the data sets unequal.
		assertNotEquals(ds, other);
	}

	@Test
	void typedValuesSurviveAFileRoundTrip() throws Exception {
		File file = dir.resolve("values.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		writer.write(new DicomMetadata(build()));

		DicomReader reader = new DicomReader();
		reader.setInput(file);
		DataSet back = reader.getDicomMetadata().getDataSet();
		// The person name comes back as an equal value object, not just as the same string.
		assertEquals(new PersonName(new String[] { "Doe", "John" }, null, null), back.getPersonName(0x00100010));
		assertArrayEquals(new String[] { "CT", "MR" }, back.getStrings(0x00080060));
		assertEquals(512, back.getInt(0x00280010));
		assertArrayEquals(new double[] { 40.0, 400.0 }, back.getDoubles(0x00281050));
		assertEquals(DATE, back.getLocalDate(0x00080020));
		assertArrayEquals(new LocalDate[] { DATE, DATE.plusDays(1) }, back.getLocalDates(0x00080021));
		assertEquals(TIME, back.getLocalTime(0x00080030));
		assertEquals(DATE_TIME, back.getLocalDateTime(0x0008002A));
		assertEquals(ZONED, back.getZonedDateTime(0x00080015));
		// The date-only value written at 0x00189151 comes back as the same LocalDate.
		assertEquals(DATE, back.getLocalDate(0x00189151));
		assertArrayEquals(new double[] { 2.5 }, back.getDoubles(0x00189220));
		assertEquals("1.2.3.4", back.getSequence(0x00081140).get(0).getString(0x00081155));
	}

	@Test
	void equalElementsAndDataSetsHashAlike() {
		Set<Object> set = new HashSet<>();
		// Two elements holding distinct but equal arrays, and two separately built data sets,
		// leave one entry each, so the set has 2.
		set.add(new DataElement(0x00281201, new short[] { 1, 2 }));
		set.add(new DataElement(0x00281201, new short[] { 1, 2 }));
		set.add(build());
		set.add(build());
		assertEquals(2, set.size());
	}

	@Test
	void copiesAValueFromAStreamGivingFewBytesPerRead() throws Exception {
		ImageInputStreamImpl oneByteAtATime = new ImageInputStreamImpl() {
			@Override
			public int read() {
				// Each byte is its position masked to seven bits: byte 200 is 72.
				return (int) (streamPos++ & 0x7F);
			}

			@Override
			public int read(byte[] b, int off, int len) {
				// Returns a single byte whatever len asks for, so copyStream must loop until all
				// 3000 bytes are copied.
				b[off] = (byte) read();
				return 1;
			}
		};
		DataSet ds = new DataSet();
		ds.put(0x00420011, new DicomElement(new Input.FromImageInputStream(oneByteAtATime), 0, 3000, "OB", false));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ds.copyStream(0x00420011, out);
		byte[] copy = out.toByteArray();
		assertEquals(3000, copy.length);
		// Checks every byte, so a short read that was dropped or repeated would shift the pattern
		// and fail.
		for (int i = 0; i < copy.length; i++)
			assertEquals(i & 0x7F, copy[i], "byte " + i);
	}

	@Test
	void writesALookupTableOf32768EntriesWithALength() throws Exception {
		// The values 0 to 32767 all fit in a signed short, and each equals its index.
		short[] lut = new short[32768];
		for (int i = 0; i < lut.length; i++)
			lut[i] = (short) i;
		DataSet ds = build();
		// 32768 two-byte entries make 65536 bytes, one more than a 16-bit length field can hold.
		ds.set(0x00283006, lut);
		File file = dir.resolve("lut.dcm").toFile();
		DicomWriter writer = new DicomWriter();
		writer.setOutput(file);
		// Explicit VR little endian, where each element carries its VR and a length.
		writer.setTransferSyntax("1.2.840.10008.1.2.1");
		writer.write(new DicomMetadata(ds));
		DicomReader reader = new DicomReader();
		reader.setInput(file);
		assertArrayEquals(lut, reader.getDicomMetadata().getDataSet().getShorts(0x00283006));
	}
}
