import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of a story stage: the count, the rating, and the next stage opening. */
public class ResultsTest extends StoryHarness {
	@Test
	public void findingEveryTargetRatesTheStageAndOpensTheNext() {
		startToMainMenu();
		toLevelSelect();
		playStage();
		// Stage 1 asks for 5 and ends at 10, the best rating.
		for (int found = 0; found < 10; found++) {
			assertEquals(2, MainCanvas.gameState);
			findTarget();
		}
		waitFor("the results", () -> MainCanvas.gameState == 3);
		assertEquals(10, MainCanvas.clearedCount);
		assertEquals(MainCanvas.stringTable[89], MainCanvas.boxTitle);
		assertEquals(3, MainCanvas.levelRatings[0]);
		// The jingle of rating 3.
		assertEquals(4, MainCanvas.currentSound);
		press(SELECT);
		waitFor("the level select", () -> !MainCanvas.inPlay && MainCanvas.menuIds[MainCanvas.menuDepth] == 6);
		// Stage 2 is open and the cursor is on it.
		assertEquals(0, locked(17));
		// The cursor moves onto the stage just opened.
		assertEquals(1, MainCanvas.cursor);
	}
}
