/*
 * Fires the player's tank and follows the shot. Its kind, shooter, damage and end point come from
 * the turret's weapon row. The weapon's sound plays, the reload timer runs, and the hit plus the
 * impact's splash lower the bunker's countdown.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J4: fire sends a projectile of the turret's kind; the reload bar refills; hits hurt. */
public class FireTest {

	static Projectile shot(GameMap w) {
		return shot(w, -1, null);
	}

	/** A projectile of this kind (any, if negative) fired by this shooter (any, if null). */
	static Projectile shot(GameMap w, int kind, Actor by) {
		// target holds the shooter, as the assertSame in the test shows.
		return find(w, Projectile.class, p -> (kind < 0 || p.kind == kind) && (by == null || p.target == by));
	}

	@Test
	public void fireShootsTheTurretsWeaponAndTheHitAndItsImpactHurtTheBunker() {
		GameMap w = newGame(true);
		MenuScreen tank = w.player;
		// Element 3 of the level's actors is the bunker, starting at countdown 40.
		Enemy bunker = (Enemy) w.activeEntities.elementAt(3);
		assertEquals(40, bunker.countdown);
		// The shot's start in iso units, offset 8, 4 pixels from the tank's position.
		int startIso = tank.isoX(tank.position[0] + 8, tank.position[1] + 4);

		canvas.keyPressed(FIRE);
		waitFor("the shot", () -> shot(w) != null, 1000);
		canvas.keyReleased(FIRE);
		Projectile p = shot(w);
		byte[] weapon = w.gridTable[tank.kind];
		assertEquals(tank.kind, p.kind);
		assertSame(tank, p.target);
		assertEquals(weapon[1], p.damage);
		// boundX is where the shot stops: start plus weapon[3] * 15 iso units.
		assertEquals(startIso + weapon[3] * 15, p.boundX);
		assertEquals(weapon[6], canvas.musicTrack);
		// The reload has started and never exceeds the weapon's entry 4.
		assertTrue(tank.reloadTimer > 0 && tank.reloadTimer <= weapon[4]);

		// Once the shot is gone, the bunker has lost the hit's damage plus 1 for the splash;
		// damage 5 would leave 40 - 5 - 1 = 34.
		waitFor("the impact to end", () -> shot(w) == null, 3000);
		// the hit, then the impact's splash on what stands near it
		assertEquals(40 - weapon[1] - 1, bunker.countdown);
		waitFor("the reload", () -> tank.reloadTimer == 0, 3000);
	}
}
