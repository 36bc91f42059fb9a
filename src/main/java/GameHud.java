// HUD of the main game (mode 0): spawns the level's creatures, shows the level intro and the
// tutorial pages, steers the player and fires its strike (the ability soft key), draws the kill
// target and health, and ends the round (result panel 25 on a win, fade and menu on a loss).
// GameStage (mode 1) builds on its intro, tutorial, fade and end message.

import javax.microedition.lcdui.Graphics;

class GameHud extends Hud {

    /** String ids: round won, round lost, the tutorial pages. */
    static final int WIN_TEXT = 110;
    static final int LOSE_TEXT = 109;
    static final short[] PAGES = {101, 102, 103, 104, 105, 106};

    /** Greys that replace the palette of the ability icon while the strike cools down. */
    static final int[] GREYS = {0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0};

    /** Strike: reach (px), length and cool-down (ms). */
    static final int STRIKE_RANGE = 60;
    static final int STRIKE_TIME = 1500;
    static final int STRIKE_COOLDOWN = 4000;

    /** Left soft key icon (leftAction 7 or 8): ready, and cooling down. Frames 2 and 5. */
    Actor fullSprite;
    Actor emptySprite;

    /**
     * Spawn table of the level group (/0.bin record 27 + group): the count n of mode-0 pairs, n
     * pairs {sprite id, count} for this mode, then the pairs of mode 1.
     */
    int[] spawns;

    /** String ids of the tutorial pages. */
    short[] pages = PAGES;

    /** Sprite type each tutorial page shows: the player, but a prey and a hunter on pages 2, 3. */
    int[] pageTypes = new int[PAGES.length];

    /** Set when the round is won; the end message and the result follow. */
    boolean won;

    /** Set once animate() has started the end message. */
    boolean ending;

    GameHud(GameCanvas canvas) {
        super(canvas);
        topBar = canvas.headerImage;
        bottomBar = canvas.footerImage;
        leftEdge = 128;
        rightEdge = 128;
        fullSprite = new Actor(49, 69);
        emptySprite = new Actor(49, 69, GREYS);
    }

    /** Keeps the spawn table of the group whose level was just loaded. */
    void load(int[] spawnTable) {
        spawns = spawnTable;
    }

    /**
     * Load step 4: starts a round of the saved stage. The player comes back from the saved code,
     * the level's creatures are placed around the map, and the intro camera picks one of them.
     */
    void start() {
        GameCanvas c = canvas;
        Sprite p = c.player;
        // The decode inside gives the player full health.
        c.resetLevel(0);
        // Every stage starts small.
        p.level = c.spriteTable[0][3];
        p.refresh();
        p.cooldownEnd = 0L;
        c.sprites.addElement(p);
        c.cameraFocus = c.player;
        spawn(1, spawns[0]);
        c.selectFocus();
        c.currentTime = 0L;
        // The round's best combo (only a new best is counted into the stats) and the growth
        // towards the next level start again with the round.
        c.bestCombo = c.growth = 0;
        won = false;
        ending = false;

        // The tutorial shows the player, the weakest and the strongest creature, then the player.
        Sprite weak = p;
        Sprite strong = p;
        for (int i = 0; i < c.sprites.size(); i++) {
            Sprite s = (Sprite) c.sprites.elementAt(i);
            if (s.type != 0 && (weak.type == 0 || s.level < weak.level)) {
                weak = s;
            }
            if (s.type != 0 && (strong.type == 0 || s.level > strong.level)) {
                strong = s;
            }
        }
        pageTypes[2] = weak.type;
        pageTypes[3] = strong.type;
    }

    /**
     * Places the creatures of pairs {sprite id, count} spawns[from..from+2*pairs) at random spots
     * of the map, heading somewhere at full speed. A type 14 belongs to the type 13 placed before
     * it, which is protected while it has such children (charges).
     */
    void spawn(int from, int pairs) {
        GameCanvas c = canvas;
        Sprite parent = null;
        for (int i = from; i < from + 2 * pairs; i += 2) {
            for (int n = 0; n < spawns[i + 1]; n++) {
                Sprite s = new Sprite(c, spawns[i], c.randomInt(c.mapWidth), c.randomInt(c.mapHeight));
                s.angle = s.lastAngle = c.randomInt(256);
                s.speed = s.maxSpeed;
                if (s.type == 13) {
                    parent = s;
                } else if (s.type == 14) {
                    s.parent = parent;
                    parent.charges++;
                }
                c.sprites.addElement(s);
                c.moveEntity(s);
            }
        }
    }

    void enter(int newState) {
        GameCanvas c = canvas;
        switch (newState) {
            case 5:
                // The left soft key fires the strike, the right one pauses.
                c.screenManager.panel = new MenuPanel(c, (short) 7, (short) 1);
                break;

            case 7:
                // "Stage n", then "Goal: kills"
                intro(c.strings[163] + " " + (c.stageIndex + 1) + "\n" + c.strings[125] + c.strings[175]
                        + EventListener.levelTargets[c.stageIndex]);
                break;

            case 8:
                // First page: "next" and "skip".
                c.screenManager.panel = new MenuPanel(c, (short) 5, (short) 2);
                showPage();
                break;

            case 9:
                // The camera swings to the player (the intro let it follow another creature, and
                // an unlocked tutorial is skipped straight from the intro); play starts once the
                // player is in view.
                c.cameraFocus = c.player;
                break;

            case 10:
                ending = false;
                break;

            default:
                break;
        }
    }

    /** Starts the intro: the level fades in and the text slides in on the strip. */
    void intro(String text) {
        GameCanvas c = canvas;
        c.tutorialText = text;
        c.fadePos.x = 0;
        c.fadePos.setTarget(256, 0, 1200L, GameCanvas.baseTime);
        c.banner = new Point(-128, 80);
        c.banner.moveTo(0, 80, 6);
    }

    /** state 7: the intro over the still level, until a key starts the tutorial or the game. */
    void tick() {
        GameCanvas c = canvas;
        c.banner.integrate();
        // level, world, HUD back (the fade), HUD front (the key prompt), soft keys, intro strip
        c.drawLayers(c.graphics, 2 | 16 | 0x20000 | 0x100 | 128 | 512);
    }

    /** state 5, after the canvas's own rules: the clock, the soft key and the end of the round. */
    void update() {
        GameCanvas c = canvas;
        Sprite p = c.player;
        c.screenManager.panel.leftAction = (short) (c.strikeUntil > c.currentTime ? 8 : 7);
        if (c.state != 5) {
            return;
        }
        if (!c.roundOver && p.dead) {
            // Eaten (the canvas has taken it off the field): the round is lost.
            won = false;
            c.roundOver = true;
            c.state = 10;
        } else if (c.roundOver) {
            // Target met: the creature swims up and off the screen; once it is gone it can no
            // longer attack, and the canvas ends the round.
            won = true;
            c.strikeUntil = 0L;
            p.owner = null;
            p.angle = 192;
            if (!p.onScreen) {
                p.canAttack = false;
            }
        }
    }

    /** Steers the player with the held direction keys; fire, 5 or the left soft key strike. */
    void handleGameKeys(int keys, int dirX) {
        GameCanvas c = canvas;
        if (c.roundOver) {
            return;
        }
        if ((keys & (SOFT_LEFT | SELECT)) != 0) {
            strike();
        }
        // A running strike steers the player towards its prey.
        if (c.strikeUntil <= c.currentTime) {
            steer(c.player, c.keyState, dirX);
        }
    }

    /**
     * Turns p towards the held direction (arrows, or 1..9 as on a phone pad) by at most its
     * turnRate and speeds it up to maxSpeed; with no direction held it glides to a stop.
     */
    static void steer(Sprite p, int held, int dirX) {
        int dx = dirX;
        int dy = 0;
        if ((held & 0x4908) != 0) {
            dx = -1;
        } else if ((held & 0x12410) != 0) {
            dx = 1;
        }
        if ((held & 0x702) != 0) {
            dy = -1;
        } else if ((held & 0x1c004) != 0) {
            dy = 1;
        }
        if (dx == 0 && dy == 0) {
            p.speed = Math.max(2, p.speed * 3 >> 2);
            return;
        }
        // 0 right, 64 down, 128 left, 192 up; diagonals halfway.
        int want;
        if (dy == 0) {
            want = dx > 0 ? 0 : 128;
        } else if (dx == 0) {
            want = dy > 0 ? 64 : 192;
        } else {
            want = dy > 0 ? (dx > 0 ? 32 : 96) : (dx > 0 ? 224 : 160);
        }
        int diff = (want - p.angle) & 0xFF;
        if (diff <= p.turnRate || diff >= 256 - p.turnRate) {
            p.angle = want;
        } else {
            p.angle = p.angle + (diff < 128 ? p.turnRate : -p.turnRate) & 0xFF;
        }
        p.speed = Math.min(p.maxSpeed, p.speed + Math.max(1, p.maxSpeed >> 2));
    }

    /**
     * The ability: once the cool-down has passed, the player rushes at the nearest smaller
     * creature in reach; kills during the rush chain on (the canvas's strike rules) and count as a
     * combo (the canvas opens the next 2 s window only for a combo already running).
     */
    void strike() {
        GameCanvas c = canvas;
        Sprite p = c.player;
        if (p.cooldownEnd >= c.currentTime) {
            return;
        }
        Sprite prey = c.findNearestUnit(p, STRIKE_RANGE * STRIKE_RANGE, p.level);
        if (prey == null || prey.level >= p.level) {
            return;
        }
        p.owner = prey;
        p.target = prey;
        p.speed = p.maxSpeed << 1;
        c.strikeUntil = c.currentTime + STRIKE_TIME;
        if (c.comboUntil < c.currentTime) {
            // A fresh combo: its first kill counts 1, the next ones in the window 2, 3, ...
            c.comboCount = 0;
        }
        c.comboUntil = Math.max(c.comboUntil, c.strikeUntil);
        c.chainAttack = true;
        c.canRetreat = false;
        p.cooldownEnd = c.currentTime + STRIKE_COOLDOWN;
    }

    /** state 10: the end message slides in and out, then the result or the fade. */
    void animate() {
        GameCanvas c = canvas;
        if (!ending) {
            ending = true;
            c.messageEnd = GameCanvas.baseTime + 3000L;
            c.banner = new Point(-128, 80);
            c.banner.moveTo(0, 80, 6);
            // In the last 1400 ms the canvas slides titlePos, which carries the text out.
            c.titlePos = new Point(0, 0);
            c.titlePos.setTarget(160, 0, 1400L, c.messageEnd - 1400L);
        }
        c.drawLayers(c.graphics, 2 | 16 | 0x20000 | 0x10000 | 0x100 | 8 | 128);
        if (GameCanvas.baseTime < c.messageEnd) {
            return;
        }
        ending = false;
        finish();
    }

    /** After the end message: the result of a won round, or the fade back to the menu. */
    void finish() {
        if (won) {
            finishWon();
        } else {
            fadeOut();
        }
    }

    /** Fades out (state 11); the canvas then slides its banner and leaves the round. */
    void fadeOut() {
        GameCanvas c = canvas;
        c.fadePos.x = 0;
        c.fadePos.setTarget(256, 0, 1000L, GameCanvas.baseTime);
        c.state = 11;
    }

    /** The end message of the round. */
    String endText() {
        return canvas.strings[won ? WIN_TEXT : LOSE_TEXT];
    }

    /**
     * A won round: the level reached (row 1, best the highest) and the time (row 4, best the
     * shortest) join the stats the canvas counted, the next stage and the creature are saved,
     * and the result panel opens over the level.
     */
    void finishWon() {
        GameCanvas c = canvas;
        int time = (int) c.currentTime;
        c.roundStats[1] = c.player.level;
        c.savedStats[1] = Math.max(c.savedStats[1], c.player.level);
        c.roundStats[4] = time;
        if (c.savedStats[4] == 0 || time < c.savedStats[4]) {
            c.savedStats[4] = time;
        }
        c.stageIndex = Math.min(c.stageIndex + 1, EventListener.levelTargets.length - 1);
        c.settings.save(0);
        c.sprites.removeAllElements();
        c.lightningPoints.removeAllElements();
        c.screenManager.open(ScreenManager.RESULT);
        c.statsPage = 0;
        c.audio.play(25, false);
    }

    /** Kill target and health on the top strip, the strike's readiness beside them. */
    void paint(Graphics g) {
        GameCanvas c = canvas;
        Sprite p = c.player;
        g.setClip(0, 0, 128, 160);
        c.font.drawText(g, c.killCount + "/" + EventListener.levelTargets[c.stageIndex], 4, 3, 20);
        // health as a bar 40 px wide
        int w = 40 * Math.max(0, p.hp) / p.maxHp;
        g.setColor(0x000000);
        g.fillRect(82, 4, 42, 7);
        g.setColor(w > 10 ? 0x22cc22 : 0xff2222);
        g.fillRect(83, 5, w, 5);
        g.setColor(0xffffff);
        g.drawRect(82, 4, 41, 6);
    }

    /** The top strip and the bottom bar behind the HUD, and the fade curtain (phases 7 and 11). */
    void drawBack(Graphics g) {
        GameCanvas c = canvas;
        g.setClip(0, 0, 128, 160);
        if (c.state == 5 || c.state == 10) {
            g.drawImage(topBar, 0, 0, 20);
            g.drawImage(bottomBar, 0, 160, 36);
        }
        int fade = 0;
        if (c.state == 7) {
            fade = 256 - (c.fadePos.x >> 8);
        } else if (c.state == 11) {
            fade = c.fadePos.x >> 8;
        }
        if (fade > 0) {
            // Black closes in from the top and the bottom.
            int h = 80 * Math.min(fade, 256) >> 8;
            g.setColor(0);
            g.fillRect(0, 0, 128, h);
            g.fillRect(0, 160 - h, 128, h);
        }
    }

    /** The intro's key prompt, or the end message on its strip. */
    void drawFront(Graphics g) {
        GameCanvas c = canvas;
        g.setClip(0, 0, 128, 160);
        if (c.state == 7) {
            c.drawKeyPrompt(g);
        } else if (c.state == 10) {
            String text = endText();
            int h = c.font.glyphHeight + 20;
            int y = c.banner.y >> 8;
            g.setColor(0);
            g.fillRect(0, y - (h >> 1), 128, h);
            c.cursorE.drawText(g, text, (c.banner.x >> 8) + (c.titlePos.x >> 8) + 64, y, 3);
        }
    }

    /** The text of tutorial page textPage in a box at the bottom; the camera shows its creature. */
    void drawTutorial(Graphics g) {
        GameCanvas c = canvas;
        char[] text = c.bodyFont.wrapText(c.strings[pages[c.textPage]], 118);
        int h = c.bodyFont.measureHeight(text);
        int bottom = 160 - c.footerImage.getHeight() - 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(2, bottom - h - 6, 124, h + 6);
        g.setColor(0xffffff);
        g.drawRect(2, bottom - h - 6, 123, h + 5);
        c.bodyFont.drawText(g, text, 64, bottom - h - 3, 17);
    }

    /** Next tutorial page; true when the last one is done (state 12 pages are the base's). */
    boolean confirm() {
        GameCanvas c = canvas;
        if (c.state == 12) {
            return super.confirm();
        }
        c.textPage++;
        if (c.textPage >= pages.length) {
            c.textPage = pages.length - 1;
            return true;
        }
        if (c.state == 8) {
            showPage();
        }
        return false;
    }

    /** Previous tutorial page. */
    void cancel() {
        GameCanvas c = canvas;
        if (c.state == 12) {
            super.cancel();
            return;
        }
        c.textPage--;
        showPage();
    }

    /** Points the camera at the creature of the current page. */
    void showPage() {
        GameCanvas c = canvas;
        c.focusEntityByType(pageTypes[c.textPage]);
    }
}
