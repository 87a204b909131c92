/*
 * Destroys each kind of structure in level 1 and checks how it ends: the depot and its partner
 * become a wreck, the bunker falls and then lies ruined, and the tower fires before it is wrecked.
 * structure finds an Enemy by the range field of its layer tag, and wreckAt recognises wrecks by
 * their frames. fire waits for the reload to finish, shoots, and waits until the player's shot is
 * gone, so each hit is complete before the next.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J7: the structures of Enemy kinds 10, 11 and 13. */
public class StructureTest {

	static Enemy structure(GameMap w, int kind) {
		// getRange returns the layer tag's range or type field, so kinds 10, 11 and 13 pick out
		// the bunker, depot and tower.
		return find(w, Enemy.class, e -> e.getRange() == kind);
	}

	/** A wreck of type id 28 or 29 at x, y. */
	static Enemy wreckAt(GameMap w, int x, int y) {
		// Type ids 28 and 29 sit at tileSets[1] indices 27 and 28, one below the id.
		return find(w, Enemy.class, e -> e.position[0] == x && e.position[1] == y
				&& (e.frames == canvas.layerFrames[w.tileSets[1][27]] || e.frames == canvas.layerFrames[w.tileSets[1][28]]));
	}

	static void fire(GameMap w) {
		// A FIRE press made while reloading would not shoot, so the test waits for a zero reload
		// timer first.
		waitFor("the reload", () -> w.player.reloadTimer == 0, 3000);
		press(FIRE);
		waitFor("the shot to end", () -> FireTest.shot(w, -1, w.player) == null, 3000);
	}

	@Test
	public void bunkerTakesDamageDepotAndTowerBecomeWrecks() {
		GameMap w = newGame(true);
		// kind 11: one shot of the turret turned to facing 1, and it and its partner become a wreck
		Enemy depot = structure(w, 11);
		assertTrue(w.activeEntities.contains(depot.partner));
		// Key 1 turns the turret to facing 1, toward the depot.
		press('1');
		fire(w);
		assertFalse(w.activeEntities.contains(depot));
		assertFalse(w.activeEntities.contains(depot.partner));
		assertNotNull(wreckAt(w, depot.position[0], depot.position[1]));

		// kind 10: hits lower its countdown; at 0 it falls (pose 4, track 5) and lies ruined (2)
		Enemy bunker = structure(w, 10);
		press('3');
		// At most four shots, stopping early once the countdown is used up.
		for (int i = 0; i < 4 && bunker.countdown > 0; i++)
			fire(w);
		assertTrue(bunker.countdown <= 0);
		// Track 5 is started as the bunker falls.
		assertEquals(5, canvas.musicTrack);
		waitFor("the ruin", () -> bunker.state[7] == 2, 2000);
		// with the tank behind it, it shows its other pose
		canvas.hideNotify();
		sleep(100);
		// Puts the tank at +40, -28 from the bunker while paused; showNotify then resumes the
		// game.
		EnemyTankTest.put(w.player, bunker.position[0] + 40, bunker.position[1] - 28);
		w.dirtyFlags = 127;
		canvas.showNotify();
		// Pose 3 is the ruin's pose with the tank behind it.
		waitFor("the pose behind", () -> bunker.state[7] == 3, 2000);

		// kind 13 rises, fires kind 3 to facing 3, and becomes a wreck when destroyed
		Enemy tower = structure(w, 13);
		waitFor("the tower's shot", () -> FireTest.shot(w, 3, tower) != null, 8000);
		// state[9] of the tower's shot is its facing.
		assertEquals(3, FireTest.shot(w, 3, tower).state[9]);
		// 1000 damage is far above what any shot deals, so one call destroys the tower.
		tower.takeDamage(1000);
		waitFor("the tower's wreck", () -> wreckAt(w, tower.position[0], tower.position[1]) != null, 3000);
		assertFalse(w.activeEntities.contains(tower));
	}
}
