import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * "Reset rankings" in the options asks first; confirmed, it writes the default tables
 * back and the mode labels of the menus show them.
 */
public class ResetRankingsTest extends GameHarness {
	@Test
	public void resetAsksThenRestoresTheDefaults() throws Exception {
		// The tables are written before the answer, because the game reads them only as it builds
		// the menus.
		startToSoundQuestion();
		// A ranking from an earlier game: the first mode's table ("4200") is led by Ace in 0:01.
		int[] numbers = new int[50];
		String[] names = new String[20];
		for (int i = 0; i < 10; i++) {
			// Times in ms, stored negated so a larger number is better: 0:01 is -1000, 0:10 is
			// -10000.
			numbers[i] = -1000 * (i + 1);
			numbers[10 + i] = i + 1;
			names[i] = "Ace";
			names[10 + i] = "";
		}
		writeTable("4200", numbers, names);
		answerToMainMenu();
		String defaultName = MainCanvas.stringTable[37];
		assertEquals("Ace", MainCanvas.modeBestNames[0]);
		assertEquals(-1000, MainCanvas.modeBestTimes[0]);
		// The other tables did not exist: they were made with the default name, not null.
		assertEquals(defaultName, MainCanvas.modeBestNames[1]);

		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(SELECT);
		waitFor("the options", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 1);
		// UP wraps from sound, the first row, to reset rankings, the last.
		press(UP);
		press(SELECT);
		assertTrue(MainCanvas.dialogOpen);
		assertEquals(MainCanvas.stringTable[17] + "?", MainCanvas.dialogText);
		// No keeps the table.
		press(SOFT_RIGHT);
		assertFalse(MainCanvas.dialogOpen);
		assertEquals("Ace", MainCanvas.modeBestNames[0]);
		assertEquals(1, MainCanvas.menuIds[MainCanvas.menuDepth]);

		// Select asks again, and this time the left soft key says yes.
		press(SELECT);
		press(SOFT_LEFT);
		assertFalse(MainCanvas.dialogOpen);
		for (int mode = 0; mode < 5; mode++) {
			assertEquals(defaultName, MainCanvas.modeBestNames[mode]);
			assertEquals(MainCanvas.modeBestTimes[1], MainCanvas.modeBestTimes[mode]);
		}
		// The defaults start at 6:00 (-360000), which is below Ace's -1000.
		assertTrue(MainCanvas.modeBestTimes[0] < -1000);
		DataInputStream table = readTable("4200");
		assertEquals(MainCanvas.modeBestTimes[0], table.readInt());
		// Skips the other 49 ints, 196 bytes, to reach the first name.
		table.skipBytes(49 * 4);
		assertEquals(defaultName, table.readUTF());
	}

	static void writeTable(String name, int[] numbers, String[] names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int n : numbers)
			out.writeInt(n);
		for (String s : names)
			out.writeUTF(s);
		writeRecord(name, bytes.toByteArray());
	}
}
