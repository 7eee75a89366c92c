package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Query/retrieve service class provider: C-FIND and C-CANCEL, and C-MOVE, whose objects are
 * written with a {@link DicomWriter} to the {@link Operation}.
 */
public class QueryRetrieveSCP extends QueryRetrieveService {
	private final static int[] commands = { 0x0020, 0x0FFF, 0x0021 };

	/**
	 * One query or retrieve request. For a retrieve, each object written to it by a DicomWriter
	 * is stored at the move destination, and sendQueryResponseFinal ends the retrieve with the
	 * sub-operation counts.
	 */
	public class Operation extends ServiceAssociationContext {
		/**
		 * The move destination (0000,0600); null for a query.
		 */
		public final String moveDestination;
		private int completed = 0;
		private int failed = 0;

		private Operation(Association association, Identifier identifier, int messageId, String moveDestination) {
			super(association, identifier, messageId);
			this.moveDestination = moveDestination;
		}

		/**
		 * Stores one object at the move destination, as a C-STORE sub-operation of this retrieve.
		 */
		void execute(DataSet dataSet, DicomWriter writer, AttributeSink sink) throws IOException {
			if (moveDestination == null) {
				throw new DicomException("ApplicationError", "A query operation cannot store objects");
			}
			boolean stored = false;
			try {
				new StorageSCU(server.getAERegistry().getPeerAE(moveDestination)).store(dataSet, writer, sink, getRemoteAE(), messageId, true);
				stored = true;
			} finally {
				if (stored) {
					completed++;
				} else {
					failed++;
				}
			}
		}

		/**
		 * For a retrieve, sends a C-MOVE response with the sub-operation counts and no data set; a
		 * success becomes 0xB000 when a sub-operation failed.
		 */
		@Override
		public void sendQueryResponse(int status, DataSet dataSet) throws IOException {
			if (moveDestination == null) {
				super.sendQueryResponse(status, dataSet);
				return;
			}
			final DataSet commandSet = new DataSet();
			commandSet.put(Tag.AffectedSOPClassUID,Identifier.MOVE_SOP_CLASSES[identifierModel]);
			commandSet.put(Tag.CommandField,0x8021); // C_MOVE_RSP
			commandSet.put(Tag.MessageIDBeingRespondedTo,messageId);
			commandSet.put(Tag.DataSetType,0x0101);
			commandSet.put(Tag.Status,(status==0x0000 && failed>0?0xB000:status));
			commandSet.put(0x1021,completed);
			commandSet.put(0x1022,failed);
			commandSet.put(0x1023,0); // warning sub-operations
			commandSet.put(Tag.CommandGroupLength,commandSet.calculateLength());
			connection.sendCommand(Identifier.MOVE_SOP_CLASSES[identifierModel], commandSet);
		}
	}

	public QueryRetrieveSCP(QueryRetrieveSCPListener listener, int port, InetAddress address, SecureTransport secureTransport) {
		super(listener, port, address, secureTransport);
		Plugin.checkLicense();
	}

	@Override
	int[] getCommandCodes() {
		return commands;
	}

	@Override
	boolean acceptsSyntax(String uid) {
		return syntaxSupport.supportsSyntax(uid);
	}

	@Override
	boolean handleMessage(Association association, DataSetReceiver receiver) throws IOException {
		final DataSet commandSet = receiver.dataSet;
		if (commandSet.getInt(Tag.CommandField) == 0x0021) { // C_MOVE_RQ
			final String sopClass = commandSet.getString(Tag.AffectedSOPClassUID);
			int identifierModel = 0;
			for (int i = 0; i < Identifier.MOVE_SOP_CLASSES.length; i++) {
				if (sopClass != null && sopClass.equals(Identifier.MOVE_SOP_CLASSES[i])) {
					identifierModel = i;
					break;
				}
			}
			final Operation operation = new Operation(association, new Identifier(identifierModel, receiver.readDataSet(false, true, null, null)), commandSet.getInt(Tag.MessageID), commandSet.getString(0x0600));
			if (server.getAERegistry().getPeerAE(operation.moveDestination) == null) {
				operation.sendQueryResponse(0xA801, null); // move destination unknown
			} else {
				((QueryRetrieveSCPListener) syntaxSupport).queryReceived(operation);
			}
			return true;
		}
		// Only a ServiceRequest reaches the listener. Any other non-null result counts as handled.
		final Object cmd = handleCommand(association, receiver);
		if (cmd instanceof ServiceRequest) {
			final ServiceRequest request = (ServiceRequest) cmd;
			((QueryRetrieveSCPListener) syntaxSupport).queryReceived(new Operation(association, request.identifier, request.messageId, null));
			return true;
		}
		return cmd != null;
	}
}
