import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable {
    private static int[] bonusUpgrade;

    Spore setBeacon;
    Graphics graphics;
    private boolean isRunning;
    String title;
    private InputStream resourceStream;
    String message;

    Vector sprites;
    private Vector pending;
    Vector events;

    BitmapFont font;
    BitmapFont buttonLabel;
    BitmapFont cursorC;
    BitmapFont cursorD;

    boolean canAttack;
    boolean suppressHud;
    boolean dirty;

    Hud hud;
    int phase2;
    int frame;
    int mode2;
    int countA;
    int countB;
    int combo;
    int animFrame;

    private int dirtyMask;
    Actor buttonC;
    private Actor homeButton;
    private Actor backButton;
    Actor confirmButton;
    Actor coinSprite;
    Actor markerB;

    long currentTime;
    long deadline;
    int state;

    Point camera;
    Sprite player;
    Sprite nearestUnit;
    Sprite focus;
    Sprite activeSprite;

    /**
     * Positions are 8.8 fixed point, so ">> 8" turns them into pixels. Eases the camera towards
     * activeSprite each call, draws the timed event trail and the sprites, then advances the
     * overlay actors.
     */
    private void drawWorld(Graphics graphics) {
        int camX = camera.x;
        int camY = camera.y;

        // Target offsets are half the 128x160 screen (64, 80 px), or 60 px when phase2 is 8, so
        // the sprite sits at that screen point.
        int targetOffsetX = 64 << 8; // 16384
        int targetOffsetYHud = 80 << 8; // 20480
        int targetOffsetYNoHud = 60 << 8; // 15360

        int targetX = camX + targetOffsetX;
        int targetY;

        if (phase2 == 8) {
            targetY = camY + targetOffsetYNoHud;
        } else {
            targetY = camY + targetOffsetYHud;
        }

        // Closes a third of the x gap and a sixth of the y gap per call. Integer division
        // truncates, so a gap under 3 (x) or 6 (y) units never closes; e.g. a 9-unit x gap moves
        // 3.
        if (activeSprite.position.x != targetX) {
            camera.x = camera.x + ((activeSprite.position.x - targetX) / 3);
        }

        if (activeSprite.position.y != targetY) {
            camera.y = camera.y + ((activeSprite.position.y - targetY) / 6);
        }

        if (mode2 == 1) {
            // In this mode the camera never scrolls sideways.
            camera.x = 0;
            camera.y = Math.max(camera.y, 0);
            camera.y = Math.min(camera.y, 36864 - (160 << 8));
        }
        if (deadline > currentTime) {
            // The trail is drawn only on even frames, so it blinks until the deadline passes, and
            // is cleared once it expires.
            if ((frame & 1) == 0) {
                graphics.setColor(16777096);
                // Joins consecutive points, so fewer than two points draws nothing.
                for (int i = 0; i < events.size() - 1; i++) {
                    Point p1 = (Point) events.elementAt(i);
                    Point p2 = (Point) events.elementAt(i + 1);
                    int x1 = p1.x - camera.x;
                    int y1 = p1.y - camera.y;
                    int x2 = p2.x - camera.x;
                    int y2 = p2.y - camera.y;
                    drawJaggedLine(graphics, x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8);
                }
            }
        } else if (events.size() > 0) {
            events.removeAllElements();
        }

        int n = sprites.size() - 1;
        // Walks the list from the end, so the last sprite is drawn first.
        for (int i = n; i >= 0; i--) {
            Sprite q = (Sprite) sprites.elementAt(i);
            if ((!q.hidden) && (!q.equals(activeSprite))) {
                if ((mode2 == 0) && (phase2 == 5)) {
                    if (((q.visible) || (q.equals(focus)))) { 
                        int screenX = (q.position.x - camera.x) >> 8;
                        int screenY = (q.position.y - camera.y) >> 8;

                        // Off-screen indicator pointing towards weaker sprites
                        if ((player.combo & 1024) != 0) {
                            if (q.level < player.level) {
                                Sprite sprite = q;
                                int x = screenX;
                                int y = screenY;

                                // Margin scaled by level, so a sprite counts as off-screen only
                                // once its body has left the 128x160 area.
                                int range = sprite.level >> 2;

                                int offsetX = 0;
                                int offsetY = 0;
                               

                                // Every third frame the marker is nudged 2 px inward, giving a
                                // pulse.
                                int frameMod = frame % 3;
                                if (frameMod == 0) {
                                    offsetX = 2;
                                    offsetY = 2;
                                }


                                int hudHeight = hud.image.getHeight();
                                int bottomBarHeight = hud.bottomBar.getHeight() + 2;

                                // Corners are tested before single edges, so a diagonal sprite
                                // gets a corner marker rather than an edge one.
                                if ((x + range < 0) && (y + range < hudHeight)) {
                                    homeButton.drawFrame(graphics, offsetY, hudHeight + offsetX, 6, 0, 20);
                                } else if ((x - range > 128) && (y + range < bottomBarHeight)) {
                                    homeButton.drawFrame(graphics, 128 - homeButton.width - offsetY, bottomBarHeight + offsetX, 10, 0, 20);
                                } else if ((x + range < 0) && (y - range > 160)) {
                                    homeButton.drawFrame(graphics, offsetY, 160 - homeButton.height - offsetX, 2, 0, 20);
                                } else if ((x - range > 128) && (y - range > 160)) {
                                    homeButton.drawFrame(graphics, 128 - homeButton.width - offsetY, 160 - homeButton.height - offsetX, 14, 0, 20);
                                } else if (x - range > 128) {
                                    homeButton.drawFrame(graphics, 128 - homeButton.width - offsetY, y, 12, 0, 20);
                                } else if (x + range < 0) {
                                    homeButton.drawFrame(graphics, offsetY, y, 4, 0, 20);
                                } else if (y - range > 160) {
                                    homeButton.drawFrame(graphics, x, 160 - homeButton.height - offsetX, 0, 0, 20);
                                } else if ((y + range < 0) && (x < hud.leftEdge)) {
                                    homeButton.drawFrame(graphics, x, hudHeight + offsetX, 8, 0, 20);
                                } else if ((y + range < 0) && (x < hud.rightEdge)) {
                                    homeButton.drawFrame(graphics, x, hudHeight + offsetX, 8, 0, 20);
                                } else if (y + range < 0) {
                                    homeButton.drawFrame(graphics, x, bottomBarHeight + offsetX, 8, 0, 20);
                                }
                            }
                        }

                        if ((q.equals(nearestUnit)) && (nearestUnit.level < player.level) && (!suppressHud)) {
                            // Ring diameter is twice the radius, with a 9 px minimum so small
                            // units stay visible.
                            int size = q.radius << 1;
                            if (size < 9) {
                                size = 9;
                            }
                            Actor indicatorSprite;
                            if (q != player.target) {
                                indicatorSprite = confirmButton;
                            } else {
                                indicatorSprite = backButton;
                            }
                            drawRing(graphics, indicatorSprite, size, screenX, screenY);
                        }
                    }
                }
                if (q.visible) {
                    q.draw(camera);
                }
            }
        }

        if (coinSprite != null) {
            coinSprite.update(currentTime);
            markerB.update(currentTime);
        }
        if (buttonC != null) {
            buttonC.update(currentTime);
        }
    }


    public final void paint(Graphics graphics) {
        // Nothing is painted until the font is loaded.
        if (font == null) {
            return;
        }
        isRunning = true;
        this.graphics = graphics;
        drawLayers(this.graphics, dirtyMask);
        // Layers are redrawn only when flagged again after this paint.
        dirtyMask = 0;
        isRunning = false;
    }

}
