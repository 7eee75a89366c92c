package fr.zentelor.imageio.dicom;

/**
 * A listener notified, on a new thread, of every request received by a
 * {@link StorageCommitmentSCP}.
 */
@FunctionalInterface
public interface StorageCommitmentRequestListener {
	/**
	 * @param request the received request
	 * @param response the N-ACTION response, holding Status 0; it may be changed, and is sent
	 *            when this method returns
	 */
	void requestReceived(StorageCommitmentSCP.Request request, DataSet response);
}
