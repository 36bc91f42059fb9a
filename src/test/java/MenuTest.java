/*
 * Walks the main menu from one Phone.toMenu start. First come five information screens, each left
 * with SOFT_RIGHT, with a check that the cursor is back on the same row. Then come the four play
 * modes, each left by its own route, with a wait until the canvas is in mode 4, state 4 on panel
 * 0. The about screen is also checked against the MIDlet-Version property of the descriptor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: every main-menu item opens its screen and back returns to the menu; about shows the .jad version. */
public class MenuTest {

    private GameCanvas game;

    @Test
    public void eachMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        game = Phone.toMenu();
        assertEquals("no MG_PRODUCTS: no offers row", 10, game.screenManager.mainItems.length);
        // Pairs of menu item id and the panel id that item should open.
        int[][] screens = {{ScreenManager.ENTER_CODE, 6}, {ScreenManager.HIGH_SCORES, 11},
                {ScreenManager.SETTINGS, 1}, {ScreenManager.HELP_ITEM, 2}, {ScreenManager.ABOUT_ITEM, 3}};
        for (int i = 0; i < screens.length; i++) {
            pick(screens[i][0]);
            assertTrue("item " + screens[i][0], Phone.waitForPanel(screens[i][1]));
            // Panel 3 is the about screen: its first item's string must contain the version read
            // from the descriptor.
            if (screens[i][1] == 3) {
                String version = game.spore.getAppProperty("MIDlet-Version");
                assertEquals("1.0.0", version);
                assertTrue(game.strings[game.screenManager.panel.itemIds[0]].indexOf(version) >= 0);
            }
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.waitForPanel(0));
            assertEquals("back on the same row", screens[i][0], selected());
        }
        // Mode m is the index in this array, so the wait expects game.mode 0, 1, 2 and 3 in turn,
        // with the state moved off 0.
        short[] modes = {ScreenManager.PLAY, ScreenManager.PLAY2, ScreenManager.CREATURES, ScreenManager.EDITOR};
        for (int m = 0; m < modes.length; m++) {
            pick(modes[m]);
            final int mode = m;
            assertTrue("mode " + m, Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return game.mode == mode && game.state != 0;
                }
            }));
            // The gallery goes back with clear, the others through the pause panel's "menu".
            Thread.sleep(500);
            Phone.press(m == 2 ? Phone.CLEAR : Phone.SOFT_RIGHT);
            if (m != 2) {
                assertTrue("pause in mode " + m, Phone.waitForPanel(5));
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
            }
            assertTrue(Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return game.mode == 4 && game.state == 4 && game.screenManager.panel.panelId == 0;
                }
            }));
        }
    }

    private int selected() {
        MenuPanel p = game.screenManager.panel;
        return p.itemIds[p.selected];
    }

    /** Moves down the main menu to the item and picks it. */
    private void pick(int item) throws InterruptedException {
        // Up to 12 DOWN presses; the assertEquals fails if the item was never reached.
        for (int i = 0; i < 12 && selected() != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, selected());
        Phone.press(Phone.FIRE);
    }
}
