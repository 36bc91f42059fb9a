import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7, the creature editor: edit the creature and keep it; then the editor's rules. The tests
 * share one phone and run in name order (the first one needs a new user).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {

    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.toMenu();
        if (game.state == 3) {
            // toMenu's press on the title was lost (its wait ran out): press again
            key(Phone.FIRE);
        }
        assertTrue(Phone.waitForPanel(0));
    }

    @Test
    public void aNewUserEditsTheCreatureKeepsItAndPlaysIt() throws Exception {
        // a first round unlocks the first part
        play();
        leave();
        String start = game.settings.lastCode;
        Level level = openEditor();
        // page 1: fit the part, page 2: move it one place round its body and keep it
        key(Phone.FIRE);
        assertEquals(2, level.page);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        assertEquals(1, level.page);
        // page 5, colour row 1 (the creature's colour): one step right, 5 gives it
        key(Phone.SOFT_LEFT, 3);
        assertEquals(5, level.page);
        key(Phone.DOWN);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        int colour = level.bodyColour;
        leave();
        String code = game.settings.lastCode;
        assertFalse("the edit changes the code", code.equals(start));
        Sprite s = new Sprite(game, 0, 0, 0);
        assertTrue(game.decodePassword(s, code));
        game.handleEvent(s, 3, 0); // decoding listed it; take it off as renderCreature does
        assertEquals(1, s.flags & 0xfff);
        assertEquals(colour, s.slot);
        Node part = (Node) s.nodes.elementAt(3);
        assertEquals(1, part.kind);
        assertEquals(1 << 4, part.slot);
        assertTrue("on the top body", part.parent == s.bodies[0]);
        play();
        assertEquals("the next round shows the part", 1, game.player.flags & 0xfff);
        assertEquals("and the colour", colour, game.player.slot);
        leave();
    }

    @Test
    public void gridSelectionAndFillBarsStayWithinTheirLimits() throws Exception {
        Level level = openEditor();
        int[] keys = {Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN};
        int[][] cells = {{3, 0}, {3, 2}, {0, 2}, {0, 0}};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(cells[i][0], level.selectedCol);
            assertEquals(cells[i][1], level.selectedRow);
            assertEquals(cells[i][0] * 3 + cells[i][1], level.selectedPart);
        }
        // page 3: the top body's bar from 5 down past 1, then up past 20
        key(Phone.SOFT_LEFT);
        assertEquals(3, level.page);
        key(Phone.LEFT, 5);
        assertEquals(1, level.fill[0]);
        assertEquals(5, game.player.bodies[0].length);
        key(Phone.RIGHT, 20);
        assertEquals(20, level.fill[0]);
        assertEquals(100, game.player.bodies[0].length);
        leave();
    }

    @Test
    public void partsFitWithinTheBudgetSetTheirFlagAndClearGoesBack() throws Exception {
        // as after twelve stages: every part unlocked
        game.settings.progress = 12;
        Level level = openEditor();
        Sprite p = game.player;
        String before = game.encodePassword(p);
        key(Phone.UP);
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("tier-3 part of group 0 fitted", 4, p.flags & 4);
        assertFalse(before.equals(game.encodePassword(p)));
        // tier 3 of group 1 would make 6 > 5: refused
        key(Phone.RIGHT);
        assertEquals(5, level.selectedPart);
        assertEquals(1, level.cellState(5));
        key(Phone.FIRE);
        assertEquals(1, level.page);
        assertEquals(0, p.flags & 32);
        // clear takes the fitted part off, after which the other one fits
        key(Phone.LEFT);
        key(Phone.CLEAR);
        assertEquals(0, p.flags & 4);
        assertEquals(before, game.encodePassword(p));
        assertEquals(0, level.cellState(5));
        // clear on a part that is not fitted goes back (pause)
        key(Phone.CLEAR);
        assertTrue(Phone.waitForPanel(5));
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue(Phone.waitForPanel(0));
    }

    /** From the main menu to the editor's parts page. */
    private static Level openEditor() throws Exception {
        final Level old = game.editor;
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        loaded(new Phone.Check() {
            public boolean ok() {
                return game.editor != old && game.state == 6 && game.editor.page == 1;
            }
        });
        return game.editor;
    }

    /** Pause, then the pause menu's "menu" row (editor or round). */
    private static void leave() throws Exception {
        key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitForPanel(5));
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.mode == 4 && game.state == 4 && game.screenManager.panel.panelId == 0;
            }
        }));
    }

    /** Starts a round of the normal mode: its intro. */
    private static void play() throws Exception {
        key(Phone.FIRE);
        loaded(new Phone.Check() {
            public boolean ok() {
                return game.mode == 0 && game.state == 7;
            }
        });
    }

    /** Waits for a load to end: up to twice Phone's wait, for a busy machine. */
    private static void loaded(Phone.Check check) throws Exception {
        assertTrue("loaded, state " + game.state, Phone.waitFor(check) || Phone.waitFor(check));
    }

    /**
     * Presses a key n times as the phone delivers it, each once the game has acted on the last
     * (and not within the 60 ms in which the canvas drops a press).
     */
    private static void key(int k, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game.keyPressed(k);
            Thread.sleep(30);
            game.keyReleased(k);
            assertTrue(Phone.waitFor(new Phone.Check() {
                public boolean ok() {
                    return game.keysSeen && game.keyState == 0;
                }
            }));
            Thread.sleep(70);
        }
    }

    private static void key(int k) throws Exception {
        key(k, 1);
    }
}
