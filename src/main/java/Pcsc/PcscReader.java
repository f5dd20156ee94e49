/*
 * Wraps one PC/SC card connection, and its calls must come in order. listTerminals fetches the
 * readers and keeps the list, connect opens a card in one of them by index, and sendApduCommand
 * transmits over the basic channel. The ReaderEvent reports both directions of every command, so
 * setEventHandler must be called before any command is sent.
 */
package Pcsc;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

public class PcscReader {

	private ReaderEvent eventHandler;
	// The readers of the last listing, in its order
	private List<CardTerminal> terminals;
	/**
	 * Null when no card is connected; isConnectionActive tests exactly this.
	 */
	private Card card;

	public void setEventHandler(ReaderEvent eventHandler) {
		this.eventHandler = eventHandler;
	}

	public ReaderEvent getEventHandler() {
		return eventHandler;
	}

	public String[] listTerminals() throws CardException {
		// getDefault() keeps for good a factory without readers when PC/SC was down at its first
		// use, so the PC/SC factory is asked for anew and its failure handed on with the SCARD code
		TerminalFactory factory;
		try {
			factory = TerminalFactory.getInstance("PC/SC", null);
		} catch (NoSuchAlgorithmException e) {
			throw new CardException("PC/SC is not available", e.getCause());
		}
		terminals = factory.terminals().list();
		String[] names = new String[terminals.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = terminals.get(i).getName();
		return names;
	}

	public void connect(int index, String protocol) throws CardException {
		// The index counts in the order listTerminals returned the names. The protocol goes to
		// CardTerminal.connect, where "*" accepts any protocol.
		card = terminals.get(index).connect(protocol);
	}

	// Disconnects with a card reset
	public void disconnect() throws CardException {
		card.disconnect(true);
		// Clearing the field is what makes isConnectionActive report the connection as closed.
		card = null;
	}

	public boolean isConnectionActive() {
		return card != null;
	}

	public byte[] getAtr() {
		return card.getATR().getBytes();
	}

	// Sends the command and returns the whole response, data and status word
	public byte[] sendApduCommand(byte[] command) throws CardException {
		// Listeners see the command before transmit runs and the response only after it returns,
		// so a failing transmit is logged as sent with no answer.
		eventHandler.sendCommandData(command);
		byte[] response = card.getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
		eventHandler.receiveCommandData(response);
		return response;
	}
}
