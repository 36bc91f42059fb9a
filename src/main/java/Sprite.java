// A creature or object of the play field: position, motion, fight stats, creature parts (Nodes),
// drawing.

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

final class Sprite {

    /** flags bits telling moveEntity that the wrapping map has a wall on that side. */
    private static final int WALL_LEFT = 0x100000;
    private static final int WALL_RIGHT = 0x200000;
    private static final int WALL_TOP = 0x400000;
    private static final int WALL_BOTTOM = 0x800000;

    /** Screen centres and radii of the three bodies while draw() runs. */
    private static final int[] BODY_X = new int[3];
    private static final int[] BODY_Y = new int[3];
    private static final int[] BODY_R = new int[3];

    GameCanvas canvas;

    /** Row of canvas.spriteTable (/19.bin) this sprite was made from; 0 is the player, 50 the camera focus. */
    int spriteId;
    /** Behaviour class, spriteTable[id][1]. */
    int type;
    /** Strength (the higher level wins); for an item (state 1) the ticks it has left. */
    int level;
    /** Player level put aside for a while; 0 = none. */
    int savedLevel;
    /**
     * Damage a type 10/11 deals (spriteTable[id][2]); a type 6 with 0 is harmless. For the player: the hits
     * already taken, out of maxHp.
     */
    int damage;
    int hp;
    int maxHp;
    /**
     * Bits 1..2048: the 12 part kinds, which are also the slot actor bits; 0x10 counter-blow, 0x40 bonus,
     * 0x80 clock, 0x100/0x200/0x400 reach, 0x1000 respawns, 0x2000 never a target, 0x10000 cleared at
     * reset, 0x100000.. walls.
     */
    int flags;
    /** 1 item, 2 charging, 3 player, 8/12 long body (trail), 9/19/22 dropped off screen, 18 kept while owned. */
    int state;
    /** 1 while the level-up animation runs (until timers[11]). */
    int mode;
    int phase;
    /** Group id: handleEvent 5 drops every sprite of the same index. */
    int groupId;
    /** Body colour 0..9, the creature code's second choice: the colorTable row and the part actors' slot. */
    int slot;

    /** Position, 8.8. */
    Point pos;
    /** Velocity of the last step, 8.8 per step. */
    Point velocity;
    /** Last positions, newest first; the tail of a long body. */
    Point[] trail;

    /** Heading of the motion and facing, 0..255 for a full turn, 0 = right, 64 = down. */
    int angle;
    int lastAngle;
    int turnRate;
    /** 8.8 pixels per step; 2 is standing still. */
    int speed;
    int maxSpeed;

    /** Reach in pixels. */
    int radius;
    /** Mass is width * power. */
    int width;
    int power;
    /** Side of the square moveEntity culls with, px. */
    int size;
    /** [0]: the drawn reach, px (outer bodies at distance 100 sit there). */
    int[] sizes = new int[1];
    /** Scale of the wrapping map's creature, 8.8 (set by its load; the drawing keeps sizes[0]). */
    int scale;
    /** Bounding boxes moveEntity prefers to size when set. */
    Actor shape;
    Actor box;

    /** Sprite this one homes on or hangs on. */
    Sprite owner;
    /** Linked sprite: a type 14's type 13, a type 27's companion. */
    Sprite parent;
    /** Current lock-on. */
    Sprite target;

    /** Removed (and respawned when 0x1000) by updateFrame; not drawn. */
    boolean dead;
    /** Collision already resolved this frame. */
    boolean collided;
    boolean onScreen;
    /** A live fighter; false for the camera dummy and for a beaten player. */
    boolean canAttack;
    boolean canMove;
    boolean locked;
    /** Flash once on the next draw. */
    boolean flashWhite;
    /** Set by a hit on the player; the canvas flashes red and clears it. */
    boolean hitFlag;
    boolean pending;
    boolean blocked;

    /** Type 13: children still alive. */
    int charges;
    /** Time the ability is ready again. */
    long cooldownEnd;
    /** Expiry times, 0 = unset. */
    long[] timers = new long[12];
    /** Mouth frame offset: 5 open, 0 shut. */
    int pose;
    /** Animation step counter. */
    int frame;
    int energy;

    /** The Nodes: [0..2] the base nodes, then the part nodes. */
    Vector nodes = new Vector();
    /** Base nodes by role: [0] = nodes[1], [1] = nodes[0], [2] = nodes[2]. */
    Node[] bodies = new Node[3];
    /** The creature code's first and third colour choices, 0..9 (slot is the second); spotColor colours the spots. */
    int effects;
    int spotColor;
    /** Bonus in percent: levels[0], about 130 % of it with part 0x40. */
    int bonusCount;
    int[] levels = {100};
    int currentLevel;
    int clock;
    long firstTime;
    long lastTime;
    long holdTime;

    /**
     * Sprite of spriteTable row spriteId at (x, y) pixels. Row layout (/19.bin): [0] flags in bits 0..23 and
     * state in bits 24..31, [1] type, [2] damage, [3] level, [4] maxSpeed (8.8 px per step).
     */
    Sprite(GameCanvas canvas, int spriteId, int x, int y) {
        this.canvas = canvas;
        this.spriteId = spriteId;
        int[] row = canvas.spriteTable[spriteId];
        flags = row[0] & 0xFFFFFF;
        state = row[0] >>> 24;
        type = row[1];
        damage = row[2];
        level = row[3];
        maxSpeed = row[4];
        speed = maxSpeed;
        turnRate = 8;
        // the player only takes 17 hits; others have their level in hit points
        hp = maxHp = type == 0 ? 17 : Math.max(1, level);
        canAttack = level > 0;
        slot = spriteId % 10;
        pos = new Point(x, y);
        velocity = new Point(0, 0);
        trail = new Point[state == 8 || state == 12 ? 8 : 3];
        for (int i = 0; i < trail.length; i++) {
            trail[i] = pos.copy();
        }
        // the three base nodes, as decodePassword builds them
        for (int i = 0; i < 3; i++) {
            Node node = new Node();
            node.kind = 16384;
            node.distance = EventListener.slotPositions[i][0];
            node.slot = EventListener.slotPositions[i][1];
            node.length = 25;
            if (i > 0) {
                node.parent = (Node) nodes.firstElement();
            }
            nodes.addElement(node);
        }
        bodies[0] = (Node) nodes.elementAt(1);
        bodies[1] = (Node) nodes.elementAt(0);
        bodies[2] = (Node) nodes.elementAt(2);
        refresh();
    }

    static boolean hasLeftWall(int flags) {
        return (flags & WALL_LEFT) != 0;
    }

    static boolean hasRightWall(int flags) {
        return (flags & WALL_RIGHT) != 0;
    }

    static boolean hasTopWall(int flags) {
        return (flags & WALL_TOP) != 0;
    }

    static boolean hasBottomWall(int flags) {
        return (flags & WALL_BOTTOM) != 0;
    }

    /**
     * Size, mass, speed and turning from the level (not an item's: there it is a lifetime) and the base
     * node lengths (body, fins, tail); also the bonus from part 0x40.
     */
    void refresh() {
        radius = 3 + (state == 1 ? 0 : level >> 2) + bodies[1].length / 20;
        width = power = radius;
        sizes[0] = radius;
        size = radius << 1;
        maxSpeed = canvas.spriteTable[spriteId][4] + (bodies[0].length << 2);
        turnRate = 8 + bodies[2].length / 10;
        bonusCount = (flags & 0x40) != 0 ? (332 * levels[0]) >> 8 : levels[0];
    }

    /** Leaves the state a fresh start needs: full health, standing still, no links, no timers running. */
    void clear() {
        for (int i = 0; i < 12; i++) {
            timers[i] = 0L;
        }
        owner = parent = target = null;
        dead = hitFlag = flashWhite = false;
        hp = maxHp;
        canAttack = level > 0;
        mode = pose = frame = 0;
        speed = 2;
        for (int i = 0; i < trail.length; i++) {
            trail[i].x = pos.x;
            trail[i].y = pos.y;
        }
    }

    /** Hangs a part node of the given kind at the given place on base node group. */
    void addNode(int group, int kind, int place, int value) {
        Node node = new Node();
        node.kind = kind;
        node.slot = place;
        node.distance = value;
        node.parent = (Node) nodes.elementAt(group);
        nodes.addElement(node);
    }

    void setTimer(int index, int ms) {
        timers[index] = canvas.currentTime + ms;
    }

    /**
     * Takes hit points; at 0 the sprite is dead. A hit on the player also sets hitFlag, and leaves it a
     * second (timers[1], as the ocean mode's touches do) before the next hit counts.
     */
    void applyDamage(int amount) {
        if (this == canvas.player) {
            if (timers[1] > canvas.currentTime) {
                return;
            }
            setTimer(1, 1000);
            hitFlag = true;
        }
        hp -= amount;
        if (hp <= 0) {
            dead = true;
        }
    }

    /**
     * Lightning from this sprite to its parent (or the player) in the given number of pieces, which
     * drawWorld flashes for 600 ms; a negative direction lists the points from the far end.
     */
    void showLightning(int pieces, int direction) {
        Point to = (parent != null ? parent : canvas.player).pos;
        canvas.lightningPoints.removeAllElements();
        for (int i = 0; i <= pieces; i++) {
            int k = direction < 0 ? pieces - i : i;
            canvas.lightningPoints.addElement(new Point((pos.x + (to.x - pos.x) / pieces * k) >> 8,
                    (pos.y + (to.y - pos.y) / pieces * k) >> 8));
        }
        canvas.lightningUntil = canvas.currentTime + 600L;
    }

    /**
     * Steering near another sprite (gap in pixels between the edges): flee a stronger one, hunt a weaker
     * one if this sprite deals damage. The player and items do not steer.
     */
    void steerNear(Sprite other, int gap) {
        if (this == canvas.player || state == 1 || !canAttack || other == owner || gap > 48) {
            return;
        }
        if (other.level > level && other.canAttack && other.type != type) {
            turnToward(GameCanvas.angleBetween(other.pos, pos));
        } else if (damage > 0 && owner == null && other.level < level && other.type != type) {
            owner = other;
        }
    }

    /** Contact: a type 16 clings to what it touches, a sprite id 28 slows whatever touches or eats it. */
    void bindTo(Sprite other) {
        if (type == 16 && owner == null && other.type != type) {
            owner = other;
        }
        if (spriteId == 28) {
            other.setTimer(5, 2500);
        }
    }

    /** One tick of motion, n times: steering (not for the player), speed, position, trail, facing. */
    void step(int n) {
        long now = canvas.currentTime;
        if (mode == 1 && timers[11] < now) {
            mode = 0;
        }
        for (; n > 0; n--) {
            if (this != canvas.player) {
                think(now);
            }
            velocity.x = GameCanvas.cosOf(angle) * speed >> 8;
            velocity.y = GameCanvas.sinOf(angle) * speed >> 8;
            for (int i = trail.length - 1; i > 0; i--) {
                trail[i].x = trail[i - 1].x;
                trail[i].y = trail[i - 1].y;
            }
            trail[0].x = pos.x;
            trail[0].y = pos.y;
            pos.x += velocity.x;
            pos.y += velocity.y;
            // the facing follows the heading by at most 16 a step
            int d = (angle - lastAngle) & 0xFF;
            if (d <= 16 || d >= 240) {
                lastAngle = angle;
            } else {
                lastAngle = lastAngle + (d < 128 ? 16 : -16) & 0xFF;
            }
            frame++;
        }
    }

    /**
     * Homes on the owner (dropping it beyond 160 px) or wanders. A type 11 hunting the player charges
     * from 80 px for 1 s at double speed, then rests 3 s.
     */
    private void think(long now) {
        if (state == 2 && cooldownEnd < now) {
            state = 0;
            cooldownEnd = now + 3000L;
        }
        if (owner != null) {
            int dx = (owner.pos.x - pos.x) >> 8;
            int dy = (owner.pos.y - pos.y) >> 8;
            int distSq = dx * dx + dy * dy;
            if (distSq > 160 * 160) {
                owner = null;
            } else {
                turnToward(GameCanvas.angleBetween(pos, owner.pos));
                if (type == 11 && state == 0 && owner == canvas.player && cooldownEnd < now && distSq < 80 * 80) {
                    state = 2;
                    cooldownEnd = now + 1000L;
                }
            }
        } else if (canvas.randomInt(20) == 0) {
            angle = angle + canvas.randomInt(64) - 32 & 0xFF;
        }
        if (state == 2) {
            speed = maxSpeed << 1;
        } else {
            speed += (maxSpeed - speed) >> 3;
        }
    }

    private void turnToward(int to) {
        int d = (to - angle) & 0xFF;
        if (d <= turnRate || d >= 256 - turnRate) {
            angle = to;
        } else {
            angle = angle + (d < 128 ? turnRate : -turnRate) & 0xFF;
        }
    }

    /** State 6 (creature editor): turns by the given amount and takes one step. */
    void turnAndStep(int turn) {
        angle = angle + turn & 0xFF;
        step(1);
    }

    /**
     * Draws the active sprite over the world (drawWorld leaves it out); the camera dummy and a player
     * that has left the round are not drawn.
     */
    void drawIfAlive(Point camera) {
        if (!dead && canAttack) {
            draw(canvas.graphics, camera);
        }
    }

    void draw(Point camera) {
        draw(canvas.graphics, camera);
    }

    /**
     * Draws at (pos - view) >> 8. The three bodies are discs in the slot colour with a spot in the
     * spotColor colour: base node 0 on the position, nodes 1 and 2 at distance % of sizes[0] from it at their
     * place from the facing, each length / 50 of sizes[0] in radius (length 25: half the reach, so the
     * creature covers its reach). The parts sit on the rims of their bodies; flag parts with no node on
     * the front of body 0. A long body (state 8 or 12) trails shrinking discs. White for one frame after
     * flashWhite; the reach pulses during the level-up animation.
     */
    void draw(Graphics g, Point view) {
        int x = (pos.x - view.x) >> 8;
        int y = (pos.y - view.y) >> 8;
        int[] colors = canvas.colorTable[slot];
        int spot = canvas.colorTable[spotColor][8];
        int reach = sizes[0] + (mode == 1 ? frame & 3 : 0);
        if (state == 8 || state == 12) {
            g.setColor(spot);
            for (int i = trail.length - 1; i >= 0; i--) {
                GameCanvas.fillCircle(g, (trail[i].x - view.x) >> 8, (trail[i].y - view.y) >> 8,
                        reach * (trail.length - i) / (trail.length + 1) >> 1);
            }
        }
        for (int k = 2; k >= 0; k--) {
            Node node = (Node) nodes.elementAt(k);
            int d = k == 0 ? 0 : node.distance * reach / 100;
            int a = lastAngle + node.slot;
            int bx = BODY_X[k] = x + (GameCanvas.cosOf(a) * d >> 8);
            int by = BODY_Y[k] = y + (GameCanvas.sinOf(a) * d >> 8);
            int br = BODY_R[k] = Math.max(2, node.length * reach / 50);
            g.setColor(colors[1]);
            g.drawLine(x, y, bx, by);
            g.setColor(flashWhite ? 0xFFFFFF : colors[5]);
            GameCanvas.fillCircle(g, bx, by, br);
            g.setColor(spot);
            GameCanvas.fillCircle(g, bx, by, br / 3);
            g.setColor(colors[1]);
            GameCanvas.drawCircle(g, bx, by, br);
        }
        flashWhite = false;
        int shown = 0;
        for (int i = 3; i < nodes.size(); i++) {
            Node node = (Node) nodes.elementAt(i);
            int k = node.parent == nodes.elementAt(2) ? 2 : node.parent == nodes.elementAt(1) ? 1 : 0;
            drawPart(g, node.kind, node.slot, BODY_X[k], BODY_Y[k], BODY_R[k]);
            shown |= node.kind;
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((flags & bit & ~shown) != 0) {
                drawPart(g, bit, 0, BODY_X[0], BODY_Y[0], BODY_R[0]);
            }
        }
    }

    /** One part at place (angle from the facing) on the rim of radius r around (x, y). */
    private void drawPart(Graphics g, int kind, int place, int x, int y, int r) {
        int a = lastAngle + place;
        int px = x + (GameCanvas.cosOf(a) * r >> 8);
        int py = y + (GameCanvas.sinOf(a) * r >> 8);
        int s = slot;
        GameCanvas c = canvas;
        switch (kind) {
            case 1:
                drawActor(g, c.part1Actors[s], px, py, pose);
                break;
            case 2:
                drawActor(g, c.part2Actors[s], px, py, 0);
                break;
            case 4:
                drawActor(g, c.part4Actors[s], px, py, 0);
                break;
            case 8:
                drawActor(g, c.part8Actors[s], px, py, 0);
                drawActor(g, c.part8TopActors[s], px, py, 0);
                break;
            case 16:
                drawActor(g, c.part16Actors[s], px, py, 0);
                break;
            case 32:
                // a pair, mirrored about the facing
                if (c.leftSprites[s] != null) {
                    a = lastAngle - place;
                    c.leftSprites[s].draw(g, px, py, 0, 3);
                    c.rightSprites[s].draw(g, x + (GameCanvas.cosOf(a) * r >> 8),
                            y + (GameCanvas.sinOf(a) * r >> 8), 0, 3);
                }
                break;
            case 64:
                drawActor(g, c.part64Actors[s], px, py, 0);
                break;
            case 128:
                drawActor(g, c.part128Actors[s], px, py, 0);
                drawActor(g, c.part128TopActors[s], px, py, 0);
                break;
            case 256:
                drawActor(g, c.part256Actors[s], px, py, 0);
                break;
            case 512:
                // an eye: no actor has this bit
                g.setColor(0xFFFFFF);
                GameCanvas.fillCircle(g, px, py, 2);
                g.setColor(0);
                g.fillRect(px, py, 1, 1);
                break;
            case 1024:
                drawActor(g, c.part1024Actors[s], px, py, 0);
                break;
            case 2048:
                drawActor(g, c.part2048Actors[s], px, py, 0);
                break;
            default:
                break;
        }
    }

    /** Steps the shared actor by the clock and draws its frame (plus extra while it stays in range) centred. */
    private void drawActor(Graphics g, Actor a, int x, int y, int extra) {
        if (a != null) {
            a.update(canvas.currentTime);
            int f = a.frame + extra < a.frames ? a.frame + extra : a.frame;
            a.drawFrame(g, x, y, f, 0, 3);
        }
    }
}
