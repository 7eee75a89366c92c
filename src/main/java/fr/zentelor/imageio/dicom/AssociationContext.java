package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * The association on which a request or an object was received.
 */
public interface AssociationContext {
	/**
	 * @return the AE title of this end
	 */
	String getLocalAE();

	/**
	 * @return the AE title of the remote end
	 */
	String getRemoteAE();

	InetAddress getRemoteAddress();

	int getRemotePort();
}
