import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hints in a story stage: three to start with, one per target shown, more from coins. */
public class HintTest extends StoryHarness {
	@Test
	public void hintsAreSpentPerTargetAndCoinsGiveMore() {
		startToMainMenu();
		toLevelSelect();
		playStage();
		assertEquals(3, MainCanvas.hintsLeft);
		for (int hint = 2; hint >= 0; hint--) {
			// The left soft key opens the panel; leaving it costs one hint, once per target.
			for (int look = hint == 2 ? 0 : 1; look < 2; look++) {
				press(SOFT_LEFT);
				waitFor("the hint panel", () -> MainCanvas.gameState == 5);
				press(SELECT);
				waitFor("play", () -> MainCanvas.gameState == 2);
				assertEquals(hint, MainCanvas.hintsLeft);
			}
			// Finding the target moves on to a new one, so the next look costs again.
			findTarget();
		}
		// With none left, the key only tells so.
		press(SOFT_LEFT);
		waitFor("the message", () -> MainCanvas.gameState == 6);
		assertEquals(MainCanvas.stringTable[94], MainCanvas.boxTitle);
		press(SELECT);
		waitFor("play", () -> MainCanvas.gameState == 2);
		// The lucky coin (target value 0) gives one; the first one also explains itself.
		aimAt(hitBox(0));
		press(SELECT);
		waitFor("the coin's message", () -> MainCanvas.gameState == 6);
		assertEquals(1, MainCanvas.hintsLeft);
		// Three targets were found, and the coin does not add to that count.
		assertEquals(3, MainCanvas.clearedCount);
		press(SELECT);
		waitFor("play", () -> MainCanvas.gameState == 2);
		press(SOFT_LEFT);
		// With the coin's hint, the panel opens again.
		waitFor("the hint panel", () -> MainCanvas.gameState == 5);
	}
}
