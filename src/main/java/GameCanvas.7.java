import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable {
    private static int[] sharedValues;
    //  Entity lists
    Actor[] heroes = new Actor[10], enemies = new Actor[10], bullets = new Actor[10],
            healthBars = new Actor[10], items = new Actor[10], effects2 = new Actor[10],
            npcs = new Actor[10], shots = new Actor[10], decor = new Actor[10];
    Actor buttonC;
    //  Timers (ms)
    long currentTime, comboUntil, lapTime, alertUntil, animUntil, lastCheck, freezeUntil, deadline, bonusUntil, elapsedTime;
    long altWindow, clock;
    private long hideTime, lastInputTime, lastKeyTime;
    //  Counts & flags
    int countB, playerIndex, comboCount, nearbyCount, level, cursor;
    boolean canRetreat, dirty3;
    //  UI & state
    BitmapFont cursorA, buttonLabel, cursorC, bodyFont, cursorD;
    Image[] glyphs;

    EventStream header;
    ScreenManager screenManager;
    Spore spore;
    String message;

    String appLanguage, title;
    private InputStream resourceStream;
    private DataInputStream dataStream;
    int loadPhase;
    private boolean keepAlive, inputLocked;
    boolean needsRestart;
    Sprite player;
    Vector menuEntries, menuHistory;
    private Actor[] chips;
    String defaultCode;
    private int bitPos;

    int[] counts = new int[3];
    AudioPlayer audio;
    private int sequenceIndex;
    private int sequenceStep;
    private boolean sequenceDone;

    final void resetState() {
        comboUntil = lapTime = deadline = elapsedTime = animUntil = lastCheck = alertUntil = freezeUntil = currentTime = bonusUntil = countB = playerIndex = comboCount = nearbyCount = 0;
        canRetreat = true; dirty3 = false;
        for (int i = 0; i < 10; i++) {
            if (heroes[i] != null) heroes[i].timer = 0;
            if (enemies[i] != null) enemies[i].timer = 0;
            if (bullets[i] != null) bullets[i].timer = 0;
            if (healthBars[i] != null) healthBars[i].timer = 0;
            if (items[i] != null) items[i].timer = 0;
            if (effects2[i] != null) effects2[i].timer = 0;
            if (npcs[i] != null) npcs[i].timer = 0;
            if (shots[i] != null) shots[i].timer = 0;
            if (decor[i] != null) decor[i].timer = 0;
        }
        if (buttonC != null) buttonC.timer = 0;
        if (player != null) {
            // player.timers must have at least 12 entries.
            for (int i = 0; i < 12; i++) player.timers[i] = 0;
            for (int i = 0; i < counts.length; i++) counts[i] = 0;
            // Only bit 0x10000 is cleared; other flags are kept.
            player.flags &= ~0x10000;
            player.state = 3;
            player.pending = false;
            player.blocked = false;
            player.firstTime = 0;
            player.lastTime = 0;
            player.holdTime = 0;
        }
        if (chips != null) {
            for (int i = 0; i < chips.length; i++) {
                if (chips[i] != null) chips[i].timer = 0;
            }
        }
    }

    final void startLevel(int mode) {
        player = new Sprite(this, 0, 0, 0);
        handleEvent(player, 0, 0);
        // Only mode 2 clears menu history and resets header; defaultCode is applied in every mode.
        if (mode == 2) {
            menuEntries.removeAllElements();
            menuHistory.removeAllElements();
            header.reset();
        }
        header.currentCode = defaultCode;
        glyphs = null;
    }

    final int[] readResourceInts(int n) {
        try {
            InputStream is = spore.getClass().getResourceAsStream("/0.bin");
            DataInputStream b = new DataInputStream(is);
            // Each record is a count byte followed by that many 3-byte values; the first n records
            // are skipped.
            for (int j = 0; j < n; j++) b.skipBytes(b.readUnsignedByte() * 3);
            int cnt = b.readUnsignedByte();
            int[] ns = new int[cnt];
            // Values are big-endian 24-bit, so bytes 01 02 03 give 0x010203.
            for (int j = 0; j < cnt; j++) ns[j] = b.readUnsignedByte() << 16 | b.readUnsignedByte() << 8 | b.readUnsignedByte();
            return ns;
        } catch (IOException e2) { return null; }
    }


    // SECTION: Input handling
    // ------------------------------------------------------------------
    protected final void keyPressed(int k) {
        long ts = System.currentTimeMillis();
        // Presses within 60 ms of the last accepted one are dropped; lastKeyTime moves only on
        // accepted presses.
        if (ts < lastKeyTime + 60) return;
        lastKeyTime = ts;
        switch (k) {
            case '0': (super.keyState) |= 0x80; break;
            case '1': (super.keyState) |= 0x100; break;
            case '2': (super.keyState) |= 0x200; break;
            case '3': (super.keyState) |= 0x400; break;
            case '4': (super.keyState) |= 0x800; break;
            case '5': (super.keyState) |= 0x1000; break;
            case '6': (super.keyState) |= 0x2000; break;
            case '7': (super.keyState) |= 0x4000; break;
            case '8': (super.keyState) |= 0x8000; break;
            case '9': (super.keyState) |= 0x10000; break;
            case '*': (super.keyState) |= 0x80000; break;
            case '#': (super.keyState) |= 0x100000; break;
            case -6: case 6: (super.keyState) |= 0x20000; break;
            case -7: case 7: (super.keyState) |= 0x40000; break;
            default:
                // Keys -8 and 8 set 0x40 and still go through the game action mapping below.
                if (k == -8 || k == 8) (super.keyState) |= 0x40;
                switch (((Canvas) this).getGameAction(k)) {
                    case 1: (super.keyState) |= 0x2; break; // UP
                    case 6: (super.keyState) |= 0x4; break; // DOWN
                    case 2: (super.keyState) |= 0x8; break; // LEFT
                    case 5: (super.keyState) |= 0x10; break; // RIGHT
                    case 8: (super.keyState) |= 0x20; break; // FIRE
                }
        }
        lastInputTime = System.currentTimeMillis();
        ((KeyState) this).buffered = false;
    }

    // ------------------------------------------------------------------
    // SECTION: Input handling
    // ------------------------------------------------------------------
    protected final void keyReleased(int k) {
        int btn = 0;
        switch (k) {
            case '0': btn = 0x80; break;
            case '1': btn = 0x100; break;
            case '2': btn = 0x200; break;
            case '3': btn = 0x400; break;
            case '4': btn = 0x800; break;
            case '5': btn = 0x1000; break;
            case '6': btn = 0x2000; break;
            case '7': btn = 0x4000; break;
            case '8': btn = 0x8000; break;
            case '9': btn = 0x10000; break;
            case '*': btn = 0x80000; break;
            case '#': btn = 0x100000; break;
            case -6: case 6: btn = 0x20000; break;
            case -7: case 7: btn = 0x40000; break;
            default:
                if (k == -8 || k == 8) btn = 0x40;
                switch (((Canvas) this).getGameAction(k)) {
                    case 1: btn = 0x2; break; // UP
                    case 6: btn = 0x4; break; // DOWN
                    case 2: btn = 0x8; break; // LEFT
                    case 5: btn = 0x10; break; // RIGHT
                    case 8: btn = 0x20; break; // FIRE
                }
        }
        // Releasing a key whose bit is not set, such as a dropped press, does nothing.
        if ((super.keyState & btn) != 0) {
            // buffered is cleared by every keyPressed, so a release after a press keeps the bit
            // set and is queued in pendingKeys instead.
            if (((KeyState) this).buffered) { (super.keyState) &= ~btn; ((KeyState) this).lastReleased = btn; }
            else { ((KeyState) this).pendingKeys |= btn; ((KeyState) this).lastPending = btn; }
        }
        keepAlive = false;
        lastInputTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // SECTION: Input handling
    // ------------------------------------------------------------------
    protected final void keyRepeated(int k) {
        keepAlive = true;
        lastInputTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // SECTION: Visibility
    // ------------------------------------------------------------------
    protected final void hideNotify() {
        enterPause();
        audio.pause();
        audio.release();
        // showNotify adds the hidden time to altWindow and clock in phases 10 and 11.
        hideTime = System.currentTimeMillis();
        // Makes showNotify start a new thread if spore.thread is null.
        needsRestart = true;
        inputLocked = false;
    }

    // ------------------------------------------------------------------
    // SECTION: Visibility
    // ------------------------------------------------------------------
    protected final void showNotify() {
        // Blocks the calling thread for half a second before resuming.
        try { Thread.sleep(500L); } catch (Exception ax) { }
        if ((loadPhase == 2 || loadPhase == 3 || (loadPhase == 4 && level == 4)) && !audio.muted) { audio.play(27, true); }
        else if (loadPhase == 12 || (loadPhase == 4 && (screenManager.current.id == 23 || (screenManager.current.id == 12 && (screenManager.current.subId == 6)) || (screenManager.current.id == 24)))) { audio.play(26, true); }
        if (loadPhase == 10 || loadPhase == 11) { altWindow += System.currentTimeMillis() - hideTime; clock += System.currentTimeMillis() - hideTime; }
        // Key bits are cleared, so keys held while hidden do not stay pressed.
        super.keyState = 0;
        super.lastReleased = 0;
        inputLocked = true;
        if (needsRestart) {
            needsRestart = false;
            if (spore.thread == null) { spore.thread = new Thread(this); spore.thread.start(); }
        }
        audio.resume();
    }

    //
    //  Password codec
    //

    // bit reader/writer helpers
    private int readBits(byte[] bits, int n) {
        int val = 0;
        // Reads n bits most significant first from bitPos onward and advances it; callers set
        // bitPos to 0 before the first field.
        for (int i = n - 1; i >= 0; i--) val |= bits[bitPos++] << i;
        return val;
    }
    private void writeBits(byte[] bits, int val, int n) {
        for (int i = n - 1; i >= 0; i--) { bits[bitPos++] = (byte)((val >> i) & 1); }
    }

    final String encodePassword(Sprite ls) {
        Vector se = ls.strings;
        int flags = ls.flags, effects = ls.effects, rank = ls.rank, grade = ls.grade;

        // tiers (0-3) from the flag bits
        int t0 = (flags & 4) != 0 ? 3 : (flags & 2) != 0 ? 2 : (flags & 1) != 0 ? 1 : 0;
        int t1 = (flags & 32) != 0 ? 3 : (flags & 16) != 0 ? 2 : (flags & 8) != 0 ? 1 : 0;
        int t2 = (flags & 256) != 0 ? 3 : (flags & 128) != 0 ? 2 : (flags & 64) != 0 ? 1 : 0;
        int t3 = (flags & 2048) != 0 ? 3 : (flags & 1024) != 0 ? 2 : (flags & 512) != 0 ? 1 : 0;

        Vector tl = new Vector();
        if (loadPhase == 0) tick();
        // Cases fall through: tier 3 lists all three kinds of its group, highest first, tier 1
        // only the lowest. This order decides which chunk each kind uses and must match
        // decodePassword.
        switch (t0) { case 3: tl.addElement(new Integer(4)); case 2: tl.addElement(new Integer(2)); case 1: tl.addElement(new Integer(1)); }
        switch (t1) { case 3: tl.addElement(new Integer(32)); case 2: tl.addElement(new Integer(16)); case 1: tl.addElement(new Integer(8)); }
        switch (t2) { case 3: tl.addElement(new Integer(256)); case 2: tl.addElement(new Integer(128)); case 1: tl.addElement(new Integer(64)); }
        switch (t3) { case 3: tl.addElement(new Integer(2048)); case 2: tl.addElement(new Integer(1024)); case 1: tl.addElement(new Integer(512)); }

        // value nodes: element 1 = scoring, element 0 = waves, element 2 = coins
        Node nScoring = (Node) se.elementAt(1);
        Node nWaves   = (Node) se.elementAt(0);
        Node nCoins   = (Node) se.elementAt(2);

        // build 5 chunk masks, 16 bits per parent group (group 3 when no parent matches)
        long[] chunks = {0L, 0L, 0L, 0L, 0L};
        // tl holds one kind per tier level, so t0+t1+t2+t3 above 5 would index past the five
        // chunks; decodePassword rejects such codes.
        for (int ci = 0; ci < tl.size(); ci++) {
            int kind = ((Integer) tl.elementAt(ci)).intValue();
            for (int n = 3; n < se.size(); n++) {
                Node node = (Node) se.elementAt(n);
                if (node.kind != kind) continue;
                // This local bitPos shadows the field that writeBits advances.
                int bitPos = node.slot >> 4;
                int group = 3;
                for (int g = 0; g < 3; g++) { if (node.parent == se.elementAt(g)) { group = g; break; } }
                // Each kind in tl owns one chunk, and within it each group owns 16 bits: group 0
                // bits 0-15, group 1 bits 16-31, group 2 bits 32-47. For example slot 0x30 under
                // group 1 sets bit 3 + 16 = 19. Only bits 0-47 are written, so group 3 nodes are
                // dropped, and slot >> 4 must stay within 0-15 to land in its own group.
                chunks[ci] |= (long)(1 << bitPos) << (group << 4);
            }
            if (loadPhase == 0) tick();
        }

        // Layout of the 300 bits: tiers 4x2, effects, rank and grade 3x4, lengths 3x5, chunks
        // 5x48, scoring and coins 2x7 (positions 0-288), a zero pad bit at 289, checksum at
        // 290-299. decodePassword reads the same order, so both must change together.
        bitPos = 0;
        byte[] bits = new byte[300];
        writeBits(bits, t0, 2);
        writeBits(bits, t1, 2);
        writeBits(bits, t2, 2);
        writeBits(bits, t3, 2);
        writeBits(bits, effects, 4);
        writeBits(bits, rank, 4);
        writeBits(bits, grade, 4);
        // Lengths are stored divided by 5 in 5 bits, so only multiples of 5 up to 155 survive;
        // decodePassword multiplies back by 5. Example: length 23 comes back as 20.
        writeBits(bits, nWaves.length   / 5, 5);
        writeBits(bits, nScoring.length / 5, 5);
        writeBits(bits, nCoins.length   / 5, 5);
        for (int i = 0; i < 5; i++) {
            writeBits(bits, (int)(chunks[i] & 0xFFFFL), 16);
            writeBits(bits, (int)((chunks[i] >> 16) & 0xFFFFL), 16);
            writeBits(bits, (int)((chunks[i] >> 32) & 0xFFFFL), 16);
        }
        // Only the low 7 bits are kept (0-127); decodePassword rejects anything above 100.
        writeBits(bits, nScoring.value & 0xFFFF, 7);
        writeBits(bits, nCoins.value   & 0xFFFF, 7);

        // The sum is taken before the pad and checksum are written, so positions 289-299 are still
        // zero here; decodePassword sums only positions below 290.
        int checksum = 0;
        for (int i = 0; i < bits.length; i++) checksum += checksumBit(bits[i], i);
        writeBits(bits, 0, 1);
        // decodePassword compares these 10 bits with its full sum, so a code only verifies when
        // the sum is below 1024.
        writeBits(bits, checksum, 10);

        char[] chars = new char[60];
        int ci2 = 0;
        for (int i = 0; i < bits.length; i += 5) {
            int val = 0;
            // The first bit of each 5-bit group is the most significant; values 0-31 map to 0-9
            // then A-V, matching Character.digit(c, 32) in decodePassword. 300 bits give exactly
            // 60 characters.
            for (int j = 0; j < 5; j++) if (bits[i + 4 - j] == 1) val |= 1 << j;
            if (val < 10) chars[ci2] = (char)('0' + val);
            else          chars[ci2] = (char)('A' + val - 10);
            ci2++;
            if (loadPhase == 0) tick();
        }
        return new String(chars);
    }

    private boolean decodePassword(Sprite ls, String code) {
        // A code that is not exactly 60 characters is replaced by defaultCode rather than
        // rejected.
        if (code.length() != 60) code = defaultCode;

        // unpack 60 base-32 characters into 300 bits and sum the checksum
        int bitIdx = 0, sum = 0;
        byte[] bits = new byte[300];
        for (int ci = 0; ci < 60; ci++) {
            int val = Character.digit(code.charAt(ci), 32);
            for (int j = 4; j >= 0; j--) { bits[bitIdx] = (byte)((val >> j) & 1); if (bitIdx < 290) sum += checksumBit(bits[bitIdx], bitIdx); bitIdx++; }
            if ((ci & 1) == 0) tick();
        }

        // read all fields from bits
        int[][] slots = new int[3][5];
        // This local counts shadows the field; the field is not changed here.
        int[] counts = new int[3];
        bitPos = 0;
        int t0 = readBits(bits, 2), t1 = readBits(bits, 2), t2 = readBits(bits, 2), t3 = readBits(bits, 2);
        int effects = readBits(bits, 4), rank = readBits(bits, 4), grade = readBits(bits, 4);
        for (int i = 0; i < 3; i++) counts[i] = readBits(bits, 5);
        for (int i = 0; i < 5; i++) { slots[0][i] = readBits(bits, 16); slots[1][i] = readBits(bits, 16); slots[2][i] = readBits(bits, 16); }
        int scoring = readBits(bits, 7), coins = readBits(bits, 7), padBit = readBits(bits, 1), checksum = readBits(bits, 10);

        // verify
        if (checksum != sum || t0+t1+t2+t3 > 5 || effects >= 10 || rank >= 10 || grade >= 10 || scoring < 0 || scoring > 100 || coins < 0 || coins > 100 || padBit != 0) return false;

        // decode tiers into the list of kinds
        Vector tl = new Vector();
        switch (t0) { case 3: tl.addElement(new Integer(4)); case 2: tl.addElement(new Integer(2)); case 1: tl.addElement(new Integer(1)); }
        switch (t1) { case 3: tl.addElement(new Integer(32)); case 2: tl.addElement(new Integer(16)); case 1: tl.addElement(new Integer(8)); }
        switch (t2) { case 3: tl.addElement(new Integer(256)); case 2: tl.addElement(new Integer(128)); case 1: tl.addElement(new Integer(64)); }
        switch (t3) { case 3: tl.addElement(new Integer(2048)); case 2: tl.addElement(new Integer(1024)); case 1: tl.addElement(new Integer(512)); }

        // base nodes
        ls.flags = 0;
        ls.strings.removeAllElements();
        for (int i = 0; i < 3; i++) {
            Node node = new Node();
            node.kind   = 16384;
            node.value  = slotPositions[i][0];
            node.slot   = slotPositions[i][1];
            node.length = counts[i] * 5;
            // Node 0 is the parent of nodes 1 and 2, matching the group lookup in encodePassword.
            if (i > 0) node.parent = (Node) ls.strings.firstElement();
            ls.strings.addElement(node);
            tick();
        }
        // wire sprites array: [0]=scoring, [1]=waves, [2]=coins
        ls.sprites[0] = (Node) ls.strings.elementAt(1);
        ls.sprites[1] = (Node) ls.strings.elementAt(0);
        ls.sprites[2] = (Node) ls.strings.elementAt(2);
        ls.sprites[0].value = scoring;
        ls.sprites[2].value = coins;

        // rebuild the kind nodes under each group
        for (int g = 0; g < 3; g++) {
            for (int ti = 0; ti < tl.size(); ti++) {
                int kind = ((Integer) tl.elementAt(ti)).intValue();
                for (int bit = 0; bit < 16; bit++) {
                    if (((slots[g][ti] >> bit) & 1) == 0) continue;
                    Node node = new Node();
                    node.kind   = kind;
                    node.slot   = bit << 4;
                    node.parent = (Node) ls.strings.elementAt(g);
                    ls.strings.addElement(node);
                    // Flags are rebuilt only from kinds that got at least one node, so a tier
                    // whose kinds had no nodes is not restored.
                    ls.flags |= node.kind;
                }
            }
            tick();
        }

        ls.effects = effects; ls.rank = rank; ls.grade = grade;
        if ((ls.flags & 0x40) != 0) ls.bonusCount = (332 * ls.levels[0]) >> 8;
        else ls.bonusCount = ls.levels[0];
        if (ls.currentLevel == 18 && (ls.flags & 0x80) != 0) ls.clock <<= 1;
        handleEvent(ls, 1, 0);
        ls.refresh();
        ls.clear();
        return true;
    }


    // circle outline, one pixel per fillRect
    public static void drawCircle(Graphics g, int xc, int yc, int r) {
        // Midpoint circle with eight-way symmetry; r = 0 draws the single centre pixel.
        int x2 = -1, y2 = r, d3 = -r;
        while (x2 < y2) {
            x2++;
            g.fillRect(xc + y2, yc + x2, 1, 1);
            g.fillRect(xc + y2, yc - x2, 1, 1);
            g.fillRect(xc - y2, yc + x2, 1, 1);
            g.fillRect(xc - y2, yc - x2, 1, 1);
            g.fillRect(xc + x2, yc + y2, 1, 1);
            g.fillRect(xc + x2, yc - y2, 1, 1);
            g.fillRect(xc - x2, yc + y2, 1, 1);
            g.fillRect(xc - x2, yc - y2, 1, 1);
            if (d3 >= 0) { d3 = x2 - (y2 << 1); y2--; }
            d3 += (x2 << 1) + 3;
        }
    }

    // filled circle drawn as horizontal spans
    public static void fillCircle(Graphics g, int xc, int yc, int r) {
        int x2 = -1, y2 = r, d3 = -r;
        while (x2 < y2) {
            x2++;
            // Spans from the four octant pairs overlap, so some rows are painted more than once.
            g.fillRect(xc - x2, yc - y2, (x2 << 1) + 1, 1);
            g.fillRect(xc - y2, yc - x2, (y2 << 1) + 1, 1);
            g.fillRect(xc - y2, yc + x2, (y2 << 1) + 1, 1);
            g.fillRect(xc - x2, yc + y2, (x2 << 1) + 1, 1);
            if (d3 >= 0) { d3 = x2 - (y2 << 1); y2--; }
            d3 += (x2 << 1) + 3;
        }
    }

    private static boolean isLanguageCode(String s) {
        return s != null && (s.equals("pl") || s.equals("cz") || s.equals("pt") || s.equals("tr") || s.equals("ru") || s.equals("menu"));
    }

    public final void resetSequence() {
        sequenceStep = 1;
        sequenceIndex = 0;
        sequenceDone = false;
    }
}
