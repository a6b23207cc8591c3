/*
 * Builds the simulated machines from the arguments: machine n copies the seed machine at index n
 * modulo the number of seeds, so seeds repeat when more machines than seeds are asked for. Each
 * machine then gets a TCP listener on 127.0.0.n, port 200, and an optional device is served as one
 * shared line. Every connection runs on its own daemon thread, and main blocks forever because
 * daemon threads alone do not keep the JVM running. Each stream feeds bytes one at a time into a
 * Framing set up the same way. The payload after the address byte goes to the picked machine, and
 * any answer is sent back framed under the same address.
 */
package ch.dalvivio.stubs;

import ch.dalvivio.serialinterface.Framing;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the printing machines, which are devices: plays machines 1..N, each on its own
 * loopback address (127.0.0.n) at TCP port 200, and on one serial line (the far end of a socat
 * pseudo-terminal pair), framed with the project's own Framing. The machines start with the
 * applications of a seed file and keep what they are sent in memory.
 *
 * Arguments: [--machines N] [--seed FILE] [--delay MS] [--no-ethernet] [--serial DEVICE]
 */
public class MachineStandIn {

	private final SimulatedMachine[] machines;

	private MachineStandIn(SimulatedMachine[] machines) {
		this.machines = machines;
	}

	public static void main(String[] args) throws Exception {
		start(args);
		new CountDownLatch(1).await();
	}

	/** Starts the stand-in as the arguments say and returns once it listens. */
	public static void start(String[] args) throws IOException {
		int count = 1;
		long delay = 0;
		String seed = "stubs/seed.txt", serial = null;
		boolean ethernet = true;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--machines"))
				count = Integer.parseInt(args[++i]);
			else if (args[i].equals("--seed"))
				seed = args[++i];
			else if (args[i].equals("--delay"))
				delay = Long.parseLong(args[++i]);
			else if (args[i].equals("--serial"))
				serial = args[++i];
			else if (args[i].equals("--no-ethernet"))
				ethernet = false;
			else
				throw new IllegalArgumentException("unknown argument " + args[i]);
		}
		List<SimulatedMachine> seeds = readSeed(seed);
		SimulatedMachine[] machines = new SimulatedMachine[count];
		for (int n = 0; n < count; n++)
			machines[n] = seeds.get(n % seeds.size()).copy(delay);
		MachineStandIn standIn = new MachineStandIn(machines);
		if (ethernet)
			for (int n = 1; n <= count; n++)
				standIn.listen(n);
		if (serial != null)
			standIn.serialLine(serial);
	}

	private static List<SimulatedMachine> readSeed(String file) throws IOException {
		List<SimulatedMachine> result = new ArrayList<SimulatedMachine>();
		SimulatedMachine machine = null;
		int app = 0;
		BufferedReader r = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.trim().split(" ", 3);
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				if (f[0].equals("machine")) {
					String[] m = line.trim().split(" +");
					machine = new SimulatedMachine(Byte.parseByte(m[1]), Byte.parseByte(m[2]), Byte.parseByte(m[3]),
							Integer.parseInt(m[4]), 0);
					result.add(machine);
				} else if (f[0].equals("app")) {
					app = Integer.parseInt(f[1]);
				} else {
					String value = f.length > 2 ? line.substring(line.indexOf(' ' + f[1]) + 3) : "";
					byte[] typed;
					if (f[1].equals("I")) {
						int v = Integer.parseInt(value.trim());
						typed = new byte[] { 1, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
					} else if (f[1].equals("B")) {
						typed = new byte[] { 2, (byte) (value.trim().equals("1") ? 1 : 0) };
					} else {
						byte[] s = value.getBytes(StandardCharsets.ISO_8859_1);
						typed = new byte[s.length + 1];
						typed[0] = 3;
						System.arraycopy(s, 0, typed, 1, s.length);
					}
					machine.put(app, f[0], typed);
				}
			}
		} finally {
			r.close();
		}
		return result;
	}

	private void listen(final int n) throws IOException {
		final ServerSocket server = new ServerSocket(200, 5, InetAddress.getByName("127.0.0." + n));
		daemon("machine " + n, new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						daemon("machine " + n + " connection", new Runnable() {
							public void run() {
								try {
									serve(s.getInputStream(), s.getOutputStream(), n);
								} catch (IOException e) {
									System.out.println("machine " + n + ": " + e.getMessage());
								}
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private void serialLine(String device) throws IOException {
		final InputStream in = new FileInputStream(device);
		final OutputStream out = new FileOutputStream(device);
		daemon("serial line", new Runnable() {
			public void run() {
				try {
					serve(in, out, 0);
				} catch (IOException e) {
					System.out.println("serial line: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Answers every frame read from in. machine 1..N: the one machine of a TCP connection, which
	 * answers whatever the address; 0: the serial line, where the address picks the machine.
	 */
	private void serve(InputStream in, OutputStream out, int machine) throws IOException {
		Framing framing = new Framing();
		framing.SetCharStuf((byte) 0x15, (byte) 0x1B);
		framing.SetChecksum(1);
		byte[] frame = new byte[1024];
		byte[] one = new byte[1];
		framing.InitReceive(frame, frame.length);
		int b;
		while ((b = in.read()) >= 0) {
			one[0] = (byte) b;
			int size = framing.FromReceive(one, 1);
			if (size == 0)
				continue;
			framing.InitReceive(frame, frame.length);
			if (size < 1)
				continue;
			int address = frame[0] & 0xff;
			int n = machine > 0 ? machine : address;
			if (n < 1 || n > machines.length)
				continue;
			byte[] payload = java.util.Arrays.copyOfRange(frame, 1, size);
			byte[] answer = machines[n - 1].answer(payload);
			if (answer == null)
				continue;
			byte[] reply = new byte[answer.length + 1];
			reply[0] = frame[0];
			System.arraycopy(answer, 0, reply, 1, answer.length);
			byte[] encoded = new byte[2 * reply.length + 8];
			framing.InitTransmit(reply, reply.length);
			int length = framing.ToTransmit(encoded, encoded.length);
			out.write(encoded, 0, length);
			out.flush();
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
