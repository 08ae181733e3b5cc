import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Firing at random three times in a row blocks the cross-hair and shakes the phone for
 * 100 ms through Display.vibrate, but only while the vibration option (saveData[1]) is on.
 */
public class VibrationTest extends StoryHarness {
	@Test
	public void vibrationFollowsItsOption() {
		startToMainMenu();
		// Recording starts before play, so every vibrate call is caught.
		List<Integer> vibrations = recordVibrations();
		toLevelSelect();
		playStage();
		missThreeTimes();
		// Exactly one shake of 100 ms.
		assertEquals(List.of(100), vibrations);

		// Vibration off in the pause menu's options, then back to play.
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 2);
		// Down then select opens the options, where down then select turns vibration off.
		press(DOWN);
		press(SELECT);
		waitFor("the options", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 1);
		press(DOWN);
		press(SELECT);
		assertEquals(0, MainCanvas.saveData[1]);
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 2);
		// Up goes back to resume.
		press(UP);
		press(SELECT);
		// Waiting for the block to end makes the next streak set a fresh block rather than find
		// the old one.
		waitFor("play and the cross-hair free", () -> MainCanvas.gameState == 2 && MainCanvas.blockTimer == 0);
		missThreeTimes();
		// Still only the first shake.
		assertEquals(List.of(100), vibrations);
	}

	/** Three fires on no target in a row; the third blocks the cross-hair. */
	static void missThreeTimes() {
		int found = MainCanvas.clearedCount;
		for (int i = 0; i < 3; i++)
			press(SELECT);
		assertTrue("the cross-hair is blocked", MainCanvas.blockTimer > 0);
		// An unchanged count shows that all three fires missed.
		assertEquals(found, MainCanvas.clearedCount);
	}
}
