/*
 * Checks the sound switch from the main menu and the star key, and that a track really plays. The
 * menu's sound item and '*' both flip canvas.soundOn, and the item's text shows the new state.
 * Starting a game brings up the briefing, whose title track is read from the canvas's private
 * players array. Turning sound off must take that player out of the STARTED state.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** J14: the question, the menu's sound item and * switch sound; tracks play as MMAPI players. */
public class SoundTest {

	@Test
	public void soundSwitchesAndTheBriefingsTrackStartsAndStops() {
		toMainMenu(true);
		assertTrue(canvas.soundOn);
		// main menu item 2
		press(DOWN);
		// Two steps down from item 0 reach item 2, the sound item.
		press(DOWN);
		press(FIRE);
		// Polled rather than read at once, because the switch takes effect after the key press
		// returns.
		waitFor("sound off", () -> !canvas.soundOn, 2000);
		waitFor("the menu again", () -> get(canvas, "popupLines") != null, 2000);
		assertEquals("声音：关", ((String[]) get(canvas, "popupLines"))[2]);
		// The star key flips the setting straight away, without a menu.
		press('*');
		assertTrue(canvas.soundOn);

		// the briefing plays track 0, the title music, through a player of the host's
		press(DOWN);
		press(FIRE);
		waitFor("the briefing", () -> screen() == MESSAGE, 5000);
		Player title = ((Player[]) get(canvas, "players"))[0];
		assertNotNull(title);
		assertEquals(Player.STARTED, title.getState());
		press('*');
		assertFalse(canvas.soundOn);
		// Any state but STARTED passes, so stopping or closing the player both satisfy it.
		assertTrue(title.getState() != Player.STARTED);
	}
}
