/*
 * Answers verification requests. On construction it registers itself with the server, and it
 * declares one command code and one accepted SOP class. Each handled message gets a response that
 * echoes the request's message ID with a success status.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

final class EchoService extends AbstractDicomService {

    /**
     * This is the only command code handled. The response field 0x8030 below is this code with bit
     * 15 set.
     */
    private static final int commands[] = { 0x0030 };

    EchoService(Server server) {
        super(server);
        Plugin.checkLicense();
        try {
            server.addService(this);
        } catch (IOException ignore) {
        }
    }

    @Override final boolean handleMessage(Association association, DataSetReceiver receiver)
            throws IOException {
        DataSet command = receiver.dataSet;
        DataSet rspMeta = new DataSet();
        rspMeta.put(Tag.AffectedSOPClassUID, "1.2.840.10008.1.1");
        rspMeta.put(Tag.CommandField, 0x8030);
        rspMeta.put(Tag.MessageIDBeingRespondedTo, command.getInt(Tag.MessageID));
        rspMeta.put(Tag.DataSetType, 0x101);
        rspMeta.put(Tag.Status, 0x0000); // Success
        // This element is put last, so the computed length covers every element added above it.
        rspMeta.put(Tag.CommandGroupLength, rspMeta.calculateLength());
        association.sendCommand("1.2.840.10008.1.1", rspMeta);
        return true;
    }

    @Override final int[] getCommandCodes() {
        return commands;
    }

    @Override final boolean acceptsSopClass(String sopClass) {
        return "1.2.840.10008.1.1".equals(sopClass);
    }

    @Override final boolean acceptsSyntax(String syntax) {
        // Receives an abstract syntax: none is taken beyond Verification. The transfer syntaxes
        // come from getPreferredSyntaxes.
        return false;
    }

}
