import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animated frames of one sheet. The sheet is a PNG cut into equal frames, left to right and then
// top to bottom; the frame size comes from a /0.bin record {frame width, frame height}.
class Actor {

    /** The sheet, shared with the Actor this one was made from. */
    Image image;

    /** Frame size in px; frameSize is the frame width. */
    int width;
    int height;
    int frameSize;

    /** Frames per sheet row, and frames in the sheet. */
    int columns;
    int frames;

    /** Frame shown, and the position in the play sequence (-1 = not running). */
    int frame;
    int index = -1;

    /**
     * Play style. Bit 0: there and back (0..last..1) instead of forward; bit 1: play once, then
     * stop at frame 0 with index -1. So 0 loops forward, 1 loops there and back, 3 plays there
     * and back once.
     */
    int mode;

    /** ms per frame for update(long). */
    int speed;

    /** A gauge value eased by the game (900 at standstill, 0 at full speed). */
    int value;

    /** Non-zero asks update(long) to run a play-once sequence; cleared when it ends. */
    int state;

    /** Time of the next step (update(long)) or of the next wake-up (level objects); 0 = now. */
    long timer;

    /** Set when touched: the level object plays its sequence. */
    boolean triggered;

    /** Sheet PNG imageId, frame size from /0.bin record tableId. */
    Actor(int imageId, int tableId) {
        this(GameCanvas.loadImage(imageId), Spore.canvas.readResourceInts(tableId));
    }

    /** The same, with the PNG's first palette entries replaced by colors (0xRRGGBB). */
    Actor(int imageId, int tableId, int[] colors) {
        this(GameCanvas.createPaletteImage(imageId, colors), Spore.canvas.readResourceInts(tableId));
    }

    /** A new Actor on the sheet of source, with its own frame and timing. */
    Actor(Actor source) {
        image = source.image;
        width = source.width;
        height = source.height;
        frameSize = source.frameSize;
        columns = source.columns;
        frames = source.frames;
    }

    private Actor(Image image, int[] table) {
        this.image = image;
        width = frameSize = table[0];
        height = table[1];
        columns = image.getWidth() / width;
        frames = columns * (image.getHeight() / height);
    }

    /** Draws frame f at (x, y); transform is a MIDP Sprite transform (0 = none). */
    void drawFrame(Graphics g, int x, int y, int f, int transform, int anchor) {
        g.drawRegion(image, (f % columns) * width, (f / columns) * height, width, height, transform, x, y, anchor);
    }

    /**
     * One step of the sequence, with no time check. From index -1 it starts at frame 0; past the
     * end it loops, or, in play-once mode, stops at frame 0 with index -1.
     */
    void update() {
        int length = (mode & 1) != 0 && frames > 1 ? (frames << 1) - 2 : frames;
        if (++index >= length) {
            if ((mode & 2) != 0) {
                index = -1;
                frame = 0;
                return;
            }
            index = 0;
        }
        frame = index < frames ? index : length - index;
    }

    /**
     * Steps once speed ms have passed since the last step. A play-once Actor steps only while
     * state is non-zero, and clears state when its sequence ends.
     */
    void update(long now) {
        if (now < timer) {
            return;
        }
        timer = now + speed;
        if ((mode & 2) != 0) {
            if (state == 0) {
                return;
            }
            update();
            if (index == -1) {
                state = 0;
            }
        } else {
            update();
        }
    }
}
