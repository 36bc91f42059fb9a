import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 2, language: Polski on the first start loads the Polish strings and a restart keeps it; the font they use. */
public class LanguageTest {

    private static final String[] LANGUAGES = {"pl", "cz", "pt", "tr", "ru"};

    @Test
    public void polskiIsLoadedAndKeptAcrossARestart() throws Exception {
        final GameCanvas game = Phone.start();
        assertTrue("language panel on the first start", Phone.waitForPanel(17));
        Phone.press(Phone.FIRE); // Polski, the first row
        assertTrue("sound panel, now " + game.state + "/" + game.screenManager.panel.panelId, Phone.waitForPanel(19));
        String[] pl = read("pl");
        for (int i = 0; i < 198; i++) {
            if (i != 55 && i != 137) { // these two get their % filled in
                assertEquals("string " + i, pl[i], game.strings[i]);
            }
        }
        Settings stored = new Settings(game);
        stored.loadSettings();
        assertEquals("record store", "pl", stored.languageCode);

        // A restart: a new game canvas boots against the record store the first one wrote.
        final GameCanvas again = new GameCanvas(game.spore);
        again.isRunning = true;
        Thread loop = new Thread(again);
        loop.start();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return again.state == 4 && again.screenManager.panel != null;
            }
        });
        assertEquals("no language panel", 19, again.screenManager.panel.panelId);
        assertEquals("pl", again.settings.languageCode);
        again.keyPressed(Phone.FIRE);
        Thread.sleep(30);
        again.keyReleased(Phone.FIRE);
        assertTrue("title", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return again.state == 3;
            }
        }));
        for (int i = 0; i < 198; i++) {
            if (i != 55 && i != 137) {
                assertEquals("string " + i + " after the restart", pl[i], again.strings[i]);
            }
        }
        again.needsRestart = true;
        loop.join(2000);
    }

    @Test
    public void fontWrapsWithinTheWidthAndHasAGlyphForEveryLetter() throws Exception {
        final GameCanvas game = Phone.start();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return game.font != null;
            }
        });
        BitmapFont font = game.font;
        assertEquals(-1, font.glyphIndex(' '));
        assertEquals(-1, font.glyphIndex('~'));
        for (int l = 0; l < LANGUAGES.length; l++) {
            String[] strings = read(LANGUAGES[l]);
            for (int i = 0; i < strings.length; i++) {
                for (int k = 0; k < strings[i].length(); k++) {
                    char c = strings[i].charAt(k);
                    assertTrue(LANGUAGES[l] + " " + i + " '" + c + "'", c == ' ' || c == '\n' || font.glyphIndex(c) >= 0);
                }
            }
        }
        String text = read("pl")[12]; // a main menu description
        for (int width = 70; width <= 110; width += 20) {
            char[] wrapped = font.wrapText(text, width);
            assertEquals("breaks only at spaces", text, new String(wrapped).replace('\n', ' '));
            assertEquals(lines(font, wrapped, width) * font.lineHeight, font.measureHeight(wrapped));
        }
        char[] cut = font.wrapText("WWWWWWWWWWWW", 30);
        assertTrue(lines(font, cut, 30) > 1);
        assertEquals("a long word is cut", "WWWWWWWWWWWW", new String(cut).replace("\n", ""));
    }

    /**
     * The keypad's line under its grid (the hint, or the refusal of a mistyped code) is centred at the fixed y 144;
     * in every language it fits the screen's width and ends above the footer bar and its soft-key icons.
     */
    @Test
    public void keypadLineShowsWholeAboveTheFooterInEveryLanguage() throws Exception {
        GameCanvas game = Phone.start();
        BitmapFont font = game.font;
        int bottom = 144 - (font.glyphHeight >> 1) + font.glyphHeight;
        assertTrue("above the footer", bottom <= 160 - game.footerImage.getHeight());
        assertTrue("above the soft-key icons", bottom <= 160 - 2 - game.softKeyIcons.height);
        for (int l = 0; l < LANGUAGES.length; l++) {
            String[] strings = read(LANGUAGES[l]);
            assertTrue(LANGUAGES[l] + " hint", font.measureWidth(strings[57]) <= 128);
            assertTrue(LANGUAGES[l] + " wrong code", font.measureWidth(strings[76]) <= 128);
        }
    }

    /** Lines of a wrapped text, each checked to fit the width. */
    private static int lines(BitmapFont font, char[] text, int width) {
        int lines = 0;
        for (int start = 0; start <= text.length; lines++) {
            assertTrue("line " + lines + " fits", font.measureLine(text, start) <= width);
            int end = new String(text).indexOf('\n', start);
            start = end < 0 ? text.length + 1 : end + 1;
        }
        return lines;
    }

    /** A language file: exactly 198 strings. */
    private static String[] read(String code) throws IOException {
        DataInputStream in = new DataInputStream(LanguageTest.class.getResourceAsStream("/" + code + ".bin"));
        String[] strings = new String[198];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        assertEquals(code + " has 198 strings", -1, in.read());
        return strings;
    }
}
