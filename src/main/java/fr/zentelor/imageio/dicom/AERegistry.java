package fr.zentelor.imageio.dicom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The known remote Application Entities, keyed by their called AE title. Filled through
 * Plugin.addPeerAE; it resolves C-MOVE destinations and the SCU to which a storage commitment
 * result is sent on a new association.
 */
final class AERegistry {

	/**
	 * The one registry of the process.
	 */
	static final AERegistry shared = new AERegistry();

	private final Map<String, PeerAE> peers = Collections.synchronizedMap(new HashMap<String, PeerAE>());

	private AERegistry() {
	}

	/**
	 * @return the peer registered under this title, or null
	 */
	PeerAE getPeerAE(final String aeTitle) {
		return peers.get(aeTitle);
	}

	/**
	 * Replaces any peer registered under the same title.
	 */
	void addPeerAE(final PeerAE peer) {
		peers.put(peer.calledAE, peer);
	}
}
