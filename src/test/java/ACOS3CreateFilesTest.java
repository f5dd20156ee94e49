/*
 * Drives the ACOS3CreateFiles window through its buttons on the Swing event thread, then checks
 * the log text, the reader list and which buttons are enabled. The window's private fields are
 * read by reflection through field, so renaming one of them breaks these tests only at run time.
 * Each test opens a fresh window and disposes it afterwards, disconnecting any card first so the
 * next test starts unconnected.
 */
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Pcsc.PcscReader;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Presses the window's buttons against the card stand-in in reader "Virtual PCD 00 01".
// An error dialog is modal and blocks the press, so the timeout fails the test.
public class ACOS3CreateFilesTest {

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private ACOS3CreateFiles window;

	@Before
	public void open() throws Exception {
		// The window is built on the event thread as Swing requires; invokeAndWait returns only
		// once the field has been assigned.
		SwingUtilities.invokeAndWait(() -> window = new ACOS3CreateFiles());
		JFrame frame = field("frame");
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
	}

	@After
	public void close() throws Exception {
		PcscReader reader = field("readerControl");
		// Tests that never connect leave no card, so disconnect is called only when one is held.
		if (reader.isConnectionActive())
			reader.disconnect();
		JFrame frame = field("frame");
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = ACOS3CreateFiles.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	private void press(String button) throws Exception {
		AbstractButton pressed = field(button);
		// doClick on a disabled button fires no action, so this assertion turns a silent no-op
		// into a failure.
		assertTrue(button + " is enabled", pressed.isEnabled());
		// doClick runs the button's action listeners on the event thread, and invokeAndWait waits
		// for them to return.
		SwingUtilities.invokeAndWait(pressed::doClick);
	}

	private String log() throws Exception {
		return this.<JTextArea>field("textArea").getText();
	}

	@Test
	public void startShowsProgramReady() throws Exception {
		assertEquals("Program Ready\r\n", log());
	}

	@Test
	public void initializeListsBothReadersWithTheSecondSelected() throws Exception {
		press("btnInitialize");
		JComboBox<String> readers = field("comboBoxReader");
		assertEquals(2, readers.getItemCount());
		assertEquals("Virtual PCD 00 00", readers.getItemAt(0));
		assertEquals("Virtual PCD 00 01", readers.getSelectedItem());
		assertTrue(this.<AbstractButton>field("btnConnect").isEnabled());
	}

	@Test
	public void connectFindsTheAcos3Card() throws Exception {
		press("btnInitialize");
		press("btnConnect");
		// With the ATR 3B BE 11 00 00 41 01 ..., T0 = BE adds TA1, TB1 and TD1, and TD1 = 00 adds
		// nothing. So 41 01 comes next, at indexes 5 and 6, and the chip type is ACOS3.
		assertThat(log(), endsWith("Successfully connected to Virtual PCD 00 01\r\n\r\nChip Type: ACOS3\r\n"));
		assertTrue(this.<AbstractButton>field("btnCreateFiles").isEnabled());
	}

	@Test
	public void createFilesLeavesTheThreeFilesSelectable() throws Exception {
		press("btnInitialize");
		press("btnConnect");
		press("btnCreateFiles");
		// The second run starts from the files the first one made
		press("btnCreateFiles");
		// Only the tail is compared: the user files AA 11, BB 22 and CC 33 each select with 90 00.
		// Sent lines start with <<, received lines with >>, and each step's title follows a bare
		// \n.
		assertThat(log(), endsWith("<< 80 A4 00 00 02 AA 11\r\n>> 90 00\r\n\nSelect File - BB 22\r\n"
				+ "<< 80 A4 00 00 02 BB 22\r\n>> 90 00\r\n\nSelect File - CC 33\r\n"
				+ "<< 80 A4 00 00 02 CC 33\r\n>> 90 00\r\n"));
	}

	@Test
	public void clearEmptiesTheLog() throws Exception {
		// Clear needs no connection, so the button is already enabled at start.
		press("buttonClear");
		assertEquals("", log());
	}

	@Test
	public void resetDisconnectsAndRestoresTheControls() throws Exception {
		press("btnInitialize");
		press("btnConnect");
		press("buttonReset");
		// After reset, the log holds only the start message, the reader list is empty and only the
		// first step can be pressed again.
		assertFalse(this.<PcscReader>field("readerControl").isConnectionActive());
		assertEquals("Program Ready\r\n", log());
		assertEquals(0, this.<JComboBox<String>>field("comboBoxReader").getItemCount());
		assertTrue(this.<AbstractButton>field("btnInitialize").isEnabled());
		assertFalse(this.<AbstractButton>field("btnCreateFiles").isEnabled());
	}

	@Test
	public void quitDisconnectsAndClosesTheWindow() throws Exception {
		press("btnInitialize");
		press("btnConnect");
		press("buttonQuit");
		assertFalse(this.<PcscReader>field("readerControl").isConnectionActive());
		// A disposed frame is no longer displayable, which is how the closing is seen.
		assertFalse(this.<JFrame>field("frame").isDisplayable());
	}
}
