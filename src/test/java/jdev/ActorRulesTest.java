/*
 * Checks actor rules by calling the actors' own methods on level one's map while the game loop is
 * paused, so no tick moves or hurts an actor between a call and its assertion. The class setup
 * starts one game, pauses it with hideNotify and waits 150 ms; the teardown resumes it with
 * showNotify. Each test builds actors with at, calls collidesWith, tickAi, takeDamage or
 * attackAction by hand, and reads state, countdown, health and behavior. All tests share the one
 * GameMap, so a test that changes its shared parts puts them back.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the actors rest on: collisions, projectile range and splash, poses and damage. */
public class ActorRulesTest {

	/**
	 * The single world every test in this class works on, set once in the class setup and never
	 * replaced.
	 */
	static GameMap w;

	@BeforeClass
	public static void pausedInLevelOne() {
		w = newGame(false);
		canvas.hideNotify();
		// Lets a tick already under way finish before the first test reads or writes actor state.
		sleep(150);
	}

	@AfterClass
	public static void resume() {
		canvas.showNotify();
	}

	/**
	 * Initialises the actor at grid cell col, row with the frames and tags of the given canvas
	 * layer and returns it, so building and placing fit in one expression. The type parameter
	 * keeps the subtype, so tests reach Enemy and CatUnit fields directly.
	 */
	static <T extends Actor> T at(T a, int layer, int col, int row) {
		a.init(col, row, canvas.layerFrames[layer], canvas.layerTags[layer], 0, null);
		return a;
	}

	@Test
	public void hiddenObstaclesAndProjectilesNeverCollideAndFramelessActorsUseTheTile() {
		Actor probe = at(new Enemy(w), 15, 0, 8);
		Enemy bunker = at(new Enemy(w), 15, 1, 9);
		// In pose 0 the bunker still collides 10 pixels to the side of its own position. Pose -1,
		// or state[10] set to 5, makes it pass through, and a projectile never collides.
		bunker.state[7] = 0;
		int x = bunker.position[0], y = bunker.position[1];
		assertTrue(bunker.collidesWith(x + 10, y, probe));
		bunker.state[7] = -1;
		assertFalse(bunker.collidesWith(x, y, probe));
		bunker.state[7] = 0;
		bunker.state[10] = 5;
		assertFalse(bunker.collidesWith(x, y, probe));
		assertFalse(new Projectile(w, x, y, w.player, 0, 0).collidesWith(x, y, probe));
		// a frameless actor's box is half the 48 x 24 cell plus 2, in iso units
		Actor trigger = new Actor(w, 0, 0);
		// A null frame set leaves the actor frameless, so its box comes from the cell: 48 / 2 + 2
		// = 26 iso units out from its iso centre.
		trigger.init(3, 9, null, 0, 1, null);
		int ix = trigger.isoX(trigger.position[0], trigger.position[1]), iy = trigger.isoY(trigger.position[0], trigger.position[1]);
		// Boxes overlap only while the centre gap is below 26 plus the probe's half width. So
		// reach is the last gap that collides and reach + 1 the first that misses. Each iso point
		// is turned back into pixels as x = 2 * (isoX + isoY), y = isoX - isoY.
		int reach = 26 + probe.halfWidth - 1;
		assertTrue(trigger.collidesWith(2 * (ix + reach + iy), ix + reach - iy, probe));
		assertFalse(trigger.collidesWith(2 * (ix + reach + 1 + iy), ix + reach + 1 - iy, probe));
	}

	@Test
	public void projectilesStopAtTheirRangeExceptKindFive() {
		// down the iso x axis, with nothing but the tank (far off that line) to hit
		java.util.Vector shown = (java.util.Vector) w.sprites.clone();
		// Emptied so the shots meet nothing on their way. The clone is put back in the finally
		// block so later tests still see the level's sprites.
		w.sprites.removeAllElements();
		try {
			Projectile p = new Projectile(w, 40, 150, w.player, 0, 0);
			int start = p.isoX(40, 150);
			// Ticks until state[10] leaves 0, which marks the shot's stop. The 40-tick cap makes a
			// shot that never stops fail the assertion below instead of looping forever.
			for (int i = 0; i < 40 && p.state[10] == 0; i++)
				p.tickAi(-1, 0);
			assertEquals(1, p.state[10]);
			// A shot stops exactly gridTable[kind][3] * 15 iso units along its line; an entry of
			// 4, for example, gives 60.
			assertEquals(w.gridTable[0][3] * 15, p.isoX(p.position[0], p.position[1]) - start);
			// Kind 5 is still flying after 18 ticks, although it has passed its own range.
			Projectile missile = new Projectile(w, 40, 150, w.player, 5, 0);
			for (int i = 0; i < 18; i++)
				missile.tickAi(-1, 0);
			assertTrue(missile.isoX(missile.position[0], missile.position[1]) - start > w.gridTable[5][3] * 15);
			assertEquals(0, missile.state[10]);
		} finally {
			w.sprites.addAll(shown);
		}
	}

	@Test
	public void theImpactOfThePlayersShotHurtsWhatStandsNear() {
		// Only the player's shot splashes here. The enemy tank's shot at the bunker and the
		// player's shot 120 pixels away leave the countdown alone. The player's shot at the bunker
		// lowers it by 1.
		Enemy bunker = StructureTest.structure(w, 10);
		bunker.onScreen = true;
		short countdown = bunker.countdown;
		Projectile enemyShot = new Projectile(w, bunker.position[0], bunker.position[1], EnemyTankTest.tank(w, 0), 0, 0);
		// setAction(0, 1) followed by one tick plays the impact where the shot stands, without
		// flying.
		enemyShot.setAction(0, 1);
		enemyShot.tickAi(-1, 0);
		assertEquals(countdown, bunker.countdown);
		Projectile mine = new Projectile(w, bunker.position[0] - 120, bunker.position[1], w.player, 0, 0);
		mine.setAction(0, 1);
		mine.tickAi(-1, 0);
		assertEquals(countdown, bunker.countdown);
		mine = new Projectile(w, bunker.position[0], bunker.position[1], w.player, 0, 0);
		mine.setAction(0, 1);
		mine.tickAi(-1, 0);
		assertEquals(countdown - 1, bunker.countdown);
		// Restores the shared bunker for the tests that run after this one.
		bunker.countdown = countdown;
	}

	@Test
	public void structuresChangePoseByKindAndIdleOnesIgnoreDamage() {
		// The layer 19 wreck starts with countdown 40 and keeps it under 50 damage.
		Enemy wreck = at(new Enemy(w), 19, 1, 9);
		wreck.takeDamage(50);
		assertEquals(40, wreck.countdown);
		Enemy bunker = at(new Enemy(w), 15, 1, 9);
		// After one tick, the layer 15 bunker keeps pose 0 through 39 damage. It turns to pose 4
		// when the 40th point arrives, and settles in pose 3 five ticks later.
		bunker.tickAi(-1, 0);
		bunker.takeDamage(39);
		assertEquals(0, bunker.state[7]);
		bunker.takeDamage(1);
		assertEquals(4, bunker.state[7]);
		for (int i = 0; i < 5; i++)
			bunker.tickAi(-1, 0);
		assertEquals(3, bunker.state[7]);
		// kind 13 rises after 40 ticks
		Enemy tower = at(new Enemy(w), 18, 1, 9);
		// Pose 1 and a countdown of 1000 after exactly 40 ticks.
		for (int i = 0; i < 40; i++)
			tower.tickAi(-1, 0);
		assertEquals(1, tower.state[7]);
		assertEquals(1000, tower.countdown);
	}

	@Test
	public void enemyTanksChaseOrFleeInViewAndFallBackOutOfIt() {
		// off the tank's iso lines, so no line-up stops them
		Enemy2 t = at(new Enemy2(w), 12, 1, 9);
		// With fallback 1, a tank in view chases and one out of view takes the fallback. Mode 1
		// makes it chase even out of view. In mode 2, a tank in view flees and its aim timer is
		// cleared.
		t.fallbackBehavior = 1;
		t.inView = true;
		t.attackAction(2);
		assertEquals(Enemy2.BEHAVIOR_CHASE, t.behavior);
		t.inView = false;
		t.attackAction(2);
		assertEquals(1, t.behavior);
		t.mode = 1;
		t.attackAction(2);
		assertEquals(Enemy2.BEHAVIOR_CHASE, t.behavior);
		t.mode = 2;
		t.inView = true;
		t.attackAction(2);
		assertEquals(Enemy2.BEHAVIOR_FLEE, t.behavior);
		assertEquals(0, t.aimTimer);
	}

	@Test
	public void infantryDamageDependsOnLockAndAmount() {
		CatUnit soldier = at(new CatUnit(w), 13, 1, 9);
		// 3 damage takes the soldier to 7 health and stance 1. 200 damage sets state[10] to 6 and
		// stance 0, while 250 sets it to 5.
		soldier.takeDamage(3);
		assertEquals(7, soldier.health);
		assertEquals(1, soldier.stance);
		CatUnit other = at(new CatUnit(w), 13, 1, 9);
		other.takeDamage(200);
		assertEquals(6, other.state[10]);
		assertEquals(0, other.stance);
		other = at(new CatUnit(w), 13, 1, 9);
		other.takeDamage(250);
		assertEquals(5, other.state[10]);

		// a locked unit walking recoils and starts its charge, unharmed
		CatUnit officer = at(new CatUnit(w), 14, 1, 9);
		// The layer 14 unit is the locked officer.
		officer.takeDamage(50);
		assertEquals(2, officer.state[10]);
		assertEquals(100, officer.health);
		assertEquals(officer.maxCooldown, officer.cooldown);
		// aiming, it takes the damage, and 200 or more counts only 5
		officer.setAnimation(0, 1);
		// While aiming with setAnimation(0, 1), 200 damage costs it only 5 of its 100 health.
		officer.takeDamage(200);
		assertEquals(95, officer.health);
	}
}
