/*
 * Acts as the provider side of storage commitment push. Incoming N-ACTION requests are parsed into
 * Request objects and acknowledged, then either handed to a listener on a new thread or queued for
 * receiveRequest. The caller marks each referenced instance as committed or failed and calls
 * sendResult. sendResult sends an N-EVENT-REPORT with the outcome and blocks until the peer's
 * reply comes back. handleMessage routes that reply, by association and message ID, into the
 * shared responses map, where awaitResponse picks it up. If the original association is gone, the
 * report is resent to the peer on a new association.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class StorageCommitmentSCP extends AbstractDicomService {

	private static final String SOP_CLASS_UID = "1.2.840.10008.1.20.1";
	private static final String STORAGE_COMMITMENT_PUSH_MODEL_UID = "1.2.840.10008.1.20.1.1";
	private static final String NOSHARE = "NOSHARE";

	private static final int TAG_COMMAND_GROUP_LENGTH = 0;
	private static final int TAG_AFFECTED_SOP_CLASS_UID = 2;
	private static final int TAG_REQUESTED_SOP_CLASS_UID = 3;
	private static final int TAG_COMMAND_FIELD = 256;
	private static final int TAG_MESSAGE_ID = 272;
	private static final int TAG_MESSAGE_ID_BEING_RESPONDED_TO = 288;
	private static final int TAG_COMMAND_DATA_SET_TYPE = 2048;
	private static final int TAG_STATUS = 2304;
	private static final int TAG_AFFECTED_SOP_INSTANCE_UID = 4096;
	private static final int TAG_REQUESTED_SOP_INSTANCE_UID = 4097;
	private static final int TAG_EVENT_TYPE_ID = 4098;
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

	/**
	 * Only N_ACTION_RQ and N_EVENT_REPORT_RSP are received here (see commands); the other two
	 * codes are the ones this class sends.
	 */
	private static final int COMMAND_N_EVENT_REPORT_RQ = 256;
	private static final int COMMAND_N_ACTION_RQ = 304;
	private static final int COMMAND_N_EVENT_REPORT_RSP = 33024;
	private static final int COMMAND_N_ACTION_RSP = 33072;

	private static final int DATA_SET_FOLLOWS = 0;
	private static final int DATA_SET_ABSENT = 257;
	private static final int STATUS_SUCCESS = 0;
	private static final int ACTION_STORAGE_COMMITMENT_REQUEST = 1;
	/**
	 * Becomes the event type of the result report; a single failed instance is enough to switch it
	 * to EVENT_FAILURES_EXIST.
	 */
	private static final int EVENT_SUCCESSFUL = 1;
	private static final int EVENT_FAILURES_EXIST = 2;

	public StorageCommitmentSCP() {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null);
	}

	public StorageCommitmentSCP(final SecureTransport secureTransport) {
		this(Plugin.defaultSecurePort, Plugin.defaultSecureAddress, secureTransport);
	}

	public StorageCommitmentSCP(final int port) {
		this(port, (InetAddress) null, (SecureTransport) null);
	}

	public StorageCommitmentSCP(final int port, final SecureTransport secureTransport) {
		this(port, (InetAddress) null, secureTransport);
	}

	@SuppressWarnings("resource")
	public StorageCommitmentSCP(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		listener = null;
		// Without a listener, every request is acknowledged as soon as it arrives and then queued
		// for receiveRequest, so the queue is always created here.
		pendingRequests = new LinkedList<>();
		Plugin.checkLicense();
	}

	public StorageCommitmentSCP(final StorageCommitmentRequestListener listener) {
		this(Plugin.defaultPort, Plugin.defaultAddress, (SecureTransport) null, listener);
	}

	public StorageCommitmentSCP(final int port, final StorageCommitmentRequestListener listener) {
		this(port, (InetAddress) null, (SecureTransport) null, listener);
	}

	public StorageCommitmentSCP(final int port, final SecureTransport secureTransport, final StorageCommitmentRequestListener listener) {
		this(port, (InetAddress) null, secureTransport, listener);
	}

	/**
	 *
	 * @param listener an optional listener notified, in a new thread, of every incoming request. It may modify the response, which is sent
	 *     back when it returns. If <code>listener</code> is <code>null</code>, every request is answered at once and its client must call
	 *     {@link #receiveRequest()} to handle incoming requests.
	 */
	@SuppressWarnings("resource")
	public StorageCommitmentSCP(final int port, final InetAddress bindLocalAddress, final SecureTransport secureTransport, final StorageCommitmentRequestListener listener) {
		super(Server.create(port, bindLocalAddress, secureTransport));
		this.listener = listener;
		// The queue exists only in the no-listener mode, so receiveRequest can only be used on
		// instances built without a listener.
		pendingRequests = listener == null ? new LinkedList<>() : null;
		Plugin.checkLicense();
	}

	public void start() throws IOException {
		// Nothing is received until start registers this service with the server; stop undoes that
		// registration.
		server.register(this);
	}

	public void stop() throws IOException {
		server.unregister(this);
	}

	/**
	 * One received N-ACTION request. The instance list keeps the order of the referenced sequence,
	 * so the index passed to commit and cannotCommit is the position in the request as the peer
	 * sent it.
	 */
	public class Request extends StorageCommitmentInformation {
		Request(final DataSet command, final DataSet description, final Association association) throws DicomException {
			super(description);
			this.association = association;

			// Kept for the N-ACTION response, which echoes it as the message ID being responded
			// to.
			messageId = command.getInt(TAG_MESSAGE_ID);
			final List<DataSet> referencedInstances = description.getSequence(TAG_REFERENCED_INSTANCE_SEQUENCE);
			// A request without the referenced instance sequence is rejected before anything is
			// queued or answered; an empty sequence is accepted and yields zero instances.
			if (referencedInstances == null) {
				throw new DicomException("ProtocolViolation", "Storage commitment request received with no referenced SOP");
			}
			instances = new ArrayList<>(referencedInstances.size());
			for (final DataSet instance : referencedInstances) {
				instances.add(new ReferencedInstance(instance.getString(TAG_REFERENCED_SOP_CLASS_UID), instance.getString(TAG_REFERENCED_SOP_INSTANCE_UID), instance.getString(TAG_STORAGE_MEDIA_FILE_SET_ID), instance.getString(TAG_STORAGE_MEDIA_FILE_SET_UID)));
			}
		}

		/**
		 * Marks one instance as stored. The optional values are reported with it, and sendResult
		 * lifts any of them to the report level when every committed instance shares it. An index
		 * outside the list throws from List.get.
		 */
		public void commit(final int index, final String AE, final String fileSetID, final String fileSetUID) {
			final ReferencedInstance instance = instances.get(index);
			instance.committed = true;
			instance.retrieveAETitle = AE;
			instance.committedFileSetId = fileSetID;
			instance.committedFileSetUid = fileSetUID;
		}

		/**
		 * With all optional values null, sendResult can lift none of them to the report level,
		 * because a null turns the shared value into NOSHARE.
		 */
		public void commit(final int index) {
			commit(index, null, null, null);
		}

		public void cannotCommit(final int index, final int failureReason) {
			// Zero is refused because sendResult reads a zero failure reason as no failure. A
			// failure recorded here wins over any commit of the same index, since commit never
			// clears it.
			if (failureReason == 0) {
				throw new IllegalArgumentException("Storage commit failure reason cannot be 0");
			}
			instances.get(index).failureReason = failureReason;
		}

		/**
		 * Sends the N-ACTION response at most once; a null response becomes a bare success status.
		 * The command fields are added here, so a listener only needs to supply other elements,
		 * mainly the status.
		 */
		final synchronized void sendResponse(DataSet response) throws IOException {
			if (sent) {
				// the response may be sent both from sendResult() and from the listener thread; only the first one goes out
				return;
			}
			sent = true;
			if (response == null) {
				response = new DataSet();
				response.put(TAG_STATUS, STATUS_SUCCESS);
			}
			response.put(TAG_AFFECTED_SOP_CLASS_UID, SOP_CLASS_UID);
			response.put(TAG_COMMAND_FIELD, COMMAND_N_ACTION_RSP);
			response.put(TAG_ACTION_TYPE_ID, ACTION_STORAGE_COMMITMENT_REQUEST);
			response.put(TAG_MESSAGE_ID_BEING_RESPONDED_TO, messageId);
			response.put(TAG_COMMAND_DATA_SET_TYPE, DATA_SET_ABSENT);
			response.put(TAG_AFFECTED_SOP_INSTANCE_UID, STORAGE_COMMITMENT_PUSH_MODEL_UID);
			// The group length is computed last, after every other command element is in place, so
			// it counts them all.
			response.put(TAG_COMMAND_GROUP_LENGTH, response.calculateLength());
			association.sendCommand(SOP_CLASS_UID, response);
		}

		/**
		 * Precondition: every instance has been committed or failed, otherwise this throws before
		 * anything is sent. It makes sure the N-ACTION response has gone out, sends the result as
		 * an N-EVENT-REPORT, then waits for the peer's reply and checks its message ID and status.
		 */
		public void sendResult() throws IOException, InterruptedException {
			int status = EVENT_SUCCESSFUL;
			final List<DataSet> successfulInstances = new ArrayList<>(instances.size());
			final List<DataSet> failedInstances = new ArrayList<>(instances.size());
			String fileSetId = null;
			String fileSetUid = null;
			String retrieveAETitle = null;

			// Each shared value starts as null and takes the first committed instance's value. It
			// turns into the NOSHARE sentinel, compared by reference, as soon as one instance has
			// null or a different value. Example: file set IDs A, A, null give NOSHARE, while A, A
			// give A.
			for (final ReferencedInstance instance : instances) {
				// The failure test comes first, so an instance that is both committed and failed
				// is reported as failed.
				if (instance.failureReason != 0) {
					status = EVENT_FAILURES_EXIST;
					final DataSet failedInstance = new DataSet();
					failedInstance.put(TAG_REFERENCED_SOP_CLASS_UID, instance.sopClass);
					failedInstance.put(TAG_REFERENCED_SOP_INSTANCE_UID, instance.sopInstance);
					failedInstance.put(TAG_FAILURE_REASON, instance.failureReason);
					failedInstances.add(failedInstance);
				} else if (instance.committed) {
					final DataSet committedInstance = new DataSet();
					committedInstance.put(TAG_REFERENCED_SOP_CLASS_UID, instance.sopClass);
					committedInstance.put(TAG_REFERENCED_SOP_INSTANCE_UID, instance.sopInstance);
					if (fileSetId != NOSHARE) {
						if (instance.committedFileSetId == null) {
							fileSetId = NOSHARE;
						} else if (fileSetId == null) {
							fileSetId = instance.committedFileSetId;
						} else if (!fileSetId.equals(instance.committedFileSetId)) {
							fileSetId = NOSHARE;
						}
					}
					if (fileSetUid != NOSHARE) {
						if (instance.committedFileSetUid == null) {
							fileSetUid = NOSHARE;
						} else if (fileSetUid == null) {
							fileSetUid = instance.committedFileSetUid;
						} else if (!fileSetUid.equals(instance.committedFileSetUid)) {
							fileSetUid = NOSHARE;
						}
					}
					if (retrieveAETitle != NOSHARE) {
						if (instance.retrieveAETitle == null) {
							retrieveAETitle = NOSHARE;
						} else if (retrieveAETitle == null) {
							retrieveAETitle = instance.retrieveAETitle;
						} else if (!retrieveAETitle.equals(instance.retrieveAETitle)) {
							retrieveAETitle = NOSHARE;
						}
					}
					// Per-instance values are always written here; a value shared by all committed
					// instances is removed again below once it is lifted to the report level.
					if (instance.committedFileSetId != null) {
						committedInstance.put(TAG_STORAGE_MEDIA_FILE_SET_ID, instance.committedFileSetId);
					}
					if (instance.committedFileSetUid != null) {
						committedInstance.put(TAG_STORAGE_MEDIA_FILE_SET_UID, instance.committedFileSetUid);
					}
					if (instance.retrieveAETitle != null) {
						committedInstance.put(TAG_RETRIEVE_AE_TITLE, instance.retrieveAETitle);
					}
					successfulInstances.add(committedInstance);
				} else {
					// A pending instance aborts the whole result: no event report goes out, and
					// the N-ACTION response is not sent from this method either.
					throw new DicomException("ApplicationError", "The Storage Commitment SCP did not process all SOP instances of a request");
				}
			}
			// Sending the N-ACTION response here guarantees it precedes the event report, even
			// when sendResult is called from inside the listener before its own response is sent.
			sendResponse(null);

			final DataSet response = new DataSet();
			// A fresh message ID from the association, distinct from the request's; the peer's
			// N-EVENT-REPORT response must echo it.
			final int newMessageId = this.association.nextMessageId();
			response.put(TAG_AFFECTED_SOP_CLASS_UID, SOP_CLASS_UID);
			response.put(TAG_COMMAND_FIELD, COMMAND_N_EVENT_REPORT_RQ);
			response.put(TAG_MESSAGE_ID, newMessageId);
			response.put(TAG_COMMAND_DATA_SET_TYPE, DATA_SET_FOLLOWS);
			response.put(TAG_AFFECTED_SOP_INSTANCE_UID, STORAGE_COMMITMENT_PUSH_MODEL_UID);
			response.put(TAG_EVENT_TYPE_ID, status);
			response.put(TAG_COMMAND_GROUP_LENGTH, response.calculateLength());

			final DataSet responseData = new DataSet();
			responseData.put(TAG_TRANSACTION_UID, getTransactionUID());
			// With no committed instance, neither shared values nor the referenced sequence are
			// written, so an all-failed report carries only the transaction UID and the failed
			// sequence.
			if (successfulInstances.size() > 0) {
				// A value shared by every committed instance is written once at the report level
				// and stripped from each item. Example: with A, A the file set ID appears once;
				// with A, B it stays on each item.
				if (retrieveAETitle != NOSHARE) {
					responseData.put(TAG_RETRIEVE_AE_TITLE, retrieveAETitle);
					for (final DataSet instance : successfulInstances) {
						instance.remove(TAG_RETRIEVE_AE_TITLE);
					}
				}
				if (fileSetId != NOSHARE) {
					responseData.put(TAG_STORAGE_MEDIA_FILE_SET_ID, fileSetId);
					for (final DataSet instance : successfulInstances) {
						instance.remove(TAG_STORAGE_MEDIA_FILE_SET_ID);
					}
				}
				if (fileSetUid != NOSHARE) {
					responseData.put(TAG_STORAGE_MEDIA_FILE_SET_UID, fileSetUid);
					for (final DataSet instance : successfulInstances) {
						instance.remove(TAG_STORAGE_MEDIA_FILE_SET_UID);
					}
				}
				responseData.put(TAG_REFERENCED_INSTANCE_SEQUENCE, successfulInstances);
			}
			if (failedInstances.size() > 0) {
				responseData.put(TAG_FAILED_INSTANCE_SEQUENCE, failedInstances);
			}

			DataSetReceiver awaitingResponse;

			try {
				synchronized (responses) {
					// The null placeholder is registered before sending, so a reply that arrives
					// before awaitResponse starts still passes handleMessage's containsKey test
					// and is stored.
					responses.computeIfAbsent(association, key -> new HashMap<>()).put(newMessageId, null);
				}
				// The association holds this service only while the reply is awaited. The finally
				// block removes both the map entry and the registration whatever the outcome, and
				// drops the association's map once it is empty.
				association.addStorageCommitment(StorageCommitmentSCP.this);
				association.sendCommandWithData(SOP_CLASS_UID, response, responseData);
				try {
					awaitingResponse = awaitResponse(association, newMessageId);
				} finally {
					synchronized (responses) {
						final HashMap<Integer, DataSetReceiver> map = responses.get(association);
						if (map != null) {
							map.remove(newMessageId);
							if (map.size() == 0) {
								responses.remove(association);
							}
						}
					}
					association.removeStorageCommitment(StorageCommitmentSCP.this);
				}
			} catch (final IOException e) {
				// The association used to send the request have been released by the SCU before we could send back the result. Try from a new association.
				final PeerAE peerAE = association.getPeer();
				if (peerAE == null) {
					throw new DicomException("ServiceError", "The Storage Commitment SCP processed a request from a SCU but is unable to send back the result because the association used to send the request was released and the AE of the SCU is not known to the AE registry");
				}
				final Association sendResultsAssociation = new Association(peerAE, new PresentationContext[] { new PresentationContext(1, SOP_CLASS_UID, TransferSyntaxes.DEFAULT_UIDS, 2) });
				try {
					sendResultsAssociation.sendCommandWithData(SOP_CLASS_UID, response, responseData);
					awaitingResponse = sendResultsAssociation.receiveData();
				} finally {
					sendResultsAssociation.release();
				}
			}
			// A null reply means the association ended without one; the result may or may not have
			// reached the peer.
			if (awaitingResponse == null) {
				throw new DicomException("ServiceError", "Association released by remote Storage Commitment SCU. The result may have not been received.");
			}
			final DataSet eventReportResponse = awaitingResponse.dataSet;
			awaitingResponse.release();
			if (eventReportResponse.getInt(TAG_MESSAGE_ID_BEING_RESPONDED_TO) != newMessageId) {
				throw new DicomException("ProtocolViolation", "Invalid response received from Storage Commitment SCU");
			}
			if (eventReportResponse.getInt(TAG_STATUS) != STATUS_SUCCESS) {
				throw new DicomException("ServiceError", "Storage Commitment SCU did not respond successfully to the result");
			}
		}

		private final int messageId;
		private final Association association;
		/**
		 * Guarded by the Request's monitor through the synchronized sendResponse. It is set before
		 * the send, so a send that fails is not tried again.
		 */
		private boolean sent = false;
	}

	/**
	 * Blocks until handleMessage queues a request, then returns the oldest one. Only valid when no
	 * listener was given, because otherwise the queue is null.
	 */
	public Request receiveRequest() throws InterruptedException {
		synchronized (pendingRequests) {
			while (pendingRequests.isEmpty()) {
				pendingRequests.wait();
			}
			return pendingRequests.removeFirst();
		}
	}

	/**
	 * Returned by getCommandCodes: requests to act on, and replies to the reports this service
	 * sends.
	 */
	final static private int[] commands = { COMMAND_N_ACTION_RQ, COMMAND_N_EVENT_REPORT_RSP };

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
		return false;
	}

	@Override
	final boolean handleMessage(final Association association, final DataSetReceiver command) throws IOException {
		final DataSet dataSet = command.dataSet;

		// Returns false for an N-ACTION with another class, instance or action type, and for any
		// reply that no sendResult is waiting for.
		switch (dataSet.getInt(TAG_COMMAND_FIELD)) {
			case COMMAND_N_ACTION_RQ:
				if (SOP_CLASS_UID.equals(dataSet.getString(TAG_REQUESTED_SOP_CLASS_UID)) && STORAGE_COMMITMENT_PUSH_MODEL_UID.equals(dataSet.getString(TAG_REQUESTED_SOP_INSTANCE_UID)) && dataSet.getInt(TAG_ACTION_TYPE_ID) == ACTION_STORAGE_COMMITMENT_REQUEST) {
					// The data set is read before the Request is built. A missing referenced
					// sequence then throws from the Request constructor before any response is
					// sent.
					final DataSet data = command.readDataSet(false, false, null, null);
					final Request request = new Request(dataSet, data, association);
					final DataSet response = new DataSet();
					response.put(TAG_STATUS, STATUS_SUCCESS);
					if (listener != null) {
						// The listener runs on its own thread so that handleMessage returns at
						// once. Its response is sent only after requestReceived returns, and a
						// failure to send it is ignored.
						new Thread("StorageCommitment SCP") {
							@Override
							public final void run() {
								listener.requestReceived(request, response); // synchronous call so that listener can modify response if needed...
								try {
									request.sendResponse(response);  // ...before it is actually sent
								} catch (final IOException e) { /* the response could not be sent */ }}
						}.start();
					} else {
						// Without a listener, the request is acknowledged with success before any
						// caller has seen it, and then queued. notifyAll wakes every
						// receiveRequest waiter, and only one of them dequeues it.
						request.sendResponse(response);
						synchronized (pendingRequests) {
							pendingRequests.addLast(request);
							pendingRequests.notifyAll();
						}
					}
					return true;
				}
				break;

			default:
				synchronized (responses) {
					final HashMap<Integer, DataSetReceiver> pendingReplies = responses.get(association);
					final int responseMessageId;
					// A reply is stored only when sendResult registered its message ID on this
					// same association; containsKey matches the null placeholder.
					if (pendingReplies != null && pendingReplies.containsKey(responseMessageId = dataSet.getInt(TAG_MESSAGE_ID_BEING_RESPONDED_TO))) {
						pendingReplies.put(responseMessageId, command);
						// Wakes awaitResponse, which then rechecks its own entry.
						responses.notifyAll();
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * Relies on the entry sendResult put for this association. Each wake-up, from handleMessage or
	 * notifyResponse, checks for the reply before checking for release, since the SCU may release
	 * right after replying.
	 */
	private DataSetReceiver awaitResponse(final Association association, final int responseMessageId) throws InterruptedException, DicomException {
		synchronized (responses) {
			while (true) {
				final DataSetReceiver response = responses.get(association).get(responseMessageId);
				if (response != null) {
					return response;
				}
				if (association.isReleased()) {
					throw new DicomException("ServiceError", "Association release");
				}
				responses.wait();
			}
		}
	}

	/**
	 * Wakes every awaitResponse waiter so that each one rechecks its reply and whether its
	 * association has been released.
	 */
	final void notifyResponse() {
		synchronized (responses) {
			responses.notifyAll();
		}
	}

	private final StorageCommitmentRequestListener listener;
	private final LinkedList<Request> pendingRequests;
	/**
	 * Maps each association to the message IDs of its outstanding event reports, each mapped to
	 * its reply, or to null while none has arrived. Guarded by its own monitor.
	 */
	private final HashMap<Association, HashMap<Integer, DataSetReceiver>> responses = new HashMap<>();
}
