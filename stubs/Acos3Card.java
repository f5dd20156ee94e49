// Stands in for an ACOS3 card in the virtual reader of vsmartcard-vpcd, which pcscd loads.
// Run: java stubs/Acos3Card.java [port], default 35964, the reader "Virtual PCD 00 01".
// vpcd's messages are a 2-byte big-endian length and the bytes: one byte is a control
// (0 power off, 1 power on, 2 reset, 4 ATR request), more is a command APDU.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class Acos3Card {

	static final byte[] ATR = bytes(0x3B, 0xBE, 0x11, 0x00, 0x00, 0x41, 0x01, 0x38, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x01, 0x90, 0x00);
	static final byte[] ISSUER_CODE = "ACOSTEST".getBytes();
	static final int PERSONALIZATION_FILE = 0xFF02, USER_FILE_MGMT_FILE = 0xFF04;

	byte[] personalization = new byte[4]; // FF 02 record 0; byte 2 is N_OF_FILE
	Map<Integer, byte[]> userFileRecords = new TreeMap<>(); // FF 04 records by number
	boolean issuerCodeSubmitted;
	int selectedFile = -1;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 35964;
		Acos3Card card = new Acos3Card();
		while (true) { // retries while pcscd starts, and when it restarts
			try (Socket socket = new Socket("127.0.0.1", port)) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					byte[] message = new byte[in.readUnsignedShort()];
					in.readFully(message);
					byte[] answer = card.answer(message);
					if (answer != null) {
						out.writeShort(answer.length);
						out.write(answer);
						out.flush();
					}
				}
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
	}

	byte[] answer(byte[] message) {
		if (message.length == 1) {
			if (message[0] == 4) {
				System.out.println("ATR sent");
				return ATR;
			}
			issuerCodeSubmitted = false; // power off, power on, reset
			selectedFile = -1;
			return null;
		}
		byte[] data = Arrays.copyOfRange(message, Math.min(5, message.length), message.length);
		switch (message[1] & 0xFF) {
		case 0x20: // Submit Code
			issuerCodeSubmitted = message[2] == 0x07 && Arrays.equals(data, ISSUER_CODE);
			return issuerCodeSubmitted ? bytes(0x90, 0x00) : bytes(0x63, 0x00);
		case 0x30: // Clear Card
			if (!issuerCodeSubmitted)
				return bytes(0x69, 0x82);
			personalization = new byte[4];
			userFileRecords.clear();
			return bytes(0x90, 0x00);
		case 0xA4: // Select File
			int fileId = fileId(data, 0);
			if (fileId != PERSONALIZATION_FILE && fileId != USER_FILE_MGMT_FILE
					&& userFileRecords.values().stream().noneMatch(r -> fileId(r, 4) == fileId))
				return bytes(0x6A, 0x82);
			selectedFile = fileId;
			return bytes(0x90, 0x00);
		case 0xD2: // Write Record
			int record = message[2] & 0xFF;
			if (selectedFile != PERSONALIZATION_FILE && selectedFile != USER_FILE_MGMT_FILE)
				return bytes(0x69, 0x85);
			if (!issuerCodeSubmitted)
				return bytes(0x69, 0x82);
			if (record >= (selectedFile == PERSONALIZATION_FILE ? 1 : personalization[2] & 0xFF))
				return bytes(0x6A, 0x83);
			if (selectedFile == PERSONALIZATION_FILE)
				personalization = data;
			else
				userFileRecords.put(record, data);
			return bytes(0x90, 0x00);
		// Every instruction not handled above, Read Record among them, gets 6D 00 in this stub,
		// whereas an ACOS3 card carries Read Record out.
		default:
			return bytes(0x6D, 0x00);
		}
	}

	static int fileId(byte[] data, int offset) {
		return data.length < offset + 2 ? -1 : (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
	}

	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}
}
