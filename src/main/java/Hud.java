// Base HUD of every play mode and the shared menu logic (menu mode 4 uses it as it is).

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Hud {

    /** Key masks: up/2, down/8, left/4, right/6, fire/5, fire, clear, left and right soft key. */
    static final int UP = 0x202;
    static final int DOWN = 0x8004;
    static final int LEFT = 0x808;
    static final int RIGHT = 0x2010;
    static final int SELECT = 0x1020;
    static final int FIRE = 0x20;
    static final int CLEAR = 0x40;
    static final int SOFT_LEFT = 0x20000;
    static final int SOFT_RIGHT = 0x40000;

    /** The canvas this HUD serves. */
    GameCanvas canvas;

    /** Stale: replace this HUD when the next mode loads. */
    boolean dirty;

    /** Top strip and bottom bar art (off-screen markers are placed between them). */
    Image topBar;
    Image bottomBar;

    /** x thresholds for markers of sprites above the screen. */
    int leftEdge;
    int rightEdge;

    /** Items shown by the HUD; cleared when a level loads. */
    Vector items = new Vector();

    /** Overlay slots [first, last) cleared on a mode change. */
    Overlay overlay;
    int first;
    int last;

    /** Pages of the result panel shown so far (current and best stats). */
    private int resultPages;

    Hud(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Takes the spawn table of the level just loaded. */
    void load(int[] spawnTable) {
    }

    /** Loading step of load sequence 17. */
    void load() {
    }

    /** End of the boot (sound is ready): the title pictures of states 2 and 3 and the menu music. */
    void start() {
        canvas.titleImage = GameCanvas.loadImage(98);
        canvas.overlayImage = GameCanvas.loadImage(99);
        canvas.audio.play(27, true);
    }

    /** Called before state leaves oldState. */
    void leave(int oldState) {
    }

    /** Called before the first tick of newState. */
    void enter(int newState) {
    }

    /** state 5 tick. */
    void update() {
    }

    /** state 7 tick. */
    void tick() {
    }

    /** state 10 tick. */
    void animate() {
    }

    void paint(Graphics g) {
    }

    void drawFront(Graphics g) {
    }

    void drawBack(Graphics g) {
    }

    void drawTutorial(Graphics g) {
    }

    /** state 5 and 6: game keys. */
    void handleGameKeys(int keys, int dirX) {
    }

    /** Text pages (state 12): the next page of canvas.textOrder; true when none is left. */
    boolean confirm() {
        GameCanvas c = canvas;
        if (c.textPage + 1 < c.textOrder.length) {
            c.textPage++;
            return false;
        }
        return true;
    }

    /** Text pages: the page before. */
    void cancel() {
        if (canvas.textPage > 0) {
            canvas.textPage--;
        }
    }

    /** Loads the level shown behind the menus and the title. */
    void rebuild() {
        canvas.loadLevel();
    }

    /** Called on the outgoing HUD before mode changes to newMode. */
    void onModeChange(int newMode) {
    }

    /**
     * state 4: the keys for the open panel. Lists move with up and
     * down and change options with left and right; fire, 5 or the left soft key picks the row;
     * the right soft key (or clear, outside text fields) goes back. Text fields and the keypad
     * take the other keys themselves.
     */
    void handleMenuKeys(int keys, int panelId) {
        ScreenManager sm = canvas.screenManager;
        MenuPanel p = sm.panel;
        boolean pick = (keys & SOFT_LEFT) != 0 ? p.leftAction != 6 : (keys & SELECT) != 0;
        boolean back = (keys & SOFT_RIGHT) != 0 && p.rightAction != 6;

        switch (p.kind) {
            case 0:
                if (back || (keys & CLEAR) != 0 && p.rightAction != 6) {
                    back(panelId);
                } else if (pick) {
                    pick(panelId, p.itemIds[p.selected]);
                } else if ((keys & UP) != 0) {
                    p.selected = (p.selected + p.itemCount - 1) % p.itemCount;
                    p.scrollToSelection();
                } else if ((keys & DOWN) != 0) {
                    p.selected = (p.selected + 1) % p.itemCount;
                    p.scrollToSelection();
                } else if ((keys & (LEFT | RIGHT)) != 0 && p.subItems[p.selected] != null) {
                    int n = p.subItems[p.selected].length;
                    p.selectorIndex[p.selected] = (p.selectorIndex[p.selected] + ((keys & LEFT) != 0 ? n - 1 : 1)) % n;
                    setOption(p.itemIds[p.selected], p.selectorIndex[p.selected]);
                }
                break;

            case 2:
            case 3:
            case 7:
                if (pick && panelId == ScreenManager.HELP) {
                    // The next help page (after the last, the first again).
                    sm.helpPage = (sm.helpPage + 1) % ScreenManager.HELP_PAGES.length;
                    sm.replace(ScreenManager.HELP);
                } else if (back || pick || (keys & CLEAR) != 0) {
                    back(panelId);
                } else if ((keys & UP) != 0 && p.scrollTop > 0) {
                    p.scrollTop--;
                } else if ((keys & DOWN) != 0 && p.scrollTop < p.maxScroll) {
                    p.scrollTop++;
                }
                break;

            case 4:
                // Result: first the page the canvas chose (statsPage), then the other one.
                if (pick || back) {
                    if (++resultPages < 2) {
                        canvas.statsPage = 1 - canvas.statsPage;
                        p.load();
                    } else {
                        resultPages = 0;
                        endRound();
                    }
                }
                break;

            case 6:
                if (back) {
                    sm.goBack();
                } else if ((keys & (SOFT_LEFT | FIRE)) != 0) {
                    enterCode(p);
                } else {
                    // Any other key edits the code; the line under the keypad shows the hint again.
                    p.setLabel(canvas.strings[57]);
                    p.onKey(keys);
                }
                break;

            case 8:
                if (back || (keys & CLEAR) != 0) {
                    canvas.setMode(4);
                } else if (pick) {
                    // The picked creature becomes the player's creature.
                    String code = canvas.creatureCodes[p.selected];
                    if (canvas.decodePassword(canvas.player, code)) {
                        canvas.settings.lastCode = code;
                        canvas.settings.saveGame();
                    }
                    canvas.setMode(4);
                } else if ((keys & UP) != 0 && p.selected > 0) {
                    p.selected--;
                    p.scrollToSelection();
                } else if ((keys & DOWN) != 0 && p.selected < p.itemCount - 1) {
                    p.selected++;
                    p.scrollToSelection();
                } else if ((keys & LEFT) != 0 && p.pageOffset > 0) {
                    p.pageOffset--;
                    p.loadPage();
                } else if ((keys & RIGHT) != 0 && (p.pageOffset + 1) * 6 < p.totalItems) {
                    p.pageOffset++;
                    p.loadPage();
                }
                break;

            case 9:
                if ((keys & (SOFT_LEFT | FIRE)) != 0) {
                    enterName(p);
                } else {
                    p.onKey(keys);
                }
                break;

            case 10:
                if (back || (keys & CLEAR) != 0) {
                    sm.goBack();
                } else if (pick && p.leftAction != 6) {
                    buy(p);
                } else if ((keys & (LEFT | RIGHT)) != 0 && canvas.purchaseCount > 1) {
                    int n = canvas.purchaseCount;
                    p.selected = (p.selected + ((keys & LEFT) != 0 ? n - 1 : 1)) % n;
                    p.flipped = 0;
                    p.updateActions();
                } else if ((keys & (UP | DOWN)) != 0 && canvas.wapMode
                        && canvas.purchaseItems[p.selected][0] != null
                        && (canvas.purchaseItems[p.selected][1] != null || canvas.dirty2)) {
                    // The buy line and the catalogue line take the highlight in turn.
                    p.flipped = 1 - p.flipped;
                }
                break;

            default:
                break;
        }
    }

    /** Acts on the picked row (item = its string id) of list panel id. */
    private void pick(int id, int item) {
        ScreenManager sm = canvas.screenManager;
        switch (id) {
            case ScreenManager.MAIN:
                switch (item) {
                    case ScreenManager.PLAY:
                        canvas.setMode(0);
                        break;
                    case ScreenManager.PLAY2:
                        canvas.setMode(1);
                        break;
                    case ScreenManager.CREATURES:
                        canvas.setMode(2);
                        break;
                    case ScreenManager.EDITOR:
                        canvas.setMode(3);
                        break;
                    case ScreenManager.ENTER_CODE:
                        sm.open(ScreenManager.CODE);
                        // Left soft key: OK (the keypad's load gives it no label outside mode 0).
                        sm.panel.leftAction = 3;
                        break;
                    case ScreenManager.HIGH_SCORES:
                        sm.open(ScreenManager.SCORES);
                        break;
                    case ScreenManager.SETTINGS:
                        sm.open(ScreenManager.OPTIONS);
                        break;
                    case ScreenManager.HELP_ITEM:
                        sm.helpPage = 0;
                        sm.open(ScreenManager.HELP);
                        break;
                    case ScreenManager.ABOUT_ITEM:
                        sm.open(ScreenManager.ABOUT);
                        break;
                    case ScreenManager.OFFERS_ITEM:
                        sm.open(ScreenManager.OFFERS);
                        break;
                    case ScreenManager.EXIT:
                        canvas.quitGame();
                        break;
                    default:
                        break;
                }
                break;

            case ScreenManager.OPTIONS:
                if (item == ScreenManager.LANGUAGE_ITEM) {
                    sm.open(ScreenManager.LANGUAGE);
                } else {
                    // Fire flips the option like left and right do.
                    MenuPanel p = sm.panel;
                    p.selectorIndex[p.selected] = 1 - p.selectorIndex[p.selected];
                    setOption(item, p.selectorIndex[p.selected]);
                }
                break;

            case ScreenManager.PAUSE:
                if (item == ScreenManager.CONTINUE) {
                    back(id);
                } else if (item == ScreenManager.TO_MENU) {
                    canvas.exitPause();
                    canvas.setMode(4);
                } else if (item == ScreenManager.EXIT) {
                    canvas.quitGame();
                }
                break;

            case ScreenManager.SCORES:
                canvas.newScoreRow = -1;
                sm.open(item == ScreenManager.PLAY ? ScreenManager.SCORES_FIRST : ScreenManager.SCORES_SECOND);
                break;

            case ScreenManager.LANGUAGE:
                // On the first start this reads strings 0 to 10 only; the rest of the boot reads
                // the others.
                canvas.setLanguage((short) item);
                canvas.settings.saveSettings();
                if (sm.panel.rightAction == 6) {
                    // First start: go on as the boot does with a known language.
                    sm.replace(ScreenManager.SOUND);
                } else {
                    sm.goBack();
                }
                break;

            case ScreenManager.SOUND:
                canvas.settings.hasSound = item == ScreenManager.YES;
                canvas.settings.saveSettings();
                // The rest of the boot (load steps 5 to 13: the whole language, settings, sound,
                // the menu lists), then the title picture (state 2) and the "press a key" screen (3).
                sm.closeAll();
                canvas.state = 2;
                canvas.beginLoad(0);
                break;

            default:
                break;
        }
    }

    /** Leaves panel id the way its back key does. */
    private void back(int id) {
        ScreenManager sm = canvas.screenManager;
        switch (id) {
            case ScreenManager.PAUSE:
                // The game's own soft keys come back from under the pause panel.
                sm.goBack();
                canvas.exitPause();
                break;

            case ScreenManager.OPTIONS:
                canvas.settings.saveSettings();
                sm.goBack();
                break;

            case ScreenManager.SCORES_FIRST:
            case ScreenManager.SCORES_SECOND:
                canvas.newScoreRow = -1;
                if (sm.panel.subKind == 6) {
                    // The table after a round: on to the menu.
                    canvas.setMode(4);
                } else {
                    sm.goBack();
                }
                break;

            default:
                sm.goBack();
                break;
        }
    }

    /** Sets the option of the options list row item: 0 off, 1 on. */
    private void setOption(int item, int on) {
        if (item == ScreenManager.SOUND_ITEM) {
            canvas.settings.hasSound = on == 1;
            if (on == 1) {
                canvas.audio.play(27, true);
            } else {
                canvas.audio.stopAll();
            }
        } else if (item == ScreenManager.VIBRATION) {
            canvas.settings.vibrate = on == 1;
        }
    }

    /** Keypad: a valid code becomes the player's creature; a wrong one is reported under the keypad. */
    private void enterCode(MenuPanel p) {
        StringBuffer code = new StringBuffer(60);
        for (int r = 0; r < 6; r++) {
            code.append(p.charBuffer[r]);
        }
        String s = code.toString();
        if (canvas.decodePassword(canvas.player, s)) {
            canvas.settings.lastCode = s;
            canvas.settings.saveGame();
            canvas.screenManager.goBack();
        } else {
            p.setLabel(canvas.strings[76]);
        }
    }

    /**
     * After the result of a round: a score that beats a row of the mode's high-score table asks
     * for a name, otherwise the game goes back to the menu. The score is the sum of the round's
     * stats without the time row.
     */
    private void endRound() {
        GameCanvas c = canvas;
        Settings s = c.settings;
        int[] stats = c.mode == 0 ? c.roundStats : c.savedStats;
        int timeRow = c.mode == 0 ? 4 : 5;
        int score = 0;
        for (int i = 0; i < stats.length; i++) {
            if (i != timeRow) {
                score += stats[i];
            }
        }
        int[] values = c.mode == 0 ? s.firstScores : s.secondScores;
        String[] names = c.mode == 0 ? s.firstNames : s.secondNames;
        int rank = 0;
        while (rank < 10 && values[rank] >= score) {
            rank++;
        }
        if (rank == 10) {
            c.setMode(4);
            return;
        }
        for (int i = 9; i > rank; i--) {
            values[i] = values[i - 1];
            names[i] = names[i - 1];
        }
        values[rank] = score;
        names[rank] = "";
        c.newScoreRow = rank;
        // The table (marked as shown after a round: its back key leads to the menu) with the
        // name field above it; leaving the field without a name shows the table as it is.
        c.screenManager.replace(c.mode == 0 ? ScreenManager.SCORES_FIRST : ScreenManager.SCORES_SECOND);
        c.screenManager.panel.subKind = 6;
        c.screenManager.open(ScreenManager.NAME);
    }

    /** Name field: stores the name in the row of the new score and shows the table under it. */
    private void enterName(MenuPanel p) {
        GameCanvas c = canvas;
        String[] names = c.mode == 0 ? c.settings.firstNames : c.settings.secondNames;
        names[c.newScoreRow] = new String(p.charBuffer[0]).trim();
        c.settings.saveGame();
        c.screenManager.goBack();
    }

    /** Offers: opens the highlighted link of the product on the phone's browser. */
    private void buy(MenuPanel p) {
        String[] links = canvas.purchaseItems[p.selected];
        String url = links[p.flipped];
        if (url == null) {
            url = links[1 - p.flipped];
        }
        try {
            if (canvas.spore.platformRequest(url)) {
                // The phone opens the link only after the game has ended.
                canvas.quitGame();
            }
        } catch (Exception e) {
        }
    }
}
