import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, from the loading screen through the sound question and the intro. */
public class StartTest extends GameHarness {
	@Test
	public void startReachesTheMainMenu() {
		startToSoundQuestion();
		// The left soft key answers yes.
		press(SOFT_LEFT);
		waitFor("the intro", () -> MainCanvas.canContinue);
		// Yes stores 1 in saveData[0].
		assertEquals(1, MainCanvas.saveData[0]);
		assertTrue(MainCanvas.inIntro);
		press(SELECT);
		// Depth 0 with menu id 0 is the main menu itself, not a page over it.
		waitFor("the main menu", () -> !MainCanvas.inIntro && MainCanvas.menuDepth == 0
				&& MainCanvas.menuIds[0] == 0);
		// The menus are not play.
		assertFalse(MainCanvas.inPlay);
		// Its entries: the list holds the main menu's seven entries.
		assertEquals(7, MainCanvas.entryCount);
	}
}
