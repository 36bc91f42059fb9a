import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: the loader runs to its end and a first start asks for the language. */
public class StartTest {

    @Test
    public void firstStartLoadsAndOpensTheLanguagePanel() throws Exception {
        final GameCanvas game = Phone.start();
        assertTrue("language panel open after loading", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.phase2 == 4 && game.screenManager.panel.menuType == 17;
            }
        }));
        assertTrue("strings loaded", game.strings[1] != null);
    }
}
