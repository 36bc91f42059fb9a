import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 9: with a .jad that sets MG_PRODUCTS the main menu lists the offers panel and it shows the products. */
public class OffersTest {

    @Test
    public void offersFromTheJadAreListedAndBrowsed() throws Exception {
        Phone.start("src/test/resources/offers.jad");
        final GameCanvas game = Phone.toMenu();
        // TET,XYZ,SIM: the unknown product is dropped.
        assertEquals(2, game.purchaseCount);
        assertEquals("SIM", game.purchaseItems[1][2]);
        assertEquals("http://example.com/catalogue/sim", game.purchaseItems[1][1]);

        MenuPanel p = game.screenManager.panel;
        for (int i = 0; i < 12 && p.itemIds[p.selected] != ScreenManager.OFFERS_ITEM; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(ScreenManager.OFFERS_ITEM, p.itemIds[p.selected]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForPanel(10));
        p = game.screenManager.panel;
        assertEquals(153, p.itemIds[0]);
        Phone.press(Phone.RIGHT);     // the second product
        assertEquals(1, p.selected);
        Phone.press(Phone.DOWN);      // its catalogue link
        assertEquals(1, p.flipped);
        PrintStream out = System.out;
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        System.setOut(new PrintStream(host, true));
        Phone.press(Phone.FIRE);      // the host is asked to open the link; the game goes on
        System.setOut(out);
        assertTrue(host.toString().indexOf("http://example.com/catalogue/sim") >= 0);
        assertTrue(game.isRunning);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitForPanel(0));
    }
}
