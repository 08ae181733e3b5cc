import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Time running out before a story stage's goal. */
public class RetryTest extends StoryHarness {
	@Test
	public void fireRetriesAndBackLeavesWithNothingOpened() {
		startToMainMenu();
		toLevelSelect();
		playStage();
		// One found is short of the goal of 5, so running out of time fails the stage.
		findTarget();
		runOutOfTime();
		assertEquals(MainCanvas.stringTable[90], MainCanvas.boxTitle);
		// Fire plays the stage again from the start.
		press(SELECT);
		waitFor("the stage again", () -> MainCanvas.gameState == 1);
		assertEquals(0, MainCanvas.clearedCount);
		// The stage's clock starts again from zero.
		assertEquals(0, MainCanvas.levelTime);
		assertEquals(3, MainCanvas.hintsLeft);
		// Two presses through the stage's opening screens (gameState 1) into play.
		press(SELECT);
		press(SELECT);
		waitFor("play", () -> MainCanvas.gameState == 2);
		runOutOfTime();
		// Back returns to the level select, Stage 2 still locked.
		press(SOFT_RIGHT);
		waitFor("the level select", () -> !MainCanvas.inPlay && MainCanvas.menuIds[MainCanvas.menuDepth] == 6);
		// Rating 0 means the stage was never passed.
		assertEquals(0, MainCanvas.levelRatings[0]);
		assertEquals(1, locked(17));
	}
}
