/*
 * Pauses the game and checks that the tick counter vars[0] stops. It then paints the screen over
 * in magenta, resumes, and waits for the ticks and for a tile's colour to come back. This shows
 * showNotify repaints the whole screen, not only the changed parts.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** J17: hideNotify stops the game loop's work; showNotify resumes it with a full redraw. */
public class PauseTest {

	@Test
	public void hiddenGameStandsStillAndRedrawsAllWhenShownAgain() {
		GameMap w = newGame(false);
		canvas.hideNotify();
		sleep(150);
		int ticks = w.vars[0];
		sleep(400);
		// No tick happens in 400 ms while hidden.
		assertEquals(ticks, w.vars[0]);
		// something else drew over the screen meanwhile
		Graphics g = display().getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		canvas.showNotify();
		waitFor("the game's ticks", () -> w.vars[0] > ticks, 1000);
		waitForPixel(4, 4, tileColour(4, 4));
	}
}
