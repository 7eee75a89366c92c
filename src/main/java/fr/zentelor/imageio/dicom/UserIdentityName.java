package fr.zentelor.imageio.dicom;

/**
 * A user name (identity type 1); no server response is requested.
 */
public class UserIdentityName extends UserIdentity {

	private final String name;

	public UserIdentityName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
