import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

/**
 * The sound and vibration switches of the options menu, what each one does at once, and
 * the options record "ropt" that keeps them.
 */
public class OptionsTest extends GameHarness {
	@Test
	public void switchesActAndAreSaved() throws Exception {
		startToMainMenu();
		// Installed once the game has started, so only vibrations from here on are noted.
		List<Integer> vibrations = recordVibrations();
		assertTrue("the menu tune plays", MainCanvas.currentSound != -1);

		// Three DOWN presses reach options, row 3.
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(SELECT);
		waitFor("the options", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 1);

		// Sound off: the setting flips, the tune stops and the record holds it.
		press(SELECT);
		assertEquals(0, MainCanvas.saveData[0]);
		assertEquals(-1, MainCanvas.currentSound);
		// The record is written on each switch, not only on exit.
		assertEquals(0, readRecord("ropt")[0]);

		// Vibration off stays still; switched on again it vibrates for 150 ms.
		press(DOWN);
		press(SELECT);
		assertEquals(0, MainCanvas.saveData[1]);
		assertEquals(0, readRecord("ropt")[1]);
		assertTrue(vibrations.isEmpty());
		press(SELECT);
		assertEquals(1, MainCanvas.saveData[1]);
		assertEquals(1, readRecord("ropt")[1]);
		assertEquals(List.of(150), vibrations);

		// Off once more: what the game reads at its next start (loadOptions) is vibration off.
		press(SELECT);
		// Set to 1 first, so the 0 read afterwards can come only from the record.
		MainCanvas.saveData[1] = 1;
		// loadOptions is private, so it is reached through reflection.
		Method loadOptions = MainCanvas.class.getDeclaredMethod("loadOptions");
		loadOptions.setAccessible(true);
		loadOptions.invoke(null);
		assertEquals(0, MainCanvas.saveData[1]);
	}
}
