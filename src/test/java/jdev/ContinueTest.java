/*
 * Plays main menu item 0 through the keys twice. With no save it shows the error line, then starts
 * a new game at level 1. After level one is completed and the game is quit, the same item loads
 * the saved level 2 into the same GameMap at cell 4, 16, facing 2, and play resumes once the enter
 * text closes.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J13: main menu item 0 loads slot 0; with no save the error line shows and a new game starts. */
public class ContinueTest {

	@Test
	public void continueWithoutASaveStartsANewGameAndWithOneLoadsIt() {
		toMainMenu(false);
		// Kept across both games, since loading fills this same world.
		GameMap w = canvas.world;
		press(FIRE);
		waitFor("the error line", () -> get(canvas, "listItems") != null, 3000);
		assertEquals(canvas.getLine(canvas.textTable[4], 2), ((String[]) get(canvas, "listItems"))[0]);
		closeMessageBox();
		waitFor("the new game's briefing", () -> screen() == MESSAGE, 5000);
		assertEquals(1, w.levelId);
		press(SOFT_RIGHT);
		closeMessageBox();

		completeLevelOne();
		waitFor("level 2's briefing", () -> screen() == MESSAGE, 5000);
		press(SOFT_RIGHT);
		closeMessageBox();
		// move off the start tile, then quit to the main menu
		hold(UP, 400);
		// Because the tank moved first, the cell asserted below can only come from the save, not
		// from where the tank stood when quitting.
		GameMenuTest.choose(5);
		closeMessageBox();
		waitForMainMenu();

		press(FIRE);
		waitFor("level 2's enter text", () -> get(canvas, "listItems") != null, 5000);
		assertEquals(2, w.levelId);
		assertEquals("第二关", w.caption);
		assertEquals(4, w.player.state[0]);
		assertEquals(16, w.player.state[1]);
		assertEquals(2, w.player.facing);
		closeMessageBox();
		assertEquals(GAME, screen());
	}
}
