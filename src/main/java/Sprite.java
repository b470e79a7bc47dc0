/*
 * Keeps the state of one on-screen game object: a fixed-point position with 8 fractional bits,
 * animation counters and collision boxes. draw paints the current frame through the tile map
 * chosen by type and then calls advance, which steps the frame through updateFrame and moves along
 * an optional three-step animation sequence. moveToward walks the position towards a goal using
 * approxDistance, and the clamp methods keep points inside a trapezoid-shaped area. Collision
 * tests compare left, top, right and bottom offsets added to the positions, either each sprite's
 * own bounds or the shared Bounds.hitBox.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
   public int type;
   public int transform;
   /**
    * The animation id painted by draw, and the id setAnim compares against to decide whether to
    * restart.
    */
   public int animation = -1;
   public int frame;
   /**
    * Counts calls towards the current frame's delay; a negative value freezes the animation in
    * updateFrame.
    */
   private int frameTick;
   private int tickCount;
   public boolean looping = true;
   public boolean animEnded;
   public int paletteIndex = 0;
   public int variant = -1;
   public int x;
   public int y;
   public int yOffset;
   public int targetX;
   public int targetY;
   /**
    * Left, top, right and bottom offsets from x and y, in the same fixed-point units as the
    * position.
    */
   public int[] bounds = new int[4];
   public int slot;
   public int lastState;
   public int flags;
   public int prevFlags;
   public boolean facingRight;
   public boolean hidden;
   public boolean dead;
   public static int count;
   /**
    * Left and right pixel offsets from the sprite's pixel x, used only by the visibility test.
    */
   public int[] extentX = new int[2];
   /**
    * Animation ids to play in turn; null when no sequence is running.
    */
   private int[] frameSequence;
   public int sequenceIndex;
   private boolean paused = false;
   static int idCounter;
   private boolean flagX = false;
   private boolean flagY = false;
   /**
    * The step last applied by moveToward, in fixed-point units.
    */
   public int stepX;
   public int stepY;
   public int priority;

   public Sprite(int type, int anim) {
      this.type = type;
      this.setAnim(anim, 0);
   }

   public final void setSlot(int value, int extra) {
      if(extra == 0) {
         GameEngine.setSlotValue(this.slot, value);
      } else {
         GameEngine.setSlotValues(this.slot, value, extra);
      }
   }

   public final boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   /**
    * Shifting drops the 8 fractional bits: world x 25600 is pixel 100, and with cameraX 40 and
    * offset 0 it lands at screen x 60.
    */
   public static int toScreenX(int worldX) {
      return (worldX >> 8) - GameEngine.cameraX + GameEngine.screenOffsetX;
   }

   public static int toScreenY(int worldY) {
      return (worldY >> 8) - GameEngine.cameraY + GameEngine.screenOffsetY;
   }

   /**
    * The differences are brought to pixels before squaring, keeping the result in int range: 768
    * and 1024 apart give 3 and 4 pixels, so 25.
    */
   public static int distanceSquared(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2 >> 8;
      int dy = y1 - y2 >> 8;
      return dx * dx + dy * dy;
   }

   /**
    * Edges that only touch count as overlapping, because every comparison is inclusive.
    */
   public final boolean overlaps(int[] box, Sprite other) {
      if(this.x + this.bounds[0] > other.x + other.bounds[2]) {
         return false;
      } else if(this.x + this.bounds[2] < other.x + other.bounds[0]) {
         return false;
      } else if(this.y + this.bounds[1] > other.y + other.bounds[3]) {
         return false;
      } else {
         return this.y + this.bounds[3] >= other.y + other.bounds[1];
      }
   }

   /**
    * Tests a horizontal span from x1 to x2 at height y against the other sprite's bounds.
    */
   public static boolean pointInside(int x1, int x2, int y, Sprite other) {
      if(x1 > other.x + other.bounds[2]) {
         return false;
      } else if(x2 < other.x + other.bounds[0]) {
         return false;
      } else if(y > other.y + other.bounds[3]) {
         return false;
      } else {
         return y >= other.y + other.bounds[1];
      }
   }

   /**
    * Both sprites use the same Bounds.hitBox offsets, so only their positions differ in the test.
    */
   public final boolean collidesWith(Sprite other) {
      if(this.x + Bounds.hitBox[0] > other.x + Bounds.hitBox[2]) {
         return false;
      } else if(this.x + Bounds.hitBox[2] < other.x + Bounds.hitBox[0]) {
         return false;
      } else if(this.y + Bounds.hitBox[1] > other.y + Bounds.hitBox[3]) {
         return false;
      } else {
         return this.y + Bounds.hitBox[3] >= other.y + Bounds.hitBox[1];
      }
   }

   public final boolean isOnScreen() {
      // Only the horizontal extent is tested, against a 176-pixel window starting at cameraX.
      return (this.x >> 8) + this.extentX[1] >= GameEngine.cameraX && (this.x >> 8) + this.extentX[0] <= GameEngine.cameraX + 176;
   }

   public final void clampPosition() {
      int[] result = clampPosition(this.x, this.y);
      this.x = result[0];
      this.y = result[1];
   }

   public final void clampTarget() {
      int[] result = clampPosition(this.targetX, this.targetY);
      this.targetX = result[0];
      this.targetY = result[1];
   }

   // Keeps a point inside the walkable area, whose left and right edges widen towards the bottom.
   private static int[] clampPosition(int x, int y) {
      int[] result = new int[]{x, y};
      // y is first held between 22784 and 56320.
      if(y < 5696 * 4) {
         result[1] = 5696 * 4;
      } else if(y > 56320) {
         result[1] = 56320;
      }

      int limit;
      if(x < 3200 * 4) {
         // The left limit shrinks from 12800 at the top to 2560 at the bottom; at y 39552,
         // halfway, it is 12800 - 5120 = 7680, so an x of 5000 becomes 7680.
         limit = 3200 * 4 - 10240 * (result[1] - 5696 * 4) / (8384 * 4);
         if(limit > x) {
            result[0] = limit;
         }
      } else if(x > 3200 * 34) {
         // The right limit grows from 108800 at the top to 119040 at the bottom.
         limit = 3200 * 34 + 10240 * (result[1] - 5696 * 4) / (8384 * 4);
         if(limit < x) {
            result[0] = limit;
            return result;
         }
      }

      return result;
   }

   /**
    * transform is always taken, but the counters reset only for a different animation that is not
    * -1, so calling this every tick with the same id never restarts it; it also ends any running
    * sequence.
    */
   public final void setAnim(int anim, int transform) {
      if(GameEngine.tileMaps[this.type] == null) {
         this.animation = anim;
      } else {
         this.transform = transform;
         this.frameSequence = null;
         if(anim != this.animation && anim != -1) {
            this.animation = anim;
            this.frame = 0;
            this.frameTick = 0;
            this.tickCount = 0;
            this.animEnded = false;
         }
      }
   }

   /**
    * Plays anim, then first, then animation 0 from the third slot; a first of -1 skips straight on
    * to animation 0 when anim ends.
    */
   public final void setAnimSequence(int anim, int first, int second) {
      if(GameEngine.tileMaps[this.type] == null) {
         this.animation = anim;
      } else {
         this.sequenceIndex = 0;
         this.frameSequence = new int[3];
         this.frameSequence[0] = anim;
         this.frameSequence[1] = first;
         this.frameSequence[2] = 0;
         this.animation = anim;
         this.frame = 0;
         this.frameTick = 0;
         this.tickCount = 0;
         this.animEnded = false;
      }
   }

   public static int randomRange(int min, int max) {
      if(min >= max) {
         return min;
      } else {
         int range = max - min;
         // The mask keeps 24 bits, so the value is never negative and the result lies in min up to
         // max - 1: min 3, max 7 and 10 give 3 + 10 % 4 = 5.
         int rand = GameEngine.random.nextInt() & 16777215;
         return min + rand % range;
      }
   }

   public void draw(Graphics g, boolean advanceAnim) {
      if(GameEngine.tileMaps[this.type] != null) {
         if(this.isOnScreen()) {
            int sx = toScreenX(this.x);
            int sy = toScreenY(this.y - this.yOffset);
            GameEngine.tileMaps[this.type].paintAnimFrame(g, this.animation, this.frame, sx, sy, this.transform, 0, 0, this.paletteIndex, this.variant);
         }

         // Advancing runs even off screen, so hidden sprites keep their animation timing.
         this.advance(advanceAnim);
      }
   }

   public final void advance(boolean doAdvance) {
      if(doAdvance) {
         this.updateFrame();
         // looping is set back to true after each update, so holding the last frame needs looping
         // set false before every call.
         this.looping = true;
         if(this.frameSequence != null && this.animEnded && this.sequenceIndex < 2) {
            ++this.sequenceIndex;
            if(this.frameSequence[this.sequenceIndex] != -1) {
               this.animation = this.frameSequence[this.sequenceIndex];
               this.frame = 0;
               this.frameTick = 0;
               this.tickCount = 0;
               this.animEnded = false;
            }
         }
      }

   }

   public final void updateFrame() {
      if(this.frameTick >= 0) {
         ++this.tickCount;
         this.animEnded = false;
         int delay = GameEngine.tileMaps[this.type].getFrameDelay(this.animation, this.frame);
         // A delay of 0 holds the frame; with a delay of 3 the frame changes on every third call.
         if(delay != 0) {
            ++this.frameTick;
            if(delay <= this.frameTick) {
               this.frameTick = 0;
               ++this.frame;
               if(this.frame >= GameEngine.tileMaps[this.type].getAnimLength(this.animation)) {
                  // Past the last frame the animation wraps to frame 0, or stays on the last frame
                  // when not looping; animEnded stays true only until the next update.
                  this.frame = this.looping?0:this.frame - 1;
                  this.animEnded = true;
               }
            }
         }
      }

   }

   public final void setFlags(boolean xWasSet, boolean yWasSet) {
      // The early return only covers both values being true already and staying true, so in every
      // case the fields end up holding the two arguments.
      if(this.flagX && xWasSet == this.flagX && this.flagY && yWasSet == this.flagY) {
         return;
      }

      this.flagX = xWasSet;
      this.flagY = yWasSet;
   }

   // Approximates the length of (dx, dy) without a square root.
   public static int approxDistance(int dx, int dy) {
      int major = dx;
      int minor = dy;
      if(major < 0) {
         major = -major;
      }

      if(minor < 0) {
         minor = -minor;
      }

      int swap;
      if(minor >= major) {
         swap = major;
         major = minor;
         minor = swap;
      }

      if(major == 0) {
         return 0;
      } else if(minor < 4400) {
         // Adds about 110/256 of minor squared over major: dx 3000 and dy 4000 give 4000 + 966 =
         // 4966 against a true 5000.
         return major + (minor * minor * 110 / major >> 8);
      } else {
         // Beyond 4400, minor * minor * 110 would pass the int limit, so both values are brought
         // to pixels first.
         return major + (minor >> 8) * (minor >> 8) * 110 / (major >> 8);
      }
   }

   public final boolean moveToward(int destX, int destY, int speed) {
      // Returns true once the destination is reached; a speed of 0 or less never moves.
      if(speed <= 0) {
         return false;
      } else {
         int deltaY = destY - this.y;
         int deltaX;
         int distance;
         if((distance = approxDistance(deltaX = destX - this.x, deltaY)) == 0) {
            return true;
         } else if(distance <= speed) {
            this.stepX = deltaX;
            this.stepY = deltaY;
            this.x += this.stepX;
            this.y += this.stepY;
            return true;
         } else {
            // The step is scaled so its approximate length equals speed: dx 3000, dy 4000 and
            // speed 1000 give steps of 604 and 805.
            this.stepX = deltaX * speed / distance;
            this.stepY = deltaY * speed / distance;
            this.x += this.stepX;
            this.y += this.stepY;
            return false;
         }
      }
   }

   public final int findNearest(boolean leftSide, int exclude, boolean preferSameSide) {
      int bestDist = Integer.MAX_VALUE;
      int nearest = 0;
      // Searches actors 0 to 4 for the left side and 5 to 9 otherwise.
      int start = leftSide?0:5;
      int end = leftSide?4:9;

      int dir;
      for(int i = start; i <= end; ++i) {
         dir = leftSide == this.facingRight?1:-1;
         if(i != exclude) {
            // y is doubled, so vertical gaps weigh four times as much as horizontal ones in the
            // squared distance.
            int totalDist = distanceSquared(this.x, this.y << 1, GameEngine.actors[i].x, GameEngine.actors[i].y << 1);
            if(preferSameSide) {
               if(GameEngine.actors[i].facingRight) {
                  // With preferSameSide, an actor facing away along the direction set by dir has
                  // its distance quadrupled, so actors on the preferred side win unless much
                  // farther.
                  if(GameEngine.actors[i].x * dir < this.x * dir) {
                     totalDist <<= 2;
                  }
               } else if(GameEngine.actors[i].x * dir > this.x * dir) {
                  totalDist <<= 2;
               }
            }

            // The strict comparison keeps the lowest index when distances tie.
            if(bestDist > totalDist) {
               bestDist = totalDist;
               nearest = i;
            }
         }
      }

      return nearest;
   }
}
