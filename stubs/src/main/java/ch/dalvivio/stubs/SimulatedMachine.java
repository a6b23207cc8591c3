package ch.dalvivio.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for one printing machine: its identity, its state and the applications it holds in
 * memory. answer() takes the payload of a request (the bytes after the address) and returns the
 * payload of the answer, as the machines' protocol has it.
 */
public class SimulatedMachine {

	/** Parameters of one application, by key k1k2k3 (24 bits); each value is type byte + value bytes. */
	private final Map<Integer, TreeMap<Integer, byte[]>> applications = new TreeMap<Integer, TreeMap<Integer, byte[]>>();
	private TreeMap<Integer, byte[]> selected = new TreeMap<Integer, byte[]>();
	private TreeMap<Integer, byte[]> editBuffer = new TreeMap<Integer, byte[]>();
	final byte family, subType, state;
	final int maxApplications;
	private final long delayMillis;

	SimulatedMachine(byte family, byte subType, byte state, int maxApplications, long delayMillis) {
		this.family = family;
		this.subType = subType;
		this.state = state;
		this.maxApplications = maxApplications;
		this.delayMillis = delayMillis;
	}

	/** Copy of a seed machine, with applications of its own. */
	SimulatedMachine copy(long delay) {
		SimulatedMachine m = new SimulatedMachine(family, subType, state, maxApplications, delay);
		for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : applications.entrySet())
			m.applications.put(e.getKey(), new TreeMap<Integer, byte[]>(e.getValue()));
		return m;
	}

	void put(int id, String key, byte[] typedValue) {
		TreeMap<Integer, byte[]> app = applications.get(id);
		if (app == null) {
			app = new TreeMap<Integer, byte[]>();
			applications.put(id, app);
		}
		app.put(Integer.parseInt(key, 16), typedValue);
	}

	public synchronized byte[] answer(byte[] req) {
		if (delayMillis > 0) {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (req.length == 0)
			return null;
		switch (req[0]) {
		case 1: // status
			out.write(1);
			out.write(state);
			out.write(1);
			out.write(family);
			out.write(subType);
			out.write(maxApplications >> 8);
			out.write(maxApplications);
			break;
		case 2: // read one parameter of the selected application
			if (req.length < 4)
				return null;
			out.write(req, 0, 4);
			byte[] v = selected.get(key(req[1], req[2], req[3]));
			if (v == null)
				out.write(0);
			else
				out.write(v, 0, v.length);
			break;
		case 3: // write one parameter into the edit buffer
			if (req.length < 5)
				return null;
			editBuffer.put(key(req[1], req[2], req[3]), java.util.Arrays.copyOfRange(req, 4, req.length));
			out.write(req, 0, 4);
			break;
		case 4: // application functions
			return application(req);
		case 5: // block read
			if (req.length < 3)
				return null;
			out.write(req, 0, 3);
			for (int k3 = 0; k3 < 256; k3++) {
				byte[] p = selected.get(key(req[1], req[2], (byte) k3));
				if (p == null)
					break;
				if (p[0] == 3) {
					out.write(p, 0, Math.min(p.length, 21));
					out.write(0);
				} else
					out.write(p, 0, p.length);
			}
			break;
		case 6: // block write: entries get k3 = 0, 1, 2 ...
			if (req.length < 3)
				return null;
			int i = 3;
			for (int k3 = 0; i < req.length && req[i] != 0; k3++) {
				int start = i, end;
				if (req[i] == 1)
					end = i + 5;
				else if (req[i] == 2)
					end = i + 2;
				else {
					end = i + 1;
					while (end < req.length && req[end] != 0)
						end++;
				}
				if (end > req.length)
					break;
				editBuffer.put(key(req[1], req[2], (byte) k3), java.util.Arrays.copyOfRange(req, start, end));
				i = req[start] == 3 ? end + 1 : end;
			}
			out.write(req, 0, 3);
			break;
		default:
			return null;
		}
		return out.toByteArray();
	}

	private byte[] application(byte[] req) {
		if (req.length < 3)
			return null;
		int id = (req[2] & 0xff) + (req.length > 3 ? (req[3] & 0xff) * 256 : 0);
		byte[] echo = new byte[] { 4, req[1], req[2], (byte) (id / 256) };
		switch (req[1]) {
		case 1: // does the application exist?
			return applications.containsKey(id) ? echo : new byte[] { 4, 1 };
		case 2: // select it for reading
			if (!applications.containsKey(id))
				return new byte[] { 4, 2 };
			selected = applications.get(id);
			return echo;
		case 3: // store the edit buffer
			applications.put(id, editBuffer);
			editBuffer = new TreeMap<Integer, byte[]>();
			return echo;
		case 4: // delete
			applications.remove(id);
			return echo;
		case 5: // new application in the edit buffer
			editBuffer = new TreeMap<Integer, byte[]>();
			return new byte[] { 4, 5, 0 };
		case 6: // write all to flash
			return new byte[] { 4, 6, 0 };
		default:
			return null;
		}
	}

	private static int key(byte k1, byte k2, byte k3) {
		return ((k1 & 0xff) << 16) | ((k2 & 0xff) << 8) | (k3 & 0xff);
	}
}
