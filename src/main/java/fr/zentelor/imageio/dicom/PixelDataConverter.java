package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query/retrieve service class user: the base of the worklist and hanging protocol SCUs. Each
 * call opens its own association with the presentation contexts given at construction, and
 * releases it before returning.
 */
public class PixelDataConverter {
	final PeerAE peer;
	/**
	 * May be null; find and move do not use it.
	 */
	final DicomReader reader;
	private final PresentationContext[] contexts;

	/**
	 * Opens nothing; subclasses check the licence after this constructor.
	 */
	PixelDataConverter(PeerAE peer, DicomReader reader, PresentationContext[] contexts) {
		this.peer = peer;
		this.reader = reader;
		this.contexts = contexts;
	}

	/**
	 * A context object serves one association, so each association gets copies.
	 */
	private PresentationContext[] copyContexts() {
		final PresentationContext[] copies = new PresentationContext[contexts.length];
		for (int i = 0; i < contexts.length; i++) {
			final PresentationContext pc = contexts[i];
			copies[i] = new PresentationContext(pc.id, pc.abstractSyntax, pc.transferSyntaxUids, pc.selection);
		}
		return copies;
	}

	/**
	 * Sends a C-FIND request and collects the pending responses.
	 *
	 * @param query the query keys; its model selects the SOP class
	 * @return the matches, in the order they arrived
	 */
	public Iterator<Identifier> find(Identifier query) throws IOException {
		final int model = query.getModel();
		final String sopClass = Identifier.SOP_CLASS_UIDS[model];
		final Association association = new Association(peer, copyContexts());
		try {
			final DataSet command = new DataSet();
			command.put(Tag.AffectedSOPClassUID, sopClass);
			command.put(Tag.CommandField, 0x0020); // C_FIND_RQ
			command.put(Tag.MessageID, association.nextMessageId());
			command.put(0x0700, 0); // priority
			command.put(Tag.DataSetType, 0x0000); // a data set follows
			command.put(Tag.CommandGroupLength, command.calculateLength());
			// true lets range and string date keys through
			association.sendMessage(sopClass, command, query, true, null);

			final List<Identifier> results = new ArrayList<>();
			for (;;) {
				final DataSetReceiver receiver = association.receiveData();
				if (receiver == null) {
					throw new DicomException("ServiceError", "The association was released before the final C-FIND response");
				}
				final int status = receiver.dataSet.getInt(Tag.Status);
				if (status == 0xFF00 || status == 0xFF01) {
					results.add(new Identifier(model, receiver.readDataSet(false, true, null, null)));
				} else {
					DimseStatus.checkStatus(receiver.dataSet, null);
					break;
				}
			}
			return results.iterator();
		} finally {
			association.release();
		}
	}

	/**
	 * Sends a C-MOVE request and waits for its final response.
	 *
	 * @param query the keys of the objects to move; its model selects the SOP class
	 * @param destination the AE title of the move destination, or null for our own calling AE
	 *            title
	 */
	public void move(Identifier query, String destination) throws IOException {
		final String sopClass = Identifier.MOVE_SOP_CLASSES[query.getModel()];
		final Association association = new Association(peer, copyContexts());
		try {
			final DataSet command = new DataSet();
			command.put(Tag.AffectedSOPClassUID, sopClass);
			command.put(Tag.CommandField, 0x0021); // C_MOVE_RQ
			command.put(Tag.MessageID, association.nextMessageId());
			command.put(0x0600, destination == null ? peer.callingAE : destination);
			command.put(0x0700, 0); // priority
			command.put(Tag.DataSetType, 0x0000); // a data set follows
			command.put(Tag.CommandGroupLength, command.calculateLength());
			association.sendMessage(sopClass, command, query, true, null);

			for (;;) {
				final DataSetReceiver receiver = association.receiveData();
				if (receiver == null) {
					throw new DicomException("ServiceError", "The association was released before the final C-MOVE response");
				}
				if (receiver.dataSet.getInt(Tag.Status) != 0xFF00) {
					DimseStatus.checkStatus(receiver.dataSet, null);
					break;
				}
			}
		} finally {
			association.release();
		}
	}
}
