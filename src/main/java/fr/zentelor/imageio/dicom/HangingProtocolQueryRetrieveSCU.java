package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Iterator;

/**
 * A specialized PixelDataConverter to perform DICOM hanging protocol queries.
 * 
 *
 */
public class HangingProtocolQueryRetrieveSCU
		extends PixelDataConverter {
	/**
	 * Creates a new query-retrieve SCU instance.
	 * 
	 * @param peer
	 *            Remote peer.
	 */
	public HangingProtocolQueryRetrieveSCU(PeerAE peer) {
		this(peer, null /* reader */);
	}

	/**
	 * Creates a new query-retrieve SCU instance.
	 * 
	 * @param peer
	 *            Remote peer.
	 */
	public HangingProtocolQueryRetrieveSCU(PeerAE peer, DicomReader reader) {
		// Two presentation contexts with odd IDs 1 and 3: find and move for entry 5 of each SOP
		// class table. Both are limited to the native transfer syntaxes.
		super(peer, reader,
				new PresentationContext[] {
						new PresentationContext(1, Identifier.SOP_CLASS_UIDS[5],
								TransferSyntaxes.NATIVE_UIDS),
						new PresentationContext(3, Identifier.MOVE_SOP_CLASSES[5],
								TransferSyntaxes.NATIVE_UIDS),
				});
		Plugin.checkLicense();
	}

	@Override
	public Iterator<Identifier> find(Identifier query) throws IOException {
		return super.find(query);
	}

	/**
	 * Passes a null destination to the superclass.
	 */
	public void move(Identifier query) throws IOException {
		super.move(query, null /* destination */);
	}

	@Override
	public void move(Identifier query, String destination) throws IOException {
		super.move(query, destination);
	}
}
