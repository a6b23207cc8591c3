/*
 * Runs whole reads and writes of a machine's applications through MachineAccess against
 * MachineStandIn on two loopback addresses, plus a socket that sends two frames and closes and an
 * address with no machine. Views records the end of each transfer in a queue that the test thread
 * waits on, and can abort a transfer when a progress text matches. The Ethernet links for
 * addresses 1 and 2 are opened once for the whole class.
 */
package ch.dalvivio.printcontrol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ch.dalvivio.printcontrol.data.Application;
import ch.dalvivio.printcontrol.data.Parameter;
import ch.dalvivio.printcontrol.server.ethernet.EthernetManager;
import ch.dalvivio.serialinterface.Frame;
import ch.dalvivio.serialinterface.ISerialListener;
import ch.dalvivio.stubs.MachineStandIn;

/**
 * Reading and writing applications through MachineAccess, CommunicationManager and
 * EthernetManager against the machine stand-in on 127.0.0.1 and 127.0.0.2, port 200.
 */
public class MachineAccessTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Two machines filled from the seed file, so the application names and counts asserted
		// below come from that file.
		MachineStandIn.start(new String[] { "--machines", "2", "--seed", "../stubs/seed.txt" });
		CommunicationManager.getManager();
		assertTrue(EthernetManager.getEthernetManager((byte) 1).openPort("127.0.0.1"));
		assertTrue(EthernetManager.getEthernetManager((byte) 2).openPort("127.0.0.2"));
	}

	/** Collects what the machine access reports to its views. */
	static class Views implements IMachineAccessListener {
		final BlockingQueue<String> ends = new ArrayBlockingQueue<String>(10);
		MachineAccess access;
		String abortAt;

		Views(int address) {
			access = new MachineAccess(new ComunicationObject((byte) address));
			// The write test uses slot 30, so the highest number must reach it.
			access.setMaxNbrOfApplication(30);
			access.addMachineChangeListener(this);
		}

		public void transferView(int percent, String text, boolean direction) {
			// Aborting when the progress text matches stops the transfer at a chosen application.
			if (text.equals(abortAt))
				access.abortTransfer();
		}

		public void closeView() {
		}

		public void dataView() {
			ends.add("data");
		}

		public void transferErrorView(String error) {
			ends.add(error);
		}

		String next() throws InterruptedException {
			// Gives null after 30 seconds without an end, which then fails the assertion instead
			// of hanging.
			return ends.poll(30, TimeUnit.SECONDS);
		}
	}

	static ApplicationEntry entry(DataAccess d, int nr) {
		return (ApplicationEntry) d.getApplicationNameArray()[nr - 1];
	}

	@Test
	public void testReadWriteAndReadBack() throws Exception {
		Views machine = new Views(1);
		machine.access.readFromMachine();
		assertEquals("data", machine.next());
		assertEquals("CARDBOARD BOX", entry(machine.access, 1).getName());
		assertEquals(6, entry(machine.access, 1).getNbrOfParameter());
		assertEquals("LABELS A4", entry(machine.access, 2).getName());
		assertEquals("ENVELOPE C5 WINDOW", entry(machine.access, 5).getName());
		String first = machine.access.getApplicationAsXML(1);

		Application a = new Application();
		a.addParameter(new Parameter("000000", "NEW ONE"));
		a.addParameter(new Parameter("000001", ""));
		a.addParameter(new Parameter("000100", -123456));
		a.addParameter(new Parameter("000101", "TWENTY CHARACTERS!!!"));
		a.addParameter(new Parameter("010000", true));
		a.addParameter(new Parameter("010001", false));
		String written = ch.dalvivio.printcontrol.data.Utilities.convertApplicationToXML(a);
		// Slot 30 is the highest allowed here, and removing 2 makes the write delete an
		// application the read just found.
		machine.access.setApplicationAsXML(30, written);
		machine.access.removeApplication(2);
		machine.access.writeToMachine();
		assertEquals("data", machine.next());

		// A fresh MachineAccess reads back, so nothing held by the first one can make the checks
		// pass.
		Views again = new Views(1);
		again.access.readFromMachine();
		assertEquals("data", again.next());
		assertEquals(first, again.access.getApplicationAsXML(1));
		assertEquals(written, again.access.getApplicationAsXML(30));
		assertEquals(false, again.access.isApplicationValied(2));
		assertEquals("ENVELOPE C5 WINDOW", entry(again.access, 5).getName());
	}

	@Test
	public void testAbortByTheUser() throws Exception {
		Views machine = new Views(2);
		// The progress text for application 3, so the read stops there and the error view gets the
		// reading-stop message.
		machine.abortAt = Messages.getString("MachineAccess.Applicatiom") + 3;
		machine.access.readFromMachine();
		assertEquals(Messages.getString("MachineAccess.UserStopByReading"), machine.next());

		machine.abortAt = null;
		while (machine.access.isTransferRunning())
			Thread.sleep(10);
		machine.access.readFromMachine();
		assertEquals("data", machine.next());
		assertEquals("PORTAL TEST", entry(machine.access, 1).getName());

		// the user stops the write where an absent application is deleted
		machine.abortAt = Messages.getString("MachineAccess.Applicatiom") + 10;
		machine.access.writeToMachine();
		assertEquals(Messages.getString("MachineAccess.UserStopByWriting"), machine.next());
	}

	@Test
	public void testLinkClosedByTheMachine() throws Exception {
		ServerSocket machine = new ServerSocket(200, 1, InetAddress.getByName("127.0.0.3"));
		EthernetManager line = EthernetManager.getEthernetManager((byte) 3);
		final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(5);
		line.addListener(new ISerialListener() {
			public void receive(Frame frame) {
				received.add(Arrays.copyOf(frame.GetFrameBuffer(), frame.GetFrameSize()));
			}
		});
		assertTrue(line.openPort("127.0.0.3"));
		Socket s = machine.accept();
		// two frames in one write, then the machine closes the connection
		s.getOutputStream().write(new byte[] { 0x15, 1, 1, 4, 6, 0x15, 0x15, 1, 5, 6, 0x15 });
		s.close();
		machine.close();
		// The first payload byte arrives as 3, the number the line was got with, so 1 1 4 becomes
		// 3 1 4.
		assertArrayEquals(new byte[] { 3, 1, 4 }, received.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 3, 5 }, received.poll(5, TimeUnit.SECONDS));
		// Polls up to 100 times 10 ms for the line to notice the closed connection.
		for (int wait = 0; wait < 100 && line.isPortOpen(); wait++)
			Thread.sleep(10);
		assertEquals(false, line.isPortOpen());
	}

	@Test
	public void testMissingAnswer() throws Exception {
		ComunicationObject co = new ComunicationObject((byte) 4);
		co.setRequest(new byte[] { 1 }, 1);
		long start = System.currentTimeMillis();
		// No port was opened for address 4, so no answer can come.
		co.Prozess();
		assertNull(co.getAnser());
		// At least 3 × 150 = 450 ms must pass before Prozess gives up.
		assertTrue(System.currentTimeMillis() - start >= 3 * 150);
	}
}
