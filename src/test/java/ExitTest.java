import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** "Exit game" on the main menu asks first, then ends the MIDlet and saves the options. */
public class ExitTest extends GameHarness {
	@Test
	public void exitEndsTheGameAndSavesTheOptions() throws Exception {
		startToMainMenu();
		// Nothing was switched yet, so no options record exists so far.
		try {
			// With createIfNecessary false, a store that does not exist throws
			// RecordStoreNotFoundException.
			RecordStore.openRecordStore("ropt", false).closeRecordStore();
			fail("ropt before any change");
		} catch (RecordStoreNotFoundException expected) {
		}

		// The last row, reached by wrapping upwards.
		press(UP);
		press(SELECT);
		assertTrue(MainCanvas.dialogOpen);
		assertEquals(MainCanvas.stringTable[16] + "?", MainCanvas.dialogText);
		press(SOFT_LEFT);
		// gameThread null means the run loop has ended; a null canvas means the MIDlet has let go
		// of it.
		waitFor("the end", () -> MainCanvas.gameThread == null);
		assertNull(MainMidlet.canvas);

		// On the way out the options went to "ropt": sound on, as answered at the start.
		byte[] options = readRecord("ropt");
		// 12 bytes, with sound at 0 and vibration at 1, the same order as saveData.
		assertEquals(12, options.length);
		assertEquals(1, options[0]);
		assertEquals(1, options[1]);
	}
}
