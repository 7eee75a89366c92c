package fr.zentelor.imageio.dicom;

import java.net.InetAddress;

/**
 * An object received by a {@link StorageSCP}, with the association it came on. Values may still
 * be read from the received data; {@link #discardData()} frees that data when the object is no
 * longer needed.
 */
public class ReceivedObject extends DataSet implements AssociationContext {
	private final DataSetReceiver receiver;
	/**
	 * The parser's reports on the received data; any entry gives status 0xB006.
	 */
	final AttributeRecorder coercion;
	private final String remoteTitle;
	private final String localTitle;
	final TransferSyntax transferSyntax;
	final String sopClass;
	final String sopInstance;
	private final InetAddress peerAddress;
	private final int peerPort;

	ReceivedObject(DataSetReceiver receiver, DataSet dataSet, AttributeRecorder coercion, String remoteTitle, String localTitle, TransferSyntax transferSyntax, String sopClass, String sopInstance, InetAddress peerAddress, int peerPort) {
		super(dataSet);
		this.receiver = receiver;
		this.coercion = coercion;
		this.remoteTitle = remoteTitle;
		this.localTitle = localTitle;
		this.transferSyntax = transferSyntax;
		this.sopClass = sopClass;
		this.sopInstance = sopInstance;
		this.peerAddress = peerAddress;
		this.peerPort = peerPort;
	}

	/**
	 * Frees the received data (memory buffer or temporary file). Values not yet read are lost.
	 */
	public void discardData() {
		receiver.release();
	}

	/**
	 * The Affected SOP Class UID of the C-STORE request, which raw values would give as bytes.
	 */
	@Override
	public String getSOPClass() {
		return sopClass;
	}

	/**
	 * The Affected SOP Instance UID of the C-STORE request.
	 */
	@Override
	public String getSOPInstance() {
		return sopInstance;
	}

	/**
	 * The copy that a writer takes holds these UIDs as values.
	 */
	@Override
	DataSet copy() {
		final DataSet copy = super.copy();
		copy.setSOPClass(sopClass);
		copy.setSOPInstance(sopInstance);
		return copy;
	}

	@Override
	public String getLocalAE() {
		return localTitle;
	}

	@Override
	public String getRemoteAE() {
		return remoteTitle;
	}

	@Override
	public InetAddress getRemoteAddress() {
		return peerAddress;
	}

	@Override
	public int getRemotePort() {
		return peerPort;
	}
}
