/*
 * Runs CatMID in MicroEmulator's headless host inside the test's own JVM and drives it as a player
 * would. start launches it and keeps its GameCanvas in the shared canvas field; toMainMenu and
 * newGame press through the opening screens. The other helpers press keys, read private fields by
 * reflection, read screen pixels and wait on conditions with a time limit. Every helper reads
 * canvas, so each test begins with start, toMainMenu or newGame, which replace it. All waiting is
 * by polling.
 */
package jdev;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Test helper: starts CatMID in MicroEmulator's Headless inside this JVM, as the host starts it,
 * and presses the keys of its canvas.
 */
final class Phone {
	/**
	 * Values of the canvas's private screenState.
	 */
	static final int MENU = 100, GAME = 101, SPLASH = 103, MESSAGE = 120;
	/**
	 * Key codes passed to keyPressed; number keys are passed as their characters.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * The canvas of the latest start.
	 */
	static GameCanvas canvas;

	/** rms "memory" keeps records for this start only; "file" keeps them in user.home for the next. */
	static String rms = "memory";

	static GameCanvas start() {
		System.setProperty("java.awt.headless", "true");
		// With the system class loader the MIDlet uses the same classes as this test, so its
		// canvas can be cast to GameCanvas.
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "jdev.CatMID" });
		waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 5000);
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return canvas;
	}

	/** Through the logo and the sound question to the main menu. */
	static GameCanvas toMainMenu(boolean sound) {
		start();
		// Presses 0 every 100 ms until the sound question's screen. The left soft key then answers
		// with sound, the right without.
		while (screen() != SPLASH) {
			canvas.keyPressed('0');
			canvas.keyReleased('0');
			sleep(100);
		}
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
		waitForMainMenu();
		return canvas;
	}

	static void waitForMainMenu() {
		waitFor("the main menu", () -> screen() == MENU && get(canvas, "popupLines") != null, 3000);
	}

	/** Main menu item 1, then past the briefing and the level's enter text into play. */
	static GameMap newGame(boolean sound) {
		toMainMenu(sound);
		press(DOWN);
		press(FIRE);
		waitFor("the briefing", () -> screen() == MESSAGE, 5000);
		press(SOFT_RIGHT);
		closeMessageBox();
		waitFor("play", () -> screen() == GAME && canvas.world.getAttribute(0, 0, false) == 4, 3000);
		return canvas.world;
	}

	/** Brings level 1's two tanks into view and destroys them, which completes the level. */
	static void completeLevelOne() {
		GameMap w = canvas.world;
		for (int n = 0; n < 2; n++) {
			// Always index 0, because the tank killed last is gone from the list by then.
			Enemy2 tank = EnemyTankTest.tank(w, 0);
			canvas.hideNotify();
			sleep(100);
			// Placed 80 pixels left of and 40 below the player while paused, then shown for 200 ms
			// before it is killed.
			EnemyTankTest.put(tank, w.player.position[0] - 80, w.player.position[1] + 40);
			canvas.showNotify();
			sleep(200);
			tank.takeDamage(tank.health);
			waitFor("the tank's death", () -> !w.activeEntities.contains(tank), 3000);
		}
	}

	/** The first of the level's actors of this type that the condition accepts, or null. */
	static <T> T find(GameMap w, Class<T> type, Predicate<T> which) {
		for (int i = 0; i < w.activeEntities.size(); i++) {
			Object a = w.activeEntities.elementAt(i);
			// Subclass instances match too, unlike in EnemyTankTest.tank.
			if (type.isInstance(a) && which.test(type.cast(a)))
				return type.cast(a);
		}
		return null;
	}

	/** Waits for a message box, lets it slide in, and closes it with fire. */
	static void closeMessageBox() {
		waitFor("a message box", () -> get(canvas, "listItems") != null, 5000);
		// Gives the box 300 ms to slide in before fire closes it.
		sleep(300);
		press(FIRE);
		waitFor("the box to close", () -> get(canvas, "listItems") == null, 3000);
	}

	/** The phone's screen. */
	static MutableImage display() {
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		// The device display keeps its emulator context in a private field, reached by reflection.
		return ((EmulatorContext) get(display, "context")).getDisplayComponent().getDisplayImage();
	}

	/** The colour the phone's screen shows at x, y. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		display().getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte, leaving 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Waits for the screen to show the colour at x, y, as it does between two paints. */
	static void waitForPixel(int x, int y, int colour) {
		waitFor(Integer.toHexString(colour) + " at " + x + "," + y, () -> pixel(x, y) == colour, 2000);
	}

	/** The colour of the map's tile under the screen's x, y: grass tile 1 or the other grass. */
	static int tileColour(int x, int y) {
		GameMap w = canvas.world;
		// Turns screen into map coordinates by removing the view offset. Cells are 48 pixels wide
		// and 24 high, and the tile is the cell's low byte.
		int mx = x - w.viewState[6], my = y - w.viewState[7];
		return (w.cellGrid[my / 24][mx / 48] & 0xff) == 1 ? 0x4a7a30 : 0x55873a;
	}

	static int screen() {
		return ((Byte) get(canvas, "screenState")).intValue();
	}

	/**
	 * Both waits give the game loop time to see the key go down and then up.
	 */
	static void press(int key) {
		canvas.keyPressed(key);
		sleep(120);
		canvas.keyReleased(key);
		sleep(120);
	}

	static void hold(int key, int ms) {
		canvas.keyPressed(key);
		sleep(ms);
		canvas.keyReleased(key);
		// The 150 ms after release lets the motion stop before the caller reads positions.
		sleep(150);
	}

	static void waitFor(String what, BooleanSupplier condition, int ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms; past the deadline it fails, naming what it waited for.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static Object get(Object o, String name) {
		// Walks up the class chain so fields declared in a superclass are found. A missing field
		// fails with its name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		throw new RuntimeException(name);
	}

	static void sleep(int ms) {
		try {
			// An interrupt ends the test rather than shortening the wait.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
