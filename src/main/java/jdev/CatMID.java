package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 * Manages the application lifecycle and shows the game canvas.
 */
public class CatMID extends MIDlet {
    
    private GameCanvas game = new GameCanvas();
    private static CatMID instance;
    
    /**
     * Constructor.
     */
    public CatMID() {
        // Kept static so quit() can reach the running MIDlet without holding a reference to it.
        instance = this;
    }
    
    /**
     * Called when the application is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        game.world.saveSettings();
    }
    
    /**
     * Called when the application is paused.
     */
    public void pauseApp() {
        // No pause logic needed
    }
    
    /**
     * Quits the application.
     */
    public static void quit() {
        // notifyDestroyed does not call destroyApp, so settings are saved here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    /**
     * Starts the application.
     */
    public void startApp() {
        if (game == null) {
            game = new GameCanvas();
        }
        // startApp can run again after a pause, and the existing canvas is reused.
        Display.getDisplay(this).setCurrent(game);
    }
}
