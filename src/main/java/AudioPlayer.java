// Sounds through the phone's media API: one clip "/<id>.wav" per sound id, one sound at a time,
// silent while sound is off or when a clip cannot be played.

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class AudioPlayer {

    /** The sound ids that have a clip. */
    private static final int[] IDS = {1, 6, 7, 8, 11, 15, 17, 18, 24, 25, 26, 27};

    /** The game; its settings say whether sound is on. */
    GameCanvas canvas;

    /** One entry per sound id (null for ids without a clip); null until init. */
    Sound[] effects;

    /** Starts, pauses and resumes the players. */
    Pool pool = new Pool();

    /** Id of the sound playing now, -1 for none. */
    int activeIndex = -1;

    /** A player is being started; the game loop gives it time after showNotify. */
    boolean busy;

    /** The looping music is not the menu music (27), so showNotify restarts that one instead. */
    boolean otherLoop;

    AudioPlayer(GameCanvas game) {
        canvas = game;
    }

    /** Makes the sound table; nothing plays before this. */
    void init() {
        effects = new Sound[28];
        for (int i = 0; i < IDS.length; i++) {
            effects[IDS[i]] = new Sound(IDS[i]);
        }
    }

    /** Plays a sound once. */
    void play(int id) {
        play(id, false);
    }

    /** Plays a sound, looping it until stopped when loop is set; any other sound stops. */
    void play(int id, boolean loop) {
        if (effects == null || !canvas.settings.hasSound) {
            return;
        }
        stopAll();
        Sound sound = effects[id];
        if (sound == null) {
            return;
        }
        sound.loop = loop;
        if (loop) {
            otherLoop = id != 27;
        }
        busy = true;
        pool.start(sound);
        if (sound.state == 2) {
            activeIndex = id;
        }
        busy = false;
    }

    /** Stops every sound, paused ones too. */
    void stopAll() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null && effects[i].state != 0) {
                    effects[i].state = 0;
                    close(effects[i]);
                }
            }
        }
        activeIndex = -1;
        pool.active = false;
    }

    /** Forgets a sound that has ended; stops everything once sound is turned off. */
    void update() {
        if (effects == null) {
            return;
        }
        if (!canvas.settings.hasSound && pool.active) {
            stopAll();
        } else if (activeIndex >= 0 && effects[activeIndex].state == 0) {
            activeIndex = -1;
            pool.active = false;
        }
    }

    /** Pauses the sound playing now; resume or the pause screen's exit continues it. */
    void pause() {
        if (effects != null && activeIndex >= 0 && effects[activeIndex].state == 2) {
            pool.pause(effects[activeIndex]);
        }
    }

    /** Frees the players; a paused sound keeps its state and gets a new player when resumed. */
    void release() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    close(effects[i]);
                }
            }
        }
        pool.active = false;
    }

    /** Continues a paused sound when nothing else plays, sound is on and the game isn't paused. */
    void resume() {
        if (effects == null || !canvas.settings.hasSound || canvas.paused
                || (activeIndex >= 0 && effects[activeIndex].state == 2)) {
            return;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null && effects[i].state == 1) {
                busy = true;
                pool.start(effects[i]);
                activeIndex = i;
                busy = false;
                return;
            }
        }
    }

    /** Ends the sound that plays once (the count-up sound); looping music goes on. */
    void finish() {
        if (effects != null && activeIndex >= 0 && !effects[activeIndex].loop) {
            effects[activeIndex].state = 0;
            close(effects[activeIndex]);
            activeIndex = -1;
            pool.active = false;
        }
    }

    /** Closes the player of a sound. */
    private static void close(Sound sound) {
        if (sound.source != null) {
            sound.source.close();
            sound.source = null;
        }
    }

    /** A sound: its clip's player and whether it plays (2), is paused (1) or is stopped (0). */
    static final class Sound implements PlayerListener {
        final int id;
        int state;
        Player source;
        boolean loop;

        Sound(int id) {
            this.id = id;
        }

        /** A clip played once has ended. */
        public void playerUpdate(Player player, String event, Object data) {
            if (PlayerListener.END_OF_MEDIA.equals(event) && player == source && state == 2 && !loop) {
                state = 0;
            }
        }
    }

    /** Starts, pauses and resumes the players of the sounds. */
    static final class Pool {

        /** A sound is playing. */
        boolean active;

        /** Pauses a playing sound (state 2 becomes 1). */
        void pause(Sound sound) {
            // The state changes first, so the end event of the stop is not taken for the clip's end.
            sound.state = 1;
            try {
                sound.source.stop();
            } catch (Exception e) {
            }
        }

        /**
         * Plays a sound from the start on a new player (some phones close a player once it
         * stops). A clip that cannot be played leaves the sound stopped and silent.
         */
        void start(Sound sound) {
            close(sound);
            try {
                InputStream in = getClass().getResourceAsStream("/" + sound.id + ".wav");
                Player player = Manager.createPlayer(in, "audio/x-wav");
                player.addPlayerListener(sound);
                player.realize();
                player.prefetch();
                sound.source = player;
                sound.state = 2;
                if (sound.loop) {
                    player.setLoopCount(-1);
                }
                player.start();
                active = true;
            } catch (Exception e) {
                sound.state = 0;
                close(sound);
            }
        }

        /** Sets the volume (0..100) of a player; a released or failed sound has none. */
        void setVolume(Player player, int level) {
            if (player == null) {
                return;
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
