/*
 * Opens the radar screen and moves its cursor: DOWN steps the hull (cursorCol, the tank's variant)
 * and RIGHT steps the turret (cursorRow, its kind). If the turret is heavier than the hull
 * carries, or the pair is still locked, a mark shows at the centre and FIRE closes the screen with
 * the tank unchanged. An allowed pair takes effect, with health refilled to the new maximum and
 * speed taken from the hull.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: the radar screen picks hull and turret; locked and too heavy choices are refused. */
public class LoadoutTest {

	/**
	 * The mark counts as shown if either of two points just off the centre has the colour.
	 */
	static boolean centreShows(int colour) {
		int cx = GameCanvas.screenWidth / 2, cy = GameCanvas.screenHeight / 2;
		return pixel(cx - 6, cy - 3) == colour || pixel(cx + 5, cy + 2) == colour;
	}

	static void openRadar() {
		press(SOFT_RIGHT);
		// gameRunning is true while the radar is open; the sleep lets it paint.
		waitFor("the radar", () -> canvas.gameRunning, 2000);
		sleep(200);
	}

	@Test
	public void radarRefusesLockedAndHeavyChoicesAndTakesAnAllowedOne() {
		GameMap w = newGame(false);
		MenuScreen me = w.player;
		openRadar();
		assertEquals(me.variant, canvas.cursorCol);
		assertEquals(me.kind, canvas.cursorRow);
		// turret 1 outweighs hull 0
		press(RIGHT);
		// A turret weight (gridTable entry 0) above the hull's capacity (patternTable entry 0) is
		// too heavy.
		assertTrue(w.gridTable[1][0] > w.patternTable[0][0]);
		waitFor("the too heavy mark", () -> centreShows(0xe7b656), 1000);
		press(FIRE);
		// Fire on a refused choice closes the radar without changing the turret.
		assertFalse(canvas.gameRunning);
		assertEquals(0, me.kind);

		// hull 3 and turret 3 unlock at level 2
		openRadar();
		// Three downs and rights reach hull 3 and turret 3, which are locked in level 1.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
			press(RIGHT);
		}
		assertEquals(3, canvas.cursorCol);
		assertEquals(3, canvas.cursorRow);
		waitFor("the locked mark", () -> centreShows(0xc64034), 1000);
		press(FIRE);
		assertEquals(0, me.variant);
		assertEquals(0, me.kind);

		// the game menu's item 1 opens it too: hull 2 carries turret 1
		press(SOFT_LEFT);
		waitFor("the game menu", () -> get(canvas, "popupLines") != null, 2000);
		press(DOWN);
		press(FIRE);
		waitFor("the radar", () -> canvas.gameRunning, 2000);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		assertEquals(2, me.variant);
		assertEquals(1, me.kind);
		// Maximum health is hull entry 2 plus turret entry 2; speed is hull entry 1 divided by 10.
		assertEquals(w.patternTable[2][2] + w.gridTable[1][2], me.maxHealth);
		assertEquals(me.maxHealth, me.health);
		assertEquals(w.patternTable[2][1] / 10, me.speed);
	}
}
