package fr.zentelor.imageio.dicom;

/**
 * A user identity sent with an association request (see {@link PeerAE#setUserIdentity}).
 * The subclasses are the four identity types of the DICOM standard.
 */
public abstract class UserIdentity {
	UserIdentity() {
	}
}
