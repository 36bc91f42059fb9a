import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (record stores in memory, so every test class
 * starts as a new user) and drives it with key presses as the phone delivers them.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;

    static GameCanvas canvas;

    /** Starts the game with the shipped .jad. */
    static GameCanvas start() throws InterruptedException {
        return start("creatures.jad");
    }

    /** Starts the game once per JVM with the given .jad and waits for its canvas. */
    static synchronized GameCanvas start(final String jad) throws InterruptedException {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", jad, "Spore"});
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor(new Check() {
                public boolean ok() {
                    return Spore.canvas != null;
                }
            });
            canvas = Spore.canvas;
            // The host calls showNotify when the canvas is shown; it waits 500 ms and then clears the held keys,
            // so a key pressed on the first panel before that would be lost.
            waitFor(new Check() {
                public boolean ok() {
                    return canvas.state == 4;
                }
            });
            Thread.sleep(700);
        }
        return canvas;
    }

    /** Starts the game and goes as a new user would to the main menu: Polski, sound on, past the title. */
    static GameCanvas toMenu() throws InterruptedException {
        start();
        reach("language panel", waitForPanel(17));
        press(FIRE);
        reach("sound panel", waitForPanel(19));
        press(FIRE);
        reach("title", waitForState(3));
        press(FIRE);
        reach("main menu", waitForPanel(0));
        return canvas;
    }

    private static void reach(String what, boolean reached) {
        if (!reached) {
            throw new AssertionError("did not reach the " + what);
        }
    }

    interface Check {
        boolean ok();
    }

    /** Waits up to 20 s for the check to hold. */
    static boolean waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.ok();
    }

    /** Waits for the menu state with the given panel open. */
    static boolean waitForPanel(final int id) throws InterruptedException {
        return waitFor(new Check() {
            public boolean ok() {
                return canvas.state == 4 && canvas.screenManager.panel != null
                        && canvas.screenManager.panel.panelId == id;
            }
        });
    }

    /** Waits for the given game state. */
    static boolean waitForState(final int state) throws InterruptedException {
        return waitFor(new Check() {
            public boolean ok() {
                return canvas.state == state;
            }
        });
    }

    /** A press and release as the phone delivers them, then time for the game to act on it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(30);
        canvas.keyReleased(key);
        Thread.sleep(300);
    }
}
