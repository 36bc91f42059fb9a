import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: game state, input handling and sprite management.
final class GameCanvas extends BaseCanvas implements EventListener, Runnable {

    private static int[] valueTable;

    // Reference to the main MIDlet instance.
    Spore spore;
    Display midp;
    Settings settings;

    String statusText;

    private InputStream inputStream;

    // Current loading phase.
    private int phase;

    Level animator;

    String title;

    // Main list of active sprites.
    Vector sprites;

    private Vector pending;

    Vector effects;

    Vector events;

    // Random number generator.
    private Random random;

    BitmapFont cursorA;
    BitmapFont buttonLabel;
    BitmapFont cursorC;
    BitmapFont cursorD;
    BitmapFont cursorE;

    ScreenManager screenManager;

    boolean hidden;

    boolean dirty;

    Hud hud;

    AudioPlayer audio;

    private int lastState;

    int phase2;

    // Phase to return to when leaving the pause screen.
    int pendingState;

    int cursor;

    int mode2;

    int credits;
    int countA;
    int timer;

    int combo;

    int animTick;

    int animFrame;

    Sprite2[] headSprites = new Sprite2[3];
    Sprite2[] alarms = new Sprite2[3];

    Sprite2[] armSprites = new Sprite2[3];
    Sprite2[] legSprites = new Sprite2[3];

    Sprite2[] bulletSprites = new Sprite2[3];

    private Sprite2[] faceSprites = new Sprite2[3];
    Sprite2[] handSprites = new Sprite2[3];

    Sprite2[] footSprites = new Sprite2[3];
    private Image[] glyphImages = new Image[122];

    Image[] iconImages = new Image[3];
    Image bannerImage;
    Image frameImage;
    Image shadowImage;
    Image spriteSheet;
    boolean isLoaded;

    boolean isOver;
    Sprite2 bgSprite;

    Sprite2 selectedSprite;

    Sprite2 hoverSprite;
    Animation[] buttons = new Animation[7];

    Actor titleLogo;

    Actor[] digitSprites = new Actor[3];
    Actor coinSprite;
    Actor markerB;
    static long baseTime;
    long playTime;
    int animFrame2Unused;
    int[] tileSpeeds;
    int[] tileTimers;
    int[] tileOffsets;
    int[] tileLayout;
    Point camera; // Camera viewport position.
    Sprite player; // Player character sprite.
    Sprite activeSprite; // Current sprite being controlled/focused.
    Vector menuEntries; // Scoreboard: password strings.
    Vector menuHistory; // Scoreboard: values stored with each password.

    private int introTimer;

    Point cameraTarget;

    // Default password string used at the start of the game.
    String defaultCode;
    boolean awaitingName;

    private int spawnCount;

    private int delay; // Starting item index for scoreboard paging.

    private int pageCount; // Total number of pages for scoreboard.

    /**
     * The unsigned shift clears the sign bit, so the result is 0..bound-1 for a positive bound. A
     * zero bound returns 0 instead of throwing on the modulo.
     */
    final int randomInt(int bound) {
        return ((bound != 0)
                ? ((random.nextInt() >>> 1) % bound)
                : 0);
    }

    // Wraps the sprite at the level edges, updates its on-screen flag and moves it
    // to a new off-screen spot near the focused sprite when it is far away.
    final void moveEntity(Sprite ls) {
        // Wrapping applies only in mode 1, and types 19, 38 and 41 are exempt. A wall flag on the
        // crossed side leaves the position out of range.
        if (mode2 == 1 && ls.type != 19 && ls.type != 38 && ls.type != 41) {
            if (ls.position.x < 0) {
                // Check left boundary
                if (!Sprite.hasLeftWall(ls.flags)) {
                    ls.position.x = 0x8000; // Wrap to right side if no wall
                }
            } else if (ls.position.x > 0x8000) {
                // Check right boundary
                if (!Sprite.hasRightWall(ls.flags)) {
                    ls.position.x = 0; // Wrap to left side if no wall
                }
            }

            if (ls.position.y < 0) {
                // Check top boundary
                if (!Sprite.hasTopWall(ls.flags)) {
                    ls.position.y = 0x9000; // Wrap to bottom if no wall above
                }
            } else if (ls.position.y > 0x9000) {
                // Check bottom boundary
                if (!Sprite.hasBottomWall(ls.flags)) {
                    ls.position.y = 0; // Wrap to top if no wall below
                }
            }
        }

        int width;
        int height;
        // Type 35 always uses a 110-pixel square, ignoring shape, box and size.
        if (ls.type == 0x23) {
            width = height = 0x6e;
        } else {
            if (ls.shape != null) {
                width = ls.shape.width;
                height = ls.shape.height;
            } else {
                if (ls.box != null) {
                    width = ls.box.width;
                    height = ls.box.height;
                } else {
                    width = height = ls.size;
                }
            }
        }

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        if (ls.state == 1 || ls.state == 0xc || ls.state == 8) {
            // In these states the trail must be non-null and non-empty. The sprite stays visible
            // while its last trail point is on screen, even if its head has left.
            int tailX = (ls.trail[ls.trail.length - 1].x - camera.x) >> 8;
            int tailY = (ls.trail[ls.trail.length - 1].y - camera.y) >> 8;
            if (tailY + halfHeight > 0 && tailY - halfHeight < 0xa0 && tailX + halfWidth > 0 && tailX - halfWidth < 128) {
                ls.onScreen = true;
                return;
            }
        }

        int screenX = (ls.position.x - camera.x) >> 8;
        int screenY = (ls.position.y - camera.y) >> 8;
        // Positions are fixed point with 8 fraction bits, and the screen is 128x160 pixels. The
        // box is widened to 1.5 times the half size, so a sprite counts as on screen a little
        // before it enters. A 40-pixel-wide sprite has halfWidth 20 and a margin of 30.
        if (screenY + (halfHeight + (halfHeight >> 1)) > 0 && screenY - (halfHeight + (halfHeight >> 1)) < 0xa0
                && screenX + (halfWidth + (halfWidth >> 1)) > 0 && screenX - (halfWidth + (halfWidth >> 1)) < 128) {
            ls.onScreen = true;
        } else {
            // These states are hidden rather than moved. The early return skips the type-27 check
            // at the end.
            if (ls.state == 9 || ls.state == 0x13 || ls.state == 0x16) {
                ls.hidden = true;
                return;
            }

            // Returning here leaves onScreen at its previous value for an owned state-18 sprite.
            if (ls.state == 0x12 && ls.owner != null) {
                return;
            }

            ls.onScreen = false;
            int collisionRadiusX = 128;
            int collisionRadiusY = 160;
            // activeSprite must be non-null here. Sprites far off screen are placed again around
            // it.
            Point focus = activeSprite.position;

            if (ls.position.x <= focus.x + (128 << 8) && ls.position.x >= focus.x - (128 << 8)
                    && ls.position.y <= focus.y + (160 << 8)
                    && ls.position.y >= focus.y - (160 << 8)) {
                // Entity already near the focused sprite: no need to respawn
            } else {
                int attempts = 10;

                do {
                    // Place the entity at a random location around the focused sprite.
                    int offsetX = randomInt(collisionRadiusX << 1) - collisionRadiusX << 8; // Random X offset
                    int offsetY = randomInt(collisionRadiusY << 1) - collisionRadiusY << 8; // Random Y offset

                    ls.position.x = focus.x + offsetX; // Set entity's map X position
                    ls.position.y = focus.y + offsetY; // Set entity's map Y position

                    int newScreenX = (ls.position.x - camera.x) >> 8; // New entity screen offset X
                    int newScreenY = (ls.position.y - camera.y) >> 8; // New entity screen offset Y

                    // Retry while the new position is on screen
                    ls.onScreen = newScreenY + halfHeight > 0 && newScreenY - halfHeight < 0xa0
                            && newScreenX + halfWidth > 0 && newScreenX - halfWidth < 128;
                    attempts--;

                    // If the area is still on-screen after 10 attempts, increase the spawn radius.
                    if (ls.onScreen && attempts == 0) {
                        attempts = 10;
                        collisionRadiusX += collisionRadiusX >> 2; // Increase X radius by 25%
                        collisionRadiusY += collisionRadiusY >> 2; // Increase Y radius by 25%
                    }
                } while (ls.onScreen);

                // Reset the entity's saved trail (tail) positions to its new location.
                if (ls.trail != null) {
                    // The trail is moved too, so the trail test above does not use the old
                    // location.
                    for (int index = 0; index < ls.trail.length; index++) {
                        ls.trail[index].x = ls.position.x; // Reset trail X
                        ls.trail[index].y = ls.position.y; // Reset trail Y
                    }
                }
            }
        }

        // Keep type-27 sprites on screen while their linked sprite is on screen.
        if (ls.type == 0x1b && !ls.onScreen && ls.life > 0 && ls.panel != null && ls.panel.onScreen) {
            ls.onScreen = true;
        }
    }

    // Switches the game to the given mode and loads its screen.
    final void setMode(int trophyTier) {
        resetState();

        if (mode2 != trophyTier) {
            hud.onModeChange(trophyTier);

            // Clear the HUD overlay slots.
            for (int k = hud.first; k < hud.last; k++) {
                hud.overlay.slots[k] = null;
            }
            // A real mode change leaves hud.dirty true. Entering mode 4 from another mode
            // therefore always rebuilds the HUD below.
            hud.dirty = true;

            // Clear entities.
            sprites.removeAllElements();
            // With the sprite list just emptied, this always creates a fresh type-50 sprite at the
            // camera centre, offset 64 and 80 pixels.
            selectFocus();
        }

        // This compares against the old mode, so it must run before mode2 is assigned. The intro
        // timer starts only when entering mode 0 or 3 from a mode other than 0 or 3.
        if ((trophyTier == 0 || trophyTier == 3) && mode2 != 0 && mode2 != 3) {
            introTimer = 36;
        }

        mode2 = trophyTier;

        switch (mode2) {
            case 0:
                phase2 = 7;
                loadScreen(0x38);
                break;

            case 1:
                phase2 = 7;
                loadScreen(0x6b);
                screenManager.closeAll();
                break;

            case 2:
                loadScreen(0x11);
                break;

            case 3:
                phase2 = 6;
                loadScreen(0x1f);
                break;

            case 4:
                if (hud.dirty) {
                    // Rebuild the HUD from scratch.
                    hud = null;
                    hud = new Hud(this);
                    audio.stopAll();
                    audio.play(27, true);
                    hud.rebuild();
                }
                if (phase2 != 1) {
                    screenManager.closeAll();
                    screenManager.refresh();
                    screenManager.open(0);
                }
                break;

            default:
                break;
        }

        screenManager.refresh();
    }

    // Loads a level of the given kind.
    final void loadLevel(int sectorId) {
        hidden = false;
        hud.items.removeAllElements();

        effects.removeAllElements();
        sprites.removeAllElements();
        events.removeAllElements();

        activeSprite = null;
        // activeSprite is null until something sets it again, and the off-screen placement in
        // moveEntity needs a focus.
        handleEvent(player, 0, 0);

        switch (sectorId) {
            case 0:
                // With no progress, the starting password is loaded and slot 0 saved.
                if (settings.progress == 0) {
                    // No progress yet: load the starting password.
                    decodePassword(player, defaultCode);
                    settings.save(0);
                } else {
                    // Load the saved password state.
                    decodePassword(player, settings.lastCode);
                }
                tileLayout = settings.tilesNormal;
                break;

            case 1:
                tileLayout = settings.tilesBonus;

                if (settings.bonusProgress == 0) {
                    settings.save(1);
                }
                break;

            case 2:
                audio.stopAll();
                hud.rebuild();
                resetState();
                screenManager.closeAll();
                break;

            default:
                break;
        }

        // If loading gameplay, initialize platform arrays.
        if (sectorId == 0 || sectorId == 1) {
            // Timers and speeds start at zero, and offsets start as a copy of the layout.
            // tileLayout must be non-null for kinds 0 and 1.
            tileTimers = new int[tileLayout.length];
            tileSpeeds = new int[tileLayout.length];
            tileOffsets = new int[tileLayout.length];
            System.arraycopy(tileLayout, 0, tileOffsets, 0, tileLayout.length);
        }
    }

    // Runs the current loading phase.
    private void updatePhaseImpl() {
        switch (phase) {
            case 0:
                camera.x = 0;
                camera.y = 0;
                flush();

                sprites.removeAllElements();
                activeSprite = null;

                clearSprites();

                // The bound must match the length of glyphImages (122).
                for (int k = 0; k < 122; k++) {
                    glyphImages[k] = null;
                }
                flush();
                break;

            case 1:
                // If the HUD was removed, re-initialize it here.
                if (hud.dirty) {
                    hud = null;
                    // hud and animator end up referring to the same Level, so Level must be
                    // assignable to Hud.
                    hud = animator = new Level(this);
                }
                flush();
                break;

            case 2:
                Level j_hud = animator;

                j_hud.core.flush();
                j_hud.iconFont = loadImage(32);
                j_hud.core.flush();
                j_hud.dirty2 = loadImage(35);
                j_hud.core.flush();

                j_hud.core.flush();
                j_hud.wasPressed = loadImage(33);
                j_hud.core.flush();

                j_hud.pending = loadImage(26);
                j_hud.core.flush();
                j_hud.dirty3 = loadImage(45);
                j_hud.core.flush();

                j_hud.core.flush();
                j_hud.hudMarks = new Actor(53, 68);
                j_hud.core.flush();

                j_hud.footerImage = new Animation(29, 3);
                j_hud.core.flush();

                j_hud.core.flush();
                j_hud.backgroundImage = new Animation(25, 6);
                j_hud.core.flush();
                j_hud.cursorImage = new Animation(30, 6);
                j_hud.core.flush();

                j_hud.core.flush();
                j_hud.iconImages = new Actor(24, 76);
                j_hud.hudBars = new Actor(24, 76, j_hud.core.loadFrame(15));
                j_hud.glyphImages = new Actor(24, 76, j_hud.core.loadFrame(16));
                j_hud.core.flush();

                j_hud.hud = new Sprite2(50, 65, j_hud.core.loadFrame(24));
                j_hud.core.flush();
                break;

            case 3:
                Level j_map = animator;

                j_map.applyTo(player);
                flush();

                // The frame time is one fifth of each label's count, using integer division.
                j_map.frameTime[0] = j_map.animators.labels[0].count / 5;
                j_map.frameTime[1] = j_map.animators.labels[1].count / 5;
                j_map.frameTime[2] = j_map.animators.labels[2].count / 5;

                j_map.animators.position = new Point(64, 80);
                j_map.animators.flags = 192;
                j_map.animators.style = 192;
                j_map.animators.size = 45;

                j_map.animators.update();
                j_map.core.flush();

                // Set only when none of the 12 level scores is zero.
                j_map.allCollected = true;

                for (int k = 0; k < 12; k++) {
                    if (j_map.levelScore(k) == 0) {
                        j_map.allCollected = false;
                        break;
                    }
                }

                // Below 3, j is progress - 1; otherwise it is progress / 3 + 1. Progress 2 gives
                // 1, progress 7 gives 3, and progress 0 gives -1. A -1 always passes the length
                // test, so rank 0 is used unless unlocked.
                int j = (j_map.core.settings.progress / 3 == 0) ? j_map.core.settings.progress - 1 : j_map.core.settings.progress / 3 + 1;

                if (!j_map.core.settings.unlocked && j < j_map.exitButton.length) {
                    j_map.rankIndex = 0;
                } else {
                    j_map.rankIndex = j_map.core.settings.rank;
                }

                j_map.core.flush();

                j_map.selection = -1;
                j_map.offset = 0;

                // Set up the scroll offset tables on first use.
                if (j_map.scrollOffsets == null) {
                    j_map.scrollOffsets = new int[4];
                    j_map.xShiftTable = new int[4];

                    // Take a frameSize of 24 as an example. Step = 20 and firstShift = 13, which
                    // gives xShiftTable 13, 33, 53, 73. scrollOffsets is always 6, 34, 62, 90.
                    int x_pos_start = j_map.iconImages.frameSize - 4;
                    j_map.firstShift = 3 + (x_pos_start >> 1);

                    for (int k = 0; k < 4; k++) {
                        j_map.scrollOffsets[k] = 6 + k * 28;
                    }

                    for (int k = 0; k < 4; k++) {
                        j_map.xShiftTable[k] = j_map.firstShift + k * x_pos_start;
                    }
                }

                j_map.core.flush();

                // Three levels per row: selectedLevel 7 gives row 2, column 1.
                j_map.row = j_map.selectedLevel / 3;
                j_map.column = j_map.selectedLevel % 3;

                j_map.bonusPoint = new Point(0, 160);
                j_map.core.flush();
                j_map.charPos = new Point(0, -62);
                j_map.core.flush();
                j_map.cursorPoint = new Point(109, 0);

                j_map.core.flush();
                j_map.markerPoint = new Point(10, 103 + j_map.core.font.height);
                // The cursor point's fields are shifted down by 8 here, as fixed point.
                j_map.nearbyPoint = new Point((j_map.cursorPoint.x >> 8) + 17 + 2, (j_map.cursorPoint.y >> 8) + 20 + 1);

                flush();
                break;

            case 4:
                reset();
                break;

            default:
                break;
        }
    }

    // Pauses the game: stores the phase to return to, pauses sound and opens the pause screen.
    final void enterPause() {
        // Pausing happens only outside the listed phases and only when phase2 equals lastState.
        // Effects in state 2 are paused, and none is left active.
        if (phase2 != 4 && phase2 != 1 && phase2 != 0 && phase2 != 2 && phase2 != 3 && phase2 != 10 && phase2 != 13
                && phase2 != 12 && phase2 != 11 && phase2 == lastState) {
            pendingState = lastState;
            AudioPlayer sound = audio;
            if (sound.effects != null) {
                sound.pausePlayback();
                for (int i = 0; i < sound.effects.length; i++) {
                    if (sound.effects[i] != null && sound.effects[i].state == 2) {
                        sound.pool.pause(sound.effects[i]);
                    }
                }
                sound.activeIndex = -1;
                sound.pool.active = false;
            }
            if (phase2 != 13) {
                isLoaded = true;
                screenManager.open(5);
            }
        }
    }

    // Leaves the pause screen and resumes sound.
    final void exitPause() {
        // A pause taken from phase 4 resumes into phase 5, not back into 4.
        if (pendingState == 4) {
            phase2 = 5;
        } else {
            phase2 = pendingState;
        }

        // This is cleared before the audio check, which is skipped while sound.game.isLoaded is
        // set. Mode 3 resumes no audio at all.
        isLoaded = false;
        if (mode2 != 3) {
            AudioPlayer sound = audio;
            // If audio is enabled and effects exist.
            if (sound.effects != null && !sound.game.isLoaded && sound.game.settings.enabled) {
                for (int i = 0; i < sound.effects.length; i++) {
                    if (sound.effects[i] != null) {
                        // Restore each effect and resume those in state 1.
                        sound.pool.setVolume(sound.effects[i].source, 100);

                        if (sound.effects[i].state == 1) {
                            sound.pool.resume(sound.effects[i]);
                            sound.activeIndex = i;
                        }
                    }
                }
            }
        }
    }

    // Renders the sprite decoded from the given password into a 40x26 image.
    final Image renderIcon(String s) {
        Sprite s_tile = new Sprite(this, 36, 0, 0);

        decodePassword(s_tile, s);

        Image image = Image.createImage(40, 26);
        Graphics g = image.getGraphics();

        g.setColor(0);
        g.fillRect(0, 0, 40, 26);

        // Half of the 40x26 size, so the sprite's origin lands at the image centre.
        Point l_rect = new Point(-20, -13);

        s_tile.flags = 0;

        s_tile.draw(g, l_rect);

        // Called after drawing; the returned image keeps what was drawn.
        handleEvent(s_tile, 3, 0);

        return image;
    }

    final void resumeGameNow() {
        audio.stopAll();
        spore.quit();
    }

    // Handles the pressed keys for the current phase, then clears them.
    private void handleInputImpl() {
        switch (phase2) {

            case 3:
                if ((pressedKeys & 0x20) != 0) {
                    screenManager.open(0);
                }
                break;

            case 4:
                if (pressedKeys != 0) {
                    hud.handleMenuKeys(pressedKeys, screenManager.panel.type);
                }

                if (screenManager.panel.type == 19) {
                    // Count keys pressed in the expected sequence.
                    if (spawnCount < 6 && (pressedKeys & UPLIST[spawnCount]) != 0) {
                        spawnCount++;
                    }
                    break;
                }
                if (spawnCount == 6) {
                    if (awaitingName && pressedKeys != 0 && mode2 == 4) {
                        // 50 marks that no value was chosen. 0x80000 picks 0, and 0x80 picks 36
                        // only while isOver is false.
                        int cur_offer = 50;

                        if ((pressedKeys & 0x80000) != 0) {
                            cur_offer = 0;
                        } else if ((pressedKeys & 0x80) != 0 && !isOver) {
                            cur_offer = 36;
                        }

                        // Only when a value was chosen and the board is not full.
                        if (cur_offer != 50 && menuEntries.size() < 15) {

                            String s;
                            // Generate random passwords until one is not yet listed.
                            do {
                                animator = new Level(this);

                                Sprite l_prev = new Sprite(this, 0, 0, 0);
                                for (int i = 0; i < 5; i++) {
                                    animator.applyTo(l_prev);
                                    animator.randomizePart(1);
                                    animator.randomizePart(2);
                                }
                                animator.randomizePart(4);
                                animator.randomizePart(3);
                                animator.randomizePart(5);
                                animator = null;

                                // Assigning a new Level here and then null leaves animator null
                                // after a password is added. The phase-2 and phase-3 setup both
                                // read animator.
                                s = encodePassword(l_prev);
                            } while (menuEntries.contains(s));

                            // menuEntries and menuHistory are appended together, so equal indexes
                            // pair a password with its value.
                            menuEntries.addElement(s);
                            menuHistory.addElement(new Integer(cur_offer));
                            settings.saveScores();
                        }

                        awaitingName = false;
                        break;
                    }
                    if ((pressedKeys & 0x100000) != 0 && mode2 == 4) {
                        awaitingName = true;
                    }
                }
                break;

            case 5:
                hud.handleGameKeys(pressedKeys, pressedDirX);

                if (spawnCount == 6) {
                    if (awaitingName && mode2 == 0 && pressedKeys != 0) {
                        if ((pressedKeys & 0x40000) != 0) {
                            hidden = true;
                            phase2 = 10;
                        }
                        awaitingName = false;
                    } else if ((pressedKeys & 0x100000) != 0) {
                        awaitingName = true;
                    }
                }

                if ((pressedKeys & 0x40) != 0 || (pressedKeys & 0x40000) != 0) {
                    enterPause();
                }
                break;

            case 6:
                hud.handleGameKeys(pressedKeys, pressedDirX);
                break;

            case 7:
                if ((pressedKeys & 0x1020) != 0) {
                    // The camera target moves to x = 256 pixels in fixed point, and its motion is
                    // reset from baseTime.
                    cameraTarget.x = 256 << 8;
                    cameraTarget.setMotion(0, 0, 0L, baseTime);

                    timer = -1;

                    // hud.confirm() runs only when settings.unlocked is false, because && stops
                    // early. Its side effects happen only then.
                    if (!settings.unlocked && !hud.confirm()) {
                        phase2 = 8;
                    } else {
                        phase2 = 9;
                    }
                } else if ((pressedKeys & 0x40) != 0 || (pressedKeys & 0x40000) != 0) {
                    enterPause();
                } else if (spawnCount == 6 && (pressedKeys & 0x10) != 0) {
                    hidden = true;
                    phase2 = 10;
                }
                break;

            case 8:
                if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x1020) != 0) {
                    screenManager.panel = new MenuPanel(this, (short) 5, (short) 4);
                    if (hud.confirm()) {
                        activeSprite = player;
                        phase2 = 9;
                    }
                } else if ((pressedKeys & 0x40000) == 0 && (pressedKeys & 0x40) == 0 || mode2 == 1) {
                    if (mode2 == 1 && (pressedKeys & 0x40) != 0) {
                        activeSprite = player;
                        phase2 = 9;
                    }
                } else if (timer > 0) {
                    hud.cancel();

                    if (timer == 0) {
                        screenManager.panel = new MenuPanel(this, (short) 5, (short) 2);
                    }
                } else {
                    activeSprite = player;
                    phase2 = 9;
                }
                break;

            case 10:
                if ((pressedKeys & 0x40) != 0 && mode2 != 2) {
                    playTime = 0L;
                    audio.play(24);
                }
                break;

            case 12:
                if ((pressedKeys & 0x1020) != 0) {
                    hud.confirm();
                    resetSpeedState();
                } else if ((pressedKeys & 0x40) != 0) {
                    hud.cancel();
                    resetSpeedState();
                }

                // Paging only applies with more than one page. delay stays within 0..pageCount-1.
                if (pageCount > 1) {
                    if ((pressedKeys & 0x202) != 0) {
                        delay--;
                        if (delay < 0) {
                            delay = 0;
                        }
                    } else if ((pressedKeys & 0x8004) != 0) {
                        delay++;
                        if (delay == pageCount) {
                            delay = pageCount - 1;
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Every case ends with break, so keys are always cleared, including after early exits.
        pressedKeys = 0;
    }

    // Releases all active sprite resources.
    final void clearSprites() {
        for (int i = 0; i < 3; i++) {
            headSprites[i] = null;
            bulletSprites[i] = null;
            alarms[i] = null;
            armSprites[i] = null;
            legSprites[i] = null;
            faceSprites[i] = null;
            digitSprites[i] = null;
            handSprites[i] = null;
            footSprites[i] = null;
            iconImages[i] = null;
            flush();
        }

        selectedSprite = null;
        bgSprite = null;
        bannerImage = null;
        frameImage = null;
        shadowImage = null;
        hoverSprite = null;
        spriteSheet = null;
        coinSprite = null;
        markerB = null;
        titleLogo = null;
        flush();

        // In mode 1 the button animations are kept.
        if (mode2 != 1) {
            for (int i = 0; i < 7; i++) {
                buttons[i] = null;
            }
        }
        flush();
    }

    // Hides up to the given number of off-screen sprites in state 1.
    final void flagEntitiesForRemoval(int l_hide) {
        int l_hidden = sprites.size();
        int l = 0;

        Sprite ls_entity = null;

        for (int i = 0; i < l_hidden; i++) {
            // At most l_hide sprites are hidden, in vector order. Zero or a negative count hides
            // none. Sprites with statusBit 0x1000 are always skipped.
            if (l >= l_hide) {
                break;
            }

            ls_entity = (Sprite) sprites.elementAt(i);

            if (ls_entity.state == 1 && !ls_entity.onScreen && !ls_entity.hidden) {
                if (!((ls_entity.statusBits & 0x1000) != 0)) {
                    ls_entity.hidden = true;
                    l++;
                }
            }
        }
    }

    // Picks a random sprite to focus, or creates one near the camera when there are none.
    final void selectFocus() {
        if (sprites.isEmpty()) {
            activeSprite = new Sprite(this, 50, (camera.x >> 8) + 64, (camera.y >> 8) + 80);
        } else {
            // With one sprite the bound is 0 and randomInt returns 0, so the only element is
            // picked.
            activeSprite = (Sprite) sprites.elementAt(randomInt(sprites.size() - 1));
        }
    }

    // Focuses the first sprite of the given type found in the sprites vector.
    final void focusEntityByType(int j_he) {
        // activeSprite must be non-null. If no sprite has the type, the focus stays unchanged.
        if (activeSprite.type != j_he) {
            for (int j = 0; j < sprites.size(); j++) {
                Sprite ls_entity = (Sprite) sprites.elementAt(j);

                if (ls_entity.type == j_he) {
                    activeSprite = ls_entity;
                    break;
                }
            }
        }
    }
}
