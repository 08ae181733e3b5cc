import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * With sound switched on at the question, the intro, the menu tune, the chapter's tune and
 * the rating jingle play, each from its own data in resource "s".
 */
public class SoundTest extends SoundHarness {
	@Test
	public void theGamesSoundsPlay() {
		startWithSoundCard(true);
		expectSound(0);
		press(SELECT);
		expectSound(1);
		toLevelSelect();
		playStage();
		// Chapter 1's tune (2 + map group 4 - 4) repeats until the stage ends; all five chapter
		// tunes are loaded with it.
		assertEquals(Clip.LOOP_CONTINUOUSLY, expectSound(2).loops);
		// Sounds 2 to 6 are in their slots as soon as the stage starts.
		for (int n = 2; n <= 6; n++)
			expectLoaded(n);
		// Eight finds when the time runs out rate 2, whose jingle is sound 2 + 2 - 1, played once.
		for (int i = 0; i < 8; i++)
			findTarget();
		// The tune is kept so the test can check that it stopped.
		SilentSoundCard.Sound tune = SilentSoundCard.playing();
		runOutOfTime();
		assertFalse(tune.running);
		// Zero loops means the jingle plays once.
		assertEquals(0, expectSound(3).loops);
		// Back in the menus the menu tune starts again.
		SilentSoundCard.Sound jingle = SilentSoundCard.playing();
		press(SELECT);
		assertNotSame(jingle, expectSound(1));
	}
}
