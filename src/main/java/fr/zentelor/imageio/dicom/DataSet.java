/*
 * Holds one DICOM data set as a map from 32-bit tag to DataElement, kept in unsigned tag order so
 * that iteration, dumping, equality and writing all follow ascending tags. Every typed setter goes
 * through put, which wraps the value in a new DataElement and replaces any element with the same
 * tag. The getters read the stored value back and convert it leniently, returning null, 0 or a
 * one-element array instead of throwing when the type does not fit. Further code maps overlays
 * onto the repeating groups 6000 to 601E, checks whether the pixel data can be written with a
 * given transfer syntax, derives the pixel description elements from a raster's models,
 * deep-copies the set, and writes it through DicomElementWriter, deflating it when the syntax asks
 * for that.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import fr.zentelor.imageio.dicom.TransferSyntax.AbstractCodecTransferSyntax;
import fr.zentelor.imageio.dicom.TransferSyntax.ImageIOTransferSyntax;
import fr.zentelor.imageio.dicom.TransferSyntax.JpegExtendedTransferSyntax;

public class DataSet {
	
	/**
	 * Orders Integer tags as unsigned 32-bit values, so that tags with the top bit set sort after
	 * every other tag instead of before them.
	 */
	static final class UnsignedIntComparator implements Comparator {
		/**
		 * Masking with 0xffffffffL widens each int to a long without sign extension. For example,
		 * 0xFFFEE000 is negative as an int, yet it becomes 4294828032 and sorts after 0x7FE00010.
		 * Equality is checked only after the less-than test, and every remaining case returns 1.
		 */
		@Override
		public final int compare(Object a, Object b) {
			Integer aT = (Integer)a;
			Integer bT = (Integer)b;
			// unsigned
			if ((aT & 0xffffffffL) < (bT & 0xffffffffL)) {
				return -1;
			}
			if (aT.equals(bT)) {
				return 0;
			}
			return 1;
		}
	}
	
	/**
	 * One shared instance serves every data set, because the comparator keeps no state.
	 */
	private static final UnsignedIntComparator UNSIGNED_INT_ORDER = new UnsignedIntComparator();
	
	/**
	 * Keyed by tag under UNSIGNED_INT_ORDER. All reads, removals and the overlay group scans rely
	 * on this order, for example the ceilingKey walk in removeOverlay.
	 */
	final TreeMap<Integer,DataElement> elements;

	/* package private */ transient long cachedOffset;

	/* package private */ boolean hasRawAttributes;
	/* package private */ boolean bigEndian; // if has raw attributes, is pixel data big or little endian ?
	
	/**
	 * Creates an empty set whose map uses the unsigned comparator. The raw Comparator type is the
	 * reason for the unchecked warning.
	 */
	@SuppressWarnings("unchecked")
	public DataSet() {
		this.elements = new TreeMap<Integer,DataElement>(UNSIGNED_INT_ORDER);
	}
	
	/**
	 * Handing over a TreeMap selects the SortedMap constructor, so the copy keeps the unsigned
	 * comparator. The DataElement objects are shared with the source, and copy() replaces the
	 * mutable ones afterwards.
	 */
	@SuppressWarnings("unchecked")
	/* package private */ DataSet(DataSet that) {
		this.elements = new TreeMap<Integer,DataElement>(that.elements);
		this.hasRawAttributes = that.hasRawAttributes;
		this.bigEndian = that.bigEndian;
	}
	
	/* package private */ final void writeElements(final ImageOutputStream out, final TransferSyntax transferSyntax, final boolean lenient, final DicomWriter writer, boolean writeGroupLength, DicomElementWriter parent) throws IOException {
		// Writes only the elements, with no deflation and no padding, and passes the caller's
		// group length flag and parent writer on to DicomElementWriter. The top-level write() is
		// the method that handles deflation.
		DicomElementWriter.writeDataSet(out, transferSyntax, this, lenient, writer, writeGroupLength, parent);
	}
	
	/* package private */ final void write(final ImageOutputStream out, final TransferSyntax transferSyntax, final boolean lenient, final DicomWriter writer) throws IOException {
		// Records the start offset only for the deflated syntax, because only then is the byte
		// count checked for odd length.
		DeflaterOutputStream deflaterOutputStream = null;
		long offset = 0L; // offset of data set
		ImageOutputStream nos = null;
		if (transferSyntax == TransferSyntaxes.DEFLATED_EXPLICIT_LITTLE_ENDIAN) {
			offset = out.getStreamPosition();
			// The Deflater is created with nowrap set to true, so the output is raw deflate data
			// with no zlib header or checksum. The adapter lets the DeflaterOutputStream write
			// straight into the caller's ImageOutputStream.
			deflaterOutputStream = new DeflaterOutputStream(new ImageOutputStreamAdapter(out), new Deflater(Deflater.BEST_COMPRESSION, true));
			nos = new MemoryCacheImageOutputStream(deflaterOutputStream);
		} else {
			nos = out;
		}
		// Elements are written without group lengths and without a parent.
		DicomElementWriter.writeDataSet(nos, transferSyntax, this, lenient, writer, false, null);
		if (transferSyntax == TransferSyntaxes.DEFLATED_EXPLICIT_LITTLE_ENDIAN) {
			// This order is required. Closing the memory cache stream pushes its pending bytes
			// into the deflater and leaves the deflater open; finish then writes the remaining
			// compressed data. Calling finish first would lose the cached tail.
			nos.close();
			deflaterOutputStream.finish();
			// Compressed output that ends at an odd length gets one zero byte, keeping the data
			// set even. For example, 101 compressed bytes become 102.
			if (((out.getStreamPosition() - offset) & 1) == 1) {
				// we wrote an odd number of bytes, will require padding
				out.write(0x00);
			}
		}
	}
	
	/* package private */ final int calculateLength() {
		// Counts the bytes of an implicit little-endian encoding with lenient set, by writing
		// into counter instead of a real stream. An IOException is not expected here, so it
		// becomes an Error.
		SizeCountingStream counter = new SizeCountingStream();
		try {
			DicomElementWriter.writeDataSet(counter, TransferSyntaxes.IMPLICIT_LITTLE_ENDIAN, this, true, null, false, null);
		} catch (IOException e) {
			throw new Error(e);
		}
		return (int) counter.length();
	}

	/**
	 * Builds a fresh DataElement for the tag and silently replaces any element already stored
	 * there.
	 */
	final void put(int tag, Object value) {
		this.elements.put(tag, new DataElement(tag, value));
	}
	
	/**
	 * Adds a data element
	 * @param de element
	 */
	public final void add(DataElement de) {
		// The map key is de.tag, so an element with an existing tag replaces the old element.
		this.elements.put(de.tag, de);
	}
	
	/**
	 * Stores an element with a null value. has() then returns true, while getObject and the array
	 * getters return null.
	 */
	public final void set(int tag) {
		put(tag, null);
	}
	
	public final void set(int tag, Number n) {
		put(tag, n);
	}
	
	public final void set(int tag, Number[] n) {
		put(tag, n);
	}
	
	public final void set(int tag, String s) {
		put(tag, s);
	}
	
	public final void set(int tag, String[] s) {
		put(tag, s);
	}
	
	public final void set(int tag, byte[] b) {
		put(tag, b);
	}
	
	public final void set(int tag, short[] s) {
		put(tag, s);
	}
	
	public final void set(int tag, int[] i) {
		put(tag, i);
	}
	
	public final void set(int tag, long[] l) {
		put(tag, l);
	}
	
	public final void set(int tag, float[] f) {
		put(tag, f);
	}
	
	public final void set(int tag, double[] d) {
		put(tag, d);
	}
	
	public final void set(int tag, DataSet ds) {
		put(tag, ds);
	}
	
	public final void set(int tag, List<DataSet> l) {
		put(tag, l);
	}
	
	public final void set(int tag, LocalDate d) {
		put(tag, d);
	}
	
	public final void set(int tag, LocalDate[] dates) {
		put(tag, dates);
	}
	
	public final void set(int tag, LocalTime t) {
		put(tag, t);
	}
	
	public final void set(int tag, LocalTime[] times) {
		put(tag, times);
	}

	public final void set(int tag, LocalDateTime dt) {
		put(tag, dt);
	}

	public final void set(int tag, LocalDateTime[] dt) {
		put(tag, dt);
	}

	public final void set(int tag, ZonedDateTime dt) {
		put(tag, dt);
	}

	public final void set(int tag, ZonedDateTime[] dt) {
		put(tag, dt);
	}

	public final void set(int tag, TemporalRange dr) {
		put(tag, dr);
	}

	public final void set(int tag, PersonName pn) {
		put(tag, pn);
	}
	
	public final void set(int tag, PersonName[] pn) {
		put(tag, pn);
	}
	
	/* package private */ final void putPixelData(int tag, PixelData pixelData) {
		// Once raw attributes are held, the pixel data's bigEndian flag must equal bigEndian.
		if (hasRawAttributes && pixelData.transferSyntax.bigEndian != this.bigEndian) {
			throw new IllegalStateException("These pixel data do not have the same endianess than other raw attributes");
		}
		put(tag, pixelData);
	}
	
	/**
	 * The stream is stored as the value itself and is not read here.
	 */
	public final void set(int tag, InputStream im) {
		put(tag, im);
	}
	
	/**
	 * Removing a tag that is absent does nothing.
	 */
	public final void remove(int tag) {
		this.elements.remove(tag);
	}
	
	/* package private */ final String dump(String indent) {
		// Each element goes on its own line, in unsigned tag order, and indent is also passed to
		// format so that nested values can indent further.
		StringBuilder sb = new StringBuilder();
		for (DataElement element : this.elements.values()) {
			sb.append(indent);
			sb.append(element.format(indent));
			sb.append('\n');
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return this.dump("");
	}
	
	/**
	 * Returns null when the tag is absent. An element with a null value still comes back as an
	 * element.
	 */
	public final DataElement get(int tag) {
		return this.elements.get(tag);
	}
	
	public final boolean has(int tag) {
		return this.elements.containsKey(tag);
	}
	
	/**
	 * Returns null both when the tag is absent and when it is present with no value, so use has()
	 * to tell the two apart.
	 */
	public final Object getObject(int tag) {
		DataElement d = get(tag);
		return (d == null) ? null : d.value;
	}
	
	/* package private */ final <T> T getValueAs(int tag, Class<T> clazz) {
		// Casts without converting. A value of any other type gives null, just as an absent tag
		// does.
		DataElement d = get(tag);
		return (d != null && clazz.isInstance(d.value)) ? clazz.cast(d.value) : null;
	}
	
	/**
	 * Builds a new array of the requested component type. Null entries stay null, but a single
	 * non-null entry of another type makes the whole result null. A single non-array value of the
	 * right type becomes a one-element array, for example one PersonName becomes a PersonName[1].
	 */
	private <T> T[] getArray(int tag, Class<T> type) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object values = d.value;
		T[] a;
		// Primitive arrays also pass isArray, and Array.get boxes their entries. Those boxed
		// values then fail the type check for types such as PersonName or Temporal.
		if (values.getClass().isArray()) {
			int len = Array.getLength(values);
			a = (T[])Array.newInstance(type, len);
			for (int i=0; i<a.length; i++) {
				Object value = Array.get(values, i);
				if (value != null) {
					if (type.isInstance(value)) {
						a[i] = type.cast(value);
					} else {
						return null;
					}
				}
			}
		} else if (type.isInstance(values)) {
			a  = (T[])Array.newInstance(type, 1);
			a[0] = type.cast(values);
		} else {
			return null;
		}
		return a;
	}
	
	/**
	 * Array values are joined with a comma and a space, so the String[] {"A","B"} gives "A, B".
	 * Any other value uses its toString.
	 */
	public String getString(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		if (d.value.getClass().isArray()) {
			return String.join(", ", getStrings(tag));
		} else {
			return d.value.toString();
		}
	}
	
	/**
	 * Each entry is converted with toString, and null entries stay null. A non-array value becomes
	 * a one-element array.
	 */
	public String[] getStrings(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		if (d.value.getClass().isArray()) {
			String[] a = new String[Array.getLength(d.value)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(d.value, i);
				if (t != null) {
					a[i] = t.toString();
				}
			}
			return a;
		} else {
			return new String[] { d.value.toString() };
		}
	}

	/**
	 * Gives 0 both for an absent tag and for a non-Number value such as a String, so has() is
	 * needed to tell an absent tag from a stored zero. Wider numbers are narrowed by intValue.
	 */
	public int getInt(int tag) {
		DataElement d = get(tag);
		return (d != null && (d.value instanceof Number)) ? ((Number)d.value).intValue() : 0;
	}

	/**
	 * A Number becomes a one-element array. For other arrays, each entry that is not a Number
	 * becomes 0, so the String[] {"1"} gives {0}. A non-array, non-Number value such as a String
	 * gives null.
	 */
	public int[] getInts(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object v = d.value;
		int[] a;
		if (v instanceof Number) {
			a = new int[] { ((Number)v).intValue() };
		} else if (v instanceof int[]) {
			a = (int[])v;
		} else if (v.getClass().isArray()) {
			a = new int[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				a[i] = (t instanceof Number) ? ((Number)t).intValue() : 0;
			}
		} else {
			a = null;
		}
		return a;
	}
	
	/**
	 * Narrowed by shortValue, so 70000 stored as an Integer reads back as 4464.
	 */
	public short getShort(int tag) {
		DataElement d = get(tag);
		return (d != null && (d.value instanceof Number)) ? ((Number)d.value).shortValue() : 0;
	}

	public short[] getShorts(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object v = d.value;
		short[] a;
		if (v instanceof Number) {
			a = new short[] { ((Number)v).shortValue() };
		} else if (v instanceof short[]) {
			// The stored short[] is returned itself, not a copy.
			a = (short[])v;
		} else if (v.getClass().isArray()) {
			a = new short[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				a[i] = (t instanceof Number) ? ((Number)t).shortValue() : 0;
			}
		} else {
			a = null;
		}
		return a;
	}
	
	/**
	 * Gives 0 when the tag is absent or the value is not a Number.
	 */
	public float getFloat(int tag) {
		DataElement d = get(tag);
		return (d != null && (d.value instanceof Number)) ? ((Number)d.value).floatValue() : 0;
	}
	
	public float[] getFloats(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object v = d.value;
		float[] a;
		if (v instanceof Number) {
			a = new float[] { ((Number)v).floatValue() };
		} else if (v instanceof float[]) {
			// The stored float[] is returned itself, not a copy.
			a = (float[])v;
		} else if (v.getClass().isArray()) {
			a = new float[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				a[i] = (t instanceof Number) ? ((Number)t).floatValue() : 0;
			}
		} else {
			a = null;
		}
		return a;
	}
	
	/**
	 * Gives 0 when the tag is absent or the value is not a Number.
	 */
	public double getDouble(int tag) {
		DataElement d = get(tag);
		return (d != null && (d.value instanceof Number)) ? ((Number)d.value).doubleValue() : 0;
	}
	
	public double[] getDoubles(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object v = d.value;
		double[] a;
		if (v instanceof Number) {
			a = new double[] { ((Number)v).doubleValue() };
		} else if (v instanceof double[]) {
			// The stored double[] is returned itself, not a copy.
			a = (double[])v;
		} else if (v.getClass().isArray()) {
			a = new double[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				a[i] = (t instanceof Number) ? ((Number)t).doubleValue() : 0.0;
			}
		} else {
			a = null;
		}
		return a;
	}

	/**
	 * Accepts a DataSet stored directly or a list holding exactly one entry. A list with zero
	 * entries or with two or more gives null.
	 */
	public DataSet getDataSet(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;

		Object v = d.value;
		// Only a list of size 1 is unwrapped. If that one entry is not a DataSet, the check on the
		// next line returns null.
		if ((v instanceof List) && ((List)v).size() == 1) {
			v = ((List)v).get(0);
		}
		
		return (v instanceof DataSet) ? (DataSet)v : null;
	}

	/**
	 * A present tag whose value is null, or is neither a List nor a DataSet, gives null.
	 */
	@SuppressWarnings("unchecked")
	public List<DataSet> getSequence(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;
		List<DataSet> l;
		Object v = d.value;
		if (v instanceof List) {
			// The stored list is returned itself, so changes to it change the sequence. A lone
			// DataSet is wrapped in a new single-entry list instead.
			l = (List)v;
		} else if (v instanceof DataSet) {
			l = new ArrayList<DataSet>(1);
			l.add((DataSet)v);
		} else {
			l = null;
		}
		return l;
	}

	/**
	 * Gives 0 when the tag is absent or the value is not a Number.
	 */
	public long getLong(int tag) {
		DataElement d = get(tag);
		return (d != null && (d.value instanceof Number)) ? ((Number)d.value).longValue() : 0;
	}

	public long[] getLongs(int tag) {
		DataElement d = get(tag);
		if (d == null || d.value == null) return null;
		
		Object v = d.value;
		long[] a;
		if (v instanceof Number) {
			a = new long[] { ((Number)v).longValue() };
		} else if (v instanceof long[]) {
			// The stored long[] is returned itself, not a copy.
			a = (long[])v;
		} else if (v.getClass().isArray()) {
			a = new long[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				a[i] = (t instanceof Number) ? ((Number)t).longValue() : 0L;
			}
		} else {
			a = null;
		}
		return a;
	}

	public LocalDate getLocalDate(int tag) {
		DataElement d = get(tag);
		return (d == null) ? null : toLocalDate(d.value);
	}

	/**
	 * Any TemporalAccessor goes through LocalDateTime.from, which throws DateTimeException when
	 * the fields are missing, for example for a LocalDate with no time. Values that are not
	 * temporal give null.
	 */
	private static LocalDateTime toLocalDateTime(Object o) {
		if (o instanceof LocalDateTime) {
			return (LocalDateTime)o;
		} else if (o instanceof TemporalAccessor) {
			return LocalDateTime.from((TemporalAccessor)o);
		} else {
			return null;
		}
	}

	/**
	 * ZonedDateTime.from needs a zone, so a LocalDateTime value throws DateTimeException rather
	 * than giving null.
	 */
	private static ZonedDateTime toZonedDateTime(Object o) {
		if (o instanceof ZonedDateTime) {
			return (ZonedDateTime)o;
		} else if (o instanceof TemporalAccessor) {
			return ZonedDateTime.from((TemporalAccessor)o);
		} else {
			return null;
		}
	}
	
	/**
	 * A LocalDateTime or ZonedDateTime value yields its date part through LocalDate.from.
	 */
	private static LocalDate toLocalDate(Object o) {
		if (o instanceof LocalDate) {
			return (LocalDate)o;
		} else if (o instanceof TemporalAccessor) {
			return LocalDate.from((TemporalAccessor)o);
		} else {
			return null;
		}
	}
	
	/**
	 * A LocalDateTime or ZonedDateTime value yields its time part. A LocalDate throws
	 * DateTimeException.
	 */
	private static LocalTime toLocalTime(Object o) {
		if (o instanceof LocalTime) {
			return (LocalTime)o;
		} else if (o instanceof TemporalAccessor) {
			return LocalTime.from((TemporalAccessor)o);
		} else {
			return null;
		}
	}

	/**
	 * Null array entries are kept as null. An entry that is not a TemporalAccessor makes the whole
	 * result null, as the inner comment says. A single value becomes a one-element array.
	 */
	public LocalTime[] getLocalTimes(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;
		Object v = d.value;
		if (v == null) return null;
		LocalTime[] a;
		if (v.getClass().isArray()) {
			a = new LocalTime[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				if (t != null) {
					a[i] = toLocalTime(t);
					if (a[i] == null) {
						// one value cannot be parsed
						return null;
					}
				}
			}
		} else {
			LocalTime t = toLocalTime(v);
			if (t == null) {
				return null;
			} else {
				return new LocalTime[] { t };
			}
		}
		return a;
	}

	public LocalDate[] getLocalDates(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;
		Object v = d.value;
		if (v == null) return null;
		LocalDate[] a;
		if (v.getClass().isArray()) {
			a = new LocalDate[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				if (t != null) {
					a[i] = toLocalDate(t);
					if (a[i] == null) {
						// one value cannot be parsed
						return null;
					}
				}
			}
		} else {
			LocalDate t = toLocalDate(v);
			if (t == null) {
				return null;
			} else {
				return new LocalDate[] { t };
			}
		}
		return a;
	}
	
	public LocalDateTime[] getLocalDateTimes(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;
		Object v = d.value;
		if (v == null) return null;
		LocalDateTime[] a;
		if (v.getClass().isArray()) {
			a = new LocalDateTime[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				if (t != null) {
					a[i] = toLocalDateTime(t);
					if (a[i] == null) {
						// one value cannot be parsed
						return null;
					}
				}
			}
		} else {
			LocalDateTime t = toLocalDateTime(v);
			if (t == null) {
				return null;
			} else {
				return new LocalDateTime[] { t };
			}
		}
		return a;
	}
	
	public ZonedDateTime[] getZonedDateTimes(int tag) {
		DataElement d = get(tag);
		if (d == null) return null;
		Object v = d.value;
		if (v == null) return null;
		ZonedDateTime[] a;
		if (v.getClass().isArray()) {
			a = new ZonedDateTime[Array.getLength(v)];
			for (int i=0; i<a.length; i++) {
				Object t = Array.get(v, i);
				if (t != null) {
					a[i] = toZonedDateTime(t);
					if (a[i] == null) {
						// one value cannot be parsed
						return null;
					}
				}
			}
		} else {
			ZonedDateTime t = toZonedDateTime(v);
			if (t == null) {
				return null;
			} else {
				return new ZonedDateTime[] { t };
			}
		}
		return a;
	}
	
	public LocalTime getLocalTime(int tag) {
		DataElement d = get(tag);
		return (d == null) ? null : toLocalTime(d.value);
	}

	public LocalDateTime getLocalDateTime(int tag) {
		DataElement d = get(tag);
		return (d == null) ? null : toLocalDateTime(d.value);
	}

	public ZonedDateTime getZonedDateTime(int tag) {
		DataElement d = get(tag);
		return (d == null) ? null : toZonedDateTime(d.value);
	}

	/**
	 * Returns the stored object only if it already implements Temporal, with no conversion. A
	 * TemporalRange or a String gives null.
	 */
	public Temporal getTemporal(int tag) {
		return getValueAs(tag, Temporal.class);
	}

	public PersonName getPersonName(int tag) {
		return getValueAs(tag, PersonName.class);
	}

	/**
	 * Built by getArray, so one entry that is not Temporal makes the whole result null.
	 */
	public Temporal[] getTemporals(int tag) {
		return getArray(tag, Temporal.class);
	}
	
	public PersonName[] getPersonNames(int tag) {
		return getArray(tag, PersonName.class);
	}

	
	/**
	 * Looks up the per-frame entry at frameIndex first and falls back to the shared functional
	 * group only when the per-frame lookup finds nothing. The per-frame list is cast entry by
	 * entry, so its entries must be DataSets.
	 */
	@SuppressWarnings("unchecked")
	public DataSet getFunctionalGroupMacro(int tag, int frameIndex) {
		Object sequence = getObject(0x52009230); // Per-frame Functional Groups Sequence
		DataSet perFrame = null;
		if (sequence instanceof List) {
			if (((List)sequence).size() > frameIndex) {
				perFrame = (DataSet)((List)sequence).get(frameIndex); 
			}
		}
		DataSet shared = getDataSet(0x52009229); // Shared Functional Groups Sequence
		DataSet value;
		// Returns the per-frame item when one is found, and also returns when no shared group
		// exists; in the second case the value returned may be null.
		if (((value = (perFrame == null) ? null : perFrame.getDataSet(tag)) != null) || (shared == null)) {
			return value;
		} else {
			return shared.getDataSet(tag);
		}
	}
	
	/**
	 * Follows the same per-frame-then-shared rule as getFunctionalGroupMacro, but each lookup uses
	 * getSequence and so returns a whole list.
	 */
	@SuppressWarnings("unchecked")
	public List<DataSet> getFunctionalGroupMacroSequence(int tag, int frameIndex) {
		Object sequence = getObject(0x52009230); // Per-frame Functional Groups Sequence
		DataSet perFrame = null;
		if (sequence instanceof List) {
			if (((List)sequence).size() > frameIndex) {
				perFrame = (DataSet)((List)sequence).get(frameIndex); 
			}
		}
		DataSet shared = getDataSet(0x52009229); // Shared Functional Groups Sequence
		List<DataSet> value;
		if (((value = (perFrame == null) ? null : perFrame.getSequence(tag)) != null) || (shared == null)) {
			return value;
		} else {
			return shared.getSequence(tag);
		}
	}
	
	/**
	 * A group counts when its type element is a non-empty string. The used groups need not be
	 * adjacent, so groups 6000 and 6004 alone give a count of 2.
	 */
	public int getNumOverlays() {
		int count = 0;
		// overlay groups 6000 to 601E, even groups only
		for (int group=0x6000; group < 0x6020; group += 2) {
			int groupTag = group << 16;
			String type = getString(groupTag | 0x00000040);
			if ((type != null) && (type.length() > 0)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Overlay indices count only groups with a non-empty type, which is the same rule getOverlay
	 * uses. An entry is null wherever getOverlay skips that group.
	 */
	public Overlay[] getOverlays() throws IOException {
		int numOverlays = getNumOverlays();
		Overlay[] a = new Overlay[numOverlays];
		for (int i=0; i<numOverlays; i++) {
			a[i] = getOverlay(i);
		}
		return a;
	}
	
	/**
	 * Selects the index-th group that has a non-empty type. Indexing is 0-based over groups in
	 * use, so with groups 6000 and 6004 in use, index 1 selects 6004.
	 */
	public Overlay getOverlay(int index) throws IOException {
		if (index < 0 || index > 15) {
			throw new IllegalArgumentException("Overlay index must be between 0 and 15");
		}

		int numOverlays = 0;
		Overlay o = null;
		for (int group=0x6000; group < 0x6020; group += 2) {
			int groupTag = group << 16;
			String type = getString(groupTag | 0x00000040);
			if ((type == null) || (type.length() == 0)) {
				continue;
			}
			
			// The post-decrement leaves index negative once the match is passed, so if the matched
			// group is skipped below, no later group can match and the method returns null.
			if (index-- == 0) {
				int y0 = 0;
				int x0 = 0;

				int rows = getInt(groupTag | 0x00000010);
				int columns = getInt(groupTag | 0x00000011);

				int[] coords = getInts(groupTag | 0x00000050);

				// Overlay Data is absent, a DicomElement read from a stream, or the IIOImage or
				// list of IIOImages stored by add.
				Object overlayData = getObject(groupTag | 0x00003000);
				int numberOfFrames;
				// Overlay bits held inside the pixel data use the image's frame count, with 0
				// treated as 1, and the origin stays 0,0 because the coordinates are not read on
				// this path.
				if (overlayData == null) {
					// overlay data may be embedded in pixel data
					numberOfFrames = getInt(0x00280008); // Number of Frames
					if (numberOfFrames == 0) {
						numberOfFrames = 1;
					}
					if (numberOfFrames == 1) {
						o = new SingleframeOverlay(type, x0, y0);
					} else {
						o = new MultiframeOverlay(type, x0, y0, 0);
					}
				} else if ((rows > 0) && (columns > 0) && (getObject(Tag.PixelData) instanceof PixelData)) {
		
					// The stored origin is 1-based, row first and then column. {10, 20} gives y0 =
					// 9 and x0 = 19, and a missing coordinate stays 0.
					if (coords != null) {
						if (coords.length > 0) {
							// 1-based
							y0 = coords[0]-1;
						}
						if (coords.length > 1) {
							// 1-based
							x0 = coords[1]-1;
						}
					}
					
					int frameOrigin;
					boolean hasMultipleFrames = has(groupTag | 0x00000015);
					// A frame count element that is present but not positive skips the group. The
					// frame origin is 1-based as well, so a stored 1 becomes 0.
					if (hasMultipleFrames) {
						if ((numberOfFrames = getInt(groupTag | 0x00000015)) > 0) {
							frameOrigin = getInt(groupTag | 0x00000051) - 1;
							o = new MultiframeOverlay(type, x0, y0, frameOrigin);
						} else {
							continue;
						}
					} else {
						numberOfFrames = 1;
						o = new SingleframeOverlay(type, x0, y0);
					}
				} else {
					continue;
				}
	
				// optional elements
				String description;
				if ((description = getString(groupTag | 0x00000022)) != null) {
					o.setDescription(description);
				}
				String subtype;
				if ((subtype = getString(groupTag | 0x00000045)) != null) {
					o.setSubtype(subtype);
				}
				String label;
				if ((label = getString(groupTag | 0x00001500)) != null) {
					o.setLabel(label);
				}
				if (has(groupTag | 0x00001301)) {
					o.setROIArea(getInt(groupTag | 0x00001301));
				}
				if (has(groupTag | 0x00001302)) {
					o.setROIMean(getDouble(groupTag | 0x00001302));
				}
				if (has(groupTag | 0x00001303)) {
					o.setROIStandardDeviation(getDouble(groupTag | 0x00001303));
				}
				
				// Builds a temporary one-sample, one-bit-stored data set around the image pixel
				// data. Its HighBit is the overlay's bit position, so the reader pulls out just
				// that bit plane for each frame.
				if (overlayData == null) {
					DataSet overlayDataSet = new DataSet();

					overlayDataSet.put(Tag.PixelData, getObject(Tag.PixelData));
					
					overlayDataSet.set(0x00280008, numberOfFrames); // Number of Frames

					overlayDataSet.set(Tag.Rows, getInt(Tag.Rows));
					overlayDataSet.set(Tag.Columns, getInt(Tag.Columns));
					overlayDataSet.set(Tag.BitsAllocated, getInt(Tag.BitsAllocated));
					overlayDataSet.set(Tag.HighBit, getInt(groupTag | 0x00000102)); // High Bit from overlay bit position

					overlayDataSet.set(Tag.BitsStored, 1);
					overlayDataSet.set(Tag.PixelRepresentation, 0);
					overlayDataSet.set(Tag.PlanarConfiguration, 0);
					overlayDataSet.set(Tag.SamplesPerPixel, 1);
					
					// The reader reads from the temporary data set, one frame per readRaster call.
					DicomReader reader = new DicomReader(); // use all the reader machinery
					reader.setInput(overlayDataSet);
					for (int frameIndex=0; frameIndex<numberOfFrames; frameIndex++) {
						o.addRaster((WritableRaster)reader.readRaster(frameIndex, null));
					}
				} else if (overlayData instanceof DicomElement) {
					for (int frameIndex=0; frameIndex<numberOfFrames; frameIndex++) {
						WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, columns, rows, 1, null);
						Rectangle bounds = raster.getBounds();
						int[] bandOffsets = { 0 };
						DicomRasterOps.readPixels(((DicomElement)overlayData).open(), frameIndex, 1, raster, 1, 0, false, columns, rows, bounds, bounds, bandOffsets, bandOffsets, 1, 1);
						o.addRaster(raster);
					}
				} else {
					// A single stored IIOImage is treated as a one-entry list. Each image's raster
					// must be writable.
					for (Object image : (overlayData instanceof List) ? (List<?>)overlayData : List.of(overlayData)) {
						o.addRaster((WritableRaster)((IIOImage)image).getRaster());
					}
				}
			}
			numOverlays++;
		}

		if (o == null) {
			return null;
		}

		// define own color
		o.setColor(index, numOverlays, 0.23F, 0.7F, 1.00F);

		return o;
	}

	/**
	 * Writes the overlay into the first group whose type element is absent or empty, so removing
	 * an overlay frees its group for reuse. The origin and frame origin are stored 1-based, the
	 * opposite of what getOverlay does.
	 */
	public void add(Overlay overlay) {
		for (int group=0x6000; group < 0x6020; group += 2) {
			int groupTag = group << 16;
			String type = getString(groupTag | 0x00000040);
			if ((type == null) || (type.length() == 0)) {
				put(groupTag | 0x00000010, overlay.height);
				put(groupTag | 0x00000011, overlay.width);
				put(groupTag | 0x00000040, overlay.getType());
				
				// The origin is stored row first, then column. minY 0 and minX 0 give {1, 1}.
				put(groupTag | 0x00000050, new int[] { overlay.getMinY() + 1, overlay.getMinX() + 1 }); // 1 based

				put(groupTag | 0x00000100, 1); // BitsAllocated
				put(groupTag | 0x00000102, 0); // bit position

				String description = overlay.getDescription();
				if (description != null) {
					put(groupTag | 0x00000022, description);
				}
				
				String subtype = overlay.getSubtype();
				if (subtype != null) {
					put(groupTag | 0x00000045, subtype);
				}
				
				String label = overlay.getLabel();
				if (label != null) {
					put(groupTag | 0x00001500, label);
				}

				Integer roiArea = overlay.getROIArea();
				if (roiArea != null) {
					put(groupTag | 0x00001301, roiArea);
				}

				Double roiMean = overlay.getROIMean();
				if (roiMean != null) {
					put(groupTag | 0x00001302, roiMean);
				}

				Double roiStandardDeviation = overlay.getROIStandardDeviation();
				if (roiStandardDeviation != null) {
					put(groupTag | 0x00001303, roiStandardDeviation);
				}
				
				// A multiframe overlay stores its frame count, its origin and a list of IIOImages,
				// one per frame, while a single-frame overlay stores one IIOImage. getOverlay
				// reads back both forms.
				if (overlay instanceof MultiframeOverlay) {
					MultiframeOverlay multiframeOverlay = (MultiframeOverlay)overlay; 
					int numFrames = multiframeOverlay.getNumFrames();
					put(groupTag | 0x00000015, numFrames);
					put(groupTag | 0x00000051, multiframeOverlay.getFrameOrigin() + 1); // 1 based
					List<IIOImage> images = new ArrayList<IIOImage>(numFrames);
					for (int frame = 0; frame < numFrames; ++frame) {
						images.add(new IIOImage(multiframeOverlay.getRaster(frame), null, null));
					}
					put(groupTag | 0x00003000, images);
				} else {
					put(groupTag | 0x00003000, new IIOImage(((SingleframeOverlay)overlay).getRaster(), null, null));
				}
				
				return;
			}
		}
		
		// Reached only when all 16 groups from 6000 to 601E already have a type.
		throw new IndexOutOfBoundsException("Maximum number of overlays reached");
	}

	/**
	 * Uses the same 0-based count of groups in use as getOverlay. An index beyond the groups in
	 * use removes nothing.
	 */
	public void removeOverlay(int index) {
		for (int group=0x6000; group < 0x6020; group += 2) {
			int groupTag = group << 16;
			String type = getString(groupTag | 0x00000040);
			if ((type != null) && (type.length() > 0)) {
				if (index-- == 0) {
					// remove all elements of this overlay group
					Integer tag;
					// ceilingKey finds the lowest remaining tag at or above the group start, and
					// the mask stops at the first tag of another group. For group 6002 this
					// removes every tag from 0x60020000 to 0x6002FFFF.
					while ((tag = this.elements.ceilingKey(groupTag)) != null && (tag & 0xffff0000) == groupTag) {
						this.elements.remove(tag);
					}
					break;
				}
			}
		}
	}

	/**
	 * Copies the raw bytes only when the value is a DicomElement read from a stream. Any other
	 * value, or an absent tag, writes nothing.
	 */
	public void copyStream(int tag, OutputStream os) throws IOException {
		DataElement de = get(tag);
		if (de != null && (de.value instanceof DicomElement)) {
			((DicomElement)de.value).writeTo(os);
		}
	}

	/**
	 * Like the OutputStream form, except that the bytes are converted according to the element's
	 * VR.
	 */
	public void copyStream(int tag, ImageOutputStream ios) throws IOException {
		DataElement de = get(tag);
		if (de != null && (de.value instanceof DicomElement)) {
			((DicomElement)de.value).writeConverted(ios, de.getVR());
		}
	}

	/**
	 * Returns null unless the value is a DicomElement, and each call opens the element again.
	 */
	public InputStream getStream(int tag) throws IOException {
		DataElement de = get(tag);
		if (de != null && (de.value instanceof DicomElement)) {
			return new ImageInputStreamAdapter(((DicomElement)de.value).open());
		}
		return null;
	}

	/**
	 * Removes all unwritable data elements (no VR)
	 * @return whether it has removed elements
	 */
	@Deprecated
	public boolean removeUnwritableElements() {
		// Returns true when an element was removed at any depth, including inside nested sequence
		// items.
		boolean removed = false;
		// Removal goes through the iterator, which avoids a ConcurrentModificationException during
		// the walk.
		for (Iterator<DataElement> it = this.elements.values().iterator(); it.hasNext(); ) {
			DataElement de = it.next();
			String vr = de.getVR();
			if (vr == null) {
				// unwritable data element
				it.remove();
				removed = true;
			} else if (vr.equals("SQ")) {
				if (de.value instanceof DataSet) {
					if (((DataSet)de.value).removeUnwritableElements()) {
						removed = true;
					}
				} else if (de.value instanceof List) {
					for (Object o: (List)de.value) {
						if ((o instanceof DataSet) && ((DataSet)o).removeUnwritableElements()) {
							removed = true;
						}
					}
				}
			}
		}
		return removed;
	}

	/**
	 * A private element is dropped whole, nested items included. Sequence items are searched only
	 * under non-private SQ elements, and the method returns true if anything was removed at any
	 * depth.
	 */
	public boolean removePrivateElements() {
		boolean removed = false;
		for (Iterator<DataElement> it = this.elements.values().iterator(); it.hasNext(); ) {
			DataElement de = it.next();
			if (de.isPrivate()) {
				it.remove();
				removed = true;
			} else {
				String vr = de.getVR();
				if (vr != null) {
					if (vr.equals("SQ")) {
						if (de.value instanceof DataSet) {
							if (((DataSet)de.value).removePrivateElements()) {
								removed = true;
							}
						} else if (de.value instanceof List) {
							for (Object o: (List)de.value) {
								if ((o instanceof DataSet) && ((DataSet)o).removePrivateElements()) {
									removed = true;
								}
							}
						}
					}
				}
			}
		}
		return removed;
	}

	/* package private */ final void applyDefaults() {
		// The plugin default is applied only when the tag is absent or null. An empty string
		// counts as present and is kept.
		if (getString(Tag.SpecificCharacterSet) == null && Plugin.specificCharacterSet != null) {
			put(Tag.SpecificCharacterSet, Plugin.specificCharacterSet);
		}
	}

	/* package private */ DataSet copy() {
		// The copy constructor shares every DataElement. Each element with a mutable value is then
		// replaced through entry.setValue, which changes no keys and so is allowed while
		// iterating.
		DataSet dataSet = new DataSet(this);
		for (Map.Entry<Integer,DataElement> entry: dataSet.elements.entrySet()) {
			DataElement e = entry.getValue();
			Object value = e.value;
			// Numbers and Strings are immutable, so sharing them is enough.
			if (value == null || value instanceof Number || value instanceof String) {
				// do nothing, keep the same reference
			} else {
				if (value instanceof byte[]) {
					value = ((byte[])value).clone();
				} else if (value instanceof short[]) {
					value = ((short[])value).clone();
				} else if (value instanceof int[]) {
					value = ((int[])value).clone();
				} else if (value instanceof float[]) {
					value = ((float[])value).clone();
				} else if (value instanceof double[]) {
					value = ((double[])value).clone();
				} else if (value instanceof long[]) {
					value = ((long[])value).clone();
				} else if (value.getClass().isArray()) {
					int len = Array.getLength(value);
					Object dest = Array.newInstance(value.getClass().getComponentType(), len);
					for (int z=0; z<len; z++) {
						Array.set(dest, z, copyValue(Array.get(value, z)));
					}
					value = dest;
				} else if (value instanceof DataSet) {
					value = ((DataSet)value).copy();
				} else if (value instanceof List) {
					List<Object> orig = (List)value;
					List<Object> copy = new ArrayList<Object>(orig.size());
					for (Object o: orig) {
						copy.add(copyValue(o));
					}
					value = copy;
				} else {
					value = copyValue(value);
				}
				// The new element keeps the tag and the attribute of the old one.
				entry.setValue(new DataElement(e.tag, value, e.attribute));
			}
		}

		return dataSet;
	}

	/**
	 * Values other than DataSets and PersonNames come back unchanged, which means pixel data,
	 * streams and images are shared between the copy and the original.
	 */
	private static Object copyValue(Object value) {
		if (value instanceof DataSet) {
			value = ((DataSet)value).copy();
		} else if (value instanceof PersonName) {
			value = new PersonName((PersonName)value);
		}
		return value;
	}
	
	/**
	 * Returns the live map view in tag order, so removing through it changes this data set.
	 */
	public Collection<DataElement> getDataElements() {
		return this.elements.values();
	}

	public String getPixelDataTransferSyntax() {
		TransferSyntax ts = getTransferSyntax();
		return (ts == null) ? null : ts.uid;
	}
	
	/* package private */ final PixelData getPixelData() {
		// Returns null when the value is not an encoded PixelData, for example a raster or an
		// image stored for writing.
		Object value = getPixelDataValue();
		return (value instanceof PixelData) ? (PixelData)value : null;
	}
	
	/* package private */ final Object getPixelDataValue() {
		// Checks the integer, float and double pixel data tags in that order and returns the first
		// non-null value.
		Object value;
		if ((value = getObject(Tag.PixelData)) != null) {
			return value;
		} else if ((value = getObject(0x7FE00008)) != null) { // Float Pixel Data
			return value;
		} else if ((value = getObject(0x7FE00009)) != null) { // Double Float Pixel Data
			return value;
		}
		return null;
	}
	
	/* package private */ final TransferSyntax getTransferSyntax() {
		PixelData pixelData = getPixelData();
		return (pixelData == null) ? null : pixelData.transferSyntax;
	}
	
	/**
	 * An unknown UID gives false before any pixel data check.
	 */
	public boolean canBeEncodedWith(String uid) {
		TransferSyntax transferSyntax = TransferSyntaxes.lookup(uid);
		return transferSyntax != null && supportsTransferSyntax(transferSyntax);
	}

	/* package private */ final boolean supportsTransferSyntax(TransferSyntax transferSyntax) {
		// pd covers only the integer pixel data tag, while formerEncoded also covers the float and
		// double pixel data tags.
		Object pd = getObject(Tag.PixelData);
		Object formerEncoded = getPixelDataValue();
		// ORIGINAL_SYNTAX stands for whatever syntax the held encoded pixel data uses. With no
		// encoded pixel data there is nothing to refer to, so it gives false.
		if (transferSyntax == TransferSyntaxes.ORIGINAL_SYNTAX) {
			if (formerEncoded instanceof PixelData) {
				transferSyntax = ((PixelData)formerEncoded).transferSyntax;
			} else {
				// no reference transfer syntax
				return false;
			}
		}
		// With raw attributes, a syntax is accepted only when its bigEndian flag equals
		// bigEndian. It must also match the syntax of any encoded pixel data already held.
		if (hasRawAttributes) {
			if (transferSyntax.bigEndian == this.bigEndian &&
					(formerEncoded == null || ((formerEncoded instanceof PixelData) && (transferSyntax == ((PixelData)formerEncoded).transferSyntax)))) {
				return true;
			} else {
				// PixelData is not compatible with current raw attributes
				return false;
			}
		} else if (pd == null) {
			// With no pixel data at all, native syntaxes are accepted and codec syntaxes are
			// refused.
			return !(transferSyntax instanceof AbstractCodecTransferSyntax);
		} else if (pd instanceof PixelData) {
			// Encoded pixel data is accepted unchanged when the syntax matches. Otherwise it must
			// be decodable before any re-encoding check.
			if (transferSyntax == ((PixelData)pd).transferSyntax) {
				// same transfer syntax
				return true;
			} else if (!((PixelData)pd).transferSyntax.canDecode()) {
				return false;
			}
		}
		if (transferSyntax instanceof AbstractCodecTransferSyntax) {
			if (!transferSyntax.canEncode()) {
				return false;
			}
			
			// Bit-depth limits: with BitsStored 12, JPEG baseline is refused while JPEG extended
			// passes this check.
			if (transferSyntax == TransferSyntaxes.JPEG_BASELINE) {
				if (getInt(Tag.BitsStored) > 8) {
					return false;
				}
			} else if (transferSyntax == TransferSyntaxes.JPEG_EXTENDED) {
				if (getInt(Tag.BitsStored) > 12) {
					return false;
				}
			}
			
			ColorModel colorModel;
			SampleModel sampleModel;

			// For encoded pixel data, the models come from a DicomReader opened on this set. A
			// read failure gives false, and the reader is disposed on every path.
			if (pd instanceof PixelData) {
				DicomReader reader = new DicomReader();
				reader.setInput(this);
				try {
					colorModel = reader.getColorModel();
					sampleModel = reader.getSampleModel();
				} catch (IOException ex) {
					return false;
				} finally {
					reader.dispose();
				}
			} else {
				// Nested collections are walked down to their first element, so a list of frames
				// is judged by its first frame.
				Object value = pd;
				while (value instanceof Collection) {
					value = ((Collection)value).iterator().next(); // take first value
				}
				if (((value instanceof IIOImage) ? ((IIOImage)value).hasRaster() : true)) {
					Raster raster = (value instanceof IIOImage) ? ((IIOImage)value).getRaster() : (Raster)value;
					sampleModel = raster.getSampleModel();
					// Builds an opaque gray model for one band and an sRGB model otherwise, using
					// the raster's transfer type.
					colorModel = new ComponentColorModel(ColorSpace.getInstance((sampleModel.getNumBands() == 1) ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
							false, false, Transparency.OPAQUE, sampleModel.getTransferType());
				} else {
					colorModel = ((IIOImage)value).getRenderedImage().getColorModel();
				}
				// The sample model finally used comes from DicomRasterOps.getSampleModel on the
				// stored value, whichever branch set it before.
				sampleModel = DicomRasterOps.getSampleModel(pd);
			}
	
			ImageTypeSpecifier imageTypeSpecifier = new ImageTypeSpecifier(colorModel, sampleModel);
			// Accepted only when an ImageIO writer exists for the syntax and reports that it can
			// encode this color and sample model pair. JPEG extended is checked against its own
			// writer.
			if ((transferSyntax instanceof ImageIOTransferSyntax) && ((ImageIOTransferSyntax)transferSyntax).writerSpi != null && ((ImageIOTransferSyntax)transferSyntax).writerSpi.canEncodeImage(imageTypeSpecifier)) {
				return true;
			} else if (transferSyntax instanceof JpegExtendedTransferSyntax) {
				if (((JpegExtendedTransferSyntax)transferSyntax).extendedWriterSpi != null && ((JpegExtendedTransferSyntax)transferSyntax).extendedWriterSpi.canEncodeImage(imageTypeSpecifier)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			// Native syntaxes are accepted once the checks above have passed.
			return true;
		}
	}

	/* package private */ final void setRasterAttributes(final SampleModel sampleModel, final ColorModel anatomicColorModel, ColorModel colorModel) throws DicomException {
		// Bits come from the first band's sample size and are lowered to the anatomic color
		// model's depth when that is smaller. A USHORT raster with a 12-bit model gives
		// BitsAllocated 16, BitsStored 12 and HighBit 11.
		int bits = sampleModel.getSampleSize(0);
		if (anatomicColorModel != null) {
			int cbits = DicomRasterOps.getBitDepth(anatomicColorModel);
			if (cbits < bits) {
				bits = cbits;
			}
		}
		// 0028,0100 Bits Allocated, 0028,0101 Bits Stored, 0028,0102 High Bit, 0028,0103 Pixel Representation
		switch (sampleModel.getDataType()) {
		// One-bit samples keep BitsAllocated 1; every other depth uses the full size of the data
		// type.
		case DataBuffer.TYPE_BYTE:
			put(Tag.BitsAllocated, (bits == 1) ? 1 : 8);
			put(Tag.BitsStored, bits);
			put(Tag.HighBit, bits - 1);
			put(Tag.PixelRepresentation, 0);
			break;
		case DataBuffer.TYPE_USHORT:
			put(Tag.BitsAllocated, (bits == 1) ? 1 : 16);
			put(Tag.BitsStored, bits);
			put(Tag.HighBit, bits - 1);
			put(Tag.PixelRepresentation, 0);
			break;
		case DataBuffer.TYPE_SHORT:
			put(Tag.BitsAllocated, (bits == 1) ? 1 : 16);
			put(Tag.BitsStored, bits);
			put(Tag.HighBit, bits - 1);
			put(Tag.PixelRepresentation, 1);
			break;
		// For INT data, PixelRepresentation is 0 only when an anatomic model is given and it
		// reports unsigned values; otherwise it is 1.
		case DataBuffer.TYPE_INT:
			put(Tag.BitsAllocated, (bits == 1) ? 1 : 32);
			put(Tag.BitsStored, bits);
			put(Tag.HighBit, bits - 1);
			put(Tag.PixelRepresentation, (anatomicColorModel != null && !DicomRasterOps.isSigned(anatomicColorModel)) ? 0 : 1);
			break;
		// Float and double data force MONOCHROME2 and drop BitsStored, HighBit and
		// PixelRepresentation, because those describe integer samples.
		case DataBuffer.TYPE_FLOAT:
			put(Tag.PhotometricInterpretation, "MONOCHROME2");
			put(Tag.BitsAllocated, 32);
			remove(Tag.BitsStored);
			remove(Tag.HighBit);
			remove(Tag.PixelRepresentation);
			break;
		case DataBuffer.TYPE_DOUBLE:
			put(Tag.PhotometricInterpretation, "MONOCHROME2");
			put(Tag.BitsAllocated, 64);
			remove(Tag.BitsStored);
			remove(Tag.HighBit);
			remove(Tag.PixelRepresentation);
			break;
		default:
			throw new DicomException("Unsupported", "DataType " + sampleModel.getDataType());
		}
		
		// PlanarConfiguration is written only for multi-band data. A ComponentSampleModel with a
		// pixel stride of 1 has its bands stored apart and gives 1, and interleaved layouts give
		// 0.
		int numBands = sampleModel.getNumBands();
		put(Tag.SamplesPerPixel, numBands);
		if (numBands > 1) {
			put(Tag.PlanarConfiguration, ((sampleModel instanceof ComponentSampleModel) && ((ComponentSampleModel)sampleModel).getPixelStride() == 1) ? 1 : 0);
		}

		// Band counts other than 1, 3 and 4 leave PhotometricInterpretation as it is.
		String anatomicPhotometricInterpretation = getString(Tag.PhotometricInterpretation);
		switch (numBands) {
		case 1:
			// An existing MONOCHROME1, MONOCHROME2 or PALETTE COLOR value is kept only when no
			// color model is given. Any color model, or any other stored value, leads to a new
			// value.
			if (anatomicPhotometricInterpretation == null ||
					(!anatomicPhotometricInterpretation.equals("MONOCHROME1") &&
					 !anatomicPhotometricInterpretation.equals("MONOCHROME2") &&
					 !anatomicPhotometricInterpretation.equals("PALETTE COLOR")) ||
							colorModel != null) {
				// An IndexColorModel writes palette tables. Any other color model removes old
				// palette tables so that they cannot disagree with the new value.
				if (colorModel == null) {
					anatomicPhotometricInterpretation = "MONOCHROME2";
				} else if (colorModel instanceof IndexColorModel) {
					putPalette((IndexColorModel)colorModel);
					anatomicPhotometricInterpretation = "PALETTE COLOR";
				} else {
					// palette descriptors and data
					remove(Tag.RedPaletteColorLookupTableDescriptor);
					remove(Tag.GreenPaletteColorLookupTableDescriptor);
					remove(Tag.BluePaletteColorLookupTableDescriptor);
					remove(Tag.RedPaletteColorLookupTableData);
					remove(Tag.GreenPaletteColorLookupTableData);
					remove(Tag.BluePaletteColorLookupTableData);
					// Is MONOCHROME2 when the presentation is MONOCHROME2, or when it is not
					// MONOCHROME1 and VOI 1.0 maps to a presentation value at least as high as VOI
					// 0.0.
					if (colorModel instanceof VOIColorModel) {
						Presentation presentation = ((VOIColorModel)colorModel).presentation;
						anatomicPhotometricInterpretation = (presentation == Presentation.MONOCHROME2) ? "MONOCHROME2" :
								(presentation != Presentation.MONOCHROME1 && presentation.VOIToPValue(1.0F) >= presentation.VOIToPValue(0.0F)) ? "MONOCHROME2" : "MONOCHROME1";
					} else {
						// Compares the CIE Y (luminance) of the first component's minimum and
						// maximum. Luminance that rises with the value gives MONOCHROME2, and
						// luminance that falls gives MONOCHROME1.
						ColorSpace colorSpace = colorModel.getColorSpace();
						anatomicPhotometricInterpretation = (colorSpace.toCIEXYZ(new float[] { colorSpace.getMinValue(0) })[1] <=
							colorSpace.toCIEXYZ(new float[] { colorSpace.getMaxValue(0) })[1]) ? "MONOCHROME2" : "MONOCHROME1";
					}
				}
				put(Tag.PhotometricInterpretation, anatomicPhotometricInterpretation);
			}
			break;
		// Four bands keep an existing CMYK or ARGB only when no color model is given, and default
		// to CMYK when none is stored.
		case 4:
			if (anatomicPhotometricInterpretation == null ||
					(!anatomicPhotometricInterpretation.equals("CMYK") && !anatomicPhotometricInterpretation.equals("ARGB")) ||
							colorModel != null) {
				anatomicPhotometricInterpretation = (colorModel == null) ? "CMYK" : DicomColorSpace.getPhotometricInterpretation(colorModel.getColorSpace());
				put(Tag.PhotometricInterpretation, anatomicPhotometricInterpretation);
			}
			break;
		case 3:
			// The explicit color model wins, with the anatomic one as fallback. Any model
			// overrides a stored YBR, RGB or HSV value, and with no model and no stored value the
			// result is RGB.
			if (colorModel == null) {
				colorModel = anatomicColorModel;
			}
			if (anatomicPhotometricInterpretation == null || colorModel != null ||
					!(anatomicPhotometricInterpretation.equals("YBR_FULL") ||
							anatomicPhotometricInterpretation.equals("YBR_FULL_422") ||
							anatomicPhotometricInterpretation.equals("YBR_PARTIAL_422") ||
							anatomicPhotometricInterpretation.equals("YBR_PARTIAL_420") ||
							anatomicPhotometricInterpretation.equals("YBR_ICT") ||
							anatomicPhotometricInterpretation.equals("YBR_RCT") ||
							anatomicPhotometricInterpretation.equals("RGB") ||
							anatomicPhotometricInterpretation.equals("HSV"))) {
				put(Tag.PhotometricInterpretation, (colorModel == null) ? "RGB" : DicomColorSpace.getPhotometricInterpretation(colorModel.getColorSpace()));
			}
			break;
		}
	}

	/**
	 * Writes the three palette descriptors and the three data tables of 16-bit entries taken from
	 * the index color model.
	 */
	private void putPalette(IndexColorModel colorModel) {
		short[] shorts;
		int[] header;
		int len = colorModel.getMapSize();
		// The descriptor lists the entry count, the first mapped value 0 and 16 bits per entry. A
		// 256-entry map gives {256, 0, 16}, and the mask turns 65536 into 0. All three descriptors
		// share this one array.
		header = new int[] { len & 0xffff, 0, 16 };
		shorts = new short[len];
		// Each 8-bit component moves into the high byte of a 16-bit entry, so 255 becomes 0xFF00.
		for (int i=len-1; i>=0; i--) {
			shorts[i] = (short)(colorModel.getRed(i) << 8);
		}
		put(Tag.RedPaletteColorLookupTableDescriptor, header);
		put(Tag.RedPaletteColorLookupTableData, shorts);
		shorts = new short[len];
		for (int i=len-1; i>=0; i--) {
			shorts[i] = (short)(colorModel.getGreen(i) << 8);
		}
		put(Tag.GreenPaletteColorLookupTableDescriptor, header);
		put(Tag.GreenPaletteColorLookupTableData, shorts);
		shorts = new short[len];
		for (int i=len-1; i>=0; i--) {
			shorts[i] = (short)(colorModel.getBlue(i) << 8);
		}
		put(Tag.BluePaletteColorLookupTableDescriptor, header);
		put(Tag.BluePaletteColorLookupTableData, shorts);
	}

	/**
	 * Walks both maps in tag order and compares each pair of elements. A difference in the number
	 * of elements makes the sets unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataSet)) {
			return false;
		}
		DataSet ds = (DataSet)obj;
		Iterator i0 = this.elements.values().iterator();
		Iterator i1 = ds.elements.values().iterator();
		while (i0.hasNext() && i1.hasNext()) {
			DataElement d0 = (DataElement)i0.next();
			DataElement d1 = (DataElement)i1.next();
			if ((d0 == null && d1 != null) || (d0 != null && !d0.equals(d1))) {
				return false;
			}
		}
		if (i0.hasNext() || i1.hasNext()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Equal data sets hold elements of the same tags.
		return this.elements.keySet().hashCode();
	}

	/**
	 * Uses the frame's VOI LUT functional group, per-frame or shared, when present; otherwise the
	 * top-level data set holds the window and LUT elements.
	 */
	private DataSet getFrameGroup(int frame) {
		DataSet frameGroup = getFunctionalGroupMacro(0x00289132, frame); // Frame VOI LUT Sequence
		if (frameGroup == null) {
			frameGroup = this;
		}
		return frameGroup;
	}

	/**
	 * Returns how many windows or VOI LUTs the frame offers, 0 when none.
	 */
	@SuppressWarnings("unchecked")
	final int getVOILUTCount(int frame, VOILUTType voiLUTType) {
		DataSet frameGroup = getFrameGroup(frame);
		int count = 0;
		// The number of windows is the count of centers, limited by the count of widths. Centers
		// {40, 400} with widths {80} give 1. Only Number[] and Number values count, so a primitive
		// double[] gives 0.
		if (voiLUTType == VOILUTType.WINDOW) {
			Object center = frameGroup.getObject(0x00281050); // Window Center
			if (center instanceof Number[]) {
				count = ((Number[])center).length;
			} else if (center instanceof Number) {
				count = 1;
			}

			Object width = frameGroup.getObject(0x00281051); // Window Width
			if (width instanceof Number[]) {
				count = Math.min(count, ((Number[])width).length);
			} else if (width instanceof Number && count > 0) {
				count = 1;
			} else {
				count = 0;
			}
		} else {
			Object value = frameGroup.getObject(0x00283010); // VOI LUT Sequence
			if (value instanceof List) {
				count = ((List)value).size();
			} else if (value instanceof DataSet) {
				count = 1;
			}
		}
		return count;
	}
	
	/**
	 * Returns the explanation at lutIndex, or null when there are fewer entries or no sequence.
	 */
	@SuppressWarnings("unchecked")
	final String getVOILUTDescription(int frame, VOILUTType voiLUTType, int lutIndex) {
		int i = 0;
		DataSet frameGroup = getFrameGroup(frame);
		String description = null;
		if (voiLUTType == VOILUTType.WINDOW) {
			String[] descriptions = frameGroup.getStrings(0x00281055); // Window Center & Width Explanation
			if (descriptions != null && descriptions.length > lutIndex) {
				description = descriptions[lutIndex];
			}
		} else {
			List<DataSet> luts = frameGroup.getSequence(0x00283010); // VOI LUT Sequence
			if (luts == null) {
				return null;
			}
			for (DataSet lut: luts) {
				if (i++ == lutIndex) {
					description = lut.getString(0x00283003); // LUT Explanation
					break;
				}
			}
		}
		return description;
	}

	/**
	 * An empty UID string is reported as null.
	 */
	public String getSOPClass() {
		String uid = getString(0x00080016); // SOP Class UID
		if (uid == null || uid.length() == 0) {
			return null;
		} else {
			return uid;
		}
	}

	public String getSOPInstance() {
		String uid = getString(0x00080018); // SOP Instance UID
		if (uid == null || uid.length() == 0) {
			return null;
		} else {
			return uid;
		}
	}

	/**
	 * Stores the UID as a String, replacing any earlier value.
	 */
	public void setSOPClass(String uid) {
		set(0x00080016, uid);
	}

	public void setSOPInstance(String uid) {
		set(0x00080018, uid);
	}

}
