/*
 * Runs a five-slot prize gallery as a state machine, advanced once per frame by draw and once per
 * key by handleInput. States 0 and 1 show the gallery, 2 drops a curtain, 4 loads the chosen
 * picture, 3 shows it with blinking arrows, 5 reveals the gallery again, and 6 draws a rotating
 * texture. setAction picks the starting state, drawSlot needs the darkened copies that prepare
 * stores, and leave hands control back according to pendingAction. All state lives in static
 * fields shared by these methods, with timer counting down each transition.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class PrizeScreen implements Constants {
   /**
    * Five x,y pairs, one per slot in slot order, so slot 4 uses the last pair (48,50).
    */
   public static final int[] positions = new int[]{9, 87, 9, 10, 87, 10, 87, 87, 48, 50};
   public static int tiltY;
   public static int tiltX;
   public static int pendingAction;
   public static int[] overlayPixels;
   public static boolean started;
   public static int state;
   public static int drift;
   public static int waveTick;
   public static int timer;
   /**
    * Entry 4 is recomputed by setAction and is true only when slots 0 to 3 are all unlocked.
    */
   public static boolean[] unlocked = new boolean[5];
   /**
    * Two sparks, each with 18 particles of five ints; an age of 0 marks a free particle.
    */
   public static int[][] trails = new int[2][90];
   public static int frame;
   public static int phase;
   public static int dirY;
   public static int frameIndex;
   public static int ticks;
   public static int[] sourcePixels;
   public static int selected;
   public static int animTick;
   public static int imageIndex;
   public static int dirX;
   public static int[] renderBuffer;
   /**
    * Indexed by frameIndex in drawBackground: the distance from each written pixel to the
    * neighbouring pixel zeroed in the same pass.
    */
   public static int [] rowOffsets = new int[]{128, -129, 128, -127};
   public static int flashTimer;
   public static boolean flashing;

   public static void loadAssets() throws Exception {
      Resources.setState(55, 2);
      Resources.setState(56, 2);
      Resources.setState(57, 2);
      Resources.setState(59, 2);
      Resources.setState(58, 2);

      Resources.clearCache();
      if (overlayPixels == null) {
          // 448 entries cover the larger of the two strips draw lays over the picture: 4 wide by
          // 112 high, while 110 wide by 4 high needs 440.
          overlayPixels = new int[448];

         // -2013265920 is 0x88000000, black with an alpha of 0x88, so the strips darken rather
         // than cover.
         for (int i = overlayPixels.length; --i >= 0; overlayPixels[i] = -2013265920) {
         }
      }

      Resources.release();
   }

   public static void prepare() throws Exception {
      // leave rebuilds this buffer when returning to state 6, so it is dropped here only in that
      // case.
      if (GameCanvas.prevState == 6 && pendingAction == -1) {
         GameCanvas.buffer = null;
         GameCanvas.bufferGraphics = null;
      }

      Resources.setState(1048623, 1);
      Resources.clearCache();
      Resources.release();

      if (overlayPixels == null) {
         overlayPixels = new int[448];

         for (int i = overlayPixels.length; --i >= 0; overlayPixels[i] = -2013265920) {
         }
      }

      if (Resources.needsLoad(imageBase)) {
         int i = 4;

         // build palette-darkened copies of the four slot images
         while (--i >= 0) {
            byte[] data = Resources.loadBytes(47 + i);
            Resources.setStatus(47 + i, 1);
            // Tints a copy so the bytes returned by loadBytes stay unchanged; colour 0 with
            // strength 128 pulls each palette entry halfway to black, e.g. 200 becomes 100.
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, copy.length);
            Util.tint(copy, 0, 128);
            Resources.store(imageBase + i, Image.createImage(copy, 0, copy.length));
         }

         Resources.setStatus(196655, 1);
      }

      if (state == 6) {
         loadPixels();
      }
   }

   public static void releaseAssets() {
      Resources.setStatus(1048623, 3);
   }

   public static void setAction(int action, int mode) throws Exception {
      pendingAction = action;
      clearTrails();
      // Assume slot 4 is open, then close it again if any of slots 0 to 3 is still locked.
      unlocked[4] = true;

      for (int i = -1; ++i < 4;) {
         if (!unlocked[i]) {
            unlocked[4] = false;
         }
      }

      GameCanvas.nextState = -3;
      state = mode == 4 ? 6 : 0;
   }

   public static void leave() throws Exception {
      // Action -1 resumes the previous canvas state and falls through into the empty break; action
      // 2 opens the menu screen and other values do nothing.
      switch(pendingAction) {
      case -1:
         App.stopPlayback();
         GameCanvas.completeAnimations();
         started = true;
         GameCanvas.nextState = GameCanvas.state = GameCanvas.prevState;
         GameCanvas.gameActive = true;
         GameCanvas.idleCounter = 0;
         if (GameCanvas.prevState == 6) {
            // The previous screen is rendered once into a fresh 128x128 buffer, matching prepare
            // dropping it on the way in.
            GameCanvas.buffer = Image.createImage(128, 128);
            GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
            GameCanvas.instance.render(GameCanvas.bufferGraphics);
         }

         releaseAssets();
         Thread.yield();
      case 0:
      default:
         break;
      case 2:
         RippleScreen.showMenuScreen(false);
      }

   }

   public static void draw(Graphics graphics) throws Exception {
      Image image = null;
      int offsetY = 0;
      int offsetX = 0;
      if (!GameCanvas.pictureOpen) {
         App.playTrack(0);
      }

      RippleScreen.active = false;
      // Loaded here only if already present; state 4 loads the picture explicitly.
      if (state == 3 && Resources.hasState(196672 + selected)) {
         image = Resources.loadImage(196672 + selected);
      }

      byte[] noise = Resources.loadBytes(13);
      switch(state) {
      case 1:
         // No break: state 1 keeps drawing the gallery while timer counts down, and the frame on
         // which timer is 0 before the decrement starts the curtain.
         if (timer-- == 0) {
            dropCurtain();
         }
      case 0:
         RippleScreen.active = true;
         // An offset of 1 keeps the frame pieces hidden, since they are drawn only when the offset
         // is 0 or less.
         offsetX = 1;
         offsetY = 1;
         drawGallery(graphics);
         break;
      case 2:
         offsetX = 1;
         offsetY = 1;

         // curtain falling down with a wavy yellow edge
         for (int x = 128; --x >= 0;) {
            graphics.setColor(0);
            // The edge moves from 168-188 = -20 at timer 20 to 168 at timer 0, and each noise term
            // adds roughly -15 to 15 pixels, so the black area grows down the screen with a ragged
            // edge.
            int edge = 168 - timer * 188 / 20 + noise[timer * 20 + x * 3 & 255] * 15 / 127 + noise[x * 7 & 255] * 15 / 127;
            graphics.drawLine(x, edge, x, 0);
            graphics.setColor(16776960);
            graphics.drawLine(x, edge, x, edge + 2);
         }

         // In the last frames the frame pieces slide in: for timer 11 to 4 the top piece moves
         // from y -12 to -1, then for timer 3 to 0 the side pieces move from x -9 to 0.
         if (timer <= 11) {
            if (timer > 3) {
               offsetY = -12 * (timer - 3) / 8;
            } else {
               offsetY = 0;
               offsetX = -9 * timer / 3;
            }
         }

         if (timer > 0) {
            --timer;
         } else {
            // Arriving with timer 0 makes state 4 load the picture on the very next frame.
            state = 4;
         }
         break;
      case 3:
         RippleScreen.active = true;
         if (GameCanvas.pictureOpen) {
            App.playTrack(0);
         }
         break;
      case 4:
         // From handleInput timer is 1, so one black frame is drawn before loading; from the
         // curtain it is 0 and loading is immediate.
         if (timer-- == 0) {
            Resources.setStatus(196672, 2);
            Resources.setState(196672 + selected, 2);

            Resources.clearCache();
            image = Resources.loadImage(196672 + selected);
            state = 3;
         } else {
            image = null;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
         }
         break;
      case 5:
         Resources.setStatus(196672, 2);
         offsetY = 1;
         offsetX = 1;
         clearTrails();
         // Particles are wiped every frame of this state, so none survive into the gallery;
         // drawGallery also skips the trail here.
         if (timer-- == 0) {
            state = 0;
            if (GameCanvas.pictureOpen) {
               App.stopPlayback();
            }

            GameCanvas.pictureOpen = false;
         } else {
            // The revealed height grows as timer falls: timer 19 gives 178-216 = -38 and timer 0
            // would give 178, so the view opens from the top and passes the bottom before the
            // state ends.
            int clipHeight = 178 - timer * 228 / 20;
            graphics.setClip(0, 0, 128, clipHeight);
            if (GameCanvas.pictureOpen) {
               graphics.drawImage(GameCanvas.buffer, 0, 0, 0);
            } else {
               drawGallery(graphics);
            }

            graphics.setClip(0, 0, 128, 128);

            // curtain rising with a wavy yellow edge
            for (int x = 128; --x >= 0;) {
               graphics.setColor(0);
               // The black band is 40 pixels tall and sits 20 pixels, plus noise, below the
               // revealed area.
               int edge = clipHeight + 20 + noise[timer * 20 + x * 3 & 255] * 15 / 127 + noise[x * 7 & 255] * 15 / 127;
               graphics.drawLine(x, edge, x, edge - 40);
               graphics.setColor(16776960);
               graphics.drawLine(x, edge, x, edge + 2);
            }
         }
         break;
      case 6:
         // Returns before the picture, frame pieces and arrows below are drawn.
         drawBackground(graphics);
         return;
      }

      if (image != null) {
         graphics.drawImage(image, 9, 12, 0);
         graphics.drawRGB(overlayPixels, 0, 4, 9, 16, 4, 112, true);
         graphics.drawRGB(overlayPixels, 0, 110, 9, 12, 110, 4, true);
      }

      if (offsetY <= 0) {
         // Top frame piece; the right side piece below mirrors the left one as 119 - offsetX.
         graphics.drawImage(Resources.loadImage(57), 0, offsetY, 0);
      }

      if (offsetX <= 0) {
         graphics.drawImage(Resources.loadImage(55), offsetX, 12, 0);
         graphics.drawImage(Resources.loadImage(56), 119 - offsetX, 12, 0);
      }

      // Arrows blink, shown for 500 ms and hidden for 500 ms, each only where tiltX or tiltY
      // points.
      if (state == 3 && (System.currentTimeMillis() / 500L & 1L) != 0L) {
         if (tiltX < 0) {
            graphics.drawImage(Resources.loadImage(10), 117, 60, 0);
         }

         if (tiltX > 0) {
            graphics.drawImage(Resources.loadImage(9), 3, 60, 0);
         }

         if (tiltY > 0) {
            graphics.drawImage(Resources.loadImage(58), 60, 3, 0);
         }

         if (tiltY < -6) {
            graphics.drawImage(Resources.loadImage(59), 60, 117, 0);
         }
      }

   }

   public static void drawGallery(Graphics g) {
      g.drawImage(Resources.loadImage(3), 0, 0, 0);
      int index = 0;
      // Triangle wave 4,3,2,1,0,1,2,3 over eight frames, passed on to drawTrail.
      int anim = Math.abs(++frame % 8 - 4);
      int slot = 0;
      // -255 keeps the trail off screen when selected matches no slot, such as a negative
      // selection.
      int selX = -255;
      int selY = -255;

      for (slot = -1; ++slot < 5;) {
         int x = positions[index++];
         int y = positions[index++];
         drawSlot(g, slot, x, y, unlocked[slot]);
         if (!unlocked[slot] && slot != 4) {
            // Lock icon at x+18, y+14 on each locked slot except slot 4.
            g.drawImage(Resources.loadImage(54), x + 23 + 4 - 9, y + 16 + 8 - 10, 0);
         }

         if (slot == selected) {
            selX = x;
            selY = y;
         }
      }

      if (state != 5) {
         drawTrail(g, selX + 5, selY + 9, anim);
      }

   }

   public static void clearTrails() {
      for (int i = trails[0].length; --i >= 0;) {
         trails[1][i] = 0;
         trails[0][i] = 0;
      }

   }

   public static void drawTrail(Graphics g, int x, int y, int pulse) {
      // Callers pass the slot corner plus 5,9, so the sparks circle a box starting at x, y+4.
      x -= 5;
      y -= 5;
      phase += 3;
      ++ticks;

      for (int i = -1; ++i < 2;) {
         int[] trail = trails[i];
         int tp = trailPos();
         int py = tp >>> 16;
         int px = tp & 0xffff;
         
         // the second spark runs on the opposite side of the frame
         if (i == 1) {
            // Mirroring through the box centre puts it at the opposite point, e.g. (24,0) becomes
            // (0,17).
            px = 24 - px;
            py = 17 - py;
         }

         px += x;
         py += y;
         // The spark image alternates between two entries every 4 ticks.
         g.drawImage(Resources.loadImage(196668 + ((ticks & 4) == 0 ? 3 : 2)), px, py, 0);
         boolean fresh = false;

         // each particle: age, vx, vy, x, y (from the top index down)
         for (int p = trail.length - 1; p > 0;) {
            int age;
            if ((age = trail[p]) == 0) {
               // At most one free particle is filled per spark per frame, so a trail builds up
               // gradually.
               if (fresh) {
                  p -= 5;
                  continue;
               }

               fresh = true;
               trail[p--] = 18;
               // Velocity components of roughly -20 to 19, the full displacement reached at the
               // end of the particle's life.
               trail[p--] = Util.next(40) - 20;
               trail[p--] = Util.next(40) - 20;
               trail[p--] = px;
               trail[p--] = py;
               continue;
            }

            trail[p--] = --age;
            int vx = trail[p--];
            int vy = trail[p--];
            // Displacement grows linearly as (18-age)/18; the stored y also sinks 1 pixel per
            // frame once age is 4 or less, since (18-age)/14 is 0 before that.
            int drawX = trail[p--] + vx * (18 - age) / 18;
            int drawY = (trail[p--] += (18 - age) / 14) + vy * (18 - age) / 18;
            // 2*age/18 is 1 for ages 9 to 17 and 0 for ages 0 to 8; a particle reaching age 0 is
            // drawn once more and its slot is reused on the next frame.
            g.drawImage(Resources.loadImage(196668 + 2 * age / 18), drawX, drawY, 0);
         }
      }

   }

   // position along the frame border, packed as x | y << 16
   public static int trailPos() {
       int t;
       int x;
       int y;
      // Perimeter 24+17+24+17 = 82: top edge left to right, right edge down, bottom right to left,
      // left edge up; e.g. t=50 gives x=15, y=17.
      if ((t = phase % 82) < 24) {
         y = 0;
         x = t;
      } else if (t < 41) {
         x = 24;
         y = t - 24;
      } else if (t < 65) {
         x = 24 - (t - 41);
         y = 17;
      } else {
         x = 0;
         y = 17 - (t - 65);
      }

      return x | y << 16;
   }

   public static void drawSlot(Graphics g, int index, int x, int y, boolean done) {
      g.drawImage(Resources.loadImage(53), x, y, 0);
      Image label = Resources.loadImage(index == 4 ? 51 : 47 + index);
      Image prize = Resources.loadImage(index == 4 ? 52 : imageBase + index);
      x += 4;
      y += 8;
      // Unlocked slots show the plain image and locked ones the darkened copy from prepare; slot 4
      // uses images 51 and 52 instead.
      g.drawImage(done ? label : prize, x, y, 0);
   }

   public static void dropCurtain() {
      state = 2;
      timer = 20;
   }

   public static void handleInput(int key) throws Exception {
       int step;
       int target;
       int tries;
      switch(state) {
      case 0:
         // Each key maps the current slot to a neighbour; slots not listed keep their selection,
         // e.g. keys 2 and 5 leave slot 4 selected.
         switch(key) {
         case 1:
            switch(selected) {
            case 0:
            case 3:
               selected = 4;
               break;
            case 1:
               selected = 0;
               break;
            case 2:
               selected = 3;
               break;
            case 4:
               selected = 1;
            }
            break;
         case 2:
         case 5:
            switch(selected) {
            case 0:
               selected = 3;
               break;
            case 1:
               selected = 2;
               break;
            case 2:
               selected = 1;
               break;
            case 3:
               selected = 0;
            }
            break;
         case 6:
            switch(selected) {
            case 0:
               selected = 1;
               break;
            case 1:
            case 2:
               selected = 4;
               break;
            case 3:
               selected = 2;
               break;
            case 4:
               selected = 0;
            }
            break;
         case 8:
            // A negative selection leaves the screen, and a locked slot ignores the key.
            if (selected < 0) {
               leave();
            } else if (unlocked[selected]) {
               if (selected == 4) {
                  loadPixels();
                  state = 6;
               } else {
                  dropCurtain();
               }
            }
            break;
         case 13:
            leave();
         }
         break;
      case 1:
      case 2:
      case 5:
         // Any key during a transition zeroes the timer so the next frame finishes it.
         timer = 0;
         break;
      case 3:
         step = 0;
         switch(key) {
         case 2:
            step = 3;
            break;
         case 5:
            step = 1;
            break;
         case 8:
         case 13:
            timer = 20;
            state = 5;
         }

         if (step != 0) {
            target = selected;

            // move to the next unlocked slot in the chosen direction
            for (tries = 5; --tries >= 0 && !unlocked[target = (target + step) % 4];) {
            }

            if (selected != target && unlocked[target]) {
               selected = target;
               // Timer 1 gives one black frame in state 4 before the new picture loads.
               timer = 1;
               state = 4;
            }
         }
         break;
      case 6:
         handleSelect(key);
      }

   }

   public static void loadPixels() throws Exception {
      releaseAssets();
      Resources.setState(196655, 2);
      Resources.clearCache();
      Resources.release();
      waveTick = 128;
      animTick = 0;

      try {
         // 368 texels for a 23x16 image plus two trailing ints holding its width and height.
         sourcePixels = new int[370];
         // 8192 = 128x64, half the screen; drawBackground renders the two halves in turn through
         // it.
         renderBuffer = new int[8192];
         Resources.loadImage(47).getRGB(sourcePixels, 0, 23, 0, 0, 23, 16);
         sourcePixels[sourcePixels.length - 2] = 23;
         sourcePixels[sourcePixels.length - 1] = 16;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static void releaseBuffers() {
      renderBuffer = null;
      sourcePixels = null;
      Resources.release();
   }

   public static void drawBackground(Graphics g) {
      RippleScreen.active = true;
      // Cycles 0 to 3 and chooses which quarter of the pixels this frame writes.
      frameIndex = ++frameIndex % 4;
      if (flashing && ++flashTimer == 12) {
         flashTimer = 0;
         flashing = false;
      }

      int anim;
      // A triangle from 80 down to 0 and back over 160 frames; at 0 the texture switches to the
      // next of the four slot images and a new small drift is drawn.
      if ((anim = Math.abs(++animTick % 160 - 80)) == 0) {
         try {
            drift = Util.next() % 6 - 3;
            Resources.loadImage(47 + ++imageIndex % 4).getRGB(sourcePixels, 0, 23, 0, 0, 23, 16);
            flashing = true;
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      // t runs between -128 and 128; the two reads from byte table 13 are 64 entries apart and,
      // scaled by anim, give the per-pixel texture step.
      int t = Math.abs(++waveTick % 512 - 256) - 128;
      dirY = anim * Resources.loadBytes(13)[t + 128 & 255] / 12;
      dirX = anim * Resources.loadBytes(13)[t + 192 & 255] / 12;
      // Texture coordinates are fixed point with 11 fraction bits, read back by the >> 11 below.
      int sx = -dirX * 64;
      int sy = dirY * 64;
      // bgPos sets the starting row parity and extra the column parity; e.g. frameIndex 0 starts
      // at index -130, so the first row written is row 0, even columns.
      int bgPos = frameIndex % 2 == 1 ? 0 : -1;
      int extra = frameIndex != 1 && frameIndex != 2 ? -2 : -1;
      int secondHalf = rowOffsets[frameIndex];
      int half = -1;

      // rotating texture, drawn interlaced into two half-screen strips
      while (++half < 2) {
         int y = bgPos * 128 + extra;

         while (y < 7936) {
            dirX += drift;
            dirY += drift;
            int savedX = sx;
            int savedY = sy;
            y += 128;

            // x steps by 2, giving 64 pixels per row; y gains 128 above and 2 per pixel, 256 per
            // row, so every other row is skipped.
            for (int x = extra; (x += 2) < 128;) {
               int texX = (sx += dirX) >> 11;
               int texY = (sy += dirY) >> 11;
               y += 2;
               // 94208 is 256*368, so adding it keeps the index non-negative for negative
               // coordinates without changing the remainder mod 368.
               renderBuffer[y] = sourcePixels[(texX + texY % 16 * 23 + 94208) % 368];
               renderBuffer[y + secondHalf] = 0;
            }

            // The next row starts one perpendicular step away, (dirY,-dirX), which rotates the
            // texture, while the drift added per row bends it.
            sx = savedX + dirY;
            sy = savedY - dirX;
         }

         // Both halves share renderBuffer and carry on sx, sy and the direction values, so the
         // second pass draws the lower 64 rows.
         GameCanvas.drawRgb(g, renderBuffer, 0, 128, 0, half * 64, 128, 64, true);
      }

   }

   public static void handleSelect(int key) throws Exception {
      switch(key) {
      case 8:
      case 13:
         // Frees the texture buffers and rebuilds the gallery images before returning to state 0.
         releaseBuffers();
         state = 0;
         prepare();
      }

   }
}
