/*
 * Runs worklist and hanging protocol query/retrieve services end to end on the loopback address,
 * with a provider started on a free port and a user connecting to it within the same test. Each
 * provider is built around an anonymous listener that decides which SOP classes it supports and
 * answers each operation it receives, either with pending matches and a final response or, for a
 * move, by writing objects through the operation to a destination registered with
 * Plugin.addPeerAE. Ports and the LO address come from StorageTest, and each test stops its
 * providers in finally blocks so a failed assertion does not leave listeners bound.
 */
package fr.zentelor.imageio.dicom;

import static fr.zentelor.imageio.dicom.StorageTest.LO;
import static fr.zentelor.imageio.dicom.StorageTest.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.zentelor.imageio.TestLicence;

/** Worklist and hanging protocol query/retrieve, SCU against SCP, on loopback. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class QueryRetrieveTest {

	static final String WORKLIST = "1.2.840.10008.5.1.4.31", HANGING_PROTOCOL_STORAGE = "1.2.840.10008.5.1.4.38.1";
	static final int PATIENT_NAME = 0x00100010, PATIENT_ID = 0x00100020, STEP_SEQUENCE = 0x00400100, STEP_DATE = 0x00400002;
	static final int PROTOCOL_NAME = 0x00720002, SOP_INSTANCE = 0x00080018;

	@BeforeAll
	static void licence() {
		TestLicence.set(true);
	}

	/**
	 * Drains the iterator in order, so the list shows both the values returned and the order in
	 * which the provider sent them.
	 */
	private static List<String> strings(Iterator<Identifier> found, int tag) {
		List<String> values = new ArrayList<>();
		found.forEachRemaining(i -> values.add(i.getString(tag)));
		return values;
	}

	@Test
	void worklistFindAndCancel() throws Exception {
		BlockingQueue<BasicWorklistManagementSCP.Operation> queries = new LinkedBlockingQueue<>();
		int port = freePort();
		BasicWorklistManagementSCP scp = new BasicWorklistManagementSCP(new BasicWorklistManagementSCPListener() {
			@Override
			public boolean supportsSyntax(String sopClass) {
				return WORKLIST.equals(sopClass);
			}

			@Override
			public void queryReceived(BasicWorklistManagementSCP.Operation op) {
				queries.add(op);
				// Queries without a step sequence, such as the hand-built find sent later with
				// only a patient ID, get no response at all, which keeps that operation pending
				// for the cancel part of the test.
				if (op.identifier.getSequence(STEP_SEQUENCE) == null)
					return; // left open for the C-CANCEL
				try {
					for (String id : new String[] { "P1", "P2" }) {
						Identifier item = new Identifier(3, null);
						item.set(PATIENT_ID, id);
						item.set(PATIENT_NAME, "Doe^" + id);
						op.sendQueryResponsePending(item);
					}
					// Sent after both pending items; on the user side, find ends only when this
					// final response arrives.
					op.sendQueryResponseFinal();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}, port, LO, null);
		scp.start();
		try {
			DataSet keys = new DataSet();
			keys.set(PATIENT_ID, "");
			keys.set(PATIENT_NAME, "");
			DataSet step = new DataSet();
			TemporalRange<LocalDate> january = new TemporalRange<>(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31));
			step.set(STEP_DATE, january);
			keys.set(STEP_SEQUENCE, List.of(step));
			BasicWorklistManagementSCU scu = new BasicWorklistManagementSCU(new PeerAE(LO, port, "SCU", "SCP"));
			assertEquals(List.of("P1", "P2"), strings(scu.find(new Identifier(3, keys)), PATIENT_ID));
			// poll needs no timeout here because the listener queues the operation before it sends
			// any response, and find has already returned both matches.
			BasicWorklistManagementSCP.Operation query = queries.poll();
			assertEquals("SCU", query.getRemoteAE());
			// The date range sent in the nested step item must survive encoding and decoding as an
			// equal TemporalRange.
			assertEquals(january, query.identifier.getSequence(STEP_SEQUENCE).get(0).getObject(STEP_DATE));
			// the listener supports no General Purpose Worklist
			assertEquals("ServiceRefused", assertThrows(DicomException.class, () -> scu.find(new Identifier(4, keys))).getMessage());

			// A bare association with a single presentation context lets the test build the find
			// and cancel commands by hand.
			Association association = new Association(new PeerAE(LO, port, "SCU", "SCP"), new PresentationContext[] { new PresentationContext(1, WORKLIST, TransferSyntaxes.DEFAULT_UIDS) });
			try {
				DataSet find = new DataSet();
				find.put(0x0002, WORKLIST);
				find.put(0x0100, 0x0020);
				// The 7 given here is repeated in the cancel command below; isCanceled turns true
				// only if the provider pairs the two.
				find.put(0x0110, 7);
				find.put(0x0800, 0x0000);
				find.put(0x0000, find.calculateLength());
				DataSet patient = new DataSet();
				patient.set(PATIENT_ID, "X");
				association.sendMessage(WORKLIST, find, patient, true, null);
				// sendMessage does not wait for a response, so the test waits up to 10 seconds for
				// the listener to queue the operation.
				BasicWorklistManagementSCP.Operation open = queries.poll(10, TimeUnit.SECONDS);
				DataSet cancel = new DataSet();
				cancel.put(0x0100, 0x0FFF);
				cancel.put(0x0120, 7);
				cancel.put(0x0800, 0x0101);
				cancel.put(0x0000, cancel.calculateLength());
				association.sendCommand(WORKLIST, cancel);
				// Checks every 10 ms for at most 1000 rounds, about 10 seconds, because the cancel
				// is handled on the provider's side asynchronously.
				for (int i = 0; i < 1000 && !open.isCanceled(); i++)
					Thread.sleep(10);
				assertTrue(open.isCanceled());
				// Even a cancelled operation still sends a response; the status given here must
				// come back unchanged in the 0x0900 field read below.
				open.sendQueryResponse(0xFE00, null);
				assertEquals(0xFE00, association.receiveData().dataSet.getInt(0x0900));
			} finally {
				association.release();
			}
		} finally {
			scp.stop();
		}
	}

	@Test
	void hangingProtocolFindAndMove() throws Exception {
		int port = freePort(), destination = freePort();
		StorageSCP dest = new StorageSCP(destination, LO, null);
		// Registering DEST lets the provider, calling as HPSCP, open an association to the storage
		// provider when a move names that AE.
		Plugin.addPeerAE(new PeerAE(LO, destination, "HPSCP", "DEST"));
		HangingProtocolQueryRetrieveSCP scp = new HangingProtocolQueryRetrieveSCP(new QueryRetrieveSCPListener() {
			@Override
			public boolean supportsSyntax(String sopClass) {
				// A prefix test accepts every SOP class under that root, including the storage
				// class of the objects that the move sends.
				return sopClass.startsWith("1.2.840.10008.5.1.4.38.");
			}

			@Override
			public void queryReceived(QueryRetrieveSCP.Operation op) {
				try {
					// A null move destination marks a find; otherwise the same listener serves the
					// move.
					if (op.moveDestination == null) {
						for (String name : new String[] { "HP-A", "HP-B" }) {
							Identifier match = new Identifier(5, null);
							match.set(PROTOCOL_NAME, name);
							op.sendQueryResponsePending(match);
						}
					} else {
						DicomWriter writer = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
						// With the operation as output, each write sends one object to the move
						// destination instead of to a file.
						writer.setOutput(op);
						for (String name : new String[] { "A", "B" }) {
							DicomMetadata md = new DicomMetadata();
							md.setSOPClass(HANGING_PROTOCOL_STORAGE);
							md.setSOPInstance("1.2.3." + name);
							md.getDataSet().set(PROTOCOL_NAME, "HP-" + name);
							writer.write(md);
						}
					}
					// Ends both the find and the move; for the move it follows the two writes, so
					// the final counts can include both stores.
					op.sendQueryResponseFinal();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}, port, LO, null);
		dest.start();
		scp.start();
		try {
			DataSet keys = new DataSet();
			keys.set(PROTOCOL_NAME, "HP*");
			Identifier query = new Identifier(5, keys);
			HangingProtocolQueryRetrieveSCU scu = new HangingProtocolQueryRetrieveSCU(new PeerAE(LO, port, "HPSCU", "HPSCP"));
			assertEquals(List.of("HP-A", "HP-B"), strings(scu.find(query), PROTOCOL_NAME));

			scu.move(query, "DEST");
			for (String name : new String[] { "A", "B" }) {
				// receiveObject returns the objects in arrival order, so A must come before B, as
				// the listener wrote them.
				ReceivedObject o = dest.receiveObject();
				assertEquals(HANGING_PROTOCOL_STORAGE, o.sopClass);
				assertEquals("1.2.3." + name, o.getString(SOP_INSTANCE));
				assertEquals("HP-" + name, o.getString(PROTOCOL_NAME));
			}
			// the SCU keeps no counts: the final C-MOVE response is read here
			DataSet move = new DataSet();
			move.put(0x0100, 0x0021);
			move.put(0x0600, "DEST");
			// The reply list ends with the final response, which must report status 0, a 2 in
			// 0x1021 and a 0 in 0x1022 after the two stores.
			List<DataSet> responses = AssociationTest.exchange(port, Identifier.MOVE_SOP_CLASSES[5], move, query);
			DataSet last = responses.get(responses.size() - 1);
			assertEquals(List.of(0, 2, 0), List.of(last.getInt(0x0900), last.getInt(0x1021), last.getInt(0x1022)));

			// NOWHERE was never registered, so the provider cannot reach that destination and the
			// failure details carry 0xA801.
			DicomException e = assertThrows(DicomException.class, () -> scu.move(query, "NOWHERE"));
			assertTrue(e.getDetails().contains("0xA801"), e.getDetails());
		} finally {
			scp.stop();
			dest.stop();
		}
	}

	@Test
	void aCollectedQueryLeavesOtherAssociationsAlone() throws Exception {
		Association first = new Association(new PeerAE(LO, freePort(), "SCU", "SCP"), new PresentationContext[0]);
		Association second = new Association(new PeerAE(LO, freePort(), "SCU", "SCP"), new PresentationContext[0]);
		// The context is built and dropped at once; its constructor registers a ContextReference
		// under message ID 1 in the first association's responses map.
		new QueryRetrieveService.ServiceAssociationContext(first, new Identifier(3, null), 1);
		QueryRetrieveService.ContextReference over = (QueryRetrieveService.ContextReference) first.responses.get(1);
		// Held in a local variable so it stays reachable until the final assertion; it uses the
		// same message ID 1 on the other association.
		QueryRetrieveService.ServiceAssociationContext live = new QueryRetrieveService.ServiceAssociationContext(second, new Identifier(3, null), 1);
		over.enqueue(); // as when the first query's context is collected
		// Registering another context on the second association is what processes the enqueued
		// reference, which must remove it from the first association's map only.
		new QueryRetrieveService.ServiceAssociationContext(second, new Identifier(3, null), 2);
		assertNull(first.responses.get(1));
		// The entry for ID 1 on the second association must still point at the live context, so a
		// collected context on one association does not evict a same-numbered entry on another.
		assertEquals(live, ((QueryRetrieveService.ContextReference) second.responses.get(1)).get());
	}
}
