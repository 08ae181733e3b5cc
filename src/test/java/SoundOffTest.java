import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With sound left off at the question, no sound starts: not the intro, menu or level. */
public class SoundOffTest extends SoundHarness {
	@Test
	public void nothingPlaysWithSoundOff() {
		startWithSoundCard(false);
		// Answering no leaves 0 in saveData[0].
		assertEquals(0, MainCanvas.saveData[0]);
		press(SELECT);
		waitFor("the main menu", () -> !MainCanvas.inIntro && MainCanvas.menuIds[0] == 0);
		toLevelSelect();
		playStage();
		// Across the intro, menu and stage, nothing was ever handed to the card.
		assertTrue(SilentSoundCard.started.isEmpty());
		assertNull(MainCanvas.player);
	}
}
