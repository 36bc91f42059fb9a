import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: Exit in the main menu ends the MIDlet: the game loop stops. */
public class ExitTest {

    @Test
    public void exitEndsTheGameLoop() throws Exception {
        final GameCanvas game = Phone.toMenu();
        Phone.press(Phone.UP);        // the list wraps to its last row
        MenuPanel p = game.screenManager.panel;
        assertEquals(ScreenManager.EXIT, p.itemIds[p.selected]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !game.spore.thread.isAlive();
            }
        }));
        assertFalse(game.isRunning);
    }
}
