/** The way into story mode's stages, shared by the story tests. */
public abstract class StoryHarness extends GameHarness {
	/** From the main menu: Story opens the chapter page, whose Play opens the level select. */
	static void toLevelSelect() {
		press(SELECT);
		// Id 7 is the chapter page.
		waitFor("the chapter page", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 7);
		press(SELECT);
		// Id 6 is the level select.
		waitFor("the level select", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 6);
	}

	/** Starts the stage (or mode) under the cursor and reads its texts into play. */
	static void playStage() {
		press(SELECT);
		// gameState 1 is the stage's text, 2 is play and 3 is the result.
		waitFor("the stage's text", () -> MainCanvas.inPlay && MainCanvas.gameState == 1);
		// Stage 1 shows how to play first, the first time; mode 1 shows its text twice.
		for (int i = 0; i < 2 && MainCanvas.gameState == 1; i++)
			press(SELECT);
		waitFor("play", () -> MainCanvas.gameState == 2);
	}

	/** Finds the target named at the bottom of the screen, by the arrow keys and fire. */
	static void findTarget() {
		int found = MainCanvas.clearedCount;
		// targetDeck[0] is the target named now.
		aimAt(hitBox(MainCanvas.targetDeck[0]));
		press(SELECT);
		// Each find must raise the count by exactly one.
		waitFor("the find to count", () -> MainCanvas.clearedCount == found + 1);
	}

	/**
	 * Lets the clock run out: the time limit is five minutes less 30 s per finished chapter, too
	 * long for a test to wait, so the time used is moved on to just short of it.
	 */
	static void runOutOfTime() {
		// For example, currentLevel 7 gives 7 / 5 = 1, so the limit is 270000 ms; levels 0 to 4
		// get 300000.
		int limit = 300000 - MainCanvas.currentLevel / 5 * 30000;
		waitFor("the time to run out", () -> {
			// The clock moves only in play and only when more than a second is left, so it is
			// never set back; the last 300 ms run on their own.
			if (MainCanvas.gameState == 2 && MainCanvas.levelTime < limit - 1000)
				MainCanvas.levelTime = limit - 300;
			return MainCanvas.gameState == 3;
		});
	}
}
