import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * insertScore's rules on a mode's table of ten rows, saved in record "420" + mode. The
 * default rows are 6:00 to 15:00, stored negated, with key 0.
 */
public class ScoreTableTest extends GameHarness {
	static final int SIX_MINUTES = -360000, MINUTE = 60000;

	/**
	 * The game starts once for the class; each test resets the tables itself.
	 */
	@BeforeClass
	public static void start() {
		startToMainMenu();
	}

	@Test
	public void anEqualTimeRanksBelowTheOlderAndTheTenthRowDrops() throws Exception {
		reset();
		// insertScore returns the row index, or -1 when refused. 6:00 ties the default top row and
		// goes below it, at index 1.
		assertEquals(1, insert(0, "Tie", SIX_MINUTES, 0));
		// 26:00 is worse than every row, so it is not entered.
		assertEquals(-1, insert(0, "Slow", SIX_MINUTES - 20 * MINUTE, 0));
		int[] times = stored(0);
		assertEquals(SIX_MINUTES, times[1]);
		assertEquals("Tie", MainCanvas.scoreStrings[1]);
		// 6:00, 6:00 (new), 7:00 ... 14:00: the old 15:00 row has dropped off.
		assertEquals(SIX_MINUTES - 8 * MINUTE, times[9]);
		// Key 0 rows never share a rank.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, Arrays.copyOfRange(times, 10, 20));
	}

	@Test
	public void aKeyKeepsOneRowWithItsBestTime() throws Exception {
		reset();
		// 8:00.001 is just worse than the default 8:00 at row 2, so it takes row 3.
		assertEquals(3, insert(1, "Kim", SIX_MINUTES - 2 * MINUTE - 1, 7));
		// A worse time under the same key is refused, and the table stays.
		assertEquals(-1, insert(1, "Kim", SIX_MINUTES - 5 * MINUTE, 7));
		// A better one moves the row up: the rows between move down over the old one, and the
		// rest stay where they were.
		assertEquals(1, insert(1, "Kim", SIX_MINUTES - 1, 7));
		// 6:00.001 takes row 1. Rows 1 and 2 (7:00, 8:00) move to 2 and 3 over Kim's old row, and
		// 9:00 stays at row 4.
		int[] times = stored(1);
		assertEquals(SIX_MINUTES - 1, times[1]);
		assertEquals(SIX_MINUTES - MINUTE, times[2]);
		assertEquals(SIX_MINUTES - 2 * MINUTE, times[3]);
		assertEquals(SIX_MINUTES - 3 * MINUTE, times[4]);
		assertEquals(SIX_MINUTES - 8 * MINUTE, times[9]);
		// Keys are the ints at 40 to 49.
		assertEquals(1, Arrays.stream(times, 40, 50).filter(key -> key == 7).count());
		// An equal time under another key shares the rank of the row above it.
		assertEquals(2, insert(1, "Lee", SIX_MINUTES - 1, 8));
		// Row 2's rank is at 10 + 2, and it is the 2 of Kim's row above.
		assertEquals(2, stored(1)[10 + 2]);
	}

	static void reset() throws Exception {
		Method resetAll = MainCanvas.class.getDeclaredMethod("resetAllScores");
		resetAll.setAccessible(true);
		resetAll.invoke(null);
	}

	static int insert(int mode, String name, int time, int key) throws Exception {
		Method insert = MainCanvas.class.getDeclaredMethod("insertScore", int.class, String.class, int.class,
				int.class, int.class, String.class);
		insert.setAccessible(true);
		// Mode, name, time and key are the arguments these tests vary.
		return (Integer) insert.invoke(null, mode, name, time, 0, key, null);
	}

	/** The 50 numbers of the mode's table as the record holds them. */
	static int[] stored(int mode) throws Exception {
		int[] numbers = new int[50];
		// The record name is "420" plus the mode, for example "4201" for mode 1.
		java.io.DataInputStream in = readTable("420" + mode);
		for (int i = 0; i < 50; i++)
			numbers[i] = in.readInt();
		return numbers;
	}
}
