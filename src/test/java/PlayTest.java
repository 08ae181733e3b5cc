import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Finding objects in a story stage. */
public class PlayTest extends StoryHarness {
	@Test
	public void onlyTheTargetCounts() {
		startToMainMenu();
		toLevelSelect();
		playStage();
		// targetDeck[0] is the target being asked for.
		int target = MainCanvas.targetDeck[0];
		// A wrong fire, on an object that is not the target, changes nothing.
		int other = 1;
		while (other == target || hitBox(other) == null)
			other++;
		aimAt(hitBox(other));
		press(SELECT);
		// Long enough for any reaction to the fire to show.
		pause(1600);
		assertEquals(0, MainCanvas.clearedCount);
		assertEquals(target, MainCanvas.targetDeck[0]);
		assertNotNull(hitBox(other));
		// Fire on the target counts it, takes it out of play and names the next one.
		findTarget();
		assertNull(hitBox(target));
		assertNotEquals(target, MainCanvas.targetDeck[0]);
		assertNotNull(hitBox(MainCanvas.targetDeck[0]));
	}
}
