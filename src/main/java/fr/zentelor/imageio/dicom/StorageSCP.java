/*
 * Receives C-STORE requests. handleMessage turns each incoming object into a ReceivedObject and
 * answers with a C-STORE response. The object goes to a StorageSCPListener, or to a
 * ReceivedObjectListener that can adjust the response or refuse the object. With neither listener,
 * it goes into a queue drained by receiveObject. Setters change which SOP classes are accepted and
 * which transfer syntaxes are preferred. start and stop register and unregister the service with
 * the server.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class StorageSCP extends AbstractDicomService {

	private static final int TAG_COMMAND_GROUP_LENGTH = 0;
	private static final int TAG_AFFECTED_SOP_CLASS_UID = 2;
	private static final int TAG_COMMAND_FIELD = 256;
	private static final int TAG_MESSAGE_ID = 272;
	private static final int TAG_MESSAGE_ID_BEING_RESPONDED_TO = 288;
	private static final int TAG_COMMAND_DATA_SET_TYPE = 2048;
	private static final int TAG_STATUS = 2304;
	private static final int TAG_AFFECTED_SOP_INSTANCE_UID = 4096;

	private static final int COMMAND_C_STORE_RQ = 1;
	private static final int COMMAND_C_STORE_RSP = 32769;

	private static final int DATA_SET_ABSENT = 257;
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_ELEMENTS_DISCARDED = 45062;

	public StorageSCP() {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null);
	}

	public StorageSCP(final SecureTransport secureTransport) {
		this(Plugin.defaultSecurePort, Plugin.defaultSecureAddress, secureTransport);
	}

	public StorageSCP(final int port) {
		this(port, (InetAddress) null, (SecureTransport) null);
	}

	public StorageSCP(final int port, final SecureTransport secureTransport) {
		this(port, (InetAddress) null, secureTransport);
	}

	@SuppressWarnings("resource")
	public StorageSCP(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		listener = null;
		objectListener = null;
		// With no listener of either kind, every object is queued, so the queue is always created
		// here.
		receivedObjects = new LinkedList<>();
		this.rawValues = false;
		Plugin.checkLicense();
	}

	public StorageSCP(final StorageSCPListener listener) {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null, listener);
	}

	public StorageSCP(final ReceivedObjectListener listener) {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null, listener);
	}

	public StorageSCP(final int port, final StorageSCPListener listener) {
		this(port, (InetAddress) null, (SecureTransport) null, listener);
	}

	public StorageSCP(final int port, final ReceivedObjectListener listener) {
		this(port, (InetAddress) null, (SecureTransport) null, listener);
	}

	public StorageSCP(final int port, final SecureTransport secureTransport, final StorageSCPListener listener) {
		this(port, (InetAddress) null, secureTransport, listener);
	}

	public StorageSCP(final int port, final SecureTransport secureTransport, final ReceivedObjectListener listener) {
		this(port, (InetAddress) null, secureTransport, listener);
	}


	@SuppressWarnings("resource")
	public StorageSCP(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport, final StorageSCPListener listener) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		this.listener = listener;
		objectListener = null;
		// The queue exists only when the listener is null, so receiveObject only works in that
		// mode.
		receivedObjects = listener == null ? new LinkedList<>() : null;
		this.rawValues = false;
		Plugin.checkLicense();
	}

	@SuppressWarnings("resource")
	public StorageSCP(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport, final ReceivedObjectListener listener) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		this.objectListener = listener;
		this.listener = null;
		receivedObjects = listener == null ? new LinkedList<>() : null;
		this.rawValues = false;
		Plugin.checkLicense();
	}

	public void start() throws IOException {
		server.register(this);
	}

	public void stop() throws IOException {
		server.unregister(this);
	}

	/**
	 * Affects only objects received after the call; the flag is passed to toReceivedObject for
	 * each object.
	 */
	public void setRawValues(final boolean raw) {
		rawValues = raw;
	}

	@Override
	final boolean handleMessage(final Association association, final DataSetReceiver data) throws IOException {
		final DataSet dataSet = data.dataSet;
		final String sopClassUID = dataSet.getString(TAG_AFFECTED_SOP_CLASS_UID);
		final String sopInstanceUID = dataSet.getString(TAG_AFFECTED_SOP_INSTANCE_UID);
		// The object is built from the association's titles and remote address, together with the
		// command's affected SOP class and instance.
		final ReceivedObject objInfo = data.toReceivedObject(association.callingTitle, association.calledTitle, rawValues, sopClassUID, sopInstanceUID, association.remoteAddress, association.remotePort);
		final DataSet response = new DataSet();
		// The status is chosen before any listener runs: elements discarded when the coercion
		// record has entries, success otherwise. A ReceivedObjectListener may still change it.
		response.put(TAG_STATUS, objInfo.coercion.hasEntries() ? STATUS_ELEMENTS_DISCARDED : STATUS_SUCCESS);
		if (listener != null) {
			// This listener is called before the response is sent and has no access to the
			// response.
			listener.objectReceived(objInfo);
		} else {
			if (objectListener != null) {
				// Refusing an object aborts the association, and no C-STORE response is sent for
				// it.
				if (!objectListener.objectReceived(objInfo, response)) {
					association.abort();
					return true;
				}
			} else {
				synchronized (receivedObjects) {
					// Queued objects wait for receiveObject; notifyAll wakes every waiter, and
					// only one of them takes each object.
					receivedObjects.addLast(objInfo);
					receivedObjects.notifyAll();
				}
			}
		}
		// The command fields are added after the listener has run, echoing the request's message
		// ID, SOP class and instance.
		response.put(TAG_AFFECTED_SOP_CLASS_UID, sopClassUID);
		response.put(TAG_COMMAND_FIELD, COMMAND_C_STORE_RSP);
        response.put(TAG_MESSAGE_ID_BEING_RESPONDED_TO, dataSet.getInt(TAG_MESSAGE_ID));
		response.put(TAG_COMMAND_DATA_SET_TYPE, DATA_SET_ABSENT);
		response.put(TAG_AFFECTED_SOP_INSTANCE_UID, sopInstanceUID);
		// Computed last, so the group length counts every other command element.
		response.put(TAG_COMMAND_GROUP_LENGTH, response.calculateLength());
		association.sendCommand(sopClassUID, response);
		return true;
	}

	/**
	 *
	 * @return a storage request received by the server.
	 * @throws InterruptedException
	 */
	public ReceivedObject receiveObject() throws InterruptedException {
		synchronized (receivedObjects) {
			// Blocks until handleMessage queues an object, then returns the oldest one.
			while (receivedObjects.isEmpty()) {
				receivedObjects.wait();
			}
			return receivedObjects.removeFirst();
		}
	}

	final static private int[] commands = { COMMAND_C_STORE_RQ };

	@Override
	final int[] getCommandCodes() {
		return commands;
	}

	/**
	 * An empty set used as a marker compared by reference: while acceptedSopClasses is this
	 * object, acceptance is delegated to StorageUid.
	 */
	final static private Set<String> defaultSopClasses = new HashSet<>();
	private Set<String> acceptedSopClasses = defaultSopClasses;

	@Override
	final boolean acceptsSopClass(final String sopClass) {
		// Three states: null accepts every class, the marker accepts what StorageUid.isKnown
		// accepts, and any other set accepts exactly its members. So an empty array passed to
		// setAcceptedSOPClasses accepts none.
		return acceptedSopClasses == null ? true : acceptedSopClasses == defaultSopClasses ? StorageUid.isKnown(sopClass) : acceptedSopClasses.contains(sopClass);
	}

	@Override
	final boolean requiresRoleSelection(final String sopClass) {
		return false;
	}

	private TransferSyntax[] preferredSyntaxes;

	@Override
	final TransferSyntax[] getPreferredSyntaxes(final String sopClass) {
		// The same list applies whatever the SOP class.
		return preferredSyntaxes == null ? TransferSyntaxes.ALL_SYNTAXES : preferredSyntaxes;
	}

	/**
	 * Overrides the default list of preferred transfer syntaxes.
	 *
	 * @param transferSyntaxes the uids of the preferred transfer syntaxes, or <code>null</code>
	 *           for the default transfer syntaxes
	 */
	public void setPreferredTransferSyntaxes(final String[] transferSyntaxes) {
		if (transferSyntaxes == null) {
			preferredSyntaxes = null;
		} else {
			// The order given is kept. An unsupported UID throws IllegalArgumentException and leaves
			// the previous setting.
			final TransferSyntax[] syntaxes = new TransferSyntax[transferSyntaxes.length];
			for (int i = 0; i < transferSyntaxes.length; i++) {
				try {
					syntaxes[i] = TransferSyntaxes.require(transferSyntaxes[i]);
				} catch (final DicomException e) {
					throw new IllegalArgumentException("Unsupported transfer syntax " + transferSyntaxes[i]);
				}
			}
			preferredSyntaxes = syntaxes;
		}
	}

	public void setAcceptedSOPClasses(final String[] sopClasses) {
		if (sopClasses == null) {
			acceptedSopClasses = defaultSopClasses; // accept only what is known by the StorageUid class
		} else {
			// The array is copied into a new set, so later changes to it have no effect, and
			// duplicates collapse.
			final HashSet<String> set = new HashSet<>(sopClasses.length);
			Collections.addAll(set, sopClasses);
			acceptedSopClasses = set;
		}
	}

	public void setAcceptAllSOPClasses() {
		acceptedSopClasses = null; // accept everything, no questions asked
	}

	private final StorageSCPListener listener;
	private final ReceivedObjectListener objectListener;
	private final LinkedList<ReceivedObject> receivedObjects;
	private boolean rawValues;
}
