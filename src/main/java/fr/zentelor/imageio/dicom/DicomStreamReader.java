/*
 * Decodes DICOM data elements from an ImageInputStream into DataSet trees, following the byte
 * order and VR encoding of the current TransferSyntax. readDataSet, readGroup and nested sequence
 * items all go through readDataElement, which reads a tag, settles the VR from the stream or the
 * Dictionary, reads the value length with readValueLength and hands the value to readValue.
 * readValue picks a ValueDecoder from the READERS table by VR. A stack of the data sets being
 * filled lets decoders look up earlier elements, such as the frame count or the pixel
 * representation. Large values such as pixel data are not copied but recorded by stream position,
 * which sets valueDeferred. Deviations from the format are either reported to the optional
 * AttributeSink and worked around, or thrown as DicomException.
 */
package fr.zentelor.imageio.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.imageio.stream.ImageInputStream;

/**
 * Each read method advances the shared stream position, and fields such as syntax, length,
 * defaultCharset and frameOffsets are updated while reading, so what one call returns depends on
 * what earlier calls consumed.
 */
final class DicomStreamReader extends DicomStringFormats {
  /**
   * Receives violation reports; when null, reportViolation drops them silently.
   */
  final private AttributeSink listener;

  // Input data
  final private Input input;
  /**
   * Taken from input once; every decoder reads through it and relies on applyByteOrder having set
   * its byte order.
   */
  final private ImageInputStream stream;

  // Transfer syntax used for decoding
  private TransferSyntax syntax;
  /**
   * When set, values are kept as raw bytes except sequences and pixel data tags, returned data
   * sets are flagged with hasRawAttributes and the byte order, and SpecificCharacterSet no longer
   * changes defaultCharset.
   */
  final private boolean rawValues;

  // Length of the DICOM stream (if any)
  private long length;

  // Frame offsets
  private long[] frameOffsets;

  // Stack of data sets being read
  final private LinkedList<DataSet> dataSetStack = new LinkedList<>();

  // Fields for error reporting
  private int currentTag;

  // Set when a value was left in the stream and only referenced by its position
  private boolean valueDeferred;

  // Reference to the last encapsulated document, whose length may be set by a later element
  private DicomElement bulkDataRef;

  /**
   * Reads implicit VR little endian with no listener, so every violation is silently dropped, and
   * with strict parsing of date and time values.
   */
  DicomStreamReader(Input input) throws IOException {
    super(false);
    this.input = input;
    syntax = TransferSyntaxes.IMPLICIT_LITTLE_ENDIAN;
    listener = null;
    rawValues = false;
    stream = input.getStream();
    length = input.length();
  }

  /**
   * The lenient flag, passed to the superclass, enables the range forms of DA, DT and TM values in
   * the decoders below.
   */
  DicomStreamReader(
      Input input,
      TransferSyntax syntax,
      AttributeSink listener,
      boolean rawValues,
      boolean lenient) throws IOException {
    super(lenient);
    this.listener = listener;
    this.rawValues = rawValues;
    this.syntax = syntax;
    this.input = input;
    stream = input.getStream();
    // A negative length disables the end-of-stream checks in readValueLength, readValue and the SQ
    // decoder.
    length = input.length();
  }

  private void readFully(byte[] b) throws IOException {
    stream.readFully(b);
  }

  /**
   * Accepts 8 characters with dateFormat or 10 characters with legacyDateFormat; any other length
   * or a parse failure is reported and yields null, so a multi-valued DA can hold null entries.
   */
  private LocalDate parseDate(String dateString) {
    int l = dateString.length();
    if (l != 8 && l != 10) {
      reportViolation("ProtocolViolation", "DA VR value length");
      return null;
    }
    try {
      return LocalDate.parse(dateString, l == 8 ? dateFormat : legacyDateFormat);
    } catch (DateTimeParseException e) {
      reportViolation("ProtocolViolation", "DA VR value format");
      return null;
    }
  }

  /**
   * A value over 16 characters is reported but still parsed; only a string that fails to parse
   * becomes null.
   */
  private Double parseDecimal(String decString) {
    if (decString.length() > 16) {
      reportViolation("ProtocolViolation", "DS VR value length");
    }
    try {
      return new Double(decString);
    } catch (NumberFormatException e) {
      reportViolation("ProtocolViolation", "DS VR value format");
      return null;
    }
  }

  /**
   * Returns a LocalDate, LocalDateTime or ZonedDateTime depending on how much of the value is
   * present. The missing tail is filled from a template so that a partial value still matches
   * dateTimeFormat. For example, a 4-character year gets "0101000000.000000" appended and, being
   * no longer than 8 characters, is parsed from its first 8 characters as the first day of that
   * year.
   */
  private Temporal parseDateTime(String dateTimeString) {
    // Split off the time zone offset, if any
    int p = dateTimeString.indexOf('+');
    // A '+' is looked for first, and only when there is none does the first '-' start the offset;
    // in lenient mode the DT decoder splits ranges on '-' before calling here.
    if (p < 0) {
      p = dateTimeString.indexOf('-');
    }
    String tz;
    if (p < 0) {
      tz = null;
    } else {
      tz = dateTimeString.substring(p);
      dateTimeString = dateTimeString.substring(0, p);
    }
    int l = dateTimeString.length();
    if (l > 21) {
      reportViolation("ProtocolViolation", "DT VR value length");
      dateTimeString = dateTimeString.substring(0, 21);
    } else {
      // Pads from the template at the current length; a 12-character value gets the last 9
      // template characters, "00.000000", reaching the full 21.
      dateTimeString += "00000101000000.000000".substring(l);
    }
    try {
      // The length before padding decides the type, so a zone offset on a value of 8 characters or
      // fewer is dropped.
      if (l > 8) {
        if (tz == null) {
          return LocalDateTime.parse(dateTimeString, dateTimeFormat);
        } else {
          return ZonedDateTime.parse(dateTimeString + tz, dateTimeFormat);
        }
      } else {
        return LocalDate.parse(dateTimeString.substring(0, 8), dateFormat);
      }
    } catch (DateTimeParseException e) {
      reportViolation("ProtocolViolation", "DT VR value format");
      return null;
    }
  }

  /**
   * A value over 12 characters is only reported; a number outside the int range fails
   * Integer.valueOf and becomes null.
   */
  private Integer parseInteger(String intString) {
    if (intString.length() > 12) {
      reportViolation("ProtocolViolation", "IS VR value length");
    }
    try {
      return Integer.valueOf(intString);
    } catch (NumberFormatException e) {
      reportViolation("ProtocolViolation", "IS VR value format");
      return null;
    }
  }

  /**
   * Splits into at most three '='-separated groups, and each group into at most five '^'-separated
   * components; blank components stay null in the five-slot array passed to PersonName.add.
   */
  private PersonName parsePersonName(String nameString) {
    if (nameString.length() > 770) {
      reportViolation("ProtocolViolation", "PN VR value length");
    }
    nameString = nameString.trim();
    if (nameString.length() == 0) {
      return null; // Return a null value if the name is entirely blank
    }
    PersonName personName = new PersonName();
    // String.split drops trailing empty strings, so a trailing '=' adds no group.
    String[] names = nameString.split("=");
    if (names.length > 3) {
      reportViolation("ProtocolViolation", "Too many groups in PN");
      names = Arrays.copyOf(names, 3);
    }
    for (String name : names) {
      // Split into at most six parts so that extra components can be detected
      String[] groups = name.split("\\^", 6);
      String[] components = new String[5];
      int n = groups.length;
      if (n > 5) {
        reportViolation("ProtocolViolation", "Too many components in PN");
        n = 5;
      }
      for (int i = 0; i < n; i++) {
        String s = groups[i].trim();
        if (s.length() > 0) {
          components[i] = s;
        }
      }
      personName.add(components);
    }
    return personName;
  }

  /**
   * Chooses timeFormat or colonTimeFormat by whether a ':' occurs, padding short values from a
   * template. For example, a 4-character value without colons gets "00.000000" appended, reaching
   * the 13 characters of the template. Longer values are reported and truncated before parsing.
   */
  private LocalTime parseTime(String timeString) {
    int l = timeString.length();
    try {
      if (timeString.indexOf(':') < 0) {
        if (l > 13) {
          reportViolation("ProtocolViolation", "TM VR value length");
          timeString = timeString.substring(0, 13);
        } else {
          timeString += "000000.000000".substring(l);
        }
        return LocalTime.parse(timeString, timeFormat);
      } else {
        if (l > 15) {
          reportViolation("ProtocolViolation", "TM VR value length");
          timeString = timeString.substring(0, 15);
        } else {
          timeString += "00:00:00.000000".substring(l);
        }
        return LocalTime.parse(timeString, colonTimeFormat);
      }
    } catch (DateTimeParseException e) {
      reportViolation("ProtocolViolation", "TM VR value format");
      return null;
    }
  }

  private static final String[] EMPTY_STRINGS = new String[0];

  /**
   * Trims the whole string and splits on backslash; unlike parseMultiValue, an all-blank value
   * gives an empty array, which the decoders turn into null.
   */
  private static String[] splitValues(String s) {
    s = s.trim();
    if (s.length() == 0) {
      return EMPTY_STRINGS;
    } else {
      return s.split("\\\\");
    }
  }

  /**
   * Returns null, a single String, or a String array. String.split discards trailing empty
   * strings, so a value made only of backslashes splits into zero elements and also yields null.
   */
  private static Object parseMultiValue(String s) {
    if (s.length() == 0) {
      return null;
    }
    String values[] = s.split("\\\\");
    if (values.length == 0) {
      return null;
    }
    if (values.length == 1) {
      return values[0];
    }
    return values;
  }

  private static void throwProtocolViolation(int tag, String details) throws DicomException {
    throw new DicomException("ProtocolViolation", tag, details);
  }

  /**
   * 0xFFFFFFFF is the undefined-length marker; decoders that need a real byte count call this
   * before allocating.
   */
  private static void checkDefinedLength(long valueLength) throws DicomException {
    if (valueLength == 0xFFFFFFFFL) {
      throw new DicomException("ProtocolViolation",
          "Unexpected undefined length");
    }
  }

  /**
   * Java arrays are int-indexed, so a length or element count above Integer.MAX_VALUE is reported
   * and true is returned; callers then give an empty result instead of allocating.
   */
  private boolean checkLength(long valueLength) {
    if (valueLength > Integer.MAX_VALUE) {
      reportViolation("Unsupported", "Value is too long");
      return true;
    }
    return false;
  }

  /**
   * Reads exactly valueLength bytes and decodes them with the named charset. One trailing NUL pad
   * byte is dropped, while space padding is left for callers to trim.
   */
  private String readString(long valueLength, String charset) throws IOException {
    // We don't support values larger than 0x7fffffff bytes
    if (valueLength == 0L) {
      return "";
    }
    checkDefinedLength(valueLength);
    if (checkLength(valueLength)) {
      return "";
    }
    byte[] b = new byte[(int) valueLength];
    readFully(b);
    // Remove padding at end if any
    if (b[(int) valueLength - 1] == 0) {
      valueLength--;
    }
    try {
      return new String(b, 0, (int) valueLength, charset);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name, such as one taken from SpecificCharacterSet, surfaces as a
      // DicomException carrying the current tag.
      throw new DicomException("Unsupported", currentTag, "Character encoding");
    }
  }

  /**
   * Uses defaultCharset, which a SpecificCharacterSet element read earlier in the stream may have
   * replaced.
   */
  private String readDefaultString(long valueLength) throws IOException {
    return readString(valueLength, defaultCharset);
  }

  /**
   * Reused buffer for the two VR characters, read once per element in explicit VR syntaxes.
   */
  private final byte[] vrBytes = new byte[2];

  /**
   * Reads the group and then the element, each as an unsigned 16-bit value in the current byte
   * order.
   */
  private int readTag() throws IOException {
    return Tag.create(stream.readUnsignedShort(), stream.readUnsignedShort());
  }

  /**
   * Loops because skipBytes may skip fewer bytes than asked. A zero return ends the loop, so a
   * truncated stream leaves the position at its end instead of spinning.
   */
  private void skipBytes(long amount) throws IOException {
    long skipped = 0L;
    while (skipped < amount) {
      long n = stream.skipBytes(amount - skipped);
      if (n == 0L) {
        // End of the input stream reached
        break;
      }
      skipped += n;
    }
  }

  /**
   * Records the value's stream position and length as a single fragment of a MonolithicPixelData
   * sized by frameCount, then skips the bytes without reading them.
   */
  private MonolithicPixelData readBulkData(
      long valueLength,
      TransferSyntax compressionSyntax,
      String vr) throws IOException {
    MonolithicPixelData pixelData = new MonolithicPixelData(
        compressionSyntax, vr, frameCount());
    pixelData.addFragment(input, streamPosition(), valueLength);
    valueDeferred = true;
    skipBytes(valueLength);
    return pixelData;
  }

  /**
   * A VR counts as known only if READERS has a decoder for it.
   */
  private static boolean isKnownVr(String vr) {
    if (READERS.get(vr) != null) {
      return true;
    }
    return false;
  }

  /**
   * In explicit VR syntaxes the VR decides the layout: the long forms have two reserved bytes
   * followed by a 32-bit length, and the rest have a 16-bit length right after the VR. Implicit VR
   * always uses a 32-bit length. Lengths are kept unsigned in a long, so 0xFFFFFFFF stays
   * distinguishable as undefined.
   */
  private long readValueLength(String vr) throws IOException {
    long valueLength;
    if (syntax.explicitVr) {
      switch (vr) {

        case "OB":
        case "OD":
        case "OF":
        case "OL":
        case "OV":
        case "OW":
        case "SQ":
        case "UN":
          skipBytes(2);
          valueLength = stream.readInt() & 0xffffffffL;
          // Do some extra checks to avoid issues with encodings slightly deviating from the
          // specification
          if (valueLength != 0xffffffffL) {
            if ((valueLength & 1L) == 1L) {
              reportViolation("ProtocolViolation", vr + " value length is not even");
            }
            // Handles files that put a short-form length in the reserved field. Seeking back 6
            // bytes lands on that field. If its 16-bit value is positive and fits before the end
            // of the stream, it becomes the length, and the stream is left right after it, where a
            // short-form value would begin.
            if (this.length >= 0L && valueLength + streamPosition() > this.length) {
              stream.seek(streamPosition() - 6);
              long tmp = stream.readShort() & 0xffffL;
              if (tmp > 0L && tmp + streamPosition() <= this.length) {
                reportViolation("ProtocolViolation", vr + " value length in reserved field");
                valueLength = tmp;
              }
            }
          }
          break;

        // UC, UR and UT use the same long form but are not checked for undefined length here, so
        // the odd-length and overrun checks run on every value.
        case "UC":
        case "UR":
        case "UT":
          skipBytes(2);
          valueLength = stream.readInt() & 0xffffffffL;
          // Do some extra checks to avoid issues with encodings slightly deviating from the
          // specification
          if ((valueLength & 1L) == 1L) {
            reportViolation("ProtocolViolation", vr + " value length is not even");
          }
          if (this.length >= 0L && valueLength + streamPosition() > this.length) {
            stream.seek(streamPosition() - 6);
            long tmp = stream.readShort() & 0xffffL;
            if (tmp > 0L && tmp + streamPosition() <= this.length) {
              reportViolation("ProtocolViolation", vr + " value length in reserved field");
              valueLength = tmp;
            }
          }
          break;

        default:
          valueLength = stream.readShort() & 0xffffL;
          if ((valueLength & 1L) == 1L) {
            reportViolation("ProtocolViolation", "Value length is not even");
          }
          break;
      }
    } else {
      valueLength = stream.readInt() & 0xffffffffL;
      // Warn about odd length values, undefined length is ignored since we don't know the VR
      if (valueLength != 0xffffffffL && (valueLength & 1L) == 1L) {
        reportViolation("ProtocolViolation", "Value length is not even");
      }
    }
    return valueLength;
  }

  /**
   * Returns the decoded value, raw bytes, a DicomElement or bulk-data object pointing into the
   * stream, or null. The placeholder VRs ox, xs and ws are resolved to concrete VRs before a
   * decoder is chosen, since READERS is keyed by concrete VRs.
   */
  private Object readValue(int tag, String vr, long valueLength) throws IOException {
    // Check the expected length against the bytes that actually remain in the stream
    if (length >= 0L && valueLength != 0xffffffffL && valueLength + streamPosition() > length) {
      reportViolation("ProtocolViolation", "Value length " + valueLength
          + " larger that remaining bytes in stream, value not read");
      // Seeking to the end makes the next readTag hit end of stream, so readDataSet stops there.
      stream.seek(length);
      return null;
    }

    // Elements listed in Dictionary.overlayTags are skipped and returned as DicomElement position
    // references, which sets valueDeferred.
    if (Dictionary.overlayTags.contains(tag)) {
      // These values are not read, only referenced by their position in the stream
      if (valueLength == 0L) {
        return null;
      }
      if (valueLength > 0L) {
        long pos = stream.getStreamPosition();
        DicomElement value;

        // Encapsulated document: look for PDF or XML content
        if (tag == 0x420011 && valueLength > 4) {
          byte[] b = new byte[4];
          readFully(b);
          if ((b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F')
              || (b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm')) {
            skipBytes(valueLength - 5);
            int tmp = stream.read();
            if (tmp == -1) {
              throw new EOFException();
            }
            if (tmp == 0) {
              // Exclude the trailing null padding byte
              value = new DicomElement(input, pos, valueLength - 1, vr, syntax.bigEndian);
            } else {
              value = new DicomElement(input, pos, valueLength, vr, syntax.bigEndian);
            }
          } else {
            skipBytes(valueLength - 4);
            value = new DicomElement(input, pos, valueLength, vr, syntax.bigEndian);
          }
          bulkDataRef = value;
        } else {
          skipBytes(valueLength);
          value = new DicomElement(input, pos, valueLength, vr, syntax.bigEndian);
        }
        valueDeferred = true;
        return value;
      }
    }

    // Raw bytes when the VR is unknown, or for raw values except sequences and pixel data
    if (vr == null || (rawValues && !"SQ".equals(vr)) && tag != Tag.PixelData && tag != 0x7fe00008
        && tag != 0x7fe00009) {
      if (checkLength(valueLength)) {
        return null;
      }
      byte[] b = new byte[(int) valueLength];
      readFully(b);
      return b;
    } else {
      // Only the OB decoder parses undefined-length pixel data as encapsulated fragments, so any
      // other VR is reported and replaced.
      if (tag == Tag.PixelData && valueLength == 0xffffffffL && !vr.equals("OB")) {
        reportViolation("ProtocolViolation",
                "Encapsulated pixel data must have VR 'OB', not '" + vr + "'");
        vr = "OB";
      }
      switch (vr) {
        case "ox":
          // The VR depends on another element of the same group
          if ((tag & ~0xff0000) == 0x5000200c) {
            DataSet container = currentDataSet();
            if (container != null && container.getInt((tag & 0xffff0000) | 0x2002) == 0) {
              vr = "OW";
            } else {
              vr = "OB";
            }
          } else if ((tag & ~0xff0000) == Tag.OverlayData) {
            DataSet container = currentDataSet();
            int representation =
                container == null ? 0 : container.getInt((tag & 0xffff0000) | 0x0103);
            switch (representation) {
              case 1:
                vr = "SS";
                break;
              case 2:
                vr = "FL";
                break;
              case 3:
                vr = "FD";
                break;
              case 4:
                vr = "SL";
                break;
              default:
                vr = "US";
                break;
            }
          } else {
            vr = "OW";
          }
          break;
        case "xs":
          // US or SS depending on the pixel representation
          Object element = findEnclosingValue();
          if (element instanceof Number && ((Number) element).intValue() == 0) {
            vr = "US";
          } else {
            vr = "SS";
          }
          break;
        case "ws":
          vr = "US";
          break;
        default:
      }
      return READERS.get(vr).read(this, valueLength, tag);
    }
  }

  // Items and delimitation items have no VR and are handled first
  private DataElement readDataElement() throws IOException {
    // Read next tag from stream
    int tag = readTag();
    // Items and delimiters carry a 4-byte length but no VR. Delimiters skip the length and return
    // a null value. An Item reads its nested data set and records the item's start offset, 4 bytes
    // back at its tag.
    switch (tag) {
      case Tag.ItemDelimitationItem:
      case Tag.SequenceDelimitationItem:
        skipBytes(4);
        return new DataElement(tag, null);
      case Tag.Item:
        long ofs = streamPosition() - 4;
        DataSet value = readItemDataSet(stream.readInt() & 0xffffffffL);
        value.cachedOffset = ofs;
        return new DataElement(tag, value);
      default:
    }

    // A null def means the tag is not in the Dictionary.
    Attribute def = Dictionary.findAttribute(tag);
    // Explicit value representation
    String vr;
    String recordedVr;
    if (syntax.explicitVr) {
      readFully(vrBytes);
      vr = new String(vrBytes, "ISO-8859-1");
      recordedVr = vr;
      if (def == null) {
        if (isKnownVr(vr)) {
          // We have a known VR but there is no such element in the dictionary
          // So we create a dummy attribute instead of reporting a protocol
          // violation. We can do this because we have an explicit VR.
          def = new Attribute();
          def.tag = tag;
          def.VR = vr;
        } else {
          // Unknown VR and attribute, we can't parse the stream further
          throwProtocolViolation(tag, "Unknown VR and unknown attribute");
        }
      } else if (!def.VR.equals(vr)) {
        // In raw mode a known VR from the stream wins over the dictionary and is recorded in a
        // copied Attribute, so the shared dictionary entry is left untouched.
        if (rawValues) {
          if (isKnownVr(vr)) {
            Attribute newDef = new Attribute();
            newDef.tag = tag;
            newDef.VR = vr;
            newDef.name = def.name;
            newDef.shortName = def.shortName;
            def = newDef;
          } else {
            reportViolation("ProtocolViolation", "Unknown VR fixed using dictionary");
            vr = def.VR;
          }
        } else {
          // Fix value representation
          if (!isKnownVr(vr)) {
            reportViolation("ProtocolViolation", "Unknown VR fixed using dictionary");
            vr = def.VR;
          }
        }
      }
    } else {
      // With implicit VR the dictionary supplies the VR, and tags it does not know are read as UN.
      recordedVr = null;
      if (def == null) {
        vr = "UN";
      } else {
        vr = def.VR;
      }
    }

    // Read value length, possibly fixing the VR for UN elements
    currentTag = tag;
    // The length is read with the VR as found in the stream, because UN uses the long 32-bit form;
    // only afterwards is UN replaced by the dictionary VR for decoding.
    long valueLength = readValueLength(vr);
    if ("UN".equals(vr) && def != null) {
      vr = def.VR;
    }

    Object value;
    // A value recorded as UN in an explicit syntax but known to the dictionary is decoded as
    // implicit VR little endian. The finally block restores syntax and byte order even when
    // decoding throws, so the enclosing elements keep reading in their own encoding.
    if ("UN".equals(recordedVr) && !"UN".equals(vr)) {
      TransferSyntax save = syntax;
      try {
        syntax = TransferSyntaxes.IMPLICIT_LITTLE_ENDIAN;
        applyByteOrder();
        value = readValue(tag, vr, valueLength);
      } finally {
        syntax = save;
        applyByteOrder();
      }
    } else {
      value = readValue(tag, vr, valueLength);
    }

    if (rawValues) {
      return new DataElement(tag, value, def);
    } else {
      switch (tag) {
        // Changing defaultCharset here affects every later string read through readDefaultString,
        // so the element only governs texts that follow it in the stream; unknown names are
        // reported and leave the charset unchanged.
        case Tag.SpecificCharacterSet:
          if (value != null) {
            Object first = value;
            if (value instanceof String[]) {
              reportViolation("Unsupported", "ISO 2022 code extensions not supported");
              // Decode with the first charset only; the element keeps all values
              first = ((String[]) value)[0];
            }
            String charsetName = charsetNames.get(String.valueOf(first));
            if (charsetName == null) {
              reportViolation("Unsupported", "Character set " + first);
            } else {
              defaultCharset = charsetName;
            }
          }
          break;
        // Uses this numeric element to shorten the last document reference. The new length is
        // accepted only up to the referenced length rounded up to even; for example, a reference
        // of 101 bytes allows up to 102, so a stored 101 is applied.
        case 0x420015:
          if (value instanceof Number && bulkDataRef != null) {
            long originalLength = ((Number) value).longValue();
            long undefinedLength = bulkDataRef.getLength();
            // Fix the length of the referenced document if it fits in the stored value
            if (originalLength >= 0 && originalLength <= undefinedLength + (undefinedLength & 1)) {
              bulkDataRef.setLength(originalLength);
            }
          }
        default:
      }
      return new DataElement(tag, value, def);
    }
  }

  /**
   * Pushes the item onto dataSetStack so decoders can consult it, then reads elements until
   * valueLength bytes are consumed or an Item Delimitation Item appears; with undefined length
   * 0xFFFFFFFF only the delimiter or end of stream ends it. The stack is popped in finally, so an
   * exception leaves it balanced.
   */
  private DataSet readItemDataSet(long valueLength) throws IOException {
    DataSet suiteItemDataSet = new DataSet();
    dataSetStack.push(suiteItemDataSet);
    try {
      applyByteOrder();
      long pos = streamPosition();
      while (streamPosition() - pos < valueLength) {
        DataElement dataElement = readDataElement();
        int tag = dataElement.tag;
        if (tag == Tag.ItemDelimitationItem) {
          break;
        }
        suiteItemDataSet.add(dataElement);
      }
    } finally {
      dataSetStack.pop();
    }
    if (rawValues) {
      suiteItemDataSet.hasRawAttributes = true;
      suiteItemDataSet.bigEndian = syntax.bigEndian;
    }
    return suiteItemDataSet;
  }

  /**
   * Reads elements until an EOFException, which is the only normal end; other exceptions propagate
   * and the partial set is not returned. valueDeferred and bulkDataRef are reset first, so they
   * describe this call only.
   */
  final DataSet readDataSet() throws IOException {
    valueDeferred = false;
    bulkDataRef = null;
    DataSet data = new DataSet();
    dataSetStack.push(data);
    try {
      applyByteOrder();
      try {
        do {
          data.add(readDataElement());
        } while (true);
      } catch (EOFException e) {
        // The end of the stream ends the data set
      }
    } finally {
      dataSetStack.pop();
    }
    if (rawValues) {
      data.hasRawAttributes = true;
      data.bigEndian = syntax.bigEndian;
    }
    return data;
  }

  /**
   * Reads consecutive elements of one group. The first element fixes the group number, and an
   * element of another group is put back by seeking to its start. A group length element (element
   * 0) sets the end that many bytes past itself; for example, a length of 100 with the stream then
   * at 132 ends the group at 232.
   */
  final DataSet readGroup() throws IOException {
    DataSet group = new DataSet();
    dataSetStack.push(group);
    try {
      applyByteOrder();
      int groupNumber = -1;
      long endIO = Long.MAX_VALUE;
      long pos = streamPosition();
      while (pos < endIO) {
        DataElement dataElement = readDataElement();
        if (groupNumber == -1) {
          groupNumber = Tag.getGroupNumber(dataElement.tag);
        } else if (groupNumber != Tag.getGroupNumber(dataElement.tag)) {
          stream.seek(pos);
          break;
        }
        int elementNumber = Tag.getElementNumber(dataElement.tag);
        if (elementNumber == 0) {
          // A single UL value decodes to Long, so any other type means the element had a different
          // VR.
          if (dataElement.value instanceof Long) {
            endIO = (Long) dataElement.value;
            endIO += streamPosition();
          } else {
            throw new DicomException("ProtocolViolation", dataElement.tag, "Group length VR is not UL");
          }
        }
        group.add(dataElement);
        pos = streamPosition();
      }
    } finally {
      dataSetStack.pop();
    }
    if (rawValues) {
      group.hasRawAttributes = true;
      group.bigEndian = syntax.bigEndian;
    }
    return group;
  }

  /**
   * Shows the transfer syntax and the current charset, both of which can change while reading, and
   * whether raw values are kept.
   */
  @Override
  public final String toString() {
    StringBuilder str = new StringBuilder("STREAM ");
    str.append(syntax);
    str.append(" enc=");
    str.append(defaultCharset);
    if (rawValues) {
      str.append(" raw values");
    }
    return str.toString();
  }

  /**
   * Decoders keyed by VR string, built once in the static block and shared by all readers; each
   * decoder works only through the reader passed to it.
   */
  private static final Hashtable<String, ValueDecoder> READERS;

  /**
   * Decodes valueLength bytes at the current position; tag is used in error reports and to select
   * tag-specific handling.
   */
  interface ValueDecoder {
    Object read(DicomStreamReader stream, long valueLength, int tag) throws IOException;
  }

  static {
    READERS = new Hashtable<>();
    // AE, CS, UC and UI are read as ISO-8859-1 and trimmed before splitting, while AS is split
    // without trimming.
    READERS.put("AE", (stream, valueLength, tag) ->
      parseMultiValue(stream.readString(valueLength, "ISO-8859-1").trim())
    );
    READERS.put("AS", (stream, valueLength, tag) ->
      parseMultiValue(stream.readString(valueLength, "ISO-8859-1"))
    );
    // The fixed-size numeric decoders share a pattern: a length that is not a multiple of the
    // value size throws, one value returns a boxed scalar, and more return a boxed array whose
    // count goes through checkLength first.
    READERS.put("AT", (stream, valueLength, tag) -> {
      if ((valueLength & 3L) != 0) {
        throwProtocolViolation(tag, "AT VR value length");
      }
      if (valueLength == 4) {
        // Simple case for the most frequent by far
        return stream.readTag();
      } else {
        long n = valueLength / 4L;
        if (stream.checkLength(n)) {
          return null;
        }
        Integer[] value = new Integer[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.readTag();
        }
        return value;
      }
    });
    READERS.put("CS", (stream, valueLength, tag) ->
      parseMultiValue(stream.readString(valueLength, "ISO-8859-1").trim())
    );
    // In lenient mode a single value containing '-' becomes a TemporalRange, with an empty side
    // meaning an open end; with several values no range parsing is done, and unparsable dates
    // become null entries.
    READERS.put("DA", (stream, valueLength, tag) -> {
      String[] dateStrings = splitValues(stream.readString(valueLength, "ISO-8859-1"));
      int n = dateStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        if (!stream.lenient) {
          return stream.parseDate(dateStrings[0]);
        }
        String[] r = dateStrings[0].split("-", 2);
        if (r.length == 2) {
          return new TemporalRange<>(
              r[0].length() == 0 ? null : stream.parseDate(r[0]),
              r[1].length() == 0 ? null : stream.parseDate(r[1]));
        } else {
          return stream.parseDate(dateStrings[0]);
        }
      } else {
        LocalDate[] value = new LocalDate[n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.parseDate(dateStrings[i]);
        }
        return value;
      }
    });
    READERS.put("DS", (stream, valueLength, tag) -> {
      String[] decStrings = splitValues(stream.readString(valueLength, "ISO-8859-1"));
      int n = decStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        return stream.parseDecimal(decStrings[0]);
      } else {
        Double[] value = new Double[n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.parseDecimal(decStrings[i]);
        }
        return value;
      }
    });
    // The range sides must both be dates, both local date-times or both zoned date-times, or the
    // exception below is thrown; the non-null side decides the range type.
    READERS.put("DT", (stream, valueLength, tag) -> {
      String[] dateTimeStrings = splitValues(stream.readString(valueLength, "ISO-8859-1"));
      int n = dateTimeStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        if (!stream.lenient) {
          return stream.parseDateTime(dateTimeStrings[0]);
        }
        String[] r = dateTimeStrings[0].split("-", 2);
        if (r.length == 2) {
          Temporal start = r[0].length() == 0 ? null : stream.parseDateTime(r[0]);
          Temporal end = r[1].length() == 0 ? null : stream.parseDateTime(r[1]);
          if (end != null && ((start instanceof LocalDateTime && !(end instanceof LocalDateTime))
              || (start instanceof ZonedDateTime && !(end instanceof ZonedDateTime))
              || (start instanceof LocalDate && !(end instanceof LocalDate)))) {
            throw new DicomException("ProtocolViolation", tag,
                "Time zone and time components must be specified for the two dates of the range of for none of them");
          }
          if ((start instanceof ZonedDateTime) || (end instanceof ZonedDateTime)) {
            return new TemporalRange<>((ZonedDateTime) start, (ZonedDateTime) end);
          } else if ((start instanceof LocalDateTime) || (end instanceof LocalDateTime)) {
            return new TemporalRange<>((LocalDateTime) start, (LocalDateTime) end);
          } else {
            return new TemporalRange<>((LocalDate) start, (LocalDate) end);
          }
        } else {
          return stream.parseDateTime(dateTimeStrings[0]);
        }
      } else {
        // All values are taken to have the same form as the first one
        Temporal first = stream.parseDateTime(dateTimeStrings[0]);
        if (first instanceof ZonedDateTime) {
          ZonedDateTime[] value = new ZonedDateTime[n];
          value[0] = (ZonedDateTime) first;
          for (int i = 1; i < n; i++) {
            value[i] = (ZonedDateTime) stream.parseDateTime(dateTimeStrings[i]);
          }
          return value;
        } else if (first instanceof LocalDateTime) {
          LocalDateTime[] value = new LocalDateTime[n];
          value[0] = (LocalDateTime) first;
          for (int i = 1; i < n; i++) {
            value[i] = (LocalDateTime) stream.parseDateTime(dateTimeStrings[i]);
          }
          return value;
        } else {
          LocalDate[] value = new LocalDate[n];
          value[0] = (LocalDate) first;
          for (int i = 1; i < n; i++) {
            value[i] = (LocalDate) stream.parseDateTime(dateTimeStrings[i]);
          }
          return value;
        }
      }
    });
    READERS.put("FL", (stream, valueLength, tag) -> {
      if ((valueLength & 3L) != 0) {
        throwProtocolViolation(tag, "FL VR value length");
      }
      if (valueLength == 4) {
        // stream.stream is the ImageInputStream, so the byte order comes from applyByteOrder.
        return stream.stream.readFloat();
      } else {
        long n = valueLength / 4L;
        if (stream.checkLength(n)) {
          return null;
        }
        Float[] value = new Float[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readFloat();
        }
        return value;
      }
    });
    READERS.put("FD", (stream, valueLength, tag) -> {
      if ((valueLength & 7L) != 0) {
        throwProtocolViolation(tag, "FD VR value length");
      }
      if (valueLength == 8) {
        return stream.stream.readDouble();
      } else {
        long n = valueLength / 8L;
        if (stream.checkLength(n)) {
          return null;
        }
        Double[] value = new Double[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readDouble();
        }
        return value;
      }
    });
    READERS.put("IS", (stream, valueLength, tag) -> {
      String[] intStrings = splitValues(stream.readString(valueLength, "ISO-8859-1"));
      int n = intStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        return stream.parseInteger(intStrings[0]);
      } else {
        Integer[] value = new Integer[n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.parseInteger(intStrings[i]);
        }
        return value;
      }
    });
    READERS.put("LO", (stream, valueLength, tag) ->
      parseMultiValue(stream.readDefaultString(valueLength).trim())
    );
    READERS.put("LT", (stream, valueLength, tag) -> {
      // An LT value over 40960 bytes throws, whereas an ST value over 4096 bytes is only reported
      // by its decoder.
      if (valueLength > 40960L) {
        throwProtocolViolation(tag, "LT VR value length");
      }
      return stream.readDefaultString(valueLength).trim();
    });
    // For PixelData, undefined length means encapsulated frames and a defined length means native
    // bulk data; other OB values are read into a byte array.
    READERS.put("OB", (stream, valueLength, tag) -> {
      if (tag == Tag.PixelData) {
        int n = stream.frameCount();
        if (valueLength == 0xffffffffL) {
          // Encapsulated format, first read the Basic Offset Table
          int itemTag = stream.readTag();
          if (itemTag != Tag.Item) {
            throwProtocolViolation(tag, "Item expected");
          }
          // The first item is the Basic Offset Table. Its entries are used only when no offsets
          // were set before, for example by an extended offset table read through the OV decoder,
          // and only when their count equals the frame count.
          if ((valueLength = stream.stream.readInt() & 0xffffffffL) != 0L) {
            // The basic offset table is not used for YBR_Partial_420
            checkDefinedLength(valueLength);
            if (stream.syntax instanceof TransferSyntax.YbrPartial420TransferSyntax) {
              stream.skipBytes(valueLength);
            } else if (stream.frameOffsets == null) {
              if (valueLength / 4L != n) {
                stream.reportViolation("ProtocolViolation",
                    "The number of elements in the basic offset table ("
                    + (valueLength / 4) + ") does not match the number"
                    + " of frames (" + n + ")");
                stream.skipBytes(valueLength);
              } else {
                stream.frameOffsets = new long[n];
                for (int i = 0; i < n; i++) {
                  stream.frameOffsets[i] = stream.stream.readInt() & 0xffffffffL;
                }
              }
            }
          }
          // Fragments are never read here, only recorded by position and length.
          EncapsulatedFrames value = new EncapsulatedFrames(stream.syntax, "OB", n);
          if (stream.frameOffsets == null
              || stream.syntax instanceof TransferSyntax.YbrPartial420TransferSyntax) {
            // Without offsets, all fragments are gathered first, and mapFragments runs only when
            // their count matches the frame count.
            while ((itemTag = stream.readTag()) != Tag.SequenceDelimitationItem) {
              if (itemTag == Tag.Item) {
                checkDefinedLength(valueLength = stream.stream.readInt() & 0xffffffffL);
                value.addFragment(stream.input, stream.streamPosition(), valueLength);
                stream.valueDeferred = true;
                stream.skipBytes(valueLength);
              } else {
                throw new DicomException("ProtocolViolation", tag,
                    "Expected Item or Sequence Delimitation Item");
              }
            }
            if (n <= 0 || n == value.fragments.size()) {
              if (!(stream.syntax instanceof TransferSyntax.YbrPartial420TransferSyntax)) {
                value.mapFragments();
              }
            }
          } else {
            // Offsets count from ofs, the first fragment's item tag after the offset table. Frame
            // i takes fragments until the position reaches the start of frame i+1; for offsets {0,
            // 5000}, the first frame ends once the position is at or past ofs + 5000.
            long ofs = stream.streamPosition();
            for (int i = 0; i < stream.frameOffsets.length; i++) {
              value.markFrameStart(i);
              while ((itemTag = stream.readTag()) != Tag.SequenceDelimitationItem) {
                if (itemTag == Tag.Item) {
                  valueLength = stream.stream.readInt() & 0xffffffffL;
                  value.addFragment(stream.input, stream.streamPosition(), valueLength);
                  stream.valueDeferred = true;
                  stream.skipBytes(valueLength);
                  // The last frame takes all remaining fragments
                  if (i != stream.frameOffsets.length - 1
                      && stream.streamPosition() >= ofs + stream.frameOffsets[i + 1]) {
                    break;
                  }
                } else {
                  throw new DicomException("ProtocolViolation", tag,
                      "Expected Item or Sequence Delimitation Item");
                }
              }
            }
          }
          // Skips the 4-byte length of the Sequence Delimitation Item whose tag ended the loop.
          stream.skipBytes(4);
          return value;
        } else {
          // Native pixel data under a codec syntax is described with EXPLICIT_LITTLE_ENDIAN;
          // otherwise the current syntax is passed on.
          checkDefinedLength(valueLength);
          return stream.readBulkData(
              valueLength,
              stream.syntax instanceof TransferSyntax.AbstractCodecTransferSyntax ? TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN : stream.syntax, "OB");
        }
      } else {
        checkDefinedLength(valueLength);
        if (stream.checkLength(valueLength)) {
          return null;
        }
        byte[] value = new byte[(int) valueLength];
        stream.stream.readFully(value);
        return value;
      }
    });
    READERS.put("OD", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      // Only 0x7fe00009 is kept as deferred bulk data; other OD values are read into a double
      // array in the stream's byte order.
      if (tag == 0x7fe00009) {
        return stream.readBulkData(valueLength, stream.syntax, "OD");
      } else {
        long m = valueLength / 8;
        if (stream.checkLength(m)) {
          return null;
        }
        double[] value = new double[(int) m];
        stream.stream.readFully(value, 0, value.length);
        return value;
      }
    });
    READERS.put("OF", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      // Only 0x7fe00008 is kept as deferred bulk data; other OF values are read into a float
      // array.
      if (tag == 0x7fe00008) {
        return stream.readBulkData(valueLength, stream.syntax, "OF");
      } else {
        long m = valueLength / 4L;
        if (stream.checkLength(m)) {
          return null;
        }
        float[] value = new float[(int) m];
        stream.stream.readFully(value, 0, value.length);
        return value;
      }
    });
    READERS.put("OL", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      long m = valueLength / 4L;
      if (stream.checkLength(m)) {
        return null;
      }
      int[] value = new int[(int) m];
      stream.stream.readFully(value, 0, value.length);
      return value;
    });
    READERS.put("OV", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      long m = valueLength / 8L;
      if (stream.checkLength(m)) {
        return null;
      }
      long[] value = new long[(int) m];
      stream.stream.readFully(value, 0, value.length);
      // Storing the table in frameOffsets lets a later encapsulated PixelData split its fragments
      // by frame, so it takes effect only when read before that element.
      if (tag == Tag.ExtendedOffsetTable) {
        stream.frameOffsets = value;
      }
      return value;
    });
    READERS.put("OW", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      if (tag == Tag.PixelData) {
        return stream.readBulkData(
            valueLength,
            stream.syntax instanceof TransferSyntax.AbstractCodecTransferSyntax ? TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN : stream.syntax, "OW");
      } else {
        long n = valueLength / 2L;
        if (stream.checkLength(n)) {
          return null;
        }
        short[] value = new short[(int) n];
        stream.stream.readFully(value, 0, value.length);
        return value;
      }
    });
    // PN values are split on backslash before trimming; parsePersonName trims each name and turns
    // an all-blank one into null.
    READERS.put("PN", (stream, valueLength, tag) -> {
      String[] nameStrings = stream.readDefaultString(valueLength).split("\\\\");
      int n = nameStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        return stream.parsePersonName(nameStrings[0]);
      } else {
        PersonName[] value = new PersonName[n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.parsePersonName(nameStrings[i]);
        }
        return value;
      }
    });
    READERS.put("SH", (stream, valueLength, tag) ->
      parseMultiValue(stream.readDefaultString(valueLength).trim())
    );
    READERS.put("SL", (stream, valueLength, tag) -> {
      if ((valueLength & 3L) != 0) {
        throwProtocolViolation(tag, "SL VR value length");
      }
      if (valueLength == 4) {
        return stream.stream.readInt();
      } else {
        long n = valueLength / 4L;
        if (stream.checkLength(n)) {
          return null;
        }
        Integer[] value = new Integer[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readInt();
        }
        return value;
      }
    });
    // Returns the item data sets, or null for an empty sequence. Narrowing length to the sequence
    // end makes readValue's remaining-bytes check reject nested values that overrun the sequence;
    // the finally block restores the outer limit.
    READERS.put("SQ", (stream, valueLength, tag) -> {
      java.util.List<DataSet> value = new ArrayList<>();
      long pos = stream.streamPosition();
      // Limit the stream end to the end of the sequence while reading it
      long len = stream.length;
      if (len < 0L || valueLength < len - pos) {
        stream.length = pos + valueLength;
      }
      try {
        while (stream.streamPosition() - pos < valueLength) {
          DataElement dataElement = stream.readDataElement();
          if (dataElement.tag == Tag.SequenceDelimitationItem) {
            break;
          }
          if (dataElement.tag != Tag.Item) {
            throw new DicomException("ProtocolViolation", tag,
                "Expected Sequence Item");
          }
          value.add((DataSet) dataElement.value);
        }
      } catch (DicomException e) {
        // Recovery is only possible when the sequence length is defined
        if (valueLength == 0xffffffffL
            || !"ProtocolViolation".equals(e.getMessage())) {
          throw e;
        }
        // A ProtocolViolation inside a defined-length sequence becomes a report, the items read so
        // far are kept, and reading resumes right after the sequence.
        stream.reportViolation("ProtocolViolation", e.getDetails()
            + " (trying to recover after sequence)");
        // Go on reading after the end of the sequence
        stream.stream.seek(pos + valueLength);
      } finally {
        stream.length = len;
      }
      return value.size() > 0 ? value : null;
    });
    READERS.put("SS", (stream, valueLength, tag) -> {
      if ((valueLength & 1L) != 0) {
        throwProtocolViolation(tag, "SS VR value length");
      }
      if (valueLength == 2) {
        return stream.stream.readShort();
      } else {
        long n = valueLength / 2L;
        if (stream.checkLength(n)) {
          return null;
        }
        Short[] value = new Short[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readShort();
        }
        return value;
      }
    });
    READERS.put("ST", (stream, valueLength, tag) -> {
      if (valueLength > 4096L) {
        stream.reportViolation("ProtocolViolation", "ST VR value length");
      }
      return stream.readDefaultString(valueLength).trim();
    });
    // SV and UV share this decoder, which reads each 8-byte value with readLong.
    ValueDecoder decoder = (stream, valueLength, tag) -> {
      if ((valueLength & 7L) != 0) {
        throwProtocolViolation(tag, "SV VR value length");
      }
      if (valueLength == 8) {
        return stream.stream.readLong();
      } else {
        long n = valueLength / 8L;
        if (stream.checkLength(n)) {
          return null;
        }
        Long[] value = new Long[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readLong();
        }
        return value;
      }
    };
    READERS.put("SV", decoder);
    // Same lenient range handling as the DA decoder, applied to times.
    READERS.put("TM", (stream, valueLength, tag) -> {
      String[] timeStrings = splitValues(stream.readString(valueLength, "ISO-8859-1"));
      int n = timeStrings.length;
      if (n == 0) {
        return null;
      } else if (n == 1) {
        if (!stream.lenient) {
          return stream.parseTime(timeStrings[0]);
        }
        String[] r = timeStrings[0].split("-", 2);
        if (r.length == 2) {
          return new TemporalRange<>(
              r[0].length() == 0 ? null : stream.parseTime(r[0]),
              r[1].length() == 0 ? null : stream.parseTime(r[1]));
        } else {
          return stream.parseTime(timeStrings[0]);
        }
      } else {
        LocalTime[] value = new LocalTime[n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.parseTime(timeStrings[i]);
        }
        return value;
      }
    });
    READERS.put("UC", (stream, valueLength, tag) ->
      parseMultiValue(stream.readString(valueLength, "ISO-8859-1").trim())
    );
    READERS.put("UI", (stream, valueLength, tag) ->
      parseMultiValue(stream.readString(valueLength, "ISO-8859-1").trim())
    );
    READERS.put("UL", (stream, valueLength, tag) -> {
      if ((valueLength & 3L) != 0) {
        throwProtocolViolation(tag, "UL VR value length");
      }
      if (valueLength == 4) {
        return stream.stream.readInt() & 0xffffffffL;
      } else {
        long n = valueLength / 4L;
        if (stream.checkLength(n)) {
          return null;
        }
        Long[] value = new Long[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readInt() & 0xffffffffL;
        }
        return value;
      }
    });
    // A UN value of undefined length can only be parsed as a sequence of items, so it goes to the
    // SQ decoder; otherwise the bytes are kept as they are.
    READERS.put("UN", (stream, valueLength, tag) -> {
      if (valueLength == 0xffffffffL) {
        return READERS.get("SQ").read(stream, valueLength, tag);
      } else {
        if (stream.checkLength(valueLength)) {
          return null;
        }
        byte[] value = new byte[(int) valueLength];
        stream.readFully(value);
        return value;
      }
    });
    // UR and UT strip only trailing spaces, keeping leading ones, and do not drop a NUL pad byte
    // as readString does; UR decodes as US-ASCII and UT with defaultCharset.
    READERS.put("UR", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      if (stream.checkLength(valueLength)) {
        return null;
      }
      byte[] b = new byte[(int) valueLength];
      stream.readFully(b);
      String uri = new String(b, 0, (int) valueLength, StandardCharsets.US_ASCII);
      int n = uri.length();
      while (n > 0 && uri.charAt(n - 1) == ' ') {
        --n;
      }
      if (n == uri.length()) {
        return uri;
      }
      return uri.substring(0, n);
    });
    // Masking with 0xffff makes the 16-bit value unsigned, just as UL masks with 0xffffffffL into
    // a Long.
    READERS.put("US", (stream, valueLength, tag) -> {
      if ((valueLength & 1L) != 0) {
        throwProtocolViolation(tag, "US VR value length");
      }
      if (valueLength == 2) {
        return stream.stream.readShort() & 0xffff;
      } else {
        long n = valueLength / 2L;
        if (stream.checkLength(n)) {
          return null;
        }
        Integer[] value = new Integer[(int) n];
        for (int i = 0; i < n; i++) {
          value[i] = stream.stream.readShort() & 0xffff;
        }
        return value;
      }
    });
    READERS.put("UT", (stream, valueLength, tag) -> {
      checkDefinedLength(valueLength);
      if (stream.checkLength(valueLength)) {
        return null;
      }
      byte[] b = new byte[(int) valueLength];
      stream.readFully(b);
      String ut = new String(b, 0, (int) valueLength, stream.defaultCharset);
      int n = ut.length();
      while (n > 0 && ut.charAt(n - 1) == ' ') {
        --n;
      }
      if (n == ut.length()) {
        return ut;
      }
      return ut.substring(0, n);
    });
    READERS.put("UV", decoder);
  }

  /**
   * Sets the ImageInputStream byte order from the current syntax; called at the start of each data
   * set, item and group read, and around UN decoding.
   */
  private void applyByteOrder() {
    stream.setByteOrder(syntax.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Prefixes details with currentTag, which readDataElement sets before reading the value length,
   * so reports name the element being decoded.
   */
  private void reportViolation(String error, String details) {
    if (listener != null) {
      if (details == null) {
        listener.report(error, Tag.toString(currentTag));
      } else {
        listener.report(error, Tag.toString(currentTag) + ": " + details);
      }
    }
  }

  private long streamPosition() throws IOException {
    return stream.getStreamPosition();
  }

  /**
   * push adds at the head of the LinkedList, so the first element is the innermost data set being
   * filled.
   */
  private DataSet currentDataSet() {
    return dataSetStack.getFirst();
  }

  private Object findEnclosingValue() {
    for (DataSet item : dataSetStack) {
      Object value = item.getObject(Tag.PixelRepresentation);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Reads 0x280008 from the innermost data set being filled, accepting a number or a byte array
   * holding a decimal string. A missing, zero, negative or unparsable value gives 1.
   */
  private int frameCount() {
    Object nmf = dataSetStack.get(0).getObject(0x280008);
    int ret = 0;
    if (nmf instanceof Number) {
      ret = ((Number) nmf).intValue();
    } else if (nmf instanceof byte[]) {
      try {
        ret = Integer.parseInt(new String((byte[]) nmf).trim());
      } catch (NumberFormatException nfe) {
        reportViolation("ProtocolViolation", "Incorrect Number Of Frames");
      }
    }
    if (ret > 0) {
      return ret;
    }
    return 1;
  }

  /**
   * True once any value since the last readDataSet call was recorded by stream position instead of
   * being read, so the returned data refers back into the input.
   */
  final boolean isValueDeferred() {
    return valueDeferred;
  }
}
