/*
 * Runs one DICOM upper-layer association per thread, either accepting a socket handed over by a
 * Server or opening a connection to a PeerAE. A single state machine in run() drives it: run()
 * parses incoming PDUs, negotiates or records presentation contexts, reassembles P-DATA into
 * DataSetReceiver objects and handles release and abort. Caller threads send messages through
 * sendMessage, which splits them into PDVs with the inner PduOutputStream, and collect replies
 * through receiveData or an ElementFilter. The state field is guarded by the association's
 * monitor, and every transition goes through setState, which wakes waiting callers. Errors seen by
 * the reader thread are stored once and rethrown to the next caller by throwFailure.
 */
package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.dicom.Pdu.AssociatePdu;
import fr.zentelor.imageio.dicom.Pdu.DataPdu;
import fr.zentelor.imageio.dicom.Pdu.RejectPdu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.stream.ImageOutputStreamImpl;

/**
 * The thread itself is the reader: run() is the only code in the class that reads from the socket.
 * Writes from other threads happen while holding this object's monitor.
 */
final class Association extends Thread {
    /**
     * Indexed as [source - 1][reason - 1] when an A-ASSOCIATE-RJ arrives. For example, source 1
     * with reason 7 gives "called AE title not recognized", and source 3 with reason 2 gives
     * "local limit exceeded"; pairs outside the table fall back to "Unrecognized reason".
     */
    private static final String[][] rejectReasons = {
        { "no reason given", "application context name not supported",
              "calling AE title not recognized", "reserved", "reserved",
              "reserved", "called AE title not recognized" },
        { "no reason given", "protocol version not supported" },
        { "temporary congestion", "local limit exceeded" } };

    // Association states, numbered as in the DICOM upper layer state machine
    private static final int STATE_SLEEPING                 = 1;
    /**
     * The numeric order matters. isClosed treats SLEEPING and TRANSIENT as closed, and sendMessage
     * treats any value above DATA other than RELEASE_RESPONDING as a release in progress.
     */
    private static final int STATE_AEP_IDLE                 = 2;
    private static final int STATE_ESTABLISHING             = 4;
    private static final int STATE_ASSOCIATING              = 5;
    private static final int STATE_DATA                     = 6;
    private static final int STATE_RELEASE_REQUESTING       = 7;
    private static final int STATE_RELEASE_RESPONDING       = 8;
    private static final int STATE_RELEASE_RESPONDED        = 9;
    private static final int STATE_RELEASE_REQUESTED        = 10;
    private static final int STATE_RELEASE_COLLIDED         = 11;
    private static final int STATE_SLEEPING_AFTER_RELEASE   = 12;
    private static final int STATE_TRANSIENT                = 13;

    // PDU types
    private static final byte PDU_ASSOC_RQ  = 1;
    /**
     * Matched against the first header byte. readPdu builds an AssociatePdu for 1 and 2, a
     * RejectPdu for 3, 5, 6 and 7, a DataPdu for 4, and returns null for any other value.
     */
    private static final byte PDU_ASSOC_AC  = 2;
    private static final byte PDU_REJECT    = 3;
    private static final byte PDU_DATA      = 4;
    private static final byte PDU_REL_RQ    = 5;
    private static final byte PDU_REL_RSP   = 6;
    private static final byte PDU_ABORT_RQ  = 7;

    /**
     * Set only by the acceptor constructor. The server-dependent paths (failure notification, AE
     * title checks, user authorization, getPeer lookup) therefore only act for accepted
     * associations.
     */
    private final Server            server;
    /**
     * When non-null, each completed message and an incoming release request go to this filter
     * instead of receivedQueue.
     */
    private final ElementFilter     listener;

    /**
     * Written only under this object's monitor; change it through setState so waiting threads
     * recheck their conditions.
     */
    private int                     state;

    private       Socket            socket;
    private       InputStream       input;
    private       OutputStream      output;

    /**
     * Taken from the PeerAE for a requestor and from the received A-ASSOCIATE-RQ for an acceptor,
     * then echoed in the association PDU this side sends.
     */
    String          callingTitle;
    String          calledTitle;

    private UserIdentity            userIdentity;

    private final PeerAE            peer;

    final InetAddress         remoteAddress;
    final int                       remotePort;

    private final SecureTransport   transport;

    /**
     * Set by abort(). Once true, readPdu returns null without reading, and every reading state
     * sends an A-ABORT instead of handling the PDU.
     */
    private boolean                 interrupted = false;

    /**
     * Set by the first successful release() call so that later calls return at once; exposed
     * through isReleased.
     */
    private       boolean           released = false;
    /**
     * Set when a socket read times out. readPdu then returns null on every later call, and the
     * idle and transient states close the connection.
     */
    private       boolean           timedOut = false;
    private final boolean           requestor;

    /**
     * Contexts in proposal order. The two maps below index the same objects by id and by abstract
     * syntax, and both are filled together by setContexts.
     */
    private       PresentationContext[]      contexts;
    final         HashMap<Integer, PresentationContext> contextsById
                                        = new HashMap<Integer, PresentationContext>();
    private final HashMap<String, LinkedList<PresentationContext>> contextsByAbstractSyntax
                                        = new HashMap<String, LinkedList<PresentationContext>>();

    /**
     * Synchronized wrappers, so threads other than the reader can use these maps without holding
     * the association's monitor.
     */
    final Map<Integer, DataSetReceiver> pendingData
                                        = Collections.synchronizedMap(new HashMap<Integer, DataSetReceiver>());
    final Map<Integer, Object>          responses
                                        = Collections.synchronizedMap(new HashMap<Integer, Object>());

    /**
     * Completed messages waiting for receiveData. Only the requestor constructors create this
     * queue; the acceptor leaves it null.
     */
    private final LinkedList<DataSetReceiver> receivedQueue;
    /**
     * Message currently being reassembled from P-DATA PDUs; closeSocket releases it if the
     * connection ends mid-message.
     */
    private       DataSetReceiver     currentData;

    /**
     * Largest PDU this side writes, PDV headers included. It starts at 65536 and setMaxLength only
     * lowers it to the peer's announced limit; each PduOutputStream sizes its buffer from it when
     * created.
     */
    private int                     maxLength = 65536;

    /**
     * First I/O error seen by the reader thread, kept until throwFailure hands it to a caller.
     */
    private       IOException       failure;
    private final LinkedList<StorageCommitmentSCP> storageCommitments = new LinkedList<StorageCommitmentSCP>();

    /**
     * Wraps a socket the server has already accepted, so the socket must be connected for the
     * remote address to be read. The thread starts in AEP_IDLE and waits for the peer's
     * A-ASSOCIATE-RQ.
     */
    Association(Socket socket, Server server) throws IOException {
        super("Association Acceptor");
        // Non-daemon, so the JVM does not exit while an association thread is still running its
        // loop.
        this.setDaemon(false);
        this.server = server;
        this.listener = server.listener;
        this.receivedQueue = null;

        useSocket(socket);
        final InetSocketAddress sa
            = (InetSocketAddress)socket.getRemoteSocketAddress();
        this.remoteAddress = sa.getAddress();
        this.remotePort = sa.getPort();

        this.transport = null;
        this.requestor = false;
        this.peer = null;
        this.state = STATE_AEP_IDLE;

        // Started last, after every final field is assigned, because run() uses them immediately.
        this.start();
    }

    Association(PeerAE peer, PresentationContext[] contexts) {
        this(peer, contexts, null);

    }

    /**
     * Connecting is done by the thread itself in ESTABLISHING. The constructor therefore returns
     * without blocking, and a connection error only surfaces later through throwFailure in a
     * waiting caller.
     */
    Association(PeerAE peer, PresentationContext[] contexts,
                      ElementFilter listener) {
        super("Association Requestor");
        this.setDaemon(false);
        this.receivedQueue = new LinkedList<DataSetReceiver>();

        this.server = null;
        this.listener = listener;
        calledTitle = peer.calledAE;
        callingTitle = peer.callingAE;

        userIdentity = peer.userIdentity;

        this.peer = peer;
        this.remotePort = peer.port;
        this.remoteAddress = peer.address;
        this.transport = peer.secureTransport;

        // The context maps are filled before start(), because the thread looks up contextsById
        // when the A-ASSOCIATE-AC arrives.
        this.setContexts(contexts);

        this.requestor = true;
        this.state = STATE_ESTABLISHING;

        this.start();
    }

    /**
     * Callers must hold this object's monitor, or notifyAll throws IllegalMonitorStateException;
     * every call in the class is inside a synchronized block or method. Waking all waiters lets
     * sendMessage, receiveData, release and awaitEstablished recheck the new state.
     */
    private void setState(int state) {
        this.state = state;
        this.notifyAll();
    }

    /**
     * Rethrows the stored error and clears it in finally, so a recorded failure reaches only the
     * first caller that checks. Later callers see the resulting state instead.
     */
    private void throwFailure() throws IOException {
        if (this.failure != null) {
            try {
                throw this.failure;
            }
            finally {
                this.failure = null;
            }
        }
    }

    /**
     * The server is told about every failure, but only the first one is kept for callers. A later
     * error does not replace it until throwFailure has emptied the slot.
     */
    private void recordFailure(IOException e) {
        if (this.server != null) {
            this.server.associationFailed(this, e);
        }

        if (this.failure == null) {
            this.failure = e;
        }
    }

    /**
     * Shorthand for sendMessage with no data set, strict writing and no recompression.
     */
    final void sendCommand(String sopClass, DataSet message)
            throws IOException {
        sendMessage(sopClass, message, null, false, null);
    }

    final void sendCommandWithData(String sopClass, DataSet command,
                                DataSet body) throws IOException {
        sendMessage(sopClass, command, body, false, null);
    }

    /**
     * Waits on the monitor until the association reaches DATA or RELEASE_RESPONDING, failing fast
     * if it is closed or being released. It then picks a presentation context and streams the
     * command and optional body through a PduOutputStream. Only the context choice runs under the
     * lock; the bytes are written afterwards, and each PDU takes the lock again in flushPdu.
     */
    final void sendMessage(String sopClass, DataSet command,
                                       DataSet body, boolean lenient,
                                       DicomWriter recompressor)
                      throws IOException {
        PresentationContext pc = null;
        synchronized (this) {
            // AEP_IDLE, ESTABLISHING and ASSOCIATING wait here, while the states above DATA fail.
            // RELEASE_RESPONDING is also above DATA but ends the loop first, so data can still be
            // sent while the answer to the peer's release request is pending.
            while (this.state != STATE_DATA && this.state != STATE_RELEASE_RESPONDING) {
                throwFailure();
                if (this.state == STATE_SLEEPING
                        || this.state == STATE_TRANSIENT) {
                    throw new IOException("The association no longer exists");
                }
                else if (state > STATE_DATA) {
                    throw new IOException("The association is being released");
                }

                try {
                    this.wait();
                }
                catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            // A failure recorded while this thread was not waiting is also reported before
            // anything is written.
            throwFailure();
            if (body != null) {
                // Candidate syntaxes are tried in order: the fixed uncompressed list, or the
                // recompressor's list when one is given. The loop stops at the first syntax the
                // body can be written in that also has an accepted context. ORIGINAL_SYNTAX stands
                // for the body's own transfer syntax, so it matches only a context negotiated for
                // exactly that syntax.
                for (TransferSyntax requested
                            : (recompressor == null ?
                                TransferSyntaxes.UNCOMPRESSED_SYNTAXES_WITH_ORIGINAL :
                                recompressor.resolveTransferSyntaxes())) {
                    if (body.supportsTransferSyntax(requested)) {
                        pc = findByTransferSyntax(sopClass,
                                    requested == TransferSyntaxes.ORIGINAL_SYNTAX ?
                                         body.getTransferSyntax() : requested);
                            if (pc != null) {
                                break;
                            }
                    }
                }
            }
            else {
                // A command without a body uses findPreferred, which favours contexts with an
                // uncompressed syntax.
                pc = findPreferred(sopClass);
            }
        }

        // Also reached when a body fits none of the candidate syntaxes.
        if (pc == null) {
            throw new DicomException("ServiceRefused",
                          "Association does not support abstract syntax "
                              + sopClass + " or the requested transfer syntax");
        }

        final PduOutputStream pdos = new PduOutputStream(output, pc.id);
        // The command is always encoded in implicit little endian, whatever the context's
        // negotiated syntax.
        command.writeElements(pdos,
                TransferSyntaxes.IMPLICIT_LITTLE_ENDIAN, false, null,
                true, null);
        if (body != null) {
            // finish() ends the command part. The next write closes the command's last PDV with
            // the last-fragment flag and opens a data PDV.
            pdos.finish();
            body.write(pdos, pc.transferSyntax, lenient, recompressor);
        }
        // Flushes the final PDU, with the last open PDV marked as the last fragment.
        pdos.close();

        if (recompressor != null) {
            // Records which syntax the body was actually written in.
            recompressor.lastSyntax = pc.transferSyntax;
        }
    }

    /**
     * Blocks until run() queues a completed message, and relies on receivedQueue, which only the
     * requestor constructors create. It returns null only when nothing is queued and the state is
     * in the range RELEASE_RESPONDING to SLEEPING_AFTER_RELEASE, so messages already queued are
     * still delivered during a release.
     */
    final DataSetReceiver receiveData() throws IOException {
        synchronized (this) {
            while (this.receivedQueue.isEmpty()) {
                throwFailure();
                if (this.state >= STATE_RELEASE_RESPONDING
                        && this.state <= STATE_SLEEPING_AFTER_RELEASE) {
                    return null;
                }
                if (this.state == STATE_SLEEPING
                        || this.state == STATE_TRANSIENT) {
                    throw new IOException("The association no longer exists");
                }

                try {
                    this.wait();
                }
                catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            return this.receivedQueue.removeFirst();
        }
    }

    /**
     * Waits until the association is in DATA, RELEASE_RESPONDING or SLEEPING. From DATA it sends
     * A-RELEASE-RQ and leaves run() to wait for the answer. From RELEASE_RESPONDING it answers the
     * peer's request and enters TRANSIENT with the idle timeout set, so run() closes once the peer
     * disconnects or the timer fires.
     */
    final synchronized void release() throws IOException {
        if (this.released) {
            return;
        }
        throwFailure();

        // Any other state, TRANSIENT included, keeps waiting until run() moves on; for example,
        // TRANSIENT ends in SLEEPING.
        while (this.state != STATE_DATA
                && this.state != STATE_RELEASE_RESPONDING
                && this.state != STATE_SLEEPING) {
            try {
                this.wait();
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        throwFailure();

        // Set before any PDU is written, so even if the write fails, later calls return early.
        this.released = true;
        if (this.state == STATE_DATA) {
            // A-RELEASE-RQ reuses the fixed-layout PDU class of reject and abort, with all fields
            // zero.
            new RejectPdu(PDU_REL_RQ, 0, 0, 0).write(output);
            setState(STATE_RELEASE_REQUESTING);
        }
        else if (this.state == STATE_RELEASE_RESPONDING) {
            // A SocketException here, for instance from a peer that has already closed, is ignored
            // so the state still moves to TRANSIENT.
            try {
                sendReleaseResponse();
                this.setIdleTimeout();
            }
            catch (SocketException e) {
                // Ignore
            }
            setState(STATE_TRANSIENT);
        }
        else if (this.state == STATE_SLEEPING) {
            return;
        }

        // Wakes threads waiting on the monitor, then calls notifyResponse on each registered
        // storage commitment while holding the list's own lock. Nothing is notified when the
        // association was already SLEEPING.
        this.notifyAll();
        synchronized (storageCommitments) {
            for (StorageCommitmentSCP op : storageCommitments) {
                op.notifyResponse();
            }
        }
    }

    /**
     * Sets the flag before interrupting. readPdu checks the flag, the RELEASE_RESPONDING wait
     * catches the interrupt, and any reading state then sends an A-ABORT and moves to TRANSIENT.
     */
    final synchronized void abort() {
        interrupted = true;
        this.interrupt();
    }


    /**
     * A separate lock, so allocating an id never waits on the association's monitor, which run()
     * and sendMessage hold. Ids start at 1 and wrap to negative values after Integer.MAX_VALUE
     * calls.
     */
    private final Object idLock = new Object();
    private       int    nextMessageId = 1;

    final int nextMessageId() {
        synchronized (idLock) {
            return nextMessageId++;
        }
    }

    /**
     * Keeps each abstract syntax's contexts in proposal order, so the three find methods prefer
     * earlier proposals. A duplicate id replaces the earlier entry in contextsById, but both
     * contexts stay in the abstract-syntax list.
     */
    private void setContexts(PresentationContext[] pcs) {
        this.contexts = pcs;
        for (PresentationContext pc : this.contexts) {
            contextsById.put(pc.id, pc);

            LinkedList<PresentationContext> equivalents
                = contextsByAbstractSyntax.computeIfAbsent(pc.abstractSyntax,
                                                v -> new LinkedList<PresentationContext>());
            equivalents.addLast(pc);
        }
    }

    private void useSocket(Socket socket) throws IOException {
        // With linger off, close() returns at once instead of blocking until unsent data drains.
        socket.setSoLinger(false, 0);
        this.socket = socket;
        input = this.socket.getInputStream();
        output = this.socket.getOutputStream();
    }

    /**
     * Releases a partly received message before closing. Setting socket to null makes a repeated
     * call skip the close.
     */
    private synchronized void closeSocket() throws IOException {
        if (this.currentData != null) {
            this.currentData.release();
        }

        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }


    /**
     * Turns the command and data bytes into P-DATA-TF PDUs. The buffer holds one PDU body of at
     * most maxLength bytes, made of PDVs that each start with a 6-byte header: a 4-byte length,
     * the context id and a control byte. beginPdv reserves the header and patchHeader fills in the
     * length once it is known. When the buffer fills, the open PDV is closed, flushPdu sends the
     * PDU, and a new PDV continues the same fragment in the next PDU.
     */
    final class PduOutputStream extends ImageOutputStreamImpl {
        private final OutputStream out;
        private final byte[]                 buffer;
        private       int                    bufferLength;
        private       boolean                command;
        private final int                    contextId;
        private       boolean                newPdv;
        private       int                    headerPosition;
        private       boolean                lastFragment;

        /**
         * PDU header reused for every flush: the type byte, a reserved byte and a 4-byte
         * big-endian length that flushPdu writes in.
         */
        private final byte[]        pdvHeader = {
            PDU_DATA, 0, 0, 0, 0, 0
        };
        /**
         * Reused by write(int) so that single bytes need no new array.
         */
        private final byte[]        singleByte = new byte[1];

        private Association owner;

        PduOutputStream(OutputStream out, int contextId) {
            super();
            this.owner = Association.this;
            buffer = new byte[owner.maxLength];
            // The stream starts in the command part; finish() switches it to data.
            command = true;
            newPdv = true;
            // A value of -1 means no PDV is open.
            headerPosition = -1;
            lastFragment = false;
            this.out = out;
            this.contextId = contextId;
        }

        final void finish() {
            command = false;
            newPdv = true;
            lastFragment = true;
        }

        /**
         * Writes the low 32 bits of n, most significant byte first; for example, 300 becomes 00 00
         * 01 2C.
         */
        private static void putBigEndian(byte[] buffer, int offset, long n) {
            buffer[offset] = (byte)(n >> 24);
            buffer[offset + 1] = (byte)(n >> 16);
            buffer[offset + 2] = (byte)(n >> 8);
            buffer[offset + 3] = (byte)n;
        }

        /**
         * Checks the state and writes while holding the association's monitor. No PDU goes out
         * once the state has left DATA and RELEASE_RESPONDING, and a PDU never interleaves with
         * PDUs other threads write under that monitor. bufferLength is reset only after the write
         * succeeds.
         */
        private void flushPdu() throws IOException {
            putBigEndian(pdvHeader, 2, bufferLength);
            synchronized (owner) {
                owner.throwFailure();
                if (owner.state == STATE_DATA || owner.state == STATE_RELEASE_RESPONDING) {
                    out.write(pdvHeader, 0, 6);
                    out.write(buffer, 0, bufferLength);
                }
                else {
                    throw new IOException("The association no longer exists");
                }
            }
            bufferLength = 0;
        }

        /**
         * The stored length counts everything after the 4 length bytes: context id, control byte
         * and payload. For example, a PDV opened at 0 with 100 payload bytes has bufferLength 106
         * and gets length 102. Bit 1 of the control byte is the DICOM last-fragment flag, and it
         * is consumed here so only one PDV carries it.
         */
        private void patchHeader() {
            putBigEndian(buffer, headerPosition,
                         bufferLength - headerPosition - 4);
            if (lastFragment) {
                buffer[headerPosition + 5] |= 2;
                lastFragment = false;
            }
            headerPosition = -1;
        }

        /**
         * Records where the header starts and fills the context id and control byte, which is 1
         * for a command PDV and 0 for a data PDV. The caller must make sure 6 bytes fit in the
         * buffer.
         */
        private  void beginPdv() {
            headerPosition = bufferLength;
            buffer[bufferLength + 4] = (byte)contextId;
            buffer[bufferLength + 5] = (command ? (byte)1 : (byte)0);
            bufferLength += 6;
        }

        @Override
        public final void write(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return;
            }
            // The stream position counts only the caller's bytes, not the headers added here.
            streamPos += len;

            // At the start and at the command/data switch, any open PDV is closed and a new one
            // opened. If fewer than 8 bytes remain, the current PDU is sent first, so the new
            // header starts in a fresh buffer with room for payload.
            if (newPdv) {
                if (headerPosition >= 0) {
                    patchHeader();
                }
                if (owner.maxLength - bufferLength < 8) {
                    flushPdu();
                }
                beginPdv();
                newPdv = false;
            }

            // While the data does not fit, the loop fills the buffer to maxLength, closes the PDV,
            // sends the PDU and opens a continuation PDV of the same type. For example, with
            // maxLength 16384 and a fresh PDV (bufferLength 6), 40000 bytes leave as two full PDUs
            // of 16378 payload bytes each, and 7244 bytes stay in the buffer.
            for (int remaining; (remaining = owner.maxLength - bufferLength) < len;) {
                // remaining is zero when an earlier write filled the buffer exactly; then only the
                // PDU is sent.
                if (remaining > 0) {
                    System.arraycopy(b, off, buffer, bufferLength, remaining);
                    off += remaining;
                    len -= remaining;
                }
                bufferLength = owner.maxLength;
                patchHeader();

                flushPdu();
                beginPdv();
            }
            System.arraycopy(b, off, buffer, bufferLength, len);
            bufferLength += len;
        }

        @Override
        public final void write(int v) throws IOException {
            singleByte[0] = (byte)v;
            write(singleByte, 0, 1);
        }

        /**
         * The stream is write-only, so reading and seeking are refused.
         */
        @Override
        public final int read(byte[] b, int off, int len) throws IOException {
            throw new IOException("Impossible, write-only stream");
        }

        @Override
        public final int read() throws IOException {
            throw new IOException("Impossible, write-only stream");
        }

        @Override
        public final void seek(long pos) throws IOException {
            throw new IOException("Impossible, write-only stream");
        }

        /**
         * Marks the open PDV as the last fragment of the message and sends what remains.
         * super.close() only closes this wrapper; the socket's stream stays open.
         */
        @Override
        public final void close() throws IOException {
            if (headerPosition >= 0) {
                lastFragment = true;
                patchHeader();
            }
            if (bufferLength > 0) {
                flushPdu();
            }
            super.close();
        }
    }


    /**
     * Sends A-ABORT with source 0 and sets the idle timeout, so the TRANSIENT state callers enter
     * next ends when the peer disconnects or the timeout fires.
     */
    private void abortGracefully() throws IOException {
        sendAbort(true, 0);
        this.setIdleTimeout();
    }

    /**
     * The timeout is cleared before the socket is closed.
     */
    private void finishClose() throws IOException {
        this.clearTimeout();
        closeSocket();
    }

    /**
     * Same as abortGracefully but with source 2 and diagnostic 2.
     */
    private void abortWithError() throws IOException {
        sendAbort(false, 2);
        this.setIdleTimeout();
    }

    private void setIdleTimeout() throws SocketException {
        this.socket.setSoTimeout(Plugin.artimTimeout);
    }

    private void clearTimeout() throws SocketException{
        this.socket.setSoTimeout(0);
    }

    /**
     * Shared by every readPdu call. A PDU of up to 32768 bytes is read into payloadBuffer, so its
     * contents hold only until the next read.
     */
    private final byte[] headerBuffer = new byte[6];
    private final byte[] payloadBuffer = new byte[32768];

    /**
     * Returns null for end of stream, a SocketException, an unknown PDU type, a read timeout
     * (which also sets timedOut), a recorded I/O failure, or when the association was already
     * aborted or timed out. Callers tell these apart by the flags and the stored failure.
     */
    private Pdu readPdu() {
        if (interrupted || timedOut) {
            return null;
        }

        try {
            int r = 0;
            // Loops because a single read may return fewer than the six header bytes.
            for (;;) {
                try {
                    int n = input.read(headerBuffer, r, 6 - r);
                    if (n < 0) {
                        return null;
                    }
                    if ((r += n) >= 6) {
                        break;
                    }
                }
                catch (SocketException e) {
                    return null;
                }
            }

            byte type = headerBuffer[0];
            // Bytes 2 to 5 hold the length in big-endian order, and byte 1 is ignored. A value of
            // 2^31 or more comes out negative, is rejected below and is printed unsigned.
            int  length = (headerBuffer[2] & 0xff) << 24
                          | (headerBuffer[3] & 0xff) << 16
                          | (headerBuffer[4] & 0xff) << 8
                          | (headerBuffer[5] & 0xff);

            byte[] b;
            if (type == PDU_DATA) {
                // P-DATA PDUs must fit the 32768-byte receive buffer. Other PDUs may be up to
                // 4194304 bytes, and those above 32768 get a fresh array.
                if (length < 0 || length > 32768) {
                    throw new DicomException("ProtocolViolation",
                                             "Received P-DATA-TF PDU length ("
                                                 + (length & 0xffffffffL)
                                                 + ") is larger than negotiated maximum length (32768)");
                }
                b = payloadBuffer;
            }
            else {
                if (length < 0 || length > 4194304) {
                    throw new DicomException("ProtocolViolation",
                                             "Received PDU is abnormally big (type "
                                                 + type + ", length "
                                                 + (length & 0xffffffffL)
                                                 + ")");
                }
                b = (length <= 32768 ? payloadBuffer : new byte[length]);
            }

            r = 0;
            // Reads until the whole body has arrived. A zero length passes straight through,
            // because reading 0 bytes returns 0 and ends the loop.
            do {
                int n = input.read(b, r, length - r);
                if (n < 0) {
                    return null;
                }
                r += n;
            } while (r < length);

            switch (type) {
                case PDU_ASSOC_RQ:
                case PDU_ASSOC_AC:
                    return new AssociatePdu(type, b, length);

                case PDU_REJECT:
                case PDU_REL_RQ:
                case PDU_REL_RSP:
                case PDU_ABORT_RQ:
                    return new RejectPdu(type, b, length);

                case PDU_DATA:
                    return new DataPdu(b, length);

                default:
                    return null;
            }
        }
        catch (SocketTimeoutException e) {
            timedOut = true;
            return null;
        }
        catch (IOException e) {
            recordFailure(e);
            return null;
        }
    }

    /**
     * abortedByUser selects source 0, otherwise source 2; the diagnostic fills the last field.
     */
    private void sendAbort(boolean abortedByUser, int diagnostic)
            throws IOException {
        new RejectPdu(PDU_ABORT_RQ, 0, (abortedByUser ? 0 : 2), diagnostic)
                .write(output);
    }

    /**
     * The source and reason sent here are the pair a requestor maps through rejectReasons.
     */
    private void sendReject(int source, int reason) throws IOException {
        new RejectPdu(PDU_REJECT, 1, source, reason).write(output);
    }

    private void sendReleaseResponse() throws IOException {
        new RejectPdu(PDU_REL_RSP, 0, 0, 0).write(output);
    }

    /**
     * Only lowers the limit and rounds an odd value down to even. For example, 16383 becomes
     * 16382, 100000 leaves 65536 in place, and 0 or a negative value is ignored.
     */
    private void setMaxLength(long maxLength) {
        if (maxLength > 0 && maxLength < this.maxLength) {
            if ((maxLength & 1L) == 1L) {
                maxLength--;
            }
            this.maxLength = (int)maxLength;
        }
    }

    /**
     * Picks the first syntax in the service's list that the context proposed, so the service's
     * list order sets the preference. It stores that syntax with result 0; if none match, the
     * result becomes 4.
     */
    private static boolean negotiate(TransferSyntax[] syntaxes,
                                       PresentationContext pc) {
        for (TransferSyntax ts : syntaxes) {
            if (pc.acceptsTransferSyntax(ts.uid)) {
                pc.transferSyntax = ts;
                pc.result = 0;
                break;
            }
        }

        if (pc.transferSyntax == null) {
            pc.result = 4;
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Each loop pass handles the current state. Reading states call readPdu without holding the
     * monitor, so callers can still lock the association while this thread blocks on the socket;
     * the thread then takes the monitor to act on the PDU. Branches end with continue to dispatch
     * on the new state, or with return to end the thread; every return is preceded by setting
     * SLEEPING.
     */
    @Override
    public final void run() {
        try {
            for (;;) {
                switch (this.state) {
                // Acceptor only: waits for the peer's association request.
                case STATE_AEP_IDLE:
                    {
                        Pdu pdu = readPdu();
                        synchronized (this) {
                            if (timedOut) {
                                finishClose();
                                setState(STATE_SLEEPING);
                                return;
                            }

                            // End of stream, a read error or an unknown PDU type ends the thread
                            // without any reply.
                            if (pdu == null) {
                                try {
                                    closeSocket();
                                }
                                catch (IOException e) {
                                    // Ignore
                                }
                                setState(STATE_SLEEPING);
                                return;
                            }

                            switch (pdu.pduType) {
                            case PDU_ASSOC_RQ:
                                // Any read timeout on the accepted socket is cleared once a
                                // request arrives.
                                this.clearTimeout();
                                AssociatePdu rq = (AssociatePdu)pdu;
                                calledTitle = rq.calledAeTitle;
                                callingTitle = rq.callingAeTitle;
                                userIdentity = rq.userIdentity;
                                final int rejectReason;
                                // checkAETitles returns 0 to accept. Any other value is sent as
                                // the reject reason with source 1, and the association then waits
                                // in TRANSIENT for the peer to close.
                                if ((rejectReason = server.checkAETitles(callingTitle, calledTitle)) != 0) {
                                    sendReject(1, rejectReason);
                                    this.setIdleTimeout();
                                    setState(STATE_TRANSIENT);
                                    continue;
                                }
                                // A user refused by the authorizer is rejected with source 2 and
                                // reason 1.
                                if (server.userAuthorizer != null
                                        && ! server.userAuthorizer.acceptsUser(userIdentity)) {
                                    sendReject(2, 1);
                                    this.setIdleTimeout();
                                    setState(STATE_TRANSIENT);
                                    continue;
                                }
                                this.setContexts(rq.presentationContexts);
                                // Each proposed context gets a result and, when a service matches,
                                // a transfer syntax, based on its selection value and the services
                                // the server offers.
                                for (PresentationContext pc : contexts) {
                                    String abstractSyntax = pc.abstractSyntax;
                                    // The switch runs at most twice: the default branch may set
                                    // selection and continue, and every other path leaves through
                                    // the final break. For example, with a selection outside 0–2
                                    // and only an SCU service, the first pass sets selection 2 and
                                    // the second negotiates with scuTransferSyntaxes. With both
                                    // services registered, the default branch negotiates SCU
                                    // syntaxes directly.
                                    for (;;) {
                                        switch (pc.selection) {
                                        default:
                                            if (server.findSCPService(abstractSyntax)
                                                    == null) {
                                                pc.selection = 2;
                                                continue;
                                            }
                                            AbstractDicomService service
                                                    = server.findSCUService(abstractSyntax);
                                            if (service == null) {
                                                pc.selection = 1;
                                                continue;
                                            }
                                            negotiate(service.scuTransferSyntaxes(abstractSyntax), pc);
                                            break;

                                        case 0:
                                        case 1:
                                            if ((service = server.findSCPService(abstractSyntax)) == null) {
                                                // A context with no matching service gets result 3
                                                // and no negotiated syntax.
                                                pc.result = 3;
                                            }
                                            else {
                                                negotiate(service.scpTransferSyntaxes(abstractSyntax), pc);
                                            }
                                            break;

                                        case 2:
                                            if ((service = server.findSCUService(abstractSyntax)) == null) {
                                                pc.result = 3;
                                            }
                                            else {
                                                negotiate(service.scuTransferSyntaxes(abstractSyntax), pc);
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                                // Applied before the AC is sent, so every later PduOutputStream
                                // respects the requestor's limit.
                                this.setMaxLength(rq.maxLength);
                                // The contexts in the AC now carry the results and syntaxes set
                                // above.
                                new AssociatePdu(PDU_ASSOC_AC,
                                                  this.calledTitle,
                                                  this.callingTitle,
                                                  this.contexts, this.userIdentity).write(output);
                                this.setState(STATE_DATA);
                                continue;

                            // An abort before any association simply closes the connection.
                            case PDU_ABORT_RQ:
                                finishClose();
                                setState(STATE_SLEEPING);
                                return;

                            // Any other PDU type is answered with a user abort.
                            default:
                                abortGracefully();
                                setState(STATE_TRANSIENT);
                                continue;
                            }
                        }
                    }

                // Connects with a plain socket or through the configured secure transport. An
                // interrupted connect ends silently, while any other error becomes the failure
                // seen by waiting callers.
                case STATE_ESTABLISHING:
                    try {
                        if (transport == null) {
                            useSocket(new Socket(remoteAddress, remotePort));
                        } else {
                            useSocket(transport.connect(remoteAddress, remotePort));
                        }
                    }
                    catch (InterruptedIOException e) {
                        synchronized (this) {
                            closeSocket();
                            setState(STATE_SLEEPING);
                            return;
                        }
                    }
                    catch (IOException e) {
                        synchronized (this) {
                            recordFailure(e);
                            setState(STATE_SLEEPING);
                            return;
                        }
                    }

                    // The request proposes the contexts given to the constructor, in their
                    // original order.
                    synchronized (this) {
                        new AssociatePdu(PDU_ASSOC_RQ,
                                          calledTitle,
                                          callingTitle, contexts, userIdentity).write(output);
                        setState(STATE_ASSOCIATING);
                    }
                    continue;

                // Requestor only: waits for the answer to the association request.
                case STATE_ASSOCIATING:
                    {
                        Pdu pdu = readPdu();
                        synchronized (this) {
                            if (interrupted) {
                                abortGracefully();
                                setState(STATE_TRANSIENT);
                                continue;
                            }

                            // A connection closed before any answer is recorded as a rejection, so
                            // callers in sendMessage get an error instead of waiting.
                            if (pdu == null) {
                                closeSocket();
                                recordFailure(new DicomException("AssociationRejection",
                                                                 "Connection closed"));
                                setState(STATE_SLEEPING);
                                return;
                            }

                            switch (pdu.pduType) {
                            case PDU_ASSOC_AC:
                                AssociatePdu ac = (AssociatePdu)pdu;
                                // Server contexts are matched to requested ones by id; ids that
                                // were never proposed are ignored.
                                for (PresentationContext serverContext
                                            : ac.presentationContexts) {
                                    PresentationContext requestedContext
                                        = this.contextsById.get(serverContext.id);
                                    if (requestedContext != null) {
                                        // Results outside 0–4 are stored as 2.
                                        requestedContext.result =
                                            (serverContext.result >= 0
                                                && serverContext.result < 5 ?
                                                        serverContext.result : 2);
                                        // Only the first proposed syntax is considered, and only
                                        // if the context offered it; otherwise transferSyntax
                                        // keeps its previous value.
                                        if (serverContext.transferSyntaxUids.length != 0) {
                                            String proposed =
                                                serverContext.transferSyntaxUids[0];
                                            if (requestedContext
                                                    .acceptsTransferSyntax(proposed)) {
                                                requestedContext.transferSyntax =
                                                    TransferSyntaxes.lookup(proposed);
                                            }
                                        }
                                    }
                                }
                                this.setMaxLength(ac.maxLength);
                                // The server's response is passed to a Kerberos or SAML identity;
                                // other identity types ignore it.
                                if (ac.serverResponse != null) {
                                    if (userIdentity instanceof UserIdentityKerberos) {
                                        ((UserIdentityKerberos)userIdentity).setServerResponse(ac.serverResponse);
                                    }
                                    else if (userIdentity instanceof UserIdentitySAML) {
                                        ((UserIdentitySAML)userIdentity).setServerResponse(new String(ac.serverResponse));
                                    }
                                }
                                setState(STATE_DATA);
                                continue;

                            // The socket is closed before the reason is looked up; an out-of-range
                            // source or reason is caught as an index error.
                            case PDU_REJECT:
                                closeSocket();
                                RejectPdu rj = (RejectPdu)pdu;
                                try {
                                    recordFailure(new DicomException("AssociationRejection",
                                            rejectReasons[rj.source - 1][rj.reason - 1]));
                                }
                                catch (ArrayIndexOutOfBoundsException e) {
                                    recordFailure(new DicomException("AssociationRejection",
                                                "Unrecognized reason"));
                                }
                                setState(STATE_SLEEPING);
                                return;

                            case PDU_ABORT_RQ:
                                closeSocket();
                                setState(STATE_SLEEPING);
                                return;

                            // Any other PDU type is answered with an abort carrying source 2.
                            default:
                                abortWithError();
                                setState(STATE_TRANSIENT);
                                continue;
                            }
                        }
                    }

                // Data keeps flowing in RELEASE_REQUESTING, because the peer may still send
                // messages before answering our release request.
                case STATE_DATA:
                case STATE_RELEASE_REQUESTING:
                    {
                        Pdu pdu = readPdu();
                        synchronized (this) {
                            if (interrupted) {
                                abortGracefully();
                                setState(STATE_TRANSIENT);
                                continue;
                            }

                            if (pdu == null) {
                                closeSocket();
                                setState(STATE_SLEEPING);
                                return;
                            }

                            switch (pdu.pduType) {
                            case PDU_DATA:
                                DataPdu dataPdu = (DataPdu)pdu;
                                // PDVs accumulate in one receiver until receivePdv returns true;
                                // the completed message is then handed on.
                                if (currentData == null) {
                                    currentData = new DataSetReceiver(this);
                                }
                                if (currentData.receivePdv(dataPdu)) {
                                    try {
                                        if (listener != null) {
                                            listener.accept(this, currentData);
                                        }
                                        else {
                                            receivedQueue.addLast(currentData);
                                            this.currentData.dataReady = true;
                                            this.notifyAll();
                                        }
                                    }
                                    finally {
                                        // The receiver is released unless dataReady was set,
                                        // either by the queue path just above or by the listener.
                                        // Either way, the next PDU starts a new receiver.
                                        if (!this.currentData.dataReady) {
                                            this.currentData.release();
                                        }
                                        currentData = null;
                                    }
                                }
                                continue;

                            // A release request in DATA moves to RELEASE_RESPONDING, where the
                            // answer waits for release() from a caller; the listener is told by a
                            // null message.
                            case PDU_REL_RQ:
                                if (this.state == STATE_DATA) {
                                    setState(STATE_RELEASE_RESPONDING);
                                    if (listener != null) {
                                        listener.accept(this, null);
                                    }
                                }
                                else {
                                    // Release collision, since this side already sent
                                    // A-RELEASE-RQ. The requestor answers first
                                    // (RELEASE_RESPONDED) and then waits for the peer's response.
                                    // The acceptor waits for the peer's response first
                                    // (RELEASE_REQUESTED) and answers afterwards.
                                    setState(requestor ? STATE_RELEASE_RESPONDED
                                                : STATE_RELEASE_REQUESTED);
                                }
                                continue;

                            case PDU_REL_RSP:
                                // A release response is only valid after this side asked for a
                                // release; in DATA it is a protocol error.
                                if (state == STATE_RELEASE_REQUESTING) {
                                    closeSocket();
                                    setState(STATE_SLEEPING);
                                    return;
                                }
                                else {
                                    abortWithError();
                                    setState(STATE_TRANSIENT);
                                }
                                continue;

                            case PDU_ABORT_RQ:
                                closeSocket();
                                setState(STATE_SLEEPING);
                                return;

                            default:
                                abortWithError();
                                setState(STATE_TRANSIENT);
                                continue;
                            }
                        }
                    }

                // Nothing is read here. The thread sleeps until release() changes the state and
                // its notifyAll wakes this wait, or abort() interrupts it. An interrupt without
                // the abort flag just loops back to wait.
                case STATE_RELEASE_RESPONDING:
                    synchronized (this) {
                        try {
                            this.wait();
                        }
                        catch (InterruptedException e) {
                            if (interrupted) {
                                abortGracefully();
                                setState(STATE_TRANSIENT);
                            }
                        }
                    }
                    continue;

                // The requestor's side of a collision: it sends its response, then waits in
                // COLLIDED for the peer's response.
                case STATE_RELEASE_RESPONDED:
                    synchronized (this) {
                        sendReleaseResponse();
                        this.setState(STATE_RELEASE_COLLIDED);
                    }
                    continue;

                // Both collision states accept only a release response or an abort.
                case STATE_RELEASE_REQUESTED:
                case STATE_RELEASE_COLLIDED:
                    {
                        Pdu pdu = readPdu();
                        synchronized (this) {
                            if (interrupted) {
                                abortGracefully();
                                setState(STATE_TRANSIENT);
                                continue;
                            }

                            if (pdu == null) {
                                closeSocket();
                                setState(STATE_SLEEPING);
                                return;
                            }

                            switch (pdu.pduType) {
                            case PDU_REL_RSP:
                                // In REQUESTED the peer answered first, so our own answer follows
                                // in SLEEPING_AFTER_RELEASE. In COLLIDED we already answered, so
                                // the exchange is complete.
                                if (state == STATE_RELEASE_REQUESTED) {
                                    setState(STATE_SLEEPING_AFTER_RELEASE);
                                }
                                else {
                                    closeSocket();
                                    setState(STATE_SLEEPING);
                                    return;
                                }
                                continue;

                            case PDU_ABORT_RQ:
                                closeSocket();
                                setState(STATE_SLEEPING);
                                return;

                            default:
                                abortWithError();
                                setState(STATE_TRANSIENT);
                                continue;
                            }
                        }
                    }

                // Sends the acceptor's delayed release response and starts the idle timer for
                // TRANSIENT.
                case STATE_SLEEPING_AFTER_RELEASE:
                    synchronized (this) {
                        sendReleaseResponse();
                        this.setIdleTimeout();
                        this.setState(STATE_TRANSIENT);
                    }
                    continue;

                // Waits for the peer to close while discarding its PDUs. It ends on end of stream,
                // an error, an abort or the idle timeout.
                case STATE_TRANSIENT:
                    {
                        Pdu pdu = readPdu();
                        synchronized (this) {
                            if (timedOut) {
                                finishClose();
                                setState(STATE_SLEEPING);
                                return;
                            }

                            if (pdu == null) {
                                try {
                                    this.clearTimeout();
                                }
                                catch (SocketException e) {
                                    // Ignore
                                }
                                setState(STATE_SLEEPING);
                                try {
                                    closeSocket();
                                }
                                catch (IOException e) {
                                    // Ignore
                                }
                                return;
                            }

                            // Because readPdu returns null for unknown types, the default branch
                            // is reached only by an A-ASSOCIATE-RQ, which is answered with an
                            // abort.
                            switch (pdu.pduType) {
                            case PDU_ASSOC_AC:
                            case PDU_REJECT:
                            case PDU_DATA:
                            case PDU_REL_RQ:
                            case PDU_REL_RSP:
                                continue;

                            case PDU_ABORT_RQ:
                                finishClose();
                                setState(STATE_SLEEPING);
                                return;

                            default:
                                sendAbort(false, 2);
                                continue;
                            }
                        }
                    }

                default:
                    continue;
                }
            }
        }
        catch (IOException e) {
            synchronized (this) {
                recordFailure(e);
                setState(STATE_SLEEPING);
            }
            try {
                closeSocket();
            }
            catch (IOException e2) {
                // Ignore
            }
        }
    }

    /**
     * Reads state without the monitor, so the answer can be stale by the time the caller acts on
     * it.
     */
    final boolean isClosed() {
        return this.state == STATE_SLEEPING || this.state == STATE_TRANSIENT;
    }

    /**
     * Returns once negotiation is over: at SLEEPING, or at DATA or any later state. Interrupts are
     * swallowed, so it keeps waiting.
     */
    private synchronized void awaitEstablished() {
        while (this.state != STATE_SLEEPING && this.state < STATE_DATA) {
            try { this.wait(); } catch (InterruptedException e) { /* Ignore */ }
        }
    }

    /**
     * Waits for the association to be established, then returns the first proposed context for the
     * syntax that has a negotiated transfer syntax, or null if none has.
     */
    final PresentationContext findAccepted(String asuid) {
        awaitEstablished();
        LinkedList<PresentationContext> candidates;
        if ((candidates = contextsByAbstractSyntax.get(asuid)) == null) {
            return null;
        }
        for (PresentationContext pc : candidates) {
            if (pc.transferSyntax != null) {
                return pc;
            }
        }
        return null;
    }

    /**
     * Returns the first context with an uncompressed negotiated syntax, falling back to the first
     * codec-based one. For example, with contexts negotiated as [a codec syntax, explicit little
     * endian], the second is returned.
     */
    private PresentationContext findPreferred(String abstractSyntax) {
        LinkedList<PresentationContext> candidates
            = contextsByAbstractSyntax.get(abstractSyntax);
        if (candidates == null) {
            return null;
        }

        PresentationContext compressed = null;
        for (PresentationContext pc : candidates) {
            if (pc.transferSyntax != null) {
                if (pc.transferSyntax instanceof TransferSyntax.AbstractCodecTransferSyntax) {
                    // Do not use compressed transfer syntaxes, unless
                    // we have no choice
                    if (compressed == null) {
                        compressed = pc;
                    }
                }
                else {
                    return pc;
                }
            }
        }

        return compressed;
    }

    /**
     * Compares by identity, so the argument must be the same TransferSyntax instance the context
     * holds.
     */
    final PresentationContext findByTransferSyntax(String abstractSyntax,
                                                TransferSyntax transferSyntax) {
        LinkedList<PresentationContext> candidates
            = contextsByAbstractSyntax.get(abstractSyntax);
        if (candidates == null) {
            return null;
        }

        for (PresentationContext pc : candidates) {
            if (pc.transferSyntax == transferSyntax) {
                return pc;
            }
        }

        return null;
    }

    /**
     * A requestor returns its configured peer; an acceptor looks up the calling AE title in the
     * server's registry.
     */
    final PeerAE getPeer() {
        return requestor ? peer
                    : server.getAERegistry().getPeerAE(callingTitle);
    }

    final boolean isReleased() {
        return released;
    }

    /**
     * Operations in this list are notified by release() once the association is being released.
     */
    final void addStorageCommitment(StorageCommitmentSCP op) {
        synchronized (storageCommitments) {
            storageCommitments.add(op);
        }
    }

    final void removeStorageCommitment(StorageCommitmentSCP op) {
        synchronized (storageCommitments) {
            storageCommitments.remove(op);
        }
    }
}
