import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, so that a test can press
 * the device profile's keys on the canvas and read the game's static state.
 */
public abstract class GameHarness {
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			SELECT = -26;

	static void startGame() {
		Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--device",
				"device/device.xml", "MainMidlet" }));
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", () -> MainCanvas.instance != null && MainCanvas.instance.isShown());
	}

	/**
	 * Waits for the state, then a little longer: the run loop clears the key queue after it
	 * builds a screen, so keys pressed at once would be lost.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(20);
		}
		pause(300);
	}

	/** A key press and release, then time for the run loop to take it. */
	static void press(int keyCode) {
		MainCanvas.instance.keyPressed(keyCode);
		pause(60);
		MainCanvas.instance.keyReleased(keyCode);
		pause(120);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
