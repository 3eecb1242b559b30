/*
 * Stand-in, not a real device: a Robolectric shadow of UsbDeviceConnection that hands every HID
 * control transfer to the reader stand-in StubReader instead of a USB bus. Registered for every
 * test and the example with shadows= in src/test/resources/robolectric.properties. A negative
 * timeout is not a valid wait, so that transfer fails.
 */
package com.mw.reader.stub;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		StubReader reader = StubReader.attached();
		if (reader == null || timeout < 0) {
			return -1;
		}
		// Unlike UsbDeviceConnection, this drops the index argument.
		return reader.controlTransfer(requestType, request, value, buffer, length);
	}
}
