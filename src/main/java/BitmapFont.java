// Text drawn from a glyph sheet: one image strip with a glyph per character of the font's
// character list, a glyph table record in /0.bin (x and advance per glyph) and a metrics record.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    /** The glyph strip, all glyphs side by side in one row. */
    private Image image;

    /** The glyph order: glyph g shows chars.charAt(g). */
    private String chars;

    /** [0][g] is the advance width of glyph g, [1][g] its x in the strip, [2][g] its cell width. */
    int[][] glyphWidths;

    /** Pixel height of a glyph (the strip height). */
    int glyphHeight;

    /** Pixels from one text line to the next. */
    int lineHeight;

    /** Default width that wrapText breaks lines at. */
    int wrapWidth;

    /** Extra pixels after every glyph. */
    int spacing;

    /** Every character without a glyph (' ' too) advances half of this. */
    int spaceWidth;

    /** Upper-casing table: sourceChars[i] becomes replacementChars[i]. */
    char[] sourceChars;
    char[] replacementChars;

    /**
     * imageId is the strip PNG, tableId the /0.bin record with one value (x << 8 | advance) per
     * glyph; a glyph's cell runs from its x to the next glyph's x. metrics is {glyphHeight,
     * lineHeight, spaceWidth, then one value (lower glyph << 8 | upper glyph) per case pair}.
     */
    BitmapFont(int imageId, int tableId, String chars, int spacing, int[] metrics) {
        image = GameCanvas.loadImage(imageId);
        this.chars = chars;
        this.spacing = spacing;
        int[] table = Spore.canvas.readResourceInts(tableId);
        int n = table.length;
        glyphWidths = new int[3][n];
        for (int g = 0; g < n; g++) {
            glyphWidths[0][g] = table[g] & 0xff;
            glyphWidths[1][g] = table[g] >> 8;
            if (g > 0)
                glyphWidths[2][g - 1] = glyphWidths[1][g] - glyphWidths[1][g - 1];
        }
        glyphWidths[2][n - 1] = image.getWidth() - glyphWidths[1][n - 1];
        glyphHeight = metrics[0];
        lineHeight = metrics[1];
        spaceWidth = metrics[2];
        int pairs = metrics.length - 3;
        sourceChars = new char[pairs];
        replacementChars = new char[pairs];
        for (int i = 0; i < pairs; i++) {
            sourceChars[i] = chars.charAt(metrics[3 + i] >> 8);
            replacementChars[i] = chars.charAt(metrics[3 + i] & 0xff);
        }
    }

    /** Index of the glyph for c, or -1 if the font has none (space and '\0' have none). */
    int glyphIndex(char c) {
        return chars.indexOf(c);
    }

    /** Pixels the pen moves for c. */
    private int advance(char c) {
        int g = chars.indexOf(c);
        return (g == -1 ? spaceWidth >> 1 : glyphWidths[0][g]) + spacing;
    }

    /** Width of the line of text that starts at start (up to '\n' or the end). */
    int measureLine(char[] text, int start) {
        int w = 0;
        for (int i = start; i < text.length && text[i] != '\n'; i++)
            w += advance(text[i]);
        return w;
    }

    /** Width of a one-line string. */
    int measureWidth(String s) {
        return measureLine(s.toCharArray(), 0);
    }

    /** Height of the text block: lines times lineHeight. */
    int measureHeight(char[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; i++)
            if (text[i] == '\n')
                lines++;
        return lines * lineHeight;
    }

    /**
     * Breaks s into lines no wider than maxWidth, at spaces where it can; a word wider than a
     * line is cut. Line breaks already in s are kept.
     */
    char[] wrapText(String s, int maxWidth) {
        char[] text = s.toCharArray();
        int lineStart = 0;
        int lastSpace = -1;
        int w = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c == '\n') {
                lineStart = i + 1;
                lastSpace = -1;
                w = 0;
                continue;
            }
            if (c == ' ')
                lastSpace = i;
            w += advance(c);
            if (w > maxWidth && i > lineStart) {
                if (lastSpace > lineStart) {
                    text[lastSpace] = '\n';
                    lineStart = lastSpace + 1;
                } else {
                    // no space to break at: move this character to a new line
                    char[] longer = new char[text.length + 1];
                    System.arraycopy(text, 0, longer, 0, i);
                    longer[i] = '\n';
                    System.arraycopy(text, i, longer, i + 1, text.length - i);
                    text = longer;
                    lineStart = ++i;
                }
                lastSpace = -1;
                w = 0;
                for (int j = lineStart; j <= i; j++)
                    w += advance(text[j]);
            }
        }
        return text;
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s.toCharArray(), x, y, anchor);
    }

    /**
     * Draws text, one line per '\n'. HCENTER and RIGHT place each line at x; VCENTER and BOTTOM
     * place the whole block at y. An anchor without a vertical bit means TOP.
     */
    void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0)
            y -= measureHeight(text) - lineHeight + glyphHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= measureHeight(text) - lineHeight + glyphHeight;
        int start = 0;
        while (start <= text.length) {
            int px = x;
            if ((anchor & Graphics.HCENTER) != 0)
                px -= measureLine(text, start) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                px -= measureLine(text, start);
            int i = start;
            for (; i < text.length && text[i] != '\n'; i++) {
                int gi = chars.indexOf(text[i]);
                if (gi != -1)
                    g.drawRegion(image, glyphWidths[1][gi], 0, glyphWidths[2][gi], glyphHeight,
                            0, px, y, Graphics.TOP | Graphics.LEFT);
                px += advance(text[i]);
            }
            start = i + 1;
            y += lineHeight;
        }
    }
}
