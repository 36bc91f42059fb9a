// The MIDlet: shows the game canvas and runs its loop on a thread of its own.

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Spore extends MIDlet {

    /** The game canvas; set in the first startApp. */
    static GameCanvas canvas;

    /** The display of this MIDlet; set before the canvas is made. */
    static Display display;

    /** The thread running the game loop; null while none runs (showNotify starts a new one). */
    Thread thread;

    /** First call: makes the canvas and starts the loop. Later calls (after pauseApp) do nothing. */
    protected void startApp() {
        if (canvas != null && canvas.spore == this) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
        canvas.isRunning = true;
        thread = new Thread(canvas);
        thread.start();
    }

    /** Nothing to do: the canvas pauses itself in hideNotify. */
    protected void pauseApp() {
    }

    /** The platform ends the MIDlet: save and stop, and let the loop leave without a second notifyDestroyed. */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.needsRestart = true;
            shutdown();
        }
    }

    /** Ends the game: the loop stops, then run() calls shutdown() and notifyDestroyed(). */
    void quit() {
        canvas.isRunning = false;
    }

    /** Saves the settings and the game and stops the sound. */
    void shutdown() {
        if (canvas.settings != null) {
            canvas.settings.saveSettings();
            canvas.settings.saveGame();
        }
        canvas.audio.stopAll();
    }
}
