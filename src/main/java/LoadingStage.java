// Mode 2: the creature gallery, a paged image list (MenuPanel kind 8) of the stored creature codes.

class LoadingStage extends Hud {

    /**
     * The list in columns, one entry per creature: 0 the code, 1 the value stored with it,
     * 4 the image name (the code again, drawn by GameCanvas.loadGlyph); 2 and 3 are unused.
     */
    String[][] table;

    LoadingStage(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Load step of sequence 17: the menu level behind the list, then the list of the player's
     * creature, the best creature and the scoreboard codes, and the gallery panel.
     */
    void load() {
        GameCanvas c = canvas;
        c.loadLevel(2);
        int n = c.menuEntries.size();
        table = new String[5][n + 2];
        put(0, c.settings.lastCode, 0);
        put(1, c.settings.bestCode, 0);
        for (int i = 0; i < n; i++) {
            put(i + 2, (String) c.menuEntries.elementAt(i), ((Integer) c.menuHistory.elementAt(i)).intValue());
        }
        c.screenManager.open(ScreenManager.GALLERY);
    }

    private void put(int row, String code, int value) {
        table[0][row] = code;
        table[1][row] = Integer.toString(value);
        table[4][row] = code;
    }

    /** Copies the columns of src into dst (same length), sharing the column arrays. */
    static void copyTable(String[][] src, String[][] dst) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
    }
}
