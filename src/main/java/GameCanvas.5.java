import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends BaseCanvas implements EventListener, Runnable {
  private static int[] lookupTable;
  Spore spore;
  Display display;
  Graphics graphics;
  private boolean initialized;
  Settings settings;
  String title;
  private InputStream resourceStream;
  private DataInputStream dataStream;
  Level animator;
  String[] strings = new String[198];
  String message;
  Vector sprites;
  private Vector events;
  Vector effects;   // queued floating texts: {type, text, position, font}
  Vector pending;
  private Random random;
  BitmapFont font;
  BitmapFont cursorA;
  BitmapFont buttonLabel;
  BitmapFont cursorE;
  BitmapFont bodyFont;
  BitmapFont cursorD;
  BitmapFont cursorC;
  boolean isOver;
  boolean hidden;
  boolean canAttack;
  int fade;
  boolean chainAttack;
  boolean canRetreat;
  AudioPlayer audio;   // sound-effects player
  int phase2;
  int frame;
  int menuIndex;
  int mode2;
  int subState;
  int credits;
  int countB;
  int bonus;
  int comboCount;
  int bestCombo;
  int timer;
  int hits;
  int scrollX;
  int scrollY;
  int lastKey;
  Overlay[] overlays = new Overlay[3];
  boolean paused;
  Actor[] indicators = new Actor[10];
  Actor[] gauges = new Actor[10];
  Actor[] healthBars = new Actor[10];
  Actor[] activeChips = new Actor[10];
  static long baseTime;
  private long lastShown;
  long currentTime;
  long comboUntil;  // combo-timer expiry
  long lapTime;
  long alertUntil;
  long animUntil;
  long lastCheck;
  long freezeUntil;
  long bonusUntil;
  long clock;
  int animFrame;
  Point camera;
  Sprite player;
  Sprite nearestUnit;
  Sprite focus;
  Sprite activeSprite;
  int selection;
  private int[][] fixedObjects; // per object: [1] x, [2] y, [3] width, [4] height
  private Actor[] chips;        // animation for each fixed object
  int mapHeight;
  int mapWidth;
  int[][] levelData;
  long bonusScore;

  private void updateFrame() {
    System.currentTimeMillis();
    int nearRadius = 34;
    int nearestDist = Integer.MAX_VALUE;
    this.nearestUnit = null;
    this.focus = null;
    if (this.mode2 == 1) {
      // A savedLevel of 0 means nothing is stored. The stored level comes back once lastCheck has
      // passed.
      if (this.lastCheck < this.currentTime && this.player.savedLevel != 0) {
        this.audio.play(11);
        this.player.level = this.player.savedLevel;
        this.player.savedLevel = 0;
        this.player.refresh();
        this.player.timers[11] = 1500L + this.currentTime;
        this.player.mode = 1;
      }
      if (this.animUntil > this.currentTime) {
        this.animFrame = ++this.animFrame % 4;
      }
      if (this.hidden && this.comboUntil < this.currentTime) {
        this.phase2 = 10;
        return;
      }
    } else if (this.mode2 == 0 && this.phase2 == 5) {
      if ((this.player.flags & 0x400) != 0) {
        nearRadius += 18;
      } else if ((this.player.flags & 0x200) != 0) {
        nearRadius += 12;
      } else if ((this.player.flags & 0x100) != 0) {
        nearRadius += 6;
      }
      // Squared so it compares directly with squared pixel distances: 34 + 18 gives 2704.
      nearRadius *= nearRadius;
      if (this.lapTime > this.currentTime) {
        this.player.locked = false;
        if (this.player.owner != null && !this.player.owner.dead) {
          int n = angleBetween(this.player.pos, this.player.owner.pos);
          int n2;
          // turn toward the owner by at most turnRate per frame
          if (Math.abs(n2 = this.player.angle - (n == 0 ? 256 : n)) <= this.player.turnRate) {
            this.player.angle = n;
          } else if ((0xFF & n2) < 128) {
            this.player.angle -= this.player.turnRate;
          } else {
            this.player.angle += this.player.turnRate;
          }
        }
        this.player.angle &= 0xFF;
        this.player.lastAngle = this.player.angle;
        // A combo started during the lap releases the owner link and caps speed at maxSpeed.
        if (this.comboCount > 0 && this.canRetreat) {
          this.lapTime = 0L;
          this.player.owner = null;
          this.player.speed = Math.min(this.player.speed, this.player.maxSpeed);
        }
      } else {
        this.lapTime = 0L;
        this.player.owner = null;
      }
      // Reaching the level target creates, once, a type 50 sprite at the player's position as the
      // new active sprite. If the player cannot attack afterwards, the round ends.
      if (this.countB >= EventListener.levelTargets[this.credits]) {
        this.player.speed = this.player.maxSpeed;
        if (!this.hidden) {
          this.hidden = true;
          this.activeSprite = new Sprite(this, 50, 0, 0);
          this.activeSprite.pos = this.player.pos.copy();
        }
        this.moveEntity(this.player);
        if (!this.player.canAttack) {
          this.phase2 = 10;
          return;
        }
      }
      if (this.gauges[this.player.animTick] != null || this.healthBars[this.player.animTick] != null) {
        // Target is 0 at full speed and 900 at standstill. Half of maxSpeed gives 900 - 50 * 9 =
        // 450. maxSpeed must not be 0.
        int n3 = 900 - Math.min(100, this.player.speed * 100 / this.player.maxSpeed) * 9;
        // ease the gauges toward the target value
        if (this.gauges[this.player.animTick] != null && this.gauges[this.player.animTick].value != n3) {
          // Moves the gauge about one hundredth of the gap per call. A gap of 450 gives (115200 /
          // 100) >> 8 = 4. A positive gap under 100 gives a step of 0, while a negative one still
          // gives -1, because >> rounds toward minus infinity.
          this.gauges[this.player.animTick].value += ((n3 - this.gauges[this.player.animTick].value) << 8) / 100 >> 8;
        }
        if (this.healthBars[this.player.animTick] != null && this.healthBars[this.player.animTick].value != n3) {
          this.healthBars[this.player.animTick].value += ((n3 - this.healthBars[this.player.animTick].value) << 8) / 100 >> 8;
          this.activeChips[this.player.animTick].value = this.healthBars[this.player.animTick].value;
        }
      }
      if (this.indicators[this.player.animTick] != null && (this.player.flags & 4) != 0 && this.player.readyAt < this.currentTime && this.indicators[this.player.animTick].state == 0) {
        this.indicators[this.player.animTick].state = 3;
        this.indicators[this.player.animTick].wakeTime = this.currentTime;
      }
      // Timers hold expiry times, 0 meaning unset. Each plays its sound once on expiry and is
      // cleared.
      if (this.player.timers[3] < this.currentTime && this.player.timers[3] != 0L) {
        this.audio.play(17);
        this.player.timers[3] = 0L;
      }
      if (this.player.timers[2] < this.currentTime && this.player.timers[2] != 0L) {
        try {
          // This blocks the calling thread for 60 ms before the sound.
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
    // Positions carry 8 fraction bits. << 1 >> 1 replaces bit 31 with bit 30, >> 8 gives pixels,
    // and the modulo plus the correction below wraps the result into 0..mapWidth-1 (or
    // 0..mapHeight-1).
    int viewX = ((this.camera.x << 1 >> 1) >> 8) % this.mapWidth;
    int viewY = ((this.camera.y << 1 >> 1) >> 8) % this.mapHeight;
    if (viewX < 0) {
      viewX += this.mapWidth;
    }
    if (viewY < 0) {
      viewY += this.mapHeight;
    }
    // From here viewX and viewY are the wrapped camera point moved 64 and 80 pixels back. The
    // fixed-object test subtracts them from object coordinates.
    viewX -= 64;
    viewY -= 80;
    int size = this.sprites.size();
    for (int i = 0; i < size; i++) {
      Sprite sprite;
      // Links to dead owners are cleared before any death handling reads them.
      if ((sprite = (Sprite) this.sprites.elementAt(i)).owner != null && sprite.owner.dead) {
        sprite.owner = null;
      }
      if (sprite.dead) {
        if (sprite.type != 18) {
          if (this.mode2 == 0) {
            if (sprite.type == 13) {
              // A type 13 death completes the target outright. A type 14 death adds one eighteenth
              // of it (target 180 adds 10) and needs a non-null parent.
              this.countB = EventListener.levelTargets[this.credits];
            } else if (sprite.type == 14) {
              this.countB += EventListener.levelTargets[this.credits] / 18;
              Sprite parent;
              (parent = sprite.parent).target = null;
              parent.charges--;
              if (sprite.hp <= 0) {
                parent.hp = parent.maxHp;
              }
              parent.redraw = true;
              parent.readyAt = this.currentTime + 3000L;
              parent.owner = this.player;
              parent.phase = 0;
              parent.maxSpeed += 2;
              parent.turnRate++;
              sprite.applyEffect(4, -1);
            }
          }
          // Stepping i and size back keeps the loop on the element that slid into this slot.
          this.sprites.removeElementAt(i--);
          size--;
          if (sprite.equals(this.activeSprite)) {
            this.selectFocus();
          }
          if ((sprite.flags & 0x1000) != 0) {
            // respawning kind: put a fresh copy somewhere on the map
            Sprite respawned;
            (respawned = new Sprite(this, sprite.spriteId, this.randomInt(this.mapWidth), this.randomInt(this.mapHeight))).angle = respawned.lastAngle = this.randomInt(256);
            respawned.speed = respawned.maxSpeed;
            this.sprites.addElement(respawned);
            this.moveEntity(respawned);
            if (respawned.canAttack) {
              // Needs a non-null activeSprite. The offset is half the map size along
              // angleBetween(activeSprite, respawned).
              int n2 = angleBetween(this.activeSprite.pos, respawned.pos);
              respawned.pos.x += (this.mapWidth >> 1) * cosOf(n2);
              respawned.pos.y += (this.mapHeight >> 1) * sinOf(n2);
              this.moveEntity(respawned);
            }
            if (respawned.points != null) {
              // Trail points restart at the new position so no trail is drawn across the map.
              for (int j = 0; j < respawned.points.length; j++) {
                respawned.points[j].x = respawned.pos.x;
                respawned.points[j].y = respawned.pos.y;
              }
            }
          }
        } else if ((sprite.flags & 0x1000) != 0) {
          // A respawning type 18 is revived in place with a new random spot and heading. Any other
          // type 18 death removes it and ends the round.
          sprite.dead = false;
          sprite.angle = sprite.lastAngle = this.randomInt(256);
          sprite.pos.x = this.randomInt(this.mapWidth);
          sprite.pos.y = this.randomInt(this.mapHeight);
          this.moveEntity(sprite);
        } else {
          this.sprites.removeElementAt(i--);
          size--;
          if (sprite.equals(this.activeSprite)) {
            this.selectFocus();
          }
          this.phase2 = 10;
          this.hidden = true;
        }
      } else {
        sprite.dirty = false;
        if (this.mode2 == 0 && sprite.type != 0) {
          if ((sprite.flags & 0x2000) == 0) {
            int dx = (sprite.pos.x - this.player.pos.x) >> 8;
            int dy = (sprite.pos.y - this.player.pos.y) >> 8;
            int view = dx * dx + dy * dy;
            // Only lower-level sprites count, and only while fade < 64. nearestUnit must also lie
            // inside nearRadius, which shrinks to the best distance found. focus is simply the
            // closest.
            if (this.fade < 64 && sprite.level < this.player.level) {
              if (view < nearRadius) {
                nearRadius = view;
                this.nearestUnit = sprite;
              }
              if (view < nearestDist) {
                nearestDist = view;
                this.focus = sprite;
              }
            }
          }
          if (this.hidden && sprite.type == 12 && sprite.parent != null) {
            sprite.redraw = true;
          }
        }
      }
    }
    int count = this.sprites.size();
    for (int i = 0; i < count; i++) {
      Sprite sprite = (Sprite) this.sprites.elementAt(i);
      boolean frozen = false;
      if (this.mode2 == 1) {
        switch (sprite.type) {
          case 0:
            break;
          case 23:
          case 24:
            // While freezeUntil runs, these sprites home on the player; while selection is -1 all
            // of them do, otherwise only sprite id 42. A fresh move takes 910 ms to arrive.
            if (this.freezeUntil > this.currentTime && (sprite.spriteId == 42 || this.selection == -1)) {
              if (sprite.pos.targetX != this.player.pos.x || sprite.pos.targetY != this.player.pos.y) {
                if (sprite.pos.arriveAt == 0L) {
                  sprite.pos.setTarget(this.player.pos.x >> 8, this.player.pos.y >> 8, 910L, this.currentTime);
                } else {
                  // retarget the running move to the player's current position
                  Point ps = sprite.pos;
                  Point tp = this.player.pos;
                  // A running move is retargeted with the time left. The recompute is skipped when
                  // arriveAt equals now, which would divide by zero.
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
            // Level is only counted down for state 1 sprites or while hidden. It works as a
            // lifetime, and the sprite dies when it reaches 0.
            if (sprite.state != 1 && !this.hidden || --sprite.level != 0) {
              break;
            }
            sprite.dead = true;
            if (sprite.state == 1) {
              this.bonusScore += 1000L;
              this.settings.record(3, 1, sprite.spriteId);
              Point point = sprite.pos.copy();
              int n13 = 15 * cosOf(192);
              int n14 = 15 * sinOf(192);
              point.set((sprite.pos.x + n13) >> 8, (sprite.pos.y + n14) >> 8, 25);
              // Item names start at sprite id 38, so these sprites need spriteId >= 38.
              this.addMessage(2, Integer.toString(EventListener.itemNames[sprite.spriteId - 38]), point, this.bodyFont);
            }
            continue;
        }
      }
      // During an alert, sprites other than types 0, 23 and 12 move only on every fourth frame.
      if (this.alertUntil > this.currentTime && sprite.type != 0 && sprite.type != 23 && sprite.type != 12 && this.frame % 4 != 0) {
        frozen = true;
      }
      if (!frozen) {
        // While timers[0] or timers[5] runs, a non-player sprite is held to speed 2 on even
        // frames. It also gets its heading jittered by randomInt(64) - 32, unless timers[3] is
        // running.
        if (!sprite.equals(this.player) && (sprite.timers[0] > this.currentTime || sprite.timers[5] > this.currentTime) && (this.frame & 1) == 0) {
          sprite.speed = 2;
          if (sprite.timers[3] < this.currentTime) {
            sprite.angle = 0xFF & sprite.angle + (this.randomInt(64) - 32);
            sprite.lastAngle = 0xFF & sprite.lastAngle + (this.randomInt(64) - 32);
          }
        }
        sprite.step(1);
      }
      if (this.mode2 == 0 && (sprite.flags & 0x2000) == 0) {
        // touch test against the fixed objects of the map
        int spriteX = ((sprite.pos.x - this.camera.x) >> 8) % this.mapWidth;
        int spriteY = ((sprite.pos.y - this.camera.y) >> 8) % this.mapHeight;
        if (spriteX < 0) {
          spriteX += this.mapWidth;
        }
        if (spriteY < 0) {
          spriteY += this.mapHeight;
        }
        for (int j = 0; j < this.fixedObjects.length; j++) {
          Actor actor;
          if ((actor = this.chips[j]) != null) {
            int[] object;
            int n15 = ((object = this.fixedObjects[j])[1] << 1 >> 1) - viewX;
            int n16 = (object[2] << 1 >> 1) - viewY;
            int n17 = object[3];
            int n18 = object[4];
            // Only the inner half of each object counts. Each side shrinks by a quarter, so a 40
            // pixel wide object reacts between 10 and 30, widened by the sprite radius.
            if (spriteX + sprite.radius > n15 + (n17 >> 2) && spriteX - sprite.radius < n15 + n17 - (n17 >> 2)
                && spriteY + sprite.radius > n16 + (n18 >> 2) && spriteY - sprite.radius < n16 + n18 - (n18 >> 2)) {
              if (actor.wakeTime < this.currentTime) {
                actor.triggered = true;
              }
              // Damage or removal happens only while the object's animation shows its last frame;
              // earlier frames just trigger it.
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
      // Each pair is visited once (j > i). That is why every effect below is applied to both
      // sprites.
      for (int j = i + 1; j < count; j++) {
        Sprite other = (Sprite) this.sprites.elementAt(j);
        if ((this.mode2 != 0 || other.canAttack) && !other.dead) {
          int reach = other.radius + sprite.radius;
          int dx = (sprite.pos.x - other.pos.x) >> 8;
          int dy = (sprite.pos.y - other.pos.y) >> 8;
          int distSq = dx * dx + dy * dy;
          // A square that overflowed int comes out negative. Such a pair skips the distance tests
          // and both sprites fall to speed 2.
          if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0) {
            int dist = sqrt(distSq) >> 8;
            int gap;
            if ((gap = dist - reach) < 126 || sprite.owner == other || other.owner == sprite) {
              sprite.pushApart(other, gap);
              other.pushApart(sprite, gap);
            }
            if (dist < reach) {
              sprite.bindTo(other);
              other.bindTo(sprite);
              if (this.mode2 != 1) {
                if (this.hidden && hasPairFlag(sprite, other, 0) && !hasPairFlag(sprite, other, 16) && !hasPairFlag(sprite, other, 1)) {
                  Sprite victim = sprite.equals(this.player) ? other : sprite;
                  victim.applyDamage(10000);
                } else if (hasPairFlag(sprite, other, 7)) {
                  if (!hasPairFlag(sprite, other, 12)) {
                    resolveCollision(sprite, other, distSq, dx, dy);
                  }
                } else {
                  Sprite winner = null;
                  Sprite loser = null;
                  boolean bounce = false;
                  boolean playerTie = false;
                  // The higher level wins. On an equal level the player is filed as loser with
                  // playerTie set, so the pair only bounces and neither is hurt or removed. The
                  // player always wins a tie against its own owner. Sprites of one type always
                  // bounce.
                  if (sprite.type != other.type) {
                    if (sprite.level > other.level) {
                      winner = sprite;
                      loser = other;
                    } else if (sprite.level < other.level) {
                      winner = other;
                      loser = sprite;
                    } else if (sprite.equals(this.player) && other == this.player.owner) {
                      winner = this.player;
                      loser = other;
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
                    // These pairings cancel the win, so nobody is hurt or removed.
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
                        this.lapTime = 0L;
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
                      winner.applyDamage(winner.damage);
                      resolveCollision(winner, loser, distSq, dx, dy);
                      winner.timers[5] = this.currentTime + 2500L;
                    } else if (hasPairFlag(winner, loser, 16)) {
                      winner.bindTo(loser);
                      loser.bindTo(winner);
                      winner = null;
                      loser = null;
                    }
                  }
                  if (winner != null && loser != null) {
                    if (loser.type == 0) {
                      boolean hurtPlayer = true;
                      int n2 = angleBetween(this.player.pos, winner.pos);
                      int facing;
                      // the attacker is in front of the player
                      if ((facing = 0xFF & this.player.lastAngle - n2) < 64 || facing > 192) {
                        int n24 = 0;
                        if (this.player.timers[6] > this.currentTime) {
                          n24 += 4;
                          winner.setTimer(5, 2500);
                          this.audio.play(6, false);
                        }
                        if (this.player.timers[7] > this.currentTime) {
                          n24 += 10;
                          if (this.player.timers[6] <= this.currentTime) {
                            this.audio.play(6, false);
                          }
                        }
                        if (n24 > 0) {
                          if (winner.type == 10) {
                            // Type 10 attackers take 1 damage here whatever the shields add up to.
                            n24 = 1;
                          }
                          winner.applyDamage(n24);
                          // Knockback is doubled only for this resolveCollision. The shift back
                          // must follow, or power stays doubled.
                          this.player.power <<= 1;
                          resolveCollision(winner, this.player, distSq, dx, dy);
                          this.player.power >>= 1;
                          winner.lastAngle = winner.angle;
                          this.player.lastAngle = this.player.angle;
                          hurtPlayer = false;
                        }
                      }
                      if (hurtPlayer && !playerTie) {
                        if (winner.type != 6 || winner.variant != 0) {
                          // Damage is level / 9 clamped to 1..12: level 45 deals 5, level 200
                          // deals 12. Type 6 with variant 0 deals none.
                          this.player.applyDamage(Math.max(1, Math.min(12, winner.level / 9)));
                        }
                        if (winner.type == 11 && this.player.timers[3] > this.currentTime) {
                          winner.applyDamage(this.levelData[34][2]);
                          winner.state = 0;
                          winner.setTimer(5, 2500);
                        }
                        if ((this.player.flags & 0x10) != 0) {
                          this.player.timers[9] = this.currentTime + 3000L;
                          winner.applyDamage(4);
                          // Power is raised sixteenfold and the aim set to the heading times 10
                          // (2560 >> 8) for one collision, then restored.
                          this.player.power <<= 4;
                          this.player.aim.x = cosOf(this.player.angle) * 2560 >> 8;
                          this.player.aim.y = sinOf(this.player.angle) * 2560 >> 8;
                          resolveCollision(winner, this.player, distSq, dx, dy);
                          this.player.power >>= 4;
                          winner.lastAngle = winner.angle;
                          this.player.lastAngle = this.player.angle;
                        }
                      }
                      if (this.player == winner.owner && winner.spriteId != 27) {
                        winner.speed = 2;
                      }
                    } else if (loser.type == 18) {
                      loser.applyDamage(Math.max(1, Math.min(12, winner.level / 9)));
                    } else if (!playerTie) {
                      if (winner.type == 0) {
                        if (winner.owner == loser) {
                          winner.owner = null;
                        }
                        this.settings.record(0, 1, loser.level);
                        if (!this.settings.unlocked && this.credits < 3 && this.lapTime < this.currentTime) {
                          this.bonusUntil = this.currentTime + 2000L;
                        } else if (this.lapTime > this.currentTime) {
                          this.settings.unlocked = true;
                          this.bonusUntil = 0L;
                        }
                        if (this.credits != 14) {
                          this.countB++;
                        }
                        // A kill continues the combo only inside the combo window. Otherwise the
                        // count restarts at 1.
                        if (this.comboUntil > this.currentTime && this.comboCount > 0) {
                          if (++this.comboCount > this.bestCombo) {
                            this.bestCombo = this.comboCount;
                            this.settings.record(2, this.comboCount, this.comboCount);
                          }
                          Point point = this.player.pos.copy();
                          // The label sits 40 * (cos + 128) from the player at the heading turned
                          // half a circle (128 of 256).
                          int n25 = 40 * (cosOf(128 + this.player.angle) + 128);
                          int n26 = 40 * (sinOf(128 + this.player.angle) + 128);
                          point.set((this.player.pos.x + n25) >> 8, (this.player.pos.y + n26) >> 8, 25);
                          BitmapFont comboFont;
                          if (this.comboCount < 5) {
                            comboFont = this.bodyFont;
                          } else if (this.comboCount < 10) {
                            comboFont = this.cursorD;
                          } else {
                            comboFont = this.cursorA;
                          }
                          this.addMessage(0, Integer.toString(this.comboCount), point, comboFont);
                        } else {
                          this.comboCount = 1;
                        }
                        if (this.player.level < 65) {
                          int gain = Math.max(1, loser.level / 3);
                          // Combo gain is about gain / 20 per combo step, rounded down. A level 60
                          // loser gives gain 20, so combo 5 adds 25 in total. A level 30 loser
                          // gives no combo part.
                          int comboGain = this.comboCount * (((gain << 8) / 20) >> 8);
                          this.bonus += gain + comboGain;
                        }
                        // Every player.level points of bonus buy 14 levels, capped at 65. The
                        // surplus carries over.
                        if (this.bonus >= this.player.level) {
                          this.bonus -= this.player.level;
                          sprite.timers[11] = 1500L + this.currentTime;
                          sprite.mode = 1;
                          this.player.level = Math.min(65, this.player.level + 14);
                          this.player.refresh();
                          this.audio.play(7, false);
                        }
                        // The combo window lasts 2 s while the level target is unmet. It lasts 1 s
                        // on the kill that hits the target exactly.
                        if (this.comboCount > 1 && this.countB < EventListener.levelTargets[this.credits]) {
                          this.comboUntil = this.currentTime + 2000L;
                        } else if (this.countB == EventListener.levelTargets[this.credits]) {
                          this.comboUntil = this.currentTime + 1000L;
                        }
                        this.audio.play(1, false);
                        Sprite nextTarget = null;
                        if (this.chainAttack) {
                          // Same reach rule as nearRadius but without the 0x400 bonus; compared
                          // squared.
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
                        // Without a follow-up target the chain ends. The owner link is dropped and
                        // speed falls to a third.
                        if (nextTarget == null) {
                          this.lapTime = 0L;
                          this.player.owner = null;
                          this.player.speed /= 3;
                          this.chainAttack = false;
                        }
                      } else if (winner.type == 18) {
                        // Heal is a quarter of the loser's level, at least 1, plus the flag bonus,
                        // capped at maxHp.
                        int heal = Math.max(1, loser.level >> 2);
                        if ((winner.flags & 0x400) != 0) {
                          heal += 5;
                        } else if ((winner.flags & 0x200) != 0) {
                          heal++;
                        }
                        if (winner.canAttack && !this.hidden) {
                          this.audio.play(1, false);
                        }
                        winner.hp = Math.min(winner.maxHp, winner.hp + heal);
                      }
                      // Sprites with the same spriteId never remove each other.
                      if (winner.spriteId != loser.spriteId) {
                        if (loser.spriteId == 28) {
                          loser.bindTo(winner);
                        }
                        loser.dead = true;
                        // Killing a sprite whose timers[3] is still running hands the winner a 10
                        // s timers[0] and shows strings[151].
                        if (loser.timers[3] > this.currentTime) {
                          winner.setTimer(0, 10000);
                          Point point = sprite.pos.copy();
                          int n21 = 15 * cosOf(192);
                          int n22 = 15 * sinOf(192);
                          point.set((sprite.pos.x + n21) >> 8, (sprite.pos.y + n22) >> 8, 25);
                          this.addMessage(2, this.strings[151], point, this.cursorA);
                        }
                        // The camera target follows the winner so activeSprite never points at a
                        // removed sprite.
                        if (loser.equals(this.activeSprite)) {
                          this.activeSprite = winner;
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
      // Once the active sprite can no longer attack, only it keeps being moved.
      if (this.activeSprite.canAttack || sprite.equals(this.activeSprite)) {
        this.moveEntity(sprite);
      }
    }
  }

  /**
   * maxRange is a squared pixel distance and tightens to each hit, so the nearest wins. On equal
   * distances the earlier sprite is kept. Returns null when none is strictly inside maxRange.
   * Sprites with timers[1] running are skipped, as are 0x2000 sprites other than type 13.
   */
  final Sprite findNearestUnit(Sprite origin, int maxRange, int minLevel) {
    Sprite sprite = null;
    int n = this.sprites.size();
    for (int i = 0; i < n; ++i) {
      Sprite sprite2;
      if ((sprite2 = (Sprite) this.sprites.elementAt(i)).equals(origin)) continue;
      if (sprite2.dead) continue;
      if (sprite2.type == 0) continue;
      if (sprite2.timers[1] > this.currentTime) continue;
      if ((sprite2.flags & 0x2000) != 0 && sprite2.type != 13) continue;
      int n2 = sprite2.pos.x - origin.pos.x;
      n2 >>= 8;
      int n3 = sprite2.pos.y - origin.pos.y;
      int n4 = n2 * n2 + (n3 >>= 8) * n3;
      if (n4 >= maxRange) continue;
      sprite = sprite2;
      maxRange = n4;
    }
    return sprite;
  }

  final void addMessage(int type, String text, Point pos, BitmapFont font) {
    Object[] array;
    (array = new Object[4])[0] = new Integer(type);
    array[1] = text;
    array[2] = pos;
    array[3] = font;
    this.effects.addElement(array);
  }

  final void drawBanner(Graphics g) {
    // The banner shows while lastShown is ahead of baseTime. Once baseTime is more than 800 ms
    // past it, lastShown jumps 800 ms ahead: about 800 ms on, then 800 ms off.
    if (this.lastShown > GameCanvas.baseTime) {
      this.font.drawText(g, this.strings[124], 64, 157, 33);
      return;
    }
    if (this.lastShown < GameCanvas.baseTime - 800L) {
      this.lastShown = GameCanvas.baseTime + 800L;
    }
  }

}
