package fr.zentelor.imageio.dicom;

/**
 * Checks that a value can be written although its tag may be unknown to the dictionary.
 */
final class ValueValidator {

	private ValueValidator() {
	}

	/**
	 * Returns when the tag is in the dictionary or when a VR can be derived from the value;
	 * throws otherwise.
	 */
	static void validate(int tag, Object value) throws DicomException {
		if (Dictionary.findAttribute(tag) != null)
			return;
		DicomElementWriter.vrForValue(tag, value);
	}

}
