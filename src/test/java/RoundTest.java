import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5, a round of the main game (mode 0), and its rules: eating, level-up, the combo window of the
 * strike, hits, the end of a won and of a lost round. Creatures are only placed (as the game places
 * them); what follows is the game's own updateFrame. The won round runs last: the rules are tried on
 * the first stage, whose traps lie away from where the player starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    static GameCanvas game;

    @Test
    public void roundFromTheMenuToTheResultAndTheHighScores() throws Exception {
        newRound();
        int stage = game.stageIndex;
        int target = EventListener.levelTargets[stage];
        long end = System.currentTimeMillis() + 15000L;
        while (game.state == 5 && !game.roundOver && System.currentTimeMillis() < end) {
            place(prey(false), game.player);
            Thread.sleep(120);
        }
        assertTrue("level target met", game.killCount >= target && game.roundOver);
        assertTrue("result panel", Phone.waitForPanel(25));
        assertEquals(game.killCount, game.roundStats[0]);
        assertEquals(stage + 1, game.settings.savedStage);
        Phone.press(Phone.FIRE);
        assertEquals("best page", 1, game.statsPage);
        Phone.press(Phone.FIRE);
        assertTrue("a ranking score asks for a name", Phone.waitForPanel(23));
        Phone.press('2');
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("mode-0 table", Phone.waitForPanel(12));
        assertEquals(7, game.screenManager.panel.kind);
        assertTrue(game.settings.firstScores[0] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("menu", Phone.waitForPanel(0));
        // What a restart reads back from the record store.
        Settings stored = new Settings(game);
        assertTrue(stored.tryRestore(false));
        assertEquals(stage + 1, stored.savedStage);
        assertEquals(game.settings.firstScores[0], stored.firstScores[0]);
        assertTrue(stored.bestNormal[0] >= target);
    }

    @Test
    public void eatingASmallerCreatureCountsAndEnoughOfThemLevelUp() throws Exception {
        newRound();
        Sprite p = game.player;
        int level = p.level;
        int radius = p.radius;
        int count = game.killCount;
        assertTrue("eaten", feed(prey(true)));
        assertTrue("counted", game.killCount > count);
        assertEquals(game.killCount, game.roundStats[0]);
        // growth += level / 3 per kill; player.level points of it buy 14 levels
        long end = System.currentTimeMillis() + 10000L;
        while (p.level == level && System.currentTimeMillis() < end) {
            feed(prey(true));
        }
        assertEquals(level + 14, p.level);
        assertEquals(1, p.mode);
        assertTrue(p.radius > radius);
    }

    @Test
    public void comboWindowOpensWithTheStrikeAndLapses() throws Exception {
        newRound();
        Sprite p = game.player;
        Sprite first = prey(false);
        for (int i = 0; i < game.sprites.size(); i++) {
            Sprite s = (Sprite) game.sprites.elementAt(i);
            if (s != p) {
                s.pos.x = p.pos.x + (150 << 8);
            }
        }
        first.pos.x = p.pos.x + (55 << 8);
        first.pos.y = p.pos.y;
        Phone.press('5');
        assertTrue("strike on", game.strikeUntil > game.currentTime && p.cooldownEnd > game.currentTime);
        assertEquals("soft key shows the strike", 8, game.screenManager.panel.leftAction);
        assertTrue(feed(prey(false)));
        assertTrue(feed(prey(false)));
        assertTrue(game.currentTime < game.comboUntil);
        assertTrue("kills in the window make a combo", game.comboCount >= 2);
        assertEquals(game.comboCount, game.roundStats[2]);
        assertTrue("combo popup", game.popups.size() > 0);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.comboUntil < game.currentTime;
            }
        });
        assertTrue(feed(prey(false)));
        assertEquals("after the window a kill counts 1", 1, game.comboCount);
        assertEquals(7, game.screenManager.panel.leftAction);
    }

    @Test
    public void hitsByABiggerCreatureHurtOncePerSecondUntilTheRoundIsLost() throws Exception {
        newRound();
        final Sprite p = game.player;
        int stage = game.stageIndex;
        prey(false);
        final Sprite hunter = bigger();
        int hp = p.hp;
        place(hunter, p);
        // hitFlag lives until the same tick's paint draws the red flash; the hit shows in hp
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return p.hp < p.maxHp;
            }
        });
        assertEquals(hp - Math.max(1, Math.min(12, hunter.level / 9)), p.hp);
        Thread.sleep(400);
        place(hunter, p);
        Thread.sleep(300);
        assertEquals("a second to get away", hp - Math.max(1, Math.min(12, hunter.level / 9)), p.hp);
        long end = System.currentTimeMillis() + 12000L;
        while (game.state == 5 && System.currentTimeMillis() < end) {
            place(bigger(), p);
            Thread.sleep(200);
        }
        assertTrue("eaten by hits", p.dead);
        assertTrue("game over, fade", Phone.waitForState(11));
        assertTrue("back to the menu", Phone.waitForPanel(0));
        assertEquals("a lost round keeps the stage", stage, game.stageIndex);
    }

    /** From the menu (or a running round, through the pause panel) into a new round. */
    private static void newRound() throws Exception {
        if (game == null) {
            game = Phone.toMenu();
        }
        if (game.state == 5) {
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue("pause", Phone.waitForPanel(5));
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        assertTrue("menu before the round", Phone.waitForPanel(0));
        game.screenManager.panel.selected = 0;
        Phone.press(Phone.FIRE);
        assertTrue("intro", Phone.waitForState(7));
        assertEquals(0, game.mode);
        Phone.press(Phone.FIRE);
        if (!game.settings.unlocked) {
            assertTrue("tutorial", Phone.waitForState(8));
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertTrue("play", Phone.waitForState(5));
    }

    /** A smaller creature (the largest one when big), keeping bigger ones off the player. */
    private static Sprite prey(boolean big) {
        Sprite p = game.player;
        Sprite found = null;
        for (int i = 0; i < game.sprites.size(); i++) {
            Sprite s = (Sprite) game.sprites.elementAt(i);
            if (s == p || s.dead) {
                continue;
            }
            if (s.level >= p.level) {
                s.pos.x = p.pos.x + (150 << 8);
                s.owner = null;
            } else if (found == null || (big ? s.level > found.level : s.level < found.level)) {
                found = s;
            }
        }
        return found;
    }

    /** The biggest creature. */
    private static Sprite bigger() {
        Sprite found = game.player;
        for (int i = 0; i < game.sprites.size(); i++) {
            Sprite s = (Sprite) game.sprites.elementAt(i);
            if (s.level > found.level && !s.dead) {
                found = s;
            }
        }
        return found;
    }

    /** Puts s just touching p. */
    private static void place(Sprite s, Sprite p) {
        s.pos.y = p.pos.y;
        s.pos.x = p.pos.x + ((s.radius + p.radius - 1) << 8);
    }

    /** Puts s just touching the player (again while it swims off); true once the player has eaten it. */
    private static boolean feed(Sprite s) throws Exception {
        int before = game.killCount;
        long end = System.currentTimeMillis() + 3000L;
        while (!s.dead && System.currentTimeMillis() < end) {
            place(s, game.player);
            Thread.sleep(100);
        }
        return s.dead && game.killCount > before;
    }
}
