import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test run in MicroEmulator's headless host (memory RMS) and waits for the
 * game canvas.
 */
final class Phone {

    static GameCanvas canvas;

    static synchronized GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", "creatures.jad", "Spore"});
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
        }
        return canvas;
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

    /** A press and release as the phone delivers them, then two ticks for the game to act. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(30);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }
}
