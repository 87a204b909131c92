/*
 * Opens credits (screen 3) and help (screen 4) from main menu items 3 and 4 and from game menu
 * items 3 and 4. It checks how far each one scrolls and closes each with a different key. Each
 * returns to the screen it came from.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** J15: credits and help open from both menus, scroll with up and down, and close. */
public class CreditsHelpTest {

	static int selected() {
		// The canvas's private scroll index, read by reflection.
		return (Integer) get(canvas, "selectedIndex");
	}

	static void scrollAndClose(int screen, int closeKey, int back) {
		waitFor("screen " + screen, () -> screen() == screen, 3000);
		sleep(100);
		// the credits scroll; the help text fits its frame and has nowhere to scroll
		int most = screen == 3 ? 2 : 0;
		// Two downs then one up: credits reach 2 and come back to 1, while help stays at 0
		// throughout.
		press(DOWN);
		press(DOWN);
		assertEquals(most, selected());
		press(UP);
		assertEquals(Math.max(most - 1, 0), selected());
		press(closeKey);
		waitFor("the screen to close", () -> screen() == back, 2000);
	}

	@Test
	public void creditsAndHelpFromBothMenus() {
		toMainMenu(false);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(FIRE);
		scrollAndClose(3, SOFT_RIGHT, MENU);
		// Waits until the main menu shows its lines again before stepping down to help.
		waitFor("the main menu", () -> get(canvas, "popupLines") != null, 2000);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		scrollAndClose(4, FIRE, MENU);

		newGame(false);
		GameMenuTest.choose(3);
		scrollAndClose(3, -8, GAME);
		GameMenuTest.choose(4);
		scrollAndClose(4, SOFT_RIGHT, GAME);
	}
}
