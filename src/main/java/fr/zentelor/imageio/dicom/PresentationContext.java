package fr.zentelor.imageio.dicom;

/**
 * One presentation context of an association. Association writes the negotiated result and
 * transfer syntax into it, so a context object serves one association.
 */
final class PresentationContext {
    /**
     * Odd, from 1 to 255.
     */
    final int               id;
    final String            abstractSyntax;
    /**
     * In a request the proposed syntaxes, in an accept the chosen one. The array is shared and
     * never modified.
     */
    final String[]          transferSyntaxUids;
    /**
     * The negotiated syntax, null when the context was not accepted.
     */
    TransferSyntax          transferSyntax;
    /**
     * 0 accepted, 1 user rejection, 2 no reason, 3 abstract syntax not supported, 4 transfer
     * syntaxes not supported.
     */
    int                     result;
    /**
     * Role selection: 0 none, 1 requestor is SCU, 2 requestor is SCP, 3 both.
     */
    int                     selection;

    PresentationContext(int id, String abstractSyntax, String[] transferSyntaxUids) {
        this(id, abstractSyntax, transferSyntaxUids, 0);
    }

    PresentationContext(int id, String abstractSyntax, String[] transferSyntaxUids,
                        int selection) {
        this.id = id;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxUids = transferSyntaxUids;
        this.selection = selection;
    }

    final boolean acceptsTransferSyntax(String uid) {
        for (String transferSyntaxUid : transferSyntaxUids) {
            if (transferSyntaxUid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "presentation context " + id + ": " + abstractSyntax
               + (transferSyntax != null ? ", " + transferSyntax.uid : ", result " + result);
    }
}
