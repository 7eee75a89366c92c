package fr.zentelor.imageio.dicom;

/**
 * A listener notified of every object received by a {@link StorageSCP}, which may change the
 * C-STORE response or refuse the object.
 */
@FunctionalInterface
public interface ReceivedObjectListener {
	/**
	 * Called before the C-STORE response is sent.
	 *
	 * @param object the received object
	 * @param response the response, already holding Status (0000,0900); it may be changed and
	 *            elements may be added
	 * @return false to refuse the object: the association is aborted and no response is sent
	 */
	boolean objectReceived(ReceivedObject object, DataSet response);
}
