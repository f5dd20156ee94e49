/*
 * Shared helpers: hex text of byte arrays for logs and error messages, and register values that
 * are either all flags set (FF) or all clear (00).
 */
package AcsCommon;

public class HelperClass {

	// Upper-case hex of the bytes, separated by spaces when asked
	public static String byteArrayToString(byte[] data, boolean spaceInBetween) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			// The space is added before every byte but the first, so there is no trailing blank;
			// an empty array gives an empty string.
			if (spaceInBetween && text.length() > 0)
				text.append(' ');
			// %X prints a negative byte as its unsigned value, so (byte) 0x90 shows as 90, not a
			// negative number.
			text.append(String.format("%02X", b));
		}
		return text.toString();
	}

	// A card register or attribute with all its flags set or all clear
	public static class Register {
		private boolean allSet;

		Register(boolean allSet) {
			this.allSet = allSet;
		}

		// The byte the card stores
		public byte getRawValue() {
			return allSet ? (byte) 0xFF : 0x00;
		}
	}

	public static class OptionRegister extends Register {
		public OptionRegister(boolean allSet) {
			super(allSet);
		}
	}

	public static class SecurityOptionRegister extends Register {
		public SecurityOptionRegister(boolean allSet) {
			super(allSet);
		}
	}

	public static class SecurityAttribute extends Register {
		public SecurityAttribute(boolean allSet) {
			super(allSet);
		}
	}
}
