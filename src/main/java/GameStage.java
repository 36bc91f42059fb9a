// HUD of the ocean mode (mode 1): the creature of the saved code on a one-screen map that wraps
// at its edges. Food (types 23 and 24) swarms to the player in waves, items add time, a hit by a
// stronger creature halves the player's level for a while; the round ends when the time or the
// hits run out.
// The intro, tutorial, fade and end message are GameHud's.

import javax.microedition.lcdui.Graphics;

class GameStage extends GameHud {

    /** String ids: the tutorial pages, the end messages (time up, hits used up). */
    static final short[] STAGE_PAGES = {96, 97};
    static final int TIME_TEXT = 43;

    /** Round time on top of the canvas's roundStart (which each item moves 1 s on). */
    static final long ROUND_TIME = 29000L;

    /** Food waves: every WAVE_EVERY ms types 23 and 24 home on the player for WAVE_TIME ms. */
    static final long WAVE_EVERY = 8000L;
    static final int WAVE_TIME = 3000;

    /** A hit halves the player's level for this long. */
    static final int SHRINK_TIME = 4000;

    /** Next food wave, in canvas time. */
    long nextWave;

    /** currentTime when the round started. */
    long startTime;

    GameStage(GameCanvas canvas) {
        super(canvas);
        pages = STAGE_PAGES;
    }

    /**
     * Sets up a round once the load has restored the player: the stage's level art, the bonus
     * stats (resetLevel(1), which saves the first bonus round), the timer, and the spawns of the
     * group's mode-1 pairs.
     */
    void start() {
        GameCanvas c = canvas;
        Sprite p = c.player;
        c.loadLevel();
        c.resetLevel(1);
        // The wrap of this mode is 128 x 144 px whatever size the level file has.
        c.mapWidth = 128;
        c.mapHeight = 144;
        // resetLevel(1) dropped the part actors: the creature shows its parts in its (new) colour
        // from the intro on.
        c.handleEvent(p, 1, 0);
        c.handleEvent(p, 7, 0);
        // The load set damage to the hits taken in earlier rounds; a creature that used them
        // all up comes back with all of them.
        p.hp = p.maxHp - p.damage;
        if (p.hp <= 0) {
            p.hp = p.maxHp;
        }
        p.dead = false;
        p.canAttack = true;
        p.savedLevel = 0;
        p.level = c.spriteTable[0][3];
        p.refresh();
        c.sprites.addElement(p);
        c.cameraFocus = p;
        spawn(1 + 2 * spawns[0], (spawns.length - 1 - 2 * spawns[0]) >> 1);
        startTime = c.currentTime;
        nextWave = c.currentTime + WAVE_EVERY;
        ending = false;
    }

    void enter(int newState) {
        GameCanvas c = canvas;
        if (newState == 5) {
            // No strike in this mode: only the pause key.
            c.screenManager.panel = new MenuPanel(c, (short) 6, (short) 1);
        } else if (newState == 7) {
            // After the load (or a pause before the round began): a fresh round.
            start();
            intro(c.strings[13] + "\n" + c.strings[14]);
        } else {
            super.enter(newState);
        }
    }

    /**
     * state 5, after the canvas's rules: the clock, food waves, the player's contacts, and the
     * end of the round (the canvas moves to 10 once roundOver is set and comboUntil has passed).
     */
    void update() {
        GameCanvas c = canvas;
        Sprite p = c.player;
        if (c.state != 5 || c.roundOver) {
            return;
        }
        if (c.currentTime >= nextWave) {
            c.waveUntil = c.currentTime + WAVE_TIME;
            nextWave = c.currentTime + WAVE_EVERY;
            // A wave starts fresh moves, not the rest of the last wave's.
            for (int i = 0; i < c.sprites.size(); i++) {
                ((Sprite) c.sprites.elementAt(i)).pos.arriveAt = 0L;
            }
        }
        for (int i = 0; i < c.sprites.size() && !p.dead; i++) {
            Sprite s = (Sprite) c.sprites.elementAt(i);
            int dx = (s.pos.x - p.pos.x) >> 8;
            int dy = (s.pos.y - p.pos.y) >> 8;
            int reach = s.radius + p.radius;
            if (s != p && !s.dead && dx * dx + dy * dy < reach * reach) {
                touch(s);
            }
        }
        // Hits taken, which save(1) keeps as hitsLeft.
        p.damage = p.maxHp - Math.max(0, p.hp);
        // The timer icon ticks (animFrame) until the time runs out.
        c.animUntil = c.roundStart + ROUND_TIME;
        if (p.dead || c.currentTime >= c.roundStart + ROUND_TIME) {
            c.roundOver = true;
            c.comboUntil = c.currentTime + 1000L;
        }
    }

    /**
     * The player touches s. An item (state 1) is paid by the canvas on the next tick (its
     * lifetime runs out: a second more, the stat and its value shown); food is eaten; a stronger
     * creature takes a hit (then none for a second) and halves the player's level until
     * shrinkUntil, when the canvas gives it back.
     */
    void touch(Sprite s) {
        GameCanvas c = canvas;
        Sprite p = c.player;
        if (s.state == 1) {
            s.level = 1;
        } else if (s.type == 23 || s.type == 24) {
            s.dead = true;
            c.killCount++;
            c.audio.play(1, false);
        } else if (s.level > p.level && p.timers[1] < c.currentTime) {
            p.applyDamage(1);
            p.setTimer(1, 1000);
            if (p.savedLevel == 0) {
                p.savedLevel = p.level;
                p.level = Math.max(1, p.level >> 1);
                p.refresh();
                c.shrinkUntil = c.currentTime + SHRINK_TIME;
            }
        }
    }

    /** Steers the player like the main game (no strike in this mode). */
    void handleGameKeys(int keys, int dirX) {
        if (!canvas.roundOver) {
            steer(canvas.player, canvas.keyState, dirX);
        }
    }

    /**
     * After the end message: the round's stats, the next stage and the creature's hits are
     * saved, and the screen fades; the canvas then opens the result panel.
     */
    void finish() {
        GameCanvas c = canvas;
        // The result panel of this mode shows savedStats (the saved bestBonus) as the round's
        // stats: food eaten, level, best combo, items, score and time.
        int[] stats = c.savedStats;
        stats[0] = c.killCount;
        // A hit's halving is over with the round: the creature's own level counts.
        stats[1] = c.player.savedLevel != 0 ? c.player.savedLevel : c.player.level;
        stats[2] = c.roundStats[2];
        stats[3] = c.roundStats[3];
        stats[4] = 10 * c.killCount + 100 * c.roundStats[3];
        stats[5] = (int) (c.currentTime - startTime);
        c.stageIndex = Math.min(c.stageIndex + 1, EventListener.levelTargets.length - 1);
        c.settings.save(1);
        fadeOut();
    }

    String endText() {
        return canvas.strings[canvas.player.dead ? LOSE_TEXT : TIME_TEXT];
    }

    /** Seconds left, the timer icon and the hits left on the top strip. */
    void paint(Graphics g) {
        GameCanvas c = canvas;
        Sprite p = c.player;
        g.setClip(0, 0, 128, 160);
        long left = Math.max(0L, c.roundStart + ROUND_TIME - c.currentTime) / 1000L;
        c.font.drawText(g, Long.toString(left), 4, 3, 20);
        c.font.drawText(g, Integer.toString(Math.max(0, p.hp)), 124, 3, 24);
        if (c.timerSprite != null) {
            c.timerSprite.drawFrame(g, 64, 2, c.animFrame % c.timerSprite.frames, 0, 17);
        }
    }
}
