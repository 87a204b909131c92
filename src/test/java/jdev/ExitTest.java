/*
 * Checks that the settings reach the record store both on the host's destroyApp and on exit from
 * the main menu. It also checks that a new start reads the save slots back. A file record store
 * under a fresh temporary home keeps the records between the two starts.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J16: exit and the host's destroyApp save the settings; the next start reads them. */
public class ExitTest {

	static boolean storedSound() throws Exception {
		// Record 1 of store "game" begins with the sound flag. Opening without create fails if no
		// store was written.
		RecordStore rs = RecordStore.openRecordStore("game", false);
		return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readBoolean();
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
		// the host's file record stores, in a home of this test's own, outlive the first start
		System.setProperty("user.home", Files.createTempDirectory("catmid").toString());
		rms = "file";
		GameMap w = newGame(true);
		int slot = w.saveSlots[0];
		// The record id of save slot 0 is positive once a game is under way.
		assertTrue(slot > 0);
		// the host's destroyApp saves them
		canvas.soundOn = false;
		((CatMID) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		// destroyApp wrote the sound flag as the canvas held it.
		assertFalse(storedSound());

		press('*');
		GameMenuTest.choose(5);
		closeMessageBox();
		waitForMainMenu();
		// Main menu item 5 is exit, and the game's main thread must end within 3 seconds.
		for (int i = 0; i < 5; i++)
			press(DOWN);
		press(FIRE);
		Thread game = (Thread) get(canvas, "mainThread");
		game.join(3000);
		assertFalse(game.isAlive());
		assertTrue(storedSound());

		// the next start reads the save slots back
		toMainMenu(false);
		// A new world, yet slot 0's record id is read back from the store.
		assertNotSame(w, canvas.world);
		assertEquals(slot, canvas.world.saveSlots[0]);
	}
}
