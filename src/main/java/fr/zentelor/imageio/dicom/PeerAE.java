package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * Defines an Application Entity to which associations can be requested.
 */
public class PeerAE {

	/**
	 * Package-visible. All of these except userIdentity are fixed at construction.
	 */
	final InetAddress address;
	final int port;
	final String callingAE, calledAE;
	/**
	 * Stays null for every constructor without a SecureTransport parameter. Constructors without a
	 * port then default to 104 rather than 2762.
	 */
	final SecureTransport secureTransport;
	/**
	 * Not final, so it can be set or replaced after construction. It stays null until
	 * setUserIdentity is called.
	 */
	UserIdentity userIdentity;

	/**
	 * Instantiate an Application Entity located at the given address on port 104,
	 * using the given calling and called Application Entity Titles.
	 *
	 * @param	addr		address of this Application Entity
	 * @param	callingAE	calling Application Entity Title
	 * @param	calledAE	called Application Entity Title
	 */
	public PeerAE(InetAddress addr, String callingAE, String calledAE) {
		this(addr, 104, callingAE, calledAE, null);
	}

	/**
	 * Instantiate an Application Entity located at the given address on port 2762,
	 * using the given calling and called Application Entity Titles and security
	 * configuration.
	 *
	 * @param	addr		address of this Application Entity
	 * @param	callingAE	calling Application Entity Title
	 * @param	calledAE	called Application Entity Title
	 * @param	secureTransport	secure transport configuration
	 */
	public PeerAE(InetAddress addr, String callingAE, String calledAE, SecureTransport secureTransport) {
		this(addr, 2762, callingAE, calledAE, secureTransport);
	}

	/**
	 * Instantiate an Application Entity located at the given address on port 104,
	 * using our own calling Application Entity Title and the given called Application Entity
	 * Title. The calling Application Entity Title is the value set using
	 * {@link Plugin#setApplicationTitle Plugin.setApplicationTitle()}.
	 *
	 * @param	address			address of this Application Entity
	 * @param	calledAETitle		called Application Entity Title
	 */
	public PeerAE(InetAddress address, String calledAETitle) {
		// The calling title is read from Plugin once, here. A later setApplicationTitle call does
		// not change this peer.
		this(address, 104, Plugin.getApplicationTitle(), calledAETitle, null);
	}

	/**
	 * Instantiate an Application Entity located at the given address on port 2762,
	 * using our own calling Application Entity Title and the given called Application Entity
	 * Title. The calling Application Entity Title is the value set using
	 * {@link Plugin#setApplicationTitle Plugin.setApplicationTitle()}.
	 *
	 * @param	address			address of this Application Entity
	 * @param	calledAETitle		called Application Entity Title
	 * @param	secureTransport		secure transport configuration
	 */
	public PeerAE(InetAddress address, String calledAETitle, SecureTransport secureTransport) {
		this(address, 2762, Plugin.getApplicationTitle(), calledAETitle, secureTransport);
	}

	/**
	 * Instantiate an Application Entity located at the given address and port, using our own
	 * calling Application Entity Title and the given called Application Entity Title. The
	 * calling Application Entity Title is the value set using
	 * {@link Plugin#setApplicationTitle Plugin.setApplicationTitle()}.
	 *
	 * @param	address			address of this Application Entity
	 * @param	port			port on which this Application Entity listens for connections
	 * @param	calledAETitle		called Application Entity Title
	 */
	public PeerAE(InetAddress address, int port, String calledAETitle) {
		// Passing a port does not imply security: this constructor always leaves secureTransport
		// null.
		this(address, port, Plugin.getApplicationTitle(), calledAETitle, null);
	}

	/**
	 * Instantiate an Application Entity located at the given address and secure port, using our own
	 * calling Application Entity Title and the given called Application Entity Title. The
	 * calling Application Entity Title is the value set using
	 * {@link Plugin#setApplicationTitle Plugin.setApplicationTitle()}.
	 *
	 * @param	address			address of this Application Entity
	 * @param	port			port on which this Application Entity listens for connections
	 * @param	calledAETitle		called Application Entity Title
	 * @param	secureTransport		secure transport configuration
	 */
	public PeerAE(InetAddress address, int port, String calledAETitle, SecureTransport secureTransport) {
		this(address, port, Plugin.getApplicationTitle(), calledAETitle, secureTransport);
	}

	/**
	 * Instantiate an Application Entity located at the given address and port, using
	 * the given calling and called Application Entity Titles.
	 *
	 * @param	address		address of this Application Entity
	 * @param	port		port on which this Application Entity listens for connections
	 * @param	callingAE	calling Application Entity Title
	 * @param	calledAE	called Application Entity Title
	 */
	public PeerAE(InetAddress address, int port, String callingAE, String calledAE) {
		this(address, port, callingAE, calledAE, null);
	}

	/**
	 * Instantiate an Application Entity located at the given address and port, using
	 * the given calling and called Application Entity Titles.
	 *
	 * @param	address		address of this Application Entity
	 * @param	port		port on which this Application Entity listens for connections
	 * @param	callingAE	calling Application Entity Title
	 * @param	calledAE	called Application Entity Title
	 * @param	secureTransport	secure transport configuration
	 */
	public PeerAE(InetAddress address, int port, String callingAE, String calledAE, SecureTransport secureTransport) {
		// Every constructor ends here. No argument is checked, so null addresses or titles are
		// stored as given.
		this.address = address;
		this.port = port;
		this.callingAE = callingAE;
		this.calledAE = calledAE;
		this.secureTransport = secureTransport;
	}

	/**
	 * Record the user identity for this peer AE.
	 *
	 * @param identity	the user identity
	 */
	public void setUserIdentity(UserIdentity identity) {
		// Passing null clears a previously set identity.
		userIdentity = identity;
	}

}
