/*
 * Defines each transfer syntax the package knows as a constant, then builds UID arrays and a
 * UID-keyed map from them. Static initializers run in textual order, so ALL_SYNTAXES must follow
 * the constants it lists, and each block that reads it must follow it; otherwise they would read
 * null. lookup returns null for an unknown UID, require throws instead, and lookupAll turns UID
 * strings into syntaxes that can encode.
 */
package fr.zentelor.imageio.dicom;

import java.util.ArrayList;
import java.util.HashMap;

final class TransferSyntaxes {
	/**
	 * Null, so any array or lookupAll result that includes it holds a null entry that callers must
	 * allow for.
	 */
	static final TransferSyntax ORIGINAL_SYNTAX = null;
	static final TransferSyntax RLE_LOSSLESS = new TransferSyntax.RleTransferSyntax();
	private static TransferSyntax EXPLICIT_BIG_ENDIAN = new TransferSyntax.NativeTransferSyntax(
			"1.2.840.10008.1.2.2", true, true, true, "Explicit big endian");
	static final TransferSyntax EXPLICIT_LITTLE_ENDIAN = new TransferSyntax.NativeTransferSyntax(
			"1.2.840.10008.1.2.1", false, false, true, "Explicit little endian");
	static final TransferSyntax IMPLICIT_LITTLE_ENDIAN = new TransferSyntax.NativeTransferSyntax(
			"1.2.840.10008.1.2", false, false, false, "Implicit little endian");
	private static TransferSyntax IMPLICIT_BIG_ENDIAN_GE = new TransferSyntax.NativeTransferSyntax(
			"1.2.840.113619.5.2", false, true, false,
			"Implicit big endian (GE Private)");
	static final TransferSyntax.JpegBaselineTransferSyntax JPEG_BASELINE = new TransferSyntax.JpegBaselineTransferSyntax(
			"1.2.840.10008.1.2.4.50", "JPEG baseline");
	static final TransferSyntax.JpegExtendedTransferSyntax JPEG_EXTENDED = new TransferSyntax.JpegExtendedTransferSyntax();
	static final TransferSyntax.JpegLosslessTransferSyntax JPEG_LOSSLESS = new TransferSyntax.JpegLosslessTransferSyntax("1.2.840.10008.1.2.4.57",
				"JPEG lossless");
	static final TransferSyntax.JpegLosslessTransferSyntax JPEG_LOSSLESS_SV1 = new TransferSyntax.JpegLosslessTransferSyntax(
			"1.2.840.10008.1.2.4.70", "JPEG lossless selection value 1");
	/**
	 * For the JPEG-LS pair and the JPEG 2000 pair, the final argument is true for the lossless
	 * variant and false for the other.
	 */
	static final TransferSyntax.JpegLsTransferSyntax JPEG_LS_LOSSLESS = new TransferSyntax.JpegLsTransferSyntax(
			"1.2.840.10008.1.2.4.80", "JPEG-LS lossless", true);
	static final TransferSyntax.JpegLsTransferSyntax JPEG_LS_NEAR_LOSSLESS = new TransferSyntax.JpegLsTransferSyntax(
			"1.2.840.10008.1.2.4.81", "JPEG-LS near-lossless", false);
	static final TransferSyntax.Jpeg2000TransferSyntax JPEG_2000_LOSSLESS = new TransferSyntax.Jpeg2000TransferSyntax(
			"1.2.840.10008.1.2.4.90", "JPEG 2000 lossless", true);
	static final TransferSyntax.Jpeg2000TransferSyntax JPEG_2000 = new TransferSyntax.Jpeg2000TransferSyntax(
			"1.2.840.10008.1.2.4.91", "JPEG 2000", false);
	static final TransferSyntax DEFLATED_EXPLICIT_LITTLE_ENDIAN = new TransferSyntax.NativeTransferSyntax(
			"1.2.840.10008.1.2.1.99", false, false, true,
			"Deflated explicit little endian");
	/**
	 * Filled by a static block below from ALL_SYNTAXES; a final field may be assigned there even
	 * though it is declared here.
	 */
	private static final HashMap<String, TransferSyntax> SYNTAXES_BY_UID;
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG2_MAIN_LEVEL = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.100", "MPEG-2 main profile at main level");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG2_HIGH_LEVEL = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.101", "MPEG-2 main profile at high level");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG4_HIGH_41 = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.102", "MPEG-4 high profile at level 4.1");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG4_BLURAY_HIGH_41 = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.103",
			"MPEG-4 blu-ray compatible high profile at level 4.1");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG4_HIGH_42_2D = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.104", "MPEG-4 high profile at level 4.2 for 2D");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG4_HIGH_42_3D = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.105", "MPEG-4 high profile at level 4.2 for 3D");
	static final TransferSyntax.YbrPartial420TransferSyntax MPEG4_STEREO_HIGH_42 = new TransferSyntax.YbrPartial420TransferSyntax(
			"1.2.840.10008.1.2.4.106", "MPEG-4 stereo high profile at level 4.2");

	/**
	 * Among the NoCodecTransferSyntax entries, the final argument is true exactly for those whose
	 * description says Lossless.
	 */
	private static TransferSyntax.NoCodecTransferSyntax JPEG_EXTENDED_PROCESS_3_5 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.52", "JPEG Extended (Process 3 & 5)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_SPECTRAL_PROCESS_6_8 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.53",
			"JPEG Spectral Selection (Process 6 & 8)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_SPECTRAL_PROCESS_7_9 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.54",
			"JPEG Spectral Selection (Process 7 & 9)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_PROGRESSIVE_PROCESS_10_12 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.55",
			"JPEG Full Progression (Process 10 & 12)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_PROGRESSIVE_PROCESS_11_13 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.56",
			"JPEG Full Progression (Process 11 & 13)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_LOSSLESS_PROCESS_15 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.58", "JPEG Lossless (Process 15)", true);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_EXTENDED_PROCESS_16_18 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.59", "JPEG Extended (Process 16 & 18)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_EXTENDED_PROCESS_17_19 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.60", "JPEG Extended (Process 17 & 19)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_SPECTRAL_PROCESS_20_22 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.61",
			"JPEG Spectral Selection (Process 20 & 22)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_SPECTRAL_PROCESS_21_23 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.62",
			"JPEG Spectral Selection (Process 21 & 23)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_PROGRESSIVE_PROCESS_24_26 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.63",
			"JPEG Full Progression (Process 24 & 26)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_PROGRESSIVE_PROCESS_25_27 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.64",
			"JPEG Full Progression (Process 25 & 27)", false);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_LOSSLESS_PROCESS_28 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.65", "JPEG Lossless (Process 28)", true);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_LOSSLESS_PROCESS_29 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.66", "JPEG Lossless (Process 29)", true);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_2000_PART2_LOSSLESS = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.92", "JPEG 2000 Part 2 Lossless", true);
	private static TransferSyntax.NoCodecTransferSyntax JPEG_2000_PART2 = new TransferSyntax.NoCodecTransferSyntax(
			"1.2.840.10008.1.2.4.93", "JPEG 2000 Part 2", false);

	static {
		// These two objects are stored in no field or array, so lookup and require never return
		// them.
		new TransferSyntax("1.2.840.10008.1.2.4.94", false, true,
				"JPIP Referenced", false);
		new TransferSyntax("1.2.840.10008.1.2.4.95", false, true,
				"JPIP Referenced Deflate", false);
	}

	
	/**
	 * This order sets the order of ALL_UIDS and COMPRESSED_UIDS. ORIGINAL_SYNTAX is not listed, so
	 * these arrays and the map hold no null.
	 */
	static final TransferSyntax[] ALL_SYNTAXES = new TransferSyntax[] {
			JPEG_2000_LOSSLESS, JPEG_LS_LOSSLESS, JPEG_LOSSLESS,
			JPEG_LOSSLESS_SV1, RLE_LOSSLESS, EXPLICIT_LITTLE_ENDIAN,
			IMPLICIT_LITTLE_ENDIAN, EXPLICIT_BIG_ENDIAN,
			DEFLATED_EXPLICIT_LITTLE_ENDIAN, IMPLICIT_BIG_ENDIAN_GE,
			JPEG_LS_NEAR_LOSSLESS, JPEG_2000, JPEG_EXTENDED, JPEG_BASELINE,
			MPEG4_HIGH_41, MPEG4_BLURAY_HIGH_41, MPEG4_HIGH_42_2D,
			MPEG4_HIGH_42_3D, MPEG4_STEREO_HIGH_42, MPEG2_MAIN_LEVEL,
			MPEG2_HIGH_LEVEL, JPEG_2000_PART2_LOSSLESS, JPEG_2000_PART2,
			JPEG_EXTENDED_PROCESS_3_5, JPEG_SPECTRAL_PROCESS_6_8,
			JPEG_SPECTRAL_PROCESS_7_9, JPEG_PROGRESSIVE_PROCESS_10_12,
			JPEG_PROGRESSIVE_PROCESS_11_13, JPEG_LOSSLESS_PROCESS_15,
			JPEG_EXTENDED_PROCESS_16_18, JPEG_EXTENDED_PROCESS_17_19,
			JPEG_SPECTRAL_PROCESS_20_22, JPEG_SPECTRAL_PROCESS_21_23,
			JPEG_PROGRESSIVE_PROCESS_24_26, JPEG_PROGRESSIVE_PROCESS_25_27,
			JPEG_LOSSLESS_PROCESS_28, JPEG_LOSSLESS_PROCESS_29, };
	static final String[] ALL_UIDS;
	static {
		// ALL_UIDS[i] is the UID of ALL_SYNTAXES[i].
		ALL_UIDS = new String[ALL_SYNTAXES.length];
		for (int i = 0; i < ALL_UIDS.length; ++i)
			ALL_UIDS[i] = ALL_SYNTAXES[i].uid;
	}
	static {
		// If two syntaxes shared a UID, the later one would win; the listed UIDs are all distinct.
		SYNTAXES_BY_UID = new HashMap<>();
		for (TransferSyntax ts : ALL_SYNTAXES)
			SYNTAXES_BY_UID.put(ts.uid, ts);
	}
	/**
	 * Returns null for any UID not found in ALL_SYNTAXES.
	 */
	static TransferSyntax lookup(String uid) {
		return SYNTAXES_BY_UID.get(uid);
	}

	/**
	 * Like lookup, but an unknown UID becomes a DicomException tagged Unsupported that names the
	 * UID.
	 */
	static TransferSyntax require(String uid) throws DicomException {
		TransferSyntax ts = SYNTAXES_BY_UID.get(uid);
		if (ts == null)
			throw new DicomException("Unsupported",
					"Transfer syntax " + uid);
		return ts;
	}

	/**
	 * Uncompressed encodings, including deflated and big endian; NATIVE_UIDS mirrors this array
	 * index for index.
	 */
	static final TransferSyntax[] NATIVE_SYNTAXES = new TransferSyntax[] {
			EXPLICIT_LITTLE_ENDIAN, IMPLICIT_LITTLE_ENDIAN,
			DEFLATED_EXPLICIT_LITTLE_ENDIAN, EXPLICIT_BIG_ENDIAN, };
	static final String[] NATIVE_UIDS;
	static {
		NATIVE_UIDS = new String[NATIVE_SYNTAXES.length];
		for (int i = 0; i < NATIVE_UIDS.length; ++i)
			NATIVE_UIDS[i] = NATIVE_SYNTAXES[i].uid;
	}
	static {
		// COMPRESSED_UIDS gets the UID of every ALL_SYNTAXES entry whose canEncode is true, in
		// ALL_SYNTAXES order; the field is declared further down, which Java allows for a plain
		// assignment.
		ArrayList syntaxes = new ArrayList(ALL_SYNTAXES.length);
		for (TransferSyntax ts : ALL_SYNTAXES) {
			if (ts.canEncode())
				syntaxes.add(ts.uid);
		}
		COMPRESSED_UIDS = (String[]) syntaxes
				.toArray(new String[0]);
	}
	/**
	 * Only the two little-endian syntaxes; the WITH_ORIGINAL variant puts the null ORIGINAL_SYNTAX
	 * first.
	 */
	static final TransferSyntax[] UNCOMPRESSED_SYNTAXES = new TransferSyntax[] {
			EXPLICIT_LITTLE_ENDIAN, IMPLICIT_LITTLE_ENDIAN,
	};
	static final TransferSyntax[] UNCOMPRESSED_SYNTAXES_WITH_ORIGINAL = new TransferSyntax[] {
			ORIGINAL_SYNTAX, EXPLICIT_LITTLE_ENDIAN, IMPLICIT_LITTLE_ENDIAN,
	};

	/**
	 * Keeps input order and duplicates, and drops unknown UIDs and those whose canEncode is false;
	 * the string ORIGINAL becomes a null entry. Example: {"ORIGINAL", "1.2.840.10008.1.2.1",
	 * "9.9"} gives {null, EXPLICIT_LITTLE_ENDIAN} when that syntax can encode. A null element in
	 * uids throws NullPointerException.
	 */
	static TransferSyntax[] lookupAll(String[] uids) {
		ArrayList syntaxes = new ArrayList(uids.length);
		for (String uid : uids) {
			if (uid.equals("ORIGINAL")) {
				syntaxes.add(TransferSyntaxes.ORIGINAL_SYNTAX);
			} else {
				TransferSyntax ts = TransferSyntaxes.lookup(uid);
				if (ts != null && ts.canEncode())
					syntaxes.add(ts);
			}
		}
		// Sized exactly, so toArray fills this array in place instead of allocating another.
		TransferSyntax[] r = new TransferSyntax[syntaxes.size()];
		syntaxes.toArray(r);
		return r;
	}

	static final String[] COMPRESSED_UIDS;

	/**
	 * Holds only the implicit little endian UID.
	 */
	static final String[] DEFAULT_UIDS = new String[] { "1.2.840.10008.1.2",};
}
