/*
 * Enters a mode-0 round and checks the two ways into the pause panel: the right soft key, and
 * hideNotify as the phone calls it. While paused, the round's clock must not move. After hiding,
 * the game loop thread must end, and after showNotify and continue a new live thread must be
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: pause from a key and when the phone hides the game; continue returns to the round. */
public class PauseTest {

    private static GameCanvas game;

    @Test
    public void pauseKeyAndHidingOpenThePausePanelAndContinueResumes() throws Exception {
        game = Phone.toMenu();
        Phone.press(Phone.FIRE);      // the first mode
        for (int i = 0; i < 60 && game.state != 5; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(5, game.state);

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("pause key", Phone.waitForPanel(5));
        assertTrue(game.paused);
        // The 500 ms sleep would span several ticks if play were running, so an unchanged
        // currentTime shows the clock is frozen.
        long clock = game.currentTime;
        Thread.sleep(500);
        assertEquals("the round's clock stands still", clock, game.currentTime);
        Phone.press(Phone.FIRE);      // continue
        assertTrue(Phone.waitForState(5));
        assertFalse(game.paused);
        assertEquals(0, game.mode);

        // The phone hides the game (a call) and shows it again.
        final Thread loop = game.spore.thread;
        game.hideNotify();
        assertTrue("hidden", Phone.waitForPanel(5));
        assertTrue("the loop stops while hidden", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !loop.isAlive();
            }
        }));
        game.showNotify();
        Phone.press(Phone.FIRE);
        assertTrue("continue after showNotify", Phone.waitForState(5));
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.spore.thread != null && game.spore.thread.isAlive();
            }
        }));
    }
}
