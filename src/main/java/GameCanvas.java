/*
 * Runs the whole game on one thread. run() first works through a stepped loader while state is 0,
 * reading language strings, data tables and images from resources and moving a progress bar. After
 * that it ticks the current state about every 100 ms. Each tick asks drawLayers for a set of layer
 * bits, updates the world through updateFrame, moveEntity and the pairwise contact rules, and
 * passes keys collected by the key callbacks to handleInputImpl. state, lastState and pendingState
 * are shared by the loader, the pause code and the input code, and each beginLoad must be followed
 * by a finishLoad. Creatures are stored as 60-character codes, which encodePassword and
 * decodePassword convert to and from 300 checksummed bits.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: loading, the game states, drawing, input and the creature codes, run on its own thread.
 */
final class GameCanvas extends BaseCanvas implements EventListener, Runnable {

   /**
    * Built on the first createPaletteImage call and kept for every later call. Entry i is the
    * CRC-32 remainder of byte i, so each image byte costs one table lookup.
    */
   private static int[] crcTable;
   Spore spore;
   Display display;
   Graphics graphics;
   /**
    * Set while paint is inside drawLayers. While it is set, run skips its own repaint request for
    * that tick.
    */
   private boolean repaintDisabled;
   Settings settings;
   String appLanguage;
   String forcedLocale;
   /**
    * Stays open between loadLanguage calls while a load is partial, so the next call reads on from
    * langIndex instead of reopening the file. closeLangStream drops it together with langData.
    */
   private InputStream langStream;
   private DataInputStream langData;
   /**
    * beginLoad sets this to -1 for any nonzero target, and run adds one before each loader pass,
    * so steps run as 0, 1, 2 and so on. beginLoad(0) leaves it as it was.
    */
   private int loadStep;
   /**
    * Filled in file order by loadLanguage, so an entry's index is its text id. Entries not yet
    * read stay null, which drawLayers checks before drawing the loading label.
    */
   String[] strings = new String[198];
   String message;
   /**
    * Order matters here. updateFrame tests each pair once, with the later sprite as the partner.
    * drawWorld draws from the last element to the first, so earlier sprites end up on top.
    */
   Vector sprites;
   /**
    * Sprites whose part bits have been turned into actors. handleEvent uses it to keep a slot's
    * actors while another sprite of that slot still needs them.
    */
   private Vector activatedSprites;
   /**
    * Each element is the Object[4] that addMessage builds: an Integer kind, the text, a Point in
    * 8.8 world coordinates and the font. drawLayers drops an entry once its Point reports state 1.
    */
   Vector popups;
   /**
    * Points in 8.8 world coordinates. Each consecutive pair is joined by a zigzag while
    * lightningUntil is ahead of currentTime, and drawWorld empties the list once that time has
    * passed.
    */
   Vector lightningPoints;
   private Random random;
   BitmapFont font;
   BitmapFont highlightFont;
   BitmapFont bodyFont;
   BitmapFont menuHighlightFont;
   BitmapFont fontSmall;
   BitmapFont buttonLabel;
   BitmapFont cursorC;
   BitmapFont cursorE;
   BitmapFont bodyHighlightFont;
   ScreenManager screenManager;
   boolean isRunning;
   boolean hasMessage;
   boolean roundOver;
   boolean dirty;
   boolean wapMode;
   boolean dirty2;
   long lastDecayTime;
   int nearbyCount;
   private boolean keysHeld;
   boolean chainAttack;
   boolean canRetreat;
   Hud hud;
   AudioPlayer audio;
   /**
    * The state seen on the previous pass of run. When it differs from state, run spends one pass
    * on the change, and input is handled only while the two agree.
    */
   private int lastState;
   int state;
   /**
    * The state that finishLoad restores after a load and exitPause restores after a pause. run
    * sets it to -1 on entering most states.
    */
   int pendingState;
   int statsPage;
   int frame;
   int frameCount;
   int mode;
   int cursor;
   int growth;
   int stageIndex;
   int stageGroup;
   int killCount;
   int playerIndex;
   int comboCount;
   int bestCombo;
   int health;
   int textPage;
   int combo;
   int animTick;
   int newScoreRow;
   private int loadTarget;
   int animFrame;
   /**
    * drawLayers draws only when this already holds bits; otherwise it stores the requested bits
    * here. So a tick's call stores its bits, and the following paint draws them and clears this
    * back to 0.
    */
   private int dirtyMask;
   Sprite2[] headSprites = new Sprite2[3];
   Sprite2[] alarms = new Sprite2[3];
   Sprite2[] armSprites = new Sprite2[3];
   Sprite2[] legSprites = new Sprite2[3];
   Sprite2[] bulletSprites = new Sprite2[3];
   private Sprite2[] faceSprites = new Sprite2[3];
   Sprite2[] handSprites = new Sprite2[3];
   Sprite2[] footSprites = new Sprite2[3];
   Image titleImage;
   Image overlayImage;
   /**
    * Indexed by image id 0 to 121. loadLevel keeps only the images the current level names and
    * loads the missing ones; the editor load clears them all.
    */
   private Image[] uiImages = new Image[UI_IMAGE_COUNT];
   Image headerImage;
   Image footerImage;
   Image[] frameImages = new Image[3];
   Image[] iconImages = new Image[3];
   Image bannerImage;
   Image frameImage;
   Image shadowImage;
   Image spriteSheet;
   boolean soundLoaded;
   boolean needsRestart;
   private boolean soundPending;
   boolean paused;
   boolean isOver;
   private Sprite2 arrowSheet;
   Sprite2 activeButton;
   Sprite2 bgSprite;
   Sprite2 exitButton;
   Sprite2 selectedSprite;
   Sprite2 hoverSprite;
   Sprite2 dragTile;
   Image[] creatureImages;
   String[] creatureCodes;
   Animation[] buttons = new Animation[7];
   Animation[] leftSprites = new Animation[10];
   Animation[] rightSprites = new Animation[10];
   Actor[] part1Actors = new Actor[10];
   Actor[] part2Actors = new Actor[10];
   Actor[] part4Actors = new Actor[10];
   Actor[] part8Actors = new Actor[10];
   Actor[] part8TopActors = new Actor[10];
   Actor[] part16Actors = new Actor[10];
   Actor[] part64Actors = new Actor[10];
   Actor[] part128Actors = new Actor[10];
   Actor[] part128TopActors = new Actor[10];
   Actor[] part256Actors = new Actor[10];
   Actor[] part1024Actors = new Actor[10];
   Actor[] part2048Actors = new Actor[10];
   Actor titleLogo;
   Actor timerSprite;
   Actor buttonA;
   Actor buttonB;
   Actor buttonC;
   Actor buttonD;
   Actor softKeyIcons;
   private Actor edgeArrow;
   Actor selectionArrow;
   private Actor targetMarker;
   Actor preyMarker;
   Actor[] digitSprites = new Actor[3];
   Actor coinSprite;
   Actor markerB;
   /**
    * Copied from the panel on each tick. 6 means no label on that side, and on the left side
    * values above 6 select an ability icon frame in drawLayers.
    */
   private short leftAction;
   private short rightAction;
   /**
    * Game-wide millisecond clock. run adds each whole elapsed slice of at least 100 ms, and the
    * blink, menu and banner timers compare against it.
    */
   static long baseTime;
   private long nextMenuTime;
   private long blinkUntil;
   long frameTime;
   private long frameDelta;
   long currentTime;
   /**
    * These are deadlines in currentTime milliseconds; a deadline at or before currentTime counts
    * as inactive.
    */
   long comboUntil;
   long strikeUntil;
   long alertUntil;
   long animUntil;
   long shrinkUntil;
   long waveUntil;
   long lightningUntil;
   long bonusUntil;
   long playTime;
   private long hideTime;
   private long loadStartTime;
   long clock;
   private long lastInputTime;
   private long lastKeyTime;
   int animFrame2;
   /**
    * The characters reached by repeated presses of each digit key. Index 10 holds the space and
    * index 1 holds the punctuation.
    */
   char[][] keypadMap;
   int[] shownStats;
   int[] roundStats;
   int[] tileOffsets;
   int[] savedStats;
   /**
    * Top-left corner of the view in 8.8 world units. A sprite's screen pixel is (pos - camera) >>
    * 8, and drawWorld eases the camera so the focus sits at screen point (64, 80).
    */
   Point camera;
   Point banner;
   Sprite player;
   Sprite nearestUnit;
   Sprite nearestPrey;
   Sprite cameraFocus;
   Vector storedCodes;
   Vector codeValues;
   private int progressValue;
   private int progressMax;
   private int extraLoadSteps;
   private int progressBarWidth;
   private int barMax;
   private int langIndex;
   private String partialLang;
   private boolean introDone;
   int selection;
   private Point topBarPos;
   private Point bottomBarPos;
   Point fadePos;
   Point titlePos;
   boolean topBarVisible;
   private boolean bottomBarVisible;
   String[][] purchaseItems;
   int purchaseCount;
   /**
    * Each entry is {image id, x, y, width, height}; width and height are 0 when the id is -1.
    * Filled by loadLevel.
    */
   private int[][] staticObjects;
   private int[][] dynamicObjects;
   short[] textOrder;
   /**
    * Runs parallel to staticObjects. Only entries that loadLevel gave an animated character are
    * non-null, and both drawLevel and the touch test in updateFrame skip the others.
    */
   private Actor[] staticCharacters;
   int mapHeight;
   int mapWidth;
   /**
    * -1 means no background image, in which case drawLevel fills the screen with backgroundColor.
    */
   private int backgroundId = -1;
   private int overlayId = -1;
   private boolean backgroundTile;
   private int backgroundColor;
   String defaultCode;
   /**
    * Cursor shared by readBits and writeBits. encodePassword and decodePassword both reset it to 0
    * before use.
    */
   private int bitPos;
   String tutorialText;
   int[][] spriteTable;
   byte[][] tileData;
   int[][] colorTable;
   long roundStart;
   int[] counts = new int[3];
   boolean cheatArmed;
   /**
    * Counts matched presses of the key sequence on the sound panel, from 0 up to 6. At 6 the extra
    * key handling in handleInputImpl and drawLayers turns on.
    */
   private int konamiStep;
   boolean tafEnabled;
   /**
    * First visible text line in the paged view. The state 12 key handling keeps it between 0 and
    * pageCount - 1.
    */
   private int scrollLine;
   private int pageCount;
   private boolean pageComputed;
   int[] palette = {4990311, 4002307, 2694744, 123, 2377220, 11307340};

    /**
     * Length of uiImages and of the usedImages flags in loadLevel, so image ids in level files
     * must stay below it.
     */
    private static final int UI_IMAGE_COUNT = 122;
    private static final int MODE_MAIN = 0;
    /**
     * Event codes for handleEvent. RESET and RESET_ACTIVATE share the clearing path, and
     * DEACTIVATE_GROUP falls through into DEACTIVATE.
     */
    private static final int EVENT_RESET = 0;
    private static final int EVENT_ACTIVATE = 1;
    private static final int EVENT_ENABLE_BIT = 2;
    private static final int EVENT_DEACTIVATE = 3;
    private static final int EVENT_DISABLE_BIT = 4;
    private static final int EVENT_DEACTIVATE_GROUP = 5;
    private static final int EVENT_RESET_ACTIVATE = 6;
    private static final int EVENT_SHOW_TIMER = 7;
   Level editor;
   int creatureImagesLoaded;
  int kills;
  int pulse;
  Overlay[] overlays = new Overlay[3];
  Actor[] gauges = new Actor[10];

	int extraScore;

	int tick;

	int energy;

	Sprite2[] buttonSprites = new Sprite2[3];

	long messageEnd;


   /**
    * value >> 8 is non-negative exactly when value is, so non-negative values gain 128 and
    * negative values lose 128. For example, 400 becomes 528 and -400 becomes -528.
    */
   static int signedOffset(int value) {
      return value >> 8 >= 0 ? value + 128 : value - 128;
   }

   // Square root of an 8.8 fixed-point value using Newton iterations
   static int fixedSqrt(int value) {
      // The loop converges on the root of value << 16, so the result is sqrt(value) times 256. For
      // 4, scaled is 1024 and the first guess 640 becomes 524 and then 512, which is 2.0 in 8.8.
      // For 0 the guess halves from 128 down to 0 over the eight steps, and the last division is
      // still by 1.
      long scaled = (long)value << 8;
      long root = scaled + 256L >> 1;

      for(int step = 0; step < 8; ++step) {
         root = root + (scaled << 8) / root >> 1;
      }

      return (int)root;
   }

   /**
    * Scans tanTable from index 0 and stops at the first entry that is no closer to |slope| than
    * the best so far. It returns the last index of that shrinking run, between 0 and 63. slope is
    * an 8.8 ratio, so 256 means a rise equal to the run.
    */
   private static int nearestAngleIndex(int slope) {
      int best = 0;
      int bestDiff = Integer.MAX_VALUE;
      int target = Math.abs(slope);
      int diff;

      for(int index = 0; index < 64 && (diff = Math.abs(target - EventListener.tanTable[index])) < bestDiff; ++index) {
         bestDiff = diff;
         best = index;
      }

      return best;
   }

   /**
    * Angles are in 256ths of a turn, so & 255 wraps any int, negatives included, onto the table.
    */
   static int cosOf(int angle) {
      return EventListener.trigTable[angle & 255];
   }

   /**
    * Reads the table a quarter turn (64) back from angle, which gives the sine when the table
    * holds cosines. The & 255 also wraps the negative indexes that angles above 64 produce.
    */
   static int sinOf(int angle) {
      return EventListener.trigTable[64 - angle & 255];
   }

   /**
    * Only the first '%' is replaced, and text without one comes back unchanged. For example,
    * "Stage %" with "3" becomes "Stage 3".
    */
   static String replacePlaceholder(String text, String value) {
      int pos;
      return (pos = text.indexOf('%')) >= 0 ? text.substring(0, pos) + value + text.substring(pos + 1) : text;
   }

   /**
    * Each value takes the first '%' still left, because the earlier ones are already replaced.
    * With values {"A", "B"}, "% of %" becomes "A of B". Extra values are ignored and extra '%'
    * signs stay in the text.
    */
   static String replacePlaceholders(String text, String[] values) {
      for(int index = 0; index < values.length; ++index) {
         int pos;
         if ((pos = text.indexOf('%')) >= 0) {
            text = text.substring(0, pos) + values[index] + text.substring(pos + 1);
         }
      }

      return text;
   }

   /**
    * Angle from from to to, in 256ths of a turn, with y growing downward. The same point gives 0,
    * straight down gives 64 and straight up gives 192. Otherwise nearestAngleIndex gives the angle
    * a of |dy|/|dx| and the quadrant picks the result: up-right 256 - a, up-left 128 + a,
    * down-left 128 - a, down-right a.
    */
   static int angleBetween(Point from, Point to) {
      int fromX = from.x;
      int fromY = from.y;
      int toX = to.x;
      int toY = to.y;
      int spanX;
      if ((spanX = Math.abs(fromX - toX)) == 0) {
         return toY > fromY ? 64 : (toY < fromY ? 192 : 0);
      } else {
         int spanY = Math.abs(fromY - toY);
         // (spanY << 8) / spanX is the slope in 8.8. A span of 10 across and 5 down gives 128.
         int angle = nearestAngleIndex((spanY << 8) / spanX);
         if (toX >= fromX && toY <= fromY) {
            angle = 256 - angle;
         } else if (toX < fromX && toY <= fromY) {
            angle += 128;
         } else if (toX < fromX && toY > fromY) {
            angle = 128 - angle;
         }

         return angle & 255;
      }
   }

   /**
    * dx and dy are 8.8, and their fractions are dropped before squaring; fixedSqrt returns the
    * length in 8.8 pixels again. dx of 3 px and dy of 4 px give 9 + 16 = 25 and a result of 1280,
    * which is 5 px.
    */
   private static int magnitude(int dx, int dy) {
      return fixedSqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
   }

   /**
    * Uses the same quadrant mapping as angleBetween, but taken from the signs of a velocity. dx of
    * 0 gives 192 when dy is negative and 64 otherwise, including when both are 0.
    */
   private static int angleOf(int dx, int dy) {
      if (dx != 0) {
         int angle = nearestAngleIndex((dy << 8) / dx);
         if (dx > 0 && dy <= 0) {
            angle = 256 - angle;
         } else if (dx < 0 && dy <= 0) {
            angle += 128;
         } else if (dx < 0 && dy > 0) {
            angle = 128 - angle;
         }

         return angle & 255;
      } else {
         return dy < 0 ? 192 : 64;
      }
   }

   /**
    * Bounces two touching sprites. It swaps their velocity components along the line between them,
    * scales each result by the mass ratio, turns the results into an angle and speed, and moves
    * the two apart. distanceSq, dx and dy are whole pixels, as updateFrame passes them.
    */
   static void resolveCollision(Sprite first, Sprite second, int distanceSq, int dx, int dy) {
      // A pair is skipped only when both sprites are already flagged collided; if either is
      // unflagged, the pair is resolved and both are flagged.
      if (first.collided && second.collided) {
         return;
      }

      first.collided = true;
      second.collided = true;
      int firstOldVx = first.velocity.x;
      int firstOldVy = first.velocity.y;
      int secondOldVx = second.velocity.x;
      int secondOldVy = second.velocity.y;
      int distance;
      int cos;
      // distance is in 8.8 pixels, so cos and sin come out as 8.8 ratios: dx 3, dy 4 and distance
      // 1280 give cos 153 and sin 204, about 0.6 and 0.8. A zero distance sets both to 0, which
      // zeroes every projection and leaves both speeds at the floor of 2.
      if ((distance = fixedSqrt(distanceSq)) != 0) {
         cos = (dx << 8 << 8) / distance;
      } else {
         cos = 0;
      }

      int sin;
      if (distance != 0) {
         sin = (dy << 8 << 8) / distance;
      } else {
         sin = 0;
      }

      int negSin = -sin;
      // project both velocities onto the collision axis and its normal
      int firstAlong = (cos * firstOldVx >> 8) + (sin * firstOldVy >> 8);
      int secondAlong = (cos * secondOldVx >> 8) + (sin * secondOldVy >> 8);
      int firstAcross = (negSin * firstOldVx >> 8) + (cos * firstOldVy >> 8);
      int secondAcross = (negSin * secondOldVx >> 8) + (cos * secondOldVy >> 8);
      // exchange the components along the axis and rotate back
      int firstVx = (cos * secondAlong >> 8) + (negSin * firstAcross >> 8);
      int firstVy = (sin * secondAlong >> 8) + (cos * firstAcross >> 8);
      int secondVx = (cos * firstAlong >> 8) + (negSin * secondAcross >> 8);
      int secondVy = (sin * firstAlong >> 8) + (cos * secondAcross >> 8);
      // Mass is width times power. Each new velocity is scaled by the other sprite's mass over its
      // own, in 8.8. If first weighs twice as much as second, first keeps half (128) and second
      // doubles (512). Both masses are divisors, so width and power must be nonzero in both
      // sprites.
      int firstMass = first.width * first.power << 8;
      int secondMass = second.width * second.power << 8;
      int firstRatio = (secondMass << 8) / firstMass;
      int secondRatio = (firstMass << 8) / secondMass;
      firstVx = firstRatio * firstVx >> 8;
      firstVy = firstRatio * firstVy >> 8;
      secondVx = secondRatio * secondVx >> 8;
      secondVy = secondRatio * secondVy >> 8;
      first.angle = angleOf(firstVx, firstVy);
      first.speed = magnitude(firstVx, firstVy);
      // Speed is kept between 2 and 5120, which is 20.0 in 8.8.
      if (first.speed < 2) {
         first.speed = 2;
      } else if (first.speed > 5120) {
         first.speed = 5120;
      }

      second.angle = angleOf(secondVx, secondVy);
      second.speed = magnitude(secondVx, secondVy);
      if (second.speed < 2) {
         second.speed = 2;
      } else if (second.speed > 5120) {
         second.speed = 5120;
      }

      // push both sprites apart around their midpoint
      int gap = (first.radius + second.radius >> 1) + 1;
      int midX = first.pos.x + second.pos.x >> 1;
      int midY = first.pos.y + second.pos.y >> 1;
      int direction = angleBetween(first.pos, second.pos);
      second.pos.x = midX + gap * sinOf(direction);
      second.pos.y = midY + gap * cosOf(direction);
      direction += 128;
      first.pos.x = midX + gap * sinOf(direction);
      first.pos.y = midY + gap * cosOf(direction);
   }

   /**
    * True when either sprite has the given type, in either order.
    */
   private static boolean matchesKind(Sprite first, Sprite second, int kind) {
      return first.type == kind || second.type == kind;
   }

   /**
    * Reads the resource twice. The first pass counts bytes one at a time to learn the length, and
    * the second pass fills an array of exactly that size. Any exception, or an OutOfMemoryError,
    * gives null.
    */
   private static byte[] readPngBytes(String name) {
      try {
         InputStream counter = Spore.canvas.spore.getClass().getResourceAsStream("/" + name + ".png");
         int length = 0;

         while(counter.read() != -1) {
            ++length;
         }

         counter.close();

         InputStream input = Spore.canvas.spore.getClass().getResourceAsStream("/" + name + ".png");
         byte[] data = new byte[length];

         for(int offset = 0; offset < length; offset += input.read(data, offset, length - offset)) {
         }

         input.close();
         return data;
      } catch (Exception e) {
         return null;
      } catch (OutOfMemoryError e) {
         return null;
      }
   }

   // Closes a resource stream; a failed close leaves nothing to undo.
   private static void closeStream(InputStream stream) {
      try {
         stream.close();
      } catch (IOException e) {
      }
   }

   /**
    * Uses repeated multiplication, so power(10, 3) is 1000. An exponent of 0 or below gives 1, and
    * results past the int range wrap around.
    */
   private static int power(int base, int exponent) {
      int result = 1;

      for(int step = 0; step < exponent; ++step) {
         result *= base;
      }

      return result;
   }

   /**
    * Makes up to 10 attempts at "/<id>.png", collecting garbage before each and waiting 100 ms
    * after each failure, so a full run of failures costs about a second. If every attempt fails it
    * returns a blank 1x1 image, so callers never get null.
    */
   static Image loadImage(int id) {
      Image image = null;

      for(int attempt = 0; attempt < 10 && image == null; ++attempt) {
         try {
            System.gc();
            image = Image.createImage("/" + id + ".png");
         } catch (Throwable e) {
            System.gc();

            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }
         }
      }

      if (image == null) {
         image = Image.createImage(1, 1);
      }

      return image;
   }

   // Loads a PNG resource, replaces its PLTE colours and recomputes the chunk CRC
   static Image createPaletteImage(int id, int[] colors) {
      // A PNG chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC. So
      // the chunk starts four bytes before the type that the search finds, and the colours begin
      // eight bytes after the chunk start.
      byte[] data = readPngBytes(Integer.toString(id));
      int chunkStart = 0;

      for(int pos = 0; pos < data.length - 4; ++pos) {
         // The search stops at the first match. If nothing matches, chunkStart stays 0.
         if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
            chunkStart = pos - 4;
            break;
         }
      }

      int chunkLength = ((data[chunkStart] & 255) << 24) + ((data[chunkStart + 1] & 255) << 16) + ((data[chunkStart + 2] & 255) << 8) + (data[chunkStart + 3] & 255);
      int paletteStart = chunkStart + 8;
      int crcPos = paletteStart + chunkLength;
      // Each palette entry is three bytes: red, green, blue. Only the first count entries are
      // replaced, so 6 colours in a 48-byte chunk change 6 of its 16 entries and leave the other
      // 10 as they were.
      int count = Math.min(colors.length, chunkLength / 3);

      for(int entry = 0; entry < count; ++entry) {
         int pos = paletteStart + 3 * entry;
         int color = colors[entry];
         data[pos++] = (byte)(color >> 16);
         data[pos++] = (byte)(color >> 8);
         data[pos] = (byte)color;
      }

      // The CRC covers the type and the data, chunkLength + 4 bytes from the type onward, and is
      // written big-endian right after the data.
      int remaining = chunkLength + 4;
      int crcOffset = paletteStart - 4;
      int crc = -1;
      // Table for the standard reflected CRC-32 with polynomial 0xedb88320, the one PNG uses.
      // Starting at -1 and inverting at the end are part of the same standard.
      if (crcTable == null) {
         crcTable = new int[256];

         for(int index = 0; index < 256; ++index) {
            int value = index;

            for(int bit = 8; bit > 0; --bit) {
               if ((value & 1) == 1) {
                  value = value >>> 1 ^ 0xedb88320;
               } else {
                  value >>>= 1;
               }
            }

            crcTable[index] = value;
         }
      }

      while(remaining-- != 0) {
         // Each step folds in one byte, indexing the table with the low byte of the running value.
         crc = crcTable[(crc ^ data[crcOffset++]) & 255] ^ crc >>> 8;
      }

      crc = ~crc;
      data[crcPos] = (byte)(crc >> 24);
      data[crcPos + 1] = (byte)(crc >> 16);
      data[crcPos + 2] = (byte)(crc >> 8);
      data[crcPos + 3] = (byte)crc;
      Image image = null;

      // Decodes the patched bytes with the same retry-and-fallback pattern as loadImage.
      for(int attempt = 0; attempt < 10 && image == null; ++attempt) {
         try {
            System.gc();
            image = Image.createImage(data, 0, data.length);
         } catch (Throwable e) {
            System.gc();

            try {
               Thread.sleep(100L);
            } catch (Exception ignored) {
            }
         }
      }

      if (image == null) {
         image = Image.createImage(1, 1);
      }

      return image;
   }

   /**
    * state starts at 1 so that run's first pass creates the fonts and starts the loader. mode
    * starts at -1 so the first setMode counts as a change of mode.
    */
   GameCanvas(Spore spore) {
      this.spore = spore;
      this.random = new Random();
      this.hasMessage = true;
      this.lastState = 0;
      this.state = 1;
      baseTime = System.currentTimeMillis();
      this.frameTime = System.currentTimeMillis();
      this.camera = new Point(0, 0);
      this.mode = -1;
      this.display = Spore.display;
      this.soundPending = false;
      this.isRunning = true;
      this.audio = new AudioPlayer(this);
      this.sprites = new Vector();
      this.activatedSprites = new Vector();
      this.lightningPoints = new Vector();
      this.popups = new Vector();
      this.fadePos = new Point(0, 0);
      this.titlePos = new Point(0, 0);
   }

   /**
    * A nonzero steps value picks the loader table in run and restarts it at step 0. Every nonzero
    * target except 16 also stops all sounds. A value of 0 keeps loadStep and selects the table
    * shared with 158, so beginLoad(0) continues where an earlier load stopped. progressValue
    * starts at -1 so the first updateLoadBar reaches 0.
    */
   final void beginLoad(int steps) {
      // state 0 marks loading, which updateLoadBar checks; finishLoad restores the saved state.
      this.pendingState = this.state;
      this.state = 0;
      this.loadTarget = steps;
      this.progressMax = steps;
      this.progressValue = -1;
      this.loadStartTime = System.currentTimeMillis();
      if (steps != 0) {
         this.loadStep = -1;
         switch(steps) {
         case 16:
            break;
         default:
            this.audio.stopAll();
         }
      }

      this.fadePos.x = 0;
      this.barMax = 118;
   }

   /**
    * Advances the bar one step and draws it at once through drawLayers, repaint and
    * serviceRepaints. Calls in the first 250 ms instead shrink progressMax and draw nothing, so
    * early steps come off the total. The width is barMax times the done fraction in 8.8: step 79
    * of 158 + 16 gives 256 * 79 / 174 = 116, and 118 * 116 >> 8 = 53 pixels.
    */
   final void updateLoadBar() {
      if (this.state == 0) {
         try {
            if (System.currentTimeMillis() > this.loadStartTime + 250L) {
               this.progressBarWidth = this.barMax * (256 * ++this.progressValue / (this.progressMax + this.extraLoadSteps)) >> 8;
            } else {
               --this.progressMax;
               return;
            }
         } catch (Exception e) {
         }

         // If the total has fallen to 0, the division above throws after progressValue has already
         // been raised, and the catch keeps the previous width. The clamp holds the bar inside its
         // frame once the steps pass the total.
         if (this.progressBarWidth > this.barMax) {
            this.progressBarWidth = this.barMax;
         }

         this.drawLayers(this.graphics, 2048);
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Prints which way the step count missed the expected total, then returns to the saved state.
    * Clearing pressedKeys and keyState drops any key presses made during the load.
    */
   final void finishLoad() {
      int expected;
      if (this.progressValue > (expected = this.progressMax + this.extraLoadSteps)) {
         System.out.println("loading bar too short: is " + this.progressMax + "(" + this.extraLoadSteps + "), should be at " + this.progressValue);
      } else if (this.progressValue < expected) {
         System.out.println("loading bar too long: is " + this.progressMax + "(" + this.extraLoadSteps + "), should be at " + this.progressValue);
      }

      this.state = this.pendingState;
      this.extraLoadSteps = 0;
      pressedKeys = 0;
      keyState = 0;
   }

   /**
    * Ids 6 to 10 choose a language; any other id falls back to "ru".
    */
   final void setLanguage(short languageId) {
      String code;
      switch(languageId) {
      case 6:
         code = "pl";
         break;
      case 7:
         code = "cz";
         break;
      case 8:
         code = "pt";
         break;
      case 9:
         code = "tr";
         break;
      case 10:
         code = "ru";
         break;
      default:
         code = "ru";
      }

      this.loadLanguage(code);
   }

   /**
    * Reads "/<lang>.bin" as 198 UTF strings in order. A call for a language that is already fully
    * loaded returns at once. A call for another language while a partial load is pending closes
    * that stream, so reading restarts at string 0. An empty lang reads "ru" without storing that
    * choice in settings, and a code that isLanguageCode rejects loads nothing.
    */
   private void loadLanguage(String lang) {
      if (this.partialLang != null && lang != this.partialLang) {
         this.closeLangStream();
      }

      if (this.settings != null) {
         if (this.settings.languageCode != null && this.settings.languageCode.equals(lang) && this.strings[0] != null && this.partialLang == null) {
            return;
         }

         if (lang != "") {
            this.settings.languageCode = lang;
         }
      }

      if (lang == "") {
         lang = "ru";
      }

      if (!isLanguageCode(lang)) {
         return;
      } else {
         if (this.langStream == null) {
            this.langStream = this.spore.getClass().getResourceAsStream("/" + lang + ".bin");
            this.langData = new DataInputStream(this.langStream);
         }

         // A read error ends the loop quietly and keeps the strings read so far.
         try {
            while(this.langIndex < 198) {
               this.strings[this.langIndex] = this.langData.readUTF();
               // The bar moves on every twelfth string, so a full read adds 17 steps (indexes 0,
               // 12, ..., 192).
               if (this.langIndex % 12 == 0) {
                  this.updateLoadBar();
               }

               // When loading before state 1, only strings 0 to 10 are read. partialLang then marks
               // the load as partial, and the next call resumes at langIndex on the same open
               // stream.
               if (this.langIndex++ == 10 && this.pendingState == 1) {
                  this.partialLang = this.settings.languageCode == null ? "" : this.settings.languageCode;
                  break;
               }
            }

            // Once all 198 strings are in, the stream is closed and langIndex goes back to 0. A
            // later call for the same language then hits the early return.
            if (this.langIndex == 198) {
               this.closeLangStream();
            }

            // String 55 gets the application version and string 0, and string 137 gets strings 129
            // and 128, each filled in '%' order. This is skipped while string 55 is still null.
            if (this.strings[55] != null) {
               this.strings[55] = replacePlaceholders(this.strings[55], new String[]{this.spore.getAppProperty("MIDlet-Version"), this.strings[0]});
               this.strings[137] = replacePlaceholders(this.strings[137], new String[]{this.strings[129], this.strings[128]});
            }
         } catch (IOException e) {
         }
      }
   }

   /**
    * Also resets langIndex and partialLang, so the next load starts at string 0 with nothing
    * pending.
    */
   private void closeLangStream() {
      closeStream(this.langStream);
      this.langStream = null;
      this.langData = null;
      this.langIndex = 0;
      this.partialLang = null;
   }

    /**
     * Reads level file 1 + stageIndex % 18, so stage 20 uses "/3.bin". The file gives the map
     * size, background, overlay, static objects and dynamic objects. The image ids they name are
     * marked in usedImages, which decides which uiImages are kept or loaded. An IOException calls
     * notifyDestroyed; the stream is closed and the HUD table loaded either way.
     */
    final void loadLevel() {
        // Three stages share a group and the groups repeat every six, so stage 14 is in group 4
        // and stage 19 in group 0.
        stageGroup = (stageIndex / 3) % 6;
        boolean[] usedImages = new boolean[UI_IMAGE_COUNT];
        int[][] staticData = null;
        int[][] dynamicData = null;
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(spore.getClass().getResourceAsStream("/" + (1 + stageIndex % 18) + ".bin"));

            mapWidth = dis.readShort() * 100 / 100;
            mapHeight = dis.readShort() * 100 / 100;
            backgroundId = dis.readShort();
            backgroundTile = dis.readBoolean();
            // The header holds width and height as shorts, a background image id (-1 for a plain
            // colour), a tiling flag and the fill colour.
            backgroundColor = dis.readInt();

            if (backgroundId != -1) {
                usedImages[backgroundId] = true;
            }

            this.updateLoadBar();
            overlayId = dis.readShort();
            // The flag after the overlay id is read only to keep the reader in step with the file.
            dis.readBoolean();

            if (overlayId != -1) {
                usedImages[overlayId] = true;
            }

            short len = dis.readShort(), id, col;

            staticData = new int[len][];
            staticCharacters = new Actor[len];
            ActorTemplate template12 = null;
            ActorTemplate template37 = null;

            // Each static record is four shorts: image id, col, x, y. Only a nonzero col in
            // MODE_MAIN, and only for ids 12 and 37, gives the object an Actor; every other
            // entry stays null.
            for (int i = 0; i < len; i++) {
                id = dis.readShort();
                col = dis.readShort();
                int x = dis.readShort() * 100 / 100, y = dis.readShort() * 100 / 100;

                if (id != -1) {
                    usedImages[id] = true;
                }

                staticData[i] = new int[]{id, x, y};

                if (col != 0 && mode == MODE_MAIN) {
                    switch (id) {
                        case 12:
                            if (template12 == null) {
                                template12 = new ActorTemplate(87, 56);
                            }

                            staticCharacters[i] = new Actor(template12);
                            staticCharacters[i].mode = 3;
                            break;

                        case 37:
                            if (template37 == null) {
                                template37 = new ActorTemplate(88, 57);
                            }

                            staticCharacters[i] = new Actor(template37);
                            staticCharacters[i].mode = 3;
                            break;

                        default:
                            break;
                    }
                }
            }

            this.updateLoadBar();
            len = dis.readShort();
            dynamicData = new int[len][];

            // Dynamic records are also four shorts: image id, a skipped value, left and top. None
            // of them gets a character.
            for (int i = 0; i < len; i++) {
                id = dis.readShort();
                dis.readShort();
                short left = dis.readShort(), top = dis.readShort();

                if (id != -1) {
                    usedImages[id] = true;
                }

                dynamicData[i] = new int[]{id, left, top};
            }

            this.updateLoadBar();

            // Images the new level does not use are dropped before the missing ones are loaded, so
            // the old and new image sets are never held at the same time.
            for (int i = 0; i < UI_IMAGE_COUNT; i++) {
                if (uiImages[i] == null || usedImages[i]) {
                    continue;
                }

                uiImages[i] = null;
            }

            for (int i = 0; i < UI_IMAGE_COUNT; i++) {
                if (uiImages[i] != null || !usedImages[i]) {
                    continue;
                }

                uiImages[i] = loadImage(i);
            }

            this.updateLoadBar();
            // Each static entry gains its image size here, so drawing and touch tests need no
            // image lookups. An id of -1 gets a size of 0 by 0.
            staticObjects = new int[staticData.length][];

            for (int i = 0; i < staticData.length; i++) {
                if (staticData[i] == null) {
                    continue;
                }

                int imageId = staticData[i][0];
                int w = 0, h = 0;

                if (imageId != -1) {
                    w = uiImages[imageId].getWidth();
                    h = uiImages[imageId].getHeight();
                }

                staticObjects[i] = new int[]{imageId, staticData[i][1], staticData[i][2], w, h};
            }

            dynamicObjects = new int[dynamicData.length][];

            for (int i = 0; i < dynamicData.length; i++) {
                int imageId = dynamicData[i][0];
                int w = 0, h = 0;

                if (imageId != -1) {
                    w = uiImages[imageId].getWidth();
                    h = uiImages[imageId].getHeight();
                }

                dynamicObjects[i] = new int[]{dynamicData[i][0], dynamicData[i][1], dynamicData[i][2], w, h};
            }

            this.updateLoadBar();
        } catch (IOException ioe) {
            spore.notifyDestroyed();
        }
        closeStream(dis);

        // The spawn table is picked by group, so resource indexes run from 27 to 32.
        hud.load(readResourceInts(27 + stageGroup));
        this.updateLoadBar();
    }

    /**
     * Slots run 0 to 9, and a sprite's flags use bits 0 to 11. Each bit names actors that
     * createPartActors makes and clearPartActors drops.
     */
    final void handleEvent(Sprite s, int event, int bit) {
        switch (event) {
            case EVENT_RESET:
            case EVENT_RESET_ACTIVATE:
                // A reset clears all 12 part kinds in all 10 slots and forgets every activated
                // sprite, whatever s and bit are.
                activatedSprites.removeAllElements();

                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 12; j++) {
                        clearPartActors(1 << j, i);
                    }
                }

                timerSprite = null;

                // a plain reset stops here; the other one goes on to activate the sprite
                if (event != EVENT_RESET) {
                    break;
                }

                return;

            case EVENT_ACTIVATE:
                break;

            case EVENT_ENABLE_BIT:
                createPartActors(bit, s.slot);
                return;

            case EVENT_DEACTIVATE_GROUP:
                // Removes every sprite sharing s.groupId; i-- keeps the loop from skipping the
                // element that moves into the freed place.
                for (int i = 0; i < activatedSprites.size(); i++) {
                    Sprite other = (Sprite) activatedSprites.elementAt(i);

                    if (other.groupId != s.groupId) {
                        continue;
                    }

                    activatedSprites.removeElementAt(i--);
                }

                // falls through

            case EVENT_DEACTIVATE:
                // After s is removed, bits are collected only from remaining sprites in the same
                // slot. If any sprite remains in any slot, every bit of this slot that none of
                // them uses is cleared, including bits s never had. For example, s in slot 2 with
                // bits 1 and 8, plus another slot-2 sprite with bit 8, clears everything in slot 2
                // except bit 8. If no sprite remains, only s's own bits are cleared.
                activatedSprites.removeElement(s);

                if (!activatedSprites.isEmpty()) {
                    int used = 0;

                    for (int i = 0; i < activatedSprites.size(); i++) {
                        Sprite other = (Sprite) activatedSprites.elementAt(i);

                        for (int j = 0; j < 12; j++) {
                            if (other.slot == s.slot && (other.flags & (1 << j)) != 0) {
                                used |= 1 << j;
                            }
                        }
                    }

                    for (int i = 0; i < 12; i++) {
                        if ((used & (1 << i)) == 0) {
                            clearPartActors(1 << i, s.slot);
                        }
                    }

                    return;
                }

                for (int i = 0; i < 12; i++) {
                    if ((s.flags & (1 << i)) != 0) {
                        clearPartActors(1 << i, s.slot);
                    }
                }

                return;

            // Here bit is a mask such as 8, not a bit number.
            case EVENT_DISABLE_BIT:
                // keep the slot while another sprite of the same slot still uses the bit
                for (int i = 0; i < activatedSprites.size(); i++) {
                    Sprite other = (Sprite) activatedSprites.elementAt(i);

                    if (!other.equals(s) && other.slot == s.slot && (other.flags & bit) != 0) {
                        return;
                    }
                }

                clearPartActors(bit, s.slot);
                return;

            // The timer actor is made once and kept until a reset clears it.
            case EVENT_SHOW_TIMER:
                if (timerSprite == null) {
                    timerSprite = new Actor(95, 53);
                }

                return;

            default:
                return;
        }

        // Reached only by activation. createPartActors keeps actors that already exist, so activating a
        // sprite whose bits are present resets nothing.
        for (int i = 0; i < 12; i++) {
            if ((s.flags & (1 << i)) != 0) {
                createPartActors(1 << i, s.slot);
            }
        }

        activatedSprites.addElement(s);
    }

    /**
     * Cases must match those in createPartActors. Bits 8, 32 and 128 each clear a pair of arrays, and a
     * bit with no case, such as 512, does nothing.
     */
    private void clearPartActors(int bit, int slot) {
        switch (bit) {
            case 1:
                part1Actors[slot] = null;
                break;

            case 2:
                part2Actors[slot] = null;
                break;

            case 4:
                part4Actors[slot] = null;
                break;

            case 8:
                part8Actors[slot] = null;
                part8TopActors[slot] = null;
                break;

            case 16:
                part16Actors[slot] = null;
                break;

            case 32:
                leftSprites[slot] = null;
                rightSprites[slot] = null;
                break;

            case 64:
                part64Actors[slot] = null;
                break;

            case 128:
                part128Actors[slot] = null;
                part128TopActors[slot] = null;
                break;

            case 256:
                part256Actors[slot] = null;
                break;

            case 1024:
                part1024Actors[slot] = null;
                break;

            case 2048:
                part2048Actors[slot] = null;
                break;
        }
    }

    /**
     * Actors are made only when the slot is empty, in the slot's colors from colorTable[s]. For
     * paired arrays only one member is tested, which holds because a pair is always set and
     * cleared together.
     */
    private void createPartActors(int bit, int slot) {
        // colorTable must already be loaded (loader step 6) before any call, and slot must be 0 to
        // 9. For bit 8 the top array is tested; the other pairs test their first array.
        int[] colors = colorTable[slot];

        switch (bit) {
            case 1:
                if (part1Actors[slot] == null) {
                    part1Actors[slot] = new Actor(75, 36, colors);
                    part1Actors[slot].mode = 1;
                    part1Actors[slot].speed = 100;
                }
                break;

            case 2:
                if (part2Actors[slot] == null) {
                    part2Actors[slot] = new Actor(74, 38, colors);
                    part2Actors[slot].mode = 3;
                    part2Actors[slot].speed = 250;
                }
                break;

            case 4:
                if (part4Actors[slot] == null) {
                    part4Actors[slot] = new Actor(73, 42, colors);
                    part4Actors[slot].mode = 3;
                    part4Actors[slot].speed = 250;
                }
                break;

            case 8:
                if (part8TopActors[slot] == null) {
                    part8Actors[slot] = new Actor(84, 48, colors);
                    part8TopActors[slot] = new Actor(85, 49, colors);
                }
                break;

            case 16:
                if (part16Actors[slot] == null) {
                    part16Actors[slot] = new Actor(79, 43, colors);
                }
                break;

            case 32:
                if (leftSprites[slot] == null) {
                    leftSprites[slot] = new Animation(82, 1, colors);
                    rightSprites[slot] = new Animation(83, 1, colors);
                }
                break;

            case 64:
                if (part64Actors[slot] == null) {
                    part64Actors[slot] = new Actor(72, 37, colors);
                    part64Actors[slot].mode = 3;
                    part64Actors[slot].speed = 250;
                }
                break;

            case 128:
                if (part128Actors[slot] == null) {
                    part128Actors[slot] = new Actor(81, 44, colors);
                    part128Actors[slot].mode = 3;
                    part128Actors[slot].speed = 250;
                    part128TopActors[slot] = new Actor(80, 45, colors);
                    part128TopActors[slot].mode = 3;
                    part128TopActors[slot].speed = 250;
                }
                break;

            case 256:
                if (part256Actors[slot] == null) {
                    part256Actors[slot] = new Actor(77, 39, colors);
                    part256Actors[slot].mode = 0;
                    part256Actors[slot].speed = 250;
                }
                break;

            case 1024:
                if (part1024Actors[slot] == null) {
                    part1024Actors[slot] = new Actor(76, 41, colors);
                    part1024Actors[slot].mode = 3;
                    part1024Actors[slot].speed = 250;
                }
                break;

            case 2048:
                if (part2048Actors[slot] == null) {
                    part2048Actors[slot] = new Actor(78, 40, colors);
                    part2048Actors[slot].mode = 3;
                    part2048Actors[slot].speed = 250;
                }
                break;
        }
    }

    final void drawMarker(Graphics g, Actor a, int r, int x, int y) {
        // In state 6 the ring stops turning because ringFrame stays 0; otherwise it steps with
        // frame. Four pieces are placed r pixels from (x, y), a quarter turn apart.
        int ringFrame = state == 6 ? 0 : this.frame % 4;
        int angle, cx, cy;
        // Ring position k uses image ringFrame + 4k; ringFrame 2 uses images 2, 6, 10 and 14.
        int imgIndex = ringFrame;
        // angles run from 0 to 255 for a full turn
        angle = 192 + (ringFrame << 4) & 0xff;

        // + binds tighter than &, so the start angle is (192 + 16 * ringFrame) mod 256; ringFrame 3 starts
        // at 240.
        for (int i = 4; i > 0; i--) {
            // The +128 and >> 8 round r times the 8.8 table value to whole pixels.
            cx = r * cosOf(angle);
            cy = r * sinOf(angle);
            cx += 128;
            cy += 128;
            cx >>= 8;
            cy >>= 8;
            cx = x + cx;
            cy = y + cy;

            // Each piece is pushed outward by half the actor's height and width, except along an
            // axis. At angles 0 and 128 y is not changed, and at 64 and 192 x is not changed.
            if (angle > 0 && angle < 128) {
                cy += a.height >> 1;
            } else if (angle != 0 && angle != 128) {
                cy -= a.height >> 1;
            }

            if (angle > 64 && angle < 192) {
                cx -= a.width >> 1;
            } else if (angle != 64 && angle != 192) {
                cx += a.width >> 1;
            }

            a.drawFrame(g, cx, cy, imgIndex, 0, 3);
            angle += 64;
            angle &= 0xff;
            imgIndex += 4;
        }
    }

    /**
     * Splits the line into four segments. The midpoint moves by -2 to 2 pixels on each axis, and
     * the quarter points are taken against that moved midpoint, each with its own jitter. New
     * offsets on every call make the line flicker from frame to frame.
     */
    final void drawZigzag(Graphics g, int x1, int y1, int x2, int y2) {
        int bend2X = ((x1 + x2) >> 1) + (randomInt(5) - 2);
        int bend2Y = ((y1 + y2) >> 1) + (randomInt(5) - 2);

        int bend1X = ((x1 + bend2X) >> 1) + (randomInt(5) - 2);
        int bend1Y = ((y1 + bend2Y) >> 1) + (randomInt(5) - 2);

        int bend3X = ((bend2X + x2) >> 1) + (randomInt(5) - 2);
        int bend3Y = ((bend2Y + y2) >> 1) + (randomInt(5) - 2);

        g.drawLine(x1, y1, bend1X, bend1Y);
        g.drawLine(bend1X, bend1Y, bend2X, bend2Y);
        g.drawLine(bend2X, bend2Y, bend3X, bend3Y);
        g.drawLine(bend3X, bend3Y, x2, y2);
    }

    /**
     * Draws the background, then every static object whose wrapped screen rectangle meets the
     * 128x160 screen, stepping any animated characters along the way.
     */
    private void drawLevel(Graphics g) {
        // camera coordinates are fixed point with 8 fraction bits; the shift pair clears bit 31 first
        int viewX = (camera.x << 1 >> 1) >> 8, viewY = (camera.y << 1 >> 1) >> 8;

        if (backgroundId == -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 128, 160);
        } else {
            Image background = uiImages[backgroundId];

            // Java's % keeps the sign of -viewY, so a positive remainder is moved back one tile to
            // start the rows at or above the top edge. For example, viewY -10 with 32-pixel tiles
            // gives 10, then -22. Each row does the same for x.
            if (backgroundTile) {
                int tileW = background.getWidth(),
                        tileH = background.getHeight(),
                        tileY = (-viewY) % tileH;

                if (tileY > 0) {
                    tileY -= tileH;
                }

                // Tiles repeat until they pass the bottom and right edges of the 128 by 160
                // screen.
                while (tileY < 160) {
                    int tileX = (-viewX) % tileW;

                    if (tileX > 0) {
                        tileX -= tileW;
                    }

                    while (tileX < 128) {
                        g.drawImage(background, tileX, tileY, 20);
                        tileX += tileW;
                    }

                    tileY += tileH;
                }
            } else {
                g.drawImage(background, 0, 0, 20);
            }
        }

        // bring the camera position into the map's range
        for (; viewX < 0; viewX += mapWidth);
        for (; viewY < 0; viewY += mapHeight);

        // viewX now lies in 0 to mapWidth - 1.
        viewX %= mapWidth;
        viewY %= mapHeight;

        // Objects are placed relative to the screen centre (64, 80) and wrapped to whichever copy
        // is nearest across the map seam.
        for (int i = 0; i < staticObjects.length; i++) {
            int[] obj = staticObjects[i];
            int screenX = wrap((obj[1] << 1 >> 1) - viewX + 64, mapWidth),
                    screenY = wrap((obj[2] << 1 >> 1) - viewY + 80, mapHeight);

            // Drawn only when the object's rectangle overlaps the screen. An object with no image
            // has size 0 and needs screenX above 0.
            if (screenX > -obj[3] && screenX < 128 && screenY > -obj[4] && screenY < 160) {
                Actor character = staticCharacters[i];
                int imageId = obj[0];

                if (imageId != -1) {
                    g.drawImage(uiImages[imageId], screenX, screenY, 20);
                }

                if (character != null) {
                    // While triggered, the character steps every 150 time units until update leaves
                    // it at frame 0 with index -1; then it shows frame 1 for 10000. Otherwise
                    // frame 1 lasts 150, and at frame 0 it switches to frame 1 when randomInt(75)
                    // returns 0.
                    if (character.timer < currentTime) {
                        if (character.triggered) {
                            character.update();

                            if (character.frame == 0 && character.index == -1) {
                                character.frame = 1;
                                character.timer = currentTime + 10000L;
                                character.triggered = false;
                            } else {
                                character.timer = currentTime + 150L;
                            }
                        } else {
                            if (character.frame == 1) {
                                character.frame = 0;
                                character.timer = currentTime + 150L;
                            } else if (character.frame == 0 && randomInt(75) == 0) {
                                character.frame = 1;
                                character.timer = currentTime + 150L;
                            }
                        }
                    }

                    character.drawFrame(g, screenX, screenY, character.frame, 0, 20);
                }
            }
        }
    }

    /**
     * Moves coord by one map length when it lies more than half a map away, which picks the nearer
     * copy on a wrapping map. With length 400, 300 becomes -100 and -250 becomes 150.
     */
    private int wrap(int coord, int mapLength) {
        if (coord < -(mapLength >> 1)) {
            coord += mapLength;
        } else if (coord > (mapLength >> 1)) {
            coord -= mapLength;
        }

        return coord;
    }

    /**
     * Each flag bit adds one layer, drawn in a fixed order from background to overlays. In state
     * 5, run passes 196766, which is 2, 4, 8, 16, 128, 65536 and 131072: level, hit effects, HUD,
     * world, sliding bars, popups and HUD back. A call made while nothing is pending only stores
     * the bits.
     */
    final void drawLayers(Graphics graphics, int flags) {
        if (dirtyMask != 0 && graphics != null) {
            graphics.setClip(0, 0, 128, 160);
            // Background
            if ((flags & 2) != 0) {
                drawLevel(graphics);
            } else if ((flags & 2097152) != 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
            } else if ((flags & 1048576) != 0) {
                Graphics g = graphics;

                g.setClip(0, 0, 128, 160);
                g.setColor(3954276);
                g.fillRect(0, 0, 128, 160);
                g.setColor(6579780);
                g.fillRoundRect(3, 12, 122, 163, 6, 6);
                g.setColor(5066551);
                g.drawRoundRect(3, 12, 122, 163, 6, 6);
                g.fillRect(67, 54, 64, 97);
                fillCircle(g, 42, 100, 52);
                g.setColor(6579780);
                fillCircle(g, 42, 106, 52);
                g.fillRect(67, 60, 64, 97);
                g.setColor(7631420);
                fillCircle(g, 42, 106, 40);
                g.setColor(11842115);
                fillCircle(g, 42, 106, 40);
                g.setColor(8685108);
                fillCircle(g, 42, 106, 16);
                g.setColor(7632430);
                drawCircle(g, 42, 106, 16);
                g.setColor(6316585);
                fillCircle(g, 42, 106, 16);
                g.setColor(7106094);
                fillCircle(g, 42, 106, 13);
            }
            // Draws the level behind a black band centred on y 80 and glyphHeight + 20 high.
            // String 43 is centred in it and shifted by the banner's pixel position, which run
            // slides across the screen in state 11.
            if ((flags & 8192) != 0) {
                Graphics g = graphics;
                drawLevel(g);
                int sx = banner.x >> 8;
                int sy = banner.y >> 8;

                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 80 - (font.glyphHeight + 20 >> 1), 128,
                        font.glyphHeight + 20);
                int textWidth = cursorE.measureWidth(strings[43]);
                cursorE.drawText(g, strings[43], sx
                        + (128 - textWidth >> 1), sy, 6);
            } else if ((flags & 32768) != 0) {
                Graphics g = graphics;
                drawLevel(g);
                // The current page's text is strings[textOrder[textPage]]. pageCount is worked out
                // once per text and kept until restartPagedText or resetPagedText clears
                // pageComputed.
                char[] text = bodyFont.wrapText(
                        strings[textOrder[textPage]],
                        bodyFont.wrapWidth);
                int textBottom = 157 - font.lineHeight;
                int visibleLines = textBottom / bodyFont.lineHeight;
                int visibleHeight = visibleLines * bodyFont.lineHeight;
                int drawLoc = 80 - (3 + bodyFont.lineHeight >> 1);
                if (!pageComputed) {
                    int textHeight = bodyFont.measureHeight(text);
                    // Text that would run into the key prompt scrolls, and pageCount is the number
                    // of possible first-line positions. With 10-pixel lines, 14 lines fit in 147
                    // pixels, so a text 200 pixels high gives 20 - 14 + 1 = 7 positions.
                    if (drawLoc + (textHeight >> 1) > 157
                            - font.lineHeight)
                        pageCount = textHeight / bodyFont.lineHeight
                                - visibleLines + 1;
                    else
                        pageCount = 1;
                    pageComputed = true;
                }
                if (pageCount > 1) {
                    // Scrolled text with a scroll bar on the right
                    g.setClip(0, 3, 128, visibleHeight);
                    // Scrolled text starts scrollLine lines above y 3 and is clipped to the
                    // visible height.
                    bodyFont.drawText(g, text, 61, 3 - scrollLine
                            * bodyFont.lineHeight, 17);
                    g.setColor(0xffffff);
                    g.drawRect(121, 6, 3, visibleHeight - 6);
                    // The thumb height is the track (6 pixels shorter than the area) split into
                    // pageCount parts, and the thumb moves one part per scrolled line. A 134-pixel
                    // track with 7 pages gives a 19-pixel thumb at y 6 + 2*19 = 44 when scrollLine is
                    // 2. pageCount is above 1 here, so the division is defined.
                    g.fillRect(121, 6 + scrollLine
                            * ((visibleHeight - 6) / pageCount), 3,
                            (visibleHeight - 6) / pageCount);
                    g.setClip(0, 0, 128, 160);
                } else {
                    bodyFont.drawText(g, text, 64, drawLoc, 3);
                }

                drawKeyPrompt(g);
            }
            if ((flags & 16) != 0) {
                drawWorld(graphics);
                cameraFocus.drawIfAlive(camera);
                // In state 8 of mode 0, a marker ring is drawn around the focused sprite when its
                // type is not 0. The ring size is twice the radius, kept between 9 and 77 pixels.
                if (state == 8 && mode == MODE_MAIN && cameraFocus.type != 0) {
                    int x = cameraFocus.pos.x - camera.x;
                    int y = cameraFocus.pos.y - camera.y;

                    x >>= 8;
                    y >>= 8;
                    int size = cameraFocus.radius << 1;
                    if (size < 9) {
                        size = 9;
                    } else if (size > 77)
                        size = 77;
                    drawMarker(graphics, targetMarker, size, x, y);
                }
            }

            if ((flags & 64) != 0) {
                Level level = editor;
                Graphics g = graphics;

                // onPageChange runs before lastPage is updated, so it still sees the previous
                // page. It runs only once per change.
                if (level.lastPage != level.page) {
                    level.onPageChange();
                    level.lastPage = level.page;
                }
                // The three slide positions are stepped once per draw, so the panel, info box and
                // dialog move at the frame rate.
                level.panelPos.integrate();
                level.infoPos.integrate();
                level.dialogPos.integrate();
                // baseX and baseY are the panel's pixel offset, and every row and column position
                // on the pages is added to them.
                int baseX = level.panelPos.x >> 8;
                int baseY = level.panelPos.y >> 8;

                g.setClip(0, 0, 128, 160);
                g.setColor(2507088);
                g.fillRoundRect(1, baseY - 2, 118, 66, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(2, baseY - 1, 116, 64, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(3, baseY, 114, 62, 6, 6);
                if (level.page > 0)
                    level.headSprite.draw(g, 128, 0, level.page - 1 >> 1,
                            24);
                // The three bodies are stacked height apart, with the middle one at y 106. The
                // player's body, and every body in mode 5, uses frames 3 to 5 instead of 0 to 2.
                for (int j = 0; j < 3; j++)
                    if (j != level.selectedBody && level.page != 5)
                        level.bodySprite.draw(g, 112,
                                106 - level.bodySprite.height + j
                                        * level.bodySprite.height, j, 10);
                    else
                        level.bodySprite.draw(g, 112,
                                106 - level.bodySprite.height + j
                                        * level.bodySprite.height, j + 3, 10);

                switch (level.page) {
                case 1: {
                    int cell = 0;
                    // Columns are the outer loop, so cell numbers the cells below the header row
                    // down each column before moving to the next. Row 0 is a header drawn with the
                    // column index as its frame.
                    for (int col = 0; col < 4; col++)
                        for (int row = 0; row < level.rowY.length; row++)
                            if (row == 0)
                                level.columnSprite.drawFrame(g, baseX
                                        + level.colX[col], baseY
                                        + level.rowY[row], col, 0, 6);
                            else {
                                int kind = level.cellState(cell);
                                if (kind == 0)
                                    level.availableSprite.drawFrame(g, baseX
                                            + level.colX[col], baseY
                                            + level.rowY[row], cell, 0, 6);
                                else if (kind == 2)
                                    level.fittedSprite.drawFrame(g, baseX
                                            + level.colX[col], baseY
                                            + level.rowY[row], cell, 0, 6);
                                else
                                    level.unavailableSprite.drawFrame(g,
                                            baseX + level.colX[col], baseY
                                                    + level.rowY[row], cell,
                                            0, 6);

                                ++cell;
                            }

                    g.setColor(7051941);
                    // halfGap is half the space between one column's right edge and the next
                    // column's left edge. The divider lines sit that far left of columns 1 to 3
                    // and run from rowTop to the last row.
                    int halfGap = (level.colX[1] - (level.colX[0] + level.unavailableSprite.width)) >> 1;
                    for (int col = 1; col < 4; col++)
                        g.drawLine(baseX + (level.colX[col] - halfGap), baseY
                                + level.rowTop, baseX
                                + (level.colX[col] - halfGap), baseY
                                + level.rowY[level.rowY.length - 1]);

                    // The marker's y uses rowY alone, without baseY, minus the panel's remaining
                    // slide distance in pixels.
                    level.canvas.drawMarker(g, level.selector,
                            level.fittedSprite.height >> 1,
                            level.colX[level.selectedCol]
                                    + (level.fittedSprite.width >> 1),
                            level.rowY[level.selectedRow + 1]
                                    - (Math.abs(level.panelPos.targetY - level.panelPos.y) >> 8));
                    break;
                }

                case 2: {
                    int titleY = baseY + 6;
                    level.canvas.font.drawText(g, level.canvas.strings[88],
                            57, titleY, 17);
                    level.drawTextAt(g, level.canvas.strings[94], titleY,
                            56 - level.canvas.font.lineHeight, 104, level.panelPos);
                    g.setClip(0, 0, 128, 160);
                    g.drawImage(level.inset, 42, 160 - level.canvas.footerImage
                            .getHeight(), 3);
                    int bodyX = level.track.bodies[level.selectedBody].sx;
                    int bodyY = level.track.bodies[level.selectedBody].sy;

                    // Arrows are drawn 35 pixels to the left and right of the selected body on the
                    // track.
                    level.selector.drawFrame(g, bodyX - 35, bodyY, 12, 0, 3);
                    level.selector.drawFrame(g, bodyX + 35, bodyY, 4, 0, 3);
                    int iconX = 112 - level.bodySprite.width;
                    int iconY = 106
                            - level.bodySprite.height + level.selectedBody
                            * level.bodySprite.height;
                    int choices = 0;
                    for (int bit = 0; bit < 3; bit++) {
                        // Each set bit of grid[stage][3] marks an available choice. The up and down
                        // arrows are drawn only when a second set bit is found, and then the loop
                        // stops.
                        if ((level.grid[level.selectedPart][3] & 1 << bit) == 0)
                            continue;
                        if (++choices > 1) {
                            level.selector.drawFrame(g, iconX, iconY - 10, 8, 0, 10);
                            level.selector.drawFrame(g, iconX, iconY + 10, 0, 0, 10);
                            break;
                        }
                    }

                    break;
                }

                case 3: {
                    level.canvas.font.drawText(g, level.canvas.strings[89],
                            57, baseY + 6 - 3, 1);
                    int startX = baseX + 18;
                    for (int row = 0; row < 3; row++) {
                        int cy = baseY + level.rowY[row + 1];
                        level.cellSprite.draw(g, startX, cy, row, 10);
                        g.setColor(0xa8a500);
                        // Each bar is 4 pixels per fill step, so a fill of 10 spans 40 pixels. The
                        // rounded border and nine single-pixel marks 8 pixels apart on each edge
                        // are drawn the same way here and on page 5.
                        g.drawRect(startX + 3, cy - 3, 4 * level.fill[row], 6);
                        g.setColor(0xf9fc01);
                        g.fillRect(startX + 3 + 1, cy - 3 + 1,
                                4 * level.fill[row] - 1, 5);
                        g.setColor(0x5862);
                        g.drawRoundRect(baseX + 18 + 1, baseY
                                + level.rowY[row + 1] - 3 - 2, 83, 9, 6, 6);
                        g.setColor(0x29c6ce);
                        g.drawRoundRect(baseX + 18 + 2, baseY
                                + level.rowY[row + 1] - 3 - 1, 81, 7, 6, 6);
                        for (int mark = 1; mark < 10; mark++) {
                            g.setColor(0x5862);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 4, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 4);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 3, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 3);
                            g.setColor(0x29c6ce);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 3, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 3);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 2, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 2);
                        }

                    }

                    // The marker sits at the end of the selected body's bar, 4 * fill - 2 pixels
                    // in.
                    level.canvas.drawMarker(g, level.selector, 4, startX
                            + ((level.fill[level.selectedBody] << 2) - 2), baseY
                            + level.rowY[level.selectedBody + 1]
                            - (Math.abs(level.panelPos.targetY - level.panelPos.y) >> 8));
                    int bodyX = level.track.bodies[level.selectedBody].sx;
                    int bodyY = level.track.bodies[level.selectedBody].sy;
                    level.selector.drawFrame(g, bodyX - 35, bodyY, 12, 0, 3);
                    level.selector.drawFrame(g, bodyX + 35, bodyY, 4, 0, 3);
                    int iconX = 112 - level.bodySprite.width;
                    int iconY = 106 - level.bodySprite.height
                            + level.selectedBody * level.bodySprite.height;
                    level.selector.drawFrame(g, iconX, iconY - 10, 8, 0, 10);
                    level.selector.drawFrame(g, iconX, iconY + 10, 0, 0, 10);
                    break;
                }

                case 4: {
                    int titleY = baseY + 6;
                    level.canvas.font.drawText(g, level.canvas.strings[90],
                            57, titleY, 1);
                    // changingDistance selects both the help text and the arrows. While changing,
                    // vertical arrows spread by cursor % 4; otherwise the left, right, up and down
                    // arrows of the other pages are drawn.
                    int textId = level.changingDistance ? 92 : 93;
                    level.drawTextAt(g, level.canvas.strings[textId], titleY,
                            56 - level.canvas.font.lineHeight, 104, level.panelPos);
                    g.setClip(0, 0, 128, 160);
                    if (level.changingDistance) {
                        int spread = 10 + level.canvas.cursor % 4;
                        int arrowX = level.track.bodies[level.selectedBody].sx + 35;
                        int bodyY = level.track.bodies[level.selectedBody].sy;
                        level.selector.drawFrame(g, arrowX, bodyY - spread, 8, 0, 3);
                        level.selector.drawFrame(g, arrowX, bodyY + spread, 0, 0, 3);
                    } else {
                        int bodyX = level.track.bodies[level.selectedBody].sx;
                        int bodyY = level.track.bodies[level.selectedBody].sy;

                        level.selector.drawFrame(g, bodyX - 35, bodyY, 12, 0, 3);
                        level.selector.drawFrame(g, bodyX + 35, bodyY, 4, 0, 3);
                        int iconX = 112 - level.bodySprite.width;
                        int iconY = 106
                                - level.bodySprite.height + level.selectedBody
                                * level.bodySprite.height;
                        level.selector.drawFrame(g, iconX, iconY - 10, 8, 0, 10);
                        level.selector.drawFrame(g, iconX, iconY + 10, 0, 0, 10);
                    }
                    break;
                }

                case 5: {
                    level.canvas.font.drawText(g, level.canvas.strings[91],
                            57, baseY + 6 - 3, 17);
                    g.drawImage(level.gridImage, baseX + 18 + 3, baseY
                            + level.rowY[1], 6);
                        // Ten swatches per row, 8 pixels apart. The outline uses entry 1 of each
                        // colour slot, and the fill uses entry 5 on the first swatch row and entry
                        // 8 on the second.
                        for (int color = 0; color < 10; color++) {
                        g.setColor(level.canvas.colorTable[color][1]);
                        g.drawRect(baseX + 18 + (color << 3) + 3, baseY
                                + level.rowY[2] - 3, 8, 6);
                        g.setColor(level.canvas.colorTable[color][5]);
                        g.fillRect(baseX + 18 + (color << 3) + 3 + 1, baseY
                                + level.rowY[2] - 3 + 1, 6, 5);
                    }

                    for (int color = 0; color < 10; color++) {
                        g.setColor(level.canvas.colorTable[color][1]);
                        g.drawRect(baseX + 18 + (color << 3) + 3, baseY
                                + level.rowY[3] - 3, 8, 6);
                        g.setColor(level.canvas.colorTable[color][8]);
                        g.fillRect(baseX + 18 + (color << 3) + 3 + 1, baseY
                                + level.rowY[3] - 3 + 1, 6, 5);
                    }

                    for (int row = 0; row < 3; row++) {
                        level.cellSprite.draw(g, baseX + 18, baseY
                                + level.rowY[row + 1], row + 3, 10);
                        g.setColor(0x5862);
                        g.drawRoundRect(baseX + 18 + 1, baseY
                                + level.rowY[row + 1] - 3 - 2, 83, 9, 6, 6);
                        g.setColor(0x29c6ce);
                        g.drawRoundRect(baseX + 18 + 2, baseY
                                + level.rowY[row + 1] - 3 - 1, 81, 7, 6, 6);
                        for (int mark = 1; mark < 10; mark++) {
                            g.setColor(0x5862);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 4, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 4);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 3, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 3);
                            g.setColor(0x29c6ce);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 3, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] - 3);
                            g.drawLine(baseX + 18 + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 2, baseX + 18
                                    + (mark << 3) + 2, baseY
                                    + level.rowY[row + 1] + 2);
                        }

                    }

                    int slotX = baseX + 18;
                    int slotY = baseY;
                    // Each slot is 8 pixels wide. colourCursor's marker is offset a further 6 pixels and
                    // placed in the row chosen by focusRow, past the header row.
                    g.drawImage(level.markImage, slotX + 8 * level.firstColour, slotY + level.rowY[1],
                            6);
                    g.drawImage(level.markImage, slotX + 8 * level.bodyColour, slotY + level.rowY[2],
                            6);
                    g.drawImage(level.markImage, slotX + 8 * level.spotColour, slotY + level.rowY[3],
                            6);
                    slotX += 8 * level.colourCursor + 6;
                    slotY += level.rowY[level.focusRow + 1];
                    level.canvas.drawMarker(g, level.selector, 4, slotX, slotY);
                    break;
                }
                }

                // The track is updated after the page is drawn, using the canvas camera.
                level.track.update(level.canvas.camera);
            }
            if ((flags & 131072) != 0)
                hud.drawBack(graphics);
            if ((flags & 4) != 0) {
                Graphics g = graphics;
                // In state 5, nearbyCount falls by 14 at most once per 100 ms of game time, down
                // to 0. The player's pose is 5 while the count stays at 64 or more.
                if (state == 5) {
                    if (nearbyCount > 0) {
                        if (currentTime - lastDecayTime > 100L) {
                            nearbyCount = Math.max(nearbyCount - 14, 0);
                            lastDecayTime = currentTime;
                        }
                        if (nearbyCount < 64)
                            player.pose = 0;
                        else
                            player.pose = 5;
                    }
                    // A hit shows one full red frame. The sound plays only when timers[2] has
                    // passed, vibration lasts 150 ms when enabled, and the flag is cleared so the
                    // flash is not repeated.
                    if (player.hitFlag) {
                        g.setColor(0xff0000);
                        g.fillRect(0, 0, 128, 160);
                        if (player.timers[2] < currentTime)
                            audio.play(8, false);
                        if (settings.vibrate)
                            display.vibrate(150);
                        player.hitFlag = false;
                    }
                }
            } else if ((flags & 262144) != 0) {
                Level level = editor;
                Graphics g = graphics;
                // The info box sits at infoPos. On page 1 it shows the selected part's name
                // (string 19 + part) and description (string 31 + part, with string 129 filling
                // its '%'). On pages 3 and 4 it shows the track's bodies.
                int boxY = level.infoPos.y >> 8;
                g.setColor(2507088);
                g.fillRoundRect(5, boxY - 2, 118, 62, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(6, boxY - 1, 116, 61, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(7, boxY, 114, 60, 6, 6);
                if (level.page == 1) {
                    int textY = boxY + 3;
                    level.canvas.bodyFont.drawText(g,
                            level.canvas.strings[19 + level.selectedPart], 10, textY, 4);
                    level.drawTextAt(g, replacePlaceholder(
                            level.canvas.strings[31 + level.selectedPart],
                            level.canvas.strings[129]), textY, 160
                            - (textY + level.canvas.bodyFont.lineHeight + level.canvas.footerImage
                                    .getHeight()), 108, level.infoPos);
                    g.setClip(0, 0, 128, 160);
                } else if (level.page == 3 || level.page == 4) {
                    g.setColor(0xffffff);
                    g.drawLine(level.track.bodies[0].sx, level.track.bodies[0].sy,
                            level.track.bodies[2].sx, level.track.bodies[2].sy);
                    // Body circles have radius (3 + fill) >> 1, so a fill of 5 gives 4. The
                    // selected body is red while its distance is changing and blue otherwise.
                    for (int k = 0; k < 3; k++) {
                        if (level.changingDistance && k == level.selectedBody)
                            g.setColor(0xff3615);
                        else if (k == level.selectedBody)
                            g.setColor(0x1424ff);
                        else
                            g.setColor(0xffffff);
                        drawCircle(g, level.track.bodies[k].sx,
                                level.track.bodies[k].sy,
                                3 + level.fill[k] >> 1);
                    }

                }
                boxY = (level.dialogPos.y >> 8) + 20;
                int boxX = (level.dialogPos.x >> 8) + 17;
                g.drawImage(level.dialogArrow, 109, (level.dialogPos.y >> 8)
                        + 20 + 2 + level.dialogIcon.getHeight(), 20);
                g.setColor(2507088);
                g.fillRoundRect(boxX - 2, boxY - 2, 113, 124, 6, 6);
                g.setColor(5416912);
                g.fillRoundRect(boxX - 1, boxY - 1, 112, 122, 6, 6);
                g.setColor(3761525);
                g.fillRoundRect(boxX, boxY, 111, 120, 6, 6);
                g.drawImage(level.dialogIcon, level.dialogPos.x >> 8, (level.dialogPos.y >> 8)
                        + 20 + 2, 20);
                // The else below pairs with the inner if, so nothing is drawn here when dialogOpen
                // is false and the dialog timer has run out. Text whose half-extent below the
                // centre line at 80 would reach the footer goes to the scrolling menu panel,
                // shifted with the dialog. Shorter text is drawn centred.
                if (level.dialogOpen || level.dialogPos.stepsLeft > 0)
                    if (80 + (level.canvas.bodyFont.measureHeight(level.dialogText
                        .toCharArray()) >> 1) > 160
                        - level.canvas.footerImage.getHeight()) {
                    level.textPanel.xShift = level.dialogPos.x >> 8;
                    level.textPanel.paint(g);
                } else {
                    level.canvas.bodyFont.drawText(g, level.dialogText.toCharArray(),
                            (level.dialogPos.x >> 8) + 64 + 8, (level.dialogPos.y >> 8)
                                    + 20 + 60, 3);
                }
            }
            if ((flags & 65536) != 0) {
                Graphics g = graphics;
                // Type 0 popups are combo counts. They gain a "+", and the newest one also gets
                // string 44, plus "!!" at 15 or more, so "15" becomes "+15" + string 44 + "!!".
                // Their text must parse as an integer. Each popup steps its Point after drawing.
                for (int i = 0; i < popups.size(); i++) {
                    Object effect[] = (Object[]) popups
                            .elementAt(i);
                    int type = ((Integer) effect[0]).intValue();
                    String text = (String) effect[1];
                    Point p = (Point) effect[2];
                    BitmapFont font = (BitmapFont) effect[3];
                    // i-- keeps the loop from skipping the popup that moves into the removed
                    // place.
                    if (p.state == 1) {
                        popups.removeElementAt(i--);
                        continue;
                    }
                    int anchor = 3;
                    if (type == 0) {
                        if (i == popups.size() - 1) {
                            String exclamations = "";
                            if (Integer.parseInt(text) >= 15)
                                exclamations = "!!";
                            text = text + strings[44]
                                    + exclamations;
                        }
                        text = "+" + text;
                        anchor = 36;
                    }
                    font.drawText(g, text, p.x - camera.x >> 8, p.y
                            - camera.y >> 8, anchor);
                    p.integrate();
                }

            }
            if ((flags & 0x4000) != 0)
                drawWorld(graphics);
            if ((flags & 0x100) != 0)
                hud.drawFront(graphics);
            // Only one of these is drawn: panel, HUD, tutorial banner or title layer, in that
            // priority.
            if ((flags & 0x400) != 0)
                screenManager.panel.paint(graphics);
            else if ((flags & 8) != 0)
                hud.paint(graphics);
            else if ((flags & 512) != 0) {
                Graphics g = graphics;
                int sx = banner.x >> 8;
                int sy = banner.y >> 8;
                // The tutorial text is wrapped to 116 pixels, and the black band is sized to it
                // and centred on y 80.
                char[] text = cursorE.wrapText(tutorialText, 116);
                int textHeight = cursorE.measureHeight(text);
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 80 - ((textHeight >> 1) + 6), 128, textHeight + 6 + 3);
                cursorE.drawText(g, text, sx + 64, sy, 3);
            } else if ((flags & 32) != 0) {
                Graphics g = graphics;
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                // State 2 shows the title image centred; state 3 shows the overlay at the top with
                // the blinking key prompt.
                if (state == 2 && titleImage != null)
                    g.drawImage(titleImage, 64, 80, 3);
                else if (state == 3 && overlayImage != null) {
                    g.drawImage(overlayImage, 64, 3, 17);
                    drawKeyPrompt(g);
                }
            }
            // Loading progress bar
            if ((flags & 2048) != 0) {
                Graphics g = graphics;
                // The bar stays up until progressValue reaches progressMax plus extraLoadSteps, so
                // extraLoadSteps keeps it visible past a full load.
                if (progressValue < progressMax + extraLoadSteps) {
                    // The bar blacks out the whole screen and fills a 9-pixel strip
                    // progressBarWidth long inside a frame; the clip cuts the fill off at x 121.
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(0xf9f9f9);
                    g.drawRect(6, 74, 116, 12);
                    g.setClip(0, 0, 121, 160);
                    g.setColor(0xff2222);
                    g.fillRect(8, 76, progressBarWidth, 9);
                    // The label waits until its string and the font exist.
                    if (strings[1] != null && font != null)
                        font.drawText(g, strings[1], 64, 71,
                                0x21);
                }
            }
            // Sliding top and bottom bars
            if ((flags & 128) != 0) {
                Graphics g = graphics;
                g.setClip(0, 0, 128, 160);
                if (topBarVisible) {
                    // A slide starts only when its target differs, so a slide already running is
                    // not restarted on every draw.
                    if (topBarPos.targetY >> 8 != 0)
                        topBarPos.moveTo(0, 0, 3);
                } else if (topBarPos.targetY >> 8 != -headerImage
                        .getHeight())
                    topBarPos.moveTo(0, -headerImage
                            .getHeight(), 3);
                if (bottomBarVisible) {
                    if (bottomBarPos.targetY >> 8 != 160)
                        bottomBarPos.moveTo(0, 160, 3);
                } else if (bottomBarPos.targetY >> 8 != 160
                        + footerImage.getHeight())
                    bottomBarPos.moveTo(0, 160
                            + footerImage.getHeight(), 3);
                fadePos.advance(baseTime);
                topBarPos.integrate();
                bottomBarPos.integrate();
                // topBarVisible and bottomBarVisible are set after the slides are aimed above. A change
                // in focus or soft keys therefore moves the bars one drawn frame later.
                if (screenManager.panel.headerTitleId != 0)
                    topBarVisible = true;
                else
                    topBarVisible = false;
                int barY = topBarPos.y >> 8;
                // The header is skipped in states 6 and 7, and in state 4 when the panel kind is
                // 6. It also stops being drawn once it has slid fully up.
                if ((state != 4 || screenManager.panel.kind != 6)
                        && barY > -headerImage.getHeight()
                        && state != 7 && state != 6) {
                    g.drawImage(headerImage, 0, barY, 20);
                    font.drawText(g,
                            strings[screenManager.panel.headerTitleId],
                            64, 3 + barY, 1);
                }
                // A value of 6 in leftAction or rightAction means no label on that side. When both are 6, the
                // bottom bar slides away.
                if (leftAction == 6 && rightAction == 6)
                    bottomBarVisible = false;
                else {
                    bottomBarVisible = true;
                    // States 5, 7, 10 and 11 hide the footer picture but still draw the soft-key
                    // icons.
                    if (state != 5 && state != 7
                            && state != 10 && state != 11)
                        g.drawImage(footerImage, 0,
                                bottomBarPos.y >> 8, 36);
                    if (leftAction > 6) {
                        // The cast requires hud to be a GameHud whenever leftAction is above 6. The
                        // frame is (leftAction - 6) * 3 - 1, so leftAction 7 gives 2 and 8 gives 5. The full
                        // sprite is shown once cooldownEnd has passed.
                        GameHud gameHud = (GameHud) hud;
                        if (player.cooldownEnd < currentTime)
                            gameHud.fullSprite.drawFrame(g, 4,
                                    (bottomBarPos.y >> 8) - 2,
                                    (leftAction - 6) * 3 - 1, 0, 36);
                        else
                            gameHud.emptySprite.drawFrame(g, 4,
                                    (bottomBarPos.y >> 8) - 2,
                                    (leftAction - 6) * 3 - 1, 0, 36);
                    } else if (leftAction != 6)
                        softKeyIcons.drawFrame(g, 4,
                                (bottomBarPos.y >> 8) - 2, leftAction,
                                0, 36);
                    if (rightAction != 6)
                        softKeyIcons.drawFrame(g, 124,
                                (bottomBarPos.y >> 8) - 2, rightAction,
                                0, 40);
                }
            }
                        // Tutorial layer: the header, string 123 as its title, then the HUD's
                        // tutorial drawing.
                        if((flags & 0x1000) != 0)
            {
                      System.out.println("Drawing the tutorial text");
                      graphics.drawImage(headerImage, 0, 0, 20);
                      font.drawText(graphics, strings[123], 64, 3, 1);
                      hud.drawTutorial(graphics);
           }
                        if((flags & 0x00080000) != 0)
                        {
                            font.drawText(graphics, strings[146], 64, 80, 0x21);
                        }

                        // Shown in mode 0 once the key sequence is complete and the extra key is
                        // armed.
                        if(this.konamiStep == 6 && this.cheatArmed && this.mode == MODE_MAIN)
                        {
                            graphics.setClip(0, 0, 128, 160);
                            bodyFont.drawText(graphics,"CHEATER!",0,160, 0x24);
                        }

                        // frame drives the marker rings, the edge-arrow pulse and the lightning
                        // blink. It advances only in state 5 or while hasMessage is set.
                        if(state == 5 || hasMessage)
                        {
                            frame += 1;
                        }

            // Drawing clears the pending bits; otherwise the requested bits are stored for the
            // next call, normally the one from paint.
            dirtyMask = 0;
        } else {
            dirtyMask = flags;
        }
    }

    /**
     * Positions are 8.8 fixed point, so ">> 8" turns them into pixels. Eases the camera towards
     * cameraFocus each call, draws the timed event trail and the sprites, then advances the
     * overlay actors.
     */
    private void drawWorld(Graphics graphics) {
        int camX = camera.x;
        int camY = camera.y;

        // Target offsets are half the 128x160 screen (64, 80 px), or 60 px when state is 8, so
        // the sprite sits at that screen point.
        int targetOffsetX = 64 << 8; // 16384
        int targetOffsetY = 80 << 8; // 20480
        int targetOffsetYTutorial = 60 << 8; // 15360

        int targetX = camX + targetOffsetX;
        int targetY;

        if (state == 8) {
            targetY = camY + targetOffsetYTutorial;
        } else {
            targetY = camY + targetOffsetY;
        }

        // x closes a third of the gap per call and y a sixth. A focus 60 pixels right of its
        // target moves the camera 20 pixels on this call.
        if (cameraFocus.pos.x != targetX) {
            camera.x = camera.x + ((cameraFocus.pos.x - targetX) / 3);
        }

        if (cameraFocus.pos.y != targetY) {
            camera.y = camera.y + ((cameraFocus.pos.y - targetY) / 6);
        }

        if (mode == 1) {
            camera.x = 0;
            camera.y = Math.max(camera.y, 0);
            camera.y = Math.min(camera.y, 36864 - (160 << 8));
        }
        if (lightningUntil > currentTime) {
            // The trail is drawn only on even frames, so it blinks until lightningUntil passes, and
            // is cleared once it expires.
            if ((frame & 1) == 0) {
                graphics.setColor(16777096);
                for (int i = 0; i < lightningPoints.size() - 1; i++) {
                    Point p1 = (Point) lightningPoints.elementAt(i);
                    Point p2 = (Point) lightningPoints.elementAt(i + 1);
                    int x1 = p1.x - camera.x;
                    int y1 = p1.y - camera.y;
                    int x2 = p2.x - camera.x;
                    int y2 = p2.y - camera.y;
                    drawZigzag(graphics, x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8);
                }
            }
        } else if (lightningPoints.size() > 0) {
            lightningPoints.removeAllElements();
        }

        // Drawn from the end of the list backward, skipping the focus, which the flag-16 layer
        // draws afterwards with drawIfAlive.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if ((!sprite.dead) && (!sprite.equals(cameraFocus))) {
                if ((mode == MODE_MAIN) && (state == 5)) {
                    if (((sprite.onScreen) || (sprite.equals(nearestPrey)))) { 
                        int screenX = (sprite.pos.x - camera.x) >> 8;
                        int screenY = (sprite.pos.y - camera.y) >> 8;

                        // Off-screen indicator pointing towards weaker sprites
                        if ((player.flags & 1024) != 0) {
                            // With player flag 1024, an arrow at the screen edge points toward
                            // each weaker sprite beyond it. range, a quarter of that sprite's
                            // level, widens the margin, and on every third frame the arrow is
                            // inset 2 pixels so it pulses.
                            if (sprite.level < player.level) {
                                int x = screenX;
                                int y = screenY;

                                int range = sprite.level >> 2;

                                int insetY = 0;
                                int insetX = 0;
                               

                                int frameMod = frame % 3;
                                if (frameMod == 0) {
                                    insetY = 2;
                                    insetX = 2;
                                }


                                int hudHeight = hud.topBar.getHeight();
                                int bottomBarHeight = hud.bottomBar.getHeight() + 2;

                                if ((x + range < 0) && (y + range < hudHeight)) {
                                    edgeArrow.drawFrame(graphics, insetX, hudHeight + insetY, 6, 0, 20);
                                } else if ((x - range > 128) && (y + range < bottomBarHeight)) {
                                    edgeArrow.drawFrame(graphics, 128 - edgeArrow.width - insetX, bottomBarHeight + insetY, 10, 0, 20);
                                } else if ((x + range < 0) && (y - range > 160)) {
                                    edgeArrow.drawFrame(graphics, insetX, 160 - edgeArrow.height - insetY, 2, 0, 20);
                                } else if ((x - range > 128) && (y - range > 160)) {
                                    edgeArrow.drawFrame(graphics, 128 - edgeArrow.width - insetX, 160 - edgeArrow.height - insetY, 14, 0, 20);
                                } else if (x - range > 128) {
                                    edgeArrow.drawFrame(graphics, 128 - edgeArrow.width - insetX, y, 12, 0, 20);
                                } else if (x + range < 0) {
                                    edgeArrow.drawFrame(graphics, insetX, y, 4, 0, 20);
                                } else if (y - range > 160) {
                                    edgeArrow.drawFrame(graphics, x, 160 - edgeArrow.height - insetY, 0, 0, 20);
                                } else if ((y + range < 0) && (x < hud.leftEdge)) {
                                    edgeArrow.drawFrame(graphics, x, hudHeight + insetY, 8, 0, 20);
                                } else if ((y + range < 0) && (x < hud.rightEdge)) {
                                    edgeArrow.drawFrame(graphics, x, hudHeight + insetY, 8, 0, 20);
                                } else if (y + range < 0) {
                                    edgeArrow.drawFrame(graphics, x, bottomBarHeight + insetY, 8, 0, 20);
                                }
                            }
                        }

                        // The ring marks nearestUnit only when it is weaker than the player and
                        // the round is still running. The loader sets both preyMarker and
                        // targetMarker to edgeArrow.
                        if ((sprite.equals(nearestUnit)) && (nearestUnit.level < player.level) && (!roundOver)) {
                            int size = sprite.radius << 1;
                            if (size < 9) {
                                size = 9;
                            }
                            Actor indicatorSprite;
                            if (sprite != player.target) {
                                indicatorSprite = preyMarker;
                            } else {
                                indicatorSprite = targetMarker;
                            }
                            drawMarker(graphics, indicatorSprite, size, screenX, screenY);
                        }
                    }
                }
                if (sprite.onScreen) {
                    sprite.draw(camera);
                }
            }
        }

        // markerB is updated together with coinSprite, so it must be non-null whenever coinSprite
        // is.
        if (coinSprite != null) {
            coinSprite.update(currentTime);
            markerB.update(currentTime);
        }
        if (buttonC != null) {
            buttonC.update(currentTime);
        }
    }


    /**
     * Does nothing until run's first pass has made the fonts. It draws the bits stored by the last
     * drawLayers call and clears them; repaintDisabled tells run not to request another repaint
     * meanwhile.
     */
    public final void paint(Graphics graphics) {
        if (font == null) {
            return;
        }
        repaintDisabled = true;
        this.graphics = graphics;
        drawLayers(this.graphics, dirtyMask);
        dirtyMask = 0;
        repaintDisabled = false;
    }

  /**
   * One game tick, called by run in state 5. It first handles mode-specific timers, then removes,
   * respawns or scans each sprite. Next it moves each sprite, tests it against the map's animated
   * objects and every later sprite, and resolves bounces, damage and kills. Finally it places each
   * sprite with moveEntity.
   */
  private void updateFrame() {
    // nearRadius is the player's reach in pixels: 34, plus 18, 12 or 6 for the strongest of flags
    // 0x400, 0x200 and 0x100. It is squared below, so with 0x400 it becomes 52 * 52 = 2704.
    int nearRadius = 34;
    int nearestDist = Integer.MAX_VALUE;
    this.nearestUnit = null;
    this.nearestPrey = null;
    if (this.mode == 1) {
      // A savedLevel of 0 means nothing is stored. The stored level comes back once shrinkUntil has
      // passed.
      if (this.shrinkUntil < this.currentTime && this.player.savedLevel != 0) {
        this.audio.play(11);
        this.player.level = this.player.savedLevel;
        this.player.savedLevel = 0;
        this.player.refresh();
        this.player.timers[11] = 1500L + this.currentTime;
        this.player.mode = 1;
      }
      if (this.animUntil > this.currentTime) {
        // animFrame steps through 0 to 3 while animUntil is running.
        this.animFrame = ++this.animFrame % 4;
      }
      // In mode 1 an over round waits for comboUntil to pass and then enters state 10.
      if (this.roundOver && this.comboUntil < this.currentTime) {
        this.state = 10;
        return;
      }
    } else if (this.mode == MODE_MAIN && this.state == 5) {
      if ((this.player.flags & 0x400) != 0) {
        nearRadius += 18;
      } else if ((this.player.flags & 0x200) != 0) {
        nearRadius += 12;
      } else if ((this.player.flags & 0x100) != 0) {
        nearRadius += 6;
      }
      nearRadius *= nearRadius;
      if (this.strikeUntil > this.currentTime) {
        this.player.locked = false;
        if (this.player.owner != null && !this.player.owner.dead) {
          int targetAngle = angleBetween(this.player.pos, this.player.owner.pos);
          // The angle snaps to the target when within turnRate; otherwise it turns the short way.
          // For angle 10 and target 250, 0xFF & -240 is 16, below 128, so the angle decreases
          // through 0. A target of 0 is compared as 256.
          int angleDiff;
          // turn toward the owner by at most turnRate per frame
          if (Math.abs(angleDiff = this.player.angle - (targetAngle == 0 ? 256 : targetAngle)) <= this.player.turnRate) {
            this.player.angle = targetAngle;
          } else if ((0xFF & angleDiff) < 128) {
            this.player.angle -= this.player.turnRate;
          } else {
            this.player.angle += this.player.turnRate;
          }
        }
        this.player.angle &= 0xFF;
        this.player.lastAngle = this.player.angle;
        // A combo started during the strike releases the owner link and caps speed at maxSpeed.
        if (this.comboCount > 0 && this.canRetreat) {
          this.strikeUntil = 0L;
          this.player.owner = null;
          this.player.speed = Math.min(this.player.speed, this.player.maxSpeed);
        }
      } else {
        this.strikeUntil = 0L;
        this.player.owner = null;
      }
      // Reaching the stage's kill target ends the round. The player runs at full speed, a fixed
      // placeholder sprite at the player's spot takes the camera, and state 10 follows once the
      // player can no longer attack.
      if (this.killCount >= EventListener.levelTargets[this.stageIndex]) {
        this.player.speed = this.player.maxSpeed;
        if (!this.roundOver) {
          this.roundOver = true;
          this.cameraFocus = new Sprite(this, 50, 0, 0);
          this.cameraFocus.pos = this.player.pos.copy();
        }
        this.moveEntity(this.player);
        if (!this.player.canAttack) {
          this.state = 10;
          return;
        }
      }
      if (this.gauges[this.player.slot] != null || this.part128TopActors[this.player.slot] != null) {
        // gaugeTarget is 900 at rest and 0 at full speed; half of maxSpeed gives 900 - 50 * 9 =
        // 450.
        int gaugeTarget = 900 - Math.min(100, this.player.speed * 100 / this.player.maxSpeed) * 9;
        // ease the gauges toward the target value
        if (this.gauges[this.player.slot] != null && this.gauges[this.player.slot].value != gaugeTarget) {
          // Each tick closes about 1% of the gap, and >> 8 rounds down. A gap of 500 moves the
          // value 5, a positive gap under 100 moves it 0, and a negative gap under 100 moves it
          // -1.
          this.gauges[this.player.slot].value += ((gaugeTarget - this.gauges[this.player.slot].value) << 8) / 100 >> 8;
        }
        if (this.part128TopActors[this.player.slot] != null && this.part128TopActors[this.player.slot].value != gaugeTarget) {
          this.part128TopActors[this.player.slot].value += ((gaugeTarget - this.part128TopActors[this.player.slot].value) << 8) / 100 >> 8;
          this.part128Actors[this.player.slot].value = this.part128TopActors[this.player.slot].value;
        }
      }
      // The slot's part-4 actor starts (state 3) once the cooldown has passed, if the actor is
      // idle.
      if (this.part4Actors[this.player.slot] != null && (this.player.flags & 4) != 0 && this.player.cooldownEnd < this.currentTime && this.part4Actors[this.player.slot].state == 0) {
        this.part4Actors[this.player.slot].state = 3;
        this.part4Actors[this.player.slot].timer = this.currentTime;
      }
      // Each expired nonzero player timer plays its sound once and is reset to 0, so it does not
      // play again.
      if (this.player.timers[3] < this.currentTime && this.player.timers[3] != 0L) {
        this.audio.play(17);
        this.player.timers[3] = 0L;
      }
      if (this.player.timers[2] < this.currentTime && this.player.timers[2] != 0L) {
        try {
          Thread.sleep(60L);
        } catch (Exception exception) {}
        this.audio.play(15);
        this.player.timers[2] = 0L;
      }
      if (this.player.timers[0] < this.currentTime && this.player.timers[0] != 0L) {
        this.audio.play(18);
        this.player.timers[0] = 0L;
      }
    }
    // viewX and viewY become the map position of the screen's top-left corner, wrapped into the
    // map, for the touch test below.
    int viewX = ((this.camera.x << 1 >> 1) >> 8) % this.mapWidth;
    int viewY = ((this.camera.y << 1 >> 1) >> 8) % this.mapHeight;
    if (viewX < 0) {
      viewX += this.mapWidth;
    }
    if (viewY < 0) {
      viewY += this.mapHeight;
    }
    viewX -= 64;
    viewY -= 80;
    int size = this.sprites.size();
    // size is not raised for sprites appended during this loop, so respawned copies are first
    // visited by the second loop, which takes a fresh count.
    for (int i = 0; i < size; i++) {
      Sprite sprite;
      // A sprite whose owner has died loses that link first.
      if ((sprite = (Sprite) this.sprites.elementAt(i)).owner != null && sprite.owner.dead) {
        sprite.owner = null;
      }
      // In mode 0, a dead type-13 sprite ends the round by setting killCount to the target. A dead
      // type-14 sprite adds 1/18 of the target and strengthens its parent, which must be non-null.
      // Type 18 is handled separately below.
      if (sprite.dead) {
        if (sprite.type != 18) {
          if (this.mode == MODE_MAIN) {
            if (sprite.type == 13) {
              this.killCount = EventListener.levelTargets[this.stageIndex];
            } else if (sprite.type == 14) {
              this.killCount += EventListener.levelTargets[this.stageIndex] / 18;
              Sprite parent;
              (parent = sprite.parent).target = null;
              parent.charges--;
              if (sprite.hp <= 0) {
                parent.hp = parent.maxHp;
              }
              parent.flashWhite = true;
              parent.cooldownEnd = this.currentTime + 3000L;
              parent.owner = this.player;
              parent.phase = 0;
              parent.maxSpeed += 2;
              parent.turnRate++;
              sprite.showLightning(4, -1);
            }
          }
          // Removing an element moves the next sprite into place i, so i and size are both
          // lowered.
          this.sprites.removeElementAt(i--);
          size--;
          if (sprite.equals(this.cameraFocus)) {
            this.selectFocus();
          }
          // A dead sprite with flag 0x1000 is replaced by a fresh one with the same id at a random
          // spot and heading. A replacement that can attack is pushed half a map away from the
          // focus, and its trail is reset so it draws no streak back to the old place.
          if ((sprite.flags & 0x1000) != 0) {
            // respawning kind: put a fresh copy somewhere on the map
            Sprite respawned;
            (respawned = new Sprite(this, sprite.spriteId, this.randomInt(this.mapWidth), this.randomInt(this.mapHeight))).angle = respawned.lastAngle = this.randomInt(256);
            respawned.speed = respawned.maxSpeed;
            this.sprites.addElement(respawned);
            this.moveEntity(respawned);
            if (respawned.canAttack) {
              // Needs a non-null cameraFocus. The offset is half the map size along
              // angleBetween(cameraFocus, respawned).
              int direction = angleBetween(this.cameraFocus.pos, respawned.pos);
              respawned.pos.x += (this.mapWidth >> 1) * cosOf(direction);
              respawned.pos.y += (this.mapHeight >> 1) * sinOf(direction);
              this.moveEntity(respawned);
            }
            if (respawned.trail != null) {
              for (int j = 0; j < respawned.trail.length; j++) {
                respawned.trail[j].x = respawned.pos.x;
                respawned.trail[j].y = respawned.pos.y;
              }
            }
          }
        } else if ((sprite.flags & 0x1000) != 0) {
          // A dead type-18 sprite with flag 0x1000 comes back at a random spot. Without the flag
          // it is removed and the round ends in state 10.
          sprite.dead = false;
          sprite.angle = sprite.lastAngle = this.randomInt(256);
          sprite.pos.x = this.randomInt(this.mapWidth);
          sprite.pos.y = this.randomInt(this.mapHeight);
          this.moveEntity(sprite);
        } else {
          this.sprites.removeElementAt(i--);
          size--;
          if (sprite.equals(this.cameraFocus)) {
            this.selectFocus();
          }
          this.state = 10;
          this.roundOver = true;
        }
      } else {
        // collided is reset every tick, so resolveCollision's skip rule only applies within one
        // tick.
        sprite.collided = false;
        if (this.mode == MODE_MAIN && sprite.type != 0) {
          if ((sprite.flags & 0x2000) == 0) {
            int dx = (sprite.pos.x - this.player.pos.x) >> 8;
            int dy = (sprite.pos.y - this.player.pos.y) >> 8;
            int distSq = dx * dx + dy * dy;
            // Only lower-level sprites count, and only while nearbyCount < 64. nearestUnit must also lie
            // inside nearRadius, which shrinks to the best distance found. nearestPrey is simply the
            // closest.
            if (this.nearbyCount < 64 && sprite.level < this.player.level) {
              if (distSq < nearRadius) {
                nearRadius = distSq;
                this.nearestUnit = sprite;
              }
              if (distSq < nearestDist) {
                nearestDist = distSq;
                this.nearestPrey = sprite;
              }
            }
          }
          if (this.roundOver && sprite.type == 12 && sprite.parent != null) {
            sprite.flashWhite = true;
          }
        }
      }
    }
    int count = this.sprites.size();
    // Second pass: movement and contacts for every sprite still in the list.
    for (int i = 0; i < count; i++) {
      Sprite sprite = (Sprite) this.sprites.elementAt(i);
      boolean frozen = false;
      if (this.mode == 1) {
        switch (sprite.type) {
          case 0:
            break;
          case 23:
          case 24:
            // While waveUntil runs, these sprites home on the player; while selection is -1 all
            // of them do, otherwise only sprite id 42. A fresh move takes 910 ms to arrive.
            if (this.waveUntil > this.currentTime && (sprite.spriteId == 42 || this.selection == -1)) {
              if (sprite.pos.targetX != this.player.pos.x || sprite.pos.targetY != this.player.pos.y) {
                if (sprite.pos.arriveAt == 0L) {
                  sprite.pos.setTarget(this.player.pos.x >> 8, this.player.pos.y >> 8, 910L, this.currentTime);
                } else {
                  // retarget the running move to the player's current position
                  Point ps = sprite.pos;
                  Point tp = this.player.pos;
                  // The tick that equals arriveAt is skipped, because remaining would be 0 there.
                  // Otherwise the step is the remaining gap per remaining millisecond.
                  if (ps.arriveAt != this.currentTime) {
                    long remaining = ps.arriveAt - this.currentTime;
                    ps.targetX = tp.x;
                    ps.targetY = tp.y;
                    ps.stepX = (int) ((ps.targetX - ps.x) / remaining);
                    ps.stepY = (int) ((ps.targetY - ps.y) / remaining);
                  }
                }
              }
              sprite.pos.advance(this.currentTime);
            }
            break;
          default:
            // Level is only counted down for state 1 sprites or once the round is over. It works as a
            // lifetime, and the sprite dies when it reaches 0.
            if (sprite.state != 1 && !this.roundOver || --sprite.level != 0) {
              break;
            }
            sprite.dead = true;
            if (sprite.state == 1) {
              // roundStart moves 1000 ms later for each such sprite. The bonus popup appears 15
              // pixels up at angle 192, the angle angleBetween uses for straight up, and
              // itemBonuses is indexed by spriteId - 38.
              this.roundStart += 1000L;
              this.settings.record(3, 1, sprite.spriteId);
              Point point = sprite.pos.copy();
              point.set((sprite.pos.x + 15 * cosOf(192)) >> 8, (sprite.pos.y + 15 * sinOf(192)) >> 8, 25);
              this.addMessage(2, Integer.toString(EventListener.itemBonuses[sprite.spriteId - 38]), point, this.bodyFont);
            }
            // continue skips movement and contacts for the expired sprite.
            continue;
        }
      }
      // During an alert, sprites other than types 0, 23 and 12 move only on every fourth frame.
      if (this.alertUntil > this.currentTime && sprite.type != 0 && sprite.type != 23 && sprite.type != 12 && this.frame % 4 != 0) {
        frozen = true;
      }
      if (!frozen) {
        // A non-player with timers 0 or 5 running crawls at speed 2 on even frames. It also
        // wanders by up to 32 either way unless timers[3] is running.
        if (!sprite.equals(this.player) && (sprite.timers[0] > this.currentTime || sprite.timers[5] > this.currentTime) && (this.frame & 1) == 0) {
          sprite.speed = 2;
          if (sprite.timers[3] < this.currentTime) {
            sprite.angle = 0xFF & sprite.angle + (this.randomInt(64) - 32);
            sprite.lastAngle = 0xFF & sprite.lastAngle + (this.randomInt(64) - 32);
          }
        }
        sprite.step(1);
      }
      if (this.mode == MODE_MAIN && (sprite.flags & 0x2000) == 0) {
        // touch test against the fixed objects of the map
        int spriteX = ((sprite.pos.x - this.camera.x) >> 8) % this.mapWidth;
        int spriteY = ((sprite.pos.y - this.camera.y) >> 8) % this.mapHeight;
        if (spriteX < 0) {
          spriteX += this.mapWidth;
        }
        if (spriteY < 0) {
          spriteY += this.mapHeight;
        }
        // Only objects with an animated character are tested. Both positions are made relative to
        // the view before they are compared.
        for (int j = 0; j < this.staticObjects.length; j++) {
          Actor actor;
          if ((actor = this.staticCharacters[j]) != null) {
            int[] obj;
            int objX = ((obj = this.staticObjects[j])[1] << 1 >> 1) - viewX;
            int objY = (obj[2] << 1 >> 1) - viewY;
            int objW = obj[3];
            int objH = obj[4];
            // The hit box is the middle half of the object's image, with a quarter trimmed from
            // each side. A 40-pixel object at x 100 counts from 110 to 130, widened by the
            // sprite's radius.
            if (spriteX + sprite.radius > objX + (objW >> 2) && spriteX - sprite.radius < objX + objW - (objW >> 2)
                && spriteY + sprite.radius > objY + (objH >> 2) && spriteY - sprite.radius < objY + objH - (objH >> 2)) {
              // A touch starts the animation only when the actor's timer has run out. On the
              // actor's last frame, a type-1 sprite with flag 0x1000 dies and any other type takes
              // 15 damage.
              if (actor.timer < this.currentTime) {
                actor.triggered = true;
              }
              if (actor.frame == actor.frames - 1) {
                if (sprite.type == 1) {
                  if ((sprite.flags & 0x1000) != 0) {
                    sprite.dead = true;
                  }
                } else {
                  sprite.applyDamage(15);
                }
              }
            }
          }
        }
      }
      // Each pair is tested once, with the later sprite as the partner. In mode 0 the partner must
      // be able to attack.
      for (int j = i + 1; j < count; j++) {
        Sprite other = (Sprite) this.sprites.elementAt(j);
        if ((this.mode != MODE_MAIN || other.canAttack) && !other.dead) {
          int reach = other.radius + sprite.radius;
          int dx = (sprite.pos.x - other.pos.x) >> 8;
          int dy = (sprite.pos.y - other.pos.y) >> 8;
          int distSq = dx * dx + dy * dy;
          // A square only goes negative through int overflow, when sprites are more than about
          // 46341 pixels apart. Such a pair skips every check and both sprites drop to speed 2.
          if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0) {
            // dist is in whole pixels. Sprites within 126 pixels of touching, or linked as owners,
            // steer relative to each other.
            int dist = fixedSqrt(distSq) >> 8;
            int gap;
            if ((gap = dist - reach) < 126 || sprite.owner == other || other.owner == sprite) {
              sprite.steerNear(other, gap);
              other.steerNear(sprite, gap);
            }
            if (dist < reach) {
              sprite.bindTo(other);
              other.bindTo(sprite);
              if (this.mode != 1) {
                // After the round, contact between a type-0 sprite and a sprite that is neither
                // type 16 nor type 1 costs 10000 damage. It goes to the player's partner, or to
                // sprite when the player is not in the pair.
                if (this.roundOver && matchesKind(sprite, other, 0) && !matchesKind(sprite, other, 16) && !matchesKind(sprite, other, 1)) {
                  Sprite victim = sprite.equals(this.player) ? other : sprite;
                  victim.applyDamage(10000);
                } else if (matchesKind(sprite, other, 7)) {
                  if (!matchesKind(sprite, other, 12)) {
                    resolveCollision(sprite, other, distSq, dx, dy);
                  }
                } else {
                  Sprite winner = null;
                  Sprite loser = null;
                  boolean bounce = false;
                  boolean playerTie = false;
                  // Sprites of different types are decided by level. At equal level the player
                  // beats its own owner; otherwise a player in the pair becomes the loser with
                  // playerTie set, and the pair bounces. Sprites of the same type only bounce.
                  if (sprite.type != other.type) {
                    if (sprite.level > other.level) {
                      winner = sprite;
                      loser = other;
                    } else if (sprite.level < other.level) {
                      winner = other;
                      loser = sprite;
                    } else if (sprite.equals(this.player) && other == this.player.owner
                        || other.equals(this.player) && sprite == this.player.owner) {
                      winner = this.player;
                      loser = this.player.owner;
                    } else {
                      if (sprite.equals(this.player) || other.equals(this.player)) {
                        winner = sprite.equals(this.player) ? other : sprite;
                        loser = sprite.equals(this.player) ? sprite : other;
                        playerTie = true;
                      }
                      bounce = true;
                    }
                  } else {
                    bounce = true;
                  }
                  if (bounce) {
                    resolveCollision(sprite, other, distSq, dx, dy);
                  }
                  if (winner != null && loser != null) {
                    // These pairs produce no kill: the listed type pairings and any loser of type
                    // 9 or 12.
                    if (winner.type == 17 && loser.type == 1 || winner.type == 13 && loser.type == 14
                        || winner.type == 13 && loser.type == 1 || loser.type == 9 || loser.type == 12
                        || winner.type == loser.type) {
                      winner = null;
                    } else if (loser.type == 13 && loser.charges > 0) {
                      if (winner.type == 0) {
                        Sprite swap = winner;
                        winner = loser;
                        loser = swap;
                      } else {
                        loser = null;
                      }
                    } else if (loser.type == 15 && (loser.flags & 0x10) != 0) {
                      if (winner.equals(this.player)) {
                        this.strikeUntil = 0L;
                        this.chainAttack = false;
                      }
                      resolveCollision(winner, loser, distSq, dx, dy);
                      loser = null;
                    } else if (winner.type == 11 && winner.state == 2) {
                      loser.applyDamage(winner.damage);
                      resolveCollision(winner, loser, distSq, dx, dy);
                      winner.state = 0;
                      winner.speed = 2;
                    } else if (winner.type == 10 && loser.type == 11 && loser.state == 2) {
                      winner.applyDamage(loser.damage);
                      resolveCollision(winner, loser, distSq, dx, dy);
                      winner.timers[5] = this.currentTime + 2500L;
                    } else if (matchesKind(winner, loser, 16)) {
                      winner.bindTo(loser);
                      loser.bindTo(winner);
                      winner = null;
                      loser = null;
                    }
                  }
                  if (winner != null && loser != null) {
                    // The player lost this contact.
                    if (loser.type == 0) {
                      boolean hurtPlayer = true;
                      int attackerAngle = angleBetween(this.player.pos, winner.pos);
                      // The attacker counts as in front when the player's last heading is within a
                      // quarter turn of it. lastAngle 10 and an attacker at 250 give 16, which
                      // counts as in front.
                      int facing;
                      // the attacker is in front of the player
                      if ((facing = 0xFF & this.player.lastAngle - attackerAngle) < 64 || facing > 192) {
                        // Shields add 4 (timers[6], which also slows the attacker for 2.5 s) and
                        // 10 (timers[7]); a type-10 attacker takes only 1. The player's power is
                        // doubled just for the bounce, which doubles the attacker's rebound, and
                        // both headings are synced afterwards.
                        int shieldDamage = 0;
                        if (this.player.timers[6] > this.currentTime) {
                          shieldDamage += 4;
                          winner.setTimer(5, 2500);
                          this.audio.play(6, false);
                        }
                        if (this.player.timers[7] > this.currentTime) {
                          shieldDamage += 10;
                          if (this.player.timers[6] <= this.currentTime) {
                            this.audio.play(6, false);
                          }
                        }
                        if (shieldDamage > 0) {
                          if (winner.type == 10) {
                            shieldDamage = 1;
                          }
                          winner.applyDamage(shieldDamage);
                          this.player.power <<= 1;
                          resolveCollision(winner, this.player, distSq, dx, dy);
                          this.player.power >>= 1;
                          winner.lastAngle = winner.angle;
                          this.player.lastAngle = this.player.angle;
                          hurtPlayer = false;
                        }
                      }
                      if (hurtPlayer && !playerTie) {
                        if (winner.type != 6 || winner.damage != 0) {
                          // Damage is level / 9, kept between 1 and 12, so a level-45 attacker
                          // deals 5. A type-6 attacker with damage 0 deals none.
                          this.player.applyDamage(Math.max(1, Math.min(12, winner.level / 9)));
                        }
                        if (winner.type == 11 && this.player.timers[3] > this.currentTime) {
                          winner.applyDamage(this.spriteTable[34][2]);
                          winner.state = 0;
                          winner.setTimer(5, 2500);
                        }
                        // Flag 0x10 hits back: the attacker takes 4 damage, timers[9] runs for 3
                        // s, and the bounce uses the player's power raised 16 times with the
                        // velocity set along the player's heading.
                        if ((this.player.flags & 0x10) != 0) {
                          this.player.timers[9] = this.currentTime + 3000L;
                          winner.applyDamage(4);
                          this.player.power <<= 4;
                          this.player.velocity.x = cosOf(this.player.angle) * 2560 >> 8;
                          this.player.velocity.y = sinOf(this.player.angle) * 2560 >> 8;
                          resolveCollision(winner, this.player, distSq, dx, dy);
                          this.player.power >>= 4;
                          winner.lastAngle = winner.angle;
                          this.player.lastAngle = this.player.angle;
                        }
                      }
                      // A sprite owned by the player slows to speed 2 after hitting it, unless its
                      // sprite id is 27.
                      if (this.player == winner.owner && winner.spriteId != 27) {
                        winner.speed = 2;
                      }
                    } else if (loser.type == 18) {
                      loser.applyDamage(Math.max(1, Math.min(12, winner.level / 9)));
                    } else if (!playerTie) {
                      // The player won: statistics, kill count, combo, growth and the chain strike
                      // follow.
                      if (winner.type == 0) {
                        if (winner.owner == loser) {
                          winner.owner = null;
                        }
                        this.settings.record(0, 1, loser.level);
                        // Before the unlock, a kill in the first three stages outside a strike
                        // opens a 2 s bonus window. A kill during a strike sets the unlock and
                        // closes the window.
                        if (!this.settings.unlocked && this.stageIndex < 3 && this.strikeUntil < this.currentTime) {
                          this.bonusUntil = this.currentTime + 2000L;
                        } else if (this.strikeUntil > this.currentTime) {
                          this.settings.unlocked = true;
                          this.bonusUntil = 0L;
                        }
                        // Stage 14 does not count kills here.
                        if (this.stageIndex != 14) {
                          this.killCount++;
                        }
                        // Inside the combo window the count rises and a popup appears 40 pixels
                        // behind the player, in a bigger font from 5 and again from 10. Outside
                        // the window the count restarts at 1.
                        if (this.comboUntil > this.currentTime && this.comboCount > 0) {
                          if (++this.comboCount > this.bestCombo) {
                            this.bestCombo = this.comboCount;
                            this.settings.record(2, this.comboCount, this.comboCount);
                          }
                          Point point = this.player.pos.copy();
                          point.set((this.player.pos.x + 40 * (cosOf(128 + this.player.angle) + 128)) >> 8,
                                  (this.player.pos.y + 40 * (sinOf(128 + this.player.angle) + 128)) >> 8, 25);
                          BitmapFont comboFont;
                          if (this.comboCount < 5) {
                            comboFont = this.bodyFont;
                          } else if (this.comboCount < 10) {
                            comboFont = this.bodyHighlightFont;
                          } else {
                            comboFont = this.highlightFont;
                          }
                          this.addMessage(0, Integer.toString(this.comboCount), point, comboFont);
                        } else {
                          this.comboCount = 1;
                        }
                        if (this.player.level < 65) {
                          // gain is a third of the loser's level, at least 1, and each combo step
                          // adds gain / 20 rounded down. A level-60 loser at combo 3 gives 20 + 3
                          // = 23.
                          int gain = Math.max(1, loser.level / 3);
                          int comboGain = this.comboCount * (((gain << 8) / 20) >> 8);
                          this.growth += gain + comboGain;
                        }
                        // When growth reaches the level, the level rises by 14, capped at 65, and
                        // the rest carries over. Level 30 with growth 35 becomes level 44 with
                        // growth 5.
                        if (this.growth >= this.player.level) {
                          this.growth -= this.player.level;
                          this.player.timers[11] = 1500L + this.currentTime;
                          this.player.mode = 1;
                          this.player.level = Math.min(65, this.player.level + 14);
                          this.player.refresh();
                          this.audio.play(7, false);
                        }
                        // The combo window is 2 s after a repeated kill below the target, and 1 s
                        // on the kill that reaches it.
                        if (this.comboCount > 1 && this.killCount < EventListener.levelTargets[this.stageIndex]) {
                          this.comboUntil = this.currentTime + 2000L;
                        } else if (this.killCount == EventListener.levelTargets[this.stageIndex]) {
                          this.comboUntil = this.currentTime + 1000L;
                        }
                        this.audio.play(1, false);
                        Sprite nextTarget = null;
                        if (this.chainAttack) {
                          // Chain range is 34 pixels, plus 12 or 6 by flags, compared as a square.
                          int range = 34;
                          if ((this.player.flags & 0x200) != 0) {
                            range += 12;
                          } else if ((this.player.flags & 0x100) != 0) {
                            range += 6;
                          }
                          int bestDist = range * range;
                          for (int n = 0; n < count; n++) {
                            Sprite candidate;
                            if (!(candidate = (Sprite) this.sprites.elementAt(n)).equals(this.player)
                                && !candidate.equals(loser) && !candidate.dead && candidate.level < this.player.level
                                && (candidate.flags & 0x2000) == 0) {
                              int cx = (candidate.pos.x - this.player.pos.x) >> 8;
                              int cy = (candidate.pos.y - this.player.pos.y) >> 8;
                              int candidateDist;
                              if ((candidateDist = cx * cx + cy * cy) < bestDist) {
                                nextTarget = sprite;
                                bestDist = candidateDist;
                              }
                            }
                          }
                        }
                        // With no follow-up target, the strike and chain end and the player's
                        // speed drops to a third.
                        if (nextTarget == null) {
                          this.strikeUntil = 0L;
                          this.player.owner = null;
                          this.player.speed /= 3;
                          this.chainAttack = false;
                        }
                      } else if (winner.type == 18) {
                        // Type 18 heals by a quarter of the loser's level, at least 1, plus 5 or 1
                        // by flags, up to maxHp.
                        int heal = Math.max(1, loser.level >> 2);
                        if ((winner.flags & 0x400) != 0) {
                          heal += 5;
                        } else if ((winner.flags & 0x200) != 0) {
                          heal++;
                        }
                        if (winner.canAttack && !this.roundOver) {
                          this.audio.play(1, false);
                        }
                        winner.hp = Math.min(winner.maxHp, winner.hp + heal);
                      }
                      // Sprites with the same id never kill each other. A type-28 loser binds to
                      // its winner first. A loser with timers[3] running gives the winner a 10 s
                      // timers[0] and a popup.
                      if (winner.spriteId != loser.spriteId) {
                        if (loser.spriteId == 28) {
                          loser.bindTo(winner);
                        }
                        loser.dead = true;
                        if (loser.timers[3] > this.currentTime) {
                          winner.setTimer(0, 10000);
                          Point point = sprite.pos.copy();
                          point.set((sprite.pos.x + 15 * cosOf(192)) >> 8, (sprite.pos.y + 15 * sinOf(192)) >> 8, 25);
                          this.addMessage(2, this.strings[151], point, this.highlightFont);
                        }
                        // The camera target follows the winner so cameraFocus never points at a
                        // removed sprite.
                        if (loser.equals(this.cameraFocus)) {
                          this.cameraFocus = winner;
                        }
                      }
                    }
                  }
                }
              }
            }
          } else {
            sprite.speed = 2;
            other.speed = 2;
          }
        }
      }
      // While the focus cannot attack, only the focus is placed; otherwise every sprite is.
      if (this.cameraFocus.canAttack || sprite.equals(this.cameraFocus)) {
        this.moveEntity(sprite);
      }
    }
  }

  /**
   * maxRange is a squared pixel distance that shrinks to each closer match, so the result is the
   * closest candidate strictly inside it, or null. A maxRange of 900 allows anything under 30
   * pixels. Skipped: origin, dead sprites, type 0, sprites with timers[1] running, and flag-0x2000
   * sprites other than type 13.
   */
  final Sprite findNearestUnit(Sprite origin, int maxRange, int minLevel) {
    Sprite nearest = null;
    int count = this.sprites.size();
    for (int i = 0; i < count; ++i) {
      Sprite candidate;
      if ((candidate = (Sprite) this.sprites.elementAt(i)).equals(origin)) continue;
      if (candidate.dead) continue;
      if (candidate.type == 0) continue;
      if (candidate.timers[1] > this.currentTime) continue;
      if ((candidate.flags & 0x2000) != 0 && candidate.type != 13) continue;
      int dx = candidate.pos.x - origin.pos.x;
      dx >>= 8;
      int dy = candidate.pos.y - origin.pos.y;
      int distSq = dx * dx + (dy >>= 8) * dy;
      if (distSq >= maxRange) continue;
      nearest = candidate;
      maxRange = distSq;
    }
    return nearest;
  }

  /**
   * pos is stored as given and drawLayers moves it every frame, so the callers here pass a copy.
   * Type 0 text must parse as an integer.
   */
  final void addMessage(int type, String text, Point pos, BitmapFont font) {
    Object[] popup;
    (popup = new Object[4])[0] = new Integer(type);
    popup[1] = text;
    popup[2] = pos;
    popup[3] = font;
    this.popups.addElement(popup);
  }

  /**
   * The prompt is string 124, centred at the bottom on y 157.
   */
  final void drawKeyPrompt(Graphics g) {
    // The banner shows while blinkUntil is ahead of baseTime. Once baseTime is more than 800 ms
    // past it, blinkUntil jumps 800 ms ahead: about 800 ms on, then 800 ms off.
    if (this.blinkUntil > GameCanvas.baseTime) {
      this.font.drawText(g, this.strings[124], 64, 157, 33);
      return;
    }
    if (this.blinkUntil < GameCanvas.baseTime - 800L) {
      this.blinkUntil = GameCanvas.baseTime + 800L;
    }
  }

	/**
	 * This is the method called in a separate Thread to run the GameCanvas.
	 */
	public final void run()
	{
		// The first repaint happens before full-screen mode is set, and paint returns early until
		// the fonts exist.
		repaint();
		serviceRepaints();
		setFullScreenMode(true);

		while (isRunning)
		{
			// hideNotify sets needsRestart. Clearing spore.thread lets showNotify start a new
			// thread that enters run again.
			if (needsRestart)
			{
				spore.thread = null;
				return;
			}

			// Runs only once, because font stays non-null afterwards. beginLoad(158) then starts
			// the same loading sequence as mode 0.
			if (state == 1 && font == null)
			{
				// create the fonts
				final String fontChars = "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2";

				// Glyph order comes from fontChars and glyph data from resource table 4.
				font = new BitmapFont(10, 70, fontChars, 0, readResourceInts(4));
				font.wrapWidth = 110;

				// Both fonts share the main font object, so setting lineHeight again has no
				// further effect.
				highlightFont = cursorE = font;
				highlightFont.lineHeight = cursorE.lineHeight = font.lineHeight;

				buttonA = new Actor(57, 63);
				buttonB = new Actor(56, 61);

				// The first load counts 158 steps plus 16 extra, 174 in all.
				extraLoadSteps = 16;
				beginLoad(158);
			}

			// While loading, each pass runs one step of the table chosen by loadTarget and then
			// continues without a tick.
			if (state == 0)
			{
				loadStep++;

				switch (loadTarget)
				{
					// Target 0 shares this table. Because beginLoad(0) keeps loadStep, a later
					// load with target 0 resumes at step 5, after finishLoad at step 4.
					case 0:
					case 158:
					{

						switch (loadStep)
						{
							case 0:
							{
								// Settings are loaded and written back at once. A saved language
								// that isLanguageCode rejects is dropped.
								settings = new Settings(this);

								settings.loadSettings();
								settings.saveSettings();

								System.out.println("Language = " + settings.languageCode);
								if (!isLanguageCode(settings.languageCode))
								{
									settings.languageCode = null;
								}

								appLanguage = spore.getAppProperty("language");

								// When neither a property language nor a saved one exists,
								// Force-Locale decides. "auto-xx" tries the first two letters of
								// the device locale and falls back to xx, so "auto-pl" on a device
								// reporting "en-US" gives "pl". A missing or unknown value falls
								// back to the device locale, and "menu" becomes null so the
								// chooser opens.
								if ((appLanguage == null) && (settings.languageCode == null))
								{
									forcedLocale = spore.getAppProperty("Force-Locale");

									final String autoLangDef = forcedLocale;

									if (forcedLocale != null && forcedLocale.startsWith("auto-"))
									{
										forcedLocale = System.getProperty("microedition.locale");
										if (forcedLocale != null)
										{
											forcedLocale = forcedLocale.substring(0, 2);
										}

										if (!isLanguageCode(forcedLocale))
										{
											forcedLocale = autoLangDef;
											forcedLocale = forcedLocale.substring(5);
										}
									}

									if (!isLanguageCode(forcedLocale))
									{
										forcedLocale = null;
									}

									if (forcedLocale == null)
									{
										forcedLocale = System.getProperty("microedition.locale");
										if (forcedLocale != null)
										{
											forcedLocale = forcedLocale.substring(0, 2);
										}
									}
									else if (forcedLocale.equals("menu"))
									{
										forcedLocale = null;
									}

									if (!isLanguageCode(forcedLocale))
									{
										forcedLocale = null;
									}

									if (forcedLocale != null)
									{
										forcedLocale = forcedLocale.substring(0, 2);
									}
								}

								// The order is saved language, then forced locale, then the
								// application property, else "" which reads "ru". pendingState is
								// 1 during this first load, so loadLanguage stops after string 10
								// and step 5 reads the rest.
								langIndex = 0;

								// load local string resources
								if (isLanguageCode(settings.languageCode))
								{
									loadLanguage(settings.languageCode);
								}
								else if (isLanguageCode(forcedLocale))
								{
									loadLanguage(forcedLocale);
								}
								else if (isLanguageCode(appLanguage))
								{
									loadLanguage(appLanguage);
								}
								else
								{
									loadLanguage("");
								}

								break;
							}

							case 1:
							{
								final InputStream inputstream = spore.getClass().getResourceAsStream("/19.bin");
								try
								{
									final DataInputStream datainputstream = new DataInputStream(inputstream);
									// 51 records of 10 bytes each: an int, two unsigned bytes and
									// two unsigned shorts. Entries 5 and 6 of each row stay 0, and
									// a read error leaves the remaining rows null.
									spriteTable = new int[51][];

									for (int idx = 0; idx < spriteTable.length; idx++)
									{
										spriteTable[idx] = new int[7];
										spriteTable[idx][0] = datainputstream.readInt();
										spriteTable[idx][1] = datainputstream.readUnsignedByte();
										spriteTable[idx][2] = datainputstream.readUnsignedByte();
										spriteTable[idx][3] = datainputstream.readUnsignedShort();
										spriteTable[idx][4] = datainputstream.readUnsignedShort();
										if ((idx & 0x01) == 0)
										{
											updateLoadBar();
										}
									}
								}
								catch (IOException ioexception)
								{
								}
								closeStream(inputstream);
								break;
							}

							case 2:
							{
								// Overrides the sound flag that loadSettings read.
								settings.hasSound = false;

								updateLoadBar();
								break;
							}

							case 3:
							{
								// load the header and footer images
								headerImage = loadImage(14);

								footerImage = loadImage(13);

								softKeyIcons = new Actor(49, 69);

								updateLoadBar();

								// start positions of the top and bottom bars
								topBarPos = new Point(0, -headerImage.getHeight());
								bottomBarPos = new Point(0, 160 + footerImage.getHeight());

								updateLoadBar();

								// create the ScreenManager
								screenManager = new ScreenManager(this);

								hud = new Hud(this);

								updateLoadBar();

								arrowSheet = new Sprite2(2, 77);
								edgeArrow = new Actor(arrowSheet);

								updateLoadBar();

								// edgeArrow also serves as the selection arrow, and later steps
								// make it targetMarker and preyMarker as well.
								selectionArrow = edgeArrow;

								updateLoadBar();
								break;
							}

							case 4:
							{
								// Ends this load after step 4 and returns to state 1; the
								// remaining steps wait for a later load with target 0.
								finishLoad();
								break;
							}

							case 5:
							{
								updateLoadBar();
								System.out.println("loading tempLang " + partialLang);
								// Only a partial load is left to finish; a language chosen on the
								// first start is already loaded whole.
								if (partialLang != null)
								{
									loadLanguage(partialLang);
								}
								updateLoadBar();
								// Every text font is the same object as font.
								cursorC = buttonLabel = fontSmall = menuHighlightFont = bodyFont = font;
								bodyHighlightFont = font;
								updateLoadBar();
								break;
							}

							case 6:
							{
								// One colour row per slot, from resource tables 5 to 14.
								colorTable = new int[10][];
								for (int idx = 0; idx < colorTable.length; idx++)
								{
									colorTable[idx] = readResourceInts(5 + idx);
								}

								player = new Sprite(this, 0, 0, 0);

								updateLoadBar();

								// defaultCode is the code of a freshly made sprite and fills any
								// empty saved code.
								defaultCode = encodePassword(new Sprite(this, 0, 0, 0));

								if ((settings.bestCode == null) || (settings.bestCode.length() == 0))
								{
									settings.bestCode = defaultCode;
								}
								if ((settings.lastCode == null) || (settings.lastCode.length() == 0))
								{
									settings.lastCode = defaultCode;
								}

								updateLoadBar();
								break;
							}

							case 7:
							{
								activeButton = arrowSheet;
								targetMarker = edgeArrow;

								updateLoadBar();
								break;
							}

							case 8:
							{
								final InputStream inputstream = spore.getClass().getResourceAsStream("/20.bin");
								try
								{
									final DataInputStream datainputstream = new DataInputStream(inputstream);
									// 38 records of 19 bytes each, with the bar moving on every
									// second record.
									tileData = new byte[38][];
									for (int idx = 0; idx < tileData.length; idx++)
									{
										tileData[idx] = new byte[19];
										for (int jdx = 0; jdx < tileData[idx].length; jdx++)
										{
											tileData[idx][jdx] = datainputstream.readByte();
										}
										if ((idx & 0x01) == 0)
										{
											updateLoadBar();
										}
									}
								}
								catch (IOException ioexception)
								{
								}
								closeStream(inputstream);
								break;
							}

							case 9:
							{
								preyMarker = edgeArrow;

								updateLoadBar();

								exitButton = new Sprite2(55, 64);
								buttonD = new Actor(exitButton);

								updateLoadBar();

								buttonC = new Actor(97, 78);
								buttonC.speed = 150;

								updateLoadBar();
								updateLoadBar();
								break;
							}

							case 10:
							{
								// create the vectors
								storedCodes = new Vector();
								codeValues = new Vector();

								updateLoadBar();

								// load the settings
								if (!settings.tryRestore(false))
								{
									// Without a restorable save, the settings get fresh arrays and
									// newGame(2) resets them. storedCodes and codeValues, made
									// just above, must exist by then because newGame(2) clears
									// them.
									settings.levelScores = new int[6];
									settings.unlockFlags = new int[7];
									settings.itemCounts = new int[10];
									settings.itemNames = new String[10];
									settings.itemPrices = new int[10];
									settings.itemCodes = new String[10];

									settings.initItems(2);
									newGame(2);
								}
								settings.applyDefaults();
								updateLoadBar();
								break;
							}

							case 11:
							{
								final String taf = spore.getAppProperty("ENABLE_TAF");
								if (taf != null)
								{
									tafEnabled = taf.equals("true");
								}

								final String impl = spore.getAppProperty("MG_Impl");

								// MG_Impl sets wapMode for "wap" and "wapstatic", and dirty2 for
								// "static" and "wapstatic". A missing or other value clears both.
								if (impl == null)
								{
									dirty2 = false;
									wapMode = false;
								}
								else if (impl.equals("static"))
								{
									wapMode = false;
									dirty2 = true;
								}
								else if (impl.equals("wap"))
								{
									wapMode = true;
									dirty2 = false;
								}
								else if (impl.equals("wapstatic"))
								{
									wapMode = true;
									dirty2 = true;
								}
								else
								{
									wapMode = false;
									dirty2 = false;
								}

								updateLoadBar();

								final String id = spore.getAppProperty("MG_PRODUCTS");
								purchaseCount = 0;
								char[] tokens = null;

								// Every comma and the final character each close one id, so
								// "TET,SIM,HAP" counts 3.
								if (id != null)
								{
									tokens = id.toCharArray();
									for (int index = 0; index < tokens.length; index++)
									{
										if ((tokens[index] == ',') || (index + 1 == tokens.length))
										{
											purchaseCount++;
										}
									}
								}

								if ((purchaseCount != 0) && (tokens != null))
								{
									int offset = 0, index2 = 0;
									purchaseItems = new String[purchaseCount][];

									for (int idx = 0; idx < tokens.length; idx++)
									{
										if ((tokens[idx] == ',') || (idx + 1 == tokens.length))
										{
											// Each id runs from offset to the comma or the end.
											// Its buy and catalogue properties are looked up under
											// that id, and blank values become null.
											int last2 = tokens[idx] == ',' ? idx : idx + 1;
											purchaseItems[index2] = new String[3];
											purchaseItems[index2][0] = spore.getAppProperty("MG_BUYURI_" + String.valueOf(tokens).substring(offset, last2));
											purchaseItems[index2][1] = spore.getAppProperty("MG_CATURI_" + String.valueOf(tokens).substring(offset, last2));
											purchaseItems[index2][2] = String.valueOf(tokens).substring(offset, last2);

											if ((purchaseItems[index2][0] != null) && (purchaseItems[index2][0].trim().length() == 0))
											{
												purchaseItems[index2][0] = null;
											}
											if ((purchaseItems[index2][1] != null) && (purchaseItems[index2][1].trim().length() == 0))
											{
												purchaseItems[index2][1] = null;
											}

											index2++;
											offset = idx + 1;
										}
									}

									// keep only the TET, SIM and HAP products
									int skipped = 0;
									int end;
									// skipped counts the entries the scan finds with another id.
									// Later entries are shifted down over them, and purchaseCount
									// drops by that count.
									for (int idx = 0; idx < purchaseItems.length; idx = end)
									{
										end = idx;
										boolean flag;
										do
										{
											if (flag = (!purchaseItems[end][2].equals("TET")) && (!purchaseItems[end][2].equals("SIM")) && (!purchaseItems[end][2].equals("HAP")))
											{
												skipped++;
											}
											end++;
										}
										while (flag && (end < purchaseItems.length));

										if (idx + skipped < purchaseItems.length)
										{
											for (int shift = idx; shift < purchaseCount - skipped; shift++)
											{
												purchaseItems[shift] = purchaseItems[shift + skipped];
											}
										}
									}

									purchaseCount -= skipped;
								}

								updateLoadBar();

								keypadMap = new char[11][];
								keypadMap[0] = new char[] { '0' };
								keypadMap[1] = new char[] { '1', '.', ',', '?', '!', '-', '\'', '\u0060', '"', ':', ';', '+', '_', '=', '@', '#', '$', '%', '^', '&', '*', '(', ')', '{', '}', '[', ']', '<', '>', '/', '\\' };
								keypadMap[2] = new char[] { '2', 'A', 'B', 'C', 'a', 'b', 'c' };
								keypadMap[3] = new char[] {'3', 'D', 'E', 'F', 'd', 'e', 'f'};
								keypadMap[4] = new char[] { '4', 'G', 'H', 'I', 'g', 'h', 'i' };
								keypadMap[5] = new char[] { '5', 'J', 'K', 'L', 'j', 'k', 'l' };
								keypadMap[6] = new char[] { '6', 'M', 'N', 'O', 'm', 'n', 'o' };
								keypadMap[7] = new char[] { '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's' };
								keypadMap[8] = new char[] { '8', 'T', 'U', 'V', 't', 'u', 'v' };
								keypadMap[9] = new char[]{'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'};
								keypadMap[10] = new char[] { ' ' };

								updateLoadBar();
								screenManager.init();
								break;
							}

							case 12:
							{
								audio.init();
								audio.canvas = this;
								break;
							}

							case 13:
							{
								hud.start();

								long now = System.currentTimeMillis();

								// State 2 moves on to state 3 once baseTime passes this point, 4.1
								// s after the menu starts.
								nextMenuTime = now + 4100L;

								// The key prompt starts visible for 800 ms.
								blinkUntil = now + 800L;

								finishLoad();
								break;
							}

							default:
								break;
						}
						break;
					}

					case 17:
					{

						switch (loadStep)
						{
							case 0:
								// The HUD is rebuilt only when it is marked dirty, which setMode
								// does on a change of mode.
								if (hud.dirty)
								{
									hud = null;
									hud = new LoadingStage(this);
								}

								updateLoadBar();
								break;

							case 2:
								hud.load();

								updateLoadBar();
								break;

							case 3:
								finishLoad();
								break;

							default:
								break;
						}
						break;
					}

					case 31:
						loadEditorPhase();
						break;

					case 56:
					{

						switch (loadStep)
						{
							case 0:
								releaseArt();
								break;

							case 1:
								if (hud.dirty)
								{
									hud = null;
									hud = new GameHud(this);
								}

								screenManager.reset();

								updateLoadBar();
								break;

							case 3:
								stageIndex = settings.savedStage;
								loadLevel();

								updateLoadBar();
								break;

							case 4:
								hud.start();
								break;

							case 5:
								// The player starts at (0x40, 0x50), at rest and alive, with its
								// energy raised by the stage index.
								player.pos = new Point(0x40, 0x50);
								player.velocity.x = 0;
								player.velocity.y = 0;
								player.canMove = true;
								player.dead = false;
								player.target = null;
								player.frame = 0;
								player.energy += stageIndex;
								moveEntity(player);

								updateLoadBar();

								roundOver = false;
								animFrame = 0;

								camera.x = 0;
								camera.y = 0;
								pulse = settings.levelScores[5];
								break;

							case 6:
								finishLoad();
								break;

							default:
								break;
						}
						break;
					}

					case 107:
					{
						switch (loadStep)
						{
						case 0:
							selection = -1;
							releaseArt();
							break;
						case 1:
							if (hud.dirty)
							{
								hud = null;
								hud = new GameStage(this);
							}

							updateLoadBar();
							break;
						case 2:
							stageIndex = settings.savedBonusStage;

							// For example, savedBonusStage 14 gives stageGroup (14 / 3) % 6 = 4.
							stageGroup = (stageIndex / 3) % 6;

							// Stage 0 builds a starting creature from defaultCode with a
							// randomized page 5, adds flag 512 and two nodes, and saves its code
							// as lastCode. Later stages restore lastCode instead.
							if (stageIndex == 0)
							{
								decodePassword(player, defaultCode);
								editor = new Level(this);
								editor.attach(player);
								editor.randomizePage(5);
								editor = null;

								updateLoadBar();

								player.flags |= 512;
								player.addNode(0, 512, 224, 0);
								player.addNode(0, 512, 32, 0);
								player.refresh();

								updateLoadBar();

								settings.lastCode = encodePassword(player);

								break;
							}
							decodePassword(player, settings.lastCode);
							break;
						case 3:
							handleEvent(player, EVENT_SHOW_TIMER, 0);

							updateLoadBar();

							player.pos = new Point(0x40, 0x50);
							player.velocity.x = 0;
							player.velocity.y = 0;
							player.canMove = true;
							player.dead = false;
							player.target = null;
							player.frame = 0;

							player.maxHp = 17;
							// With maxHp 17, damage is the number of lost hits. For example,
							// hitsLeft 12 gives damage 5.
							player.damage = 17 - settings.hitsLeft;
							// size becomes 1.5 times sizes[0]; for a size of 20, 128 * 20 >> 8
							// adds 10.
							player.size = player.sizes[0] + ((1 << 8) / 2 * player.sizes[0] >> 8);
							player.scale = 0x40;

							// The round timer starts one second from now.
							roundStart = currentTime + 1000L;

							updateLoadBar();
							break;
						case 4:
							finishLoad();
							break;
						default:
							break;
						}
						break;
					}

					default:
						break;
				}

				// Input is handled during a load only while lastState is also 0. That holds only
				// for the first load, since the change block that updates lastState is never
				// reached while state is 0.
				if (state == lastState)
				{
					handleInput();
				}
				continue;
			}

			// A state change uses one whole iteration: the HUD leaves and enters (except to or
			// from state 13), pendingState resets (except in states 0, 4 and 13), and a fresh panel is
			// built. The new state's first tick runs on the next pass.
			if (lastState != state)
			{
				if (lastState != 13 && state != 13)
				{
					hud.leave(lastState);
					hud.enter(state);
				}
				dirtyMask = 0;
				if (state != 4 && state != 0 && state != 13)
				{
					pendingState = -1;
				}
				if (state == 7)
				{
					screenManager.panel = new MenuPanel(this, (short) 6, (short) 1);
				}
				else if (state != 4 && state != 6 && state != 5 && state != 8 && state != 13)
				{
					screenManager.panel = new MenuPanel(this, (short) 6, (short) 6);
				}
				lastState = state;
				continue;
			}

			if (state != 0)
			{
				// elapsed uses the frameTime of the previous pass, and is read before it is
				// updated. A tick runs only once at least 100 ms have built up, so about 10 ticks
				// per second. baseTime then moves forward by the whole amount.
				frameDelta = frameTime - baseTime;
				frameTime = System.currentTimeMillis();
				if (frameDelta >= 100L)
				{
					baseTime += frameDelta;
					leftAction = screenManager.panel.leftAction;
					rightAction = screenManager.panel.rightAction;

					switch (state)
					{
						// State 1 enters the menu mode. It then opens the language chooser when no
						// language came from the property, locale or save, and the sound panel
						// otherwise.
						case 1:
							setMode(4);
							if (appLanguage == null && forcedLocale == null && (settings.languageCode == null || settings.languageCode.length() == 0))
							{
								screenManager.open(ScreenManager.LANGUAGE);
								screenManager.panel.rightAction = 6;
								break;
							}
							screenManager.open(ScreenManager.SOUND);
							break;

						case 2:
						case 3:
							// Flags 54 draw the level, effects, world and title layers. After 4.1
							// s state 2 moves to state 3, and state 3 stays.
							drawLayers(graphics, 54);
							if (baseTime > nextMenuTime && state != 3)
							{
								nextMenuTime = baseTime + 4100L;
								state++;
								introDone = false;
							}
							break;

						case 4:
							// Flag sets: 1049728 draws the backdrop, panel and bars; 1154 draws
							// the level, panel and bars; 1158 adds state effects; 1174 also adds
							// the world; 2098304 puts black behind the panel and bars.
							if (pendingState == 6 && mode == 3)
							{
								drawLayers(graphics, 1049728);
							}
							else if (pendingState != -1 && pendingState != 5 || screenManager.panel.panelId == ScreenManager.RESULT || screenManager.panel.kind == 6)
							{
								drawLayers(graphics, 1154);
							}
							else if (pendingState == 5)
							{
								drawLayers(graphics, 1158);
							}
							else if (screenManager.panel.panelId != ScreenManager.SOUND && (screenManager.panel.panelId != ScreenManager.LANGUAGE || backgroundId != -1))
							{
								drawLayers(graphics, 1174);
							}
							else
							{
								drawLayers(graphics, 2098304);
							}
							// load one creature image per frame
							if (screenManager.panel.kind == 8 && creatureImagesLoaded < screenManager.panel.itemCount)
							{
								// Before the first image, the panel is painted at once.
								if (creatureImagesLoaded == 0)
								{
									repaint();
									serviceRepaints();
								}
								creatureImages[creatureImagesLoaded] = loadCreatureImage(creatureCodes[creatureImagesLoaded]);
								creatureImagesLoaded++;
							}
							break;

						case 5:
							// Game time advances only in states 5 and 6, so it stands still on
							// menus, pauses and banners.
							currentTime += frameDelta;
							drawLayers(graphics, 196766);
							updateFrame();
							hud.update();
							break;

						case 6:
						{
							// 1441984 draws the backdrop, editor panel and info layers, the HUD
							// back and the bars. The camera follows the player by a sixth of the
							// gap per tick.
							drawLayers(graphics, 1441984);
							currentTime += frameDelta;
							player.turnAndStep(0);
							// let the camera follow the player
							if (player.pos.x > camera.x - (42 << 8))
							{
								camera.x = camera.x + (player.pos.x - (camera.x + (42 << 8))) / 6;
							}
							if (player.pos.y > camera.y - (106 << 8))
							{
								camera.y = camera.y + (player.pos.y - (camera.y + (106 << 8))) / 6;
							}
							break;
						}

						case 7:
							audio.update();
							hud.tick();
							break;

						case 8:
							// 4246 adds the tutorial layer to the level, effects, world and bars.
							drawLayers(graphics, 4246);
							break;

						case 9:
						{
							drawLayers(graphics, 150);
							int dx = (player.pos.x - camera.x) >> 8;
							int dy = (player.pos.y - camera.y) >> 8;
							// Play starts once the player is inside the screen: the player takes
							// the focus and all sprites are activated.
							if (dy > 0 && dy < 160 && dx > 0 && dx < 128)
							{
								player.canMove = true;
								cameraFocus = player;
								state = 5;
								int size = sprites.size();
								for (int idx = 0; idx < size; idx++)
								{
									handleEvent((Sprite) sprites.elementAt(idx), EVENT_ACTIVATE, 0);
								}
							}
							break;
						}

						case 10:
							// The banner moves until messageEnd, and during its last 1.4 s
							// titlePos moves as well.
							if (messageEnd > baseTime)
							{
								if (messageEnd - 1400L < baseTime)
								{
									titlePos.advance(baseTime);
								}
								banner.integrate();
							}
							hud.animate();
							break;

						case 11:
						{
							// The fade runs first. When it ends, the banner enters from the left
							// over 6 steps and a 5.6 s message timer starts. After 2.8 s the
							// banner leaves to the right.
							fadePos.advance(baseTime);
							if (fadePos.x != fadePos.targetX)
							{
								drawLayers(graphics, 196758);
								break;
							}
							if (fadePos.x != 0)
							{
								fadePos.x = fadePos.targetX = 0;
								banner = new Point(-128, 80);
								banner.moveTo(0, 80, 6);
								messageEnd = baseTime + 5600L;
							}
							// Once the banner has left past the right edge, either go back to the
							// menu (mode 0) or clear the level and open the result panel.
							if (banner.x >= 128 << 8)
							{
								if (mode == MODE_MAIN)
								{
									setMode(4);
								}
								else
								{
									sprites.removeAllElements();
									lightningPoints.removeAllElements();
									resetLevel(mode);
									// resetLevel leaves no focus; the name field and the table draw the world.
									selectFocus();
									screenManager.open(ScreenManager.RESULT);
									statsPage = 1;
									audio.play(25, false);
								}
							}
							else
							{
								if (messageEnd - 2800L < baseTime)
								{
									banner.moveTo(256, 80, 8);
								}
								banner.integrate();
							}
							drawLayers(graphics, 8192);
							break;
						}

						case 12:
							fadePos.advance(baseTime);
							drawLayers(graphics, 32768);
							break;

						case 13:
							// Leaves run() without shutdown(), as the needsRestart exit at the top of the loop does.
							return;

						default:
							break;
					}

					// frameCount counts ticks in every state.
					frameCount++;
					if (!repaintDisabled)
					{
						repaint();
						serviceRepaints();
					}
					if (state == lastState)
					{
						handleInput();
						// Marking the held keys as seen stops handleInput from reporting them
						// again until the next press.
						keysSeen = true;
						// drop the keys that were released
						if ((keyState & pendingKeys) != 0)
						{
							keyState &= ~pendingKeys;
							if (lastPending != 0)
							{
								lastReleased = lastPending;
							}
							lastPending = 0;
							pendingKeys = 0;
						}
						// Keys in mask 0x1ef1e, which are the four directions and digits 1 to 4
						// and 6 to 9, are cleared after 800 ms without input unless a key repeat
						// is held. Fire, 0 and 5 are not in the mask.
						if (lastInputTime + 800L < System.currentTimeMillis() && (keyState & 0x1ef1e) != 0 && !keysHeld)
						{
							keyState = 0;
						}
					}
					// After a resume, waits 200 ms if the audio is busy, then clears both flags.
					if (soundPending)
					{
						if (audio.busy)
						{
							try
							{
								Thread.sleep(200L);
							}
							catch (Exception e)
							{
							}
						}
						audio.busy = false;
						soundPending = false;
					}
				}
			}
		}

		spore.shutdown();
		spore.notifyDestroyed();
	}

    /**
     * Zeroes the round timers and counters, rewinds the part actors' and the player's timers, and
     * puts the player in state 3 with flag 0x10000 cleared. The long timers and int counters share
     * one chained assignment, so all of them end at 0.
     */
    final void resetState() {
        comboUntil = strikeUntil = lightningUntil = lastDecayTime = animUntil = shrinkUntil = alertUntil = waveUntil = currentTime = bonusUntil = killCount = playerIndex = comboCount = nearbyCount = 0;
        canRetreat = true; chainAttack = false;
        for (int i = 0; i < 10; i++) {
            if (part1Actors[i] != null) part1Actors[i].timer = 0;
            if (part2Actors[i] != null) part2Actors[i].timer = 0;
            if (part4Actors[i] != null) part4Actors[i].timer = 0;
            if (part128TopActors[i] != null) part128TopActors[i].timer = 0;
            if (part256Actors[i] != null) part256Actors[i].timer = 0;
            if (part1024Actors[i] != null) part1024Actors[i].timer = 0;
            if (part2048Actors[i] != null) part2048Actors[i].timer = 0;
            if (part64Actors[i] != null) part64Actors[i].timer = 0;
            if (part128Actors[i] != null) part128Actors[i].timer = 0;
        }
        if (buttonC != null) buttonC.timer = 0;
        if (player != null) {
            for (int i = 0; i < 12; i++) player.timers[i] = 0;
            for (int i = 0; i < counts.length; i++) counts[i] = 0;
            player.flags &= ~0x10000;
            player.state = 3;
            player.pending = false;
            player.blocked = false;
            player.firstTime = 0;
            player.lastTime = 0;
            player.holdTime = 0;
        }
        if (staticCharacters != null) {
            for (int i = 0; i < staticCharacters.length; i++) {
                if (staticCharacters[i] != null) staticCharacters[i].timer = 0;
            }
        }
    }

    /**
     * A new player sprite replaces the old one and all part actors are cleared. creatureImages is
     * dropped so the creature list renders again.
     */
    final void newGame(int mode) {
        player = new Sprite(this, 0, 0, 0);
        handleEvent(player, EVENT_RESET, 0);
        // Only mode 2 clears the stored codes and resets the settings; defaultCode is applied in every mode.
        if (mode == 2) {
            storedCodes.removeAllElements();
            codeValues.removeAllElements();
            settings.reset();
        }
        settings.lastCode = defaultCode;
        creatureImages = null;
    }

    /**
     * "/0.bin" holds tables back to back, each a count byte followed by that many 3-byte
     * big-endian values. Table n is reached by skipping the n tables before it, so if table 0 has
     * 4 entries, table 1 starts at byte 13. Returns null on a read error; the stream is closed
     * either way.
     */
    final int[] readResourceInts(int tableId) {
        InputStream is = spore.getClass().getResourceAsStream("/0.bin");
        try {
            DataInputStream in = new DataInputStream(is);
            for (int j = 0; j < tableId; j++) in.skipBytes(in.readUnsignedByte() * 3);
            int count = in.readUnsignedByte();
            int[] values = new int[count];
            for (int j = 0; j < count; j++) values[j] = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            return values;
        } catch (IOException e) { return null; }
        finally { closeStream(is); }
    }


    // SECTION: Input handling
    // ------------------------------------------------------------------
    protected final void keyPressed(int k) {
        // Presses within 60 ms of the last accepted one are ignored. Digits, star and hash set
        // fixed bits, and the soft keys -6/6 and -7/7 set 0x20000 and 0x40000. Any other key goes
        // through getGameAction, and -8/8 also sets 0x40. Setting keysSeen false marks a press the
        // loop has not seen yet.
        long ts = System.currentTimeMillis();
        if (ts < lastKeyTime + 60) return;
        lastKeyTime = ts;
        switch (k) {
            case '0': keyState |= 0x80; break;
            case '1': keyState |= 0x100; break;
            case '2': keyState |= 0x200; break;
            case '3': keyState |= 0x400; break;
            case '4': keyState |= 0x800; break;
            case '5': keyState |= 0x1000; break;
            case '6': keyState |= 0x2000; break;
            case '7': keyState |= 0x4000; break;
            case '8': keyState |= 0x8000; break;
            case '9': keyState |= 0x10000; break;
            case '*': keyState |= 0x80000; break;
            case '#': keyState |= 0x100000; break;
            case -6: case 6: keyState |= 0x20000; break;
            case -7: case 7: keyState |= 0x40000; break;
            default:
                if (k == -8 || k == 8) keyState |= 0x40;
                switch (getGameAction(k)) {
                    case UP: keyState |= 0x2; break;
                    case DOWN: keyState |= 0x4; break;
                    case LEFT: keyState |= 0x8; break;
                    case RIGHT: keyState |= 0x10; break;
                    case FIRE: keyState |= 0x20; break;
                }
        }
        lastInputTime = System.currentTimeMillis();
        keysSeen = false;
    }

    protected final void keyReleased(int k) {
        // Maps the key to the same bit that keyPressed sets.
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
                switch (getGameAction(k)) {
                    case UP: btn = 0x2; break;
                    case DOWN: btn = 0x4; break;
                    case LEFT: btn = 0x8; break;
                    case RIGHT: btn = 0x10; break;
                    case FIRE: btn = 0x20; break;
                }
        }
        if ((keyState & btn) != 0) {
            // keysSeen is cleared by every keyPressed, so a release after a press keeps the bit
            // set and is queued in pendingKeys instead.
            if (keysSeen) { keyState &= ~btn; lastReleased = btn; }
            else { pendingKeys |= btn; lastPending = btn; }
        }
        // Any release ends a key repeat.
        keysHeld = false;
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Marks a held key so the stuck-key timeout in run leaves it alone.
     */
    protected final void keyRepeated(int k) {
        keysHeld = true;
        lastInputTime = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // SECTION: Visibility
    // ------------------------------------------------------------------
    protected final void hideNotify() {
        // Pauses the game where that is allowed, pauses and frees the audio, and sets needsRestart
        // so run leaves its loop.
        enterPause();
        audio.pause();
        audio.release();
        // showNotify adds the hidden time to messageEnd and clock in states 10 and 11.
        hideTime = System.currentTimeMillis();
        needsRestart = true;
        soundPending = false;
    }

    protected final void showNotify() {
        // After a 500 ms wait, restarts tune 27 in states 2 and 3 or the mode-4 menu. Otherwise
        // tune 26 plays for paged text and for the name and score screens. Keys are cleared, and
        // soundPending makes the next tick wait for the audio. A new thread starts only if run has
        // already left because of needsRestart; otherwise the running thread simply continues.
        try { Thread.sleep(500L); } catch (Exception ax) { }
        if ((state == 2 || state == 3 || (state == 4 && mode == 4)) && !audio.otherLoop) { audio.play(27, true); }
        else if (state == 12 || (state == 4 && (screenManager.panel.panelId == ScreenManager.NAME || (screenManager.panel.panelId == ScreenManager.SCORES_FIRST && (screenManager.panel.subKind == 6)) || (screenManager.panel.panelId == ScreenManager.SCORES_SECOND)))) { audio.play(26, true); }
        if (state == 10 || state == 11) { messageEnd += System.currentTimeMillis() - hideTime; clock += System.currentTimeMillis() - hideTime; }
        keyState = 0;
        lastReleased = 0;
        soundPending = true;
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
    // A set bit adds a weight of 1 to 3 by its position, so a moved bit changes the sum.
    private static int checksumBit(int bit, int pos) {
        return bit * (1 + pos % 3);
    }

    /**
     * Bits are read most significant first, starting at bitPos. Bits 1, 0, 1 read with n of 3 give
     * 5.
     */
    private int readBits(byte[] bits, int n) {
        int val = 0;
        for (int i = n - 1; i >= 0; i--) val |= bits[bitPos++] << i;
        return val;
    }
    /**
     * Writes the low n bits most significant first, so 5 with n of 4 writes 0, 1, 0, 1.
     */
    private void writeBits(byte[] bits, int val, int n) {
        for (int i = n - 1; i >= 0; i--) { bits[bitPos++] = (byte)((val >> i) & 1); }
    }

    /**
     * Packs a creature into 300 bits, then into 60 base-32 characters of 5 bits each.
     */
    final String encodePassword(Sprite sprite) {
        Vector nodes = sprite.nodes;
        // Each group of three flags gives a tier from 0 to 3 by its highest set flag, so flag 4
        // alone gives tier 3.
        int flags = sprite.flags, effects = sprite.effects, slot = sprite.slot, grade = sprite.spotColor;

        // tiers (0-3) from the flag bits
        int t0 = (flags & 4) != 0 ? 3 : (flags & 2) != 0 ? 2 : (flags & 1) != 0 ? 1 : 0;
        int t1 = (flags & 32) != 0 ? 3 : (flags & 16) != 0 ? 2 : (flags & 8) != 0 ? 1 : 0;
        int t2 = (flags & 256) != 0 ? 3 : (flags & 128) != 0 ? 2 : (flags & 64) != 0 ? 1 : 0;
        int t3 = (flags & 2048) != 0 ? 3 : (flags & 1024) != 0 ? 2 : (flags & 512) != 0 ? 1 : 0;

        Vector kinds = new Vector();
        if (state == 0) updateLoadBar();
        // The switches fall through, so tier 3 lists all three kinds of its group, highest first.
        // The tiers may add up to at most 5: that is the number of chunks, and the limit
        // decodePassword checks.
        switch (t0) { case 3: kinds.addElement(new Integer(4)); case 2: kinds.addElement(new Integer(2)); case 1: kinds.addElement(new Integer(1)); }
        switch (t1) { case 3: kinds.addElement(new Integer(32)); case 2: kinds.addElement(new Integer(16)); case 1: kinds.addElement(new Integer(8)); }
        switch (t2) { case 3: kinds.addElement(new Integer(256)); case 2: kinds.addElement(new Integer(128)); case 1: kinds.addElement(new Integer(64)); }
        switch (t3) { case 3: kinds.addElement(new Integer(2048)); case 2: kinds.addElement(new Integer(1024)); case 1: kinds.addElement(new Integer(512)); }

        // base nodes: element 1 = top body, element 0 = centre body, element 2 = bottom body
        Node topBody = (Node) nodes.elementAt(1);
        Node centreBody = (Node) nodes.elementAt(0);
        Node bottomBody = (Node) nodes.elementAt(2);

        // build 5 chunk masks, 16 bits per parent group (group 3 when no parent matches)
        long[] chunks = {0L, 0L, 0L, 0L, 0L};
        // Chunk i belongs to the i-th listed kind, not to a fixed kind. A node sets bit slot >> 4
        // in the 16-bit field of its parent group; nodes under no base node go to group 3, whose
        // bits are not written.
        for (int ci = 0; ci < kinds.size(); ci++) {
            int kind = ((Integer) kinds.elementAt(ci)).intValue();
            for (int n = 3; n < nodes.size(); n++) {
                Node node = (Node) nodes.elementAt(n);
                if (node.kind != kind) continue;
                int slotBit = node.slot >> 4;
                int group = 3;
                for (int g = 0; g < 3; g++) { if (node.parent == nodes.elementAt(g)) { group = g; break; } }
                chunks[ci] |= (long)(1 << slotBit) << (group << 4);
            }
            if (state == 0) updateLoadBar();
        }

        // Layout of the 300 bits: tiers 4x2, effects, slot and grade 3x4, lengths 3x5, chunks
        // 5x48, top and bottom distances 2x7 (positions 0-288), a zero pad bit at 289, checksum at
        // 290-299. decodePassword reads the same order, so both must change together.
        bitPos = 0;
        byte[] bits = new byte[300];
        writeBits(bits, t0, 2);
        writeBits(bits, t1, 2);
        writeBits(bits, t2, 2);
        writeBits(bits, t3, 2);
        writeBits(bits, effects, 4);
        writeBits(bits, slot, 4);
        writeBits(bits, grade, 4);
        writeBits(bits, centreBody.length / 5, 5);
        writeBits(bits, topBody.length / 5, 5);
        writeBits(bits, bottomBody.length / 5, 5);
        for (int i = 0; i < 5; i++) {
            writeBits(bits, (int)(chunks[i] & 0xFFFFL), 16);
            writeBits(bits, (int)((chunks[i] >> 16) & 0xFFFFL), 16);
            writeBits(bits, (int)((chunks[i] >> 32) & 0xFFFFL), 16);
        }
        writeBits(bits, topBody.distance & 0xFFFF, 7);
        writeBits(bits, bottomBody.distance & 0xFFFF, 7);

        int checksum = 0;
        // Bits from position 289 on are still zero here, so the sum matches decodePassword's sum
        // below 290. The sum is at most 577 and fits in the 10 bits.
        for (int i = 0; i < bits.length; i++) checksum += checksumBit(bits[i], i);
        writeBits(bits, 0, 1);
        writeBits(bits, checksum, 10);

        char[] chars = new char[60];
        int charIndex = 0;
        // Each 5 bits become one character, most significant first: 0 to 9, then A to V. For
        // example, 10110 is 22, which becomes "M".
        for (int i = 0; i < bits.length; i += 5) {
            int val = 0;
            for (int j = 0; j < 5; j++) if (bits[i + 4 - j] == 1) val |= 1 << j;
            if (val < 10) chars[charIndex] = (char)('0' + val);
            else          chars[charIndex] = (char)('A' + val - 10);
            charIndex++;
            if (state == 0) updateLoadBar();
        }
        return new String(chars);
    }

    final boolean decodePassword(Sprite sprite, String code) {
        // A code that is not 60 characters long is replaced by defaultCode.
        if (code.length() != 60) code = defaultCode;

        // unpack 60 base-32 characters into 300 bits and sum the checksum
        int bitIdx = 0, sum = 0;
        byte[] bits = new byte[300];
        for (int ci = 0; ci < 60; ci++) {
            // Character.digit with radix 32 accepts 0-9 and A-V in either case.
            int val = Character.digit(code.charAt(ci), 32);
            for (int j = 4; j >= 0; j--) { bits[bitIdx] = (byte)((val >> j) & 1); if (bitIdx < 290) sum += checksumBit(bits[bitIdx], bitIdx); bitIdx++; }
            if ((ci & 1) == 0) updateLoadBar();
        }

        // read all fields from bits
        int[][] slots = new int[3][5];
        int[] bodySizes = new int[3];
        bitPos = 0;
        int t0 = readBits(bits, 2), t1 = readBits(bits, 2), t2 = readBits(bits, 2), t3 = readBits(bits, 2);
        int effects = readBits(bits, 4), slot = readBits(bits, 4), grade = readBits(bits, 4);
        for (int i = 0; i < 3; i++) bodySizes[i] = readBits(bits, 5);
        for (int i = 0; i < 5; i++) { slots[0][i] = readBits(bits, 16); slots[1][i] = readBits(bits, 16); slots[2][i] = readBits(bits, 16); }
        // Any failed check below returns false before the sprite is touched: a wrong checksum,
        // tiers above 5 in total, effects, slot or grade of 10 or more, a distance above 100, or a
        // set pad bit.
        int topDistance = readBits(bits, 7), bottomDistance = readBits(bits, 7), padBit = readBits(bits, 1), checksum = readBits(bits, 10);

        // verify
        if (checksum != sum || t0+t1+t2+t3 > 5 || effects >= 10 || slot >= 10 || grade >= 10 || topDistance < 0 || topDistance > 100 || bottomDistance < 0 || bottomDistance > 100 || padBit != 0) return false;

        // decode tiers into the list of kinds
        Vector kinds = new Vector();
        switch (t0) { case 3: kinds.addElement(new Integer(4)); case 2: kinds.addElement(new Integer(2)); case 1: kinds.addElement(new Integer(1)); }
        switch (t1) { case 3: kinds.addElement(new Integer(32)); case 2: kinds.addElement(new Integer(16)); case 1: kinds.addElement(new Integer(8)); }
        switch (t2) { case 3: kinds.addElement(new Integer(256)); case 2: kinds.addElement(new Integer(128)); case 1: kinds.addElement(new Integer(64)); }
        switch (t3) { case 3: kinds.addElement(new Integer(2048)); case 2: kinds.addElement(new Integer(1024)); case 1: kinds.addElement(new Integer(512)); }

        // base nodes
        sprite.flags = 0;
        // The three base nodes are rebuilt with kind 16384, positions from slotPositions, and
        // length five times the stored size; the second and third hang under the first.
        sprite.nodes.removeAllElements();
        for (int i = 0; i < 3; i++) {
            Node node = new Node();
            node.kind   = 16384;
            node.distance  = slotPositions[i][0];
            node.slot   = slotPositions[i][1];
            node.length = bodySizes[i] * 5;
            if (i > 0) node.parent = (Node) sprite.nodes.firstElement();
            sprite.nodes.addElement(node);
            updateLoadBar();
        }
        // bodies array: [0]=top, [1]=centre, [2]=bottom
        sprite.bodies[0] = (Node) sprite.nodes.elementAt(1);
        sprite.bodies[1] = (Node) sprite.nodes.elementAt(0);
        sprite.bodies[2] = (Node) sprite.nodes.elementAt(2);
        sprite.bodies[0].distance = topDistance;
        sprite.bodies[2].distance = bottomDistance;

        // rebuild the kind nodes under each group
        for (int g = 0; g < 3; g++) {
            // Kinds are taken in the same list order as encodePassword, so field ti matches chunk
            // ti. Every set bit adds a node at slot bit << 4 and ORs its kind into flags.
            for (int ti = 0; ti < kinds.size(); ti++) {
                int kind = ((Integer) kinds.elementAt(ti)).intValue();
                for (int bit = 0; bit < 16; bit++) {
                    if (((slots[g][ti] >> bit) & 1) == 0) continue;
                    Node node = new Node();
                    node.kind   = kind;
                    node.slot   = bit << 4;
                    node.parent = (Node) sprite.nodes.elementAt(g);
                    sprite.nodes.addElement(node);
                    sprite.flags |= node.kind;
                }
            }
            updateLoadBar();
        }

        sprite.effects = effects; sprite.slot = slot; sprite.spotColor = grade;
        // With flag 0x40, bonusCount is 332/256 of levels[0], so 100 gives 129.
        if ((sprite.flags & 0x40) != 0) sprite.bonusCount = (332 * sprite.levels[0]) >> 8;
        else sprite.bonusCount = sprite.levels[0];
        if (sprite.currentLevel == 18 && (sprite.flags & 0x80) != 0) sprite.clock <<= 1;
        // Activation makes the part actors for the decoded flags before refresh runs.
        handleEvent(sprite, EVENT_ACTIVATE, 0);
        sprite.refresh();
        sprite.clear();
        return true;
    }


    // circle outline, one pixel per fillRect
    public static void drawCircle(Graphics g, int xc, int yc, int r) {
        // Midpoint circle: each step plots 8 mirrored points, and d decides when y steps inward,
        // until x meets y.
        int x = -1, y = r, d = -r;
        while (x < y) {
            x++;
            g.fillRect(xc + y, yc + x, 1, 1);
            g.fillRect(xc + y, yc - x, 1, 1);
            g.fillRect(xc - y, yc + x, 1, 1);
            g.fillRect(xc - y, yc - x, 1, 1);
            g.fillRect(xc + x, yc + y, 1, 1);
            g.fillRect(xc + x, yc - y, 1, 1);
            g.fillRect(xc - x, yc + y, 1, 1);
            g.fillRect(xc - x, yc - y, 1, 1);
            if (d >= 0) { d = x - (y << 1); y--; }
            d += (x << 1) + 3;
        }
    }

    // filled circle drawn as horizontal spans
    public static void fillCircle(Graphics g, int xc, int yc, int r) {
        // Steps like drawCircle, but each step draws four horizontal spans between mirrored
        // points, which together cover the disc.
        int x = -1, y = r, d = -r;
        while (x < y) {
            x++;
            g.fillRect(xc - x, yc - y, (x << 1) + 1, 1);
            g.fillRect(xc - y, yc - x, (y << 1) + 1, 1);
            g.fillRect(xc - y, yc + x, (y << 1) + 1, 1);
            g.fillRect(xc - x, yc + y, (x << 1) + 1, 1);
            if (d >= 0) { d = x - (y << 1); y--; }
            d += (x << 1) + 3;
        }
    }

    private static boolean isLanguageCode(String s) {
        // "menu" also passes, so a Force-Locale of "menu" survives the checks until run turns it
        // into null.
        return s != null && (s.equals("pl") || s.equals("cz") || s.equals("pt") || s.equals("tr") || s.equals("ru") || s.equals("menu"));
    }

    public final void resetPagedText() {
        // Unlike restartPagedText, this also sets pageCount back to 1.
        pageCount = 1;
        scrollLine = 0;
        pageComputed = false;
    }

    final int randomInt(int bound) {
        // >>> 1 clears the sign bit, so the result lies from 0 to bound - 1. A bound of 0 gives 0.
        return ((bound != 0)
                ? ((random.nextInt() >>> 1) % bound)
                : 0);
    }

    // Wraps the sprite at the level edges, updates its on-screen flag and moves it
    // to a new off-screen spot near the focused sprite when it is far away.
    final void moveEntity(Sprite sprite) {
        // In mode 1 the playfield is 0x8000 by 0x9000 in 8.8, which is 128 by 144 pixels. A sprite
        // leaving through a side without a wall wraps to the opposite side. Types 19, 38 and 41
        // are exempt.
        if (mode == 1 && sprite.type != 19 && sprite.type != 38 && sprite.type != 41) {
            if (sprite.pos.x < 0) {
                // Check left boundary
                if (!Sprite.hasLeftWall(sprite.flags)) {
                    sprite.pos.x = 0x8000; // Wrap to right side if no wall
                }
            } else if (sprite.pos.x > 0x8000) {
                // Check right boundary
                if (!Sprite.hasRightWall(sprite.flags)) {
                    sprite.pos.x = 0; // Wrap to left side if no wall
                }
            }

            if (sprite.pos.y < 0) {
                // Check top boundary
                if (!Sprite.hasTopWall(sprite.flags)) {
                    sprite.pos.y = 0x9000; // Wrap to bottom if no wall above
                }
            } else if (sprite.pos.y > 0x9000) {
                // Check bottom boundary
                if (!Sprite.hasBottomWall(sprite.flags)) {
                    sprite.pos.y = 0; // Wrap to top if no wall below
                }
            }
        }

        int width;
        int height;
        // Type 35 uses a fixed 110-pixel box; other types use shape, then box, then size.
        if (sprite.type == 0x23) {
            width = height = 0x6e;
        } else {
            if (sprite.shape != null) {
                width = sprite.shape.width;
                height = sprite.shape.height;
            } else {
                if (sprite.box != null) {
                    width = sprite.box.width;
                    height = sprite.box.height;
                } else {
                    width = height = sprite.size;
                }
            }
        }

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // Sprites in states 1, 12 and 8 count as on screen while the last trail point is visible,
        // even if the head is not.
        if (sprite.state == 1 || sprite.state == 0xc || sprite.state == 8) {
            int tailX = (sprite.trail[sprite.trail.length - 1].x - camera.x) >> 8;
            int tailY = (sprite.trail[sprite.trail.length - 1].y - camera.y) >> 8;
            if (tailY + halfHeight > 0 && tailY - halfHeight < 0xa0 && tailX + halfWidth > 0 && tailX - halfWidth < 128) {
                sprite.onScreen = true;
                return;
            }
        }

        int screenX = (sprite.pos.x - camera.x) >> 8;
        int screenY = (sprite.pos.y - camera.y) >> 8;
        // The head counts as visible with a margin of one and a half times its half-size.
        if (screenY + (halfHeight + (halfHeight >> 1)) > 0 && screenY - (halfHeight + (halfHeight >> 1)) < 0xa0
                && screenX + (halfWidth + (halfWidth >> 1)) > 0 && screenX - (halfWidth + (halfWidth >> 1)) < 128) {
            sprite.onScreen = true;
        } else {
            // Off-screen sprites in states 9, 19 and 22 die, and a state-18 sprite with an owner
            // keeps its current flag.
            if (sprite.state == 9 || sprite.state == 0x13 || sprite.state == 0x16) {
                sprite.dead = true;
                return;
            }

            if (sprite.state == 0x12 && sprite.owner != null) {
                return;
            }

            sprite.onScreen = false;
            int rangeX = 128;
            int rangeY = 160;
            // cameraFocus must be non-null here. Sprites far off screen are placed again around
            // it.
            Point focusPos = cameraFocus.pos;

            // A sprite more than a screen away from the focus on either axis is placed again. The
            // new offsets are whole pixels within the current range of the focus, shifted into
            // 8.8.
            if (sprite.pos.x <= focusPos.x + (128 << 8) && sprite.pos.x >= focusPos.x - (128 << 8)
                    && sprite.pos.y <= focusPos.y + (160 << 8)
                    && sprite.pos.y >= focusPos.y - (160 << 8)) {
                // Entity already near the focused sprite: no need to respawn
            } else {
                int attempts = 10;

                do {
                    // Place the entity at a random location around the focused sprite.
                    int offsetX = randomInt(rangeX << 1) - rangeX << 8; // Random X offset
                    int offsetY = randomInt(rangeY << 1) - rangeY << 8; // Random Y offset

                    sprite.pos.x = focusPos.x + offsetX; // Set entity's map X position
                    sprite.pos.y = focusPos.y + offsetY; // Set entity's map Y position

                    int newScreenX = (sprite.pos.x - camera.x) >> 8; // New entity screen offset X
                    int newScreenY = (sprite.pos.y - camera.y) >> 8; // New entity screen offset Y

                    // Retry while the new position is on screen
                    sprite.onScreen = newScreenY + halfHeight > 0 && newScreenY - halfHeight < 0xa0
                            && newScreenX + halfWidth > 0 && newScreenX - halfWidth < 128;
                    attempts--;

                    // If the area is still on-screen after 10 attempts, increase the spawn radius.
                    if (sprite.onScreen && attempts == 0) {
                        // After every 10 placements that land on screen, the range grows by a
                        // quarter: 128 becomes 160, then 200.
                        attempts = 10;
                        rangeX += rangeX >> 2; // Increase X radius by 25%
                        rangeY += rangeY >> 2; // Increase Y radius by 25%
                    }
                } while (sprite.onScreen);

                // Reset the entity's saved trail (tail) positions to its new location.
                if (sprite.trail != null) {
                    for (int index = 0; index < sprite.trail.length; index++) {
                        sprite.trail[index].x = sprite.pos.x; // Reset trail X
                        sprite.trail[index].y = sprite.pos.y; // Reset trail Y
                    }
                }
            }
        }

        // Keep type-27 sprites on screen while their linked sprite is on screen.
        if (sprite.type == 0x1b && !sprite.onScreen && sprite.hp > 0 && sprite.parent != null && sprite.parent.onScreen) {
            sprite.onScreen = true;
        }
    }

    // Switches the game to the given mode and loads its screen.
    final void setMode(int newMode) {
        // resetState runs on every call, even when the mode does not change.
        resetState();

        if (mode != newMode) {
            hud.onModeChange(newMode);

            // Clear the HUD overlay slots.
            for (int k = hud.first; k < hud.last; k++) {
                hud.overlay.slots[k] = null;
            }
            hud.dirty = true;

            // Clear entities.
            sprites.removeAllElements();
            selectFocus();
        }

        // This compares against the old mode, so it must run before mode is assigned. The intro
        // timer starts only when entering mode 0 or 3 from a mode other than 0 or 3.
        if ((newMode == MODE_MAIN || newMode == 3) && mode != MODE_MAIN && mode != 3) {
            extraLoadSteps = 36;
        }

        mode = newMode;

        // beginLoad keeps the current state as the one to return to, so state is set first. Modes
        // 0 and 1 end their load in state 7, mode 3 in state 6, and mode 2 in whatever state it
        // had. Targets 56, 107, 17 and 31 select the loader tables in run.
        switch (mode) {
            case 0:
                state = 7;
                beginLoad(0x38);
                break;

            case 1:
                state = 7;
                beginLoad(0x6b);
                screenManager.closeAll();
                break;

            case 2:
                beginLoad(0x11);
                break;

            case 3:
                state = 6;
                beginLoad(0x1f);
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
                if (state != 1) {
                    screenManager.closeAll();
                    screenManager.refresh();
                    screenManager.open(ScreenManager.MAIN);
                }
                break;

            default:
                break;
        }

        // screenManager.refresh runs for every mode, after the load has started.
        screenManager.refresh();
    }

    // Clears the level's lists and sets up the player and the round stats for the mode.
    final void resetLevel(int playMode) {
        // Mode 2 also stops the audio, rebuilds the HUD and resets the round state.
        roundOver = false;
        hud.items.removeAllElements();

        popups.removeAllElements();
        sprites.removeAllElements();
        lightningPoints.removeAllElements();

        cameraFocus = null;
        // cameraFocus is null until something sets it again, and the off-screen placement in
        // moveEntity needs a focus.
        handleEvent(player, EVENT_RESET, 0);

        switch (playMode) {
            case 0:
                if (settings.progress == 0) {
                    // No progress yet: load the starting password.
                    decodePassword(player, defaultCode);
                    settings.save(0);
                } else {
                    // Load the saved password state.
                    decodePassword(player, settings.lastCode);
                }
                savedStats = settings.bestNormal;
                break;

            case 1:
                savedStats = settings.bestBonus;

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

        // For a round of mode 0 or 1, make the round stats arrays.
        if (playMode == 0 || playMode == 1) {
            // The round and shown stats start at zero, and tileOffsets starts as a copy of the saved stats.
            // savedStats must be non-null for kinds 0 and 1.
            roundStats = new int[savedStats.length];
            shownStats = new int[savedStats.length];
            tileOffsets = new int[savedStats.length];
            System.arraycopy(savedStats, 0, tileOffsets, 0, savedStats.length);
        }
    }

    // Runs the current step of the editor's load.
    private void loadEditorPhase() {
        // Steps 0 to 4 of the editor load: clear and free, make the editor HUD, load its images
        // and sprites, lay out the track and panels, and finish.
        switch (loadStep) {
            case 0:
                camera.x = 0;
                camera.y = 0;
                updateLoadBar();

                sprites.removeAllElements();
                cameraFocus = null;

                releaseArt();

                // The bound must match the length of uiImages (UI_IMAGE_COUNT).
                for (int k = 0; k < UI_IMAGE_COUNT; k++) {
                    uiImages[k] = null;
                }
                updateLoadBar();
                break;

            case 1:
                // If the HUD was removed, re-initialize it here.
                if (hud.dirty) {
                    hud = null;
                    // hud and editor end up referring to the same Level, so Level must be
                    // assignable to Hud.
                    hud = editor = new Level(this);
                }
                updateLoadBar();
                break;

            case 2:
                updateLoadBar();
                editor.inset = loadImage(32);
                updateLoadBar();
                editor.gridImage = loadImage(35);
                updateLoadBar();

                updateLoadBar();
                editor.markImage = loadImage(33);
                updateLoadBar();

                editor.dialogArrow = loadImage(26);
                updateLoadBar();
                editor.dialogIcon = loadImage(45);
                updateLoadBar();

                updateLoadBar();
                editor.columnSprite = new Actor(53, 68);
                updateLoadBar();

                editor.headSprite = new Animation(29, 3);
                updateLoadBar();

                updateLoadBar();
                editor.bodySprite = new Animation(25, 6);
                updateLoadBar();
                editor.cellSprite = new Animation(30, 6);
                updateLoadBar();

                updateLoadBar();
                editor.availableSprite = new Actor(24, 76);
                editor.fittedSprite = new Actor(24, 76, readResourceInts(15));
                editor.unavailableSprite = new Actor(24, 76, readResourceInts(16));
                updateLoadBar();

                editor.selector = new Sprite2(50, 65, readResourceInts(24));
                updateLoadBar();
                break;

            case 3:
                Level level = editor;

                level.attach(player);
                updateLoadBar();

                // fill is each body's length in units of 5, the same unit the codes store.
                level.fill[0] = level.track.bodies[0].length / 5;
                level.fill[1] = level.track.bodies[1].length / 5;
                level.fill[2] = level.track.bodies[2].length / 5;

                // The track is centred at (64, 80), points up (192) and has size 45.
                level.track.position = new Point(64, 80);
                level.track.angle = 192;
                level.track.size = 45;

                level.track.update();
                level.canvas.updateLoadBar();

                // Set only when none of the 12 level scores is zero.
                level.allPartsUnlocked = true;

                for (int k = 0; k < 12; k++) {
                    if (level.levelScore(k) == 0) {
                        level.allPartsUnlocked = false;
                        break;
                    }
                }

                // rankRow is progress - 1 for progress below 3, and progress / 3 + 1 otherwise, so
                // progress 2 gives 1 and progress 7 gives 3. Before the unlock, a rankRow inside
                // rankTable forces rank 0.
                int rankRow = (level.canvas.settings.progress / 3 == 0) ? level.canvas.settings.progress - 1 : level.canvas.settings.progress / 3 + 1;

                if (!level.canvas.settings.unlocked && rankRow < level.rankTable.length) {
                    level.rankIndex = 0;
                } else {
                    level.rankIndex = level.canvas.settings.rank;
                }

                level.canvas.updateLoadBar();

                level.selection = -1;
                level.offset = 0;

                // Set up the scroll offset tables on first use.
                if (level.colX == null) {
                    level.colX = new int[4];
                    level.rowY = new int[4];

                    // Take a frameSize of 24 as an example. rowHeight = 20 and rowTop = 13, which
                    // gives rowY 13, 33, 53, 73. colX is always 6, 34, 62, 90.
                    int rowHeight = level.availableSprite.frameSize - 4;
                    level.rowTop = 3 + (rowHeight >> 1);

                    for (int k = 0; k < 4; k++) {
                        level.colX[k] = 6 + k * 28;
                    }

                    for (int k = 0; k < 4; k++) {
                        level.rowY[k] = level.rowTop + k * rowHeight;
                    }
                }

                level.canvas.updateLoadBar();

                // Three parts per column: selectedPart 7 gives column 2, row 1.
                level.selectedCol = level.selectedPart / 3;
                level.selectedRow = level.selectedPart % 3;

                // The panel starts below the screen at y 160, the info box starts 62 pixels above
                // the top, and the dialog starts at x 109.
                level.panelPos = new Point(0, 160);
                level.canvas.updateLoadBar();
                level.infoPos = new Point(0, -62);
                level.canvas.updateLoadBar();
                level.dialogPos = new Point(109, 0);

                level.canvas.updateLoadBar();
                level.markerPoint = new Point(10, 103 + level.canvas.font.glyphHeight);
                level.nearbyPoint = new Point((level.dialogPos.x >> 8) + 17 + 2, (level.dialogPos.y >> 8) + 20 + 1);

                updateLoadBar();
                break;

            case 4:
                finishLoad();
                break;

            default:
                break;
        }
    }

    // Pauses the game: stores the phase to return to, pauses sound and opens the pause screen.
    final void enterPause() {
        // Pausing happens only outside the listed phases and only when state equals lastState.
        // Effects in state 2 are paused, and none is left active.
        if (state != 4 && state != 1 && state != 0 && state != 2 && state != 3 && state != 10 && state != 13
                && state != 12 && state != 11 && state == lastState) {
            pendingState = lastState;
            if (audio.effects != null) {
                audio.pause();
                for (int i = 0; i < audio.effects.length; i++) {
                    if (audio.effects[i] != null && audio.effects[i].state == 2) {
                        audio.pool.pause(audio.effects[i]);
                    }
                }
                audio.activeIndex = -1;
                audio.pool.active = false;
            }
            if (state != 13) {
                paused = true;
                screenManager.open(ScreenManager.PAUSE);
            }
        }
    }

    // Leaves the pause screen and resumes sound.
    final void exitPause() {
        // A pause saved during state 4 resumes in state 5.
        if (pendingState == 4) {
            state = 5;
        } else {
            state = pendingState;
        }

        // This is cleared before the audio check, which is skipped while paused is
        // set. Mode 3 resumes no audio at all.
        paused = false;
        if (mode != 3) {
            // If audio is enabled and effects exist.
            if (audio.effects != null && !paused && settings.hasSound) {
                for (int i = 0; i < audio.effects.length; i++) {
                    if (audio.effects[i] != null) {
                        // Restore each effect and resume those in state 1.
                        audio.pool.setVolume(audio.effects[i].source, 100);

                        // Every effect gets its volume back; those in state 1 are started again,
                        // and the last one started becomes activeIndex.
                        if (audio.effects[i].state == 1) {
                            audio.pool.start(audio.effects[i]);
                            audio.activeIndex = i;
                        }
                    }
                }
            }
        }
    }

    // The image of one row of the creature list: the creature that the row's code gives, or none.
    final Image loadCreatureImage(String code) {
        return code == null ? null : renderCreature(code);
    }

    // Renders the sprite decoded from the given password into a 40x26 image.
    final Image renderCreature(String code) {
        // Decodes the code into a sprite with id 36 and draws it into a black 40 by 26 image, with
        // a view of half the image size. Deactivating it afterwards removes it from
        // activatedSprites, with handleEvent's slot rules applied to flags that are now 0.
        Sprite creature = new Sprite(this, 36, 0, 0);

        decodePassword(creature, code);

        Image image = Image.createImage(40, 26);
        Graphics g = image.getGraphics();

        g.setColor(0);
        g.fillRect(0, 0, 40, 26);

        Point view = new Point(-20, -13);

        creature.flags = 0;

        creature.draw(g, view);

        handleEvent(creature, EVENT_DEACTIVATE, 0);

        return image;
    }

    /**
     * Stops all sounds before leaving through spore.quit.
     */
    final void quitGame() {
        audio.stopAll();
        spore.quit();
    }

    // Readies what handleInputImpl reads: the held keys count as pressed once after a new press,
    // and pressedDirX is the held left (-1) or right (1) direction.
    private void handleInput() {
        if (!keysSeen) {
            pressedKeys = keyState;
        }
        pressedDirX = (keyState & Hud.LEFT) != 0 ? -1 : (keyState & Hud.RIGHT) != 0 ? 1 : 0;
        handleInputImpl();
    }

    // The paged text starts again at its top page, and its page count is measured anew.
    private void restartPagedText() {
        pageComputed = false;
        scrollLine = 0;
    }

    // Handles the pressed keys for the current phase, then clears them.
    private void handleInputImpl() {
        // pressedKeys is cleared at the end, so each press is acted on in one pass only.
        switch (state) {

            case 3:
                // In state 3, fire opens the main menu.
                if ((pressedKeys & Hud.FIRE) != 0) {
                    screenManager.open(ScreenManager.MAIN);
                }
                break;

            case 4:
                if (pressedKeys != 0) {
                    hud.handleMenuKeys(pressedKeys, screenManager.panel.panelId);
                }

                // On the sound panel, each press that matches the next key of konamiKeys advances
                // the count; other presses do not reset it.
                if (screenManager.panel.panelId == ScreenManager.SOUND) {
                    // Count keys pressed in the expected sequence.
                    if (konamiStep < 6 && (pressedKeys & konamiKeys[konamiStep]) != 0) {
                        konamiStep++;
                    }
                    break;
                }
                if (konamiStep == 6) {
                    // Once the sequence is complete in mode 4, '#' arms the next key. Star then
                    // adds a code with value 0, and '0' adds one with value 36 unless isOver. Any
                    // key disarms.
                    if (cheatArmed && pressedKeys != 0 && mode == 4) {
                        int codeValue = 50;

                        if ((pressedKeys & 0x80000) != 0) {
                            codeValue = 0;
                        } else if ((pressedKeys & 0x80) != 0 && !isOver) {
                            codeValue = 36;
                        }

                        // Only when a value was chosen and the board is not full.
                        if (codeValue != 50 && storedCodes.size() < 15) {

                            String code;
                            // Generate random passwords until one is not yet listed.
                            do {
                                // Each try builds a random creature through a throwaway editor:
                                // five rounds of pages 1 and 2, then pages 4, 3 and 5.
                                editor = new Level(this);

                                Sprite creature = new Sprite(this, 0, 0, 0);
                                for (int i = 0; i < 5; i++) {
                                    editor.attach(creature);
                                    editor.randomizePage(1);
                                    editor.randomizePage(2);
                                }
                                editor.randomizePage(4);
                                editor.randomizePage(3);
                                editor.randomizePage(5);
                                editor = null;

                                // Assigning a new Level here and then null leaves editor null
                                // after a password is added. The phase-2 and phase-3 setup both
                                // read editor.
                                code = encodePassword(creature);
                            } while (storedCodes.contains(code));

                            // storedCodes and codeValues are appended together, so equal indexes
                            // pair a password with its value.
                            storedCodes.addElement(code);
                            codeValues.addElement(new Integer(codeValue));
                            // saveGame stores the list right after each addition.
                            settings.saveGame();
                        }

                        cheatArmed = false;
                        break;
                    }
                    if ((pressedKeys & 0x100000) != 0 && mode == 4) {
                        cheatArmed = true;
                    }
                }
                break;

            case 5:
                // In play, the HUD gets the keys and the held direction first. An armed extra key
                // then ends the round on the right soft key; state 10 is excluded from pausing, so
                // the pause test below does nothing in that case.
                hud.handleGameKeys(pressedKeys, pressedDirX);

                if (konamiStep == 6) {
                    if (cheatArmed && mode == MODE_MAIN && pressedKeys != 0) {
                        if ((pressedKeys & Hud.SOFT_RIGHT) != 0) {
                            roundOver = true;
                            state = 10;
                        }
                        cheatArmed = false;
                    } else if ((pressedKeys & 0x100000) != 0) {
                        cheatArmed = true;
                    }
                }

                if ((pressedKeys & Hud.CLEAR) != 0 || (pressedKeys & Hud.SOFT_RIGHT) != 0) {
                    enterPause();
                }
                break;

            case 6:
                hud.handleGameKeys(pressedKeys, pressedDirX);
                break;

            case 7:
                // Select starts a fade from 256 pixels. It goes to state 8 unless the game is
                // unlocked or hud.confirm() returns true, and to state 9 otherwise.
                if ((pressedKeys & Hud.SELECT) != 0) {
                    fadePos.x = 256 << 8;
                    fadePos.setTarget(0, 0, 0L, baseTime);

                    textPage = -1;

                    if (!settings.unlocked && !hud.confirm()) {
                        state = 8;
                    } else {
                        state = 9;
                    }
                } else if ((pressedKeys & Hud.CLEAR) != 0 || (pressedKeys & Hud.SOFT_RIGHT) != 0) {
                    enterPause();
                } else if (konamiStep == 6 && (pressedKeys & 0x10) != 0) {
                    roundOver = true;
                    state = 10;
                }
                break;

            case 8:
                // Left soft key or select swaps the panel and leaves to state 9 when the HUD
                // confirms. In mode 1 only clear leaves. Elsewhere, right soft key or clear goes
                // back a page while textPage is above 0, swapping the panel when it reaches 0, and
                // leaves from the first page.
                if ((pressedKeys & Hud.SOFT_LEFT) != 0 || (pressedKeys & Hud.SELECT) != 0) {
                    screenManager.panel = new MenuPanel(this, (short) 5, (short) 4);
                    if (hud.confirm()) {
                        cameraFocus = player;
                        state = 9;
                    }
                } else if ((pressedKeys & Hud.SOFT_RIGHT) == 0 && (pressedKeys & Hud.CLEAR) == 0 || mode == 1) {
                    if (mode == 1 && (pressedKeys & Hud.CLEAR) != 0) {
                        cameraFocus = player;
                        state = 9;
                    }
                } else if (textPage > 0) {
                    hud.cancel();

                    if (textPage == 0) {
                        screenManager.panel = new MenuPanel(this, (short) 5, (short) 2);
                    }
                } else {
                    cameraFocus = player;
                    state = 9;
                }
                break;

            case 10:
                // In state 10 outside mode 2, clear sets game time to 0 and plays a sound.
                if ((pressedKeys & Hud.CLEAR) != 0 && mode != 2) {
                    currentTime = 0L;
                    audio.play(24);
                }
                break;

            case 12:
                if ((pressedKeys & Hud.SELECT) != 0) {
                    hud.confirm();
                    restartPagedText();
                } else if ((pressedKeys & Hud.CLEAR) != 0) {
                    hud.cancel();
                    restartPagedText();
                }

                // Paging only applies with more than one page. scrollLine stays within 0..pageCount-1.
                if (pageCount > 1) {
                    if ((pressedKeys & Hud.UP) != 0) {
                        scrollLine--;
                        if (scrollLine < 0) {
                            scrollLine = 0;
                        }
                    } else if ((pressedKeys & Hud.DOWN) != 0) {
                        scrollLine++;
                        if (scrollLine == pageCount) {
                            scrollLine = pageCount - 1;
                        }
                    }
                }
                break;

            default:
                break;
        }
        pressedKeys = 0;
    }

    // Releases all active sprite resources.
    final void releaseArt() {
        // Each group of cleared references is followed by a loader step, so the bar advances five
        // times. Mode 1 keeps its buttons.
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
            updateLoadBar();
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
        updateLoadBar();

        if (mode != 1) {
            for (int i = 0; i < 7; i++) {
                buttons[i] = null;
            }
        }
        updateLoadBar();
    }

    // Hides up to the given number of off-screen sprites in state 1.
    final void flagEntitiesForRemoval(int maxCount) {
        int size = sprites.size();
        int flagged = 0;

        for (int i = 0; i < size; i++) {
            // At most maxCount sprites are hidden, in vector order. Zero or a negative count hides
            // none. Sprites with flags bit 0x1000 are always skipped.
            if (flagged >= maxCount) {
                break;
            }

            Sprite sprite = (Sprite) sprites.elementAt(i);

            if (sprite.state == 1 && !sprite.onScreen && !sprite.dead) {
                if ((sprite.flags & 0x1000) == 0) {
                    sprite.dead = true;
                    flagged++;
                }
            }
        }
    }

    // Picks a random sprite to focus, or creates one near the camera when there are none.
    final void selectFocus() {
        // An empty list gets a placeholder sprite with id 50 at the screen centre, in pixels from
        // the camera.
        if (sprites.isEmpty()) {
            cameraFocus = new Sprite(this, 50, (camera.x >> 8) + 64, (camera.y >> 8) + 80);
        } else {
            // randomInt(size) gives 0 to size - 1, so every sprite can be picked.
            cameraFocus = (Sprite) sprites.elementAt(randomInt(sprites.size()));
        }
    }

    // Focuses the first sprite of the given type found in the sprites vector.
    final void focusEntityByType(int type) {
        // cameraFocus must be non-null. If no sprite has the type, the focus stays unchanged.
        if (cameraFocus.type != type) {
            for (int j = 0; j < sprites.size(); j++) {
                Sprite sprite = (Sprite) sprites.elementAt(j);

                if (sprite.type == type) {
                    cameraFocus = sprite;
                    break;
                }
            }
        }
    }
}
