// This file is an excerpt of one class whose other parts live in other files, so a member that looks
// unassigned, unused or undeclared here may be assigned, used or declared there. This part covers
// loading a level's data and art, filling and clearing sprite slots for incoming events, and drawing
// the level background and objects, an energy ring and a zigzag line.
// Used here, declared in other parts:
//   static int sin(int angle)
//   static int cos(int angle)
//   static Image loadImage(int index)
//   final int randomInt(int bound)
//   final int[] readResourceInts(int index)
//   void reportProgress()
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable {

    private static final int UI_IMAGE_COUNT = 122;
    private static final int MODE_SELECT = 0;
    private static final int EVENT_RESET = 0;
    private static final int EVENT_ACTIVATE = 1;
    private static final int EVENT_ENABLE_BIT = 2;
    private static final int EVENT_DEACTIVATE = 3;
    private static final int EVENT_DISABLE_BIT = 4;
    private static final int EVENT_DEACTIVATE_GROUP = 5;
    private static final int EVENT_RESET_ACTIVATE = 6;
    private static final int EVENT_SHOW_TIMER = 7;
    private static int[] angles;
    Spore spore;
    Display display;
    String appName;
    String language;
    String title;
    private Vector sprites;
    Vector components;
    BitmapFont fontA;
    BitmapFont fontB;
    BitmapFont fontC;
    Hud hud;
    int state;
    int frame;
    int mode;
    int stageIndex;
    int stageGroup;
    int overlayColor;
    private Image uiImages[] = new Image[UI_IMAGE_COUNT];
    Animation charsA[] = new Animation[10];
    Animation charsB[] = new Animation[10];
    Actor chars[] = new Actor[10];
    Actor charHP[] = new Actor[10];
    Actor shots[] = new Actor[10];
    Actor shotsAir[] = new Actor[10];
    Actor shotsWall[] = new Actor[10];
    Actor bounces[] = new Actor[10];
    Actor bossHP[] = new Actor[10];
    Actor mines[] = new Actor[10];
    Actor hits[] = new Actor[10];
    Actor items[] = new Actor[10];
    Actor blocks[] = new Actor[10];
    Actor shots2[] = new Actor[10];
    Actor timer;
    long time;
    int cnt2;
    Point camera;
    private int[][] staticObjects;
    private int[][] dynamicObjects;
    private Actor[] staticCharacters;
    int mapHeight;
    int mapWidth;
    private int backgroundId = -1;
    private int overlayId = -1;
    private boolean backgroundTile;
    private int backgroundColor;
    int charColors[][];

    /**
     * Reads the level file "/N.bin" with N = 1 + stageIndex % 18, and sets stageGroup =
     * (stageIndex / 3) % 6; stageIndex 7 gives file "/8.bin" and group 2. The file has no framing,
     * so the reads below must keep its exact field order.
     */
    final void loadLevel() {
        stageGroup = (stageIndex / 3) % 6;
        boolean[] usedImages = new boolean[UI_IMAGE_COUNT];
        int[][] staticData = null;
        int[][] dynamicData = null;
        DataInputStream dis = null;

        try {
            InputStream is = spore.getClass().getResourceAsStream("/" + Integer.toString(1 + ((stageIndex) % 18)) + ".bin");
            dis = new DataInputStream(is);

            // A short times 100 stays far inside int range, so these values come out unchanged;
            // 300 stays 300.
            mapWidth = dis.readShort() * 100 / 100;
            mapHeight = dis.readShort() * 100 / 100;
            backgroundId = dis.readShort();
            backgroundTile = dis.readBoolean();
            backgroundColor = dis.readInt();

            // Every image id in the file must be -1 or lie in 0 to 121, or indexing usedImages
            // throws.
            if (backgroundId != -1) {
                usedImages[backgroundId] = true;
            }

            this.reportProgress();
            overlayId = dis.readShort();
            // This boolean is read and discarded so the later reads stay aligned.
            dis.readBoolean();

            if (overlayId != -1) {
                usedImages[overlayId] = true;
            }

            short len = dis.readShort(), id, col;

            staticData = new int[len][];
            staticCharacters = new Actor[len];
            ActorTemplate arrow5 = null;
            ActorTemplate arrowRub = null;

            // Each static record is four shorts: image id, col, x, y. Only a nonzero col in
            // MODE_SELECT, and only for ids 12 and 37, gives the object an Actor; every other
            // entry stays null.
            for (int i = 0; i < len; i++) {
                id = dis.readShort();
                col = dis.readShort();
                int x = dis.readShort() * 100 / 100, y = dis.readShort() * 100 / 100;

                if (id != -1) {
                    usedImages[id] = true;
                }

                staticData[i] = new int[]{id, x, y};

                if (col != 0 && mode == MODE_SELECT) {
                    switch (id) {
                        case 12:
                            // Made once per load and shared by every object of this id.
                            if (arrow5 == null) {
                                arrow5 = new ActorTemplate(87, 56);
                            }

                            staticCharacters[i] = new Actor(arrow5);
                            staticCharacters[i].mode = 3;
                            break;

                        case 37:
                            if (arrowRub == null) {
                                arrowRub = new ActorTemplate(88, 57);
                            }

                            staticCharacters[i] = new Actor(arrowRub);
                            staticCharacters[i].mode = 3;
                            break;

                        default:
                            break;
                    }
                }
            }

            this.reportProgress();
            len = dis.readShort();
            dynamicData = new int[len][];

            // Each dynamic record is four shorts; the second is skipped.
            for (int i = 0; i < len; i++) {
                id = dis.readShort();
                dis.readShort();
                short left = dis.readShort(), top = dis.readShort();

                if (id != -1) {
                    usedImages[id] = true;
                }

                dynamicData[i] = new int[]{id, left, top};
            }

            this.reportProgress();

            // Unused images are released before any new one loads, so the old and new sets are
            // never held together. An image both levels use is kept and not loaded again.
            for (int i = 0; i < UI_IMAGE_COUNT; i++) {
                if (uiImages[i] == null || usedImages[i]) {
                    continue;
                }

                uiImages[i] = null;
            }

            for (int i = 0; i < UI_IMAGE_COUNT; i++) {
                if (uiImages[i] != null || !usedImages[i]) {
                    continue;
                }

                uiImages[i] = loadImage(i);
            }

            this.reportProgress();
            // Entries become {image id, x, y, width, height}; id -1 gets width and height 0.
            // drawLevel culls with the last two.
            staticObjects = new int[staticData.length][];

            for (int i = 0; i < staticData.length; i++) {
                if (staticData[i] == null) {
                    continue;
                }

                int imageId = staticData[i][0];
                int w = 0, h = 0;

                if (imageId != -1) {
                    w = uiImages[imageId].getWidth();
                    h = uiImages[imageId].getHeight();
                }

                staticObjects[i] = new int[]{imageId, staticData[i][1], staticData[i][2], w, h};
            }

            dynamicObjects = new int[dynamicData.length][];

            for (int i = 0; i < dynamicData.length; i++) {
                int imageId = dynamicData[i][0];
                int w = 0, h = 0;

                if (imageId != -1) {
                    w = uiImages[imageId].getWidth();
                    h = uiImages[imageId].getHeight();
                }

                dynamicObjects[i] = new int[]{dynamicData[i][0], dynamicData[i][1], dynamicData[i][2], w, h};
            }

            this.reportProgress();
        } catch (IOException ioe) {
            // On a failed read the MIDlet is asked to end.
            spore.notifyDestroyed();
        }

        // HP data is picked by group, so resource indexes run from 27 to 32.
        int[] dataHp = readResourceInts(27 + stageGroup);
        hud.load(dataHp);
        this.reportProgress();
    }

    /**
     * Slots run 0 to 9, and a sprite's slotMask uses bits 0 to 11. Each bit names actors that
     * createSlot makes and clearSlot drops.
     */
    final void handleEvent(Sprite s, int aid, int bit) {
        switch (aid) {
            case EVENT_RESET:
            case EVENT_RESET_ACTIVATE:
                sprites.removeAllElements();

                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 12; j++) {
                        clearSlot(1 << j, i);
                    }
                }

                timer = null;

                // a plain reset stops here; the other one goes on to activate the sprite
                if (aid != EVENT_RESET) {
                    break;
                }

                return;

            // Goes on past the switch, which creates the actors for every bit in the sprite's mask
            // and then lists the sprite.
            case EVENT_ACTIVATE:
                break;

            case EVENT_ENABLE_BIT:
                // bit must be a single-bit value such as 4, not a bit index.
                createSlot(bit, s.slot);
                return;

            case EVENT_DEACTIVATE_GROUP:
                // Removes every sprite sharing s.index; i-- keeps the loop from skipping the
                // element that moves into the freed place.
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite cc = (Sprite) sprites.elementAt(i);

                    if (cc.index != s.index) {
                        continue;
                    }

                    sprites.removeElementAt(i--);
                }

                // falls through

            case EVENT_DEACTIVATE:
                // After the group removal s may already be gone; removing an absent element leaves
                // the Vector unchanged.
                sprites.removeElement(s);

                if (!sprites.isEmpty()) {
                    // used collects the bits still held by remaining sprites of the same slot.
                    // Every other bit of that slot is cleared, including bits s never held: if one
                    // remaining sprite there has mask 1, only bit 1's actor survives.
                    int used = 0;

                    for (int i = 0; i < sprites.size(); i++) {
                        Sprite found = (Sprite) sprites.elementAt(i);

                        for (int j = 0; j < 12; j++) {
                            if (found.slot == s.slot && (found.slotMask & (1 << j)) != 0) {
                                used |= 1 << j;
                            }
                        }
                    }

                    for (int i = 0; i < 12; i++) {
                        if ((used & (1 << i)) == 0) {
                            clearSlot(1 << i, s.slot);
                        }
                    }

                    return;
                }

                // With no sprites left, only the bits in s's own mask are cleared.
                for (int i = 0; i < 12; i++) {
                    if ((s.slotMask & (1 << i)) != 0) {
                        clearSlot(1 << i, s.slot);
                    }
                }

                return;

            case EVENT_DISABLE_BIT:
                // keep the slot while another sprite of the same slot still uses the bit
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite other = (Sprite) sprites.elementAt(i);

                    if (!other.equals(s) && other.slot == s.slot && (other.slotMask & bit) != 0) {
                        return;
                    }
                }

                clearSlot(bit, s.slot);
                return;

            case EVENT_SHOW_TIMER:
                // Made once; later events keep the running timer.
                if (timer == null) {
                    timer = new Actor(95, 53);
                }

                return;

            default:
                return;
        }

        // Reached only by activation. createSlot keeps actors that already exist, so activating a
        // sprite whose bits are present resets nothing.
        for (int i = 0; i < 12; i++) {
            if ((s.slotMask & (1 << i)) != 0) {
                createSlot(1 << i, s.slot);
            }
        }

        sprites.addElement(s);
    }

    /**
     * Cases must match those in createSlot. Bits 8, 32 and 128 each clear a pair of arrays, and a
     * bit with no case, such as 512, does nothing.
     */
    private void clearSlot(int bit, int s) {
        switch (bit) {
            case 1:
                chars[s] = null;
                break;

            case 2:
                charHP[s] = null;
                break;

            case 4:
                shots[s] = null;
                break;

            case 8:
                shotsAir[s] = null;
                shotsWall[s] = null;
                break;

            case 16:
                bounces[s] = null;
                break;

            case 32:
                charsA[s] = null;
                charsB[s] = null;
                break;

            case 64:
                bossHP[s] = null;
                break;

            case 128:
                mines[s] = null;
                hits[s] = null;
                break;

            case 256:
                items[s] = null;
                break;

            case 1024:
                blocks[s] = null;
                break;

            case 2048:
                shots2[s] = null;
                break;
        }
    }

    /**
     * Actors are made only when the slot is empty, in the slot's colors from charColors[s]. For
     * paired arrays only one member is tested, which holds because a pair is always set and
     * cleared together.
     */
    private void createSlot(int bit, int s) {
        int[] colors = charColors[s];

        switch (bit) {
            case 1:
                if (chars[s] == null) {
                    chars[s] = new Actor(75, 36, colors);
                    chars[s].mode = 1;
                    chars[s].speed = 100;
                }
                break;

            case 2:
                if (charHP[s] == null) {
                    charHP[s] = new Actor(74, 38, colors);
                    charHP[s].mode = 3;
                    charHP[s].speed = 250;
                }
                break;

            case 4:
                if (shots[s] == null) {
                    shots[s] = new Actor(73, 42, colors);
                    shots[s].mode = 3;
                    shots[s].speed = 250;
                }
                break;

            case 8:
                if (shotsWall[s] == null) {
                    shotsAir[s] = new Actor(84, 48, colors);
                    shotsWall[s] = new Actor(85, 49, colors);
                }
                break;

            case 16:
                if (bounces[s] == null) {
                    bounces[s] = new Actor(79, 43, colors);
                }
                break;

            case 32:
                if (charsA[s] == null) {
                    charsA[s] = new Animation(82, 1, colors);
                    charsB[s] = new Animation(83, 1, colors);
                }
                break;

            case 64:
                if (bossHP[s] == null) {
                    bossHP[s] = new Actor(72, 37, colors);
                    bossHP[s].mode = 3;
                    bossHP[s].speed = 250;
                }
                break;

            case 128:
                if (mines[s] == null) {
                    mines[s] = new Actor(81, 44, colors);
                    mines[s].mode = 3;
                    mines[s].speed = 250;
                    hits[s] = new Actor(80, 45, colors);
                    hits[s].mode = 3;
                    hits[s].speed = 250;
                }
                break;

            case 256:
                if (items[s] == null) {
                    items[s] = new Actor(77, 39, colors);
                    items[s].mode = 0;
                    items[s].speed = 250;
                }
                break;

            case 1024:
                if (blocks[s] == null) {
                    blocks[s] = new Actor(76, 41, colors);
                    blocks[s].mode = 3;
                    blocks[s].speed = 250;
                }
                break;

            case 2048:
                if (shots2[s] == null) {
                    shots2[s] = new Actor(78, 40, colors);
                    shots2[s].mode = 3;
                    shots2[s].speed = 250;
                }
                break;
        }
    }

    /**
     * Draws four images a quarter turn apart around (x, y) at radius r. The ring turns 16 units
     * per frame over four frames and stays at frame 0 while state is 6.
     */
    final void drawEnergyRing(Graphics g, Actor a, int r, int x, int y) {
        int frame = state == 6 ? 0 : this.frame % 4;
        int angle, cx, cy;
        int imgIndex = 0;
        // Ring position k uses image frame + 4k; frame 2 uses images 2, 6, 10 and 14.
        imgIndex += frame;
        // angles run from 0 to 255 for a full turn
        angle = 192 + (frame << 4) & 0xff;

        // + binds tighter than &, so the start angle is (192 + 16 * frame) mod 256; frame 3 starts
        // at 240.
        for (int i = 4; i > 0; i--) {
            cx = r * cos(angle);
            cy = r * sin(angle);
            // Adding 128 before the shift by 8 divides the product by 256, rounding to nearest: r
            // 20 times a value of 256 gives 20.
            cx += 128;
            cy += 128;
            cx >>= 8;
            cy >>= 8;
            cx = x + cx;
            cy = y + cy;

            // Each image is pushed outward by half its height and width so it sits outside the
            // ring. The vertical push is skipped at 0 and 128 and the horizontal one at 64 and
            // 192, so images on an axis stay centered on it.
            if (angle > 0 && angle < 128) {
                cy += a.height >> 1;
            } else if (angle != 0 && angle != 128) {
                cy -= a.height >> 1;
            }

            if (angle > 64 && angle < 192) {
                cx -= a.width >> 1;
            } else if (angle != 64 && angle != 192) {
                cx += a.width >> 1;
            }

            a.draw(g, cx, cy, imgIndex, 0, 3);
            angle += 64;
            angle &= 0xff;
            imgIndex += 4;
        }
    }

    /**
     * Draws four segments from (x1, y1) to (x2, y2) through three bend points. Each bend is the
     * midpoint of its neighbors moved by randomInt(5) - 2 on each axis, so the line changes every
     * call while its ends stay fixed.
     */
    final void drawZigzag(Graphics g, int x1, int y1, int x2, int y2) {
        int m;

        m = (x1 + x2) >> 1;
        int x3 = m + (randomInt(5) - 2);
        m = (y1 + y2) >> 1;
        int y3 = m + (randomInt(5) - 2);

        m = (x1 + x3) >> 1;
        int x11 = m + (randomInt(5) - 2);
        m = (y1 + y3) >> 1;
        int y11 = m + (randomInt(5) - 2);

        m = (x3 + x2) >> 1;
        int x22 = m + (randomInt(5) - 2);
        m = (y3 + y2) >> 1;
        int y22 = m + (randomInt(5) - 2);

        g.drawLine(x1, y1, x11, y11);
        g.drawLine(x11, y11, x3, y3);
        g.drawLine(x3, y3, x22, y22);
        g.drawLine(x22, y22, x2, y2);
    }

    /**
     * Draws for a 128 by 160 screen, with the camera at its center (64, 80). mapWidth and
     * mapHeight must be positive, or the range loops below never end and % divides by zero.
     */
    private void drawLevel(Graphics g) {
        // camera coordinates are fixed point with 8 fraction bits; the shift pair clears bit 31 first
        int tx1 = (camera.x << 1 >> 1) >> 8, ty1 = (camera.y << 1 >> 1) >> 8;

        if (backgroundId == -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 128, 160);
        } else {
            Image m = uiImages[backgroundId];

            if (backgroundTile) {
                int tileW = m.getWidth(),
                        tileH = m.getHeight(),
                        tileY = (-ty1) % tileH;

                if (tileY > 0) {
                    tileY -= tileH;
                }

                while (tileY < 160) {
                    int tileX = (-tx1) % tileW;

                    if (tileX > 0) {
                        tileX -= tileW;
                    }

                    while (tileX < 128) {
                        // Anchor 20 is TOP | LEFT.
                        g.drawImage(m, tileX, tileY, 20);
                        tileX += tileW;
                    }

                    tileY += tileH;
                }
            } else {
                g.drawImage(m, 0, 0, 20);
            }
        }

        // bring the camera position into the map's range
        for (; tx1 < 0; tx1 += mapWidth);
        for (; ty1 < 0; ty1 += mapHeight);

        // tx1 now lies in 0 to mapWidth - 1.
        tx1 %= mapWidth;
        ty1 %= mapHeight;

        for (int i = 0; i < staticObjects.length; i++) {
            int[] obj = staticObjects[i];
            // Offsets are wrapped to the nearest copy across the map seam, so objects past the far
            // edge show beside the camera.
            int tx2 = wrap((obj[1] << 1 >> 1) - tx1 + 64, mapWidth),
                    ty2 = wrap((obj[2] << 1 >> 1) - ty1 + 80, mapHeight);

            // Drawn only when the object's rectangle overlaps the screen. An object with no image
            // has size 0 and needs tx2 above 0.
            if (tx2 > -obj[3] && tx2 < 128 && ty2 > -obj[4] && ty2 < 160) {
                Actor chm = staticCharacters[i];
                int iid = obj[0];

                if (iid != -1) {
                    g.drawImage(uiImages[iid], tx2, ty2, 20);
                }

                if (chm != null) {
                    // While holding, the character steps every 150 time units until update leaves
                    // it at frame 0 with index -1; then it shows frame 1 for 10000. Otherwise
                    // frame 1 lasts 150, and at frame 0 it switches to frame 1 when randomInt(75)
                    // returns 0.
                    if (chm.nextTime < time) {
                        if (chm.holding) {
                            chm.update();

                            if (chm.frame == 0 && chm.index == -1) {
                                chm.frame = 1;
                                chm.nextTime = time + 10000L;
                                chm.holding = false;
                            } else {
                                chm.nextTime = time + 150L;
                            }
                        } else {
                            if (chm.frame == 1) {
                                chm.frame = 0;
                                chm.nextTime = time + 150L;
                            } else if (chm.frame == 0 && randomInt(75) == 0) {
                                chm.frame = 1;
                                chm.nextTime = time + 150L;
                            }
                        }
                    }

                    chm.draw(g, tx2, ty2, chm.frame, 0, 20);
                }
            }
        }
    }

    /**
     * Moves coord by one map length when it lies more than half a map from 0: with max 400, 250
     * becomes -150 and -210 becomes 190. Only one step is taken, so input must lie within one and
     * a half maps of 0.
     */
    private int wrap(int coord, int max) {
        if (coord < -(max >> 1)) {
            coord += max;
        } else if (coord > (max >> 1)) {
            coord -= max;
        }

        return coord;
    }
}
