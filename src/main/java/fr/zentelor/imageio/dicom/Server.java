package fr.zentelor.imageio.dicom;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on one (port, address, transport) for the services registered on it. It binds on the
 * first register, closes when only its EchoService is left, accepts associations and dispatches
 * their messages to the services by command field and SOP class.
 */
final class Server implements Closeable {

	private static final HashMap<List<Object>, Server> servers = new HashMap<>();

	private final int port;
	private final InetAddress address;
	private final SecureTransport transport;

	/**
	 * Written by start and stop, read by the association threads.
	 */
	private final CopyOnWriteArrayList<AbstractDicomService> services = new CopyOnWriteArrayList<>();

	private EchoService echoService;
	private ServerSocket serverSocket;

	/**
	 * Receives every complete message of the accepted associations.
	 */
	final ElementFilter listener = this::dispatch;

	/**
	 * Null accepts every user identity.
	 */
	UserAuthorizer userAuthorizer;

	private Server(final int port, final InetAddress address, final SecureTransport transport) {
		this.port = port;
		this.address = address;
		this.transport = transport;
	}

	/**
	 * Returns the one Server of (port, address, transport), made on first use. A null address
	 * means all interfaces, a null transport plain TCP. Nothing is bound here.
	 */
	static Server create(final int port, final InetAddress address, final SecureTransport transport) {
		synchronized (servers) {
			return servers.computeIfAbsent(Arrays.asList(port, address, transport), k -> new Server(port, address, transport));
		}
	}

	/**
	 * Adds the service once, and binds when not listening. The EchoService is built on the first
	 * bind.
	 */
	synchronized void register(final AbstractDicomService service) throws IOException {
		if (serverSocket == null) {
			if (echoService == null) {
				echoService = new EchoService(this);
			}
			serverSocket = transport == null ? new ServerSocket(port, 0, address) : transport.createServerSocket(port, address);
			final Thread acceptor = new Acceptor(serverSocket);
			acceptor.setDaemon(Plugin.serversAreDaemons());
			acceptor.start();
		}
		if (!services.contains(service)) {
			services.add(service);
		}
	}

	/**
	 * The server socket is closed when only the EchoService is left; open associations go on.
	 */
	synchronized void unregister(final AbstractDicomService service) throws IOException {
		services.remove(service);
		if (services.size() == 0 || services.size() == 1 && services.get(0) == echoService) {
			close();
		}
	}

	void addService(final AbstractDicomService service) throws IOException {
		services.add(service);
	}

	@Override
	public synchronized void close() throws IOException {
		if (serverSocket != null) {
			final ServerSocket socket = serverSocket;
			serverSocket = null;
			socket.close();
		}
	}

	/**
	 * There are no AE title settings: every pair is accepted.
	 *
	 * @return 0 to accept, else the rejection reason
	 */
	int checkAETitles(final String callingAETitle, final String calledAETitle) {
		return 0;
	}

	private static boolean takes(final AbstractDicomService service, final String abstractSyntax) {
		return service.acceptsSopClass(abstractSyntax) || service.acceptsSyntax(abstractSyntax);
	}

	AbstractDicomService findSCPService(final String abstractSyntax) {
		for (final AbstractDicomService service : services) {
			if (takes(service, abstractSyntax) && !service.requiresRoleSelection(abstractSyntax)) {
				return service;
			}
		}
		return null;
	}

	AbstractDicomService findSCUService(final String abstractSyntax) {
		for (final AbstractDicomService service : services) {
			if (takes(service, abstractSyntax) && service.requiresRoleSelection(abstractSyntax)) {
				return service;
			}
		}
		return null;
	}

	AERegistry getAERegistry() {
		return AERegistry.shared;
	}

	void associationFailed(final Association association, final IOException e) {
		exceptionOccurred(e);
	}

	private static void exceptionOccurred(final Exception e) {
		final ExceptionListener exceptionListener = Plugin.exceptionListener;
		if (exceptionListener != null) {
			exceptionListener.exceptionOccurred(e);
		}
	}

	/**
	 * A null receiver is a release request. Otherwise the services are tried in registration
	 * order; a request that none handles, C-CANCEL aside, is answered with status 0x0122.
	 */
	private boolean dispatch(final Association association, final DataSetReceiver receiver) throws IOException {
		if (receiver == null) {
			association.release();
			return true;
		}
		final DataSet command = receiver.dataSet;
		final int field = command.getInt(Tag.CommandField);
		String sopClass = command.getString(Tag.AffectedSOPClassUID);
		if (sopClass == null) {
			// N-ACTION carries only the Requested SOP Class UID
			sopClass = command.getString(0x0003);
		}
		for (final AbstractDicomService service : services) {
			if (handles(service, field) && (sopClass == null || takes(service, sopClass)) && service.handleMessage(association, receiver)) {
				return true;
			}
		}
		if ((field & 0x8000) == 0 && field != 0x0FFF) {
			final DataSet response = new DataSet();
			response.put(Tag.AffectedSOPClassUID, sopClass);
			response.put(Tag.CommandField, field | 0x8000);
			response.put(Tag.MessageIDBeingRespondedTo, command.getInt(Tag.MessageID));
			response.put(Tag.DataSetType, 0x0101);
			response.put(Tag.Status, 0x0122); // SOP class not supported
			response.put(Tag.CommandGroupLength, response.calculateLength());
			association.sendCommand(sopClass, response);
		}
		return false;
	}

	private static boolean handles(final AbstractDicomService service, final int field) {
		for (final int code : service.getCommandCodes()) {
			if (code == field) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends with its server socket. Each accepted socket gets the ARTIM timeout for the
	 * association request.
	 */
	private final class Acceptor extends Thread {
		private final ServerSocket serverSocket;

		Acceptor(final ServerSocket serverSocket) {
			super("DICOM Server " + port);
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() {
			while (!serverSocket.isClosed()) {
				final Socket socket;
				try {
					socket = serverSocket.accept();
				} catch (final IOException e) {
					if (!serverSocket.isClosed()) {
						exceptionOccurred(e);
					}
					continue;
				}
				try {
					socket.setSoTimeout(Plugin.artimTimeout);
					new Association(socket, Server.this);
				} catch (final IOException e) {
					try {
						socket.close();
					} catch (final IOException e2) {
						// Ignore
					}
					exceptionOccurred(e);
				}
			}
		}
	}
}
