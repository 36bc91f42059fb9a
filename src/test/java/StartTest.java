import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1, start-up: loading bar, language panel, sound panel, title, main menu. */
public class StartTest {

    @Test
    public void firstStartGoesFromTheLanguagePanelToTheMainMenu() throws Exception {
        final GameCanvas game = Phone.start();
        assertTrue("language panel open after loading", Phone.waitForPanel(17));
        assertTrue("strings loaded", game.strings[1] != null);
        Phone.press(Phone.FIRE);
        assertTrue("sound panel", Phone.waitForPanel(19));
        Phone.press(Phone.FIRE);
        assertTrue("title", Phone.waitForPhase(3));
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitForPanel(0));
        assertEquals(0, game.screenManager.panel.kind);
    }
}
