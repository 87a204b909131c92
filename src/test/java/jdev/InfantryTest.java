/*
 * Follows level one's infantry and level two's officer. A free unit lined up with the player
 * charges and fires kind 8, and its damage sets stance and dying states. In level two, the locked
 * officer calls an air strike after its walking time: a cursor homes on the tank, and a kind 10
 * bomb drops at the tank's x and costs its damage. Killing the officer raises the event whose
 * message ends the game.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J6: infantry lines up, charges and fires; the locked unit calls the air strike. */
public class InfantryTest {

	static CatUnit unit(GameMap w, boolean locked) {
		// The first CatUnit whose movement lock matches, or null.
		return find(w, CatUnit.class, u -> u.isMovementLocked() == locked);
	}

	@Test
	public void infantryFiresAndDiesAndTheLockedUnitCallsTheAirStrike() {
		GameMap w = newGame(false);
		CatUnit u = unit(w, false);
		MenuScreen me = w.player;
		EnemyTankTest.lineUp(u);
		// lined up: it charges (the ring) and fires its rifle, kind 8
		waitFor("the charge", () -> u.cooldown > 0, 2000);
		waitFor("the rifle", () -> FireTest.shot(w, 8, u) != null, 3000);
		// 1 damage sets stance 1, and 200 then puts the unit in state 6.
		u.takeDamage(1);
		assertEquals(1, u.stance);
		u.takeDamage(200);
		assertEquals(6, u.state[10]);

		completeLevelOne();
		waitFor("level 2's briefing", () -> screen() == MESSAGE, 5000);
		press(SOFT_RIGHT);
		closeMessageBox();
		CatUnit officer = unit(w, true);
		assertEquals(100, officer.health);
		int health = me.health;
		// after 100 walking ticks the officer calls the strike: the cursor homes in, the bomb falls
		waitFor("the air strike", () -> officer.state[10] == 3, 8000);
		// Air strike state 3 places the cursor at a non-negative x.
		assertTrue(w.cursorX >= 0);
		// from its random point the cursor may never come within 3 pixels; start it two steps off
		canvas.hideNotify();
		sleep(100);
		short[] near = w.stepFrom(me.position[0], me.position[1], 8, 0);
		w.cursorX = near[0];
		w.cursorY = near[1];
		canvas.showNotify();
		waitFor("the bomb", () -> FireTest.shot(w, 10, officer) != null, 3000);
		Projectile bomb = FireTest.shot(w, 10, officer);
		// The bomb falls at the tank's x.
		assertEquals(me.position[0], bomb.position[0]);
		assertEquals(w.gridTable[10][1], bomb.damage);
		waitFor("the bomb's hit", () -> me.health <= health - w.gridTable[10][1], 2000);

		// its death raises level event 12, whose message ends the game
		officer.takeDamage(officer.health);
		waitFor("the ending", () -> screen() == MESSAGE, 3000);
		// remaining is above 0 when the ending shows.
		assertTrue(w.remaining > 0);
	}
}
