/*
 * Switches sound and vibration off and picks another language through the settings panel, using
 * key presses on the headless phone. It then checks that a fresh Settings reads those three
 * options back from the record store. Audio is checked through otherLoop: a loop started while
 * sound is off must leave it false, and after both options are back on it must become true. A
 * proxy wrapped around the emulator's Device counts vibrate calls, so a hit in a round can be
 * shown to vibrate while the option is on and not once it is switched off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 4: options are kept in the record store. Job 11: sound off plays nothing; a hit vibrates only if on. */
public class OptionsTest {

    /**
     * Static so that the anonymous handler and the helper methods share the same running game and
     * the same counter.
     */
    private static GameCanvas game;
    private static int vibrations;

    @Test
    public void optionsAreKeptAndGateSoundAndVibration() throws Exception {
        game = Phone.toMenu();
        final Device device = DeviceFactory.getDevice();
        // Each call to the swapped-in Device is forwarded unchanged to the original one, so the
        // emulator keeps working. The only side effect is that a call named vibrate adds 1 to the
        // counter.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        vibrations += m.getName().equals("vibrate") ? 1 : 0;
                        return m.invoke(device, args);
                    }
                }));
        while (item() != ScreenManager.SETTINGS) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForPanel(1));
        keys(Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);   // sound off, vibration off, language
        assertTrue(Phone.waitForPanel(17));
        keys(Phone.DOWN, Phone.FIRE);                                        // Cestina
        assertTrue(Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitForPanel(0));

        // A new Settings loads straight from the record store, so these checks read what was
        // saved, not the live settings object.
        Settings kept = new Settings(game);   // what a restart reads
        kept.loadSettings();
        assertFalse(kept.hasSound);
        assertFalse(kept.vibrate);
        assertEquals("cz", kept.languageCode);

        // Sound off: nothing starts (a started loop other than the menu music marks otherLoop).
        game.audio.play(26, true);
        assertFalse(game.audio.otherLoop);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForPanel(1));
        keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.SOFT_RIGHT);        // both on again
        assertTrue(Phone.waitForPanel(0));
        game.audio.play(26, true);
        assertTrue(game.audio.otherLoop);

        while (item() != ScreenManager.PLAY) {
            Phone.press(Phone.UP);
        }
        // Up to 60 FIRE presses step through whatever screens come before play, stopping as soon
        // as the round's state 5 is reached.
        for (int i = 0; i < 60 && game.state != 5; i++) {
            Phone.press(Phone.FIRE);
        }
        hit();
        assertTrue("vibrates with the option on", vibrations > 0);
        // The live option is cleared directly and the counter reset to 0. A second hit must then
        // make no vibrate call at all.
        game.settings.vibrate = false;
        vibrations = 0;
        hit();
        assertEquals(0, vibrations);
    }

    private static int item() {
        return game.screenManager.panel.itemIds[game.screenManager.panel.selected];
    }

    private static void keys(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
    }

    /** The player takes a hit in the round; the next frame shows it. */
    private static void hit() throws InterruptedException {
        assertEquals(5, game.state);
        // Raising hitFlag stands in for a hit. The wait ends when the game clears the flag, which
        // shows the hit has been handled.
        game.player.hitFlag = true;
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !game.player.hitFlag;
            }
        }));
    }
}
