/*
 * Runs the first start of the game, from the language panel through the sound panel and the title
 * to the main menu. It then tests the key handling on that menu: a tap whose release comes before
 * a tick, a held key, and a second press that arrives too soon. Each key test starts from the menu
 * that was reached once, and compares the selected row before and after. The run order is fixed by
 * name, so the start-up test runs first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1, start-up: loading, language panel, sound panel, title, main menu; then the key rules the menus rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void firstStartGoesFromTheLanguagePanelToTheMainMenu() throws Exception {
        final GameCanvas game = Phone.start();
        assertTrue("language panel open after loading", Phone.waitForPanel(17));
        assertNotNull("loading label", game.strings[1]);
        assertArrayEquals("the five languages", new short[] {6, 7, 8, 9, 10}, game.screenManager.panel.itemIds);
        Phone.press(Phone.FIRE);
        assertTrue("sound panel", Phone.waitForPanel(19));
        Phone.press(Phone.FIRE);
        assertTrue("title", Phone.waitForState(2));
        assertNotNull("title image", game.titleImage);
        assertTrue("press-a-key screen", Phone.waitForState(3));
        assertNotNull("press-a-key label", game.strings[124]);
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitForPanel(0));
        assertEquals(0, game.screenManager.panel.kind);
    }

    @Test
    public void keyTapReleasedBeforeTheTickCountsOnce() throws Exception {
        MenuPanel menu = menu();
        int row = menu.selected;
        // press and release at once: the release waits for the tick that sees the press
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.canvas.keyReleased(Phone.DOWN);
        Thread.sleep(400);
        // The modulo makes the expected row wrap, so a move from the last row lands on row 0.
        assertEquals((row + 1) % menu.itemCount, menu.selected);
        assertEquals("release applied after the tick", 0, Phone.canvas.keyState);
    }

    @Test
    public void keyHeldCountsOnceAndIsDroppedAfterIdleTime() throws Exception {
        MenuPanel menu = menu();
        int row = menu.selected;
        Phone.canvas.keyPressed(Phone.DOWN);
        Thread.sleep(500);
        assertEquals("five ticks, one move", (row + 1) % menu.itemCount, menu.selected);
        // In keyState, 0x4 is the bit this test reads for DOWN. It must still be set halfway
        // through the hold.
        assertTrue("still held", (Phone.canvas.keyState & 0x4) != 0);
        // A further 700 ms makes about 1200 ms since the press with no new input, which is past
        // the idle limit.
        Thread.sleep(700);
        assertEquals("dropped after 800 ms without input", 0, Phone.canvas.keyState & 0x4);
        Phone.canvas.keyReleased(Phone.DOWN);
        Thread.sleep(300);
        assertEquals((row + 1) % menu.itemCount, menu.selected);
    }

    @Test
    public void keyPressWithin60msOfTheLastIsDropped() throws Exception {
        MenuPanel menu = menu();
        int row = menu.selected;
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.canvas.keyPressed(Phone.UP);
        // 0x2 is the bit read for UP. A press straight after another must leave it clear.
        assertEquals("second press dropped", 0, Phone.canvas.keyState & 0x2);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.canvas.keyReleased(Phone.DOWN);
        Thread.sleep(400);
        assertEquals((row + 1) % menu.itemCount, menu.selected);
        // Phone.press waits 330 ms, well past the 60 ms gap, so this UP is taken and the row moves
        // back to where it started.
        Phone.press(Phone.UP);
        assertEquals("a later press counts", row, menu.selected);
    }

    /** The open main menu (started and reached once per JVM). */
    private static MenuPanel menu() throws InterruptedException {
        // Start-up and the walk to the menu happen only if no earlier test has done them in this
        // JVM.
        if (Phone.canvas == null) {
            Phone.toMenu();
        }
        assertTrue(Phone.waitForPanel(0));
        return Phone.canvas.screenManager.panel;
    }
}
