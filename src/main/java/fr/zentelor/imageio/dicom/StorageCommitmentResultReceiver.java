package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Receives storage commitment results, as the SCU of the storage commitment SOP class: on the
 * association of a persistent {@link StorageCommitmentSCU}, or, once started, on the associations
 * a storage commitment SCP opens to send them.
 */
public abstract class StorageCommitmentResultReceiver extends AbstractDicomService {

	private static final String SOP_CLASS_UID = "1.2.840.10008.1.20.1";
	private static final String STORAGE_COMMITMENT_PUSH_MODEL_UID = "1.2.840.10008.1.20.1.1";

	private static final int TAG_COMMAND_GROUP_LENGTH = 0;
	private static final int TAG_AFFECTED_SOP_CLASS_UID = 2;
	private static final int TAG_COMMAND_FIELD = 256;
	private static final int TAG_MESSAGE_ID = 272;
	private static final int TAG_MESSAGE_ID_BEING_RESPONDED_TO = 288;
	private static final int TAG_COMMAND_DATA_SET_TYPE = 2048;
	private static final int TAG_STATUS = 2304;
	private static final int TAG_AFFECTED_SOP_INSTANCE_UID = 4096;
	private static final int TAG_EVENT_TYPE_ID = 4098;

	private static final int COMMAND_N_EVENT_REPORT_RQ = 256;
	private static final int COMMAND_N_EVENT_REPORT_RSP = 33024;

	private static final int DATA_SET_ABSENT = 257;
	private static final int STATUS_SUCCESS = 0;

	public StorageCommitmentResultReceiver() {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null);
	}

	public StorageCommitmentResultReceiver(final SecureTransport secureTransport) {
		this(Plugin.defaultSecurePort, Plugin.defaultSecureAddress, secureTransport);
	}

	public StorageCommitmentResultReceiver(final int port) {
		this(port, (InetAddress) null, (SecureTransport) null);
	}

	public StorageCommitmentResultReceiver(final int port, final SecureTransport secureTransport) {
		this(port, (InetAddress) null, secureTransport);
	}

	@SuppressWarnings("resource")
	public StorageCommitmentResultReceiver(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		Plugin.checkLicense();
	}

	/**
	 * Needed only for results sent on new associations.
	 */
	public void start() throws IOException {
		server.register(this);
	}

	public void stop() throws IOException {
		server.unregister(this);
	}

	/**
	 * Called on the association thread for every result received, after it was answered.
	 */
	public abstract void resultReceived(StorageCommitmentSCU.Result result);

	/**
	 * Reads the N-EVENT-REPORT, answers it with success and hands the result to resultReceived.
	 */
	final boolean receiveResult(final Association association, final DataSetReceiver receiver) throws IOException {
		final DataSet command = receiver.dataSet;
		// Read now: the receiver is released once the handler returns.
		DataSet data = receiver.readDataSet(false, false, null, null);
		if (data == null) {
			data = new DataSet();
		}
		final DataSet response = new DataSet();
		response.put(TAG_AFFECTED_SOP_CLASS_UID, SOP_CLASS_UID);
		response.put(TAG_COMMAND_FIELD, COMMAND_N_EVENT_REPORT_RSP);
		response.put(TAG_MESSAGE_ID_BEING_RESPONDED_TO, command.getInt(TAG_MESSAGE_ID));
		response.put(TAG_COMMAND_DATA_SET_TYPE, DATA_SET_ABSENT);
		response.put(TAG_STATUS, STATUS_SUCCESS);
		response.put(TAG_AFFECTED_SOP_INSTANCE_UID, STORAGE_COMMITMENT_PUSH_MODEL_UID);
		response.put(TAG_EVENT_TYPE_ID, command.getInt(TAG_EVENT_TYPE_ID));
		response.put(TAG_COMMAND_GROUP_LENGTH, response.calculateLength());
		association.sendCommand(SOP_CLASS_UID, response);
		resultReceived(new StorageCommitmentSCU.Result(data));
		return true;
	}

	@Override
	final boolean handleMessage(final Association association, final DataSetReceiver receiver) throws IOException {
		return receiveResult(association, receiver);
	}

	final static private int[] commands = { COMMAND_N_EVENT_REPORT_RQ };

	@Override
	final int[] getCommandCodes() {
		return commands;
	}

	@Override
	final boolean acceptsSopClass(final String sopClass) {
		return SOP_CLASS_UID.equals(sopClass);
	}

	@Override
	final boolean requiresRoleSelection(final String sopClass) {
		return SOP_CLASS_UID.equals(sopClass);
	}
}
