import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6, the ocean mode (mode 1): a round to its end, the high-score name and table; the mode's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode1Test {

    /** A creature with a tail (part bit 1) in colour row 3. */
    static final String TAIL_CODE = "801G555000020000000000000000000000000000000000000000000CJ411";

    @Test
    public void a_roundEndsAndTheNameStaysInTheTable() throws Exception {
        final GameCanvas c = Phone.toMenu();
        assertTrue("intro of the round", startRound(c));
        assertTrue(c.hud instanceof GameStage);
        assertEquals("the player is the stored creature", c.settings.lastCode, c.encodePassword(c.player));
        assertEquals(17, c.player.hp);
        toPlay(c);
        // The round lasts until its time is up: the clock moves on as the run loop moves it (the run
        // thread may write over a step, so steps repeat until the round is over).
        while (c.state == 5) {
            c.currentTime += 10000L;
            Thread.sleep(50);
        }
        assertFalse("ended by time, not by hits", c.player.dead);
        assertTrue(c.currentTime >= c.roundStart + GameStage.ROUND_TIME);
        assertTrue("result", Phone.waitForPanel(25));
        assertTrue(c.savedStats == c.settings.bestBonus);
        assertEquals("next stage saved", 1, c.settings.savedBonusStage);
        int score = 0;
        for (int i = 0; i < 5; i++) {
            score += c.savedStats[i];
        }
        pastResult(c);
        assertTrue("name field", Phone.waitForPanel(23));
        Phone.press('2');
        Phone.press('3');
        Phone.press(Phone.FIRE);
        assertTrue("table", Phone.waitForPanel(24));
        assertEquals(0, c.newScoreRow);
        assertEquals("AD", c.settings.secondNames[0]);
        assertEquals(score, c.settings.secondScores[0]);
        Settings stored = readBack(c);
        assertEquals("AD", stored.secondNames[0]);
        assertEquals(score, stored.secondScores[0]);
    }

    @Test
    public void b_storedCreatureComesBackWithItsPartsAndHits() throws Exception {
        GameCanvas c = menu();
        c.settings.lastCode = TAIL_CODE;
        c.settings.hitsLeft = 12;
        assertTrue(startRound(c));
        assertEquals(TAIL_CODE, c.encodePassword(c.player));
        assertEquals(3, c.player.slot);
        assertNotNull("the tail's actor in the creature's colour", c.part1Actors[3]);
        assertEquals(12, c.player.hp);
        toPlay(c);
    }

    @Test
    public void c_mapWrapsAtItsEdges() throws Exception {
        final GameCanvas c = playing();
        assertTrue("left edge to the right one", retry(new Runnable() {
            public void run() {
                c.player.pos.x = -256;
            }
        }, new Phone.Check() {
            public boolean ok() {
                return c.player.pos.x > 120 << 8;
            }
        }));
        assertTrue("bottom edge to the top one", retry(new Runnable() {
            public void run() {
                c.player.pos.y = (144 << 8) + 256;
            }
        }, new Phone.Check() {
            public boolean ok() {
                return c.player.pos.y >= 0 && c.player.pos.y < 8 << 8;
            }
        }));
        // Back to the middle for the other rules (food and items wrap away from a player on an edge).
        retry(new Runnable() {
            public void run() {
                c.player.pos.x = 64 << 8;
                c.player.pos.y = 72 << 8;
            }
        }, new Phone.Check() {
            public boolean ok() {
                return Math.abs(c.player.pos.y - (72 << 8)) < 8 << 8;
            }
        });
    }

    @Test
    public void d_foodHomesOnThePlayerWhileFrozen() throws Exception {
        final GameCanvas c = playing();
        Sprite food = null;
        for (int i = 0; i < c.sprites.size() && food == null; i++) {
            Sprite s = (Sprite) c.sprites.elementAt(i);
            int dx = (s.pos.x - c.player.pos.x) >> 8;
            int dy = (s.pos.y - c.player.pos.y) >> 8;
            if ((s.type == 23 || s.type == 24) && dx * dx + dy * dy > 40 * 40) {
                food = s;
            }
        }
        assertNotNull("food away from the player", food);
        final Sprite f = food;
        final int eaten = c.killCount;
        c.waveUntil = c.currentTime + 3000L;
        assertTrue("swims to the player and is eaten", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !c.sprites.contains(f) && c.killCount > eaten;
            }
        }));
    }

    @Test
    public void e_itemAddsASecondAndShowsItsValue() throws Exception {
        final GameCanvas c = playing();
        Sprite item = null;
        for (int i = 0; i < c.sprites.size() && item == null; i++) {
            Sprite s = (Sprite) c.sprites.elementAt(i);
            if (s.state == 1 && !s.dead && s.level > 1) {
                item = s;
            }
        }
        assertNotNull(item);
        final Sprite it = item;
        final long bonus = c.roundStart;
        final int items = c.roundStats[3];
        final String value = Integer.toString(EventListener.itemBonuses[it.spriteId - 38]);
        assertTrue("picked up", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                it.pos.x = c.player.pos.x;
                it.pos.y = c.player.pos.y;
                return !c.sprites.contains(it);
            }
        }));
        // (Another item may drift into the player meanwhile: a second for each.)
        assertTrue(c.roundStats[3] > items);
        assertEquals("a second more", 1000L * (c.roundStats[3] - items), c.roundStart - bonus);
        boolean popup = false;
        for (int i = 0; i < c.popups.size(); i++) {
            popup |= value.equals(((Object[]) c.popups.elementAt(i))[1]);
        }
        assertTrue("popup with the item's value", popup);
    }

    @Test
    public void f_emptyNameShowsAsDots() throws Exception {
        final GameCanvas c = playing();
        while (c.state == 5) {
            c.currentTime += 10000L;
            Thread.sleep(50);
        }
        assertTrue(Phone.waitForPanel(25));
        pastResult(c);
        assertTrue("name field", Phone.waitForPanel(23));
        int row = c.newScoreRow;
        Phone.press(Phone.FIRE);
        assertTrue("table", Phone.waitForPanel(24));
        assertEquals("...", c.settings.secondNames[row]);
        assertEquals("", readBack(c).secondNames[row]);
    }

    /** The stored game as a new Settings reads it (the canvas's code list left as it was). */
    private static Settings readBack(GameCanvas c) {
        int codes = c.storedCodes.size();
        Settings s = new Settings(c);
        assertTrue(s.tryRestore(false));
        c.storedCodes.setSize(codes);
        c.codeValues.setSize(codes);
        return s;
    }

    /** A mode-1 round in play: from the table or the menu, the ocean item and past the tutorial. */
    private static GameCanvas playing() throws Exception {
        GameCanvas c = Phone.canvas;
        if (c == null || c.mode != 1 || c.state != 5) {
            c = menu();
            assertTrue(startRound(c));
            toPlay(c);
        }
        return c;
    }

    /** Both pages of the result. */
    private static void pastResult(GameCanvas c) throws Exception {
        for (int i = 0; i < 4 && c.screenManager.panel.panelId == 25; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** The main menu, from the start or from the table after a round. */
    private static GameCanvas menu() throws Exception {
        GameCanvas c = Phone.canvas != null ? Phone.canvas : Phone.toMenu();
        if (c.state == 4 && c.screenManager.panel.kind == 7) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitForPanel(0));
        return c;
    }

    /** From the main menu, the ocean item. */
    private static boolean startRound(GameCanvas c) throws Exception {
        while (c.screenManager.panel.itemIds[c.screenManager.panel.selected] != ScreenManager.PLAY2) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < 3 && c.mode != 1; i++) {
            Phone.press(Phone.FIRE);
        }
        return waitForRound(c);
    }

    /** The load is done and the round set up (the player is on the map). */
    private static boolean waitForRound(final GameCanvas c) throws Exception {
        return Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return c.state == 7 && c.sprites.contains(c.player);
            }
        });
    }

    /** Past the intro and the tutorial pages. */
    private static void toPlay(GameCanvas c) throws Exception {
        Phone.press('5');
        // Clear skips the tutorial of this mode.
        for (int i = 0; i < 4 && c.state != 5; i++) {
            Phone.press(Phone.CLEAR);
        }
        assertTrue(Phone.waitForState(5));
    }

    /** Sets a value the game thread may overwrite in the same tick until the check holds. */
    private static boolean retry(Runnable set, Phone.Check check) throws Exception {
        for (int i = 0; i < 10; i++) {
            set.run();
            // The next tick wraps it; a later one may carry it on over the edge it came to.
            for (int t = 0; t < 15; t++) {
                Thread.sleep(20);
                if (check.ok()) {
                    return true;
                }
            }
        }
        return false;
    }
}
