import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The story's level select, as a new player finds it. */
public class LevelSelectTest extends StoryHarness {
	@Test
	public void onlyStageOneIsOpenAndItStarts() {
		startToMainMenu();
		toLevelSelect();
		// Entries 16..20 are the five stages of the chapter page shown.
		assertEquals(0, MainCanvas.currentRow);
		assertEquals(0, locked(16));
		for (int entry = 17; entry <= 20; entry++)
			assertEquals(1, locked(entry));
		// Fire on the locked Stage 2 starts nothing.
		press(DOWN);
		assertEquals(1, MainCanvas.cursor);
		press(SELECT);
		// Time enough for a stage that was starting to show it.
		pause(500);
		assertFalse(MainCanvas.inPlay);
		// Right turns to chapter 2, all locked; left turns back.
		press(RIGHT);
		assertEquals(1, MainCanvas.currentRow);
		for (int entry = 16; entry <= 20; entry++)
			assertEquals(1, locked(entry));
		press(LEFT);
		assertEquals(0, MainCanvas.currentRow);
		assertEquals(0, locked(16));
		// The cursor kept row 1 through both page turns, so UP puts it back on Stage 1.
		press(UP);
		press(SELECT);
		waitFor("stage 1", () -> MainCanvas.inPlay && MainCanvas.gameState == 1);
		// Mode 1 is the story, and level 0 is Stage 1.
		assertEquals(1, MainCanvas.gameMode);
		assertEquals(0, MainCanvas.currentLevel);
	}
}
