// Builds the menu panels by id and keeps the stack of open panels; the Hud acts on their keys.

import java.util.Vector;

class ScreenManager {

    /** Panel ids (panelId) that the menus open; 0, 5, 17, 19 and 25 are opened by the canvas. */
    static final int MAIN = 0;
    static final int OPTIONS = 1;
    static final int HELP = 2;
    static final int ABOUT = 3;
    static final int PAUSE = 5;
    static final int CODE = 6;
    static final int OFFERS = 10;
    static final int SCORES = 11;
    static final int SCORES_FIRST = 12;
    static final int LANGUAGE = 17;
    static final int SOUND = 19;
    static final int NAME = 23;
    static final int SCORES_SECOND = 24;
    static final int RESULT = 25;
    static final int GALLERY = 26;

    /** Main menu items: each id is the item label and id + 1 its description. */
    static final short PLAY = 11;
    static final short PLAY2 = 13;
    static final short CREATURES = 15;
    static final short EDITOR = 17;
    static final short SETTINGS = 45;
    static final short HELP_ITEM = 47;
    static final short HIGH_SCORES = 49;
    static final short ABOUT_ITEM = 51;
    static final short EXIT = 53;
    static final short ENTER_CODE = 56;
    static final short OFFERS_ITEM = 58;

    /** Options items (with the values on 62 and off 63), the pause items. */
    static final short SOUND_ITEM = 60;
    static final short VIBRATION = 61;
    static final short LANGUAGE_ITEM = 64;
    static final short CONTINUE = 65;
    static final short TO_MENU = 67;

    /** The sound prompt's yes (no is 5). */
    static final short YES = 4;

    /** The help pages, one text panel each. */
    static final short[] HELP_PAGES = {95, 96, 97, 98, 99, 100, 130, 131, 132};

    /** Stats rows of the result panel in mode 0 (row 4 the time) and in mode 1 (row 5). */
    static final short[] STATS_FIRST = {80, 82, 81, 85, 84};
    static final short[] STATS_SECOND = {80, 82, 81, 85, 83, 84};

    /** Help page shown by the help panel. */
    int helpPage;

    GameCanvas canvas;

    /** The open panel (drawn with flag 0x400, keys go to Hud.handleMenuKeys). */
    MenuPanel panel;

    /** Panels under the open one, the last one on top. */
    Vector stack = new Vector();

    /** Main menu item ids, built by init() once the offers are known. */
    short[] mainItems;

    ScreenManager(GameCanvas canvas) {
        this.canvas = canvas;
        // Only the soft-key panel can be built this early: it needs no strings.
        panel = new MenuPanel(canvas, (short) 6, (short) 6);
    }

    /** Builds the main menu item list; the offers row is there only when offers exist. */
    void init() {
        short[] items = {PLAY, PLAY2, CREATURES, EDITOR, ENTER_CODE, HIGH_SCORES, SETTINGS, HELP_ITEM, ABOUT_ITEM,
                OFFERS_ITEM, EXIT};
        mainItems = items;
        if (canvas.purchaseCount == 0) {
            mainItems = new short[items.length - 1];
            System.arraycopy(items, 0, mainItems, 0, items.length - 2);
            mainItems[items.length - 2] = EXIT;
        }
    }

    /** Drops every panel; the game load starts from an empty stack. */
    void reset() {
        closeAll();
    }

    /** Closes every panel and leaves only an empty soft-key panel. */
    void closeAll() {
        panel.unload();
        for (int i = 0; i < stack.size(); i++) {
            ((MenuPanel) stack.elementAt(i)).unload();
        }
        stack.removeAllElements();
        panel = new MenuPanel(canvas, (short) 6, (short) 6);
    }

    /** Loads the open panel again, so its labels, soft keys and names follow the current mode and language. */
    void refresh() {
        panel.load();
    }

    /** Closes the open panel and shows the one under it, on the same row as before. */
    void goBack() {
        panel.unload();
        panel = (MenuPanel) stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);
        int row = panel.selected;
        panel.load();
        // load() starts at the top; step down to the row again so the list scrolls with it.
        while (panel.selected < row) {
            panel.selected++;
            panel.scrollToSelection();
        }
    }

    /** Opens panel id above the open one and shows the menu state. */
    void open(int id) {
        MenuPanel p = build(id);
        p.panelId = id;
        stack.addElement(panel);
        panel = p;
        p.load();
        // A panel opened by a load step shows when the load ends (finishLoad restores state).
        if (canvas.state != 0) {
            canvas.state = 4;
        }
    }

    /** Closes the open panel and opens id in its place. */
    void replace(int id) {
        panel.unload();
        panel = (MenuPanel) stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);
        open(id);
    }

    private MenuPanel build(int id) {
        GameCanvas c = canvas;
        MenuPanel p;
        switch (id) {
            case MAIN:
                p = new MenuPanel(c, (short) 0, mainItems, (short) 3, (short) 6, 0);
                // Labels drawn in the menu font, with each item's description below the list.
                p.subKind = 22;
                break;

            case OPTIONS:
                p = new MenuPanel(c, SETTINGS, new short[]{SOUND_ITEM, VIBRATION, LANGUAGE_ITEM}, (short) 3,
                        (short) 4, 0);
                // Off/on options for sound and vibration.
                p.subItems[0] = new short[]{63, 62};
                p.subItems[1] = new short[]{63, 62};
                p.selectorIndex[0] = c.settings.hasSound ? 1 : 0;
                p.selectorIndex[1] = c.settings.vibrate ? 1 : 0;
                break;

            case HELP:
                // Left soft key: the next page (after the last, the first again).
                p = new MenuPanel(c, HELP_ITEM, HELP_PAGES[helpPage], (short) 5, (short) 4, 2);
                break;

            case ABOUT:
                // strings[55] holds the version and the game name.
                p = new MenuPanel(c, ABOUT_ITEM, (short) 55, (short) 6, (short) 4, 3);
                break;

            case PAUSE:
                p = new MenuPanel(c, (short) 113, new short[]{CONTINUE, TO_MENU, EXIT}, (short) 3, (short) 4, 0);
                break;

            case CODE:
                p = new MenuPanel(c, ENTER_CODE, (short) 3, (short) 4, 6);
                // The keypad filled with the current creature code, and a line under it (the
                // hint, or "not valid"). subKind 2 would draw a cursor image the panel never loads.
                p.subKind = 1;
                p.setLabel(c.strings[57]);
                for (int r = 0; r < 6; r++) {
                    c.settings.lastCode.getChars(r * 10, r * 10 + 10, p.charBuffer[r], 0);
                }
                break;

            case OFFERS: {
                short[] ids = new short[c.purchaseCount * 3];
                for (int k = 0; k < c.purchaseCount; k++) {
                    // Title, description and link text of the product: TET 153, SIM 156, HAP 159.
                    String name = c.purchaseItems[k][2];
                    int base = name.equals("TET") ? 153 : name.equals("SIM") ? 156 : 159;
                    ids[k * 3] = (short) base;
                    ids[k * 3 + 1] = (short) (base + 1);
                    ids[k * 3 + 2] = (short) (base + 2);
                }
                p = new MenuPanel(c, OFFERS_ITEM, ids, (short) 6, (short) 4, 10);
                p.updateActions();
                break;
            }

            case SCORES:
                // The two tables, named after their play modes.
                p = new MenuPanel(c, HIGH_SCORES, new short[]{PLAY, PLAY2}, (short) 3, (short) 4, 0);
                break;

            case SCORES_FIRST:
            case SCORES_SECOND:
                // Ten rows; the names and values come from the settings.
                p = new MenuPanel(c, id == SCORES_FIRST ? PLAY : PLAY2, new short[10], (short) 6, (short) 4, 7);
                break;

            case LANGUAGE:
                // Strings 6 to 10 are the language names (loaded before the rest), 2 the title.
                p = new MenuPanel(c, (short) 2, new short[]{6, 7, 8, 9, 10}, (short) 3, (short) 4, 0);
                break;

            case SOUND:
                // Only strings 0 to 10 are sure to be loaded here: 3 asks, 4 is yes and 5 no.
                p = new MenuPanel(c, (short) 3, new short[]{YES, 5}, (short) 3, (short) 6, 0);
                break;

            case NAME:
                // One 16-character field (item 0) for the high-score name.
                p = new MenuPanel(c, (short) 74, new short[]{0}, (short) 3, (short) 6, 9);
                p.setTitle((short) 73);
                break;

            case RESULT:
                // One row per statistic of the round.
                p = new MenuPanel(c, (short) 78, c.mode == 0 ? STATS_FIRST : STATS_SECOND, (short) 5, (short) 6, 4);
                break;

            case GALLERY:
                p = new MenuPanel(c, CREATURES, (short) 3, (short) 4, 8);
                // The image names of the rows are creature codes (table column 4).
                p.subKind = 3;
                String[][] t = ((LoadingStage) c.hud).table;
                p.table = new String[t.length][];
                LoadingStage.copyTable(t, p.table);
                break;

            default:
                p = new MenuPanel(c, (short) 6, (short) 6);
                break;
        }
        return p;
    }
}
