/*
 * PcscReader calls sendCommandData and receiveCommandData, which only package Pcsc can see. Each
 * listener gets its own event object wrapping the same byte array, in the order the listeners were
 * added.
 */
package Pcsc;

import AcsCommon.HelperClass;

import java.util.ArrayList;
import java.util.List;

// Tells its listeners of each command sent to the card and each response received.
public class ReaderEvent {

	public interface TransmitApduHandler {
		void onSendCommand(TransmitApduEventArg arg);

		void onReceiveCommand(TransmitApduEventArg arg);
	}

	public static class TransmitApduEventArg {
		private byte[] data;

		TransmitApduEventArg(byte[] data) {
			this.data = data;
		}

		/**
		 * Goes through byteArrayToString, so getAsString(true) gives text such as 80 A4 00 00 02
		 * AA 11.
		 */
		public String getAsString(boolean spaceInBetween) {
			return HelperClass.byteArrayToString(data, spaceInBetween);
		}
	}

	private List<TransmitApduHandler> listeners = new ArrayList<TransmitApduHandler>();

	public void addEventListener(TransmitApduHandler listener) {
		listeners.add(listener);
	}

	void sendCommandData(byte[] command) {
		for (TransmitApduHandler listener : listeners)
			listener.onSendCommand(new TransmitApduEventArg(command));
	}

	void receiveCommandData(byte[] response) {
		for (TransmitApduHandler listener : listeners)
			listener.onReceiveCommand(new TransmitApduEventArg(response));
	}
}
