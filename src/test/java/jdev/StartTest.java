/*
 * Starts the game from nothing and checks the path through logo, loading and sound question to the
 * main menu. It then reads the settings record that the first run writes to the empty "game"
 * record store. A key press on the logo shortens its countdown, the right soft key answers the
 * question with sound off, and the menu's sound line must show the off word. The record holds a
 * boolean and four save-slot ints, all -1, which GameMap.saveSlots mirrors.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J1: the host starts CatMID; logo, loading, the sound question, the main menu. */
public class StartTest {

	@Test
	public void logoThenSoundQuestionThenMainMenuWithSettingsInTheStore() throws Exception {
		start();
		// Screen 0 is the logo.
		assertEquals(0, screen());
		// a key on the logo cuts its countdown to 7
		canvas.keyPressed('0');
		// frameCount is the logo's countdown; a key press drops it to at most 7.
		assertTrue((Integer) get(canvas, "frameCount") <= 7);
		waitFor("the sound question", () -> screen() == SPLASH, 5000);
		// The right soft key answers no, which leaves soundOn false.
		press(SOFT_RIGHT);
		waitForMainMenu();
		assertEquals(MENU, screen());
		assertFalse(canvas.soundOn);
		String[] items = (String[]) get(canvas, "popupLines");
		// Six items, one per line of text table 0.
		assertEquals(6, items.length);
		assertEquals(canvas.getLine(canvas.textTable[0], 2).replace("%0", "关"), items[2]);

		// an empty store got the settings record first: the sound flag and four unused slots
		RecordStore rs = RecordStore.openRecordStore("game", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		// The sound flag is skipped; only the slot ints are checked.
		in.readBoolean();
		for (int i = 0; i < 4; i++)
			assertEquals(-1, in.readInt());
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, canvas.world.saveSlots);
	}
}
