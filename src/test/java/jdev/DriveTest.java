/*
 * Holds arrow and number keys in a new game and checks the tank's motion against its hull.
 * Position changes in whole ticks of speed, and the view offset and draw buffer follow. Newly
 * shown tiles are drawn, 1 and 3 set the turret direction, and an arrow sets the facing.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J3: the tank moves while a direction is held, 1 and 3 turn the turret, the view follows. */
public class DriveTest {

	@Test
	public void heldArrowMovesAtHullSpeedAndTheViewAndBufferFollow() {
		GameMap w = newGame(false);
		MenuScreen tank = w.player;
		int x = tank.position[0], y = tank.position[1], viewY = w.viewState[7];
		// Hull speed is the hull's pattern entry 1 divided by 10; an entry of 40 gives 4 pixels a
		// tick.
		int speed = w.patternTable[tank.variant][1] / 10;
		assertEquals(speed, tank.speed);

		hold(DOWN, 700);
		// Whole ticks moved, counted on x. More than 3 shows the key was held across several
		// ticks.
		int steps = (tank.position[0] - x) / speed;
		assertTrue(steps > 3);
		// facing 0 goes down the screen's diagonal, speed px across and speed / 2 down a tick
		assertEquals(steps * speed, tank.position[0] - x);
		assertEquals(steps * speed / 2, tank.position[1] - y);
		assertEquals(0, tank.facing);
		sleep(300);
		// Two reads 300 ms apart after release show the tank stopped with the key.
		int still = tank.position[0];
		sleep(300);
		assertEquals(still, tank.position[0]);
		// The view's y offset went down, scrolling the map up as the tank went down the screen.
		assertTrue(w.viewState[7] < viewY);
		assertTrue((Short) get(w, "bufOffsetY") != 0);

		// the screen shows the tiles that scrolled into view where the map has them
		w.dirtyFlags = 127;
		// Setting 127 marks everything dirty, so the next paints redraw the whole view.
		sleep(200);
		for (int[] p : new int[][] { { 4, 4 }, { 170, 190 }, { 4, 190 } })
			waitForPixel(p[0], p[1], tileColour(p[0], p[1]));

		press('1');
		assertEquals(1, tank.direction);
		press('3');
		press('3');
		assertEquals(3, tank.direction);
		// Holding '8' keeps facing 0, and RIGHT turns it to 1.
		hold('8', 300);
		assertEquals(0, tank.facing);
		hold(RIGHT, 300);
		assertEquals(1, tank.facing);
	}
}
