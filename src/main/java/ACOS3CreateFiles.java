/*
 * Provides a Swing window that takes an ACOS3 smart card through a fixed setup. It lists PC/SC
 * readers, connects to one and checks from the ATR that the card is ACOS3. It then clears the
 * card, configures its personalization file, creates three record files and selects each of them.
 * A single PcscReader is shared by the Acos3 command helper and the CardSelector, so every command
 * goes over whichever connection the Connect button opened. Buttons unlock in stages: Initialize,
 * then Connect, then Create Files and Reset.
 */
import Acos.Acos3;

import AcsCommon.HelperClass;

import Pcsc.CardSelector;
import Pcsc.PcscProvider;
import Pcsc.PcscReader;
import Pcsc.ReaderEvent;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.smartcardio.CardException;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Registers itself with the reader's event handler, so onSendCommand and onReceiveCommand echo
 * every APDU into the log between the step labels.
 */
public class ACOS3CreateFiles extends JFrame implements ReaderEvent.TransmitApduHandler {

	/*
	 * Define UI components
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * main makes this frame visible rather than the instance itself, so all components are added
	 * here.
	 */
	private JFrame frame;
	private JTextArea textArea;
	private JComboBox<String> comboBoxReader;
	private JButton btnInitialize;
	private JButton btnConnect;
	private JButton btnCreateFiles;
	private JButton buttonClear;
	private JButton buttonReset;
	private JButton buttonQuit;

	/**
	 * Define and initialize PC/SC reader
	 */
	private PcscReader readerControl = new PcscReader();

	/**
	 * Define and initialize ACOS3
	 */
	private Acos3 acos3 = new Acos3(readerControl);

	/**
	 * Reads the ATR of the shared reader's current connection, so it only gives a useful answer
	 * after connect succeeds.
	 */
	private CardSelector cardSelector = new CardSelector(readerControl);

    // Default ISSUER
    private byte[] issuerCode = new byte[] { 0x41, 0x43, 0x4F, 0x53, 0x54, 0x45, 0x53, 0x54 };

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event dispatch thread; an exception during
		// construction is only printed, and no window appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ACOS3CreateFiles window = new ACOS3CreateFiles();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Constructor
	 */
	public ACOS3CreateFiles() {
		// The handler is set and this listener added before any command can be sent, so every APDU
		// is logged.
		readerControl.setEventHandler(new ReaderEvent());
		readerControl.getEventHandler().addEventListener(this);
		initialize();
		// Must run after initialize because it touches the components that initialize creates; it
		// also disables Create Files, overriding the enabled state set there.
		resetControls();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Main frame
		frame = new JFrame();
		frame.setBounds(100, 100, 624, 416);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, every component below is placed by its absolute bounds.
		frame.getContentPane().setLayout(null);

		// Scroll Pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(164, 70, 434, 296);
		frame.getContentPane().add(scrollPane);

		// Text Area
		textArea = new JTextArea();
		scrollPane.setViewportView(textArea);

		// Reader dropdown list
		comboBoxReader = new JComboBox<String>();
		comboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		comboBoxReader.setEnabled(false);
		comboBoxReader.setBounds(164, 9, 434, 20);
		frame.getContentPane().add(comboBoxReader);

		// Label: Select reader
		JLabel selectReaderLabel = new JLabel("Select Reader");
		selectReaderLabel.setFont(new Font("Verdana", Font.PLAIN, 12));
		selectReaderLabel.setBounds(10, 11, 87, 16);
		frame.getContentPane().add(selectReaderLabel);

		// Label: APDU Logs
		JLabel apduLogsLabel = new JLabel("APDU Logs:");
		apduLogsLabel.setFont(new Font("Verdana", Font.PLAIN, 12));
		apduLogsLabel.setBounds(164, 43, 87, 16);
		frame.getContentPane().add(apduLogsLabel);

		// Button: Initialize
		btnInitialize = new JButton("Initialize");
		btnInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitialize.setEnabled(true);
		btnInitialize.setBounds(10, 70, 144, 25);
		frame.getContentPane().add(btnInitialize);

		// Button: Connect
		btnConnect = new JButton("Connect");
		btnConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnConnect.setEnabled(false);
		btnConnect.setBounds(10, 106, 144, 25);
		frame.getContentPane().add(btnConnect);

		// Button: Create Files
		btnCreateFiles = new JButton("Create Files");
		btnCreateFiles.setFont(new Font("Verdana", Font.PLAIN, 12));
		// resetControls runs right after and disables this again, so it becomes usable only after
		// a supported card connects.
		btnCreateFiles.setEnabled(true);
		btnCreateFiles.setBounds(10, 142, 144, 25);
		frame.getContentPane().add(btnCreateFiles);

		// Button: Clear
		buttonClear = new JButton("Clear");
		buttonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonClear.setBounds(10, 269, 144, 25);
		frame.getContentPane().add(buttonClear);

		// Button: Reset
		buttonReset = new JButton("Reset");
		buttonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonReset.setEnabled(false);
		buttonReset.setBounds(10, 305, 144, 25);
		frame.getContentPane().add(buttonReset);

		// Button: Quit
		buttonQuit = new JButton("Quit");
		buttonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonQuit.setBounds(10, 341, 144, 25);
		frame.getContentPane().add(buttonQuit);

		/*
		 * Initialize Button Click
		 */

		btnInitialize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboBoxReader.setEnabled(true);
				// Clearing first keeps repeated presses from adding duplicate reader names.
				comboBoxReader.removeAllItems();
				try {
					String[] listReader = readerControl.listTerminals();
					for (int i = 0; i < listReader.length; i++) {
						comboBoxReader.addItem(listReader[i]);
					}
					// With a single reader, the first added item stays selected; with two or more,
					// index 1 is chosen instead.
					if (listReader.length > 1)
						comboBoxReader.setSelectedIndex(1); // Preselect the second reader
					btnConnect.setEnabled(true);
				} catch (CardException ce) {
					// A CardException is turned into PC/SC error text; any other exception reports
					// its own message.
					displayErrorMessage(PcscProvider.getScardErrorMessage(ce));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		/*
		 * Connect Button Click
		 */

		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Drops any earlier connection so a second press reconnects to the currently
					// selected reader.
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}
					// Establish connection with the card
					readerControl.connect(comboBoxReader.getSelectedIndex(), "*");
					displayMessage("\r\nSuccessfully connected to " + comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()));
					// Detect which type of card is inserted
					if ("ACOS3".equals(cardSelector.getCardNameOnRid(readerControl.getAtr()))) {
						// Only an ACOS3 match locks the reader choice and unlocks Create Files;
						// otherwise the buttons stay as they were, so the user can pick another
						// reader.
						displayMessage("\r\nChip Type: " + "ACOS3");
						btnInitialize.setEnabled(false);
						btnConnect.setEnabled(false);
						buttonReset.setEnabled(true);
						comboBoxReader.setEnabled(false);
						btnCreateFiles.setEnabled(true);
					} else {
						displayErrorMessage("Card not supported. Please use ACOS3 card.\r\n");
					}
				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});

		/*
		 * Create Files Button Click
		 */

		btnCreateFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Submit code (IC)
					displayMessage("\nSubmit Code - IC");
					// The issuer code is submitted before the clear and submitted again after it,
					// before the next command in the sequence.
					acos3.submitCode(Acos3.CODE_TYPE.IC, issuerCode);
					// Clear card
					displayMessage("\nClear Card");
					acos3.clearCard();
					// Submit code (IC) again
					displayMessage("\nSubmit Code - IC");
					acos3.submitCode(Acos3.CODE_TYPE.IC, issuerCode);
					// Select Personalization File
					displayMessage("\nSelect File");
					acos3.selectFile(Acos3.INTERNAL_FILE.PERSONALIZATION_FILE);
					// Reset card
					// Disconnect the card
					readerControl.disconnect();
					// Connect the card
					readerControl.connect(comboBoxReader.getSelectedIndex(), "*");

					// The disconnect and connect above reopen the same selected reader; the code
					// is then submitted again on the new connection.
					displayMessage("Card reset is successful\n");
					// Submit code (IC)
					displayMessage("\nSubmit Code - IC");
					acos3.submitCode(Acos3.CODE_TYPE.IC, issuerCode);

					// Personalization File Configuration Information
					HelperClass.OptionRegister optionRegister = new HelperClass.OptionRegister(false);
					HelperClass.SecurityOptionRegister securityOptionRegister = new HelperClass.SecurityOptionRegister(false);
					acos3.configurePersonalizationFile(optionRegister, securityOptionRegister, (byte) 0x03);

					// Select User File Management File
					displayMessage("\nSelect File");
					// Selects the management file and then submits the code again, right before
					// the record files are created.
					acos3.selectFile(Acos3.INTERNAL_FILE.USER_FILE_MGMT_FILE);

					// Submit code (IC)
					displayMessage("\nSubmit Code - IC");
					acos3.submitCode(Acos3.CODE_TYPE.IC, issuerCode);

					// Security Attributes
					HelperClass.SecurityAttribute readAttribute = new HelperClass.SecurityAttribute(false);
					HelperClass.SecurityAttribute writeAttribute = new HelperClass.SecurityAttribute(false);

					// Create Record Type File
					displayMessage("\nWrite Record");
					// Each call gets its own first argument (0, 1, 2) and its own two-byte file
					// ID, and all three reuse the same read and write attribute objects.
					acos3.createRecordFile((byte) 0x00, new byte[] { (byte) 0xAA, (byte) 0x11 }, (byte) 0x03, (byte) 0x05,
							readAttribute, writeAttribute, false, false);

					displayMessage("\nWrite Record");
					acos3.createRecordFile((byte) 0x01, new byte[] { (byte) 0xBB, (byte) 0x22 }, (byte) 0x02, (byte) 0x0A,
							readAttribute, writeAttribute, false, false);

					displayMessage("\nWrite Record");
					acos3.createRecordFile((byte) 0x02, new byte[] { (byte) 0xCC, (byte) 0x33 }, (byte) 0x04, (byte) 0x06,
							readAttribute, writeAttribute, false, false);

					// Select File
					displayMessage("\nSelect File - AA 11");
					// The three IDs passed here match the ones just created, so the log shows the
					// card's reply to selecting each one. A failure at any step jumps to the catch
					// and skips the rest.
					acos3.selectFile(new byte[] { (byte) 0xAA, (byte) 0x11 });

					displayMessage("\nSelect File - BB 22");
					acos3.selectFile(new byte[] { (byte) 0xBB, (byte) 0x22 });

					displayMessage("\nSelect File - CC 33");
					acos3.selectFile(new byte[] { (byte) 0xCC, (byte) 0x33 });
				} catch (Exception e) {
					// Steps already sent are not undone; the log shows how far the sequence got.
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});

		/*
		 * Clear Button Click
		 */

		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Only clears the log; the connection and button states are unchanged.
				textArea.setText("");
			}
		});

		/*
		 * Reset Button Click
		 */

		buttonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Disconnects first so the reader is released; resetControls then returns the
					// buttons to the first stage.
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}
					resetControls();
				} catch (CardException ce) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ce));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});

		/*
		 * Quit Button Click
		 */

		buttonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (readerControl.isConnectionActive()) {
						readerControl.disconnect();
					}
					// An error while disconnecting skips dispose and shows the error instead,
					// leaving the window open.
					System.gc();
					frame.dispose();
				} catch (CardException ce) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ce));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});
	}

	/*
	 * Resets the display to default
	 */
	void resetControls() {
		// Clears the log before writing the ready line, so only that line remains.
		textArea.setText("");
		btnInitialize.setEnabled(true);
		btnConnect.setEnabled(false);
		btnCreateFiles.setEnabled(false);
		buttonReset.setEnabled(false);
		comboBoxReader.removeAllItems();
		comboBoxReader.setEnabled(false);
		displayMessage("Program Ready");
	}

	/*
	 * Display message to the TextArea
	 * @param s
	 */
	void displayMessage(String s) {
		// Every entry ends with CR LF, so callers that add a leading line break get a blank line
		// between steps.
		textArea.append(s + "\r\n");
	}

	/*
	 * Display error message (pop up and message area)
	 * @param s
	 */
	void displayErrorMessage(String s) {
		// The dialog is modal, so the caller waits until it is dismissed, and only then is the
		// same text appended to the log.
		JOptionPane.showMessageDialog(null, s, "Failed", JOptionPane.ERROR_MESSAGE);
		displayMessage(s);
	}

	/*
	 * Get APDU command send to card
	 */
	public void onSendCommand(ReaderEvent.TransmitApduEventArg arg) {
		// Called by the reader's event handler for each outgoing APDU while an Acos3 call runs; <<
		// marks the direction.
		displayMessage("<< " + arg.getAsString(true));
	}

	/*
	 * Get APDU response from card
	 */
	public void onReceiveCommand(ReaderEvent.TransmitApduEventArg arg) {
		// >> marks the response that came back from the card for the preceding command.
		displayMessage(">> " + arg.getAsString(true));
	}
}
