/*
 * Lines an enemy tank up with the player, then reads the health bar from the screen; its length in
 * pixels is health * 90 / maxHealth. Setting health to 1 lets the next hit kill the tank. The tank
 * then shows death state 5 and pose 88, the main menu returns, and the world is halted.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J8: hits lower the health bar; at 0 the tank dies, the lose icon shows, the menu returns. */
public class PlayerDeathTest {

	static int barEnd() {
		// Counts pixels of the bar's colour from x = 3 along the row 7 above the bottom; a full
		// bar is 90.
		int x = 3;
		while (pixel(x, GameCanvas.screenHeight - 7) == 7929922)
			x++;
		return x - 3;
	}

	@Test
	public void hitsLowerTheBarAndDeathEndsInTheMainMenu() {
		GameMap w = newGame(false);
		MenuScreen me = w.player;
		waitFor("the full bar", () -> barEnd() == 90, 2000);
		Enemy2 tank = EnemyTankTest.tank(w, 0);
		EnemyTankTest.lineUp(tank);
		waitFor("the hit", () -> me.health < me.maxHealth, 5000);
		// 75 of 100 health, for example, gives 75 * 90 / 100 = 67 pixels.
		waitFor("the bar", () -> barEnd() == me.health * 90 / me.maxHealth, 1000);

		me.health = 1;
		waitFor("the death", () -> me.state[10] == 5, 5000);
		assertEquals(88, me.state[7]);
		waitForMainMenu();
		assertTrue(w.halted);
	}
}
