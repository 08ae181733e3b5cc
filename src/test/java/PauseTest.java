import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause key in play and the pause menu (resume, quit to the main menu), and the phone
 * pausing the MIDlet (pauseApp, then startApp).
 */
public class PauseTest extends StoryHarness {
	@Test
	public void pauseMenuAndAppPause() throws Exception {
		startToMainMenu();
		// Story, the first chapter, its first stage; then through the stage's opening screens.
		toLevelSelect();
		playStage();
		assertEquals("in play", 2, MainCanvas.gameState);

		// The right soft key pauses: the pause menu, music stopped.
		press(SOFT_RIGHT);
		// The pause menu, menu 2, stands at depth 0 in place of the root.
		waitFor("the pause menu", () -> !MainCanvas.inPlay && MainCanvas.menuIds[0] == 2);
		assertEquals(0, MainCanvas.menuDepth);
		assertEquals(-1, MainCanvas.currentSound);
		// Resume (the first entry) goes back to the same play, with its music.
		press(SELECT);
		waitFor("play", () -> MainCanvas.inPlay);
		assertEquals(2, MainCanvas.gameState);
		assertTrue(MainCanvas.currentSound != -1);

		// The phone pauses the MIDlet: the run loop idles and the sound stops.
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MainCanvas.parentMidlet);
		midlet.pauseApp();
		assertTrue(MainCanvas.paused);
		assertEquals(-1, MainCanvas.currentSound);
		// An unchanged frameCount over 500 ms shows the run loop is idling.
		int frames = MainCanvas.frameCount;
		pause(500);
		assertEquals(frames, MainCanvas.frameCount);
		// Started again, it shows the pause menu rather than dropping the player into play. The
		// canvas's lock, held meanwhile, lets the emulator's own display events run only after
		// startApp, the unlucky order, in which they must not put the game back to sleep.
		synchronized (MainCanvas.instance) {
			midlet.startApp();
			// The 300 ms under the lock give startApp's work time to finish before the display
			// events run.
			pause(300);
		}
		waitFor("the pause menu", () -> !MainCanvas.paused && !MainCanvas.inPlay
				&& MainCanvas.menuIds[0] == 2);
		// Frames counting again show the loop is running.
		assertTrue(MainCanvas.frameCount > frames);

		// Quit to menu (the last entry) asks first; yes leads to the main menu.
		press(UP);
		press(SELECT);
		assertTrue(MainCanvas.dialogOpen);
		assertEquals(MainCanvas.stringTable[22] + "?", MainCanvas.dialogText);
		press(SOFT_LEFT);
		// gameInProgress false: quitting drops the stage as well.
		waitFor("the main menu", () -> !MainCanvas.inPlay && !MainCanvas.gameInProgress
				&& MainCanvas.menuDepth == 0 && MainCanvas.menuIds[0] == 0);
	}
}
