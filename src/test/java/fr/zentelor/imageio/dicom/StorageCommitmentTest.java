/*
 * Checks storage commitment end to end on loopback: the user sends a request naming SOP instances,
 * the provider decides for each instance whether to commit, and the result comes back to a
 * Receiver that queues each result it hears. The provider side either runs inline, through a
 * listener passed to the StorageCommitmentSCP constructor, or on another thread with
 * receiveRequest through answerNext. requestThree and answer share a fixed scenario of three
 * instances with the second one failing, so every path must produce the same ordered list of
 * outcomes.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.StorageTest.LO;
import static fr.zentelor.imageio.dicom.StorageTest.SC;
import static fr.zentelor.imageio.dicom.StorageTest.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.zentelor.imageio.TestLicence;

/** Storage commitment between StorageCommitmentSCU and StorageCommitmentSCP, on loopback. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StorageCommitmentTest {

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	static final class Receiver extends StorageCommitmentResultReceiver {
		/**
		 * Queued so that a test can wait for a result with a timeout instead of blocking inside
		 * the callback.
		 */
		final BlockingQueue<StorageCommitmentSCU.Result> results = new LinkedBlockingQueue<>();

		Receiver(int port) {
			super(port, LO, null);
		}

		@Override
		public void resultReceived(StorageCommitmentSCU.Result result) {
			results.add(result);
		}
	}

	/** Commits every instance but the second, which fails with reason 0x0110; then sends the result. */
	static void answer(StorageCommitmentSCP.Request request) throws Exception {
		for (int i = 0; i < request.getNumInstances(); i++) {
			// 0x0110 is 272 in decimal, the failure reason that requestThree expects for 1.2.3.2.
			if (i == 1)
				request.cannotCommit(i, 0x0110);
			else
				request.commit(i, "ARCHIVE", null, null);
		}
		// Sent only once every instance has an outcome.
		request.sendResult();
	}

	/** The SCP side of one request taken with receiveRequest, on another thread. */
	static CompletableFuture<Void> answerNext(StorageCommitmentSCP scp) {
		return CompletableFuture.runAsync(() -> {
			try {
				answer(scp.receiveRequest());
			} catch (Exception e) {
				// Wrapped unchecked so the failure ends the future; a caller then sees it as the
				// cause of an ExecutionException.
				throw new RuntimeException(e);
			}
		});
	}

	/** Asks for three instances and checks the result that reaches the receiver. */
	static void requestThree(StorageCommitmentSCU scu, Receiver receiver) throws Exception {
		StorageCommitmentSCU.Request request = new StorageCommitmentSCU.Request();
		for (int i = 1; i <= 3; i++)
			request.addSOPInstance(SC, "1.2.3." + i);
		scu.sendRequest(request);
		// Returns null if no result comes within 10 seconds, and the next line then fails;
		// matching the transaction UID ties the result to this request.
		StorageCommitmentSCU.Result result = receiver.results.poll(10, TimeUnit.SECONDS);
		assertEquals(request.getTransactionUID(), result.getTransactionUID());
		List<String> outcomes = new ArrayList<>();
		for (int i = 0; i < result.getNumInstances(); i++)
			outcomes.add(result.getSOPInstance(i) + " " + result.commits(i) + " " + result.getFailureReason(i));
		// committed instances come first, then the failed ones
		assertEquals(List.of("1.2.3.1 true 0", "1.2.3.3 true 0", "1.2.3.2 false 272"), outcomes);
	}

	@Test
	void persistentAssociationCarriesTheResult() throws Exception {
		int port = freePort();
		StorageCommitmentSCP scp = new StorageCommitmentSCP(port, LO, null);
		CompletableFuture<Void> heard = new CompletableFuture<>();
		int listening = freePort();
		// This provider answers inside its listener and records the outcome in heard, so the test
		// can tell whether the answer finished without error.
		StorageCommitmentSCP listened = new StorageCommitmentSCP(listening, LO, null, (request, response) -> {
			try {
				answer(request);
				heard.complete(null);
			} catch (Exception e) {
				heard.completeExceptionally(e);
			}
		});
		scp.start();
		listened.start();
		try {
			// The SCU closes as soon as it has the result; the SCP must still see the reply that
			// came before the release. Three rounds, as that was a race.
			for (int round = 0; round < 3; round++) {
				CompletableFuture<Void> answered = answerNext(scp);
				// The Receiver is not started here, yet requestThree still finds the result in its
				// queue, handed over on the user's own association opened with true.
				Receiver receiver = new Receiver(freePort());
				StorageCommitmentSCU scu = new StorageCommitmentSCU(new PeerAE(LO, port, "SCU1", "SCP1"), receiver, true);
				requestThree(scu, receiver);
				scu.close();
				// Waits for the provider thread so that a failure in sendResult around the close
				// is not missed.
				answered.get(10, TimeUnit.SECONDS);
			}
			Receiver receiver = new Receiver(freePort());
			StorageCommitmentSCU scu = new StorageCommitmentSCU(new PeerAE(LO, listening, "SCU1", "SCP1"), receiver, true);
			requestThree(scu, receiver);
			scu.close();
			heard.get(10, TimeUnit.SECONDS);
		} finally {
			scp.stop();
			listened.stop();
		}
	}

	@Test
	void resultComesOnANewAssociationToARegisteredScu() throws Exception {
		int port = freePort(), receiverPort = freePort();
		StorageCommitmentSCP scp = new StorageCommitmentSCP(port, LO, null);
		Receiver receiver = new Receiver(receiverPort);
		scp.start();
		receiver.start();
		try {
			// Lets the provider, calling as SCP2, open a new association to SCU2 at the receiver's
			// port to deliver the result.
			Plugin.addPeerAE(new PeerAE(LO, receiverPort, "SCP2", "SCU2"));
			CompletableFuture<Void> answered = answerNext(scp);
			requestThree(new StorageCommitmentSCU(new PeerAE(LO, port, "SCU2", "SCP2"), receiver, false), receiver);
			answered.get(10, TimeUnit.SECONDS);

			answered = answerNext(scp);
			StorageCommitmentSCU.Request request = new StorageCommitmentSCU.Request();
			request.addSOPInstance(SC, "1.2.3.4");
			// STRANGER is not in the registry, so the provider has nowhere to send the result of
			// this request.
			new StorageCommitmentSCU(new PeerAE(LO, port, "STRANGER", "SCP2"), receiver, false).sendRequest(request);
			CompletableFuture<Void> failed = answered;
			ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
			// Two unwrappings: the ExecutionException from the future, then the RuntimeException
			// from answerNext, leaving the DicomException thrown by sendResult.
			assertTrue(((DicomException) e.getCause().getCause()).getDetails().contains("not known to the AE registry"));
		} finally {
			scp.stop();
			receiver.stop();
		}
	}

	@Test
	void eachRequestWaitsForItsOwnResponse() throws Exception {
		int port = freePort();
		// the second request is refused in its N-ACTION response
		StorageCommitmentSCP scp = new StorageCommitmentSCP(port, LO, null, (request, response) -> {
			if (request.getSOPInstance(0).equals("1.2.3.2"))
				response.put(0x0900, 0x0110);
		});
		scp.start();
		try {
			// each request has its own association, whose message IDs start again at 1
			StorageCommitmentSCU scu = new StorageCommitmentSCU(new PeerAE(LO, port, "SCU3", "SCP3"), new Receiver(freePort()), false);
			StorageCommitmentSCU.Request first = new StorageCommitmentSCU.Request(), second = new StorageCommitmentSCU.Request();
			first.addSOPInstance(SC, "1.2.3.1");
			second.addSOPInstance(SC, "1.2.3.2");
			scu.sendRequest(first);
			// Passes only if this call reads its own refused response and not the success of the
			// first request.
			assertThrows(DicomException.class, () -> scu.sendRequest(second));
		} finally {
			scp.stop();
		}
	}

	private static Set<Thread> requestors() {
		// Threads are matched by name only, so any association requestor started in the window is
		// counted, whoever started it.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Association Requestor")).collect(Collectors.toSet());
	}

	@Test
	void scuChecksTheLicenceBeforeItConnects() throws Exception {
		Receiver receiver = new Receiver(freePort());
		// A real listening socket means a connection attempt would succeed, so finding no new
		// requestor thread shows that none was made.
		try (ServerSocket peer = new ServerSocket(0, 1, LO)) {
			Set<Thread> before = requestors();
			TestLicence.set(false);
			try {
				assertThrows(Error.class, () -> new StorageCommitmentSCU(new PeerAE(LO, peer.getLocalPort(), "SCU", "SCP"), receiver, true));
			} finally {
				// Restored in finally because the licence setting is shared with every other test.
				TestLicence.set(true);
			}
			Set<Thread> opened = requestors();
			opened.removeAll(before);
			// no association was opened before the licence check refused
			assertEquals(Set.of(), opened);
		}
	}
}
