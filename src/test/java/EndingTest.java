import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After the last stage comes the ending. */
public class EndingTest extends StoryHarness {
	@Test
	public void theLastStageLeadsToTheEnding() {
		startToMainMenu();
		// Stages 1 to 24 rated and the first four chapters' news read: playing them would take
		// an hour.
		for (int stage = 0; stage < 24; stage++)
			MainCanvas.levelRatings[stage] = 1;
		// saveData[6 + chapterIndex] marks a chapter's news as read, so 7 to 10 cover chapter
		// indexes 1 to 4.
		for (int chapter = 0; chapter < 4; chapter++)
			MainCanvas.saveData[7 + chapter] = 1;
		toLevelSelect();
		// RIGHT turns one page and DOWN moves one row, so four of each reach row 4, cursor 4:
		// level 4 * 5 + 4 = 24.
		for (int i = 0; i < 4; i++) {
			press(RIGHT);
			press(DOWN);
		}
		assertEquals(4, MainCanvas.currentRow);
		assertEquals(4, MainCanvas.cursor);
		playStage();
		assertEquals(24, MainCanvas.currentLevel);
		// Stage 25 asks for 10 within 3:00.
		for (int found = 0; found < 10; found++)
			findTarget();
		runOutOfTime();
		press(SELECT);
		waitFor("the chapter page", () -> !MainCanvas.inPlay && MainCanvas.menuIds[MainCanvas.menuDepth] == 7);
		assertEquals(5, MainCanvas.chapterIndex);
		press(SELECT);
		// 6 + chapterIndex 5.
		assertEquals(1, MainCanvas.saveData[11]);
		press(SELECT);
		waitFor("the ending", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 11);
		// The ending is shown on top of the main menu, at depth 1 over menu 0.
		assertEquals(1, MainCanvas.menuDepth);
		assertEquals(0, MainCanvas.menuIds[0]);
	}
}
