// The creature editor (mode 3): the HUD whose pages (parts, placing a part, body sizes, body
// distances, colours), sliding panels and help dialog the canvas draws. A Level is also used
// as a throwaway randomizer that builds random creature codes.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level extends Hud {

    /** Key masks: a direction or its digit, and fire or 5. */
    private static final int UP = 0x202;
    private static final int DOWN = 0x8004;
    private static final int LEFT = 0x808;
    private static final int RIGHT = 0x2010;
    private static final int SELECT = 0x1020;
    private static final int CLEAR = 0x40;
    private static final int SOFT_LEFT = 0x20000;
    private static final int SOFT_RIGHT = 0x40000;
    private static final int STAR = 0x80000;

    /** Body size (bar) limits, in units of 5 length. */
    private static final int FILL_MIN = 1;
    private static final int FILL_MAX = 20;

    /** Distance limits of the two outer bodies (the code keeps 0..100), and the step. */
    private static final int DISTANCE_MIN = 20;
    private static final int DISTANCE_MAX = 100;
    private static final int DISTANCE_STEP = 5;

    /** The creature code rejects a tier sum above 5. */
    private static final int TIER_BUDGET = 5;

    /** Help text of the dialog ("Use % and %", filled at load). */
    private static final int HELP_TEXT = 137;

    /** Bodies (bit per body, in display order) each part group may hang on. */
    private static final int[] GROUP_BODIES = {7, 7, 5, 2};

    /** Page 0 (panels away), 1 parts, 2 placing a part, 3 sizes, 4 distances, 5 colours. */
    int page;

    /** The page the canvas last drew; it calls onPageChange() when page differs. */
    int lastPage;

    /** Main panel, info panel and help dialog positions (8.8), stepped by the canvas. */
    Point panelPos;
    Point infoPos;
    Point dialogPos;

    /** Header (3 frames, one per page group), the three bodies, and the bar icons. */
    Animation headSprite;
    Animation bodySprite;
    Animation cellSprite;

    /** Column headers; the part cells as available, fitted and unavailable. */
    Actor columnSprite;
    Actor availableSprite;
    Actor fittedSprite;
    Actor unavailableSprite;

    /** Arrows and the selection ring. */
    Sprite2 selector;

    /** Panel images: page 2 hint, colour row, colour mark, dialog arrow and dialog tab. */
    Image inset;
    Image gridImage;
    Image markImage;
    Image dialogArrow;
    Image dialogIcon;

    /** Column x and row y (header first) of the part grid, and the top of its dividers. */
    int[] colX;
    int[] rowY;
    int rowTop;

    /** Selected part cell: selectedPart = selectedCol * 3 + selectedRow. */
    int selectedCol;
    int selectedRow;
    int selectedPart;

    /** Per part (0..11): {kind bit, group, tier 1..3, bodies it may hang on (bit per body)}. */
    int[][] grid;

    /** Selected body, in display order (0 top, 1 the centre body, 2 bottom). */
    int selectedBody;

    /** Body sizes (length / 5), in display order. */
    int[] fill = new int[3];

    /** Page 4: the selected body's distance is being changed. */
    boolean changingDistance;

    /** Page 5: the colour of each row, the colour cursor and the row it is on. */
    int firstColour;
    int bodyColour;
    int spotColour;
    int colourCursor;
    int focusRow;

    /** The edited creature's bodies on screen. */
    Track track;

    /** The help dialog is open; its text; the scrolling panel for a text too tall for it. */
    boolean dialogOpen;
    String dialogText = "";
    MenuPanel textPanel;

    /** Every part is unlocked. */
    boolean allPartsUnlocked;

    /** Rank of the player, and the rank table that progress is checked against. */
    int rankIndex;
    int[] rankTable = new int[0];

    /** Index in the creature's node list of the part being placed, or -1. */
    int selection = -1;

    /** Scroll of the panel text in px. */
    int offset;

    /** Set by the loader; kept for the panel layout. */
    Point markerPoint;
    Point nearbyPoint;

    /** The creature being edited or randomized. */
    private Sprite sprite;

    /** Time the panel text started to scroll. */
    private long scrollStart;

    Level(GameCanvas canvas) {
        super(canvas);
        grid = new int[12][];
        for (int k = 0; k < 12; k++) {
            grid[k] = new int[] {1 << k, k / 3, k % 3 + 1, GROUP_BODIES[k / 3]};
        }
        track = new Track();
    }

    /** Binds the creature that the pages and randomizePage change. */
    void attach(Sprite s) {
        sprite = s;
        track.sprite = s;
        for (int k = 0; k < 3; k++) {
            track.bodies[k].length = s.bodies[k].length;
        }
        firstColour = s.effects;
        bodyColour = s.slot;
        spotColour = s.spotColor;
        colourCursor = firstColour;
        focusRow = 0;
    }

    /**
     * Randomizes one page's setting: 1 picks a part that fits, 2 hangs it on a random body, 3 the
     * body sizes, 4 the body distances, 5 the colours.
     */
    void randomizePage(int pageNumber) {
        GameCanvas c = canvas;
        switch (pageNumber) {
            case 1:
                selectedPart = c.randomInt(12);
                for (int n = 0; n < 11 && !fits(selectedPart); n++) {
                    selectedPart = (selectedPart + 1) % 12;
                }
                break;

            case 2: {
                if (!fits(selectedPart)) {
                    break;
                }
                int bodies = grid[selectedPart][3];
                do {
                    selectedBody = c.randomInt(3);
                } while ((bodies & 1 << selectedBody) == 0);
                int slot = freeSlot(grid[selectedPart][0], sprite.bodies[selectedBody], c.randomInt(16), 1);
                if (slot >= 0) {
                    addNode(grid[selectedPart][0], sprite.bodies[selectedBody], slot);
                    sprite.flags |= grid[selectedPart][0];
                }
                break;
            }

            case 3:
                for (int k = 0; k < 3; k++) {
                    setFill(k, FILL_MIN + c.randomInt(FILL_MAX - FILL_MIN + 1));
                }
                break;

            case 4:
                for (int k = 0; k < 3; k += 2) {
                    sprite.bodies[k].distance = DISTANCE_MIN
                            + DISTANCE_STEP * c.randomInt((DISTANCE_MAX - DISTANCE_MIN) / DISTANCE_STEP + 1);
                }
                break;

            case 5:
                firstColour = c.randomInt(10);
                bodyColour = c.randomInt(10);
                spotColour = c.randomInt(10);
                colourCursor = firstColour;
                storeColours();
                break;

            default:
                break;
        }
    }

    /** The cell's look: 0 available, 2 fitted on the creature, anything else unavailable. */
    int cellState(int cell) {
        if ((sprite.flags & grid[cell][0]) != 0) {
            return 2;
        }
        return levelScore(cell) != 0 && fits(cell) ? 0 : 1;
    }

    /** How far the normal mode has got past the stage that unlocks part k (0: locked). */
    int levelScore(int k) {
        return Math.max(canvas.settings.progress - k, 0);
    }

    /**
     * Wrapped text in a box of w x h px that starts one title line below y, at the x of pos;
     * a text taller than the box scrolls up, pausing at both ends.
     */
    void drawTextAt(Graphics g, String s, int y, int h, int w, Point pos) {
        BitmapFont f = canvas.bodyFont;
        char[] text = f.wrapText(s, w);
        int x = (pos.x >> 8) + 10;
        int top = y + canvas.font.lineHeight;
        int range = f.measureHeight(text) - h;
        offset = 0;
        if (range > 0) {
            int t = (int) ((GameCanvas.baseTime - scrollStart) / 100) % (range + 20);
            offset = t < 10 ? 0 : Math.min(t - 10, range);
        }
        g.setClip(x, top, w, h);
        f.drawText(g, text, x, top - offset, 20);
    }

    /** Runs once per page change, before lastPage takes the new page. */
    void onPageChange() {
        panelPos.moveTo(0, page == 0 ? 160 : 0, 6);
        infoPos.moveTo(0, page == 1 ? 160 - canvas.footerImage.getHeight() - 61 : -62, 6);
        changingDistance = false;
        scrollStart = GameCanvas.baseTime;
        setKeys();
    }

    /** Leaving the editor keeps the edited creature as the saved code. */
    void onModeChange(int newMode) {
        canvas.settings.lastCode = canvas.encodePassword(sprite);
        canvas.settings.saveGame();
    }

    /** Pausing the editor keeps the edited creature as the saved code (saved if the game quits). */
    void leave(int oldState) {
        if (oldState == 6) {
            canvas.settings.lastCode = canvas.encodePassword(sprite);
        }
    }

    /** The editor state starts on the parts page. */
    void enter(int newState) {
        if (newState == 6) {
            if (page == 0) {
                page = 1;
            }
            setKeys();
        }
    }

    /** Draws the edited creature over the panels. */
    void drawBack(Graphics g) {
        sprite.draw(g, canvas.camera);
    }

    /** state 6: the keys of the open page, or of the help dialog. */
    void handleGameKeys(int keys, int dirX) {
        if (dialogOpen) {
            MenuPanel p = textPanel;
            if ((keys & (SELECT | CLEAR | SOFT_LEFT | SOFT_RIGHT | STAR)) != 0) {
                showDialog(false);
            } else if ((keys & UP) != 0 && p.scrollTop > 0) {
                p.scrollTop--;
            } else if ((keys & DOWN) != 0 && p.scrollTop < p.maxScroll) {
                p.scrollTop++;
            }
            return;
        }
        if ((keys & STAR) != 0) {
            showDialog(true);
            return;
        }
        switch (page) {
            case 1:
                partKeys(keys);
                break;
            case 2:
                placeKeys(keys);
                break;
            case 3:
                sizeKeys(keys);
                break;
            case 4:
                distanceKeys(keys);
                break;
            case 5:
                colourKeys(keys);
                break;
            default:
                break;
        }
    }

    /** Page 1: move over the grid; fire picks a part, clear removes a fitted one or goes back. */
    private void partKeys(int keys) {
        if ((keys & UP) != 0) {
            selectedRow = (selectedRow + 2) % 3;
        } else if ((keys & DOWN) != 0) {
            selectedRow = (selectedRow + 1) % 3;
        } else if ((keys & LEFT) != 0) {
            selectedCol = (selectedCol + 3) % 4;
        } else if ((keys & RIGHT) != 0) {
            selectedCol = (selectedCol + 1) % 4;
        } else if ((keys & SELECT) != 0) {
            if (cellState(selectedPart) != 1) {
                startPlacing();
            }
            return;
        } else if ((keys & CLEAR) != 0 && cellState(selectedPart) == 2) {
            removeKind(grid[selectedPart][0]);
            return;
        } else {
            pageKeys(keys, 3);
            return;
        }
        selectedPart = selectedCol * 3 + selectedRow;
        scrollStart = GameCanvas.baseTime;
    }

    /** Page 2: up/down pick the body, left/right the place around it; fire keeps the part. */
    private void placeKeys(int keys) {
        Node node = (Node) sprite.nodes.elementAt(selection);
        int kind = grid[selectedPart][0];
        if ((keys & (UP | DOWN)) != 0) {
            int step = (keys & UP) != 0 ? 2 : 1;
            int k = selectedBody;
            do {
                k = (k + step) % 3;
            } while ((grid[selectedPart][3] & 1 << k) == 0);
            int slot = freeSlot(kind, sprite.bodies[k], node.slot >> 4, 1);
            if (k != selectedBody && slot >= 0) {
                selectedBody = k;
                node.parent = sprite.bodies[k];
                node.slot = slot << 4;
                refreshCreature();
            }
        } else if ((keys & (LEFT | RIGHT)) != 0) {
            int step = (keys & LEFT) != 0 ? 15 : 1;
            int slot = freeSlot(kind, node.parent, (node.slot >> 4) + step, step);
            if (slot >= 0) {
                node.slot = slot << 4;
                refreshCreature();
            }
        } else if ((keys & (SELECT | SOFT_LEFT)) != 0) {
            selection = -1;
            page = 1;
        } else if ((keys & (CLEAR | SOFT_RIGHT)) != 0) {
            sprite.nodes.removeElementAt(selection);
            selection = -1;
            updateFlags();
            refreshCreature();
            page = 1;
        }
    }

    /** Page 3: up/down pick the body, left/right change its size. */
    private void sizeKeys(int keys) {
        if ((keys & UP) != 0) {
            selectedBody = (selectedBody + 2) % 3;
        } else if ((keys & DOWN) != 0) {
            selectedBody = (selectedBody + 1) % 3;
        } else if ((keys & LEFT) != 0) {
            if (fill[selectedBody] > FILL_MIN) {
                setFill(selectedBody, fill[selectedBody] - 1);
                refreshCreature();
            }
        } else if ((keys & RIGHT) != 0) {
            if (fill[selectedBody] < FILL_MAX) {
                setFill(selectedBody, fill[selectedBody] + 1);
                refreshCreature();
            }
        } else {
            pageKeys(keys, 4);
        }
    }

    /**
     * Page 4: pick a body; fire on an outer body starts changing its distance from the centre
     * body with up/down, and fire again ends it.
     */
    private void distanceKeys(int keys) {
        if (changingDistance) {
            Node body = sprite.bodies[selectedBody];
            if ((keys & UP) != 0) {
                body.distance = Math.min(body.distance + DISTANCE_STEP, DISTANCE_MAX);
                refreshCreature();
            } else if ((keys & DOWN) != 0) {
                body.distance = Math.max(body.distance - DISTANCE_STEP, DISTANCE_MIN);
                refreshCreature();
            } else if ((keys & (SELECT | CLEAR | SOFT_RIGHT)) != 0) {
                changingDistance = false;
            }
            return;
        }
        if ((keys & (UP | LEFT)) != 0) {
            selectedBody = (selectedBody + 2) % 3;
        } else if ((keys & (DOWN | RIGHT)) != 0) {
            selectedBody = (selectedBody + 1) % 3;
        } else if ((keys & SELECT) != 0) {
            changingDistance = selectedBody != 1;
        } else {
            pageKeys(keys, 5);
        }
    }

    /** Page 5: up/down pick the row, left/right the colour, fire gives the row that colour. */
    private void colourKeys(int keys) {
        if ((keys & (UP | DOWN)) != 0) {
            focusRow = (focusRow + ((keys & UP) != 0 ? 2 : 1)) % 3;
            colourCursor = focusRow == 0 ? firstColour : focusRow == 1 ? bodyColour : spotColour;
        } else if ((keys & LEFT) != 0) {
            colourCursor = (colourCursor + 9) % 10;
        } else if ((keys & RIGHT) != 0) {
            colourCursor = (colourCursor + 1) % 10;
        } else if ((keys & SELECT) != 0) {
            // the actors of the old colour slot go first
            canvas.handleEvent(sprite, 3, 0);
            if (focusRow == 0) {
                firstColour = colourCursor;
            } else if (focusRow == 1) {
                bodyColour = colourCursor;
            } else {
                spotColour = colourCursor;
            }
            storeColours();
            refreshCreature();
        } else {
            pageKeys(keys, 1);
        }
    }

    /** Keys every page shares: left soft key to the next page, right soft key or clear pause. */
    private void pageKeys(int keys, int next) {
        if ((keys & SOFT_LEFT) != 0) {
            page = next;
        } else if ((keys & (SOFT_RIGHT | CLEAR)) != 0) {
            canvas.enterPause();
        }
    }

    /** Hangs the selected part on an allowed body and opens the placing page. */
    private void startPlacing() {
        int kind = grid[selectedPart][0];
        for (int n = 0; n < 3; n++) {
            int k = (selectedBody + n) % 3;
            int slot = freeSlot(kind, sprite.bodies[k], 0, 1);
            if ((grid[selectedPart][3] & 1 << k) != 0 && slot >= 0) {
                selectedBody = k;
                selection = sprite.nodes.size();
                addNode(kind, sprite.bodies[k], slot);
                sprite.flags |= kind;
                refreshCreature();
                page = 2;
                return;
            }
        }
    }

    /** Takes every part of the kind off the creature. */
    private void removeKind(int kind) {
        for (int n = sprite.nodes.size() - 1; n >= 3; n--) {
            if (((Node) sprite.nodes.elementAt(n)).kind == kind) {
                sprite.nodes.removeElementAt(n);
            }
        }
        updateFlags();
        refreshCreature();
    }

    /** Adds a part node of the kind at place slot (0..15) of body. */
    private void addNode(int kind, Node body, int slot) {
        Node node = new Node();
        node.kind = kind;
        node.slot = slot << 4;
        node.parent = body;
        sprite.nodes.addElement(node);
    }

    /**
     * The first place from start on (going round by step, 1 or 15) where body has no part of
     * the kind yet, other than the part being placed; -1 when all 16 are taken.
     */
    private int freeSlot(int kind, Node body, int start, int step) {
        for (int n = 0; n < 16; n++) {
            int slot = (start + n * step) & 15;
            boolean taken = false;
            for (int i = 3; i < sprite.nodes.size(); i++) {
                Node node = (Node) sprite.nodes.elementAt(i);
                if (i != selection && node.kind == kind && node.parent == body && node.slot >> 4 == slot) {
                    taken = true;
                }
            }
            if (!taken) {
                return slot;
            }
        }
        return -1;
    }

    /** True when fitting part k keeps the tier sum of the four groups within the budget. */
    private boolean fits(int k) {
        int sum = 0;
        for (int group = 0; group < 4; group++) {
            int bits = sprite.flags >> group * 3 & 7;
            int tier = bits >= 4 ? 3 : bits >= 2 ? 2 : bits;
            if (group == grid[k][1] && grid[k][2] > tier) {
                tier = grid[k][2];
            }
            sum += tier;
        }
        return sum <= TIER_BUDGET;
    }

    /** The part bits of the flags become the kinds of the creature's part nodes. */
    private void updateFlags() {
        int kinds = 0;
        for (int n = 3; n < sprite.nodes.size(); n++) {
            kinds |= ((Node) sprite.nodes.elementAt(n)).kind;
        }
        sprite.flags = sprite.flags & ~0xfff | kinds;
    }

    /** Body k gets size f (length 5 * f). */
    private void setFill(int k, int f) {
        fill[k] = f;
        sprite.bodies[k].length = f * 5;
        track.bodies[k].length = f * 5;
    }

    /** The three colour rows are the creature's colour choices (the middle one its slot). */
    private void storeColours() {
        sprite.effects = firstColour;
        sprite.slot = bodyColour;
        sprite.spotColor = spotColour;
    }

    /** The creature takes its changed parts, sizes and colours. */
    private void refreshCreature() {
        canvas.handleEvent(sprite, 3, 0);
        canvas.handleEvent(sprite, 1, 0);
        sprite.refresh();
        track.layout();
    }

    /** Opens or closes the help dialog; it slides in from the right. */
    private void showDialog(boolean open) {
        dialogOpen = open;
        if (open) {
            // the dialog draws the lines as they are, so they are broken to its width here
            dialogText = new String(canvas.bodyFont.wrapText(canvas.strings[HELP_TEXT], 100));
            textPanel = new MenuPanel(canvas, (short) 0, (short) HELP_TEXT, (short) 6, (short) 4, 3);
            dialogPos.moveTo(0, 0, 6);
        } else {
            dialogPos.moveTo(109, 0, 6);
        }
        setKeys();
    }

    /** Soft keys: next and pause on a page, keep and back while placing, back in the dialog. */
    private void setKeys() {
        short left = 5;
        short right = 1;
        if (dialogOpen) {
            left = 6;
            right = 4;
        } else if (page == 2) {
            left = 3;
            right = 4;
        }
        canvas.screenManager.panel = new MenuPanel(canvas, left, right);
    }

    /**
     * The edited creature's three bodies as a diagram around the creature: the centre body on it,
     * the outer ones at their distance and place from the heading.
     */
    static final class Track {

        /** The bodies in display order: base nodes 1, 0 and 2 of the creature. */
        Body[] bodies = {new Body(), new Body(), new Body()};

        /** Where update() puts the creature in the world (8.8). */
        Point position = new Point(0, 0);

        /**
         * Direction (0..255) of the first outer body from the centre one. The creature faces a
         * quarter turn back from it, so each outer body lies at its place from the facing.
         */
        int angle;

        /** Outer body distance in px at the code's distance 100. */
        int size;

        /** The creature whose bodies these are. */
        Sprite sprite;

        /** Puts the creature at position, standing at full size, and lays its bodies out. */
        void update() {
            sprite.pos.x = position.x;
            sprite.pos.y = position.y;
            sprite.angle = sprite.lastAngle = angle - 64 & 0xff;
            sprite.speed = 2;
            sprite.scale = 256;
            layout();
        }

        /** Lays the bodies out around the creature from its base nodes. */
        void layout() {
            for (int k = 0; k < 3; k++) {
                Node node = sprite.bodies[k];
                Body body = bodies[k];
                int d = k == 1 ? 0 : node.distance * size / 100;
                int a = angle - 64 + node.slot & 0xff;
                body.length = node.length;
                body.dx = d * GameCanvas.cosOf(a);
                body.dy = d * GameCanvas.sinOf(a);
            }
        }

        /** Screen positions of the bodies for the camera, following the creature. */
        void update(Point camera) {
            for (int k = 0; k < 3; k++) {
                bodies[k].sx = sprite.pos.x + bodies[k].dx - camera.x >> 8;
                bodies[k].sy = sprite.pos.y + bodies[k].dy - camera.y >> 8;
            }
        }
    }

    /** One body of the track: its length, place from the creature (8.8) and screen position. */
    static final class Body {
        int length;
        int dx;
        int dy;
        int sx;
        int sy;
    }
}
