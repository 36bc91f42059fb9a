// Key state of the game canvas: the bit masks that the key callbacks write and the game loop reads.

import javax.microedition.lcdui.Canvas;

abstract class KeyState extends Canvas {

    /** Keys held down: one bit per key (0x2 up .. 0x100000 '#'), set by keyPressed. */
    int keyState;

    /** Keys the current tick acts on; cleared after every tick. */
    int pressedKeys;

    /** Releases that wait until the loop has seen the press. */
    int pendingKeys;

    /** The last release queued in pendingKeys. */
    int lastPending;

    /** The last key released. */
    int lastReleased;

    /** True once the loop has seen the keys; a release then clears its bit at once. */
    boolean keysSeen;

    /** Horizontal direction of the held keys: -1 left, 1 right, 0 none. */
    int pressedDirX;
}
