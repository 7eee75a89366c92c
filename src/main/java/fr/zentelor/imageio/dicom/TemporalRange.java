package fr.zentelor.imageio.dicom;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.Objects;

/**
 * A range of dates, times or date-times, as used by query (lenient) encodings. Either end may
 * be null for an open range.
 */
public final class TemporalRange<T extends Temporal> {

	private final T start;
	private final T end;

	public TemporalRange(T start, T end) {
		this.start = start;
		this.end = end;
	}

	public T getStart() {
		return start;
	}

	public T getEnd() {
		return end;
	}

	/**
	 * Formats the range as "start-end", padded with one trailing space to an even length. A
	 * LocalDate end is formatted as a date whatever the formatter is.
	 */
	public String format(DateTimeFormatter f) {
		String text = format(start, f) + "-" + format(end, f);
		return (text.length() & 1) == 1 ? text + " " : text;
	}

	private static String format(Temporal t, DateTimeFormatter f) {
		if (t == null)
			return "";
		return (t instanceof LocalDate ? DicomStringFormats.dateFormat : f).format(t);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TemporalRange))
			return false;
		TemporalRange<?> other = (TemporalRange<?>) o;
		return Objects.equals(start, other.start) && Objects.equals(end, other.end);
	}

	@Override
	public int hashCode() {
		return Objects.hash(start, end);
	}

	@Override
	public String toString() {
		return (start == null ? "" : start.toString()) + "-" + (end == null ? "" : end.toString());
	}

}
