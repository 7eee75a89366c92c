package fr.zentelor.imageio.dicom;

import java.io.IOException;

/**
 * A service joined to the Server of its port. The Server negotiates presentation contexts
 * against its services and hands each received message to the services whose command codes
 * and SOP classes match it. Every method is package-private, so subclasses override them
 * without a modifier.
 */
abstract class AbstractDicomService {

	final Server server;

	AbstractDicomService(final Server server) {
		this.server = server;
	}

	/**
	 * Runs on the association thread. Returns true when the message was handled, which ends
	 * the dispatch.
	 */
	abstract boolean handleMessage(Association association, DataSetReceiver receiver) throws IOException;

	/**
	 * The command fields (0000,0100) this service handles.
	 */
	abstract int[] getCommandCodes();

	boolean acceptsSopClass(final String abstractSyntax) {
		return false;
	}

	/**
	 * Receives a SOP class UID: the acceptance left to a user's SyntaxSupport. A service takes
	 * an abstract syntax when acceptsSopClass or acceptsSyntax is true.
	 */
	boolean acceptsSyntax(final String abstractSyntax) {
		return false;
	}

	/**
	 * True when this service acts as SCU for the abstract syntax.
	 */
	boolean requiresRoleSelection(final String abstractSyntax) {
		return false;
	}

	/**
	 * In preference order.
	 */
	TransferSyntax[] getPreferredSyntaxes(final String abstractSyntax) {
		return TransferSyntaxes.UNCOMPRESSED_SYNTAXES;
	}

	final TransferSyntax[] scpTransferSyntaxes(final String abstractSyntax) {
		return getPreferredSyntaxes(abstractSyntax);
	}

	final TransferSyntax[] scuTransferSyntaxes(final String abstractSyntax) {
		return getPreferredSyntaxes(abstractSyntax);
	}
}
