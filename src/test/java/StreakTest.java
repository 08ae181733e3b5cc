import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Firing at random blocks the cross-hair for a while. */
public class StreakTest extends StoryHarness {
	@Test
	public void threeQuickMissesLockTheFireKey() {
		startToMainMenu();
		toLevelSelect();
		playStage();
		int target = MainCanvas.targetDeck[0];
		int[] box = hitBox(target);
		// An empty spot just left of the target: the objects sit in cells of their own.
		int[] beside = { box[0] - 6, box[1], box[0] - 1, box[3] };
		aimAt(beside);
		press(SELECT);
		press(SELECT);
		press(SELECT);
		// The third miss in a row starts the block.
		assertTrue(MainCanvas.blockTimer > 0);
		aimAt(box);
		press(SELECT);
		// A fire while blocked must not count, even after a wait.
		pause(1500);
		assertEquals(0, MainCanvas.clearedCount);
		// Once the block is over, the same fire finds it.
		waitFor("the block to end", () -> MainCanvas.blockTimer == 0);
		press(SELECT);
		waitFor("the find to count", () -> MainCanvas.clearedCount == 1);
		// A found target has no hit box.
		assertNull(hitBox(target));
	}
}
