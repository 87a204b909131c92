/*
 * Opens the in-game menu with the left soft key and checks its six items. The hint shows the
 * level's title and info, and the sound item turns sound off. Quitting asks a question and returns
 * to the main menu. After that, level one's exit event has cleared its flag, and the level's grid
 * and actors are released.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J10: the game menu: hint, sound, and back to the main menu after the question. */
public class GameMenuTest {

	/**
	 * Opens the game menu and selects an item by counting downs from the first item, so it relies
	 * on the menu opening at item 0 each time.
	 */
	static void choose(int item) {
		press(SOFT_LEFT);
		waitFor("the game menu", () -> get(canvas, "popupLines") != null, 2000);
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(FIRE);
	}

	@Test
	public void hintSoundAndQuitToTheMainMenuRunningTheExitEvents() {
		GameMap w = newGame(true);
		press(SOFT_LEFT);
		waitFor("the game menu", () -> get(canvas, "popupLines") != null, 2000);
		String[] items = (String[]) get(canvas, "popupLines");
		// Item 2's label shows sound on, since the game started with sound.
		assertEquals(6, items.length);
		assertEquals("声音：开", items[2]);
		// The right soft key closes the menu without choosing.
		press(SOFT_RIGHT);
		waitFor("the menu to close", () -> get(canvas, "popupLines") == null, 2000);

		// the hint is the level's header string 1, title and info
		choose(0);
		waitFor("the hint", () -> get(canvas, "title") != null, 2000);
		assertEquals("第一关：前哨", get(canvas, "title"));
		assertTrue(String.join("", canvas.bodyLines).startsWith("摧毁两辆敌军坦克"));
		press(FIRE);
		waitFor("the hint to close", () -> get(canvas, "title") == null, 2000);

		choose(2);
		waitFor("sound off", () -> !canvas.soundOn, 2000);

		// The same array object is read again after quitting, so the later check sees the exit
		// event's change.
		int[] flags = (int[]) get(w, "flags");
		// Bit 2 of flags[0] is set while level one runs.
		assertEquals(2, flags[0] & 2);
		choose(5);
		waitFor("the question", () -> get(canvas, "listItems") != null, 2000);
		assertEquals("退出游戏？", ((String[]) get(canvas, "listItems"))[0]);
		closeMessageBox();
		waitFor("the main menu", () -> screen() == MENU, 2000);
		// level 1's exit event cleared its flag, and the level is released
		assertEquals(0, flags[0] & 2);
		assertNull(w.cellGrid);
		assertEquals(0, w.activeEntities.size());
	}
}
