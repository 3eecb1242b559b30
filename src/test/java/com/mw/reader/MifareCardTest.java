package com.mw.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mw.reader.MifareCard.KeyType;
import com.mw.reader.MifareCard.OpenMode;

import org.junit.Test;

public class MifareCardTest extends ReaderTestBase {

	private static final String PARAM = ReaderException.STR_PARAM;
	private static final String UID = "A1523C07";
	private static final byte[] NEW_KEY = { -1, -1, -1, -1, -1, -1 };

	/** Opens the card and authenticates block 4's sector with key A. */
	private MifareCard sectorOne() throws ReaderException {
		MifareCard card = new MifareCard(m_reader);
		card.openCard(OpenMode.STD);
		card.authenticate(KeyType.KEY_A, 4, NEW_KEY);
		return card;
	}

	private static byte[] hex(String text) {
		return Tool.hexStringToBytes(text);
	}

	@Test
	public void openCardFindsTheCardUnlessHalted() throws ReaderException {
		MifareCard card = new MifareCard(m_reader);
		assertEquals(UID, card.openCard(OpenMode.STD));
		card.halt();
		// A halted card is not found by a standard open, but OpenMode.ALL finds it; after another
		// halt, an RF reset lets a standard open find it again.
		assertRefused(ReaderException.STR_MIFARE_OPEN, () -> card.openCard(OpenMode.STD));
		assertEquals(UID, card.openCard(OpenMode.ALL));
		card.halt();
		card.rfReset();
		assertEquals(UID, card.openCard(OpenMode.STD));
	}

	@Test
	public void authenticateChecksTheKey() throws ReaderException {
		MifareCard card = new MifareCard(m_reader);
		card.openCard(OpenMode.STD);
		card.authenticate(KeyType.KEY_A, 4, NEW_KEY);
		card.authenticate(KeyType.KEY_B, 7, "ffffffffffff");
		assertRefused(ReaderException.STR_MIFARE_AUTH, () -> card.authenticate(KeyType.KEY_A, 4, "FFFFFFFFFFFE"));
		assertRefused(PARAM + ReaderException.STR_PARAM_KEY_SIZE, () -> card.authenticate(KeyType.KEY_A, 4, "FFFFFFFFFF"));
		// Twelve digits with a non-hex one are expected to fail as a null key rather than by size.
		assertRefused(PARAM + ReaderException.STR_PARAM_KEY_NULL, () -> card.authenticate(KeyType.KEY_A, 4, "FFFFFFFFFFFX"));
	}

	@Test
	public void writeThenReadGivesTheBlockBack() throws ReaderException {
		MifareCard card = sectorOne();
		byte[] block = hex("00112233445566778899AABBCCDDEEFF");
		card.write(6, block);
		assertArrayEquals(block, card.read(6));
		assertRefused(PARAM + ReaderException.STR_PARAM_BLOCK_LENGTH, () -> card.write(6, new byte[15]));
		// Block 8 lies in sector 2, which was never authenticated, so the card refuses it; 256
		// does not fit a block byte and is expected to fail as a parameter instead.
		assertRefused(ReaderException.STR_MIFARE_READ, () -> card.read(8));
		assertRefused(PARAM + ReaderException.STR_PARAM_BLOCK_OVERFLOW, () -> card.read(256));
	}

	@Test
	public void walletAddsTakesAndMovesValues() throws ReaderException {
		MifareCard card = sectorOne();
		card.initValue(5, 100);
		card.incrementValue(5, 20);
		card.transfer(5);
		// 100 + 20 = 120 = 0x78, stored least significant byte first, then inverted (87FFFFFF),
		// then repeated, then the address 05 and its inverse FA twice; after 120 - 30 = 90 = 0x5A,
		// and restoring block 5 into block 6 keeps 0x5A but the address bytes become 06 F9.
		assertArrayEquals(hex("7800000087FFFFFF7800000005FA05FA"), card.read(5));
		card.decrementValue(5, 30);
		card.transfer(5);
		assertArrayEquals(hex("5A000000A5FFFFFF5A00000005FA05FA"), card.read(5));
		card.restore(5);
		card.transfer(6);
		assertArrayEquals(hex("5A000000A5FFFFFF5A00000006F906F9"), card.read(6));
	}
}
