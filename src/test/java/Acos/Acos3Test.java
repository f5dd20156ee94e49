/*
 * Against the card in reader index 1, checks that Acos3 turns a refused command into a
 * CardException naming the status word. connect must come after listTerminals, and an event
 * handler is set because sendApduCommand calls it.
 */
package Acos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import Pcsc.PcscReader;
import Pcsc.ReaderEvent;

import javax.smartcardio.CardException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Commands the card stand-in in reader "Virtual PCD 00 01" refuses
public class Acos3Test {

	private PcscReader reader = new PcscReader();
	private Acos3 acos3 = new Acos3(reader);

	@Before
	public void connect() throws CardException {
		reader.setEventHandler(new ReaderEvent());
		reader.listTerminals();
		reader.connect(1, "*");
	}

	@After
	public void disconnect() throws CardException {
		reader.disconnect();
	}

	@Test
	public void refusedCommandsThrowWithTheirStatusWord() {
		CardException wrongCode = assertThrows(CardException.class,
				() -> acos3.submitCode(Acos3.CODE_TYPE.IC, "ACOSTESX".getBytes()));
		// The status word is copied into the message by sendCommand, so a wrong IC shows 63 00 and
		// an undefined file ID shows 6A 82.
		assertEquals("The card answered 63 00", wrongCode.getMessage());
		CardException undefinedFile = assertThrows(CardException.class,
				() -> acos3.selectFile(new byte[] { (byte) 0xEE, (byte) 0x99 }));
		assertEquals("The card answered 6A 82", undefinedFile.getMessage());
	}
}
