import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Time attack, one job a step, each going on from the one before in the same game: a finished
 * chapter opens its time attack mode; a run finds every object against a clock that counts up; a
 * top-ten time asks for a name and lands, highlighted, on the mode's rankings tab; the tabs; a
 * slow time is not saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeAttackTest extends StoryHarness {
	/**
	 * Later steps start where this one leaves the game, so NAME_ASCENDING order and the letter
	 * prefixes must stay.
	 */
	@Test
	public void a_finishedChaptersOpenTheirModes() throws Exception {
		startToSoundQuestion();
		// A player who has rated the ten stages of chapters 1 and 2.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 25 bytes: 1 for each of the first ten stages, 0 for the rest, then the name.
		for (int i = 0; i < 25; i++)
			out.writeByte(i < 10 ? 1 : 0);
		out.writeUTF(MainCanvas.stringTable[40]);
		writeRecord("ts", bytes.toByteArray());
		answerToMainMenu();
		// Down moves from Story to the time attack row.
		press(DOWN);
		openModes();
		// Two finished chapters open two modes: the first two entries read 0 and the third reads
		// 1.
		assertEquals(0, locked(22));
		assertEquals(0, locked(23));
		assertEquals(1, locked(24));
	}

	@Test
	public void b_aRunFindsEveryObjectAndOkKeepsTheDefaultName() throws Exception {
		// Down picks mode 2.
		press(DOWN);
		playStage();
		int time = MainCanvas.levelTime;
		// Finds go on until the run leaves play.
		while (MainCanvas.gameState == 2)
			findTarget();
		assertTrue("the clock counts up", MainCanvas.levelTime > time + 10000);
		assertEquals(MainCanvas.targetCount, MainCanvas.clearedCount);
		waitFor("the result", () -> MainCanvas.gameState == 3);
		// The first run takes rank 0.
		assertEquals(0, MainCanvas.rank);
		press(SELECT);
		waitFor("the name", () -> MainCanvas.inputMode);
		// The left soft key accepts the name as shown.
		press(SOFT_LEFT);
		waitFor("the rankings", () -> !MainCanvas.inputMode && MainCanvas.menuIds[MainCanvas.menuDepth] == 5);
		// Mode 2's tab, its first row the new one, with the default name; it is saved.
		assertEquals(1, MainCanvas.menuSelection);
		// saveData[5] reads 1 here and 0 once Back is pressed in the next step.
		assertEquals(1, MainCanvas.saveData[5]);
		assertEquals(0, MainCanvas.rank);
		assertEquals(MainCanvas.stringTable[37], MainCanvas.modeBestNames[1]);
		// The table's first int is the best time, negated.
		assertEquals(-MainCanvas.levelTime, readTable("4201").readInt());
	}

	@Test
	public void c_rankingTabsScrollAndBackForgetsTheTab() {
		press(RIGHT);
		assertEquals(2, MainCanvas.menuSelection);
		press(LEFT);
		press(LEFT);
		// Three lefts from tab 2 end on 0: the tabs stop at the first rather than wrapping.
		press(LEFT);
		assertEquals(0, MainCanvas.menuSelection);
		press(DOWN);
		// Down scrolls one line, and up scrolls it back.
		assertEquals(1, MainCanvas.scrollLine);
		press(UP);
		assertEquals(0, MainCanvas.scrollLine);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> MainCanvas.menuDepth == 0);
		assertEquals(0, MainCanvas.saveData[5]);
		// Back lands on row 2, one below time attack, hence the up in the next step.
		assertEquals(2, MainCanvas.cursor);
	}

	@Test
	public void d_aTypedNameGoesAboveASlowerTime() throws Exception {
		press(UP);
		openModes();
		// Down picks mode 2 again.
		press(DOWN);
		playStage();
		// The clock at 0:05, with one object left to find.
		MainCanvas.levelTime = 5000;
		MainCanvas.clearedCount = MainCanvas.targetCount - 1;
		findTarget();
		waitFor("the result", () -> MainCanvas.gameState == 3);
		press(SELECT);
		waitFor("the name", () -> MainCanvas.inputMode);
		// The last name comes back: delete it, then 2 2 is B, 6 is M, delete takes the M and 3
		// is D.
		while (MainCanvas.inputText.length() > 0)
			press(SOFT_RIGHT);
		press('2');
		press('2');
		// The pause lets the tapped B settle before the next key.
		pause(1100);
		press('6');
		assertEquals("BM", MainCanvas.inputText);
		press(SOFT_RIGHT);
		press('3');
		press(SOFT_LEFT);
		waitFor("the rankings", () -> !MainCanvas.inputMode && MainCanvas.menuIds[MainCanvas.menuDepth] == 5);
		// The faster time takes rank 0 and pushes the default name to second.
		assertEquals(0, MainCanvas.rank);
		DataInputStream table = readTable("4201");
		assertEquals(-MainCanvas.levelTime, table.readInt());
		// After the first int, 49 more (196 bytes) come before the names, which follow in rank
		// order.
		table.skipBytes(49 * 4);
		assertEquals("BD", table.readUTF());
		assertEquals(MainCanvas.stringTable[37], table.readUTF());
	}

	@Test
	public void e_aTimeOutOfTheTopTenIsNotSaved() throws Exception {
		// Back on row 2, up reaches time attack; with no down, mode 1 plays.
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> MainCanvas.menuDepth == 0);
		press(UP);
		openModes();
		playStage();
		// 16 minutes is 960000 ms, slower than all ten kept times.
		MainCanvas.levelTime = 16 * 60000;
		MainCanvas.clearedCount = MainCanvas.targetCount - 1;
		findTarget();
		waitFor("the result", () -> MainCanvas.gameState == 3);
		// Rank -1 means off the table, so no name is asked.
		assertEquals(-1, MainCanvas.rank);
		press(SELECT);
		waitFor("the rankings", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 5);
		assertFalse(MainCanvas.inputMode);
		// The first entry still reads -360000, which is 6:00 negated.
		assertEquals(-360000, readTable("4200").readInt());
	}

	/** From the main menu's time attack row. */
	static void openModes() {
		press(SELECT);
		waitFor("the modes", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 8);
	}
}
