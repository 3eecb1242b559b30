/*
 * Stand-in, not a real device: a plain software model of the USB HID card reader (vendor 0x23a4,
 * product 0x0210) with a CPU card in slot 0 and a new Mifare 1K card on its antenna. It takes the
 * HID reports that reach ShadowReaderConnection, checks each frame and answers it from its own
 * state. attach() puts the reader on a UsbManager; a test reads back the last beep and antenna.
 */
package com.mw.reader.stub;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class StubReader {

	/** Firmware text of the reader. */
	public static final String FIRMWARE = "STUB-READER 1.0";

	private static final int REPORT_ID = 6;
	private static final int REPORT_DATA = 254;
	private static final byte[] NONE = new byte[0];

	private static final int ST_OK = 0;
	private static final int ST_FRAME = 1;
	private static final int ST_COMMAND = 2;
	private static final int ST_NO_CARD = 3;
	private static final int ST_AUTH = 4;
	private static final int ST_BLOCK = 5;
	private static final int ST_VALUE = 6;

	private static final byte[] CPU_ID = { 0x11, 0x22, 0x33, 0x44 };
	private static final byte[] CPU_ATR = { 0x3B, 0x02, 0x14, 0x50 };
	private static final byte[] MIFARE_UID = { (byte) 0xA1, 0x52, 0x3C, 0x07 };
	private static final int MIFARE_BLOCKS = 64;

	private static StubReader s_attached;

	private byte[] m_frame;
	private int m_frameFilled;
	private byte[] m_reply;
	private int m_replySent;

	private int[] m_lastBeep;
	private int m_antenna = -1;

	private boolean m_cpuPowered;

	private final byte[][] m_blocks = new byte[MIFARE_BLOCKS][16];
	private boolean m_halted;
	private boolean m_selected;
	private int m_authSector = -1;
	private Integer m_register;

	private StubReader() {
		System.arraycopy(MIFARE_UID, 0, m_blocks[0], 0, 4);
		m_blocks[0][4] = bcc(MIFARE_UID, 0, 4);
		m_blocks[0][5] = 0x08;
		m_blocks[0][6] = 0x04;
		byte[] trailer = { -1, -1, -1, -1, -1, -1, -1, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1 };
		for (int sector = 0; sector < MIFARE_BLOCKS / 4; sector++) {
			m_blocks[sector * 4 + 3] = trailer.clone();
		}
	}

	/**
	 * Builds the reader's UsbDevice, one HID interface, and adds it with permission to the manager.
	 * @return the new reader, which answers every connection from then on
	 */
	public static StubReader attach(UsbManager manager) {
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new Parcelable[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { hid });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x23a4, 0x0210, 0, 0, 0,
				"stand-in", "card reader", "1.0", new UsbConfiguration[] { configuration }, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		s_attached = new StubReader();
		return s_attached;
	}

	static StubReader attached() {
		return s_attached;
	}

	/** @return times, interval and time of the last beep, or null */
	public int[] getLastBeep() {
		return m_lastBeep;
	}

	/** @return the antenna last selected, or -1 */
	public int getAntenna() {
		return m_antenna;
	}

	/**
	 * One HID control transfer: a set-report takes frame bytes, a get-report hands out the reply.
	 */
	int controlTransfer(int requestType, int request, int value, byte[] report, int length) {
		if (value != 0x0306 || report == null || length < 1) {
			return -1;
		}
		if (requestType == 0x21 && request == 0x09 && report[0] == REPORT_ID) {
			receive(report, Math.min(length, report.length) - 1);
			return length;
		}
		if (requestType == 0xA1 && request == 0x01 && m_reply != null) {
			int count = Math.min(Math.min(REPORT_DATA, length - 1), m_reply.length - m_replySent);
			report[0] = REPORT_ID;
			System.arraycopy(m_reply, m_replySent, report, 1, count);
			m_replySent += count;
			if (m_replySent == m_reply.length) {
				m_reply = null;
			}
			return count + 1;
		}
		return -1;
	}

	private void receive(byte[] report, int count) {
		if (m_frame == null) {
			int total = (report[2] & 0xFF) * 256 + (report[3] & 0xFF) + 5;
			if (report[1] != 0x02 || total > 2 * REPORT_DATA) {
				answer(reply(ST_FRAME, NONE));
				return;
			}
			m_frame = new byte[total];
			m_frameFilled = 0;
		}
		int part = Math.min(count, m_frame.length - m_frameFilled);
		System.arraycopy(report, 1, m_frame, m_frameFilled, part);
		m_frameFilled += part;
		if (m_frameFilled == m_frame.length) {
			byte[] frame = m_frame;
			m_frame = null;
			answer(execute(frame));
		}
	}

	private void answer(byte[] reply) {
		m_reply = reply;
		m_replySent = 0;
	}

	private byte[] execute(byte[] frame) {
		int length = frame.length - 5;
		if (length < 3 || frame[3 + length] != bcc(frame, 3, length) || frame[4 + length] != 0x03) {
			return reply(ST_FRAME, NONE);
		}
		int group = frame[3] & 0xFF;
		int command = frame[4] & 0xFF;
		byte[] body = Arrays.copyOfRange(frame, 6, 3 + length);
		try {
			if (group == 0x00) {
				return reply(ST_OK, reader(command, body));
			}
			if ((group & 0xF0) == 0xC0 && command >= 0x30 && command <= 0x32) {
				return reply(ST_OK, cpuCard(group & 0x0F, command, body));
			}
			if (group == 0xC1) {
				return reply(ST_OK, mifare(command, body));
			}
			return reply(ST_COMMAND, NONE);
		} catch (Refused e) {
			return reply(e.m_status, NONE);
		}
	}

	private byte[] reader(int command, byte[] body) throws Refused {
		if (command == 0x01) {
			need(body, 0);
			return FIRMWARE.getBytes(StandardCharsets.US_ASCII);
		}
		if (command != 0x02) {
			throw new Refused(ST_COMMAND);
		}
		need(body, 3);
		int times = body[0] & 0xFF;
		if (times >= 0xA0) {
			m_antenna = times - 0xA0;
		} else {
			m_lastBeep = new int[] { times, body[1] & 0xFF, body[2] & 0xFF };
		}
		return NONE;
	}

	private byte[] cpuCard(int slot, int command, byte[] body) throws Refused {
		if (command == 0x31) {
			if (slot != 0 || !m_cpuPowered) {
				throw new Refused(ST_NO_CARD);
			}
			byte[] answer = Arrays.copyOf(body, body.length + 2);
			answer[body.length] = (byte) 0x90;
			return answer;
		}
		need(body, 0);
		if (slot != 0) {
			throw new Refused(ST_NO_CARD);
		}
		m_cpuPowered = command == 0x30;
		if (!m_cpuPowered) {
			return NONE;
		}
		byte[] answer = new byte[3 + CPU_ID.length + CPU_ATR.length];
		answer[0] = (byte) slot;
		answer[1] = (byte) CPU_ID.length;
		System.arraycopy(CPU_ID, 0, answer, 2, CPU_ID.length);
		answer[2 + CPU_ID.length] = (byte) CPU_ATR.length;
		System.arraycopy(CPU_ATR, 0, answer, 3 + CPU_ID.length, CPU_ATR.length);
		return answer;
	}

	private byte[] mifare(int command, byte[] body) throws Refused {
		switch (command) {
		case 0x40:
			need(body, 1);
			if (m_halted && body[0] == 0) {
				throw new Refused(ST_NO_CARD);
			}
			deselect();
			m_halted = false;
			m_selected = true;
			return MIFARE_UID.clone();
		case 0x45:
		case 0x4E:
			need(body, 0);
			deselect();
			m_halted = command == 0x45;
			return NONE;
		case 0x5F:
			need(body, 8);
			int block = block(body[1]);
			m_authSector = -1;
			int keyAt = body[0] == 0 ? 0 : 10;
			if (!m_selected || body[0] > 1
					|| !Arrays.equals(m_blocks[block / 4 * 4 + 3], keyAt, keyAt + 6, body, 2, 8)) {
				throw new Refused(ST_AUTH);
			}
			m_authSector = block / 4;
			return NONE;
		case 0x46:
			need(body, 1);
			// Reads return a sector trailer as stored, key A included, whereas a genuine Mifare
			// Classic card always reads key A back as zeros.
			return m_blocks[authorised(body[0])].clone();
		case 0x47:
			need(body, 17);
			// Any authenticated block can be overwritten here, block 0 included, whereas on a
			// genuine Mifare Classic card block 0, which holds the UID, is read-only.
			System.arraycopy(body, 1, m_blocks[authorised(body[0])], 0, 16);
			return NONE;
		case 0x48:
		case 0x49:
			need(body, 5);
			int amount = littleEndian(body, 1);
			m_register = value(authorised(body[0])) + (command == 0x48 ? amount : -amount);
			return NONE;
		case 0x4A:
			need(body, 1);
			m_register = value(authorised(body[0]));
			return NONE;
		case 0x4B:
			need(body, 1);
			int target = authorised(body[0]);
			if (m_register == null) {
				throw new Refused(ST_VALUE);
			}
			byte[] data = m_blocks[target];
			for (int i = 0; i < 4; i++) {
				data[i] = (byte) (m_register >> (8 * i));
				data[4 + i] = (byte) ~data[i];
				data[8 + i] = data[i];
				data[12 + i] = (byte) (i % 2 == 0 ? target : ~target);
			}
			return NONE;
		default:
			throw new Refused(ST_COMMAND);
		}
	}

	private void deselect() {
		m_selected = false;
		m_authSector = -1;
		m_register = null;
	}

	private static int block(byte number) throws Refused {
		int block = number & 0xFF;
		if (block >= MIFARE_BLOCKS) {
			throw new Refused(ST_BLOCK);
		}
		return block;
	}

	private int authorised(byte number) throws Refused {
		int block = block(number);
		if (block / 4 != m_authSector) {
			throw new Refused(ST_AUTH);
		}
		return block;
	}

	private int value(int block) throws Refused {
		byte[] data = m_blocks[block];
		int value = littleEndian(data, 0);
		if (littleEndian(data, 4) != ~value || littleEndian(data, 8) != value) {
			throw new Refused(ST_VALUE);
		}
		return value;
	}

	private static int littleEndian(byte[] data, int offset) {
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private static void need(byte[] body, int length) throws Refused {
		if (body.length != length) {
			throw new Refused(ST_FRAME);
		}
	}

	private static byte bcc(byte[] data, int offset, int length) {
		byte check = 0;
		for (int i = offset; i < offset + length; i++) {
			check ^= data[i];
		}
		return check;
	}

	/** 0x02, length, status, one more byte, the data, check byte, 0x03. */
	private static byte[] reply(int status, byte[] data) {
		int length = data.length + 3;
		byte[] reply = new byte[length + 5];
		reply[0] = 0x02;
		reply[1] = (byte) (length >> 8);
		reply[2] = (byte) length;
		reply[3] = (byte) (status >> 8);
		reply[4] = (byte) status;
		System.arraycopy(data, 0, reply, 6, data.length);
		reply[3 + length] = bcc(reply, 3, length);
		reply[4 + length] = 0x03;
		return reply;
	}

	/** A command the card or reader refuses, with its status. */
	private static final class Refused extends Exception {
		private final int m_status;

		Refused(int status) {
			m_status = status;
		}
	}
}
