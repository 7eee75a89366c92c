package fr.zentelor.imageio.dicom;

import java.io.IOException;

/**
 * A DICOM error. The message is a short code (such as "ProtocolViolation" or "Unsupported");
 * the details say what went wrong.
 */
public class DicomException extends IOException {

	private static final long serialVersionUID = 1L;

	private final String details;

	public DicomException(String code, String details) {
		super(code);
		this.details = details;
	}

	public DicomException(String code, int tag, String details) {
		super(code);
		this.details = Tag.toString(tag) + ": " + details;
	}

	public DicomException(String code, String details, Throwable cause) {
		super(code, cause);
		this.details = details;
	}

	/**
	 * Returns the details, or null when there are none.
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * Returns readable text for an error code. An unknown code is returned as it is, and null
	 * gives an empty string.
	 */
	public static String describe(String code) {
		if (code == null)
			return "";
		switch (code) {
		case "ProtocolViolation":
			return "DICOM protocol violation";
		case "Unsupported":
			return "Unsupported feature";
		case "ApplicationError":
			return "Application error";
		case "ServiceError":
			return "Service error";
		case "ServiceRefused":
			return "Service refused";
		case "AssociationRejection":
			return "Association rejected";
		case "EnvironmentError":
			return "Environment error";
		case "Coercion":
			return "Attribute value added or changed";
		default:
			return code;
		}
	}

	/**
	 * The description of the code, followed by the details when there are some.
	 */
	@Override
	public String getLocalizedMessage() {
		String text = describe(getMessage());
		return details == null ? text : text + ": " + details;
	}

}
