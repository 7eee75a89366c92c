package fr.zentelor.imageio.dicom;

/**
 * Decides whether an association request is accepted for the user identity it carries.
 */
interface UserAuthorizer {
	/**
	 * @param identity the identity of the request, or null when it carries none
	 * @return false to reject the association
	 */
	boolean acceptsUser(UserIdentity identity);
}
