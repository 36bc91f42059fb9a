/*
 * Drives one game canvas through Phone's simulated keys and checks the creature codes it stores
 * and decodes. The class setup reaches the main menu after typing the sequence on the sound panel.
 * The name-ordered tests build on one another: the first adds seven board codes and selects one,
 * the second expects that choice to be the player's and then types the default code back on the
 * keypad, and the third works off-screen on fresh Sprite and Level objects. The tap, type and
 * pickMenu helpers wait on frameCount so the game loop reads each press before the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8, creature codes: the code board (panel 19's key sequence, then # and * on the menu), the gallery (mode 2)
 * and the keypad (panel 6); then the 60-character code rules. The jobs run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeTest {

    /**
     * Shared by every test in order, so the stored codes, last code and open panel left by one
     * test are the next test's starting point.
     */
    static GameCanvas game;

    /** A new user's start, with up, up, down, down, left, right on the sound panel. */
    @BeforeClass
    public static void toMenuWithBoard() throws Exception {
        game = Phone.start();
        assertTrue("language panel", Phone.waitForPanel(17));
        Phone.press(Phone.FIRE);
        assertTrue("sound panel", Phone.waitForPanel(19));
        // Each key goes through tap so the loop reads it; the final FIRE leaves the sound panel.
        int[] keys = {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
        }
        assertTrue("title", Phone.waitForState(3));
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitForPanel(0));
        // Two more frames of the loop after the menu opens, the same settling wait tap uses,
        // before the first test presses anything.
        int frame = game.frameCount;
        while (game.frameCount < frame + 2) {
            Thread.sleep(10);
        }
    }

    @Test
    public void a_boardAddsCodesAndGalleryShowsThemSixToAPage() throws Exception {
        // Each # then * pair adds exactly one stored code, so after round i the count is i + 1.
        for (int i = 0; i < 7; i++) {
            tap('#');
            tap('*');
            assertEquals(i + 1, game.storedCodes.size());
        }
        assertEquals(7, game.codeValues.size());
        String defaultCode = game.settings.lastCode;
        assertEquals(game.defaultCode, defaultCode);

        pickMenu(ScreenManager.CREATURES);
        assertTrue(Phone.waitForPanel(ScreenManager.GALLERY));
        final MenuPanel p = game.screenManager.panel;
        // Row 4 of the gallery table lists the default code in column 0 ahead of the seven stored
        // ones in columns 1 to 7, which gives 8 items and a first page of 6.
        assertEquals(defaultCode, p.table[4][0]);
        assertEquals(game.storedCodes.elementAt(6), p.table[4][7]);
        assertEquals(8, p.totalItems);
        assertEquals(6, p.itemCount);
        // The images load after the page opens, so this polls until one per visible row has been
        // counted.
        assertTrue("each row gets its image", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.creatureImagesLoaded == 6;
            }
        }));
        assertNotNull(game.creatureImages[5]);
        // RIGHT moves to page offset 1, leaving 8 - 6 = 2 rows; that page starts at column 6,
        // which is storedCodes entry 5.
        Phone.press(Phone.RIGHT);
        assertEquals(1, p.pageOffset);
        assertEquals(2, p.itemCount);
        assertEquals(game.storedCodes.elementAt(5), game.creatureCodes[0]);
        // FIRE picks the first row of that page, making it the player's creature and the saved
        // last code.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForPanel(0));
        assertEquals(game.storedCodes.elementAt(5), game.settings.lastCode);
        assertEquals(game.settings.lastCode, game.encodePassword(game.player));
    }

    @Test
    public void b_keypadTakesATypedCodeAndRefusesAMistypedOne() throws Exception {
        // Relies on test a having left a board creature selected.
        String old = game.settings.lastCode;
        assertFalse("a board creature is the player's", old.equals(game.defaultCode));
        pickMenu(ScreenManager.ENTER_CODE);
        assertTrue(Phone.waitForPanel(ScreenManager.CODE));
        assertEquals("the keypad shows the current code", old, keypadText());
        type(game.defaultCode);
        assertEquals(game.defaultCode, keypadText());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForPanel(0));
        assertEquals(game.defaultCode, game.settings.lastCode);
        assertEquals(game.defaultCode, game.encodePassword(game.player));

        pickMenu(ScreenManager.ENTER_CODE);
        assertTrue(Phone.waitForPanel(ScreenManager.CODE));
        // A one-character code cannot decode, so FIRE keeps the keypad open and the player
        // unchanged; SOFT_RIGHT then backs out to the menu.
        type("1");
        Phone.press(Phone.FIRE);
        assertEquals("a mistyped code is refused", ScreenManager.CODE, game.screenManager.panel.panelId);
        assertEquals(game.defaultCode, game.settings.lastCode);
        assertEquals(game.defaultCode, game.encodePassword(game.player));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitForPanel(0));
    }

    @Test
    public void c_codesRoundTripAndDamagedOnesAreRefused() {
        // Five rounds of attach and randomizing pages 1 and 2, then page 4, give the sprite a
        // varied state whose decoded copy must encode to the same code.
        Sprite s = new Sprite(game, 0, 0, 0);
        Level board = new Level(game);
        for (int i = 0; i < 5; i++) {
            board.attach(s);
            board.randomizePage(1);
            board.randomizePage(2);
        }
        board.randomizePage(4);
        String code = game.encodePassword(s);
        Sprite t = new Sprite(game, 0, 0, 0);
        assertTrue(game.decodePassword(t, code));
        assertEquals(code, game.encodePassword(t));
        assertEquals(s.effects, t.effects);
        assertEquals(s.flags, t.flags);

        String d = game.defaultCode;
        // Changing the first character breaks the checksum; replacing the last one changes bits of
        // the checksum field itself.
        assertFalse("changed character", game.decodePassword(t, "1" + d.substring(1)));
        assertFalse("changed checksum", game.decodePassword(t, d.substring(0, 59) + "Q"));
        assertEquals("a refused code leaves the creature", code, game.encodePassword(t));
        // withField recomputes the checksum, so only the range checks can refuse these: the 4-bit
        // field at 8 takes 9 but not 10, and so on.
        assertTrue(game.decodePassword(t, withField(d, 8, 4, 9)));
        assertFalse("effects 10", game.decodePassword(t, withField(d, 8, 4, 10)));
        assertFalse("tiers above 5", game.decodePassword(t, withField(d, 0, 8, 0xFF)));
        assertFalse("scoring 101", game.decodePassword(t, withField(d, 275, 7, 101)));
        assertFalse("pad bit", game.decodePassword(t, withField(d, 289, 1, 1)));
    }

    /** The code with one field (n bits at pos) set to v and the checksum made right again. */
    private static String withField(String code, int pos, int n, int v) {
        // Unpacks 60 base-32 characters into 300 bits, most significant first: character k gives
        // bits 5k to 5k + 4.
        int[] bits = new int[300];
        for (int i = 0; i < 300; i++) {
            bits[i] = (Character.digit(code.charAt(i / 5), 32) >> (4 - i % 5)) & 1;
        }
        // Writes v big-endian into n bits from pos; n 4 and v 9 set the bits 1, 0, 0, 1.
        for (int i = 0; i < n; i++) {
            bits[pos + i] = (v >> (n - 1 - i)) & 1;
        }
        // Data bit i of 0 to 289 is weighted 1, 2 or 3 by i mod 3; with every bit set the sum is
        // 97 + 194 + 288 = 579, which fits the 10 checksum bits.
        int sum = 0;
        for (int i = 0; i < 290; i++) {
            sum += bits[i] * (1 + i % 3);
        }
        for (int i = 0; i < 10; i++) {
            bits[290 + i] = (sum >> (9 - i)) & 1;
        }
        StringBuffer b = new StringBuffer();
        // Packs each 5 bits back into one digit, upper-cased since forDigit returns lowercase
        // letters for 10 to 31.
        for (int i = 0; i < 60; i++) {
            int c = 0;
            for (int j = 0; j < 5; j++) {
                c = c << 1 | bits[i * 5 + j];
            }
            b.append(Character.toUpperCase(Character.forDigit(c, 32)));
        }
        return b.toString();
    }

    /** Moves down the main menu to the item and picks it. */
    private static void pickMenu(int item) throws Exception {
        MenuPanel p = game.screenManager.panel;
        // At most 12 DOWN presses, so a missing item cannot loop forever; FIRE is pressed on
        // whatever row ends selected.
        for (int i = 0; i < 12 && p.itemIds[p.selected] != item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static String keypadText() {
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < 6; r++) {
            b.append(game.screenManager.panel.charBuffer[r]);
        }
        return b.toString();
    }

    /**
     * Types the characters on the keypad as a player does: a key pressed until its character shows; a
     * character on the same key as the one before waits for the keypad to move on by itself.
     */
    private static void type(String code) throws Exception {
        int last = -1;
        for (int c = 0; c < code.length(); c++) {
            int key = 0;
            int n = 0;
            // Finds the first key 0 to 9 whose keypadMap row holds the character; n is its 1-based
            // position, the presses needed to cycle to it. A character on no key leaves n at 0 and
            // taps nothing.
            for (int k = 0; k < 10 && n == 0; k++) {
                n = new String(game.keypadMap[k]).indexOf(code.charAt(c)) + 1;
                key = k;
            }
            // For keys above 1, a repeat of the previous key waits 2.3 s so the keypad moves on
            // instead of cycling the last character.
            if (key == last && key > 1) {
                Thread.sleep(2300);
            }
            for (int i = 0; i < n; i++) {
                // '0' + key is the key code of that digit.
                tap('0' + key);
            }
            last = key;
        }
    }

    /** A quick press, held until the game loop has read the keys after it. */
    private static void tap(int key) throws Exception {
        // Holds the key for two frames so the loop sees it down before the release.
        int frame = game.frameCount;
        game.keyPressed(key);
        while (game.frameCount < frame + 2) {
            Thread.sleep(10);
        }
        game.keyReleased(key);
        // The game drops a press that comes within 60 ms of the one before.
        Thread.sleep(70);
    }
}
