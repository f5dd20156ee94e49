/*
 * Unit checks of ATR parsing and SCARD message mapping, built from literal bytes and exceptions,
 * plus one check against the running PC/SC service that connecting to the first, empty reader
 * throws.
 */
package Pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import javax.smartcardio.CardException;

import org.junit.Test;

public class PcscTest {

	/**
	 * Lets byte values above 7F be written as plain ints, each cast to its signed byte.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}

	@Test
	public void cardSelectorFindsTheHistoricalBytesBehindTheInterfaceBytes() {
		CardSelector selector = new CardSelector(new PcscReader());
		// TD1 and TD2 come before the historical bytes 41 01
		assertEquals("ACOS3", selector.getCardNameOnRid(bytes(0x3B, 0x82, 0x80, 0x01, 0x41, 0x01)));
		// 41 01 among the interface bytes is not the card's name
		assertNotEquals("ACOS3", selector.getCardNameOnRid(bytes(0x3B, 0x32, 0x41, 0x01, 0x80, 0x4F)));
	}

	@Test
	public void scardErrorMessageIsASentenceForAKnownCode() {
		// The code name sits in the cause, where getScardErrorMessage looks first; an unknown code
		// comes back as itself.
		CardException noService = new CardException("list() failed", new Exception("SCARD_E_NO_SERVICE"));
		assertEquals("The smart card service is not running.", PcscProvider.getScardErrorMessage(noService));
		CardException unknown = new CardException("failed", new Exception("SCARD_E_UNEXPECTED"));
		assertEquals("SCARD_E_UNEXPECTED", PcscProvider.getScardErrorMessage(unknown));
	}

	@Test
	public void connectToTheEmptyReaderFails() throws CardException {
		PcscReader reader = new PcscReader();
		reader.listTerminals();
		// Index 0 is the reader that holds no card, so CardTerminal.connect throws.
		assertThrows(CardException.class, () -> reader.connect(0, "*"));
	}
}
