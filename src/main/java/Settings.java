// Options and progress kept in the phone's record store (MIDP RMS): the preferences in one
// store, the saved game (progress, stats, high scores, stored codes) in another.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Settings {

    /** Record store of the preferences (loadSettings/saveSettings). */
    private static final String PREFS_STORE = "settings";

    /** Record store of the saved game (tryRestore/save/saveGame). */
    private static final String GAME_STORE = "game";

    /** The game the progress belongs to. */
    private GameCanvas canvas;

    /** Chosen language ("pl", "cz", "pt", "tr", "ru"); null until one is chosen. */
    String languageCode;

    /** Sound on; the boot turns it off until the player asks for it. */
    boolean hasSound;

    /** Vibrate on a hit. */
    boolean vibrate = true;

    /** The best creature code (60 characters). */
    String bestCode;

    /** The creature code of the saved game (60 characters). */
    String lastCode;

    /** The bonus for a quick first kill has been won. */
    boolean unlocked;

    /** Stages reached in the normal mode (0: no saved game) and in the bonus mode. */
    int progress;
    int bonusProgress;

    /** Rank shown on the level map once it is unlocked. */
    int rank;

    /** Stage to resume in the normal mode (0) and in the bonus mode (1). */
    int savedStage;
    int savedBonusStage;

    /** Hits the creature can still take in the bonus mode (of 17). */
    int hitsLeft = 17;

    int[] levelScores;
    int[] unlockFlags;
    int[] itemCounts;
    String[] itemNames;
    int[] itemPrices;
    String[] itemCodes;

    /** Best stats of the normal mode (row 4 a time in ms) and of the bonus mode (row 5). */
    int[] bestNormal = new int[5];
    int[] bestBonus = new int[6];

    /** High-score tables of the two modes. */
    String[] firstNames = new String[10];
    int[] firstScores = new int[10];
    String[] secondNames = new String[10];
    int[] secondScores = new int[10];

    Settings(GameCanvas app) {
        canvas = app;
        resetNames(false);
    }

    /** Reads the preferences; values not stored keep their defaults. */
    void loadSettings() {
        DataInputStream in = open(PREFS_STORE);
        if (in == null) {
            return;
        }
        try {
            languageCode = in.readUTF();
            if (languageCode.length() == 0) {
                languageCode = null;
            }
            hasSound = in.readBoolean();
            vibrate = in.readBoolean();
            bestCode = in.readUTF();
        } catch (IOException e) {
        }
    }

    /** Writes the preferences (and creates the store on the first start). */
    void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(languageCode == null ? "" : languageCode);
            out.writeBoolean(hasSound);
            out.writeBoolean(vibrate);
            out.writeUTF(bestCode == null ? "" : bestCode);
            write(PREFS_STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads the saved game into these fields and the canvas's stored codes (storedCodes,
     * codeValues); with withSettings the preferences are read again too. False when no game
     * is stored.
     */
    boolean tryRestore(boolean withSettings) {
        if (withSettings) {
            loadSettings();
        }
        DataInputStream in = open(GAME_STORE);
        if (in == null) {
            return false;
        }
        try {
            lastCode = in.readUTF();
            unlocked = in.readBoolean();
            progress = in.readInt();
            bonusProgress = in.readInt();
            rank = in.readInt();
            savedStage = in.readInt();
            savedBonusStage = in.readInt();
            hitsLeft = in.readInt();
            levelScores = readInts(in);
            unlockFlags = readInts(in);
            itemCounts = readInts(in);
            itemNames = readStrings(in);
            itemPrices = readInts(in);
            itemCodes = readStrings(in);
            bestNormal = readInts(in);
            bestBonus = readInts(in);
            firstNames = readStrings(in);
            firstScores = readInts(in);
            secondNames = readStrings(in);
            secondScores = readInts(in);
            for (int i = in.readInt(); i > 0; i--) {
                canvas.storedCodes.addElement(in.readUTF());
                canvas.codeValues.addElement(new Integer(in.readInt()));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Gives a new game its item tables: the first count items one each, the rest none. */
    void initItems(int count) {
        for (int i = 0; i < 10; i++) {
            itemCounts[i] = i < count ? 1 : 0;
            itemNames[i] = "";
            itemPrices[i] = 0;
            itemCodes[i] = "";
        }
    }

    /** Repairs what a restore left missing or out of range. */
    void applyDefaults() {
        if (lastCode == null || lastCode.length() == 0) {
            lastCode = canvas.defaultCode;
        }
        if (bestCode == null || bestCode.length() == 0) {
            bestCode = canvas.defaultCode;
        }
        if (hitsLeft <= 0 || hitsLeft > 17) {
            hitsLeft = 17;
        }
        if (bestNormal.length < 5) {
            bestNormal = new int[5];
        }
        if (bestBonus.length < 6) {
            bestBonus = new int[6];
        }
        resetNames(true);
    }

    /** A new game: no progress, stats, rank or bonus. The caller sets lastCode. */
    void reset() {
        progress = bonusProgress = rank = savedStage = savedBonusStage = 0;
        hitsLeft = 17;
        unlocked = false;
        bestNormal = new int[5];
        bestBonus = new int[6];
    }

    /**
     * Counts an event of the running round into the canvas's round stats (roundStats) and keeps
     * the mode's best stats (savedStats). stat 0 kill, 2 combo (value is the combo length, the
     * row keeps the longest), 3 item; amount is added to the row.
     */
    void record(int stat, int amount, int value) {
        int[] round = canvas.roundStats;
        if (round == null) {
            // No round stats before the first level of a play mode is loaded.
            return;
        }
        if (stat == 2) {
            round[stat] = Math.max(round[stat], value);
        } else {
            round[stat] += amount;
        }
        if (round[stat] > canvas.savedStats[stat]) {
            canvas.savedStats[stat] = round[stat];
        }
    }

    /**
     * Saves the running game of one mode (0 normal, 1 bonus): its stage, the creature's code
     * (and in the bonus mode the hits it can still take), then writes the saved game.
     */
    void save(int mode) {
        lastCode = canvas.encodePassword(canvas.player);
        if (mode == 0) {
            savedStage = canvas.stageIndex;
            progress = Math.max(progress, canvas.stageIndex + 1);
        } else {
            savedBonusStage = canvas.stageIndex;
            bonusProgress = Math.max(bonusProgress, canvas.stageIndex + 1);
            hitsLeft = 17 - canvas.player.damage;
        }
        saveGame();
    }

    /** Writes the saved game: progress, stats, high scores and the stored codes. */
    void saveGame() {
        if (levelScores == null) {
            // No game is loaded yet, so there is nothing to write.
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(lastCode == null ? "" : lastCode);
            out.writeBoolean(unlocked);
            out.writeInt(progress);
            out.writeInt(bonusProgress);
            out.writeInt(rank);
            out.writeInt(savedStage);
            out.writeInt(savedBonusStage);
            out.writeInt(hitsLeft);
            writeInts(out, levelScores);
            writeInts(out, unlockFlags);
            writeInts(out, itemCounts);
            writeStrings(out, itemNames);
            writeInts(out, itemPrices);
            writeStrings(out, itemCodes);
            writeInts(out, bestNormal);
            writeInts(out, bestBonus);
            writeStrings(out, firstNames);
            writeInts(out, firstScores);
            writeStrings(out, secondNames);
            writeInts(out, secondScores);
            Vector codes = canvas.storedCodes;
            out.writeInt(codes.size());
            for (int i = 0; i < codes.size(); i++) {
                out.writeUTF((String) codes.elementAt(i));
                out.writeInt(((Integer) canvas.codeValues.elementAt(i)).intValue());
            }
            write(GAME_STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Fills the high-score names with "": only the missing ones when keep is set, else all. */
    void resetNames(boolean keep) {
        for (int i = 0; i < 10; i++) {
            if (!keep || firstNames[i] == null) {
                firstNames[i] = "";
            }
            if (!keep || secondNames[i] == null) {
                secondNames[i] = "";
            }
        }
    }

    /** The one record of a store as a stream, or null when the store is empty or missing. */
    private static DataInputStream open(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                if (rs.getNumRecords() == 0) {
                    return null;
                }
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Stores data as the one record of a store. */
    private static void write(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        String[] values = new String[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readUTF();
        }
        return values;
    }

    private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeUTF(values[i] == null ? "" : values[i]);
        }
    }
}
