/*
 * Completes level one and checks the move to level 2: level id, caption and the slot 0 record.
 * Hull 3 and turret 3 can then be chosen. Quitting and starting a new game rewrites slot 0 for
 * level 1. The default memory store keeps the record for the whole start.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J12: completing a level moves to the next, saves slot 0, and unlocks follow the level. */
public class ProgressionTest {

	static int[] slotZero(GameMap w) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("game", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(w.saveSlots[0])));
		// The slot record holds a byte and three ints: level, start cell column, start cell row
		// and facing, as ContinueTest finds them loaded.
		return new int[] { in.readByte(), in.readInt(), in.readInt(), in.readInt() };
	}

	@Test
	public void levelOneCompletedGoesToLevelTwoSavedWithItsUnlocks() throws Exception {
		GameMap w = newGame(false);
		completeLevelOne();
		// the level-complete action raised the level number: level 2
		waitFor("level 2's briefing", () -> screen() == MESSAGE, 5000);
		assertEquals(2, w.levelId);
		assertEquals("第二关", w.caption);
		// Level 2 starts at cell 4, 16, facing 2.
		assertArrayEquals(new int[] { 2, 4, 16, 2 }, slotZero(w));
		press(SOFT_RIGHT);
		closeMessageBox();

		// hull 3 and turret 3 unlock at level 2
		press(SOFT_RIGHT);
		waitFor("the radar", () -> canvas.gameRunning, 2000);
		// Three downs and rights reach hull 3 and turret 3, which FIRE now accepts.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(3, w.player.variant);
		assertEquals(3, w.player.kind);

		// a new game from there saves level 1 again
		GameMenuTest.choose(5);
		closeMessageBox();
		waitForMainMenu();
		press(DOWN);
		press(FIRE);
		waitFor("the briefing", () -> screen() == MESSAGE, 5000);
		assertEquals(1, w.levelId);
		// Level 1 again, at cell 4, 4, facing 0.
		assertArrayEquals(new int[] { 1, 4, 4, 0 }, slotZero(w));
	}
}
