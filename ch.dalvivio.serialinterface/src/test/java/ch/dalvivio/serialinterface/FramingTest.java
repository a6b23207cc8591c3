/*
 * Checks Framing both ways, encoding with ToTransmit and decoding in one or more pieces with
 * FromReceive, for flag-and-escape framing, start and stop characters, flags above 0x7F and a
 * receive buffer too small for the frame. FromReceive returns 0 while a frame is incomplete, the
 * payload length once it is complete, and -1 or -2 for the errors asserted here.
 */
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
		// 1 + 0x15 + 0x1B + 0xE4 = 277, and 277 mod 256 = 21 = 0x15.
		int n = f.ToTransmit(out, out.length);
		// the checksum 0x15 (sum mod 256) is escaped too
		assertArrayEquals(new byte[] { 0x15, 1, 0x1B, 0x15, 0x1B, 0x1B, (byte) 0xe4, 0x1B, 0x15, 0x15 },
				Arrays.copyOf(out, n));

		byte[] in = new byte[20];
		f.InitReceive(in, in.length);
		// The first five bytes end inside the frame, so nothing is complete yet; the rest then
		// completes it.
		assertEquals(0, f.FromReceive(out, 5));
		assertEquals(payload.length, f.FromReceive(Arrays.copyOfRange(out, 5, n), n - 5));
		assertArrayEquals(payload, Arrays.copyOf(in, payload.length));

		// Changes the payload byte 0xE4, so the checksum no longer matches and -2 comes back.
		out[6] = 0x20;
		f.InitReceive(in, in.length);
		assertEquals(-2, f.FromReceive(out, n));
	}

	/** Passes the bytes one at a time, as SerialManager and EthernetManager do, until a result. */
	private static int receive(Framing f, byte[] bytes) {
		int res = 0;
		for (int i = 0; i < bytes.length && res == 0; i++)
			res = f.FromReceive(new byte[] { bytes[i] }, 1);
		return res;
	}

	@Test
	public void testStartAndStopCharacters() {
		Framing f = new Framing();
		f.SetStopChar((byte) 0);
		f.SetChecksum(2);
		byte[] payload = { 1, (byte) 0xFF };
		f.InitTransmit(payload, payload.length);
		byte[] out = new byte[10];
		int n = f.ToTransmit(out, out.length);
		// sum 256: the digits of 56, least significant first, then the stop character 0
		byte[] frame = { 1, (byte) 0xFF, '6', '5', 0 };
		assertArrayEquals(frame, Arrays.copyOf(out, n));

		byte[] in = new byte[10];
		f.InitReceive(in, in.length);
		// The second pass gives 2 again without a new InitReceive, so the receiver is ready for
		// the next frame after a stop character.
		assertEquals(2, receive(f, frame));
		assertEquals(2, receive(f, frame));
		assertArrayEquals(payload, Arrays.copyOf(in, 2));

		f = new Framing();
		f.SetStartChar((byte) 2);
		f.SetStopChar((byte) 3);
		f.InitReceive(in, in.length);
		// A second start character inside a frame gives -1, and the bytes after it are taken as a
		// new frame, as the next line shows.
		assertEquals(-1, receive(f, new byte[] { 2, 'a', 2 }));
		assertEquals(2, receive(f, new byte[] { 'b', 'c', 3 }));
		assertArrayEquals(new byte[] { 'b', 'c' }, Arrays.copyOf(in, 2));
	}

	@Test
	public void testFlagCharactersAbove0x7FAndFourChecksumBytes() {
		Framing f = new Framing();
		f.SetCharStuf((byte) 0x81, (byte) 0x82);
		f.SetChecksum(4);
		byte[] payload = { (byte) 0x81, 5 };
		f.InitTransmit(payload, payload.length);
		byte[] out = new byte[20];
		int n = f.ToTransmit(out, out.length);
		// 0x81 + 5 = 0x86, sent as four bytes least significant first; the payload's own 0x81 is
		// preceded by the escape 0x82.
		byte[] frame = { (byte) 0x81, (byte) 0x82, (byte) 0x81, 5, (byte) 0x86, 0, 0, 0, (byte) 0x81 };
		assertArrayEquals(frame, Arrays.copyOf(out, n));

		byte[] in = new byte[10];
		f.InitReceive(in, in.length);
		assertEquals(2, receive(f, frame));
		assertArrayEquals(payload, Arrays.copyOf(in, 2));
	}

	@Test
	public void testFrameLongerThanTheBufferIsDropped() {
		Framing f = framing();
		byte[] in = new byte[4];
		f.InitReceive(in, in.length);
		// Five payload ones and checksum 5 need 6 bytes, more than the 4 in the buffer, so -2.
		assertEquals(-2, receive(f, new byte[] { 0x15, 1, 1, 1, 1, 1, 5, 0x15 }));
		// payload and checksum fill the buffer exactly
		assertEquals(3, receive(f, new byte[] { 0x15, 2, 1, 4, 7, 0x15 }));
		assertArrayEquals(new byte[] { 2, 1, 4 }, Arrays.copyOf(in, 3));
	}

	@Test
	public void testHexStringOfTheSendField() {
		// Characters that are not hex digits are skipped and digits are paired: "1 a-f3" gives 1a
		// f3, and the lone C of "ABC" is dropped.
		assertArrayEquals(new byte[] { 0x1A, (byte) 0xF3 }, SerialManager.convertHexStringToByteArray("1 a-f3"));
		assertArrayEquals(new byte[] { (byte) 0xAB }, SerialManager.convertHexStringToByteArray("ABC"));
	}
}
