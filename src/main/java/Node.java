// One part of a creature: the three base nodes, and the part nodes hung on them (what the creature
// code stores).

final class Node {

    /** Part kind bit (1..2048, one of the 12 part kinds), or 16384 for a base node. */
    int kind;

    /** Base nodes: the distance from the centre body in percent of the reach (0..100 for the second and third). */
    int distance;

    /** Place around the parent in steps of 16, read as an angle (0..255) from the heading. */
    int slot;

    /** Base nodes: length, a multiple of 5 (0..155). */
    int length;

    /** Base node this part hangs on; base nodes 1 and 2 hang on base node 0. */
    Node parent;
}
