package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Storage service class user: a {@link DicomWriter} output that sends each object written to
 * it with a C-STORE request to the peer, on an association of its own.
 */
public class StorageSCU {
	private final PeerAE peer;

	/**
	 * Opens nothing; each object written opens and releases one association.
	 *
	 * @param peer the storage SCP to send to
	 */
	public StorageSCU(PeerAE peer) {
		this.peer = peer;
	}

	/**
	 * Proposes one context per candidate transfer syntax of the writer, sends the object in the
	 * first accepted one and checks the C-STORE response. The writer's last transfer syntax is
	 * the one used.
	 */
	void store(DataSet dataSet, DicomWriter recompressor, AttributeSink sink, String moveOriginatorAE, int moveOriginatorMessageId, boolean lenient) throws IOException {
		final String sopClass = dataSet.getSOPClass();
		if (sopClass == null) {
			throw new DicomException("ApplicationError", "The data set has no SOP Class UID");
		}
		final ArrayList<TransferSyntax> candidates = new ArrayList<>();
		for (TransferSyntax ts : recompressor.resolveTransferSyntaxes()) {
			if (ts == TransferSyntaxes.ORIGINAL_SYNTAX) {
				ts = dataSet.getTransferSyntax();
			}
			if (ts != null && !candidates.contains(ts)) {
				candidates.add(ts);
			}
		}
		if (candidates.isEmpty()) {
			throw new DicomException("ServiceError", "None of the selected transfer syntaxes can be used to send this instance");
		}
		final PresentationContext[] contexts = new PresentationContext[candidates.size()];
		for (int i = 0; i < contexts.length; i++) {
			contexts[i] = new PresentationContext(2 * i + 1, sopClass, new String[] { candidates.get(i).uid });
		}

		final Association association = new Association(peer, contexts);
		try {
			final DataSet command = new DataSet();
			command.put(Tag.AffectedSOPClassUID, sopClass);
			command.put(Tag.CommandField, 0x0001); // C_STORE_RQ
			command.put(Tag.MessageID, association.nextMessageId());
			command.put(0x0700, 0); // priority
			command.put(Tag.DataSetType, 0x0000); // a data set follows
			command.put(0x1000, dataSet.getSOPInstance()); // affected SOP instance UID
			if (moveOriginatorAE != null) {
				command.put(0x1030, moveOriginatorAE);
				command.put(0x1031, moveOriginatorMessageId);
			}
			command.put(Tag.CommandGroupLength, command.calculateLength());
			association.sendMessage(sopClass, command, dataSet, lenient, recompressor);

			final DataSetReceiver response = association.receiveData();
			if (response == null) {
				throw new DicomException("ServiceError", "The association was released before the C-STORE response");
			}
			DimseStatus.checkStatus(response.dataSet, sink);
		} finally {
			association.release();
		}
	}
}
