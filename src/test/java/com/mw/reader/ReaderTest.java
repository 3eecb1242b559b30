package com.mw.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.mw.reader.stub.StubReader;

import org.junit.Test;

public class ReaderTest extends ReaderTestBase {

	/**
	 * A bare UsbDevice with only the vendor and product IDs set, which is enough for isSupported.
	 */
	private static UsbDevice device(int vendorId, int productId) {
		return new UsbDevice.Builder("/dev/bus/usb/001/009", vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Test
	public void isSupportedTakesBothReaderModelsOnly() {
		assertTrue(Reader.isSupported(device(0x23a4, 0x0210)));
		assertTrue(Reader.isSupported(device(0x10c4, 0x82cd)));
		// The vendor of one model with the product of the other is refused, so both IDs must match
		// as a pair.
		assertFalse(Reader.isSupported(device(0x23a4, 0x82cd)));
	}

	@Test
	public void closeEndsTheConnection() {
		assertTrue(m_reader.isOpen());
		m_reader.close();
		assertFalse(m_reader.isOpen());
		assertRefused(ReaderException.STR_NOTOPEN, () -> m_reader.getVer());
	}

	@Test
	public void beepAndSelectAntReachTheReader() {
		assertEquals(0, m_reader.beep((byte) 3, (byte) 2, (byte) 1));
		assertArrayEquals(new int[] { 3, 2, 1 }, m_stub.getLastBeep());
		assertEquals(0, m_reader.beep((byte) 130, (byte) 2, (byte) 1));
		assertArrayEquals(new int[] { 130, 2, 1 }, m_stub.getLastBeep());
		assertEquals(0, m_reader.selectAnt((byte) 2));
		assertEquals(2, m_stub.getAntenna());
	}

	@Test
	public void getVerReturnsTheFirmware() throws ReaderException {
		assertEquals(StubReader.FIRMWARE, m_reader.getVer());
	}

	@Test
	public void cardCommandsNeedAnOpenReader() {
		// This Reader is never opened, so every card command must fail with STR_NOTOPEN.
		Reader closed = new Reader(m_manager);
		assertRefused(ReaderException.STR_NOTOPEN, () -> new SmartCard(closed).reset(0));
		assertRefused(ReaderException.STR_NOTOPEN, () -> new MifareCard(closed).openCard(MifareCard.OpenMode.STD));
	}
}
