package fr.zentelor.imageio.dicom;

/**
 * Checks the Status (0000,0900) of a DIMSE response.
 */
final class DimseStatus {

	private DimseStatus() {
	}

	/**
	 * Returns on success. A warning is reported to the sink, when there is one, and returns;
	 * any other status, cancel included, throws.
	 */
	static void checkStatus(DataSet response, AttributeSink sink) throws DicomException {
		final int status = response.getInt(Tag.Status);
		if (status == 0x0000) {
			return;
		}
		final String comment = response.getString(0x0902); // error comment
		final String details = String.format("Status 0x%04X", status) + (comment == null ? "" : ": " + comment);
		if (status == 0x0001 || status == 0x0107 || status == 0x0116 || (status & 0xF000) == 0xB000) {
			if (sink != null) {
				sink.report("ServiceError", details);
			}
			return;
		}
		throw new DicomException("ServiceError", details);
	}
}
