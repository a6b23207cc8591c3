/*
 * Checks the byte forms Utilities builds and parses: a single parameter as address, three key
 * bytes, a type byte and the value, a block answer holding several parameters in a row, and the
 * mapping from a state byte to MachineAccess.STATE.
 */
package ch.dalvivio.printcontrol.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ch.dalvivio.printcontrol.data.Parameter;

/**
 * The conversions between parameters and the machines' bytes, and the state byte.
 */
public class UtilitiesTest {

	private static Parameter roundTrip(Parameter p) {
		byte[] bytes = Utilities.convertParameterToByteArray((byte) 3, p);
		assertEquals(3, bytes[0]);
		return Utilities.convertByteArrayToParameter(bytes);
	}

	@Test
	public void testSingleParameterBytes() {
		// Key "0aff01" becomes the bytes 0a ff 01, type 1 marks an integer, and -123456 is
		// 0xFFFE1DC0 written most significant byte first.
		assertArrayEquals(new byte[] { 3, 0x0a, (byte) 0xff, 0x01, 1, (byte) 0xff, (byte) 0xfe, 0x1d, (byte) 0xc0 },
				Utilities.convertParameterToByteArray((byte) 3, new Parameter("0aff01", -123456)));
		Parameter p = roundTrip(new Parameter("0aff01", -123456));
		assertEquals("0aff01", p.getKey());
		assertEquals(-123456, p.getIntegerValue());
		assertEquals(Parameter.ParaType.INTEGER, p.getType());
		assertEquals(true, roundTrip(new Parameter("000102", true)).getBooleanValue());
		assertEquals("NAME", roundTrip(new Parameter("000000", "NAME")).getStringValue());
		assertEquals("", roundTrip(new Parameter("000001", "")).getStringValue());
		// type 0: the machine has no such parameter
		assertNull(Utilities.convertByteArrayToParameter(new byte[] { 2, 0, 0, 9, 0 }));
	}

	@Test
	public void testBlockAnswer() {
		// After the three leading bytes come type 1 with 00 00 01 2c = 300, type 3 "AB" ended by
		// 0, type 3 with only the 0 of an empty string, and type 2 with value 1 for true.
		byte[] block = { 5, 1, 2, 1, 0, 0, 1, 0x2c, 3, 'A', 'B', 0, 3, 0, 2, 1 };
		Parameter p0 = Utilities.convertBlockByteArrayToParameter(block, (byte) 0);
		// The entry index is appended to the key bytes 01 02, so index 0 gives 010200 and index 3
		// gives 010203.
		assertEquals("010200", p0.getKey());
		assertEquals(300, p0.getIntegerValue());
		assertEquals("AB", Utilities.convertBlockByteArrayToParameter(block, (byte) 1).getStringValue());
		assertEquals("", Utilities.convertBlockByteArrayToParameter(block, (byte) 2).getStringValue());
		Parameter p3 = Utilities.convertBlockByteArrayToParameter(block, (byte) 3);
		assertEquals("010203", p3.getKey());
		assertEquals(true, p3.getBooleanValue());
		// Asking past the last entry, or for entry 0 of a block with nothing after its three
		// bytes, gives null.
		assertNull(Utilities.convertBlockByteArrayToParameter(block, (byte) 4));
		assertNull(Utilities.convertBlockByteArrayToParameter(new byte[] { 5, 1, 2 }, (byte) 0));
	}

	@Test
	public void testStateByte() {
		assertEquals(MachineAccess.STATE.STOP, Utilities.convertByteToState((byte) 4));
		// Both 5 and 6 map to RUN.
		assertEquals(MachineAccess.STATE.RUN, Utilities.convertByteToState((byte) 5));
		assertEquals(MachineAccess.STATE.RUN, Utilities.convertByteToState((byte) 6));
		assertEquals(MachineAccess.STATE.ERROR, Utilities.convertByteToState((byte) 7));
		assertEquals(MachineAccess.STATE.EMERGENCY_STOP, Utilities.convertByteToState((byte) 8));
		assertEquals(MachineAccess.STATE.INIT, Utilities.convertByteToState((byte) 0));
	}
}
