package fr.zentelor.imageio.dicom;

/**
 * The metadata normaliser: adds the SOP, Series and Study Instance UIDs that are missing and
 * the default Specific Character Set, and reports each value it adds. Existing values are
 * never replaced.
 */
final class AERegistryWriter {

	private final AttributeSink sink;

	/**
	 * @param sink receives one "Coercion" report per added value; may be null
	 */
	AERegistryWriter(AttributeSink sink) {
		this.sink = sink;
	}

	void write(DataSet dataSet) throws DicomException {
		addUid(dataSet, 0x00080018, 1); // SOP Instance UID
		addUid(dataSet, 0x0020000E, 2); // Series Instance UID
		addUid(dataSet, 0x0020000D, 3); // Study Instance UID
		boolean hadCharset = dataSet.getString(Tag.SpecificCharacterSet) != null;
		dataSet.applyDefaults();
		String charset = dataSet.getString(Tag.SpecificCharacterSet);
		if (!hadCharset && charset != null)
			report(Tag.SpecificCharacterSet, charset);
	}

	private void addUid(DataSet dataSet, int tag, int kind) {
		String uid = dataSet.getString(tag);
		if (uid == null || uid.length() == 0) {
			uid = UID.generate(kind);
			dataSet.put(tag, uid);
			report(tag, uid);
		}
	}

	private void report(int tag, String value) {
		if (sink != null)
			sink.report("Coercion", Tag.toString(tag) + " = " + value);
	}

}
