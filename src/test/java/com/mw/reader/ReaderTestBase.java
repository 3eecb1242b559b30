package com.mw.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.mw.reader.stub.StubReader;

import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Attaches the reader stand-in from stubs/ and opens a Reader on it before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

	protected UsbManager m_manager;
	protected StubReader m_stub;
	protected Reader m_reader;

	@Before
	public void openReader() {
		m_manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// A fresh stub for each test, so card state from an earlier test does not carry over.
		m_stub = StubReader.attach(m_manager);
		m_reader = new Reader(m_manager);
		// Takes the first device the manager lists. The test fails here if open refuses it.
		assertTrue(m_reader.open(m_manager.getDeviceList().values().iterator().next()));
	}

	/**
	 * Asserts that the call throws a ReaderException with the message given.
	 */
	protected static void assertRefused(String message, ThrowingRunnable call) {
		// The message is compared whole, so callers must include prefixes such as STR_PARAM.
		assertEquals(message, assertThrows(ReaderException.class, call).getMessage());
	}
}
