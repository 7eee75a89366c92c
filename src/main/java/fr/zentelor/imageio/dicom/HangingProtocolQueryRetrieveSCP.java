package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * Specialized QueryRetrieveSCP supporting DICOM hanging protocol information
 * model.
 *
 */
public class HangingProtocolQueryRetrieveSCP extends QueryRetrieveSCP {
	/**
	 * The command codes are returned as this shared array, so a caller that modifies it affects every
	 * instance.
	 */
	private static final int[] COMMAND_CODES = new int[] {
			0x00000020,
			0x00000FFF,
			0x00000021,
			0x00008001,
	};

	@Override
	final int[] getCommandCodes() {
		return COMMAND_CODES;
	}

	/**
	 * Creates a query-retrieve service class provider that listens to the
	 * default port in use by Plugin.
	 * 
	 * @param listener
	 *            User-supplied call-back.
	 */
	public HangingProtocolQueryRetrieveSCP(QueryRetrieveSCPListener listener) {
		// Uses Plugin's default port and address with no transport security.
		this(listener, Plugin.defaultPort, Plugin.defaultAddress, null /* security */);

	}

	/**
	 * Creates a query-retrieve service class provider that listens to TLS port
	 * in use by Plugin.
	 * 
	 * @param listener
	 *            User-supplied call-back.
	 * @param st
	 *            Security mechanism to wrap the transport.
	 */
	public HangingProtocolQueryRetrieveSCP(QueryRetrieveSCPListener listener,
			SecureTransport st) {
		this(listener, Plugin.defaultSecurePort, Plugin.defaultSecureAddress, st);
	}

	/**
	 * Creates a query-retrieve service class provider that listens to the
	 * specified TCP port.
	 * 
	 * @param listener
	 *            User-supplied call-back.
	 */
	public HangingProtocolQueryRetrieveSCP(QueryRetrieveSCPListener listener, int port) {
		// No local address is given, so the superclass decides which one to use.
		this(listener, port, null /* addr */, null /* security */);
	}

	/**
	 * Creates a query-retrieve service class provider that listens to the
	 * specified TLS port.
	 * 
	 * @param listener
	 *            User-supplied call-back.
	 * @param st
	 *            Security mechanism to wrap the transport.
	 */
	public HangingProtocolQueryRetrieveSCP(QueryRetrieveSCPListener listener,
			int port, SecureTransport st) {
		this(listener, port, null /* addr */, st);
	}

	/**
	 * Creates a query-retrieve service class provider that listens to the
	 * specified TCP port and local IP address.
	 * 
	 * @param listener
	 *            User-supplied call-back.
	 * @param st
	 *            Security mechanism to wrap the transport.
	 */
	public HangingProtocolQueryRetrieveSCP(QueryRetrieveSCPListener listener,
			int port, InetAddress addr, SecureTransport st) {
		// Every other constructor ends here, so the license check runs for all of them, after the
		// superclass is built.
		super(listener, port, addr, st);
		Plugin.checkLicense();
	}

	@Override
	final boolean acceptsSyntax(String uid) {
		// Accepts any SOP class that syntaxSupport supports.
		return syntaxSupport.supportsSyntax(uid);
	}

	@Override
	final boolean acceptsSopClass(String uid) {
		// Rejects every SOP class.
		return false;
	}

}
