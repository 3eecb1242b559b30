package com.mw.reader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mw.reader.stub.StubReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: every job of the library, as an app calls it, on the reader stand-in from stubs/.
 * Run with: mvn -B test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() throws ReaderException {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		StubReader.attach(manager);
		UsbDevice device = null;
		// If several devices pass, the last one found is kept; if none does, device stays null.
		for (UsbDevice found : manager.getDeviceList().values()) {
			if (Reader.isSupported(found)) {
				device = found;
			}
		}
		Reader reader = new Reader(manager);
		System.out.println("open: " + reader.open(device));
		System.out.println("firmware: " + reader.getVer());
		System.out.println("beep: status " + reader.beep((byte) 2, (byte) 1, (byte) 1));
		System.out.println("select antenna 1: status " + reader.selectAnt((byte) 1));

		MifareCard mifare = new MifareCard(reader);
		System.out.println("Mifare UID: " + mifare.openCard(MifareCard.OpenMode.STD));
		// Block 4 lies in sector 1, so this one authentication covers block 4 and value block 5.
		mifare.authenticate(MifareCard.KeyType.KEY_A, 4, "FFFFFFFFFFFF");
		mifare.write(4, Tool.hexStringToBytes("00112233445566778899AABBCCDDEEFF"));
		System.out.println("block 4: " + Tool.bytesToHexString(mifare.read(4)));
		mifare.initValue(5, 100);
		mifare.incrementValue(5, 20);
		mifare.transfer(5);
		System.out.println("value block 5 after 100 + 20: " + Tool.bytesToHexString(mifare.read(5)));

		SmartCard card = new SmartCard(reader);
		System.out.println("CPU card ATR: " + card.reset(0));
		System.out.println("APDU 0084000008 answer: " + card.transmit(0, "0084000008"));
		card.powerDown(0);
		System.out.println("CPU card powered down");
		reader.close();
		System.out.println("reader open: " + reader.isOpen());
	}
}
