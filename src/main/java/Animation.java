import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal frames side by side in one image.
class Animation {

    Image image;

    /** Frame width and frame height in px. */
    int width;
    int height;

    /** Image imageId cut into frames equal frames. */
    Animation(int imageId, int frames) {
        this(GameCanvas.loadImage(imageId), frames);
    }

    /** The same, with the PNG's first palette entries replaced by colors (0xRRGGBB). */
    Animation(int imageId, int frames, int[] colors) {
        this(GameCanvas.createPaletteImage(imageId, colors), frames);
    }

    Animation(Image image, int frames) {
        this.image = image;
        width = image.getWidth() / frames;
        height = image.getHeight();
    }

    /** Draws frame f at (x, y) with a MIDP anchor. */
    void draw(Graphics g, int x, int y, int f, int anchor) {
        g.drawRegion(image, f * width, 0, width, height, 0, x, y, anchor);
    }
}
