package ch.dalvivio.serialinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Framing as SerialManager and EthernetManager set it up: flag 0x15, escape 0x1B, one checksum byte.
 */
public class FramingTest {

	private static Framing framing() {
		Framing f = new Framing();
		f.SetCharStuf((byte) 0x15, (byte) 0x1B);
		f.SetChecksum(1);
		return f;
	}

	@Test
	public void testEscapedFrameAndChecksum() {
		byte[] payload = { 1, 0x15, 0x1B, (byte) 0xe4 };
		Framing f = framing();
		f.InitTransmit(payload, payload.length);
		byte[] out = new byte[20];
		int n = f.ToTransmit(out, out.length);
		// the checksum 0x15 (sum mod 256) is escaped too
		assertArrayEquals(new byte[] { 0x15, 1, 0x1B, 0x15, 0x1B, 0x1B, (byte) 0xe4, 0x1B, 0x15, 0x15 },
				Arrays.copyOf(out, n));

		byte[] in = new byte[20];
		f.InitReceive(in, in.length);
		assertEquals(0, f.FromReceive(out, 5));
		assertEquals(payload.length, f.FromReceive(Arrays.copyOfRange(out, 5, n), n - 5));
		assertArrayEquals(payload, Arrays.copyOf(in, payload.length));

		out[6] = 0x20;
		f.InitReceive(in, in.length);
		assertEquals(-2, f.FromReceive(out, n));
	}

	@Test
	public void testHexStringOfTheSendField() {
		assertArrayEquals(new byte[] { 0x1A, (byte) 0xF3 }, SerialManager.convertHexStringToByteArray("1 a-f3"));
		assertArrayEquals(new byte[] { (byte) 0xAB }, SerialManager.convertHexStringToByteArray("ABC"));
	}
}
