import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chapter page, and what finishing a chapter shows on it. */
public class ChapterPageTest extends StoryHarness {
	@Test
	public void aFinishedChapterTurnsThePageAndOpensAMode() {
		startToMainMenu();
		press(SELECT);
		// Select on the main menu's first row, the story, opens menu 7, the chapter page.
		waitFor("the chapter page", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 7);
		assertEquals(0, MainCanvas.chapterIndex);
		assertEquals(MainCanvas.stringTable[43], MainCanvas.pageText);
		// Stages 1 to 4 rated: playing them all would take minutes.
		for (int stage = 0; stage < 4; stage++)
			MainCanvas.levelRatings[stage] = 1;
		press(SELECT);
		waitFor("the level select", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 6);
		// Four DOWN presses move the cursor from Stage 1 to the fifth entry of the page, Stage 5.
		for (int i = 0; i < 4; i++)
			press(DOWN);
		playStage();
		assertEquals(4, MainCanvas.currentLevel);
		// Stage 5 asks for 9.
		for (int found = 0; found < 9; found++)
			findTarget();
		// Nine found meets Stage 5's goal, so the stage ends with rating 1 when the time runs out.
		runOutOfTime();
		assertEquals(1, MainCanvas.levelRatings[4]);
		press(SELECT);
		// The page turns to chapter 2; back waits until the news is read.
		waitFor("the chapter page", () -> !MainCanvas.inPlay && MainCanvas.menuIds[MainCanvas.menuDepth] == 7);
		assertEquals(1, MainCanvas.chapterIndex);
		press(SOFT_RIGHT);
		assertEquals(7, MainCanvas.menuIds[MainCanvas.menuDepth]);
		press(SELECT);
		// Reading the news sets saveData[6 + chapterIndex], here 6 + 1 = 7.
		assertEquals(1, MainCanvas.saveData[7]);
		assertTrue(MainCanvas.pageText.endsWith(MainCanvas.stringTable[32] + " is open!"));
		press(SELECT);
		waitFor("the level select", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 6);
		// On chapter 2's page, at Stage 6, which is open.
		assertEquals(1, MainCanvas.currentRow);
		assertEquals(0, MainCanvas.cursor);
		assertEquals(0, locked(16));
	}
}
