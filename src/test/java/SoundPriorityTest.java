import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A sound asked for at a lower priority than the one playing is dropped while that one
 * should still be playing, and starts once its time is over; equal priority cuts in. The game
 * itself asks at 128 only, so the requests are made here the way the game makes them.
 */
public class SoundPriorityTest extends SoundHarness {
	@Test
	public void lowerPriorityWaitsForTheSoundPlaying() throws Exception {
		startWithSoundCard(true);
		SilentSoundCard.Sound intro = expectSound(0);
		// playSound is static and not public, so it is reached by reflection; its second argument
		// is the priority.
		Method playSound = MainCanvas.class.getDeclaredMethod("playSound", int.class, int.class, int.class);
		playSound.setAccessible(true);

		// 64 is below the intro's 128 while the intro should still play, so the request is dropped
		// and there is still a single start.
		playSound.invoke(null, 0, 64, 1);
		assertSame(intro, SilentSoundCard.playing());
		assertEquals(1, SilentSoundCard.started.size());

		// Equal priority cuts in: a new sound starts and the old one stops.
		playSound.invoke(null, 0, 128, 1);
		SilentSoundCard.Sound again = expectSound(0);
		assertNotSame(intro, again);
		assertFalse(intro.running);

		// One play of the intro lasts its table duration; after it a lower priority starts.
		waitFor("the intro's end", () -> !again.running);
		// The margin lets the game's own window, taken from the table duration, pass as well as
		// the card's.
		pause(200);
		playSound.invoke(null, 0, 64, 1);
		// With the window over, the lower priority starts.
		assertNotSame(again, expectSound(0));
	}
}
