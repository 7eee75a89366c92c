/*
 * Accepts worklist queries from remote peers and passes each one to a
 * BasicWorklistManagementSCPListener. Every constructor ends in the four-argument one, which hands
 * listener, port, interface and transport to QueryRetrieveService and then calls
 * Plugin.checkLicense. For each incoming command, handleMessage lets the inherited handleCommand
 * parse it. A ServiceRequest result is wrapped in an Operation carrying the request's identifier
 * and message id and sent to the listener's queryReceived. Whether a SOP class is accepted is
 * decided by syntaxSupport.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Basic Worklist Management Service Class Provider.
 */
public class BasicWorklistManagementSCP extends QueryRetrieveService {
    /**
     * Returned by getCommandCodes; the array is shared, so callers must not change it.
     */
    private final static int[] commands = { 32, 4095 };
    
    /**
     * Ties one received query to the association it arrived on, in the form the listener receives.
     */
    public class Operation extends ServiceAssociationContext {
        /**
         * The constructor is private, so only this class creates operations; the request's message
         * id is passed as rspId.
         */
        private Operation(Association assoc, Identifier query, int rspId) {
            super(assoc, query, rspId);
        }
    }
    
    public BasicWorklistManagementSCP(BasicWorklistManagementSCPListener listener) {
        // Without a secure transport the plain default port and address from Plugin are used.
        this(listener, Plugin.defaultPort, Plugin.defaultAddress, null);
    }
    
    public BasicWorklistManagementSCP(BasicWorklistManagementSCPListener listener, SecureTransport secureTransport) {
        this(listener, Plugin.defaultSecurePort, Plugin.defaultSecureAddress, secureTransport);
    }

    public BasicWorklistManagementSCP(BasicWorklistManagementSCPListener listener, int port) {
        // A null interface is passed on to the superclass together with the chosen port.
        this(listener, port, null, null);
    }

    public BasicWorklistManagementSCP(BasicWorklistManagementSCPListener listener, int port,
            SecureTransport secureTransport) {
        this(listener, port, null, secureTransport);
    }

    public BasicWorklistManagementSCP(BasicWorklistManagementSCPListener listener, int port, InetAddress intf,
            SecureTransport secureTransport) {
        super(listener, port, intf, secureTransport);
        // Runs after the superclass constructor has already received the listener and network
        // settings.
        Plugin.checkLicense();
    }

    @Override
    final int[] getCommandCodes() {
        return commands;
    }

    @Override
    final boolean requiresRoleSelection(String sopClass) {
        return false;
    }

    @Override
    final boolean handleMessage(Association assoc, DataSetReceiver command) throws IOException {
        // Only a ServiceRequest result reaches the listener; any other non-null result still
        // returns true, and null returns false.
        Object cmd = handleCommand(assoc, command);
        if (cmd instanceof ServiceRequest) {
            ServiceRequest request = (ServiceRequest) cmd;
            ((BasicWorklistManagementSCPListener) syntaxSupport).queryReceived(new Operation(assoc, request.identifier,
                    request.messageId));
            return true;
        } else if (cmd != null) {
            return true;
        }
        return false;
    }

    @Override
    final boolean acceptsSyntax(String sopClass) {
        return syntaxSupport.supportsSyntax(sopClass);
    }
}
