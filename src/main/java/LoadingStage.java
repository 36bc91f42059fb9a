// Mode 2: the creature gallery, a paged image list (MenuPanel kind 8) of the stored creature codes.

class LoadingStage extends Hud {

    /**
     * The list in columns, one entry per creature: column 0 its code, column 4 its image name
     * (the code again, drawn by GameCanvas.loadCreatureImage); 1 to 3 are unused.
     */
    String[][] table;

    LoadingStage(GameCanvas canvas) {
        super(canvas);
    }

    /**
     * Load step of sequence 17: the menu level behind the list, then the list (the player's
     * creature, then the codes stored on the scoreboard) and the gallery panel.
     */
    void load() {
        GameCanvas c = canvas;
        c.resetLevel(2);
        int n = c.storedCodes.size();
        table = new String[5][n + 1];
        table[0][0] = table[4][0] = c.settings.lastCode;
        for (int i = 0; i < n; i++) {
            table[0][i + 1] = table[4][i + 1] = (String) c.storedCodes.elementAt(i);
        }
        c.screenManager.open(ScreenManager.GALLERY);
    }

    /** Copies the columns of src into dst (same length), sharing the column arrays. */
    static void copyTable(String[][] src, String[][] dst) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
    }
}
