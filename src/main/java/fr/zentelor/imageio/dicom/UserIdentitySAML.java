package fr.zentelor.imageio.dicom;

/**
 * A SAML assertion (identity type 4). The server response, when the acceptor sends one, is a
 * string.
 */
public class UserIdentitySAML extends UserIdentity {

	private final String assertion;
	private String response;

	public UserIdentitySAML(String assertion) {
		this.assertion = assertion;
	}

	public String getAssertion() {
		return assertion;
	}

	/**
	 * @return the server response received with the association accept, or null
	 */
	public String getResponse() {
		return response;
	}

	void setServerResponse(String response) {
		this.response = response;
	}
}
