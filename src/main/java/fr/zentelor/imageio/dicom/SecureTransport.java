package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Carries associations over TLS. Pass it to a service constructor to listen with TLS, or to a
 * {@link PeerAE} to connect with TLS.
 */
public class SecureTransport {

	private final SSLContext context;

	/**
	 * @param context the TLS context, with the key and trust material of this end
	 */
	public SecureTransport(SSLContext context) {
		this.context = context;
	}

	/**
	 * Returns a connected socket whose handshake is done.
	 */
	Socket connect(InetAddress address, int port) throws IOException {
		SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(address, port);
		try {
			socket.startHandshake();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	ServerSocket createServerSocket(int port, InetAddress bindAddress) throws IOException {
		return context.getServerSocketFactory().createServerSocket(port, 0, bindAddress);
	}
}
