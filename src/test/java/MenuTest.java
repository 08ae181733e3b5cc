import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * List menus (cursor wrap, open, back), the text pages, the confirmation overlay and the
 * harmless slips: back at the root, select on a greyed entry.
 */
public class MenuTest extends GameHarness {
	// Main menu rows: story, time attack, rankings, options, help, about, exit.
	static final int HELP_ROW = 4, ABOUT_ROW = 5, EXIT_ROW = 6;

	@Test
	public void menusMoveOpenPageAndConfirm() {
		startToMainMenu();
		// Up at the top wraps to the last row, down there wraps back to the first.
		press(UP);
		assertEquals(EXIT_ROW, MainCanvas.cursor);
		press(DOWN);
		assertEquals(0, MainCanvas.cursor);

		// Help is a text menu: down and up scroll it a line at a time within its start lines.
		for (int i = 0; i < HELP_ROW; i++)
			press(DOWN);
		press(SELECT);
		waitFor("the help text", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 4);
		assertEquals(1, MainCanvas.menuType);
		assertTrue("help is longer than a screen", MainCanvas.maxScrollLine > 1);
		press(DOWN);
		assertEquals(1, MainCanvas.textFirstLine);
		// More presses than lines: the first line stops at maxScrollLine and goes no further.
		for (int i = 0; i < MainCanvas.maxScrollLine + 2; i++)
			press(DOWN);
		assertEquals(MainCanvas.maxScrollLine, MainCanvas.textFirstLine);
		press(UP);
		assertEquals(MainCanvas.maxScrollLine - 1, MainCanvas.textFirstLine);
		// The left soft key means nothing on a text page.
		press(SOFT_LEFT);
		assertEquals(4, MainCanvas.menuIds[MainCanvas.menuDepth]);

		// Back returns to the main menu on the row that was left.
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> MainCanvas.menuDepth == 0);
		assertEquals(HELP_ROW, MainCanvas.cursor);

		// About shows its text with the version (string 55) below it.
		press(DOWN);
		press(SELECT);
		waitFor("the about text", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 3);
		assertTrue(MainCanvas.pageText.endsWith("\n\n" + MainCanvas.stringTable[55]));
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> MainCanvas.menuDepth == 0);

		// Back at the root asks to exit, with the exit entry's name; the right soft key says no.
		press(SOFT_RIGHT);
		assertTrue(MainCanvas.dialogOpen);
		// The overlay is entry 5, the exit question; the sound question was entry 9.
		assertEquals(5, MainCanvas.menuOption);
		assertEquals(MainCanvas.stringTable[16] + "?", MainCanvas.dialogText);
		press(SOFT_RIGHT);
		assertFalse(MainCanvas.dialogOpen);
		assertEquals(0, MainCanvas.menuDepth);
		assertEquals(ABOUT_ROW, MainCanvas.cursor);

		// Time attack modes are greyed until a chapter is done: select on one does nothing.
		for (int i = ABOUT_ROW; i != 1; i = (i + 1) % 7)
			press(DOWN);
		press(SELECT);
		waitFor("the time attack modes", () -> MainCanvas.menuIds[MainCanvas.menuDepth] == 8);
		// rowEntries maps the cursor's row to its menu entry.
		assertEquals(1, locked(MainCanvas.rowEntries[MainCanvas.cursor]));
		// Both select and the left soft key are tried on the greyed entry.
		press(SELECT);
		press(SOFT_LEFT);
		assertFalse(MainCanvas.inPlay);
		assertFalse(MainCanvas.dialogOpen);
		assertEquals(8, MainCanvas.menuIds[MainCanvas.menuDepth]);
		press(SOFT_RIGHT);
		waitFor("the main menu", () -> MainCanvas.menuDepth == 0);
		// Back keeps the cursor on the time attack row.
		assertEquals(1, MainCanvas.cursor);
	}
}
