/*
 * Acts as the requesting side of storage commitment push. sendRequest turns a Request into an
 * N-ACTION and blocks until the matching N-ACTION response arrives, then checks its identifiers
 * and status. Replies come in through ResponseHandler. It stores action responses by message ID
 * under this object's monitor for awaitResponse, passes result reports to the
 * StorageCommitmentResultReceiver, and marks the association released when it ends. With a
 * persistent association, one association serves every request until close; otherwise each
 * sendRequest opens and releases its own.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorageCommitmentSCU {

	private static final String SOP_CLASS_UID = "1.2.840.10008.1.20.1";
	private static final String STORAGE_COMMITMENT_PUSH_MODEL_UID = "1.2.840.10008.1.20.1.1";

	private static final int TAG_COMMAND_GROUP_LENGTH = 0;
	private static final int TAG_AFFECTED_SOP_CLASS_UID = 2;
	private static final int TAG_REQUESTED_SOP_CLASS_UID = 3;
	private static final int TAG_COMMAND_FIELD = 256;
	private static final int TAG_MESSAGE_ID = 272;
	private static final int TAG_MESSAGE_ID_BEING_RESPONDED_TO = 288;
	private static final int TAG_COMMAND_DATA_SET_TYPE = 2048;
	private static final int TAG_AFFECTED_SOP_INSTANCE_UID = 4096;
	private static final int TAG_REQUESTED_SOP_INSTANCE_UID = 4097;
	private static final int TAG_ACTION_TYPE_ID = 4104;
	private static final int TAG_RETRIEVE_AE_TITLE = 524372;
	private static final int TAG_REFERENCED_SOP_CLASS_UID = 528720;
	private static final int TAG_REFERENCED_SOP_INSTANCE_UID = 528725;
	private static final int TAG_TRANSACTION_UID = 528789;
	private static final int TAG_FAILURE_REASON = 528791;
	private static final int TAG_FAILED_INSTANCE_SEQUENCE = 528792;
	private static final int TAG_REFERENCED_INSTANCE_SEQUENCE = 528793;
	private static final int TAG_STORAGE_MEDIA_FILE_SET_ID = 8913200;
	private static final int TAG_STORAGE_MEDIA_FILE_SET_UID = 8913216;

	private static final int COMMAND_N_EVENT_REPORT_RQ = 256;
	private static final int COMMAND_N_ACTION_RQ = 304;
	private static final int COMMAND_N_ACTION_RSP = 33072;

	private static final int DATA_SET_FOLLOWS = 0;
	private static final int ACTION_STORAGE_COMMITMENT_REQUEST = 1;

	/**
	 * Parses an incoming result report. Committed instances are listed first and failed ones after
	 * them. Example: with two committed and one failed, indices 0 and 1 commit and index 2 carries
	 * its failure reason.
	 */
	public static class Result extends StorageCommitmentInformation {
		public String getRetrieveAETitle(final int instance) {
			final String retrieveAETitle = instances.get(instance).retrieveAETitle;
			// An instance without its own retrieve AE title falls back to the title given at the
			// report level, which may also be null.
			return retrieveAETitle == null ? this.retrieveAETitle : retrieveAETitle;
		}

		public boolean commits(final int instance) {
			return instances.get(instance).committed;
		}

		public int getFailureReason(final int instance) {
			return instances.get(instance).failureReason;
		}

		private String retrieveAETitle;

		@SuppressWarnings("unchecked")
		Result(final DataSet data) {
			super(data);
			retrieveAETitle = data.getString(TAG_RETRIEVE_AE_TITLE);
			final List<DataSet> referencedInstances = data.getSequence(TAG_REFERENCED_INSTANCE_SEQUENCE);
			final List<DataSet> failedInstances = data.getSequence(TAG_FAILED_INSTANCE_SEQUENCE);
			// Either sequence may be absent; an absent sequence counts as empty.
			instances = new ArrayList<>((referencedInstances == null ? 0 : referencedInstances.size()) + (failedInstances == null ? 0 : failedInstances.size()));
			if (referencedInstances != null) {
				for (final DataSet instance : referencedInstances) {
					final ReferencedInstance commitment = new ReferencedInstance(instance.getString(TAG_REFERENCED_SOP_CLASS_UID), instance.getString(TAG_REFERENCED_SOP_INSTANCE_UID), instance.getString(TAG_STORAGE_MEDIA_FILE_SET_ID), instance.getString(TAG_STORAGE_MEDIA_FILE_SET_UID));
					commitment.retrieveAETitle = instance.getString(TAG_RETRIEVE_AE_TITLE);
					commitment.committed = true;
					instances.add(commitment);
				}
			}
			if (failedInstances != null) {
				for (final DataSet instance : failedInstances) {
					// Failed items are built without file set values.
					final ReferencedInstance commitment = new ReferencedInstance(instance.getString(TAG_REFERENCED_SOP_CLASS_UID), instance.getString(TAG_REFERENCED_SOP_INSTANCE_UID), null, null);
					commitment.failureReason = instance.getInt(TAG_FAILURE_REASON);
					instances.add(commitment);
				}
			}
		}
	}

	public static class Request extends StorageCommitmentInformation {
		public void addSOPInstance(final String sopClass, final String sopInstance, final String fileSetId, final String fileSetUid) {
			// The list is created on the first add, so a Request with no instance added keeps a
			// null list, which sendRequest rejects.
			if (instances == null) {
				instances = new ArrayList<>();
			}
			instances.add(new ReferencedInstance(sopClass, sopInstance, fileSetId, fileSetUid));
		}

		public void addSOPInstance(final String sopClass, final String sopInstance) {
			addSOPInstance(sopClass, sopInstance, null, null);
		}
	}

	public StorageCommitmentSCU(final PeerAE peer, final StorageCommitmentResultReceiver resultReceiver, final boolean persistentAssociation) {
		this.resultReceiver = resultReceiver;
		this.peer = peer;
		Plugin.checkLicense();
		// Opened last, after peer is set, since openAssociation uses both peer and the response
		// handler.
		this.persistentAssociation = persistentAssociation ? openAssociation() : null;
	}

	private Association openAssociation() {
		// Reset so that a released flag left by an earlier association does not fail the next
		// wait.
		released = false;
		return new Association(peer, new PresentationContext[] { new PresentationContext(1, SOP_CLASS_UID, TransferSyntaxes.DEFAULT_UIDS, 1) }, listener);
	}

	public void sendRequest(final Request request) throws IOException, InterruptedException {
		final Association association = persistentAssociation == null ? openAssociation() : persistentAssociation;

		try {
			final DataSet command = new DataSet();
			// The ID comes from the association that will carry the request, and awaitResponse
			// waits for a response echoing it.
			final int messageId = association.nextMessageId();
			command.put(TAG_REQUESTED_SOP_CLASS_UID, SOP_CLASS_UID);
			command.put(TAG_COMMAND_FIELD, COMMAND_N_ACTION_RQ);
			command.put(TAG_MESSAGE_ID, messageId);
			command.put(TAG_COMMAND_DATA_SET_TYPE, DATA_SET_FOLLOWS);
			command.put(TAG_REQUESTED_SOP_INSTANCE_UID, STORAGE_COMMITMENT_PUSH_MODEL_UID);
			command.put(TAG_ACTION_TYPE_ID, ACTION_STORAGE_COMMITMENT_REQUEST);
			command.put(TAG_COMMAND_GROUP_LENGTH, command.calculateLength());

			final DataSet data = new DataSet();
			data.put(TAG_TRANSACTION_UID, request.getTransactionUID());
			if (request.fileSetId != null) {
				data.put(TAG_STORAGE_MEDIA_FILE_SET_ID, request.fileSetId);
			}
			if (request.fileSetUid != null) {
				data.put(TAG_STORAGE_MEDIA_FILE_SET_UID, request.fileSetUid);
			}

			// Checked after the command is built but before anything is sent; a per-request
			// association is still released by the finally block.
			if (request.instances == null) {
				throw new IllegalArgumentException("The Storage Commitment Request must reference at least one SOP instance.");
			}
			final ArrayList<DataSet> instances = new ArrayList<>(request.instances.size());
			// Items keep the order of the addSOPInstance calls, and per-instance file set values
			// are written only when set.
			for (int i = 0; i < request.instances.size(); i++) {
				final StorageCommitmentInformation.ReferencedInstance instance = request.instances.get(i);
				final DataSet sopInstance = new DataSet();
				sopInstance.put(TAG_REFERENCED_SOP_CLASS_UID, instance.sopClass);
				sopInstance.put(TAG_REFERENCED_SOP_INSTANCE_UID, instance.sopInstance);
				if (instance.fileSetId != null) {
					sopInstance.put(TAG_STORAGE_MEDIA_FILE_SET_ID, instance.fileSetId);
				}
				if (instance.fileSetUid != null) {
					sopInstance.put(TAG_STORAGE_MEDIA_FILE_SET_UID, instance.fileSetUid);
				}
				instances.add(sopInstance);
			}
			data.put(TAG_REFERENCED_INSTANCE_SEQUENCE, instances);

			association.sendCommandWithData(SOP_CLASS_UID, command, data);

			// Blocks until ResponseHandler stores the response for this ID, or throws if the
			// association is marked released first.
			final DataSet actionResponse = awaitResponse(messageId).dataSet;
			// All three identifiers must match what was sent before the status is examined.
			if (!SOP_CLASS_UID.equals(actionResponse.getString(TAG_AFFECTED_SOP_CLASS_UID)) || !STORAGE_COMMITMENT_PUSH_MODEL_UID.equals(actionResponse.getString(TAG_AFFECTED_SOP_INSTANCE_UID)) || actionResponse.getInt(TAG_ACTION_TYPE_ID) != ACTION_STORAGE_COMMITMENT_REQUEST) {
				throw new DicomException("ProtocolViolation", "Invalid action response received");
			}
			DimseStatus.checkStatus(actionResponse, null);
		} finally {
			if (persistentAssociation == null) {
				// a non-persistent association only serves a single request
				association.release();
			}
		}
	}

	/**
	 * Only valid for a persistent association. Marking it released afterwards makes any
	 * sendRequest still waiting throw.
	 */
	public void close() throws IOException {
		if (persistentAssociation == null) {
			throw new IllegalStateException("This Storage Commitment SCU instance was not created with a persistent association");
		}
		persistentAssociation.release();
		synchronized (this) {
			released = true;
			notifyAll();
		}
	}

	@Override
	protected void finalize() {
		try {
			close();
		} catch (final IOException e) {
			/* resources cannot be liberated */
		}
	}

	/**
	 * Filled by ResponseHandler and emptied by awaitResponse, both under this SCU's monitor, keyed
	 * by message ID.
	 */
	private final HashMap<Integer, DataSetReceiver> responses = new HashMap<>();

	final class ResponseHandler implements ElementFilter {
		@Override
		public final boolean accept(final Association association, final DataSetReceiver receiver) throws IOException {
			// A null receiver marks the end of the association: waiters are woken so that they
			// fail, and the association is released.
			if (receiver == null) {
				synchronized (StorageCommitmentSCU.this) {
					released = true;
					StorageCommitmentSCU.this.notifyAll();
				}
				association.release();
				return true;
			}
			final DataSet command = receiver.dataSet;
			switch (command.getInt(TAG_COMMAND_FIELD)) {
				case COMMAND_N_EVENT_REPORT_RQ:
					// Result reports arriving on a per-request association are claimed but not
					// forwarded.
					if (persistentAssociation != null) {
						resultReceiver.receiveResult(association, receiver);
					}
					return true;

				case COMMAND_N_ACTION_RSP:
					final int messageId = command.getInt(TAG_MESSAGE_ID_BEING_RESPONDED_TO);
					synchronized (StorageCommitmentSCU.this) {
						// Stored even if nobody waits for this ID; awaitResponse removes each
						// entry it consumes.
						responses.put(messageId, receiver);
						StorageCommitmentSCU.this.notifyAll();
					}
					return true;

				default:
					return false;
			}
		}
	}

	private synchronized DataSetReceiver awaitResponse(final int responseMessageId) throws DicomException, InterruptedException {
		while (true) {
			// Release is checked before the stored response, so a wake-up after release throws
			// even when the response has already been stored.
			if (released) {
				throw new DicomException("ServiceError", "The association was released");
			}
			final DataSetReceiver response = responses.remove(responseMessageId);
			if (response != null) {
				return response;
			}
			wait();
		}
	}

	private PeerAE peer;
	private final ResponseHandler listener = new ResponseHandler();
	/**
	 * Set by close and by ResponseHandler, and cleared by openAssociation; one flag serves
	 * whichever association is current.
	 */
	boolean released;
	private final StorageCommitmentResultReceiver resultReceiver;
	private final Association persistentAssociation;
}
