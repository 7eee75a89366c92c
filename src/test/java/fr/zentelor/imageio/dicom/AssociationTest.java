/*
 * Runs DICOM network tests over the loopback address. Each test starts an SCP or a raw
 * ServerSocket on a free port, drives associations against it, and stops it in a finally block.
 * exchange is the shared helper: it fills a command set, sends it on a new association, and
 * gathers responses until the status stops being pending. The other tests cover TLS with a key
 * store resource, the four user identity kinds seen by an authorizer, the exception listener, an
 * unrequested release reply, and a connect that is cut short.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.StorageTest.LO;
import static fr.zentelor.imageio.dicom.StorageTest.SC;
import static fr.zentelor.imageio.dicom.StorageTest.freePort;
import static fr.zentelor.imageio.dicom.StorageTest.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.zentelor.imageio.TestLicence;

/** Verification, TLS, user identity and failed associations, on loopback. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AssociationTest {

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/**
	 * Sends one request (command field and its elements) on a new association and returns the
	 * responses, the final one last.
	 */
	static List<DataSet> exchange(int port, String sopClass, DataSet command, DataSet identifier) throws IOException {
		// One presentation context, id 1, for the given SOP class with the default transfer
		// syntaxes.
		Association association = new Association(new PeerAE(LO, port, "SCU", "SCP"), new PresentationContext[] { new PresentationContext(1, sopClass, TransferSyntaxes.DEFAULT_UIDS) });
		try {
			command.put(0x0002, sopClass);
			command.put(0x0110, association.nextMessageId());
			// 0x0101 marks a command with no data set following it.
			command.put(0x0800, identifier == null ? 0x0101 : 0x0000);
			// The group length goes in last, since it covers every element put above.
			command.put(0x0000, command.calculateLength());
			association.sendMessage(sopClass, command, identifier, true, null);
			List<DataSet> responses = new ArrayList<>();
			DataSet response;
			do {
				responses.add(response = association.receiveData().dataSet);
			} while (response.getInt(0x0900) == 0xFF00);
			return responses;
		} finally {
			// Released even when sending or receiving throws.
			association.release();
		}
	}

	@Test
	void everyScpPortAnswersEcho() throws Exception {
		// The storage SCP, the commitment SCP and the commitment receiver each get a port, and
		// each must answer a verification request.
		int[] ports = { freePort(), freePort(), freePort() };
		StorageSCP storage = new StorageSCP(ports[0], LO, null);
		StorageCommitmentSCP commitment = new StorageCommitmentSCP(ports[1], LO, null);
		StorageCommitmentTest.Receiver receiver = new StorageCommitmentTest.Receiver(ports[2]);
		storage.start();
		commitment.start();
		receiver.start();
		try {
			for (int port : ports) {
				DataSet echo = new DataSet();
				// 0x0030 is C-ECHO-RQ, sent without an identifier.
				echo.put(0x0100, 0x0030);
				List<DataSet> responses = exchange(port, "1.2.840.10008.1.1", echo, null);
				// 0x8030 is C-ECHO-RSP, and status 0 is success.
				assertEquals(0x8030, responses.get(0).getInt(0x0100));
				assertEquals(0, responses.get(0).getInt(0x0900));
			}
		} finally {
			storage.stop();
			commitment.stop();
			receiver.stop();
		}
	}

	@Test
	void tlsCarriesAnObjectAndRefusesPlainClients() throws Exception {
		// tls.p12: a self-signed EC key made with keytool, its key and trust for both ends
		char[] password = "secret".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = AssociationTest.class.getResourceAsStream("tls.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same key store is the trust store, so each end trusts the other's self-signed
		// certificate.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SecureTransport transport = new SecureTransport(context);

		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, transport);
		scp.start();
		try {
			send(new PeerAE(LO, port, "SCU", "SCP", transport), SC);
			ReceivedObject o = scp.receiveObject();
			assertEquals("SCU", o.getRemoteAE());
			StorageTest.assertSentPixels(o);
			// A second send without the transport must fail against the TLS port.
			assertThrows(IOException.class, () -> send(port, SC));
		} finally {
			scp.stop();
		}
	}

	private static String describe(UserIdentity id) {
		if (id instanceof UserIdentityName)
			return "name " + ((UserIdentityName) id).getName();
		if (id instanceof UserIdentityNamePassword)
			return "name " + ((UserIdentityNamePassword) id).getName() + " " + ((UserIdentityNamePassword) id).getPassword();
		if (id instanceof UserIdentityKerberos)
			return "kerberos " + ((UserIdentityKerberos) id).getServiceTicket().length;
		// Any identity that is none of the first three is cast to SAML.
		return "saml " + ((UserIdentitySAML) id).getAssertion();
	}

	@Test
	void everyUserIdentityReachesTheAcceptor() throws Exception {
		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null);
		scp.start();
		Server server = Server.create(port, LO, null);
		List<String> seen = new CopyOnWriteArrayList<>();
		// nothing in the library sets an authorizer; this one reads each identity and answers
		// Kerberos and SAML
		server.userAuthorizer = id -> {
			seen.add(describe(id));
			if (id instanceof UserIdentityKerberos)
				((UserIdentityKerberos) id).setServerResponse(new byte[] { 9 });
			if (id instanceof UserIdentitySAML)
				((UserIdentitySAML) id).setServerResponse("<ok/>");
			return true;
		};
		try {
			UserIdentityKerberos kerberos = new UserIdentityKerberos(new byte[] { 1, 2, 3 });
			UserIdentitySAML saml = new UserIdentitySAML("<saml/>");
			// One association per identity, in the order the list of seen identities is checked
			// below.
			for (UserIdentity id : new UserIdentity[] { new UserIdentityName("alice"), new UserIdentityNamePassword("bob", "pw"), kerberos, saml }) {
				PeerAE peer = new PeerAE(LO, port, "SCU", "SCP");
				peer.setUserIdentity(id);
				send(peer, SC);
				scp.receiveObject();
			}
			// "kerberos 3" is the length of the three-byte service ticket.
			assertEquals(List.of("name alice", "name bob pw", "kerberos 3", "saml <saml/>"), seen);
			// The acceptor's reply reached the requester's identity object.
			assertArrayEquals(new byte[] { 9 }, kerberos.getServerTicket());
			assertEquals("<ok/>", saml.getResponse());
		} finally {
			// Reset so that no later test meets this authorizer.
			server.userAuthorizer = null;
			scp.stop();
		}
	}

	@Test
	void exceptionListenerHearsAFailedAssociation() throws Exception {
		BlockingQueue<Exception> heard = new LinkedBlockingQueue<>();
		// Exceptions arrive on another thread, so they are queued and polled with a ten second
		// limit.
		Plugin.setExceptionListener(heard::add);
		int port = freePort();
		StorageSCP scp = new StorageSCP(port, LO, null);
		scp.start();
		try (Socket garbage = new Socket(LO, port)) {
			// An HTTP request is not a valid PDU, so the acceptor must report a protocol
			// violation.
			garbage.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Exception e = heard.poll(10, TimeUnit.SECONDS);
			assertInstanceOf(DicomException.class, e);
			assertEquals("ProtocolViolation", e.getMessage());
		} finally {
			Plugin.setExceptionListener(null);
			scp.stop();
		}
	}

	@Test
	void unaskedReleaseResponseAbortsAndReleaseReturns() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, LO)) {
			Association association = new Association(new PeerAE(LO, peer.getLocalPort(), "SCU", "SCP"), new PresentationContext[0]);
			try (Socket s = peer.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// A PDU header is a type byte, a reserved byte and a four-byte length: skip the
				// first two, then as many bytes as the length gives.
				in.skipNBytes(2);
				in.skipNBytes(in.readInt()); // the A-ASSOCIATE-RQ
				// Type 2 is A-ASSOCIATE-AC, which accepts the association.
				new Pdu.AssociatePdu((byte) 2, "SCP", "SCU", new PresentationContext[0], null).write(s.getOutputStream());
				// A-RELEASE-RP, type 6, with a four-byte body, sent although no release was
				// requested.
				s.getOutputStream().write(new byte[] { 6, 0, 0, 0, 0, 4, 0, 0, 0, 0 }); // A-RELEASE-RP
				// Type 7 is A-ABORT. The nine bytes after the type complete its ten bytes.
				assertEquals(7, in.read()); // answered by an A-ABORT, read whole
				in.skipNBytes(9);
			}
			// release must return and not wait for a reply on the aborted association.
			assertTimeoutPreemptively(Duration.ofSeconds(10), association::release);
		}
	}

	@Test
	void connectCutShortEndsTheAssociation() throws Exception {
		// connect throws at once, as an interrupted wait would, before any socket exists.
		SecureTransport cutShort = new SecureTransport(null) {
			@Override
			Socket connect(InetAddress address, int port) throws IOException {
				throw new InterruptedIOException();
			}
		};
		Association association = new Association(new PeerAE(LO, freePort(), "SCU", "SCP", cutShort), new PresentationContext[0]);
		// Waits at most ten seconds for the association to end after the failed connect.
		association.join(10000);
		assertTrue(association.isClosed());
	}
}
