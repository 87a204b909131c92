/*
 * Runs level 1 as a player would and checks what its scripts do. Starting a new game runs the
 * enter event, whose counter, timer and flag are checked first. The test then drives the tank onto
 * the tunnel tile with a key press, waits for the tunnel's message and checks the commands that
 * followed it. Last, with the game paused, it calls runScript with a level-change word and reads
 * save slot 0 back through ProgressionTest.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J11: the level's scripts: the enter event's commands and the trigger tile's. */
public class ScriptTest {

	@Test
	public void enterEventSetsCounterTimerAndFlagAndTheTriggerTileRunsItsScript() throws Exception {
		GameMap w = newGame(false);
		// level 1's enter event: counter mode (7), the level timer (2) and a flag (10)
		assertEquals(1, w.mode);
		assertEquals(2, w.remaining);
		// Section 5 holds the level timer, set to 600 by the enter event and already counting
		// down.
		int timer = w.getAttribute(5, 0, false);
		assertTrue(timer > 0 && timer < 600);
		// flag(1, 1, 1) sets bit 1, which is bit 1 of flags[0].
		assertEquals(2, ((int[]) get(w, "flags"))[0] & 2);
		// the new game's level change saved slot 0; blank it to see command 9 write it again
		RecordStore rs = RecordStore.openRecordStore("game", false);
		// An empty record in slot 0, so any data found there later must have been written by the
		// tunnel's command 9.
		rs.setRecord(w.saveSlots[0], new byte[0], 0, 0);

		// the tunnel, a frameless actor, blocks the tank and runs its event-4 script
		canvas.keyPressed(UP);
		waitFor("the tunnel's text", () -> get(canvas, "listItems") != null, 3000);
		canvas.keyReleased(UP);
		// The data string carries one extra leading character that the list does not show.
		assertEquals("发现地道！坦克穿过地道。", ((String[]) get(canvas, "listItems"))[0]);
		closeMessageBox();
		// 13 placed the tank at column 8, row 9, 9 saved slot 0, 3 set the tunnel's store slot to 2
		assertEquals(8, w.player.state[0]);
		assertEquals(9, w.player.state[1]);
		int[] saved = ProgressionTest.slotZero(w);
		// Slot 0 holds level id, column, row and facing. Column 4 is the level's entry point from
		// the program script, not column 8 where command 13 placed the tank.
		assertEquals(1, saved[0]);
		assertEquals(4, saved[1]);
		assertEquals(2, w.getStoreValue(-1, 1, 0, false));

		// 1 with no level-complete action before it still saves the level it enters
		canvas.hideNotify();
		sleep(150);
		// Payload 1 << 12 | 4 << 7 | 16 << 2 | 2 = 4674: level index 1, column 4, row 16, facing
		// 2. The level id becomes index + 1 = 2.
		w.runScript(new int[] { ScriptRulesTest.cmd(6, 0, 0, 1, 1 << 12 | 4 << 7 | 16 << 2 | 2) }, 6, 1, 1, null, null);
		assertEquals(2, w.levelId);
		assertArrayEquals(new int[] { 2, 4, 16, 2 }, ProgressionTest.slotZero(w));
	}
}
