import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in this JVM, so that a test can press
 * the device profile's keys on the canvas and read the game's static state.
 */
public abstract class GameHarness {
	/**
	 * Key codes as device/device.xml defines them, given raw to keyPressed and keyReleased.
	 */
	static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			SELECT = -26;

	static void startGame() {
		// With the system class loader, the game's MainCanvas is the class the test reads; a
		// loader of the MIDlet's own would give the test a second copy of the statics, never
		// touched.
		Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--device",
				"device/device.xml", "MainMidlet" }));
		// As a daemon, the host thread does not keep the JVM alive once the tests end.
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", () -> MainCanvas.instance != null && MainCanvas.instance.isShown());
	}

	/** Starts the game, answers the sound question with yes and skips the intro. */
	static void startToMainMenu() {
		startToSoundQuestion();
		answerToMainMenu();
	}

	/**
	 * Starts the game and waits for the sound question, entry 9's overlay. The game reads its
	 * score tables and record "ts" once it builds the menus, after this, so a test may write them
	 * here.
	 */
	static void startToSoundQuestion() {
		startGame();
		waitFor("the sound question", () -> MainCanvas.dialogOpen && MainCanvas.menuOption == 9);
	}

	/** Answers the sound question with yes and skips the intro. */
	static void answerToMainMenu() {
		press(SOFT_LEFT);
		waitFor("the intro", () -> MainCanvas.canContinue);
		press(SELECT);
		waitFor("the main menu", () -> !MainCanvas.inIntro && MainCanvas.menuDepth == 0
				&& MainCanvas.menuIds[0] == 0);
	}

	/** Field 2 of a menu entry: 1 while the entry is locked. */
	static int locked(int entry) {
		// Each entry takes 4 ints from index 649, so entry 16's field 2 sits at 649 + 64 + 2 =
		// 715.
		return MainCanvas.configTable[649 + entry * 4 + 2];
	}

	/**
	 * The first hit box still in play of an object with this target value (0 is the lucky coin),
	 * as {left, top, right, bottom} in map coordinates, or null.
	 */
	static int[] hitBox(int value) {
		// Boxes come in groups of 5 (left, top, right, bottom, entity id), where id -1 means out
		// of play. Entities come in groups of 3, with the id at 0 and the target value at 2.
		int[] boxes = MainCanvas.boundsData;
		short[] entities = MainCanvas.entityTable;
		for (int i = 0; i < boxes.length; i += 5)
			for (int e = 0; e < entities.length; e += 3)
				if (boxes[i + 4] != -1 && entities[e] == boxes[i + 4] && entities[e + 2] == value)
					return new int[] { boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3] };
		return null;
	}

	/**
	 * In play, holds the arrow keys until the cross-hair rests inside the box. The point under the
	 * cross-hair is the one pickObject tests: 400 - scroll x and 300 - scroll y, less the map's
	 * origin (200, 150). A key is let go early by the distance the view still drifts once let go,
	 * about the speed (1/1024 pixel) times 1.06.
	 */
	static void aimAt(int[] box) {
		// The box's centre, the point each axis steers for.
		int x = (box[0] + box[2]) / 2, y = (box[1] + box[3]) / 2;
		long end = System.currentTimeMillis() + 20000;
		// Done inside the box, 2 pixels from its edges, slow enough to drift under one more pixel.
		while (!(crossX() > box[0] + 1 && crossX() < box[2] - 1 && crossY() > box[1] + 1 && crossY() < box[3] - 1
				&& Math.abs(MainCanvas.cameraVelocityX) < 900 && Math.abs(MainCanvas.cameraVelocityY) < 900)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the cross-hair did not reach " + java.util.Arrays.toString(box));
			// A key is held while the cross-hair is outside the done window on that axis.
			int keyX = crossX() < box[0] + 2 ? RIGHT : crossX() > box[2] - 2 ? LEFT : 0;
			int keyY = crossY() < box[1] + 2 ? DOWN : crossY() > box[3] - 2 ? UP : 0;
			if (keyX != 0)
				MainCanvas.instance.keyPressed(keyX);
			if (keyY != 0)
				MainCanvas.instance.keyPressed(keyY);
			// The distance still to go, in the direction held: it turns negative once passed.
			while (keyX != 0 || keyY != 0) {
				pause(10);
				// The key is let go this far before the centre. For example, at speed 20480 (20
				// pixels) it goes 20480 * 1.1 / 1024 + 1 = 23 pixels early.
				if (keyX != 0 && (x - crossX()) * (keyX == RIGHT ? 1 : -1) <= Math.abs(MainCanvas.cameraVelocityX) * 1.1 / 1024 + 1) {
					MainCanvas.instance.keyReleased(keyX);
					keyX = 0;
				}
				if (keyY != 0 && (y - crossY()) * (keyY == DOWN ? 1 : -1) <= Math.abs(MainCanvas.cameraVelocityY) * 1.1 / 1024 + 1) {
					MainCanvas.instance.keyReleased(keyY);
					keyY = 0;
				}
			}
			// Waits for the drift to fade before the window is checked again.
			while (Math.abs(MainCanvas.cameraVelocityX) >= 900 || Math.abs(MainCanvas.cameraVelocityY) >= 900)
				pause(10);
		}
	}

	static int crossX() {
		// Scroll is fixed point with 10 fraction bits. For example, scroll x 51200 is 50 pixels,
		// so the cross-hair is at 150.
		return 200 - (MainCanvas.cameraScrollX >> 10);
	}

	static int crossY() {
		return 150 - (MainCanvas.cameraScrollY >> 10);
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
		// The extra 300 ms let the key queue be cleared before the test presses anything.
		pause(300);
	}

	/** A key press and release, then time for the run loop to take it. */
	static void press(int keyCode) {
		MainCanvas.instance.keyPressed(keyCode);
		// Held for 60 ms so that the run loop sees the key down, then 120 ms before the next key.
		pause(60);
		MainCanvas.instance.keyReleased(keyCode);
		pause(120);
	}

	/**
	 * MicroEmulator's device does the vibrating; a stand-in in front of it notes the length of
	 * each call in the list returned.
	 */
	static List<Integer> recordVibrations() {
		// The game's thread adds to this list while the test reads it.
		List<Integer> vibrations = new CopyOnWriteArrayList<>();
		Device phone = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] { Device.class }, (proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add((Integer) args[0]);
					// Every call, vibrate too, still goes to the device that was there before.
					return method.invoke(phone, args);
				}));
		return vibrations;
	}

	/** Record 1 of the store, the one the game's readRecord reads. */
	static byte[] readRecord(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	static DataInputStream readTable(String name) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(readRecord(name)));
	}

	/** Writes record 1 of the store, as the game's writeRecord does. */
	static void writeRecord(String name, byte[] bytes) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// In a fresh store the first record added gets id 1, the one readRecord reads.
			if (store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		} finally {
			store.closeRecordStore();
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test instead of being ignored.
			throw new AssertionError(e);
		}
	}
}
