/*
 * Checks level one's enemy tanks. First, the settings their enter scripts give them. Then, once
 * one is moved onto the player's iso line, its aim, shot and hit. Finally, its death as counted by
 * the level. tank, put and lineUp are shared with other tests; lineUp pauses the loop around the
 * move so no tick sees the position and cell out of step.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J5: enemy tanks take their settings from the level's scripts, line up, aim, fire and die. */
public class EnemyTankTest {

	/**
	 * The nth Enemy2 in activeEntities order, counted from 0, or null. The exact class test skips
	 * any subclass.
	 */
	static Enemy2 tank(GameMap w, int n) {
		for (int i = 0; i < w.activeEntities.size(); i++) {
			Object a = w.activeEntities.elementAt(i);
			if (a.getClass() == Enemy2.class && n-- == 0)
				return (Enemy2) a;
		}
		return null;
	}

	static void put(Actor a, int x, int y) {
		// Sets the pixel position, then the grid cell pixelToTile gives for it, so state[0] and
		// state[1] match the new position.
		a.position[0] = (short) x;
		a.position[1] = (short) y;
		short[] cell = a.game.pixelToTile(x, y, null, true);
		a.state[0] = (byte) cell[0];
		a.state[1] = (byte) cell[1];
	}

	/** Pauses the game, puts the actor 40 iso units from the tank on its iso line, and resumes. */
	static void lineUp(Actor a) {
		canvas.hideNotify();
		sleep(100);
		MenuScreen me = a.game.player;
		int mx = me.isoX(me.position[0], me.position[1]), my = me.isoY(me.position[0], me.position[1]);
		// Since x = 2 * (isoX + isoY) and y = isoX - isoY, this point has ix + iy = mx + my - 40
		// and ix - iy = mx - my + 40. That gives ix = mx and iy = my - 40: same iso x, iso y 40
		// smaller.
		put(a, 2 * (mx + my - 40), mx - my + 40);
		canvas.showNotify();
	}

	@Test
	public void tanksTakeCommands14And11ThenLineUpAimFireAndDieCounted() {
		GameMap w = newGame(false);
		Enemy2 a = tank(w, 0), b = tank(w, 1);
		// commands 14 and 11 of each tank's enter script
		assertEquals(0, a.mode);
		assertEquals(1, a.fallbackBehavior);
		assertEquals(20, a.aimTime);
		assertEquals(1, a.patrolDirection);
		assertEquals(30, a.patrolDistance);
		assertEquals(2, b.mode);
		assertEquals(4, b.fallbackBehavior);
		assertEquals(15, b.aimTime);
		assertEquals(2, b.slot);

		// put tank A 40 iso units away on the tank's iso line
		MenuScreen me = w.player;
		lineUp(a);
		int health = me.health;
		// Lining up starts the aim timer and turns the turret to direction 1; the shot and the hit
		// follow.
		waitFor("the aim ring", () -> a.aimTimer > 0, 2000);
		assertEquals(1, a.direction);
		waitFor("the shot", () -> FireTest.shot(w, -1, a) != null, 3000);
		waitFor("the hit", () -> me.health < health, 3000);
		// A hit costs exactly entry 1 of the tank's weapon row.
		assertEquals(health - w.gridTable[a.kind][1], me.health);

		// counter mode counts each tank's death
		assertEquals(1, w.mode);
		// In counter mode 1, killing the tank sets state[10] to 5. curCount rises once its death
		// animation has removed it from the level.
		a.takeDamage(a.health);
		assertEquals(5, a.state[10]);
		waitFor("the death animation", () -> !w.activeEntities.contains(a), 3000);
		assertEquals(1, w.curCount);
	}
}
