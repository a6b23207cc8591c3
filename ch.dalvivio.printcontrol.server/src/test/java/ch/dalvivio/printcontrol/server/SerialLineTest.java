/*
 * Tests the serial path over two pseudo-terminal pairs made with socat: COM1 and COM2 are the ends
 * the program opens, far1 and far2 the other ends. The first test writes and reads far1 directly,
 * while the second lets MachineStandIn answer on far2 and drives MachineAccess with Ethernet
 * switched off. The lines live for the whole class.
 */
package ch.dalvivio.printcontrol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.dalvivio.printcontrol.data.Application;
import ch.dalvivio.printcontrol.data.Parameter;
import ch.dalvivio.serialinterface.Frame;
import ch.dalvivio.serialinterface.ISerialListener;
import ch.dalvivio.serialinterface.SerialManager;
import ch.dalvivio.serialinterface.SerialUtilities;
import ch.dalvivio.stubs.MachineStandIn;

/**
 * The serial line over socat pseudo-terminal pairs: SerialManager sending and receiving frames,
 * and MachineAccess reading and writing one parameter at a time against the machine stand-in.
 */
public class SerialLineTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One socat process per line, kept so that stopLines can destroy them.
	 */
	private static Process[] socat = new Process[2];
	private static String line1, line2;

	@BeforeClass
	public static void startLines() throws Exception {
		for (int i = 0; i < 2; i++) {
			File port = new File(folder.getRoot(), "COM" + (i + 1)), far = new File(folder.getRoot(), "far" + (i + 1));
			socat[i] = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far).start();
			// socat creates the links after it starts, so this waits up to 100 × 50 ms = 5 s for
			// both to appear.
			for (int wait = 0; wait < 100 && !(port.exists() && far.exists()); wait++)
				Thread.sleep(50);
		}
		line1 = new File(folder.getRoot(), "COM1").getPath();
		line2 = new File(folder.getRoot(), "COM2").getPath();
		// RXTX offers only the ports listed in this property when it is set, so both pty links are
		// named here.
		System.setProperty("gnu.io.rxtx.SerialPorts", line1 + ":" + line2);
	}

	@AfterClass
	public static void stopLines() {
		for (Process p : socat)
			p.destroy();
	}

	@Test
	public void testSerialManagerFrames() throws Exception {
		SerialManager serial = SerialManager.getSerialManager();
		// COM7 has no socat link, so opening it fails with NO_SUCH_PORT.
		assertEquals(false, serial.openPort(new File(folder.getRoot(), "COM7").getPath(), 57600));
		assertEquals(SerialUtilities.ERROR.NO_SUCH_PORT, serial.getError());

		final BlockingQueue<byte[]> received = new ArrayBlockingQueue<byte[]>(5);
		ISerialListener listener = new ISerialListener() {
			public void receive(Frame frame) {
				received.add(Arrays.copyOf(frame.GetFrameBuffer(), frame.GetFrameSize()));
			}
		};
		serial.addListener(listener);
		assertTrue(serial.openPort(line1, 57600));
		// Both streams use the same far end: the input reads what SerialManager sent, the output
		// feeds it frames.
		FileInputStream in = new FileInputStream(new File(folder.getRoot(), "far1"));
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "far1"));
		try {
			serial.send(new Frame(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 }, 14));
			// 17 bytes: flag, 14 payload bytes, checksum and closing flag; neither 1 to 14 nor the
			// checksum equals 0x15 or 0x1B, so nothing is escaped.
			byte[] sent = new byte[17];
			// read may return fewer bytes than asked, so this loops until all 17 are in.
			for (int n = 0; n < sent.length;)
				n += in.read(sent, n, sent.length - n);
			// The checksum is 1 + 2 + ... + 14 = 105 = 0x69.
			assertEquals(0x69, sent[15]);
			// the debug view's rows: 16 bytes each, a new row when the direction changes
			assertEquals(1, serial.DebugBuffer.getBuffers().size());
			assertEquals("15 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 69 ", serial.DebugBuffer.getBuffers().get(0).GetHexString());

			// two frames in one write
			out.write(new byte[] { 0x15, 2, 1, 4, 7, 0x15, 0x15, 5, 5, 10, 0x15 });
			out.flush();
			// Frame 1 carries 2 1 4 with checksum 7, frame 2 carries 5 5 with checksum 10; the
			// listener gets each payload without flags or checksum.
			assertArrayEquals(new byte[] { 2, 1, 4 }, received.poll(5, TimeUnit.SECONDS));
			assertArrayEquals(new byte[] { 5, 5 }, received.poll(5, TimeUnit.SECONDS));
			// The receive side fills the debug buffer later, so this waits up to 1 s for the
			// second row.
			for (int wait = 0; wait < 100 && serial.DebugBuffer.getBuffers().size() < 2; wait++)
				Thread.sleep(10);
			assertEquals("15 ", serial.DebugBuffer.getBuffers().get(1).GetHexString());
			assertEquals(false, serial.DebugBuffer.getBuffers().get(1).isInMessage());
		} finally {
			serial.removeListener(listener);
			serial.closePort();
			in.close();
			out.close();
		}
	}

	@Test
	public void testMachineAccessOneParameterAtATime() throws Exception {
		// --no-ethernet keeps MachineStandIn off the network, and --serial ties it to far2, the
		// other end of COM2 opened below.
		MachineStandIn.start(new String[] { "--machines", "2", "--no-ethernet", "--seed", "../stubs/seed.txt",
				"--serial", new File(folder.getRoot(), "far2").getPath() });
		CommunicationManager manager = CommunicationManager.getManager();
		// EnEthernet is private, so reflection is needed to set it; it stays false only for this
		// test, and the finally block puts it back to true.
		Field ethernet = CommunicationManager.class.getDeclaredField("EnEthernet");
		ethernet.setAccessible(true);
		ethernet.set(manager, false);
		assertTrue(SerialManager.getSerialManager().openPort(line2, 57600));
		try {
			MachineAccessTest.Views machine = new MachineAccessTest.Views(2);
			machine.access.readFromMachine();
			assertEquals("data", machine.next());
			assertEquals("PORTAL TEST", MachineAccessTest.entry(machine.access, 1).getName());
			assertEquals(3, MachineAccessTest.entry(machine.access, 1).getNbrOfParameter());

			Application a = new Application();
			a.addParameter(new Parameter("000000", "SERIAL"));
			a.addParameter(new Parameter("000001", "LINE"));
			a.addParameter(new Parameter("000100", 70000));
			a.addParameter(new Parameter("010000", true));
			String written = ch.dalvivio.printcontrol.data.Utilities.convertApplicationToXML(a);
			machine.access.setApplicationAsXML(4, written);
			machine.access.removeApplication(1);
			machine.access.writeToMachine();
			assertEquals("data", machine.next());

			MachineAccessTest.Views again = new MachineAccessTest.Views(2);
			again.access.readFromMachine();
			assertEquals("data", again.next());
			assertEquals(written, again.access.getApplicationAsXML(4));
			assertEquals(false, again.access.isApplicationValied(1));
		} finally {
			SerialManager.getSerialManager().closePort();
			ethernet.set(manager, true);
		}
	}
}
