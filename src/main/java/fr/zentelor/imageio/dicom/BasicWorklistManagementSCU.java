/*
 * Sends worklist queries to a peer, offering presentation contexts built from entries 3 and 4 of
 * Identifier.SOP_CLASS_UIDS with the native transfer syntaxes; find only forwards to the
 * superclass.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.Iterator;

/**
 * Basic Worklist Management Service Class User.
 */
public class BasicWorklistManagementSCU extends PixelDataConverter {

    public BasicWorklistManagementSCU(PeerAE peer) {
        this(peer, null);
    }

    public BasicWorklistManagementSCU(PeerAE peer, DicomReader reader) {
        super(peer, reader, createContexts());
        Plugin.checkLicense();
    }

    private static PresentationContext[] createContexts() {
        // There is one context per index from 3 to 4, so two in all.
        PresentationContext[] pcs = new PresentationContext[((4 - 3) + 1)];
        int contextId = 1;
        int pos = 0;
        for (int level = 3; level <= 4; level++) {
            pcs[pos++] = new PresentationContext(contextId, Identifier.SOP_CLASS_UIDS[level], TransferSyntaxes.NATIVE_UIDS);
            // Context IDs go 1, then 3, because DICOM requires presentation context IDs to be odd.
            contextId += 2;
        }
        return pcs;
    }

    @Override
    public Iterator<Identifier> find(Identifier query) throws IOException {
        return super.find(query);
    }
}
