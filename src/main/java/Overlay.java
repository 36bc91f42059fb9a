// The overlay slots of a HUD; a mode change clears the slots first..last.
class Overlay {

    /** What each slot shows; null = empty. */
    Object[] slots;

    Overlay(int count) {
        slots = new Object[count];
    }
}
