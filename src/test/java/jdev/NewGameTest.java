/*
 * Starts a game through main menu item 1 and checks level one's start. The enter text shows with
 * its leading digit dropped, along with the caption, level id, start cell 4, 4, facing 0 and the
 * tank among the sprites. After a forced full redraw, the tank, a tile, the bunker and the status
 * bar are on screen.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J2: main menu item 1 runs the program's event 0 and level 1 starts. */
public class NewGameTest {

	@Test
	public void newGameStartsLevelOneAtItsStartTileAndDrawsIt() {
		toMainMenu(false);
		press(DOWN);
		press(FIRE);
		waitFor("the briefing", () -> screen() == MESSAGE, 5000);
		press(SOFT_RIGHT);
		// the level's enter event shows its text, with the icon its leading digit picks
		waitFor("the enter text", () -> get(canvas, "listItems") != null, 5000);
		// Entry 2 of text table 0 is the enter text; its first character picks the icon and is not
		// shown.
		String enter = canvas.world.textTable[0][2];
		assertEquals(enter.substring(1), ((String[]) get(canvas, "listItems"))[0]);
		closeMessageBox();
		// Attribute 0, 0 reading 4 marks the start of play.
		waitFor("play", () -> canvas.world.getAttribute(0, 0, false) == 4, 3000);

		GameMap w = canvas.world;
		assertEquals("第一关", w.caption);
		assertEquals(1, w.levelId);
		assertEquals(4, w.player.state[0]);
		assertEquals(4, w.player.state[1]);
		assertEquals(0, w.player.facing);
		assertTrue(w.sprites.contains(w.player));
		w.dirtyFlags = 127;
		sleep(300);
		// the map's tiles, the tank, a structure and the status bar are on the screen
		int x = w.player.position[0] + w.viewState[6], y = w.player.position[1] + w.viewState[7];
		// Screen coordinates are map positions plus the view offsets viewState[6] and
		// viewState[7].
		waitForPixel(x - 10, y, 0x8a8a40);
		waitForPixel(2, 2, tileColour(2, 2));
		Actor bunker = (Actor) w.activeEntities.elementAt(3);
		waitForPixel(bunker.position[0] + w.viewState[6] - 14, bunker.position[1] + w.viewState[7], 0x807060);
		// The status bar's bottom-left pixel is black.
		waitForPixel(1, GameCanvas.screenHeight - 8, 0);
	}
}
