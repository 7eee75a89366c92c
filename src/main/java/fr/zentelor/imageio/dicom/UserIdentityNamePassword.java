package fr.zentelor.imageio.dicom;

/**
 * A user name and password (identity type 2); no server response is requested.
 */
public class UserIdentityNamePassword extends UserIdentity {

	private final String name;
	private final String password;

	public UserIdentityNamePassword(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
