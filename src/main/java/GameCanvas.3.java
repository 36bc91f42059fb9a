import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable{
   private static int lookupTable[];
   Spore spore;
   Display display;
   private boolean initialized;
   Settings settings;
   String title;
   private InputStream resourceStream;
   Level animator;
   String strings[] = new String[198];
   String message;
   Vector sprites;
   private Vector pending;
   Vector effects;
   private Random random;
   BitmapFont font;
   BitmapFont fontSmall;
   BitmapFont buttonLabel;
   BitmapFont cursorC;
   BitmapFont bodyFont;
   BitmapFont cursorD;
   BitmapFont cursorE;
   BitmapFont iconFont;
   ScreenManager screenManager;
   boolean hasMessage;
   boolean dirty2;
   long elapsedTime;
   int nearbyCount;
   boolean dirty3;
   Hud hud;
   AudioPlayer audio;
   int phase2;
   int frame;
   int cursor;
   int mode2;
   int bonus;
   int credits;
   int countA;
   int playerIndex;
   int timer;
   int combo;
   int animTick;
   int animFrame;
   int lastKey;
   private int dirtyMask;
   Sprite2 alarms[] = new Sprite2[3];
   Sprite2 armSprites[] = new Sprite2[3];
   Sprite2 bulletSprites[] = new Sprite2[3];
   Image titleImage;
   Image overlayImage;
   private Image glyphImages[] = new Image[122];
   Image backgroundImage;
   Image footerImage;
   Image iconImages[] = new Image[3];
   Image bannerImage;
   boolean wasPressed;
   boolean isLoaded;
   boolean isOver;
   Sprite2 bgSprite;
   Actor buttonE;
   private Actor backButton;
   private short lastX;
   private short lastY;
   static long baseTime;
   long currentTime;
   long clock;
   Point camera;
   Point slider;
   Sprite player;
   Sprite activeSprite;
   private int progressValue;
   private int progressMax;
   private int introTimer;
   private int progressBarWidth;
   private Point topBarPos;
   private Point bottomBarPos;
   Point cameraTarget;
   boolean isCancelled;
   private boolean barsVisible;
   short textOrder[];
   String tutorialText;
   int colorTable[][];
   boolean awaitingName;
   private int konamiStep;
   private int delay;
   private int pageCount;
   private boolean pageComputed;

    /**
     * Paints the layers chosen by bits of flags, back to front, in the fixed order below. Drawing
     * happens only when the previous call left dirtyMask non-zero and graphics is non-null.
     * Otherwise flags is just stored in dirtyMask, and storing zero cancels a pending draw. The
     * layers drawn are those in this call's flags, not the stored mask.
     */
    final void drawLayers(Graphics graphics, int flags) {
        System.currentTimeMillis();
        if (dirtyMask != 0 && graphics != null) {
            // Reset to the full 128 by 160 screen, since earlier drawing may have left a narrower
            // clip.
            graphics.setClip(0, 0, 128, 160);
            // Background
            if ((flags & 2) != 0) {
                // The level, a black fill and the drawn panel are alternatives; only the first set
                // flag among 2, 2097152 and 1048576 is drawn.
                drawLevel(graphics);
            } else if ((flags & 2097152) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
            } else if ((flags & 1048576) != 0) {
                Graphics g = graphics;
                Level level = animator;

                g.setClip(0, 0, 128, 160);
                g.setColor(3954276);
                g.fillRect(0, 0, 128, 160);
                g.setColor(6579780);
                g.fillRoundRect(3, 12, 122, 163, 6, 6);
                g.setColor(5066551);
                g.drawRoundRect(3, 12, 122, 163, 6, 6);
                g.fillRect(67, 54, 64, 97);
                fillCircle(g, 42, 100, 52);
                g.setColor(6579780);
                fillCircle(g, 42, 106, 52);
                g.fillRect(67, 60, 64, 97);
                g.setColor(7631420);
                fillCircle(g, 42, 106, 40);
                g.setColor(11842115);
                fillCircle(g, 42, 106, 40);
                g.setColor(8685108);
                fillCircle(g, 42, 106, 16);
                g.setColor(7632430);
                drawCircleOutline(g, 42, 106, 16);
                g.setColor(6316585);
                fillCircle(g, 42, 106, 16);
                g.setColor(7106094);
                fillCircle(g, 42, 106, 13);
            }
            if ((flags & 8192) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                drawLevel(g);
                // Positions carry 8 fractional bits, and >> 8 gives whole pixels, so 0x500 becomes
                // 5.
                int sx = canvas.slider.x >> 8;
                int sy = slider.y >> 8;

                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                // A black strip centred on y 80, half the 160-pixel height. With glyphHeight 10 it
                // spans y 65 to 95.
                g.fillRect(0, 80 - (canvas.font.glyphHeight + 20 >> 1), 128,
                        canvas.font.glyphHeight + 20);
                int i = canvas.cursorE.width(canvas.strings[43]);
                // Minus binds tighter than >>, so this is (128 - width) / 2, which centres the
                // text before the slider shift is added.
                canvas.cursorE.drawText(g, canvas.strings[43], sx
                        + (128 - i >> 1), sy, 6);
            } else if ((flags & 32768) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                drawLevel(g);
                char[] result = canvas.bodyFont.wrap(
                        canvas.strings[canvas.textOrder[canvas.timer]],
                        canvas.bodyFont.wrapWidth);
                // The text area runs from y 3 down to above the title line, and linesOnScreen is
                // its height rounded down to whole body lines. With line heights of 12 and 10, k =
                // 145, which gives 14 lines and 140 pixels.
                int k = 157 - canvas.font.lineHeight;
                int totalLines = k / canvas.bodyFont.lineHeight;
                int linesOnScreen = totalLines * canvas.bodyFont.lineHeight;
                int drawLoc = 80 - (3 + canvas.bodyFont.lineHeight >> 1);
                // The page count is measured once and cached. While pageComputed stays true, a
                // different text keeps the old count.
                if (!canvas.pageComputed) {
                    int textWidth = canvas.bodyFont.width(result);
                    if (drawLoc + (textWidth >> 1) > 157
                            - canvas.font.lineHeight)
                        canvas.pageCount = textWidth / canvas.bodyFont.lineHeight
                                - totalLines + 1;
                    else
                        canvas.pageCount = 1;
                    canvas.pageComputed = true;
                }
                if (canvas.pageCount > 1) {
                    // Scrolled text with a scroll bar on the right
                    g.setClip(0, 3, 128, linesOnScreen);
                    canvas.bodyFont.drawChars(g, result, 61, 3 - canvas.delay
                            * canvas.bodyFont.lineHeight, 17);
                    int i2 = linesOnScreen;
                    int j = 3;
                    g.setColor(0xffffff);
                    g.drawRect(121, j + 3, 3, i2 - 6);
                    // The thumb height is the track (6 pixels shorter than the area) split into
                    // pageCount parts, and the thumb moves one part per scrolled line. A 134-pixel
                    // track with 7 pages gives a 19-pixel thumb at y 6 + 2*19 = 44 when delay is
                    // 2. pageCount is above 1 here, so the division is defined.
                    g.fillRect(121, j + 3 + canvas.delay
                            * ((i2 - 6) / canvas.pageCount), 3,
                            (i2 - 6) / canvas.pageCount);
                    // Restore the full screen clip before the banner is drawn.
                    g.setClip(0, 0, 128, 160);
                } else {
                    canvas.bodyFont.drawChars(g, result, 64, drawLoc, 3);
                }

                canvas.drawBanner(g);
            }
            if ((flags & 16) != 0) {
                drawWorld(graphics);
                activeSprite.update(camera);
                if (phase2 == 8 && mode2 == 0 && activeSprite.active != 0) {
                    // Subtract the camera before shifting so the fractional parts cancel first.
                    int x = activeSprite.pos.x - camera.x;
                    int y = activeSprite.pos.y - camera.y;

                    x >>= 8;
                    y >>= 8;
                    // The marker size is twice the radius, clamped to 9..77: radius 3 gives 9 and
                    // radius 50 gives 77.
                    int t = activeSprite.radius << 1;
                    if (t < 9) {
                        t = 9;
                    } else if (t > 77)
                        t = 77;
                    drawMarker(graphics, backButton, t, x, y);
                }
            }

            if ((flags & 64) != 0) {
                Level animator = this.animator;
                Graphics g = graphics;
                Level level = animator;

                // onModeChange runs before lastMode is updated, so it still sees the previous
                // mode. It runs only once per change.
                if (animator.lastMode != level.mode) {
                    level.onModeChange();
                    level.lastMode = level.mode;
                }
                // The three animated positions advance only when this layer is drawn. The info and
                // dialog layer below reads infoPos and dialogPos but does not advance them.
                level.origin.integrate();
                level.infoPos.integrate();
                level.dialogPos.integrate();
                int baseX = level.origin.x >> 8;
                int baseY = level.origin.y >> 8;

                g.setClip(0, 0, 128, 160);
                g.setColor(2507088);
                // Three rounded rectangles, each inset by one pixel, give a two-pixel border
                // around the panel.
                g.fillRoundRect(1, baseY - 2, 118, 66, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(2, baseY - 1, 116, 64, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(3, baseY, 114, 62, 6, 6);
                // The head frame is (mode - 1) >> 1: modes 1 and 2 use frame 0, modes 3 and 4 use
                // frame 1, and mode 5 uses frame 2.
                if (level.mode > 0)
                    level.headSprite.draw(g, 128, 0, level.mode - 1 >> 1,
                            24);
                // The three bodies are stacked stepY apart, with the middle one at y 106. The
                // player's body, and every body in mode 5, uses frames 3 to 5 instead of 0 to 2.
                for (int j = 0; j < 3; j++)
                    if (j != level.playerIndex && level.mode != 5)
                        level.bodySprite.draw(g, 112,
                                106 - level.bodySprite.stepY + j
                                        * level.bodySprite.stepY, j, 10);
                    else
                        level.bodySprite.draw(g, 112,
                                106 - level.bodySprite.stepY + j
                                        * level.bodySprite.stepY, j + 3, 10);

                switch (level.mode) {
                case 1: {
                    int i2 = 0;
                    // Columns are the outer loop, so i2 numbers the cells below the header row
                    // down each column before moving to the next. Row 0 is a header drawn with the
                    // column index as its frame.
                    for (int k2 = 0; k2 < 4; k2++)
                        for (int l3 = 0; l3 < level.rowY.length; l3++)
                            if (l3 == 0)
                                level.topSprite.draw(g, baseX
                                        + level.colX[k2], baseY
                                        + level.rowY[l3], k2, 0, 6);
                            else {
                                int kind = level.kindOf(i2);
                                if (kind == 0)
                                    level.midSprite.draw(g, baseX
                                            + level.colX[k2], baseY
                                            + level.rowY[l3], i2, 0, 6);
                                else if (kind == 2)
                                    level.lowSprite.draw(g, baseX
                                            + level.colX[k2], baseY
                                            + level.rowY[l3], i2, 0, 6);
                                else
                                    level.alarmSprite.draw(g,
                                            baseX + level.colX[k2], baseY
                                                    + level.rowY[l3], i2,
                                            0, 6);

                                ++i2;
                            }

                    g.setColor(7051941);
                    // Half the gap between the right edge of column 0 and the left edge of column
                    // 1. Dividers are drawn that far left of columns 1 to 3. With colX values of 0
                    // and 30 and a sprite width of 20, the offset is 5.
                    int i3 = (level.colX[1] - (level.colX[0] + level.alarmSprite.width)) >> 1;
                    for (int l2 = 1; l2 < 4; l2++)
                        g.drawLine(baseX + (level.colX[l2] - i3), baseY
                                + level.rowTop, baseX
                                + (level.colX[l2] - i3), baseY
                                + level.rowY[level.rowY.length - 1]);

                    // rowY[selectedRow + 1] skips the header row. Subtracting the distance the
                    // panel still has to travel makes the marker slide with it.
                    level.canvas.drawMarker(g, level.selector,
                            level.lowSprite.height >> 1,
                            level.colX[level.selectedCol]
                                    + (level.lowSprite.width >> 1),
                            level.rowY[level.selectedRow + 1]
                                    - (Math.abs(level.origin.target - level.origin.y) >> 8));
                    break;
                }

                case 2: {
                    int j2 = baseY + 6;
                    level.canvas.font.drawText(g, level.canvas.strings[88],
                            57, j2, 17);
                    level.drawTextAt(g, level.canvas.strings[94], j2,
                            56 - level.canvas.font.lineHeight, 104, level.origin);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(level.inset, 42, 160 - level.canvas.footerImage
                            .getHeight(), 3);
                    int l1 = level.track.items[level.playerIndex].sx;
                    int k = level.track.items[level.playerIndex].sy;

                    level.selector.draw(g, l1 - 35, k, 12, 0, 3);
                    level.selector.draw(g, l1 + 35, k, 4, 0, 3);
                    int j1 = 112 - level.bodySprite.offsetX;
                    int k1 = 106
                            - level.bodySprite.stepY + level.playerIndex
                            * level.bodySprite.stepY;
                    int i1 = 0;
                    for (int k3 = 0; k3 < 3; k3++) {
                        // Bit k3 of grid[stage][3] marks an available choice. The up and down
                        // arrows are drawn only when a second set bit is found, and then the loop
                        // stops.
                        if ((level.grid[level.stage][3] & 1 << k3) == 0)
                            continue;
                        if (++i1 > 1) {
                            level.selector.draw(g, j1, k1 - 10, 8, 0, 10);
                            level.selector.draw(g, j1, k1 + 10, 0, 0, 10);
                            break;
                        }
                    }

                    break;
                }

                case 3: {
                    level.canvas.font.drawText(g, level.canvas.strings[89],
                            57, baseY + 6 - 3, 1);
                    int dx = 0;
                    int dy = 0;
                    int fix = 0;
                    int startX = baseX + 18;
                    for (int cellY = 0; cellY < 3; cellY++) {
                        int cy = baseY + level.rowY[cellY + 1];
                        level.cellSprite.draw(g, startX, cy, cellY, 10);
                        g.setColor(0xa8a500);
                        // Four pixels per unit of fill, so fill 10 gives a 40-pixel bar. With fill
                        // 0 the inner fill has width -1 and draws nothing.
                        g.drawRect(startX + 3, cy - 3, 4 * level.fill[cellY], 6);
                        g.setColor(0xf9fc01);
                        g.fillRect(startX + 3 + 1, cy - 3 + 1,
                                4 * level.fill[cellY] - 1, 5);
                        g.setColor(0x5862);
                        g.drawRoundRect(baseX + 18 + 1, baseY
                                + level.rowY[cellY + 1] - 3 - 2, 83, 9, 6, 6);
                        g.setColor(0x29c6ce);
                        g.drawRoundRect(baseX + 18 + 2, baseY
                                + level.rowY[cellY + 1] - 3 - 1, 81, 7, 6, 6);
                        // Nine tick marks, 8 pixels apart. Each drawLine has equal end points, so
                        // it sets a single pixel on the top and bottom edge of both outlines.
                        for (int cx = 1; cx < 10; cx++) {
                            g.setColor(0x5862);
                            g.drawLine(baseX + 18 + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] - 4, baseX + 18
                                    + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] - 4);
                            g.drawLine(baseX + 18 + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] + 3, baseX + 18
                                    + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] + 3);
                            g.setColor(0x29c6ce);
                            g.drawLine(baseX + 18 + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] - 3, baseX + 18
                                    + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] - 3);
                            g.drawLine(baseX + 18 + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] + 2, baseX + 18
                                    + (cx << 3) + 2, baseY
                                    + level.rowY[cellY + 1] + 2);
                        }

                    }

                    // The marker sits 2 pixels inside the end of the player's bar; fill 5 puts it
                    // at startX + 18.
                    level.canvas.drawMarker(g, level.selector, 4, startX
                            + ((level.fill[level.playerIndex] << 2) - 2), baseY
                            + level.rowY[level.playerIndex + 1]
                            - (Math.abs(level.origin.target - level.origin.y) >> 8));
                    int i = level.track.items[level.playerIndex].sx;
                    int j = level.track.items[level.playerIndex].sy;
                    level.selector.draw(g, i - 35, j, 12, 0, 3);
                    level.selector.draw(g, i + 35, j, 4, 0, 3);
                    int k = 112 - level.bodySprite.offsetX;
                    int l = 106 - level.bodySprite.stepY
                            + level.playerIndex * level.bodySprite.stepY;
                    level.selector.draw(g, k, l - 10, 8, 0, 10);
                    level.selector.draw(g, k, l + 10, 0, 0, 10);
                    break;
                }

                case 4: {
                    int k2 = baseY + 6;
                    level.canvas.font.drawText(g, level.canvas.strings[90],
                            57, k2, 1);
                    int i1 = level.shooting ? 92 : 93;
                    level.drawTextAt(g, level.canvas.strings[i1], k2,
                            56 - level.canvas.font.lineHeight, 104, level.origin);
                    g.setClip(0, 0, 128, 160);
                    if (level.shooting) {
                        // The aim arrows spread by 10 to 13 pixels as cursor cycles modulo 4.
                        int j1 = 10 + level.canvas.cursor % 4;
                        int k1 = level.track.items[level.playerIndex].sx + 35;
                        int l3 = level.track.items[level.playerIndex].sy;
                        level.selector.draw(g, k1, l3 - j1, 8, 0, 3);
                        level.selector.draw(g, k1, l3 + j1, 0, 0, 3);
                    } else {
                        int i2 = level.track.items[level.playerIndex].sx;
                        int l2 = level.track.items[level.playerIndex].sy;

                        level.selector.draw(g, i2 - 35, l2, 12, 0, 3);
                        level.selector.draw(g, i2 + 35, l2, 4, 0, 3);
                        int i4 = 112 - level.bodySprite.offsetX;
                        int j3 = 106
                                - level.bodySprite.stepY + level.playerIndex
                                * level.bodySprite.stepY;
                        level.selector.draw(g, i4, j3 - 10, 8, 0, 10);
                        level.selector.draw(g, i4, j3 + 10, 0, 0, 10);
                    }
                    break;
                }

                case 5: {
                    level.canvas.font.drawText(g, level.canvas.strings[91],
                            57, baseY + 6 - 3, 17);
                    g.drawImage(level.gridImage, baseX + 18 + 3, baseY
                            + level.rowY[1], 6);
                        for (int i1 = 0; i1 < 10; i1++) {
                        // colorTable needs at least 10 rows and 9 columns. Column 1 outlines both
                        // rows, and columns 5 and 8 fill the first and second row.
                        g.setColor(level.canvas.colorTable[i1][1]);
                        g.drawRect(baseX + 18 + (i1 << 3) + 3, baseY
                                + level.rowY[2] - 3, 8, 6);
                        g.setColor(level.canvas.colorTable[i1][5]);
                        g.fillRect(baseX + 18 + (i1 << 3) + 3 + 1, baseY
                                + level.rowY[2] - 3 + 1, 6, 5);
                    }

                    for (int j1 = 0; j1 < 10; j1++) {
                        g.setColor(level.canvas.colorTable[j1][1]);
                        g.drawRect(baseX + 18 + (j1 << 3) + 3, baseY
                                + level.rowY[3] - 3, 8, 6);
                        g.setColor(level.canvas.colorTable[j1][8]);
                        g.fillRect(baseX + 18 + (j1 << 3) + 3 + 1, baseY
                                + level.rowY[3] - 3 + 1, 6, 5);
                    }

                    for (int k1 = 0; k1 < 3; k1++) {
                        level.cellSprite.draw(g, baseX + 18, baseY
                                + level.rowY[k1 + 1], k1 + 3, 10);
                        g.setColor(0x5862);
                        g.drawRoundRect(baseX + 18 + 1, baseY
                                + level.rowY[k1 + 1] - 3 - 2, 83, 9, 6, 6);
                        g.setColor(0x29c6ce);
                        g.drawRoundRect(baseX + 18 + 2, baseY
                                + level.rowY[k1 + 1] - 3 - 1, 81, 7, 6, 6);
                        for (int l1 = 1; l1 < 10; l1++) {
                            g.setColor(0x5862);
                            g.drawLine(baseX + 18 + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] - 4, baseX + 18
                                    + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] - 4);
                            g.drawLine(baseX + 18 + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] + 3, baseX + 18
                                    + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] + 3);
                            g.setColor(0x29c6ce);
                            g.drawLine(baseX + 18 + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] - 3, baseX + 18
                                    + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] - 3);
                            g.drawLine(baseX + 18 + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] + 2, baseX + 18
                                    + (l1 << 3) + 2, baseY
                                    + level.rowY[k1 + 1] + 2);
                        }

                    }

                    int i5 = baseX + 18;
                    int j5 = baseY;
                    // Each slot is 8 pixels wide. slotD's marker is offset a further 6 pixels and
                    // placed in the row chosen by focusRow, past the header row.
                    g.drawImage(level.markImage, i5 + 8 * level.slotA, j5 + level.rowY[1],
                            6);
                    g.drawImage(level.markImage, i5 + 8 * level.slotB, j5 + level.rowY[2],
                            6);
                    g.drawImage(level.markImage, i5 + 8 * level.slotC, j5 + level.rowY[3],
                            6);
                    i5 += 8 * level.slotD + 6;
                    j5 += level.rowY[level.focusRow + 1];
                    level.canvas.drawMarker(g, level.selector, 4, i5, j5);
                    break;
                }
                }

                // Runs after every read of track item positions in this layer.
                level.track.update(level.canvas.camera);
            }
            if ((flags & 131072) != 0)
                hud.drawBack(graphics);
            if ((flags & 4) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                if (phase2 == 5) {
                    if (nearbyCount > 0) {
                        // The count decays by 14 at most once every 100 ms and stops at 0. The
                        // pose is left unchanged once the count reaches 0. From 70, one step gives
                        // 56, which switches to pose 0.
                        if (currentTime - elapsedTime > 100L) {
                            nearbyCount = Math.max(nearbyCount - 14, 0);
                            elapsedTime = currentTime;
                        }
                        if (nearbyCount < 64)
                            player.pose = 0;
                        else
                            player.pose = 5;
                    }
                    // Because hitFlag is cleared at the end, the red flash, sound and 150 ms
                    // vibration happen once per hit. The sound plays only when timers[2] is
                    // already past.
                    if (player.hitFlag) {
                        g.setColor(0xff0000);
                        g.fillRect(0, 0, 128, 160);
                        if (player.timers[2] < currentTime)
                            audio.play(8, false);
                        if (settings.vibrate)
                            display.vibrate(150);
                        player.hitFlag = false;
                    }
                }
            } else if ((flags & 262144) != 0) {
                // This layer is the else of flag 4 and is skipped whenever flag 4 is also set.
                Level animator = this.animator;
                Graphics g = graphics;
                Level level = animator;
                int j1 = 0;
                // This holds the panel's y from infoPos, in whole pixels.
                int baseX = level.infoPos.y >> 8;
                g.setColor(2507088);
                g.fillRoundRect(5, baseX - 2, 118, 62, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(6, baseX - 1, 116, 61, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(7, baseX, 114, 60, 6, 6);
                if (level.mode == 1) {
                    int i5 = 0;
                    int j5 = baseX + 3;
                    level.canvas.bodyFont.drawText(g,
                            level.canvas.strings[19 + level.stage], 10, j5, 4);
                    level.drawTextAt(g, joinText(
                            level.canvas.strings[31 + level.stage],
                            level.canvas.strings[129]), j5, 160
                            - (j5 + level.canvas.bodyFont.lineHeight + level.canvas.footerImage
                                    .getHeight()), 108, level.infoPos);
                    g.setClip(0, 0, 128, 160);
                } else if (level.mode == 3 || level.mode == 4) {
                    g.setColor(0xffffff);
                    g.drawLine(level.track.items[0].sx, level.track.items[0].sy,
                            level.track.items[2].sx, level.track.items[2].sy);
                    for (int k5 = 0; k5 < 3; k5++) {
                        if (level.shooting && k5 == level.playerIndex)
                            g.setColor(0xff3615);
                        else if (k5 == level.playerIndex)
                            g.setColor(0x1424ff);
                        else
                            g.setColor(0xffffff);
                        // The radius is (3 + fill) >> 1 because + binds tighter than >>, so fill 5
                        // gives 4.
                        drawCircleOutline(g, level.track.items[k5].sx,
                                level.track.items[k5].sy,
                                3 + level.fill[k5] >> 1);
                    }

                }
                baseX = (level.dialogPos.y >> 8) + 20;
                int l5 = (level.dialogPos.x >> 8) + 17;
                g.drawImage(level.dialogArrow, 109, (level.dialogPos.y >> 8)
                        + 20 + 2 + level.dialogIcon.getHeight(), 20);
                g.setColor(2507088);
                g.fillRoundRect(l5 - 2, baseX - 2, 113, 124, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(l5 - 1, baseX - 1, 112, 122, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(l5, baseX, 111, 120, 6, 6);
                g.drawImage(level.dialogIcon, level.dialogPos.x >> 8, (level.dialogPos.y >> 8)
                        + 20 + 2, 20);
                // The else below pairs with the inner if, so nothing is drawn here when showInfo
                // is false and the dialog timer has run out. Text whose half-extent below the
                // centre line at 80 would reach the footer goes to the scrolling menu panel,
                // shifted with the dialog. Shorter text is drawn centred.
                if (level.showInfo || level.dialogPos.timer > 0)
                    if (80 + (level.canvas.bodyFont.width(level.infoText
                        .toCharArray()) >> 1) > 160
                        - level.canvas.footerImage.getHeight()) {
                    MenuPanel menu = level.menu.task;
                    int k6 = level.dialogPos.x >> 8;
                    MenuPanel menu1 = menu;
                    menu.xShift = k6;
                    level.menu.task.paint(g);
                } else {
                    level.canvas.bodyFont.drawChars(g, level.infoText.toCharArray(),
                            (level.dialogPos.x >> 8) + 64 + 8, (level.dialogPos.y >> 8)
                                    + 20 + 60, 3);
                }
            }
            if ((flags & 65536) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                for (int i2 = 0; i2 < canvas.effects.size(); i2++) {
                    // Each effect is an Object[] of {Integer type, String text, Point position,
                    // BitmapFont}; any other layout throws ClassCastException here.
                    Object effect[] = (Object[]) canvas.effects
                            .elementAt(i2);
                    int type = ((Integer) effect[0]).intValue();
                    String text = (String) effect[1];
                    Point p = (Point) effect[2];
                    BitmapFont font = (BitmapFont) effect[3];
                    if (p.state == 1) {
                        // Step the index back after removal so the entry that slides into this
                        // slot is not skipped. Because tick runs after drawing, the frame on which
                        // state becomes 1 still draws the effect.
                        canvas.effects.removeElementAt(i2--);
                        continue;
                    }
                    int l5 = 3;
                    if (type == 0) {
                        // Only the newest popup gets the suffix, and its text must parse as an
                        // integer or parseInt throws NumberFormatException. A value of 15 or more
                        // adds two exclamation marks: "15" becomes "+15", then strings[44], then
                        // "!!".
                        if (i2 == canvas.effects.size() - 1) {
                            String exclamations = "";
                            if (Integer.parseInt(text) >= 15)
                                exclamations = "!!";
                            text = text + canvas.strings[44]
                                    + exclamations;
                        }
                        text = "+" + text;
                        l5 = 36;
                    }
                    font.drawText(g, text, p.x - canvas.camera.x >> 8, p.y
                            - canvas.camera.y >> 8, l5);
                    p.tick();
                }

            }
            if ((flags & 0x4000) != 0)
                drawWorld(graphics);
            if ((flags & 0x100) != 0)
                hud.drawFront(graphics);
            // The screen manager, HUD, tutorial strip and title layers are alternatives; the first
            // set flag in this order wins.
            if ((flags & 0x400) != 0)
                screenManager.current.paint(graphics);
            else if ((flags & 8) != 0)
                hud.paint(graphics);
            else if ((flags & 512) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                int j2 = canvas.slider.x >> 8;
                int l5 = canvas.slider.y >> 8;
                char[] result = canvas.cursorE.wrap(canvas.tutorialText, 116);
                int result2 = canvas.cursorE.width(result);
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                // The wrapped extent is used as the strip height, centred on y 80 with 6 pixels
                // above and 3 below. An extent of 40 gives y 54 to 103.
                g.fillRect(0, 80 - ((result2 >> 1) + 6), 128, result2 + 6 + 3);
                canvas.cursorE.drawChars(g, result, j2 + 64, l5, 3);
            } else if ((flags & 32) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                if (canvas.phase2 == 2 && canvas.titleImage != null)
                    g.drawImage(canvas.titleImage, 64, 80, 3);
                else if (canvas.phase2 == 3 && canvas.overlayImage != null) {
                    g.drawImage(canvas.overlayImage, 64, 3, 17);
                    canvas.drawBanner(g);
                }
            }
            // Loading progress bar
            if ((flags & 2048) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                // The bar stays up until progressValue reaches progressMax plus introTimer, so
                // introTimer keeps it visible past a full load.
                if (progressValue < canvas.progressMax + canvas.introTimer) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(0xf9f9f9);
                    g.drawRect(6, 74, 116, 12);
                    // Clipping at x 121 keeps the red fill inside the border, which spans x 6 to
                    // 122.
                    g.setClip(0, 0, 121, 160);
                    g.setColor(0xff2222);
                    g.fillRect(8, 76, canvas.progressBarWidth, 9);
                    // The label waits until its string and the font setting exist.
                    if (canvas.strings[1] != null && canvas.settings.font != null)
                        canvas.font.drawText(g, canvas.strings[1], 64, 71,
                                0x21);
                }
            }
            // Sliding top and bottom bars
            if ((flags & 128) != 0) {
                Graphics g = graphics;
                GameCanvas canvas = this;
                g.setClip(0, 0, 128, 160);
                if (canvas.isCancelled) {
                    // moveTo is called only when the target changes, so a slide in progress is not
                    // restarted every frame.
                    if (canvas.topBarPos.target >> 8 != 0)
                        canvas.topBarPos.moveTo(0, 0, 3);
                } else if (canvas.topBarPos.target >> 8 != -canvas.backgroundImage
                        .getHeight())
                    canvas.topBarPos.moveTo(0, -canvas.backgroundImage
                            .getHeight(), 3);
                if (canvas.barsVisible) {
                    if (canvas.bottomBarPos.target >> 8 != 160)
                        canvas.bottomBarPos.moveTo(0, 160, 3);
                } else if (canvas.bottomBarPos.target >> 8 != 160
                        + canvas.footerImage.getHeight())
                    canvas.bottomBarPos.moveTo(0, 160
                            + canvas.footerImage.getHeight(), 3);
                canvas.cameraTarget.follow(baseTime);
                canvas.topBarPos.integrate();
                canvas.bottomBarPos.integrate();
                // isCancelled and barsVisible are set after the slides are aimed above. A change
                // in focus or soft keys therefore moves the bars one drawn frame later.
                if (canvas.screenManager.current.focusId != 0)
                    canvas.isCancelled = true;
                else
                    canvas.isCancelled = false;
                int l5 = canvas.topBarPos.y >> 8;
                // The title bar is drawn unless it is fully off screen, the phase is 6 or 7, or
                // the phase is 4 while screen kind 6 is shown.
                if ((canvas.phase2 != 4 || canvas.screenManager.current.kind != 6)
                        && l5 > -canvas.backgroundImage.getHeight()
                        && canvas.phase2 != 7 && canvas.phase2 != 6) {
                    g.drawImage(canvas.backgroundImage, 0, l5, 20);
                    canvas.font.drawText(g,
                            canvas.strings[canvas.screenManager.current.focusId],
                            64, 3 + l5, 1);
                }
                // A value of 6 in lastX or lastY means no label on that side. When both are 6, the
                // bottom bar slides away.
                if (canvas.lastX == 6 && canvas.lastY == 6)
                    canvas.barsVisible = false;
                else {
                    canvas.barsVisible = true;
                    // Anchor 36 is bottom-left, so at y 160 the footer sits exactly on the bottom
                    // edge.
                    if (canvas.phase2 != 5 && canvas.phase2 != 7
                            && canvas.phase2 != 10 && canvas.phase2 != 11)
                        g.drawImage(canvas.footerImage, 0,
                                canvas.bottomBarPos.y >> 8, 36);
                    if (canvas.lastX > 6) {
                        // The cast requires hud to be a GameHud whenever lastX is above 6. The
                        // frame is (lastX - 6) * 3 - 1, so lastX 7 gives 2 and 8 gives 5. The full
                        // sprite is shown once cooldownEnd has passed.
                        GameHud hud2 = (GameHud) canvas.hud;
                        if (canvas.player.cooldownEnd < canvas.currentTime)
                            hud2.fullSprite.draw(g, 4,
                                    (canvas.bottomBarPos.y >> 8) - 2,
                                    (canvas.lastX - 6) * 3 - 1, 0, 36);
                        else
                            hud2.emptySprite.draw(g, 4,
                                    (canvas.bottomBarPos.y >> 8) - 2,
                                    (canvas.lastX - 6) * 3 - 1, 0, 36);
                    } else if (canvas.lastX != 6)
                        canvas.buttonE.draw(g, 4,
                                (canvas.bottomBarPos.y >> 8) - 2, canvas.lastX,
                                0, 36);
                    if (canvas.lastY != 6)
                        canvas.buttonE.draw(g, 124,
                                (canvas.bottomBarPos.y >> 8) - 2, canvas.lastY,
                                0, 40);
                }
            }
                        if((flags & 0x1000) != 0)
            {
                      System.out.println("Drawing the tutorial text");
                      graphics.drawImage(backgroundImage, 0, 0, 20);
                      font.drawText(graphics, strings[123], 64, 3, 1);
                      hud.drawTutorial(graphics);
           }
                        if((flags & 0x00080000) != 0)
                        {
                            font.drawText(graphics, strings[146], 64, 80, 0x21);
                        }

                        if(this.konamiStep == 6 && this.awaitingName && this.mode2 == 0)
                        {
                            graphics.setClip(0, 0, 128, 160);
                            bodyFont.drawText(graphics,"CHEATER!",0,160, 0x24);
                        }

                        if(phase2 == 5 || hasMessage)
                        {
                            // frame advances only on drawn frames, and only in phase 5 or while a
                            // message is shown.
                            frame += 1;
                        }

            // Cleared after a draw, so the next call only records its flags and painting resumes
            // on the call after that.
            dirtyMask = 0;
        } else {
            dirtyMask = flags;
        }
    }
}
