/*
 * Checks the encoding rules that GameMap.runScript, getAttribute, getStoreValue and the cell
 * accessors follow, by running hand-built command words against one game in level 1. Class setup
 * starts the game, pauses it and keeps a reference to its private flags array. Each test then
 * calls runScript directly and checks flags, fields or cells. All tests share that one paused
 * game, so each restores whatever it changes.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules runScript rests on: command words, selectors, sections, stores and cells. */
public class ScriptRulesTest {

	/**
	 * One game serves every test; a value left changed by one test would be seen by the next.
	 */
	static GameMap w;
	static int[] flags;

	@BeforeClass
	public static void pausedInLevelOne() {
		w = newGame(false);
		// hideNotify pauses the game, and the sleep lets a frame already in progress finish before
		// the tests touch state.
		canvas.hideNotify();
		sleep(150);
		// Read once by reflection; flag() reads this same array, so it sees every later write that
		// runScript makes.
		flags = (int[]) get(w, "flags");
	}

	@AfterClass
	public static void resume() {
		canvas.showNotify();
	}

	/** event << 28 | compare varState << 27 | selector << 24 | opcode << 20 | payload */
	static int cmd(int event, int useState, int selector, int opcode, int payload) {
		// Worked value: cmd(6, 0, 3, 10, 81) is 0x60000000 | 0x03000000 | 0x00A00000 | 0x51 =
		// 0x63A00051. Event 8 or above lands in bit 31 and makes the int negative, but the bit
		// layout is unchanged.
		return event << 28 | useState << 27 | selector << 24 | opcode << 20 | payload;
	}

	static boolean flag(int bit) {
		// Bit 37 reads flags[1] bit 5. Java evaluates / and % before >>, and >> before &.
		return (flags[bit / 32] >> bit % 32 & 1) != 0;
	}

	@Test
	public void eventKindAndSelectorsPickTheCommandsThatRun() {
		// All three words set a flag (opcode 10, value bit 0 = 1). They differ only in selector
		// (0, 3, 3) and in bit 27.
		int[] script = { cmd(6, 0, 0, 10, 37 << 1 | 1), cmd(6, 0, 3, 10, 40 << 1 | 1), cmd(6, 1, 3, 10, 41 << 1 | 1) };
		// Event 5 matches none of the event-6 words, so nothing runs and the call returns false.
		assertFalse(w.runScript(script, 5, 3, 3, null, null));
		assertFalse(flag(37));
		// selector 0 always runs; bit 27 clear compares with varEntity, set with varState
		w.runScript(script, 6, 3, 0, null, null);
		// Third argument varEntity 3, fourth varState 0. Word 0 has selector 0 and runs; word 1
		// compares 3 with varEntity and runs; word 2 compares 3 with varState 0 and is skipped.
		assertTrue(flag(37));
		assertTrue(flag(40));
		assertFalse(flag(41));
		// Now varState is 3, so word 2 runs.
		w.runScript(script, 6, 0, 3, null, null);
		assertTrue(flag(41));
		// Payload 37 << 1 with bit 0 clear writes 0 to the flag.
		w.runScript(new int[] { cmd(6, 0, 0, 10, 37 << 1) }, 6, 1, 1, null, null);
		assertFalse(flag(37));
		// a varEntity of 7 (no store) skips the script; an interaction reports itself consumed
		w.runScript(new int[] { cmd(6, 0, 0, 10, 42 << 1 | 1) }, 6, 7, 1, null, null);
		assertFalse(flag(42));
		// Opcode 12 makes runScript return true only under event 4; the same word under event 6
		// returns false.
		assertTrue(w.runScript(new int[] { cmd(4, 0, 0, 12, 0) }, 4, 1, 1, null, null));
		assertFalse(w.runScript(new int[] { cmd(6, 0, 0, 12, 0) }, 6, 1, 1, null, null));
	}

	@Test
	public void countersAndTimersTakeTheirFieldsAndTimersRaiseEventEight() {
		// Saved here and put back below so the shared game keeps its level-1 counter.
		byte mode = w.mode;
		int remaining = w.remaining, count = w.curCount;
		// Payload 1 << 14 | 835: mode 1, and 835 - 832 = 3 goes to remaining, while curCount is
		// reset to 0.
		w.runScript(new int[] { cmd(6, 0, 0, 7, 1 << 14 | 835) }, 6, 1, 1, null, null);
		assertEquals(1, w.mode);
		assertEquals(3, w.remaining);
		assertEquals(0, w.curCount);
		// In mode 2 the same field goes to curCount: 842 - 832 = 10.
		w.runScript(new int[] { cmd(6, 0, 0, 7, 2 << 14 | 842) }, 6, 1, 1, null, null);
		assertEquals(10, w.curCount);
		w.mode = mode;
		w.remaining = remaining;
		w.curCount = count;

		// command 2: an actor's timer, the level script's section 5, any other script's section 4
		Actor a = new Actor(w, 0, 0);
		// With an actor given, the timer value 77 goes to the actor's position[2] rather than to a
		// section.
		w.runScript(new int[] { cmd(6, 0, 0, 2, 77) }, 6, 1, 1, null, a);
		assertEquals(77, a.position[2]);
		// Both scripts are swapped out in the try block and restored in finally, so a failed
		// assertion cannot leave them replaced.
		int[] level = w.levelData[0], program = canvas.programScript;
		try {
			w.levelData[0] = new int[] { cmd(6, 0, 0, 2, 1), cmd(8, 0, 0, 10, 50 << 1 | 1) };
			canvas.programScript = new int[] { cmd(8, 0, 0, 10, 51 << 1 | 1) };
			// This runs the level script itself, so its timer lands in section 5. The script
			// passed next is any other array, so its timer lands in section 4.
			w.runScript(w.levelData[0], 6, 1, 1, null, null);
			w.runScript(new int[] { cmd(6, 0, 0, 2, 2) }, 6, 1, 1, null, null);
			assertEquals(1, w.getAttribute(5, 0, false));
			assertEquals(2, w.getAttribute(4, 0, false));
			// First tick: section 5 runs out from 1 and raises event 8 on the level script,
			// setting flag 50. Section 4 started at 2 and has not yet run out.
			w.update(0);
			assertTrue(flag(50));
			assertFalse(flag(51));
			// Second tick: section 4 runs out and event 8 runs canvas.programScript, setting flag
			// 51.
			w.update(0);
			assertTrue(flag(51));
		} finally {
			w.levelData[0] = level;
			canvas.programScript = program;
		}
	}

	@Test
	public void sectionsShareTheVarsWordsAndWritesSpillOver() {
		// The writes below go into w.vars itself, so a copy is kept for finally.
		int[] vars = w.vars.clone();
		try {
			// Section 4 is the low 16 bits of vars[2] and section 5 the high 16 bits, giving
			// 0x5678 << 16 | 0x1234.
			w.getAttribute(4, 0x1234, true);
			w.getAttribute(5, 0x5678, true);
			assertEquals(0x56781234, w.vars[2]);
			// section 1 is a byte; a wider value spills into section 2, the map id
			w.getAttribute(1, 0x1ff, true);
			assertEquals(0xff, w.getAttribute(1, 0, false));
			assertEquals(1, w.getAttribute(2, 0, false));
		} finally {
			// Copies back into the existing array instead of assigning a new one.
			System.arraycopy(vars, 0, w.vars, 0, vars.length);
		}
	}

	@Test
	public void storesAnswerSevenWithoutAStoreOrSlotAndCommandsThreeAndEightWriteThem() {
		// level 2 has not been visited: no store
		assertEquals(7, w.getStoreValue(1, 0, 0, false));
		// Page -1 is the current map, which has a store, but it has no slot 99, so the answer is
		// again 7.
		assertEquals(7, w.getStoreValue(-1, 99, 0, false));
		// Slot 3's original value, written back at the end of the test.
		byte slot3 = w.getStoreValue(-1, 3, 0, false);
		// command 3: page field 0 is the current map, 4 value bits; the slot's actors hear the value
		int[] heard = { 0 };
		Actor watcher = new Actor(w, 0, 0) {
			void onEvent(int value) {
				heard[0] = value;
			}
		};
		// state[8] holds the slot an actor belongs to; this one hears writes to slot 3.
		watcher.state[8] = 3;
		// Added only for the one runScript call and removed at once, so no game update ever sees
		// it.
		w.activeEntities.addElement(watcher);
		// Payload 0 << 12 | 3 << 4 | 9 = 57: current map, slot 3, value 9.
		w.runScript(new int[] { cmd(6, 0, 0, 3, 0 << 12 | 3 << 4 | 9) }, 6, 1, 1, null, null);
		w.activeEntities.removeElement(watcher);
		assertEquals(9, w.getStoreValue(-1, 3, 0, false));
		assertEquals(9, heard[0]);
		// command 8: an absolute page; value 0 keeps the slot but hides the slot's actors
		Actor tank = EnemyTankTest.tank(w, 1);
		// Payload 0 << 10 | 0 << 5 | 3 = 3: absolute page 0, value 0, slot 3.
		w.runScript(new int[] { cmd(6, 0, 0, 8, 0 << 10 | 0 << 5 | 3) }, 6, 1, 1, null, null);
		// The game is in level 1, so absolute page 0 is the same store that page -1 reached above,
		// still holding 9.
		assertEquals(9, w.getStoreValue(0, 3, 0, false));
		// state[7] of -1 is the hidden pose.
		assertEquals(-1, tank.state[7]);
		// Payload 0 << 10 | 5 << 5 | 3 = 163 writes 5 to slot 3.
		w.runScript(new int[] { cmd(6, 0, 0, 8, 0 << 10 | 5 << 5 | 3) }, 6, 1, 1, null, null);
		assertEquals(5, w.getStoreValue(0, 3, 0, false));
		w.getStoreValue(-1, 3, slot3, true);
	}

	@Test
	public void enemyCommandsWithNoTriggeringActorPassOver() {
		Enemy2 tank = EnemyTankTest.tank(w, 0);
		// Saved so the assertions can show that neither enemy command touched the tank.
		byte mode = tank.mode, patrolDirection = tank.patrolDirection;
		// a level or program script's 14 and 11 have no actor to set; the commands after them run
		w.runScript(new int[] { cmd(6, 0, 0, 14, 3 << 15 | tank.slot << 10), cmd(6, 0, 0, 11, tank.slot << 14 | 3 << 8),
				cmd(6, 0, 0, 10, 43 << 1 | 1) }, 6, 1, 1, null, null);
		assertEquals(mode, tank.mode);
		assertEquals(patrolDirection, tank.patrolDirection);
		// Flag 43 is set by the third word, so the first two fell through without ending the
		// script.
		assertTrue(flag(43));
	}

	@Test
	public void cellFieldsAreMaskedAndShifted() {
		// The whole cell word is saved, since setCell writes into cellGrid in place.
		int cell = w.cellGrid[0][0];
		try {
			// field 3, the script layer: mask 0xff at bit 16
			assertTrue(w.setCell(0, 0, 3, 0x1ab));
			assertEquals(0xab, w.getCell(0, 0, 3));
			// Only bits 16 to 23 may change; the tile and type fields stay as they were.
			assertEquals(cell & 0xff00ffff, w.cellGrid[0][0] & 0xff00ffff);
			// field 1 has no mask in these levels; outside the map is empty
			assertFalse(w.setCell(0, 0, 1, 5));
			// A zero mask leaves nothing to write or read, so setCell reports false and getCell
			// gives 0.
			assertEquals(0, w.getCell(0, 0, 1));
			// Reads outside the grid, or of a field past the five defined ones, give 0 rather than
			// throwing.
			assertEquals(0, w.getCell(-1, 0, 0));
			assertFalse(w.setCell(0, 99, 0, 1));
			assertEquals(0, w.getCell(0, 0, 5));
		} finally {
			w.cellGrid[0][0] = cell;
		}
	}
}
