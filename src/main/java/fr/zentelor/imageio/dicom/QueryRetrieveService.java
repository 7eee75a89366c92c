/*
 * Answers query commands arriving on an association. handleCommand turns a C-FIND request for a
 * supported SOP class into a ServiceRequest holding the query identifier and message ID, and a
 * C-CANCEL into a cancel flag on the matching query. Each query is tracked by a
 * ServiceAssociationContext, which registers a weak ContextReference in the association's
 * responses map under its message ID and sends pending and final C-FIND responses. A single static
 * reference queue lets each new context purge map entries whose contexts have been garbage
 * collected.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

/**
 * The QueryRetrieveService is extended by finder services handling query commands
 */
abstract class QueryRetrieveService extends AbstractDicomService {
	/**
	 * The ContextReference class is used for canceling ongoing queries
	 *
	 */
	final static class ContextReference extends WeakReference<ServiceAssociationContext> {
		/**
		 * Copied from the context so the map entry can still be found and removed after the
		 * referent has been collected.
		 */
		final int messageId;
		final Association connection;
		ContextReference(ServiceAssociationContext context) {
			// Enqueued on the shared contextQueue once the context is collected.
			super(context,contextQueue);
			this.messageId = context.messageId;
			this.connection = context.connection;
		}
	}
	/**
	 * The ServiceAssociationContext class tracks one query of an association and whether it was canceled
	 */
	static class ServiceAssociationContext implements AssociationContext {
		final Association connection;
		public final Identifier identifier;
		final int messageId;
		final int identifierModel;
		/**
		 * Set by handleCommand when a C-CANCEL names this message ID; read through isCanceled.
		 */
		private boolean canceled=false;
		public boolean isCanceled() {
			return canceled;
		}
		ServiceAssociationContext(Association connection, Identifier identifier, int messageId) {
			this.connection = connection;
			this.identifier = identifier;
			this.messageId = messageId;
			this.identifierModel = identifier.getModel();
			// Registering under the message ID lets a C-CANCEL for that ID find this context. A
			// new context with the same ID replaces the older entry.
			connection.responses.put(messageId,new ContextReference(this));
			// drop the entries of contexts that have been garbage collected
			ContextReference del;
			while ((del = (ContextReference)contextQueue.poll())!=null) {
				// The two-argument remove deletes an entry only if the key still maps to this
				// exact reference, so an entry replaced by a newer context with the same ID is
				// left alone.
				del.connection.responses.remove(del.messageId, del);
			}
		}
		public void sendQueryResponsePending(Identifier identifier) throws IOException {
			// Pending responses carry one matching identifier each, while the final response
			// carries no data set.
			sendQueryResponse(0xff00, identifier);
		}
		public void sendQueryResponseFinal() throws IOException {
			sendQueryResponse(0x0000, null);
		}
		/**
		 * Send a response to a query.
		 * @param dataSet if supplied, is the result of the query; if null no data set is sent.
		 */
		public void sendQueryResponse(int status, DataSet dataSet) throws IOException {
			final DataSet commandSet = new DataSet();
			// Responses reuse the SOP class UID of the model that the request was parsed with.
			commandSet.put(Tag.AffectedSOPClassUID,Identifier.SOP_CLASS_UIDS[identifierModel]);
			commandSet.put(Tag.CommandField,0x8020); // C_FIND_RSP
			commandSet.put(Tag.MessageIDBeingRespondedTo,messageId);
			// 0x0101 tells the peer no data set follows; 0x0102 tells it one does.
			commandSet.put(Tag.DataSetType,dataSet==null?0x0101:0x0102);
			commandSet.put(Tag.Status,status);
			// Computed after the other command fields are put, so it covers all of them.
			commandSet.put(Tag.CommandGroupLength,commandSet.calculateLength());
			if (dataSet!=null) dataSet.applyDefaults();
			connection.sendCommandWithData(Identifier.SOP_CLASS_UIDS[identifierModel], commandSet, dataSet);
		}
		@Override
		public String getLocalAE() {
			return connection.calledTitle;
		}
		@Override
		public String getRemoteAE() {
			return connection.callingTitle;
		}
		@Override
		public InetAddress getRemoteAddress() {
			return connection.remoteAddress;
		}
		@Override
		public int getRemotePort() {
			return connection.remotePort;
		}
	}
	/**
	 * Static, so one queue serves the contexts of every service and association.
	 */
	private final static ReferenceQueue<ServiceAssociationContext> contextQueue = new ReferenceQueue<>();
	final SyntaxSupport syntaxSupport;
	QueryRetrieveService(SyntaxSupport syntaxSupport, int port, InetAddress networkInterface, SecureTransport secureTransport) {
		super(Server.create(port,networkInterface,secureTransport));
		this.syntaxSupport = syntaxSupport;
	}
	/**
	 * Registers with the server created in the constructor; stop undoes the registration.
	 */
	public void start() throws IOException{
		this.server.register(this);
	}

	public void stop() throws IOException {
		this.server.unregister(this);
	}

	static final class ServiceRequest {
		final Identifier identifier;
		final int messageId;
		ServiceRequest(Identifier identifier, int messageId) {
			this.identifier = identifier;
			this.messageId = messageId;
		}
	}
	/**
	 * Returns null for unhandled commands and for SOP classes that syntaxSupport rejects, a
	 * ServiceRequest for a C-FIND, and Boolean.TRUE for a C-CANCEL.
	 */
	final Object handleCommand(Association association, DataSetReceiver dataSetReceiver) throws IOException {
		final DataSet commandSet = dataSetReceiver.dataSet;
		final int commandField = commandSet.getInt(Tag.CommandField);
		switch(commandField) {
			case 0x0020: { // C_FIND_RQ
				final String identifierUid = commandSet.getString(Tag.AffectedSOPClassUID);
				if (!syntaxSupport.supportsSyntax(identifierUid)) {
					return null;
				}
				int identifierModel=0;
				// The model is the index of the matching UID among the first six entries; an
				// unmatched or null UID leaves model 0.
				if (identifierUid!=null) for(int i=0;i<6;i++) {
					if (identifierUid.equals(Identifier.SOP_CLASS_UIDS[i])) {
						identifierModel = i;
						break;
					}
				}
				// Get the query dataset
				final DataSet dataSet = dataSetReceiver.readDataSet(false, true, null, null);
				final Identifier request = new Identifier(identifierModel,dataSet);
				int messageId = commandSet.getInt(Tag.MessageID);
				return new ServiceRequest(request, messageId);
			}
			case 0x0fff: { // C_CANCEL_RQ
				// A cancel names the query by the message ID it responds to. An unknown ID or a
				// collected context is ignored, and the command is still reported as handled.
				int messageId = commandSet.getInt(Tag.MessageIDBeingRespondedTo);
				final ContextReference ctxRef = (ContextReference)association.responses.get(messageId);
				if (ctxRef!=null) {
					ServiceAssociationContext ctx = ctxRef.get();
					if (ctx!=null) {
						ctx.canceled = true;
					}
				}
				return Boolean.TRUE;
			}
			default:
				return null;
		}
	}
}
