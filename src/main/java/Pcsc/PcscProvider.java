/*
 * Turns a PC/SC failure into a sentence for the user, keyed on its SCARD code name; any other code
 * is returned unchanged.
 */
package Pcsc;

import javax.smartcardio.CardException;

public class PcscProvider {

	// The JDK's PC/SC exceptions carry the SCARD code name as their cause's message
	public static String getScardErrorMessage(CardException ce) {
		// Without a cause, the exception's own message is matched; a null message would make the
		// string switch throw NullPointerException.
		String code = ce.getCause() != null ? ce.getCause().getMessage() : ce.getMessage();
		switch (code) {
		case "SCARD_E_NO_SERVICE":
			return "The smart card service is not running.";
		case "SCARD_E_NO_READERS_AVAILABLE":
			return "No smart card reader is available.";
		case "SCARD_E_NO_SMARTCARD":
		case "SCARD_W_REMOVED_CARD":
			return "No card is in the reader.";
		case "SCARD_E_SHARING_VIOLATION":
			return "The card is in use by another program.";
		default:
			return code;
		}
	}
}
