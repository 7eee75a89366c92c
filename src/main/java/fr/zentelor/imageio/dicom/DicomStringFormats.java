/*
 * Holds the shared parsing formats for DICOM date, date-time and time strings, and a table from
 * DICOM character set terms to Java charset names. It also keeps per-instance settings that
 * subclasses fix through the constructor. The static formatters and map are built once when the
 * class loads and are shared by every instance.
 */
package fr.zentelor.imageio.dicom;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;

abstract class DicomStringFormats {
    final static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);

    /* Non-standard date format, also accepted */
    final static DateTimeFormatter legacyDateFormat = DateTimeFormatter.ofPattern("yyyy.MM.dd", Locale.US);

    /**
     * Requires the dot and exactly six fraction digits. The bracketed Z makes a trailing offset
     * such as +0100 optional, so values with and without a zone both parse.
     */
    final static DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSS[Z]", Locale.US);

    final static DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HHmmss.SSSSSS", Locale.US);

    /**
     * Same fields as timeFormat, but with colons between hours, minutes and seconds.
     */
    final static DateTimeFormatter colonTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS", Locale.US);

    /**
     * Keys are the terms exactly as written, including the empty term. Each ISO 2022 variant maps
     * to the same charset as its ISO_IR counterpart.
     */
    final static HashMap<String, String> charsetNames = new HashMap<>();

    static {
        charsetNames.put("", "ISO-8859-1");
        charsetNames.put("ISO 2022 IR 6", "ISO-8859-1");
        charsetNames.put("ISO_IR 100", "ISO-8859-1");
        charsetNames.put("ISO_IR 101", "ISO-8859-2");
        charsetNames.put("ISO_IR 109", "ISO-8859-3");
        charsetNames.put("ISO_IR 110", "ISO-8859-4");
        charsetNames.put("ISO_IR 144", "ISO-8859-5");
        charsetNames.put("ISO_IR 127", "ISO-8859-6");
        charsetNames.put("ISO_IR 126", "ISO-8859-7");
        charsetNames.put("ISO_IR 138", "ISO-8859-8");
        charsetNames.put("ISO_IR 148", "ISO-8859-9");
        charsetNames.put("ISO_IR 13", "JIS_X0201");
        charsetNames.put("ISO_IR 166", "ISO-8859-11");
        charsetNames.put("GB18030", "GB18030");
        charsetNames.put("ISO_IR 192", "UTF-8");
        charsetNames.put("GBK", "GBK");
        charsetNames.put("ISO 2022 IR 100", "ISO-8859-1");
        charsetNames.put("ISO 2022 IR 101", "ISO-8859-2");
        charsetNames.put("ISO 2022 IR 109", "ISO-8859-3");
        charsetNames.put("ISO 2022 IR 110", "ISO-8859-4");
        charsetNames.put("ISO 2022 IR 144", "ISO-8859-5");
        charsetNames.put("ISO 2022 IR 127", "ISO-8859-6");
        charsetNames.put("ISO 2022 IR 126", "ISO-8859-7");
        charsetNames.put("ISO 2022 IR 138", "ISO-8859-8");
        charsetNames.put("ISO 2022 IR 148", "ISO-8859-9");
        charsetNames.put("ISO 2022 IR 13", "JIS_X0201");
        charsetNames.put("ISO 2022 IR 166", "ISO-8859-11");
    }

    /** DA, DT and TM values may also be ranges (and, when written, free text), as in queries. */
    final boolean lenient;

    /**
     * Mutable, unlike lenient, so each instance can change its own fallback charset name.
     */
    String defaultCharset = "ISO-8859-1";

    DicomStringFormats(boolean lenient) {
        this.lenient = lenient;
    }
}
