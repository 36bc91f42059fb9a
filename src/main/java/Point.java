// A position in 8.8 fixed point that can slide to a target, either in a number of steps (one per
// call) or over a time span (position computed from the time left).
class Point {

    /** Position, 8.8 fixed point. */
    int x;
    int y;

    /** Destination of the current move, 8.8. */
    int targetX;
    int targetY;

    /** Per-step move (stepped slide) or per-millisecond move (timed slide), 8.8. */
    int stepX;
    int stepY;

    /** Arrival time of a timed slide; 0 when none runs. */
    long arriveAt;

    /** Steps left in a stepped slide; 0 when none runs. */
    int stepsLeft;

    /** 1 once a stepped slide has ended. */
    int state;

    /**
     * Arguments are pixels. The target is the position itself, so nothing moves until a move is
     * set.
     */
    Point(int x, int y) {
        this.x = targetX = x << 8;
        this.y = targetY = y << 8;
    }

    /** A new Point at the same 8.8 position. */
    Point copy() {
        Point p = new Point(0, 0);
        p.x = p.targetX = x;
        p.y = p.targetY = y;
        return p;
    }

    /**
     * Starts (or restarts) a slide to (x, y) pixels that takes n calls of integrate(); each call
     * covers the same share of the distance left at the start.
     */
    void moveTo(int x, int y, int n) {
        targetX = x << 8;
        targetY = y << 8;
        stepX = (targetX - this.x) / n;
        stepY = (targetY - this.y) / n;
        stepsLeft = n;
        state = 0;
    }

    /** One step of the slide; the last step lands on the target and sets state 1. */
    void integrate() {
        if (stepsLeft > 0) {
            if (--stepsLeft == 0) {
                x = targetX;
                y = targetY;
                state = 1;
            } else {
                x += stepX;
                y += stepY;
            }
        }
    }

    /** Puts the point at (x, y) pixels and lets it rise n pixels over n steps (a popup's life). */
    void set(int x, int y, int n) {
        this.x = x << 8;
        this.y = y << 8;
        moveTo(x, y - n, n);
    }

    /**
     * Starts a timed slide to (x, y) pixels that arrives duration ms after now. A duration of 0 or
     * less stops any slide and keeps the point where it is.
     */
    void setTarget(int x, int y, long duration, long now) {
        if (duration <= 0L) {
            targetX = this.x;
            targetY = this.y;
            stepX = stepY = 0;
            arriveAt = 0L;
            return;
        }
        targetX = x << 8;
        targetY = y << 8;
        stepX = (int) ((targetX - this.x) / duration);
        stepY = (int) ((targetY - this.y) / duration);
        arriveAt = now + duration;
    }

    /** Places the point on its timed slide at time now; on arrival it snaps to the target. */
    void advance(long now) {
        if (arriveAt == 0L) {
            return;
        }
        if (now < arriveAt) {
            x = targetX - (int) (stepX * (arriveAt - now));
            y = targetY - (int) (stepY * (arriveAt - now));
        } else {
            x = targetX;
            y = targetY;
            arriveAt = 0L;
        }
    }
}
