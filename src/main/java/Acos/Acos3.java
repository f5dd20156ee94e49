/*
 * Configures an ACOS3 card over a PcscReader. Each public method becomes one proprietary command
 * through sendCommand, so every call either succeeds or throws CardException carrying the card's
 * status word. Apart from the reader, the class keeps no state: where writeRecord lands depends on
 * the card's current selection. For that reason configurePersonalizationFile selects FF 02 itself,
 * while createRecordFile needs the caller to have selected FF 04 first.
 */
package Acos;

import AcsCommon.HelperClass;

import Pcsc.PcscReader;

import java.util.Arrays;

import javax.smartcardio.CardException;

public class Acos3 {

	/**
	 * The reference byte goes into P1 of Submit Code, so the constant chosen decides which of the
	 * card's codes the data is checked against.
	 */
	public enum CODE_TYPE {
		IC(0x07);

		private byte codeReference;

		CODE_TYPE(int codeReference) {
			this.codeReference = (byte) codeReference;
		}
	}

	/**
	 * Each constant holds the two-byte identifier that selectFile sends as command data: FF 02 for
	 * the personalization file and FF 04 for user file management.
	 */
	public enum INTERNAL_FILE {
		PERSONALIZATION_FILE(0xFF, 0x02), USER_FILE_MGMT_FILE(0xFF, 0x04);

		private byte[] fileId;

		INTERNAL_FILE(int high, int low) {
			fileId = new byte[] { (byte) high, (byte) low };
		}
	}

	private PcscReader reader;

	public Acos3(PcscReader reader) {
		this.reader = reader;
	}

	/**
	 * The code bytes go out unchanged as data, so their count becomes Lc; a refused code throws
	 * from sendCommand with the card's status word.
	 */
	public void submitCode(CODE_TYPE codeType, byte[] code) throws CardException {
		sendCommand(0x20, codeType.codeReference, 0x00, code);
	}

	/**
	 * No data is sent, so the APDU is only the header 80 30 00 00 00.
	 */
	public void clearCard() throws CardException {
		sendCommand(0x30, 0x00, 0x00, new byte[0]);
	}

	public void selectFile(INTERNAL_FILE file) throws CardException {
		selectFile(file.fileId);
	}

	/**
	 * The identifier is sent as given, so AA 11 makes 80 A4 00 00 02 AA 11.
	 */
	public void selectFile(byte[] fileId) throws CardException {
		sendCommand(0xA4, 0x00, 0x00, fileId);
	}

	// A reset ends the earlier selection, so FF 02 is selected here before its record 0 is written
	public void configurePersonalizationFile(HelperClass.OptionRegister optionRegister,
			HelperClass.SecurityOptionRegister securityOptionRegister, byte numberOfFiles) throws CardException {
		selectFile(INTERNAL_FILE.PERSONALIZATION_FILE);
		// Record 0 holds the option register, the security option register, the file count and a
		// zero byte, in that order.
		writeRecord((byte) 0x00, new byte[] { optionRegister.getRawValue(), securityOptionRegister.getRawValue(),
				numberOfFiles, 0x00 });
	}

	// Writes the file's record into the selected User File Management File (FF 04)
	public void createRecordFile(byte recordNumber, byte[] fileId, byte numberOfRecords, byte recordLength,
			HelperClass.SecurityAttribute read, HelperClass.SecurityAttribute write, boolean readNeedsSecureMessaging,
			boolean writeNeedsSecureMessaging) throws CardException {
		// Secure messaging on read sets bit 0x80 and on write bit 0x40, so both give C0 and
		// neither gives 00.
		byte accessFlags = (byte) ((readNeedsSecureMessaging ? 0x80 : 0) | (writeNeedsSecureMessaging ? 0x40 : 0));
		// The seven bytes are record length, record count, read and write attributes, the two file
		// ID bytes and the flags; fileId needs at least two bytes or the indexing throws
		// ArrayIndexOutOfBoundsException.
		writeRecord(recordNumber, new byte[] { recordLength, numberOfRecords, read.getRawValue(), write.getRawValue(),
				fileId[0], fileId[1], accessFlags });
	}

	private void writeRecord(byte recordNumber, byte[] data) throws CardException {
		sendCommand(0xD2, recordNumber, 0x00, data);
	}

	// Sends 80 INS P1 P2 Lc data through the reader; any status word but 90 00 throws
	private void sendCommand(int instruction, int p1, int p2, byte[] data) throws CardException {
		// Lc is a single byte, so the data must stay at 255 bytes or fewer for its length to fit.
		byte[] command = new byte[5 + data.length];
		command[0] = (byte) 0x80;
		command[1] = (byte) instruction;
		command[2] = (byte) p1;
		command[3] = (byte) p2;
		command[4] = (byte) data.length;
		System.arraycopy(data, 0, command, 5, data.length);
		byte[] response = reader.sendApduCommand(command);
		// A ResponseAPDU always holds at least the two status bytes, so this range never starts
		// below zero.
		byte[] statusWord = Arrays.copyOfRange(response, response.length - 2, response.length);
		// A refusal such as 63 00 becomes the message "The card answered 63 00".
		if (statusWord[0] != (byte) 0x90 || statusWord[1] != 0x00)
			throw new CardException("The card answered " + HelperClass.byteArrayToString(statusWord, true));
	}
}
