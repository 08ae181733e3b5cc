import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Sound stops while the game is hidden and when it exits, and a sound group is let go
 * when its screens are left.
 */
public class SoundPauseTest extends SoundHarness {
	@Test
	public void soundStopsWhenTheGameIsHiddenOrLeft() {
		startWithSoundCard(true);
		expectSound(0);
		press(SELECT);
		expectSound(1);
		// Once the menu tune plays, slot 0 is let go.
		assertNull(MainCanvas.soundData[0]);
		toLevelSelect();
		playStage();
		expectSound(2);
		assertNull(MainCanvas.soundData[1]);

		// Another screen over the game (a call, say) hides it: the tune stops. Back on top, the
		// game shows its pause menu, and resume starts the tune again.
		MainMidlet.display.setCurrent(new Form("Call"));
		// Hiding reaches the canvas later, so the silence check waits until isShown turns false.
		waitFor("the game hidden", () -> !MainCanvas.instance.isShown());
		expectSilence();
		MainMidlet.display.setCurrent(MainCanvas.instance);
		// Shown again is not enough; the pause menu (id 2) must be up before select resumes.
		waitFor("the pause menu", () -> MainCanvas.instance.isShown() && MainCanvas.menuIds[MainCanvas.menuDepth] == 2);
		press(SELECT);
		expectSound(2);

		// Quitting the stage (and saying yes) brings the menu tune back; leaving the game stops it.
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 2);
		// Up then select picks quit, and the left soft key answers yes.
		press(UP);
		press(SELECT);
		press(SOFT_LEFT);
		expectSound(1);
		// From the main menu, the right soft key asks to leave and the left confirms.
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		// A null game thread marks the game's end.
		waitFor("the game's end", () -> MainCanvas.gameThread == null);
		expectSilence();
	}
}
