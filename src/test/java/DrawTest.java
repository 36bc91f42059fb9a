import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5, drawing: a round's level and trap objects, and the rules of Actor, Point and palettes. */
public class DrawTest {

    static GameCanvas game;

    @BeforeClass
    public static void toMenu() throws Exception {
        // Phone.toMenu(), but a busy machine can take more than one wait to load and can miss a
        // short press, so each step waits up to a minute and presses again.
        game = Phone.start();
        for (int i = 0; i < 3 && !Phone.waitForPanel(17); i++) {
        }
        pressUntil(Phone.FIRE, 19);
        pressUntil(Phone.FIRE, -3);
        pressUntil(Phone.FIRE, 0);
    }

    /** Presses key until panel id is open, or state is -id for a negative id; three tries. */
    private static boolean pressUntil(int key, int id) throws Exception {
        for (int i = 0; i < 3; i++) {
            if (reached(id)) {
                return true;
            }
            Phone.press(key);
            if (id < 0 ? Phone.waitForState(-id) : Phone.waitForPanel(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean reached(int id) {
        return id < 0 ? game.state == -id : game.state == 4 && game.screenManager.panel != null
                && game.screenManager.panel.panelId == id;
    }

    @Test
    public void roundShowsItsLevelAndATouchedTrapPlaysOnceThenRests() throws Exception {
        assertTrue("main menu", Phone.waitForPanel(0));
        assertTrue("intro", pressUntil(Phone.FIRE, -7));
        for (int i = 0; i < 20 && game.state != 5; i++) {
            Phone.press('5');
        }
        assertTrue("play", Phone.waitForState(5));
        int[][] objects = (int[][]) field("staticObjects");
        Actor[] actors = (Actor[]) field("staticCharacters");
        Image[] images = (Image[]) field("uiImages");
        assertTrue("level objects", objects.length > 0);
        assertTrue("creatures", game.sprites.size() > 1);
        int trap = -1;
        for (int i = 0; i < objects.length; i++) {
            assertEquals("object " + i + " drawn from its image", images[objects[i][0]].getWidth(), objects[i][3]);
            if (objects[i][0] == 12 || objects[i][0] == 37) {
                assertNotNull("trap " + i + " animated", actors[i]);
                trap = i;
            }
        }
        assertTrue("a trap in the level", trap >= 0);
        Actor a = actors[trap];
        int[] o = objects[trap];
        // The player is put on the trap's centre (the camera keeps it at screen 64, 80).
        for (int i = 0; i < 200 && !a.triggered && a.index == -1; i++) {
            place(o[1] + (o[3] >> 1) + 64, o[2] + (o[4] >> 1) + 80);
            Thread.sleep(10);
        }
        assertTrue("touched", a.triggered || a.index != -1);
        // Off the trap but with the trap still on screen, where it is drawn and stepped.
        place(o[1] + 2 * o[3] + 64, o[2] + (o[4] >> 1) + 80);
        int seen = 0;
        for (int i = 0; i < 300 && (a.triggered || a.index != -1); i++) {
            seen |= 1 << a.frame;
            Thread.sleep(10);
        }
        assertEquals("frames 0..3 shown", 15, seen & 15);
        assertEquals("sequence over", -1, a.index);
        assertFalse(a.triggered);
        assertTrue("rests before it can fire again", a.timer - game.currentTime > 5000L);
    }

    @Test
    public void actorStepsLoopThereAndBackAndOnce() throws Exception {
        Actor a = new Actor(87, 56);
        assertEquals(4, a.frames);
        assertEquals("0123 0123", steps(a, 8));
        a = new Actor(a);
        a.mode = 1;
        assertEquals("012321 0123", steps(a, 10));
        a = new Actor(a);
        a.mode = 3;
        assertEquals("012321", steps(a, 6));
        a.update();
        assertEquals(0, a.frame);
        assertEquals(-1, a.index);
        a = new Actor(a);
        a.mode = 2;
        a.speed = 100;
        a.update(1000L);
        assertEquals("play-once waits for state", -1, a.index);
        a.state = 3;
        a.update(1100L);
        a.update(1150L);
        assertEquals("one step per speed ms", 0, a.index);
        for (long t = 1200L; t <= 1500L; t += 100L) {
            a.update(t);
        }
        assertEquals(-1, a.index);
        assertEquals("state cleared at the end", 0, a.state);
    }

    @Test
    public void steppedSlideArrivesInNStepsAndTimedSlideAtArriveAt() {
        Point p = new Point(10, 20);
        p.moveTo(13, 10, 3);
        p.integrate();
        p.integrate();
        assertEquals(0, p.state);
        p.integrate();
        assertEquals(13 << 8, p.x);
        assertEquals(10 << 8, p.y);
        assertEquals(1, p.state);
        p.integrate();
        assertEquals("stays", 13 << 8, p.x);
        p.setTarget(269, 266, 1024L, 5000L);
        p.advance(5512L);
        assertEquals("halfway", 141 << 8, p.x);
        p.advance(6024L);
        assertEquals(269 << 8, p.x);
        assertEquals(266 << 8, p.y);
        assertEquals(0L, p.arriveAt);
        p.advance(9000L);
        assertEquals("stays", 269 << 8, p.x);
        p.setTarget(0, 0, 1000L, 0L);
        p.setTarget(0, 0, 0L, 100L);
        p.advance(200L);
        assertEquals("a zero duration stops it", 269 << 8, p.x);
    }

    /** A PNG with a wrong chunk CRC does not throw here: the host waits forever for its size. */
    @Test(timeout = 20000)
    public void paletteImageDecodesInTheSlotColours() {
        int[] colors = game.colorTable[3];
        Image plain = GameCanvas.loadImage(75);
        Image image = GameCanvas.createPaletteImage(75, colors);
        assertEquals(plain.getWidth(), image.getWidth());
        assertEquals(plain.getHeight(), image.getHeight());
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 2, 0, 1, 2, 1);
        assertEquals("outline", colors[1], rgb[0] & 0xFFFFFF);
        assertEquals("fill", colors[0], rgb[1] & 0xFFFFFF);
        assertEquals("frames of the recoloured sheet", 3, new Actor(75, 36, colors).frames);
    }

    /** Frames shown by successive update() calls, a space after each run through frame 0 again. */
    private static String steps(Actor a, int n) {
        String s = "";
        for (int i = 0; i < n; i++) {
            a.update();
            s += (i > 0 && a.frame == 0 ? " " : "") + a.frame;
        }
        return s;
    }

    /** Puts the player and the camera so that the player is at level point (x, y) on screen (64, 80). */
    private static void place(int x, int y) {
        game.player.pos.x = x << 8;
        game.player.pos.y = y << 8;
        game.camera.x = (x - 64) << 8;
        game.camera.y = (y - 80) << 8;
    }

    private static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }
}
