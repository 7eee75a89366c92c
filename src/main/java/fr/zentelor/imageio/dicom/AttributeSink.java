package fr.zentelor.imageio.dicom;

/**
 * Receives the violations found by the parser and the warnings of the writer. The code is a
 * DicomException code.
 */
interface AttributeSink {

	void report(String code, String details);

	/**
	 * The same, for one image of a write sequence.
	 */
	void report(int imageIndex, String code, String details);

}
