package com.mw.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SmartCardTest extends ReaderTestBase {

	private static final String PARAM = ReaderException.STR_PARAM;

	private SmartCard powered() throws ReaderException {
		SmartCard card = new SmartCard(m_reader);
		card.reset(0);
		return card;
	}

	@Test
	public void resetAnswersTheAtr() throws ReaderException {
		SmartCard card = new SmartCard(m_reader);
		assertEquals("3B021450", card.reset(0));
		assertRefused(ReaderException.STR_CPU_RESET, () -> card.reset(1));
	}

	@Test
	public void transmitReturnsTheCardAnswer() throws ReaderException {
		SmartCard card = powered();
		assertArrayEquals(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08, (byte) 0x90, 0x00 },
				card.transmit(0, new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }));
		// Lower-case hex is accepted, and the answer comes back as upper-case hex.
		assertEquals("00A40000029000", card.transmit(0, "00a4000002"));
	}

	@Test
	public void transmitCarriesALongApduBothWays() throws ReaderException {
		// 300 bytes plus framing exceed the 254 data bytes of one HID report, so both the command
		// and the 302-byte answer must be split and reassembled.
		byte[] apdu = new byte[300];
		for (int i = 0; i < apdu.length; i++) {
			apdu[i] = (byte) i;
		}
		byte[] answer = powered().transmit(0, apdu);
		assertArrayEquals(apdu, Arrays.copyOf(answer, 300));
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, Arrays.copyOfRange(answer, 300, answer.length));
	}

	@Test
	public void transmitRefusesBadParameters() throws ReaderException {
		SmartCard card = powered();
		// An odd digit count and a non-hex digit both give NOSUPPORT, and null gives NULL; 401
		// bytes are expected to be refused as too long.
		assertRefused(PARAM + ReaderException.STR_PARAM_NOSUPPORT, () -> card.transmit(0, "00G4"));
		assertRefused(PARAM + ReaderException.STR_PARAM_NOSUPPORT, () -> card.transmit(0, "00A"));
		assertRefused(PARAM + ReaderException.STR_PARAM_NULL, () -> card.transmit(0, (String) null));
		assertRefused(PARAM + ReaderException.STR_PARAM_TOOLONG, () -> card.transmit(0, new byte[401]));
	}

	@Test
	public void powerDownEndsTransmit() throws ReaderException {
		SmartCard card = powered();
		card.powerDown(0);
		assertRefused(ReaderException.STR_COMM, () -> card.transmit(0, "0084000008"));
	}
}
