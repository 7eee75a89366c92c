package fr.zentelor.imageio.dicom;

/**
 * A Kerberos service ticket (identity type 3). The server response, when the acceptor sends
 * one, is the server ticket.
 */
public class UserIdentityKerberos extends UserIdentity {

	private final byte[] serviceTicket;
	private byte[] serverTicket;

	public UserIdentityKerberos(byte[] serviceTicket) {
		this.serviceTicket = serviceTicket;
	}

	public byte[] getServiceTicket() {
		return serviceTicket;
	}

	/**
	 * @return the server ticket received with the association accept, or null
	 */
	public byte[] getServerTicket() {
		return serverTicket;
	}

	void setServerResponse(byte[] serverTicket) {
		this.serverTicket = serverTicket;
	}
}
