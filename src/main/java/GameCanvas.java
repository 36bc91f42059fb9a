import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable {
   private static int[] crcTable;
   Spore spore;
   Display display;
   Graphics graphics;
   private boolean started;
   Settings settings;
   String langCode;
   String auxText;
   private InputStream langStream;
   private DataInputStream langData;
   private int currentScreen;
   GameState gameState;
   String[] strings = new String[198];
   String message;
   Vector sprites;
   private Vector queuedSprites;
   Vector effects;
   Vector events;
   private Random rand;
   BitmapFont font;
   BitmapFont digitFont;
   BitmapFont smallFont;
   BitmapFont faceFont;
   BitmapFont glyphFont;
   BitmapFont cyrillicFont;
   BitmapFont alarmFont;
   BitmapFont boldFont;
   BitmapFont bigGlyphFont;
   ScreenManager mainMenu;
   boolean canAttack;
   boolean hasMessage;
   boolean hidden;
   boolean dirty;
   boolean wapMode;
   boolean dirty2;
   long elapsedTime;
   int nearbyCount;
   private boolean keepAlive;
   boolean dirty3;
   boolean canRetreat;
   Hud hud;
   AudioPlayer audio;
   private int prevState;
   int phase2;
   int pendingState;
   int phase3;
   int frame;
   int tick;
   int mode2;
   int cursor;
   int bonus;
   int credits;
   int countA;
   int countB;
   int playerIndex;
   int comboCount;
   int ammo;
   int health;
   int timer;
   int combo;
   int animTick;
   int hits;
   private int loadTarget;
   int animFrame;
   private int animState;
   Sprite2[] headSprites = new Sprite2[3];
   Sprite2[] alarms = new Sprite2[3];
   Sprite2[] armSprites = new Sprite2[3];
   Sprite2[] legSprites = new Sprite2[3];
   Sprite2[] bulletSprites = new Sprite2[3];
   private Sprite2[] bombSprites = new Sprite2[3];
   Sprite2[] handSprites = new Sprite2[3];
   Sprite2[] footSprites = new Sprite2[3];
   Image titleImage;
   Image overlayImage;
   private Image[] glyphImages = new Image[122];
   Image backgroundImage;
   Image footerImage;
   Image[] frameImages = new Image[3];
   Image[] iconImages = new Image[3];
   Image bannerImage;
   Image frameImage;
   Image shadowImage;
   Image panelImage;
   boolean soundLoaded;
   boolean musicOn;
   private boolean active;
   boolean confirmed;
   boolean isOver;
   private Sprite2 backSprite;
   Sprite2 activeButton;
   Sprite2 bgSprite;
   Sprite2 exitButton;
   Sprite2 selectedSprite;
   Sprite2 hoverSprite;
   Sprite2 dragTile;
   Image[] glyphs;
   String[] glyphNames;
   Animation[] buttons = new Animation[7];
   Animation[] leftSprites = new Animation[10];
   Animation[] rightSprites = new Animation[10];
   Actor[] heroes = new Actor[10];
   Actor[] enemies = new Actor[10];
   Actor[] bullets = new Actor[10];
   Actor[] explosions = new Actor[10];
   Actor[] particles = new Actor[10];
   Actor[] cannonballs = new Actor[10];
   Actor[] coins = new Actor[10];
   Actor[] decor = new Actor[10];
   Actor[] healthBars = new Actor[10];
   Actor[] items = new Actor[10];
   Actor[] projectiles = new Actor[10];
   Actor[] npcs = new Actor[10];
   Actor titleLogo;
   Actor timerSprite;
   Actor buttonA;
   Actor buttonB;
   Actor buttonC;
   Actor buttonD;
   Actor buttonE;
   private Actor allyC;
   Actor selectedButton;
   private Actor arrowButton;
   Actor confirmButton;
   Actor[] timerPanel = new Actor[3];
   Actor coinSprite;
   Actor markerB;
   private short lastX;
   private short lastY;
   static long baseTime;
   private long nextMenuTime;
   private long lastShown;
   long frameTime;
   private long frameDelta;
   long currentTime;
   long comboUntil;
   long strikeDeadline;
   long alertUntil;
   long animUntil;
   long lastCheck;
   long freezeUntil;
   long ammoDeadline;
   long bonusUntil;
   long playTime;
   private long hideTime;
   private long loadStartTime;
   long clock;
   private long lastInputTime;
   private long lastKeyTime;
   int animFrame2;
   char[][] keypadMap;
   int[] aFrom;
   int[] aTo;
   int[] aStart;
   int[] tileLayout;
   Point camera;
   Point slider;
   Sprite player;
   Sprite nearestUnit;
   Sprite focus;
   Sprite activeSprite;
   Vector menuEntries;
   Vector menuHistory;
   private int progressValue;
   private int progressMax;
   private int introTimer;
   private int progressBarWidth;
   private int barMax;
   private int langIndex;
   private String tempLang;
   private boolean langLoaded;
   int selection;
   private Point topBarPos;
   private Point bottomBarPos;
   Point cameraTarget;
   Point pulsePos;
   boolean isCancelled;
   private boolean barsVisible;
   String[][] purchaseItems;
   int purchaseCount;
   private int[][] fixedObjects;
   private int[][] dynamicObjects;
   short[] textOrder;
   private Actor[] chips;
   int mapHeight;
   int mapWidth;
   private int backgroundId = -1;
   private int overlayId = -1;
   private boolean tiledBackground;
   private int backgroundColor;
   String defaultCode;
   private int bannerTimer;
   String tutorialText;
   int[][] levelData;
   byte[][] tileData;
   int[][] colorTable;
   long bonusScore;
   int[] counts = new int[3];
   boolean awaitingName;
   private int konamiStep;
   boolean tafEnabled;
   private int delay;
   private int pageCount;
   private boolean pageComputed;
   int[] palette = {4990311, 4002307, 2694744, 123, 2377220, 11307340};

   /**
    * value >> 8 is non-negative exactly when value is, so this moves value half a unit (128 in
    * 8.8) away from zero. Example: 300 gives 428 and -300 gives -428.
    */
   static int signedOffset(int value) {
      return value >> 8 >= 0 ? value + 128 : value - 128;
   }

   // Square root of an 8.8 fixed-point value using Newton iterations
   static int fixedSqrt(int value) {
      // This returns about 256 times the square root of value. Example: 4 gives 512. The long
      // keeps value << 16 from overflowing, and an input of 0 decays to 0 without dividing by
      // zero.
      long scaled = (long)value << 8;
      long root = scaled + 256L >> 1;

      for(int step = 0; step < 8; ++step) {
         root = root + (scaled << 8) / root >> 1;
      }

      return (int)root;
   }

   private static int nearestAngleIndex(int value) {
      int best = 0;
      int bestDiff = Integer.MAX_VALUE;
      int target = Math.abs(value);
      int diff;

      // The search stops at the first entry that is not closer. It returns the nearest index, 0 to
      // 63, only while tanTable rises steadily.
      for(int index = 0; index < 64 && (diff = Math.abs(target - EventListener.tanTable[index])) < bestDiff; ++index) {
         bestDiff = diff;
         best = index;
      }

      return best;
   }

   /**
    * A full turn is 256 steps, and the & 255 wraps negative and large angles.
    */
   static int cosOf(int angle) {
      return EventListener.trigTable[angle & 255];
   }

   /**
    * 64 is a quarter turn, so this reads the table shifted by 90 degrees.
    */
   static int sinOf(int angle) {
      return EventListener.trigTable[64 - angle & 255];
   }

   static String replacePlaceholder(String text, String value) {
      int pos;
      // Only the first '%' is replaced; text without one comes back unchanged.
      return (pos = text.indexOf('%')) >= 0 ? text.substring(0, pos) + value + text.substring(pos + 1) : text;
   }

   /**
    * Each value fills the first '%' still left, so a value containing '%' becomes the target of
    * the next one. Values left over once no '%' remains are ignored.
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
         // The slope is spanY/spanX in 8.8, matched against tanTable, then mapped into the
         // quadrant of the target. Identical points return 0.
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

   private static int magnitude(int dx, int dy) {
      // The fractional bits are dropped before squaring, so components under 256 count as zero.
      // The result is in 8.8.
      return fixedSqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
   }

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
         // dx 0 with dy 0 returns 64, the same as straight down the y axis.
         return dy < 0 ? 192 : 64;
      }
   }

   static void resolveCollision(Sprite first, Sprite second, int distanceSq, int dx, int dy) {
      // A pair is skipped only when both sprites are already flagged active; if either is
      // unflagged, the pair is resolved and both are flagged.
      if (first.active && second.active) {
         return;
      }

      first.active = true;
      second.active = true;
      int firstX = first.anchor.x;
      int firstY = first.anchor.y;
      int secondX = second.anchor.x;
      int secondY = second.anchor.y;
      int distance;
      int cos;
      // fixedSqrt returns 256 times the root, so cos and sin come out as an 8.8 unit vector.
      // Example: dx 3, dy 4, distanceSq 25 gives distance 1280, cos 153 and sin 204. Zero distance
      // gives a zero axis and zero velocities, which are then clamped to speed 2.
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
      // project both anchors onto the collision axis and its normal
      int firstAlong = (cos * firstX >> 8) + (sin * firstY >> 8);
      int secondAlong = (cos * secondX >> 8) + (sin * secondY >> 8);
      int firstAcross = (negSin * firstX >> 8) + (cos * firstY >> 8);
      int secondAcross = (negSin * secondX >> 8) + (cos * secondY >> 8);
      // exchange the components along the axis and rotate back
      int firstVx = (cos * secondAlong >> 8) + (negSin * firstAcross >> 8);
      int firstVy = (sin * secondAlong >> 8) + (cos * firstAcross >> 8);
      int secondVx = (cos * firstAlong >> 8) + (negSin * secondAcross >> 8);
      int secondVy = (sin * firstAlong >> 8) + (cos * secondAcross >> 8);
      // Width times height must be nonzero and below 32768, or the ratios divide by zero or the
      // shifts by 16 overflow an int.
      int firstMass = first.width * first.height << 8;
      int secondMass = second.width * second.height << 8;
      // Each side is scaled by the other's mass over its own, in 8.8, so the lighter sprite ends
      // up faster.
      int firstRatio = (secondMass << 8) / firstMass;
      int secondRatio = (firstMass << 8) / secondMass;
      firstVx = firstRatio * firstVx >> 8;
      firstVy = firstRatio * firstVy >> 8;
      secondVx = secondRatio * secondVx >> 8;
      secondVy = secondRatio * secondVy >> 8;
      first.angle = angleOf(firstVx, firstVy);
      first.speed = magnitude(firstVx, firstVy);
      // Speed is kept between 2 and 5120 whatever the masses.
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
      int midX = first.position.x + second.position.x >> 1;
      int midY = first.position.y + second.position.y >> 1;
      int direction = angleBetween(first.position, second.position);
      second.position.x = midX + gap * sinOf(direction);
      second.position.y = midY + gap * cosOf(direction);
      direction += 128;
      first.position.x = midX + gap * sinOf(direction);
      first.position.y = midY + gap * cosOf(direction);
   }

   private static boolean matchesKind(Sprite first, Sprite second, int kind) {
      return first.kind == kind || second.kind == kind;
   }

   private static byte[] readPngBytes(String name) {
      try {
         // The resource is read twice, first only to count its bytes, so the buffer can be sized
         // exactly. A missing resource or lack of memory yields null.
         InputStream counter = Spore.canvas.spore.getClass().getResourceAsStream("/" + name + ".png");
         int length = 0;

         while(counter.read() != -1) {
            ++length;
         }

         InputStream input = Spore.canvas.spore.getClass().getResourceAsStream("/" + name + ".png");
         byte[] data = new byte[length];

         for(int offset = 0; offset < length; offset += input.read(data, offset, length - offset)) {
         }

         return data;
      } catch (Exception e) {
         return null;
      } catch (OutOfMemoryError e) {
         return null;
      }
   }

   private static int power(int base, int exponent) {
      int result = 1;

      // An exponent of zero or less returns 1, and the product wraps on overflow.
      for(int step = 0; step < exponent; ++step) {
         result *= base;
      }

      return result;
   }

   static Image loadImage(int id) {
      Image image = null;

      // Up to 10 attempts, each preceded by garbage collection and followed by a 100 ms pause
      // after a failure. A failure that includes OutOfMemoryError is caught as a Throwable.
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
         // After all attempts fail, a blank 1x1 image is returned, so callers never receive null.
         image = Image.createImage(1, 1);
      }

      return image;
   }

   // Loads a PNG resource, replaces its PLTE colours and recomputes the chunk CRC
   static Image createPaletteImage(int id, int[] colors) {
      byte[] data = readPngBytes(Integer.toString(id));
      int chunkStart = 0;

      for(int pos = 0; pos < data.length - 4; ++pos) {
         // The bytes 80, 76, 84, 69 are the ASCII chunk type "PLTE"; the 4-byte big-endian length
         // field sits just before it.
         if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
            chunkStart = pos - 4;
            break;
         }
      }

      int chunkLength = ((data[chunkStart] & 255) << 24) + ((data[chunkStart + 1] & 255) << 16) + ((data[chunkStart + 2] & 255) << 8) + (data[chunkStart + 3] & 255);
      int paletteStart = chunkStart + 8;
      int crcPos = paletteStart + chunkLength;
      // Extra colours beyond the palette size are ignored, and entries past the given colours keep
      // their stored values. Each colour is 0xRRGGBB and its top byte is dropped.
      int count = Math.min(colors.length, chunkLength / 3);

      for(int entry = 0; entry < count; ++entry) {
         int pos = paletteStart + 3 * entry;
         int color = colors[entry];
         data[pos++] = (byte)(color >> 16);
         data[pos++] = (byte)(color >> 8);
         data[pos] = (byte)color;
      }

      // The CRC covers the 4-byte chunk type plus the palette data, starting at the type field, so
      // the length field is excluded. Without a matching CRC the decoder may reject the patched
      // PNG.
      int remaining = chunkLength + 4;
      int crcOffset = paletteStart - 4;
      int crc = -1;
      // The CRC-32 table uses the reflected polynomial 0xEDB88320 and is built once, then shared
      // by every later call.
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
         crc = crcTable[(crc ^ data[crcOffset++]) & 255] ^ crc >>> 8;
      }

      // Standard CRC-32 starts from all ones and inverts the result, which is then stored
      // big-endian after the data.
      crc = ~crc;
      data[crcPos] = (byte)(crc >> 24);
      data[crcPos + 1] = (byte)(crc >> 16);
      data[crcPos + 2] = (byte)(crc >> 8);
      data[crcPos + 3] = (byte)crc;
      Image image = null;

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

   GameCanvas(Spore spore) {
      this.spore = spore;
      this.rand = new Random();
      this.hasMessage = true;
      this.prevState = 0;
      this.phase2 = 1;
      baseTime = System.currentTimeMillis();
      this.frameTime = System.currentTimeMillis();
      this.camera = new Point(0, 0);
      this.mode2 = -1;
      this.display = Spore.display;
      this.active = false;
      this.canAttack = true;
      this.audio = new AudioPlayer(this);
      this.sprites = new Vector();
      this.queuedSprites = new Vector();
      this.events = new Vector();
      this.effects = new Vector();
      this.cameraTarget = new Point(0, 0);
      this.pulsePos = new Point(0, 0);
   }

   final void beginLoad(int steps) {
      // phase2 0 marks loading, which updateLoadBar checks; finishLoad restores the saved state.
      this.pendingState = this.phase2;
      this.phase2 = 0;
      this.loadTarget = steps;
      this.progressMax = steps;
      // Starting at -1 makes the first counted step draw an empty bar.
      this.progressValue = -1;
      this.loadStartTime = System.currentTimeMillis();
      if (steps != 0) {
         this.currentScreen = -1;
         switch(steps) {
         // A load of 16 steps keeps the current audio playing; any other nonzero count stops it.
         case 16:
            break;
         default:
            this.audio.stop();
         }
      }

      this.cameraTarget.x = 0;
      this.barMax = 118;
   }

   final void updateLoadBar() {
      if (this.phase2 == 0) {
         try {
            if (System.currentTimeMillis() > this.loadStartTime + 250L) {
               // Example: with barMax 118, progressValue 5 and a total of 20, 256*5/20 = 64 and
               // 118*64 >> 8 = 29 pixels. A total of zero throws ArithmeticException, which the
               // catch swallows, leaving the width unchanged.
               this.progressBarWidth = this.barMax * (256 * ++this.progressValue / (this.progressMax + this.introTimer)) >> 8;
            } else {
               // During the first 250 ms a call shrinks the expected total instead of advancing
               // the bar, so the count checked in finishLoad still balances.
               --this.progressMax;
               return;
            }
         } catch (Exception e) {
         }

         if (this.progressBarWidth > this.barMax) {
            this.progressBarWidth = this.barMax;
         }

         this.drawLayers(this.graphics, 2048);
         this.repaint();
         this.serviceRepaints();
      }

   }

   final void finishLoad() {
      int expected;
      if (this.progressValue > (expected = this.progressMax + this.introTimer)) {
         // This is only a console diagnostic when the step count differs from the expected total.
         System.out.println("loading bar too short: is " + this.progressMax + "(" + this.introTimer + "), should be at " + this.progressValue);
      } else if (this.progressValue < expected) {
         System.out.println("loading bar too long: is " + this.progressMax + "(" + this.introTimer + "), should be at " + this.progressValue);
      }

      this.phase2 = this.pendingState;
      this.introTimer = 0;
      // Keys pressed during loading are cleared so they do not act on the next screen.
      super.pressedKeys = 0;
      super.heldKeys = 0;
   }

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
      // Ids outside 6 to 10 fall back to Russian.
      default:
         code = "ru";
      }

      this.loadLanguage(code);
   }

   private void loadLanguage(String lang) {
      if (this.tempLang != null && lang != this.tempLang) {
         this.closeLangStream();
      }

      if (this.settings != null) {
         // The load is skipped only for the same language when it is fully loaded; a pending
         // partial load still continues.
         if (this.settings.language != null && this.settings.language.equals(lang) && this.strings[0] != null && this.tempLang == null) {
            return;
         }

         if (lang != "") {
            this.settings.language = lang;
         }
      }

      // An empty code loads "ru" but is never written into settings.language.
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

         try {
            while(this.langIndex < 198) {
               this.strings[this.langIndex] = this.langData.readUTF();
               if (this.langIndex % 12 == 0) {
                  this.updateLoadBar();
               }

               // When loading before state 1, only strings 0 to 10 are read. tempLang then marks
               // the load as partial, and the next call resumes at langIndex on the same open
               // stream.
               if (this.langIndex++ == 10 && this.pendingState == 1) {
                  this.tempLang = this.settings.language == null ? "" : this.settings.language;
                  break;
               }
            }

            if (this.langIndex == 198) {
               this.closeLangStream();
            }

            // This is filled only after a full load, since a partial load stops before string 55.
            // Each '%' in strings 55 and 137 takes the next value in order.
            if (this.strings[55] != null) {
               String[] values = {this.spore.getAppProperty("MIDlet-Version"), this.strings[0]};
               this.strings[55] = replacePlaceholders(this.strings[55], values);
               this.strings[137] = replacePlaceholders(this.strings[137], new String[]{this.strings[129], this.strings[128]});
            }
         } catch (IOException e) {
         }
      }
   }

   private void closeLangStream() {
      this.langStream = null;
      this.langData = null;
      // Resetting the index makes the next load start again at string 0.
      this.langIndex = 0;
      this.tempLang = null;
   }

}
