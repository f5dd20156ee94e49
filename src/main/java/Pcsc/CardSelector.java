/*
 * Names the card from its ATR by skipping the interface bytes that T0 and each TD announce, then
 * matching 41 01 at the start of the historical bytes; any other ATR gives "Unknown".
 */
package Pcsc;

public class CardSelector {

	// The ATR is handed to getCardNameOnRid, so the reader is not kept.
	public CardSelector(PcscReader reader) {
	}

	public String getCardNameOnRid(byte[] atr) {
		// T0 and each TDi: the high nibble says which interface bytes follow, bit 8 a further TD
		int historicalCount = atr[1] & 0x0F;
		int position = 1;
		int indicator = atr[1] & 0xFF;
		while (true) {
			// For 3B 82 80 01 41 01, T0 adds TD1 at index 2 and TD1 adds TD2 at index 3. TD2 adds
			// none, so 41 01 is read at indexes 4 and 5.
			position += Integer.bitCount(indicator & 0xF0);
			if ((indicator & 0x80) == 0)
				break;
			indicator = atr[position] & 0xFF;
		}
		// The historical bytes follow the last interface byte
		if (historicalCount >= 2 && atr[position + 1] == 0x41 && atr[position + 2] == 0x01)
			return "ACOS3";
		return "Unknown";
	}
}
