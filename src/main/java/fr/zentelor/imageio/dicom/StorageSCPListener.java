package fr.zentelor.imageio.dicom;

/**
 * A listener notified of every object received by a {@link StorageSCP}.
 */
@FunctionalInterface
public interface StorageSCPListener {
	/**
	 * Called before the C-STORE response is sent. Unlike ReceivedObjectListener, it cannot change
	 * the response or refuse the object.
	 */
	void objectReceived(ReceivedObject object);
}
