/*
 * Drives a 128×160 blackjack-style card table on a MIDP Canvas and also hosts the title and menu
 * screens. A render thread (run) issues a repaint about every 40 ms while animating, or when
 * requestRepaint asks, and paint turns each issued repaint into one frame: it applies a pending
 * screen change, routes queued keys, then draws. In game, the static state picks the frame's work
 * (1 betting, 2 dealing, 3 the player's turn, 5 results, 4 fading back to betting, 6 the chip
 * shop), and setState runs the leave and entry work for each change. Negative states hand drawing
 * and keys to TitleScreen, MenuScreen and MenuScreen2. Most data is static and shared with
 * ExceptionHandler, which holds cards, counts, totals, bets and amounts per hand: 0 the dealer,
 * 1–4 the seats, 5 the player and 6 the split hand.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements LayoutTables, Runnable, FrameListener {
   /**
    * Ends the render loop in run once set; run checks it once per pass.
    */
   public static boolean stopped;
   /**
    * Task number for the next thread started by startTask; the -1 set in the constructor sends a
    * thread into the render loop instead of runTask.
    */
   public static int backgroundTask;
   public static Thread renderThread;
   /**
    * Handshake with run: run sets 0 just before calling repaint, paint draws only at 0, sets 1
    * while drawing and 2 when done, so between frames issued by run other repaints draw nothing.
    * Volatile because both threads read and write it.
    */
   public static volatile int paintState;
   /**
    * Set by run when it finds a paint still in progress (paintState 1); paint's finally block then
    * notifies the render thread.
    */
   public static boolean waitingForPaint;
   /**
    * Forces a frame even when animating is off; requestRepaint sets it and paint clears it.
    */
   public static boolean repaintRequested;
   public static boolean animating;
   /**
    * Outside the game keys pass through a two-slot queue per direction: the Pending fields are
    * handled by the next paint, and a key arriving meanwhile waits in the Queued fields; a third
    * key replaces the queued one.
    */
   public static int queuedPressKey;
   public static int pendingReleaseKey;
   public static int queuedReleaseKey;
   public static boolean pressQueued;
   public static boolean releaseQueued;
   public static boolean pressPending;
   public static boolean releasePending;
   public static GameScreen instance;
   /**
    * True while the card table owns keys and painting; false while TitleScreen or the menus run.
    */
   public static boolean inGame;
   /**
    * Screen that applyStateChange moves state to at the start of the next paint; setState also
    * stores its target here.
    */
   public static int nextState;
   /**
    * With the value 8 the dealer's swing in paintHands runs through frames 4, 3, 2, 1, 0, 1, 2, 3,
    * 4.
    */
   public static int pulseLength = 8;
   public static Image[][] buttonImages;
   public static Object[] blinkFrames;
   public static Object[] betIconFrames;
   public static Object[] cursorFrames;
   /**
    * Per chip, the blend frames from its normal image to its darkened copy, used to blink locked
    * chips.
    */
   public static Object[][] chipFrames = new Object[4][];
   public static Object[][] buttonFrames;
   /**
    * Number font in four colour variants: 0 as loaded, then with the palette forced to 16776960,
    * 16711680 and 65535; paintAmount picks one by its colour index.
    */
   public static Image[] digitImages = new Image[4];
   /**
    * Entries 0–3 are the chip images and 4–7 darker copies made by tintPalette.
    */
   public static Image[] chipImages = new Image[8];
   /**
    * Image column to draw for each button: 0 disabled, 1 enabled, 2 selected, 3 pressed. Entries
    * 0–6 are the bottom-bar buttons, 7–10 the four bet buttons.
    */
   public static int[] buttonStates = new int[11];
   /**
    * Column actually drawn; a pressed (3) entry stays on screen until pressDelay reaches 5, and
    * only then may buttonStates replace it.
    */
   public static int[] shownButtonStates = new int[11];
   /**
    * In game 1–6 (see setState); -3, -2 and -1 are the title, menu and splash screens.
    */
   public static int state;
   public static boolean hidden;
   /**
    * Time of the last hideNotify; showNotify uses it to shift resultStart.
    */
   public long hiddenSince;
   public static int arrowTick;
   public static Graphics shopGraphics;
   public static Image shopBackground;
   /**
    * Shop entry restored when the cursor comes back up from the exit button (shopSlot 0).
    */
   public static int lastShopSlot = 1;
   public static int cursorTick;
   public static int resultSound;
   public static boolean resultSoundPlayed;
   public static long resultElapsed;
   public static int fadeStep = 0;
   /**
    * Per hand: 0 plays normally, 1 had under 10 left at a round's end and can be bought back, 2
    * had under 10 but was already unlocked and is no longer drawn. Only entries 1–4 ever change.
    */
   public static int[] slotStatus = new int[7];
   /**
    * One-based list of seats that became status 1, lockedCount long; a seat enters it at most once
    * because its status leaves 0 at the same moment.
    */
   public static int[] lockedSlots = new int[7];
   public static int lockedCount = 0;
   public static int animCounter;
   public int dealerFrame;
   public static boolean dealerAtRest;
   /**
    * Deal progress per hand and card: negative values are a start delay, 0–50 the flight from the
    * origin (36,10), and 50 means landed.
    */
   public static int[][] dealProgress = new int[7][12];
   public static boolean dealDone = true;
   public static int[][] dealDeltaX = new int[7][12];
   public static int[][] dealDeltaY = new int[7][12];
   /**
    * Dealer frames for one 8-step swing; the frame number is added to image 143.
    */
   public static int[] dealerFrames = {0, 1, 2, 3, 4, 3, 2, 1};
   public static boolean cardSoundPlayed;
   /**
    * Flip progress by card slot: 0 and 1 for the player's first two cards in the deal, 2 for the
    * newest card of hand 5, 3 for hand 6. A value of 7 or more means the face is shown; startGame
    * sets 8.
    */
   public static int[] flipSteps = new int[4];
   public static int[] dealerFlipSteps = new int[2];
   /**
    * Where paintHands wants each card of hands 5 and 6 and where it last drew it; cardOffsetX/Y
    * hold the remaining gap, which shrinks each frame so cards slide when a hand is laid out
    * again.
    */
   public static int[][][] cardTargets = new int[7][12][2];
   public static int[][][] cardPositions = new int[7][12][2];
   public static int[][] cardOffsetX = new int[7][12];
   public static int[][] cardOffsetY = new int[7][12];
   /**
    * Deal-animation targets and current positions, indexed [hand][card][x or y].
    */
   public static int[][][] dealTargets = new int[7][12][2];
   public static int[][][] dealPositions = new int[7][12][2];
   /**
    * False while any card of hands 5 or 6 is still sliding; recomputed in paintHands only while a
    * split is active.
    */
   public static boolean cardsSettled = true;
   /**
    * True once the newest card's flight has ended or none is under way.
    */
   public static boolean cardArrived = true;
   /**
    * The one card in flight, from (36,10) towards flyTarget, with flyProgress running 0–100.
    */
   public static int[] flyTarget = new int[2];
   public static int[] flyPosition = new int[2];
   public static int flyDeltaX;
   public static int flyDeltaY;
   public static int flyProgress;
   public int dealerPhase;
   /**
    * Amounts as drawn; they move towards ExceptionHandler.amounts a few units per frame so changes
    * roll up or down.
    */
   public static int[] shownAmounts = new int[7];
   public static int[] amountDeltas = new int[7];
   public boolean[] amountRising = new boolean[7];
   public static int blinkTick;
   public static int blinkCount;
   public static int blinkFrame;
   public static long blinkPauseStart;
   /**
    * Frames a pressed button has been held on screen; counted up only while some shown button is
    * at column 3, reset when the hold ends or the state changes.
    */
   public static int pressDelay = 0;
   public static boolean splitAllowed;
   public static boolean insuranceAllowed;
   public static boolean doubleAllowed;
   public static boolean shopAvailable;
   public static boolean hasLockedSlot;
   public static int betTotal;
   /**
    * Next frame of the bet-icon fade, or -1 for none; paintAmounts advances it and
    * paintBetIconFrame draws frames 0–3 only.
    */
   public static int betIconFrame = -1;
   /**
    * Highlighted bottom-bar button, 0–6; in state 1 the values 0–3 stand for the bet buttons drawn
    * from rows 7–10.
    */
   public static int selection;
   /**
    * Shop cursor: 0 is the exit button, 1..lockedCount index lockedSlots.
    */
   public static int shopSlot;
   /**
    * True while the split hand (6) is the one being played or shown.
    */
   public static boolean secondHand;
   /**
    * True while the shop shows TitleScreen for a chosen chip, after a purchase or a pick of an
    * unlocked chip.
    */
   public static boolean shopOpen;
   public static int autoStandDelay;
   public static boolean exitRequested;
   public static int lastBetIndex;
   public static int resumeState;
   public static int savedState;
   public static int roundCount;
   public static long resultStart;
   public static boolean skipResult;
   public static int pressedKey;
   public static int keyDown;
   public static int keyAction;
   /**
    * Paints still to come during which keyPressed drops keys; set to 3 on each screen change.
    */
   public static int ignoreKeys;
   /**
    * Device colour of the bet-icon fill, matched by clearBackground to make those pixels
    * transparent.
    */
   public static int transparentColor;
   /**
    * Card face slices: 0–2 and 3–5 are the top, middle and bottom parts for the two suit groups
    * paintCard chooses between.
    */
   public static final Image[] cardImages = new Image[6];
   /**
    * 10 shows the price plainly; a failed purchase sets 0 and paintPrice then tints it for eight
    * frames.
    */
   public static int priceBlink = 10;
   public static int sparkTick;
   /**
    * Spark particles for the two sides of the shop highlight, ten particles of five ints each.
    */
   public static int[][] sparks = new int[2][50];
   /**
    * CRC-32 value per byte, filled once by the static block.
    */
   public static long[] crcTable = new long[256];

   // CRC-32 lookup table used when patching PNG chunks
   static {
      // Table for the reflected polynomial 0xedb88320: each entry is byte n run through eight
      // shift steps, XORing the polynomial whenever the bit shifted out is 1.
      for (int n = 0; n < 256; n++) {
         long c = n;
         for (int bit = 0; bit < 8; bit++) {
            c = (c & 1L) != 0L ? 0xedb88320L ^ c >> 1 : c >> 1;
         }
         crcTable[n] = c;
      }
   }

   /**
    * Publishes instance before the thread starts because run reads it at once; backgroundTask is
    * -1 so the new thread enters the render loop, and the canvas is then shown through
    * App.display.
    */
   public GameScreen(boolean animate) {
      instance = this;
      this.setFullScreenMode(true);
      state = 0;
      animating = animate;
      backgroundTask = -1;
      instance = this;
      (renderThread = new Thread(this)).start();
      App.display.setCurrent(this);
   }

   /**
    * Advances the loading counter and asks for a frame only when the menu's current page is
    * pages[7], so progress is drawn while that page is up.
    */
   public static void loadStep() {
      App.loadProgress++;
      if (MenuScreen2.pages != null && MenuScreen.currentPage == MenuScreen2.pages[7]) {
         requestRepaint();
      }
   }

   /**
    * Releases resource group 4456522 with level 2 (loadResources requested it with 1) and reloads;
    * a failure during the reload is ignored.
    */
   public static void releaseResources() {
      ResourceLoader.release(4456522, 2);
      try {
         ResourceLoader.load();
      } catch (Exception e) {
      }
   }

   /**
    * Loads all table graphics in a fixed order, calling loadStep between phases so the progress
    * display advances; App.loadingFinished runs just before the last step.
    */
   public static void loadResources() throws Exception {
      loadStep();
      ResourceLoader.request(4456522, 1);
      ResourceLoader.request(327831, 2);
      ResourceLoader.load();
      loadStep();
      int chip = -1;
      // A failure on one chip stops the chip loop but is only printed; cards, digits and buttons
      // below still load.
      try {
         while (++chip < 4) {
            chipImages[chip] = ResourceLoader.getImage(196690 + chip);
            byte[] data;
            // The raw PNG bytes are re-coloured towards black (-16777216) at 140/256 and decoded
            // as a second image; a palette byte of 200, for instance, becomes 200 × 116 >> 8 = 90.
            tintPalette(data = ResourceLoader.getData(196690 + chip), -16777216, 140);
            chipImages[chip + 4] = Image.createImage(data, 0, data.length);
            // Three-step fade from the normal chip to its dark copy, drawn by paintChip.
            chipFrames[chip] = blendImages(chipImages[chip], chipImages[chip + 4], 3);
            loadStep();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Six card slices from resources 75–80, loaded from the last one down with a collection
      // after each.
      int card = 6;
      while (--card >= 0) {
         cardImages[card] = ResourceLoader.getImage(75 + card);
         System.gc();
      }
      // Tinting the same byte array again and again works because at amount 256 every palette byte
      // becomes the target colour, so each variant depends only on its own colour; variant 0 is
      // decoded before any tint.
      byte[] digits = ResourceLoader.getData(86);
      digitImages[0] = Image.createImage(digits, 0, digits.length);
      tintPalette(digits, 16776960, 256);
      digitImages[1] = Image.createImage(digits, 0, digits.length);
      tintPalette(digits, 16711680, 256);
      digitImages[2] = Image.createImage(digits, 0, digits.length);
      tintPalette(digits, 65535, 256);
      digitImages[3] = Image.createImage(digits, 0, digits.length);
      loadStep();
      // Twelve buttons of four columns: rows 0–6 come from resources 95–122 and rows 7–11 from
      // 123–142, one resource per column in order.
      buttonImages = new Image[12][4];
      int resource = -1;
      int button = -1;
      while (++button < 7) {
         int frame = -1;
         while (++frame < 4) {
            resource++;
            buttonImages[button][frame] = ResourceLoader.getImage(95 + resource);
         }
         loadStep();
      }
      int extraResource = -1;
      int extraButton = 6;
      while (++extraButton < 12) {
         int frame = -1;
         while (++frame < 4) {
            extraResource++;
            buttonImages[extraButton][frame] = ResourceLoader.getImage(123 + extraResource);
         }
      }
      loadStep();
      // Fade between the enabled image of button 5 and resource 142 (also the last column of row
      // 11), drawn by paintBlink while a seat can be bought.
      blinkFrames = blendImages(buttonImages[5][1], ResourceLoader.getImage(142), 3);
      App.loadingFinished();
      loadStep();
      System.gc();
   }

   /**
    * Builds the fades drawn while the bar switches between the bet row and the action row: buttons
    * 0–3 blend from bet button 7+n to action button n in its current column.
    */
   private static void buildButtonFrames() {
      buttonFrames = new Object[5][];
      int button = -1;
      while (++button < 4) {
         // The assignment inside the call forces button 1 to column 2, so its fade ends on the
         // selected image.
         buttonFrames[button] = blendImages(buttonImages[button + 7][buttonStates[button + 7]],
               buttonImages[button][buttonStates[button] = button == 1 ? 2 : buttonStates[button]], 3);
      }
      // For button 4 the starting image is the table background cut out at (73,142), the spot
      // where button 4 sits (4 × 18 + 1 = 73), so that button fades in from the bare table.
      Image image = Image.createImage(18, 18);
      image.getGraphics().drawImage(ResourceLoader.getImage(1), -73, -142, 0);
      buttonFrames[4] = blendImages(image, buttonImages[4][buttonStates[4]], 3);
      ResourceLoader.trim();
   }

   /**
    * Builds the fade of the big bet icon when the stake changes during play; both 19×19 tiles are
    * filled with -524040 before strip 89 is drawn on them, so their uncovered parts can be cleared
    * later.
    */
   private static void buildBetIconFrames() {
      Image previous = Image.createImage(19, 19);
      Graphics previousGraphics = previous.getGraphics();
      previousGraphics.setColor(-524040);
      previousGraphics.fillRect(0, 0, 19, 19);
      previousGraphics.drawImage(ResourceLoader.getImage(89), -betTotal * 19, 0, 0);
      Image current = Image.createImage(19, 19);
      Graphics currentGraphics = current.getGraphics();
      currentGraphics.setColor(-524040);
      currentGraphics.fillRect(0, 0, 19, 19);
      currentGraphics.drawImage(ResourceLoader.getImage(89), -ExceptionHandler.betIcons[5] * 19, 0, 0);
      // 16253176 has the same RGB bits as the fill; getDisplayColor gives what the device really
      // stored, and alpha is forced on because clearBackground compares whole ARGB values.
      transparentColor = previousGraphics.getDisplayColor(16253176) | 0xff000000;
      betIconFrames = blendImages(previous, current, 3);
   }

   /**
    * Draws one frame per repaint issued by run: the screen change first so keys act on the new
    * screen, then at most one press, the drawing, then at most one release.
    */
   public final void paint(Graphics graphics) {
      if (App.suspended) {
         return;
      }
      // Skips frames nobody asked for: neither animating nor requested, a repaint run did not
      // issue (paintState not 0), or the canvas hidden.
      if (!animating && !repaintRequested || paintState != 0 || hidden) {
         return;
      }
      try {
         synchronized (renderThread) {
            // Marks the paint as running under the render thread's lock, so run sees it and issues
            // no other repaint meanwhile.
            paintState = 1;
         }
         applyStateChange();
         // Moves a queued press into the empty pending slot, so at most one press is handled per
         // frame.
         if (!pressPending && pressQueued) {
            pressPending = true;
            pressQueued = false;
            pressedKey = queuedPressKey;
         }
         if (pressPending) {
            handleMenuKey(pressedKey, getAction(pressedKey));
            pressPending = false;
         }
         paintScreen(graphics);
         // Counts down the frames after a screen change during which keyPressed drops keys.
         if (ignoreKeys > 0) {
            ignoreKeys--;
         }
         if (!releasePending && releaseQueued) {
            releasePending = true;
            releaseQueued = false;
            pendingReleaseKey = queuedReleaseKey;
         }
         if (releasePending) {
            getAction(pendingReleaseKey);
            releasePending = false;
         }
      } catch (Throwable t) {
         return;
      } finally {
         // Clears the request and marks the paint done; if run found this paint busy it is
         // waiting, so it is woken to issue the next repaint.
         synchronized (renderThread) {
            repaintRequested = false;
            paintState = 2;
            if (waitingForPaint && !repaintRequested) {
               Thread.yield();
               renderThread.notify();
            }
         }
      }
   }

   /**
    * Remembers when the canvas was hidden; in the menu state -2 the menu is also paused.
    */
   public final void hideNotify() {
      hidden = true;
      hiddenSince = System.currentTimeMillis();
      switch (state) {
         case -2:
            MenuScreen2.pause();
            break;
         default:
            break;
      }
   }

   /**
    * Moves resultStart on by the hidden time so the result timer stands still while hidden: hidden
    * 3000 ms, resultElapsed then reads 3000 ms less.
    */
   public final void showNotify() {
      hidden = false;
      resultStart += System.currentTimeMillis() - hiddenSince;
   }

   /**
    * Draws the table layer of every in-game state: background, button bar, amounts and chips, and
    * runs handleKey between the buttons and the amounts, so the bar shows a press in the same
    * frame the key acts.
    */
   public final void paintTable(Graphics graphics) {
      resetClip(graphics);
      if (!shopOpen) {
         graphics.drawImage(ResourceLoader.getImage(1), 0, 0, 0);
         // During a split, once the newest card has landed and all cards have settled, a hand
         // holding a single card gets its second: hand 5 first, hand 6 after the switch to the
         // second hand.
         if (ExceptionHandler.splitActive && cardArrived && cardsSettled) {
            if (ExceptionHandler.counts[5] == 1 && !secondHand) {
               ExceptionHandler.dealCard(5);
            }
            if (ExceptionHandler.counts[6] == 1 && secondHand) {
               ExceptionHandler.dealCard(6);
            }
         }
      }
      if (!shopOpen) {
         paintButtons(graphics, state);
      }
      // setState also paints the table into shopGraphics; it clears the key before that, so this
      // call does not act on the key again.
      handleKey();
      if (!shopOpen) {
         paintAmounts(graphics);
      }
      // handleKey may have just set exitRequested; the bar is drawn again so this frame already
      // shows the exit press.
      if (exitRequested) {
         paintButtons(graphics, state);
      }
   }

   /**
    * Draws state 6: the saved table snapshot, a frame sized to the number of locked seats, each
    * seat's chip, the price and sparks at the cursor, and the cursor or the exit button; once a
    * chip is chosen TitleScreen.paint takes over.
    */
   private static void paintShop(Graphics graphics) {
      resetClip(graphics);
      // Bounce 0–4 from a slowed tick: (tick >> 1) % 8 gives 0–7, minus 4, absolute value 4, 3, 2,
      // 1, 0, 1, 2, 3.
      int bounce = Math.abs((++arrowTick >> 1) % 8 - 4);
      if (shopSlot != 0) {
         lastShopSlot = shopSlot;
      }
      // The snapshot is not drawn onto itself when painting into shopGraphics.
      if ((TitleScreen.state == 2 || !shopOpen) && graphics != shopGraphics) {
         graphics.drawImage(shopBackground, 0, 0, 0);
      }
      if (!shopOpen) {
         // Chips spread over rowWidth, centred on 128 px; two locked seats give rowWidth 2 × (24 +
         // 6) = 60 and rowLeft 34.
         int rowWidth = lockedCount * (24 + 12 / lockedCount);
         int rowLeft = (128 - rowWidth) / 2;
         // The two end pieces move out by 10 px for each seat past three, with filler image 154
         // between; four seats put the ends at x 4 and 105 and one filler pair at 22 and 95.
         graphics.drawImage(ResourceLoader.getImage(153), 14 - (lockedCount > 2 ? 10 * (lockedCount - 3) : 0), 31, 0);
         graphics.drawImage(ResourceLoader.getImage(152), 95 + (lockedCount > 2 ? 10 * (lockedCount - 3) : 0), 31, 0);
         if (lockedCount > 2) {
            int part = 0;
            while (++part < lockedCount - 2) {
               graphics.drawImage(ResourceLoader.getImage(154), 32 - 10 * part, 31, 0);
               graphics.drawImage(ResourceLoader.getImage(154), 95 + 10 * (part - 1), 31, 0);
            }
         }
         graphics.drawImage(ResourceLoader.getImage(151), 32, 31, 0);
         int index = -1;
         while (++index < lockedCount) {
            // Chip x runs from the row's left to its right end minus a chip width: two seats give
            // 34 and 70; a single seat sits at 52.
            int slotX = lockedCount > 1 ? rowLeft + (rowWidth - 24) * index / (lockedCount - 1) : 52;
            int slot = lockedSlots[index + 1];
            // A chip is shown when its seat is out (status 1 or 2) or already unlocked.
            if (slotStatus[slot] != 0 || TitleScreen.unlocked[slot - 1]) {
               graphics.drawImage(chipImages[slot - 1], slotX, 35, 0);
            }
            if (shopSlot == index + 1) {
               if (slotStatus[slot] == 1) {
                  // The price is right-aligned at 64 plus half its width plus 1, that is 72 for
                  // the three-digit 500 and 75 otherwise; it counts as affordable only when the
                  // player's amount is strictly greater.
                  paintPrice(graphics, LayoutTables.UNLOCK_PRICES[index],
                        64 + (LayoutTables.UNLOCK_PRICES[index] == 500 ? 3 : 4) * 5 / 2 + 1, 76,
                        ExceptionHandler.amounts[5] > LayoutTables.UNLOCK_PRICES[index]);
               }
               // Sparks are not baked into the snapshot.
               if (graphics != shopGraphics) {
                  paintSparks(graphics, slotX + 12 - 2, 48, bounce);
               }
            }
            // Icon 155 marks a seat no longer for sale: status 2, or status 0 once unlocked.
            if (slotStatus[slot] == 0 && !TitleScreen.unlocked[slot - 1] || slotStatus[slot] == 1) {
               continue;
            }
            graphics.drawImage(ResourceLoader.getImage(155), slotX + 24 - 11 + 3, 55, 0);
         }
         // With the cursor on the exit button the sparks start fresh for the next chip, and the
         // cursor animation is drawn over that button.
         if (shopSlot == 0) {
            if (sparks != null) {
               sparks = null;
               sparks = new int[2][50];
            }
            paintShopCursor(graphics);
            return;
         }
         // Otherwise the exit button is drawn plain.
         graphics.drawImage(buttonImages[11][0], 54, 84, 0);
         return;
      }
      try {
         TitleScreen.paint(graphics);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Cursor frames 0, 1, 2, 1 repeating, each held two ticks; an entry that is an Image is drawn
    * directly, otherwise it is an ARGB array 19 px wide.
    */
   private static void paintShopCursor(Graphics graphics) {
      int frame = 2 - Math.abs((++cursorTick >> 1) % 4 - 2);
      Object pixels;
      if ((pixels = cursorFrames[frame]) instanceof Image) {
         graphics.drawImage((Image) pixels, 54, 84, 0);
         return;
      }
      graphics.drawRGB((int[]) pixels, 0, 19, 54, 84, 19, 19, true);
   }

   /**
    * After 500 ms the current hand's result image blinks, visible in the second half of each
    * second up to 5500 ms, with its sound played once at the first showing; at 7000 ms or on
    * skipResult play goes to state 4 or on to the split hand's result.
    */
   private static void paintResult(Graphics graphics) {
      resultElapsed = System.currentTimeMillis() - resultStart;
      if (resultElapsed > 500L) {
         if (resultElapsed < 5500L && resultElapsed % 1000L > 500L) {
            if (!resultSoundPlayed) {
               App.playSound(resultSound);
               resultSoundPlayed = true;
            }
            graphics.drawImage(ResourceLoader.getImage(91 + ExceptionHandler.results[secondHand ? 6 : 5]), 43, 38, 0);
         }
         if (resultElapsed > 7000L || skipResult) {
            skipResult = false;
            if (secondHand || !ExceptionHandler.splitActive) {
               setState(4);
               secondHand = false;
               return;
            }
            // For the split hand the timer restarts 2000 ms ahead, so elapsed time starts near
            // -2000 and its result first shows about 2.5 s after the switch.
            resultElapsed = 0L;
            resultStart = System.currentTimeMillis() + 2000L;
            resultSoundPlayed = false;
            secondHand = true;
            ExceptionHandler.settle();
         }
      }
   }

   /**
    * Draws the amounts with rolling counters and the chips, in states 2, 3 and 5 the bet icons,
    * chip stacks, hands and totals, and in states 1, 4 and 6 the idle dealer.
    */
   private void paintAmounts(Graphics graphics) {
      resetClip(graphics);
      int slot = 0;
      while (++slot < 6) {
         // A change starts a roll: the distance is stored once and counts down; later changes wait
         // until it reaches 0.
         if (shownAmounts[slot] != ExceptionHandler.amounts[slot] && amountDeltas[slot] == 0) {
            amountDeltas[slot] = Math.abs(ExceptionHandler.amounts[slot] - shownAmounts[slot]);
            amountRising[slot] = shownAmounts[slot] < ExceptionHandler.amounts[slot];
         }
         // Roll speed per frame: 3 in states 1 and 2, 4 in state 3, 7 in state 5 but only after
         // the blinking ends at 5500 ms; state 4 finishes it at once.
         if (amountDeltas[slot] > 0) {
            if (state == 5) {
               if (resultElapsed > 5500L) {
                  amountDeltas[slot] = amountDeltas[slot] < 7 ? 0 : amountDeltas[slot] - 7;
               }
            } else if (state != 1 && state != 2) {
               if (state == 3) {
                  amountDeltas[slot] = amountDeltas[slot] < 4 ? 0 : amountDeltas[slot] - 4;
               }
            } else {
               amountDeltas[slot] = amountDeltas[slot] < 3 ? 0 : amountDeltas[slot] - 3;
            }
         }
         if (state == 4) {
            amountDeltas[slot] = 0;
         }
         // Shown value is the real one minus the remaining distance: a rise from 100 to 130 in
         // state 3 stores 30, drops to 26 in the same frame and shows 104, then 108 and so on up
         // to 130.
         shownAmounts[slot] = ExceptionHandler.amounts[slot] + amountDeltas[slot] * (amountRising[slot] ? -1 : 1);
         if (slotStatus[slot] != 2) {
            // The player's amount uses 7 digits in colour 3; seats use 6 digits in colour 0, or 2
            // while locked; status 2 seats are skipped.
            paintAmount(graphics, shownAmounts[slot], slot == 5 ? 7 : 6, LayoutTables.AMOUNT_POS[slot - 1][0],
                  LayoutTables.AMOUNT_POS[slot - 1][1], slot == 5 ? 3 : slotStatus[slot] == 0 ? 0 : 2);
         }
         if (slot != 5 && slotStatus[slot] != 2) {
            resetClip(graphics);
            // A locked seat's chip blinks only while betting.
            if (slotStatus[slot] == 1 && state == 1) {
               paintChip(graphics, slot - 1, LayoutTables.CHIP_POS[slot - 1][0], LayoutTables.CHIP_POS[slot - 1][1]);
               continue;
            }
            graphics.drawImage(chipImages[slot - 1], LayoutTables.CHIP_POS[slot - 1][0], LayoutTables.CHIP_POS[slot - 1][1], 0);
         }
      }
      if (state == 3 || state == 5 || state == 2) {
         resetClip(graphics);
         int icon = -1;
         while (++icon < 5) {
            // Icon 4 is the player's 19 px bet icon from strip 89 at tile betIcons[5]; seats use
            // 13 px tiles from strip 88.
            if (icon == 4) {
               graphics.setClip(LayoutTables.BET_ICON_POS[icon][0], LayoutTables.BET_ICON_POS[icon][1], 19, 19);
               graphics.drawImage(ResourceLoader.getImage(89),
                     LayoutTables.BET_ICON_POS[icon][0] - ExceptionHandler.betIcons[icon + 1] * 19,
                     LayoutTables.BET_ICON_POS[icon][1], 0);
               continue;
            }
            if (slotStatus[icon + 1] != 1 && slotStatus[icon + 1] != 2) {
               graphics.setClip(LayoutTables.BET_ICON_POS[icon][0], LayoutTables.BET_ICON_POS[icon][1], 13, 13);
               graphics.drawImage(ResourceLoader.getImage(88),
                     LayoutTables.BET_ICON_POS[icon][0] - ExceptionHandler.betIcons[icon + 1] * 13,
                     LayoutTables.BET_ICON_POS[icon][1], 0);
            }
         }
         if (state == 3 || state == 5) {
            // Plays the bet-icon fade started by updateButtons, one frame per paint.
            if (betIconFrame >= 0) {
               paintBetIconFrame(graphics, betIconFrame++);
            }
            resetClip(graphics);
            int stack = -1;
            while (++stack < 4) {
               if (slotStatus[stack + 1] != 1 && slotStatus[stack + 1] != 2) {
                  // Two chips per stack, or the seat's card count during the result.
                  int count = ExceptionHandler.counts[stack + 1] > 2 && state == 5 ? ExceptionHandler.counts[stack + 1] : 2;
                  int chip = -1;
                  while (++chip < count) {
                     // Spacing step: 15 for up to 3 chips, 10 for 4 or 5, 7 for more.
                     int spread = count <= 3 ? 15 : count > 5 ? 7 : 10;
                     // Each chip's offset is read from byte table 14 at index (chip × step × sign
                     // + STACK_PHASE) & 0xff for x and 64 entries further for y, scaled by 10/127;
                     // the sign alternates between even and odd stacks.
                     dealTargets[stack][chip][0] = LayoutTables.STACK_POS[stack][0]
                           + 10 * ResourceLoader.getData(14)[chip * spread * (stack % 2 == 0 ? -1 : 1) + LayoutTables.STACK_PHASE[stack] & 0xff] / 127;
                     dealTargets[stack][chip][1] = LayoutTables.STACK_POS[stack][1]
                           + 10 * ResourceLoader.getData(14)[chip * spread * (stack % 2 == 0 ? -1 : 1) + LayoutTables.STACK_PHASE[stack] + 64 & 0xff] / 127;
                     graphics.drawImage(ResourceLoader.getImage(90), dealTargets[stack][chip][0], dealTargets[stack][chip][1], 0);
                  }
               }
            }
            paintHands(graphics);
            if (state == 3) {
               // During play only the current hand's total is shown.
               paintTotal(graphics, secondHand ? 6 : 5);
            }
            if (state == 5) {
               int hand = -1;
               while (++hand < 6) {
                  if (slotStatus[hand] != 1 && slotStatus[hand] != 2) {
                     if (hand != 0 && hand != 5) {
                        // Seats show their totals with paintAmount, coloured by their result
                        // value.
                        paintAmount(graphics, ExceptionHandler.totals[hand], digitCount(ExceptionHandler.totals[hand]),
                              LayoutTables.TOTAL_POS[hand][0], LayoutTables.TOTAL_POS[hand][1], ExceptionHandler.results[hand]);
                        continue;
                     }
                     // While the split hand is current, its total appears at hand 5's spot.
                     if (secondHand && hand == 5) {
                        if (!cardsSettled && ExceptionHandler.splitActive) {
                           continue;
                        }
                        paintNumber(graphics, ExceptionHandler.totals[6],
                              LayoutTables.TOTAL_POS[hand][0] + (digitCount(ExceptionHandler.totals[6]) == 2 ? 5 : 2),
                              LayoutTables.TOTAL_POS[hand][1]);
                        continue;
                     }
                     // During a split, hand 5's total waits until all cards have settled.
                     if (!cardsSettled && ExceptionHandler.splitActive && hand != 0) {
                        continue;
                     }
                     paintNumber(graphics, ExceptionHandler.totals[hand],
                           LayoutTables.TOTAL_POS[hand][0] + (hand == 5 && digitCount(ExceptionHandler.totals[5]) == 2 ? 5 : 2),
                           LayoutTables.TOTAL_POS[hand][1]);
                  }
               }
            }
         }
      }
      // Idle dealer while betting, fading back or in the shop.
      if (state == 1 || state == 4 || state == 6) {
         graphics.drawImage(ResourceLoader.getImage(143), 18, 0, 0);
         graphics.drawImage(ResourceLoader.getImage(150), 64, 0, 0);
      }
   }

   /**
    * Landing spots for the deal: the player's cards at x 48 and 66 (y 101), two chips per seat by
    * the table formula of paintAmounts, and the dealer's cards at 47 and 66 (y 29).
    */
   private static void initDealTargets() {
      int card = -1;
      while (++card < 2) {
         dealTargets[5][card][0] = 48 + card * 18;
         dealTargets[5][card][1] = 101;
      }
      int stack = 0;
      while (++stack < 5) {
         int chip = -1;
         while (++chip < 2) {
            dealTargets[stack][chip][0] = LayoutTables.STACK_POS[stack - 1][0]
                  + 10 * ResourceLoader.getData(14)[chip * 15 * (stack % 2 != 0 ? -1 : 1) + LayoutTables.STACK_PHASE[stack - 1] & 0xff] / 127;
            dealTargets[stack][chip][1] = LayoutTables.STACK_POS[stack - 1][1]
                  + 10 * ResourceLoader.getData(14)[chip * 15 * (stack % 2 != 0 ? -1 : 1) + LayoutTables.STACK_PHASE[stack - 1] + 64 & 0xff] / 127;
         }
      }
      int dealerCard = -1;
      while (++dealerCard < 2) {
         dealTargets[0][dealerCard][0] = 48 + dealerCard * 18 - (dealerCard == 0 ? 1 : 0);
         dealTargets[0][dealerCard][1] = 29;
      }
   }

   /**
    * Deal animation: each card flies from (36,10) to its dealTargets spot over dealProgress 0–50,
    * waiting cards start only while the dealer swings, the player's cards and the dealer's first
    * card turn over on landing.
    */
   private void paintDeal(Graphics graphics) {
      // Both flags start true; any card still waiting clears dealerAtRest, any card not landed
      // clears dealDone.
      dealerAtRest = true;
      dealDone = true;
      int hand = -1;
      while (++hand < 6) {
         int card = -1;
         while (++card < 2) {
            // The flight vector is taken once, relative to the origin (36,10), when the card is
            // away from its target and has no vector yet.
            if (dealPositions[hand][card][0] != dealTargets[hand][card][0] && dealDeltaX[hand][card] == 0
                  && (hand <= 1 || dealDeltaX[hand - 1][card] != 36)) {
               dealDeltaX[hand][card] = dealTargets[hand][card][0] - 36;
            }
            if (dealPositions[hand][card][1] != dealTargets[hand][card][1] && dealDeltaY[hand][card] == 0
                  && (hand <= 1 || dealDeltaY[hand - 1][card] != 10)) {
               dealDeltaY[hand][card] = dealTargets[hand][card][1] - 10;
            }
            // Waiting cards count up only while the dealer is in phase 0 at frames 1–5; moving
            // cards add 10 a frame, the dealer's 20 after the first step, and 40 or more snaps to
            // 50. A seat card goes -20, -10, 0, 10, 20, 30, 40, 50; a dealer card 0, 10, 30, 50.
            if (dealProgress[hand][card] > 0 || dealerPhase == 0 && dealerFrame > 0 && dealerFrame <= 5) {
               if (dealProgress[hand][card] < 40) {
                  dealProgress[hand][card] += hand == 0 && dealProgress[hand][card] > 0 ? 20 : 10;
               } else {
                  dealProgress[hand][card] = 50;
               }
            }
            resetClip(graphics);
            if (dealProgress[hand][card] > 0) {
               // The deal sound starts once with the first moving card; dealDone stops it below.
               if (!cardSoundPlayed) {
                  cardSoundPlayed = true;
                  App.playSound(6);
               }
               // Once an inactive seat's card has started, continue also skips the checks at the
               // end of this loop, so it no longer affects dealDone or dealerAtRest.
               if (slotStatus[hand] != 0) {
                  continue;
               }
               // Cards are drawn in flight at 36 + dx × progress / 50 (12 px right reaches 38 at
               // progress 10) unless they have landed and flip; only hand 5's cards and the
               // dealer's first card flip, and on even rounds that dealer card waits until the
               // dealer's second card has started.
               if (hand != 5 && (hand != 0 || card != 0 || roundCount % 2 == 0 && dealProgress[hand][1] <= 0)
                     || dealProgress[hand][card] != 50
                     || dealPositions[hand][card][0] != 36 + dealDeltaX[hand][card]) {
                  graphics.drawImage(ResourceLoader.getImage(hand != 0 && hand != 5 ? 90 : 81),
                        dealPositions[hand][card][0] = 36 + dealDeltaX[hand][card] * dealProgress[hand][card] / 50,
                        dealPositions[hand][card][1] = 10 + dealDeltaY[hand][card] * dealProgress[hand][card] / 50, 0);
               } else if (hand == 5) {
                  // Flip by squeezing the back into 16 - 2s one-pixel columns starting s px in, s
                  // growing 2 per frame: widths 12, 8, 4, 0, then the face at s = 8. Column c
                  // shows back column (16c - 1)/(width - 1), so at width 12 columns 0 and 11 show
                  // back columns 0 and 15.
                  if (flipSteps[card] < 7) {
                     flipSteps[card] += 2;
                     int column = -1;
                     while (++column < 16 - 2 * flipSteps[card]) {
                        graphics.setClip(dealPositions[hand][card][0] + flipSteps[card] + column, dealPositions[hand][card][1], 1, 22);
                        graphics.drawImage(ResourceLoader.getImage(81),
                              dealPositions[hand][card][0] + flipSteps[card] + column - (column * 16 - 1) / (16 - 2 * flipSteps[card] - 1),
                              dealPositions[hand][card][1], 0);
                     }
                     resetClip(graphics);
                  } else {
                     paintCard(graphics, dealPositions[hand][card][0], dealPositions[hand][card][1], true, ExceptionHandler.cards[5][card]);
                  }
               } else if (hand == 0) {
                  // The dealer's card flips 3 px a step: widths 10 and 4, then the face.
                  if (dealerFlipSteps[card] < 6) {
                     dealerFlipSteps[card] += 3;
                     int column = -1;
                     while (++column < 16 - 2 * dealerFlipSteps[card]) {
                        graphics.setClip(dealPositions[hand][card][0] + dealerFlipSteps[card] + column, dealPositions[hand][card][1], 1, 22);
                        graphics.drawImage(ResourceLoader.getImage(81),
                              dealPositions[hand][card][0] + dealerFlipSteps[card] + column - (column * 16 - 1) / (16 - 2 * dealerFlipSteps[card] - 1),
                              dealPositions[hand][card][1], 0);
                     }
                     resetClip(graphics);
                  } else {
                     paintCard(graphics, dealPositions[hand][card][0], dealPositions[hand][card][1], true, ExceptionHandler.cards[0][card]);
                  }
               }
            }
            if (dealProgress[hand][card] <= 0) {
               dealerAtRest = false;
            }
            if (dealProgress[hand][card] != 50) {
               dealDone = false;
            }
         }
      }
      if (dealDone) {
         App.stopSound();
      }
      // The dealer keeps swinging while any card waits; when all have started and the swing is
      // back at frame 0 it stays there.
      if (dealerFrame == 0 && dealerAtRest) {
         this.dealerFrame = 0;
      } else {
         this.dealerFrame = dealerFrames[++animCounter % dealerFrames.length];
      }
      // Phase 0 covers counts 5–7 of each 8, frames 3, 2, 1, which is when waiting cards count
      // towards their start.
      dealerPhase = animCounter % dealerFrames.length > dealerFrames.length / 2 ? 0 : 1;
      graphics.drawImage(ResourceLoader.getImage(143 + dealerFrame), 18, 0, 0);
      graphics.drawImage(ResourceLoader.getImage(150), 64, 0, 0);
   }

   /**
    * Recomputes one card's target by the same layout paintHands uses for hands 5 and 6; other
    * hands are left alone.
    */
   public static void updateCardTarget(int hand, int index) {
      if (hand == 5) {
         int count = ExceptionHandler.counts[5] + (!cardArrived && !secondHand ? -1 : 0);
         int left = ExceptionHandler.splitActive ? secondHand ? 28 : 46 : 37;
         int width = ExceptionHandler.splitActive ? secondHand ? 17 : 36 : 54;
         cardTargets[5][index][1] = ExceptionHandler.splitActive && secondHand ? 104 : 101;
         if (count * 16 + 2 >= width) {
            cardTargets[5][index][0] = left + (width - 16) * index / (count - 1);
         } else {
            cardTargets[5][index][0] = left + (width - count * 16) / 2 + index * 18;
         }
      } else {
         if (hand != 6) {
            return;
         }
         int count = ExceptionHandler.counts[6] + (!cardArrived ? secondHand ? -1 : 0 : 0);
         int left = secondHand ? 46 : 83;
         int width = secondHand ? 36 : 17;
         cardTargets[6][index][1] = secondHand ? 101 : 104;
         if (count * 16 + 2 >= width) {
            cardTargets[6][index][0] = left + (width - 16) * index / (count > 1 ? count - 1 : 1) * (!secondHand ? -1 : 1);
         } else {
            cardTargets[6][index][0] = left + ((width - count * 16) / 2 + index * 18) * (!secondHand ? -1 : 1);
         }
      }
   }

   /**
    * Draws the dealer's hand, the card in flight, hand 5 and, when split, hand 6, sliding cards to
    * new places and flipping each new card once it lands; the dealer's swing here paces the
    * flight.
    */
   private void paintHands(Graphics graphics) {
      // All dealer cards only in the result, two before that.
      int dealerCards = state == 5 ? ExceptionHandler.counts[0] : 2;
      int card = -1;
      while (++card < dealerCards) {
         int left;
         int offset;
         // Two or more dealer cards share 19 px (47 and 66 for two; 47, 56 and 66 for three); one
         // card sits centred at 56.
         if (dealerCards * 18 >= 35) {
            left = 47;
            offset = 19 * card / (dealerCards - 1);
         } else {
            left = 47 + (35 - dealerCards * 16) / 2;
            offset = card * 18;
         }
         // The dealer's second card stays face down during the player's turn.
         paintCard(graphics, left + offset, 29, state != 3 || card != 1, ExceptionHandler.cards[0][card]);
      }
      // A flight starts when flyTarget moves off the resting point: position resets to (36,10),
      // the vector is stored and progress restarts; the y case also resets the flips of the newest
      // cards.
      if (flyPosition[0] != flyTarget[0] && (flyDeltaX == 0 || Math.abs(flyDeltaX) == 36)) {
         flyPosition[0] = 36;
         flyDeltaX = flyTarget[0] - 36;
         flyProgress = 0;
      }
      if (flyPosition[1] != flyTarget[1] && (flyDeltaY == 0 || Math.abs(flyDeltaY) == 10)) {
         flyPosition[1] = 10;
         flyDeltaY = flyTarget[1] - 10;
         flyProgress = 0;
         flipSteps[3] = 0;
         flipSteps[2] = 0;
      }
      // The flight advances only while the dealer is at rest: 0, 15, 40, 65, 90, then 100.
      if (dealerAtRest) {
         flyProgress = flyProgress < 80 ? flyProgress + (flyProgress > 0 && flyProgress < 70 ? flyProgress > 40 ? 25 : 25 : 15) : 100;
      }
      cardArrived = false;
      if (flyDeltaY == 0 && flyDeltaX == 0 || flyProgress == 100) {
         cardArrived = true;
      }
      // While the first hand plays, the card in flight is not yet counted in hand 5.
      int count = ExceptionHandler.counts[5] + (!cardArrived && !secondHand ? -1 : 0);
      int index = -1;
      while (++index < count) {
         // Unsplit, hand 5 spans 37–91: two cards at 48 and 66, four or more spread evenly, such
         // as 37, 49, 62, 75. Split, the current hand gets 46 with width 36 and the other is
         // squeezed into 17 px at x 28, lowered to y 104.
         int left = ExceptionHandler.splitActive ? secondHand ? 28 : 46 : 37;
         int width = ExceptionHandler.splitActive ? secondHand ? 17 : 36 : 54;
         cardTargets[5][index][1] = ExceptionHandler.splitActive && secondHand ? 104 : 101;
         if (count * 16 + 2 >= width) {
            cardTargets[5][index][0] = left + (width - 16) * index / (count - 1);
         } else {
            cardTargets[5][index][0] = left + (width - count * 16) / 2 + index * 18;
         }
         // When a target moves, the gap from the last drawn position becomes the offset; a
         // position of 0 means the card was never drawn and it appears straight at its target.
         if (cardPositions[5][index][0] != 0 && cardPositions[5][index][0] != cardTargets[5][index][0] && cardOffsetX[5][index] == 0) {
            cardOffsetX[5][index] = cardTargets[5][index][0] - cardPositions[5][index][0];
         }
         if (cardPositions[5][index][1] != 0 && cardTargets[5][index][1] != cardPositions[5][index][1] && cardOffsetY[5][index] == 0) {
            cardOffsetY[5][index] = cardTargets[5][index][1] - cardPositions[5][index][1];
         }
         // After the flight ends the offset closes 4 px a frame in x, then 1 px a frame in y.
         if (cardArrived) {
            if (cardOffsetX[5][index] > 0) {
               cardOffsetX[5][index] = cardOffsetX[5][index] < 4 ? 0 : cardOffsetX[5][index] - 4;
            } else if (cardOffsetX[5][index] < 0) {
               cardOffsetX[5][index] = cardOffsetX[5][index] > -4 ? 0 : cardOffsetX[5][index] + 4;
            }
            if (cardOffsetX[5][index] == 0) {
               if (cardOffsetY[5][index] > 0) {
                  cardOffsetY[5][index]--;
               } else if (cardOffsetY[5][index] < 0) {
                  cardOffsetY[5][index]++;
               }
            }
         }
         // The newest card flips once landed: unsplit only from the third card on (the deal
         // flipped the first two), split only on the first hand after it stops moving, and in the
         // result only when unsplit.
         if (cardArrived && index == ExceptionHandler.counts[5] - 1 && (!secondHand && flyProgress == 100 || flipSteps[2] > 0) && flipSteps[2] < 7
               && (ExceptionHandler.counts[5] > 2 && !ExceptionHandler.splitActive
                     || ExceptionHandler.splitActive && !secondHand && cardOffsetY[5][index] == 0 && ExceptionHandler.counts[5] > 1)
               && (state != 5 || state == 5 && !ExceptionHandler.splitActive)) {
            // turn the newest card over column by column
            flipSteps[2] += 2;
            int column = -1;
            while (++column < 16 - 2 * flipSteps[2]) {
               graphics.setClip((cardPositions[5][index][0] = cardTargets[5][index][0] - cardOffsetX[5][index]) + flipSteps[2] + column,
                     cardPositions[5][index][1] = cardTargets[5][index][1] - cardOffsetY[5][index], 1, 22);
               graphics.drawImage(ResourceLoader.getImage(81),
                     cardPositions[5][index][0] + flipSteps[2] + column - (column * 16 - 1) / (16 - 2 * flipSteps[2] - 1),
                     cardPositions[5][index][1], 0);
            }
            resetClip(graphics);
            continue;
         }
         paintCard(graphics, cardPositions[5][index][0] = cardTargets[5][index][0] - cardOffsetX[5][index],
               cardPositions[5][index][1] = cardTargets[5][index][1] - cardOffsetY[5][index], true, ExceptionHandler.cards[5][index]);
      }
      if (ExceptionHandler.splitActive) {
         // On the first split frame hand 6 starts where hand 5's second card was.
         if (cardPositions[6][0][1] == 0 && cardPositions[6][0][0] == 0) {
            cardPositions[6][0][0] = cardTargets[6][0][0] = cardTargets[5][1][0];
            cardPositions[6][0][1] = cardTargets[6][0][1] = cardTargets[5][1][1];
         }
         int splitCount = ExceptionHandler.counts[6] + (!cardArrived ? secondHand ? -1 : 0 : 0);
         int splitIndex = -1;
         while (++splitIndex < splitCount) {
            // Hand 6 mirrors hand 5: while hand 5 plays it is squeezed into 17 px with x counted
            // leftwards from 83 (two cards at 83 and 82, y 104); once current it takes 46–82 at y
            // 101, two cards at 48 and 66.
            int left = secondHand ? 46 : 83;
            int width = secondHand ? 36 : 17;
            cardTargets[6][splitIndex][1] = secondHand ? 101 : 104;
            if (splitCount * 16 + 2 >= width) {
               cardTargets[6][splitIndex][0] = left + (width - 16) * splitIndex / (splitCount > 1 ? splitCount - 1 : 1) * (!secondHand ? -1 : 1);
            } else {
               cardTargets[6][splitIndex][0] = left + ((width - splitCount * 16) / 2 + splitIndex * 18) * (!secondHand ? -1 : 1);
            }
            if (cardPositions[6][splitIndex][0] != 0 && cardTargets[6][splitIndex][0] != cardPositions[6][splitIndex][0] && cardOffsetX[6][splitIndex] == 0) {
               cardOffsetX[6][splitIndex] = cardTargets[6][splitIndex][0] - cardPositions[6][splitIndex][0];
            }
            if (cardPositions[6][splitIndex][1] != 0 && cardTargets[6][splitIndex][1] != cardPositions[6][splitIndex][1] && cardOffsetY[6][splitIndex] == 0) {
               cardOffsetY[6][splitIndex] = cardTargets[6][splitIndex][1] - cardPositions[6][splitIndex][1];
            }
            // Unlike hand 5, these offsets close every frame, flight or not.
            if (cardOffsetX[6][splitIndex] > 0) {
               cardOffsetX[6][splitIndex] = cardOffsetX[6][splitIndex] < 4 ? 0 : cardOffsetX[6][splitIndex] - 4;
            } else if (cardOffsetX[6][splitIndex] < 0) {
               cardOffsetX[6][splitIndex] = cardOffsetX[6][splitIndex] > -4 ? 0 : cardOffsetX[6][splitIndex] + 4;
            }
            if (cardOffsetX[6][splitIndex] == 0) {
               if (cardOffsetY[6][splitIndex] > 0) {
                  cardOffsetY[6][splitIndex]--;
               } else if (cardOffsetY[6][splitIndex] < 0) {
                  cardOffsetY[6][splitIndex]++;
               }
            }
            if (cardArrived && splitIndex == ExceptionHandler.counts[6] - 1 && flipSteps[3] < 7 && cardOffsetY[6][splitIndex] == 0
                  && ExceptionHandler.counts[6] > 1 && state != 5) {
               flipSteps[3] += 2;
               int column = -1;
               while (++column < 16 - 2 * flipSteps[3]) {
                  graphics.setClip((cardPositions[6][splitIndex][0] = cardTargets[6][splitIndex][0] - cardOffsetX[6][splitIndex]) + flipSteps[3] + column,
                        cardPositions[6][splitIndex][1] = cardTargets[6][splitIndex][1] - cardOffsetY[6][splitIndex], 1, 22);
                  graphics.drawImage(ResourceLoader.getImage(81),
                        cardPositions[6][splitIndex][0] + flipSteps[3] + column - (column * 16 - 1) / (16 - 2 * flipSteps[3] - 1),
                        cardPositions[6][splitIndex][1], 0);
               }
               resetClip(graphics);
               continue;
            }
            paintCard(graphics, cardPositions[6][splitIndex][0] = cardTargets[6][splitIndex][0] - cardOffsetX[6][splitIndex],
                  cardPositions[6][splitIndex][1] = cardTargets[6][splitIndex][1] - cardOffsetY[6][splitIndex], true,
                  ExceptionHandler.cards[6][splitIndex]);
         }
         // Any card of either hand still offset marks the layout unsettled.
         cardsSettled = true;
         int settled = -1;
         while (++settled < ExceptionHandler.counts[5]) {
            if (cardOffsetX[5][settled] == 0 && cardOffsetY[5][settled] == 0) {
               continue;
            }
            cardsSettled = false;
         }
         int splitSettled = -1;
         while (++splitSettled < ExceptionHandler.counts[6]) {
            if (cardOffsetX[6][splitSettled] == 0 && cardOffsetY[6][splitSettled] == 0) {
               continue;
            }
            cardsSettled = false;
         }
      }
      resetClip(graphics);
      // Flight finished: back to the resting point (36,10) with the sound flag cleared.
      if (flyPosition[1] == flyTarget[1] && flyPosition[0] == flyTarget[0]) {
         cardSoundPlayed = false;
         dealerAtRest = false;
         flyTarget[0] = 36;
         flyPosition[0] = 36;
         flyTarget[1] = 10;
         flyPosition[1] = 10;
      } else {
         if (!cardSoundPlayed) {
            cardSoundPlayed = true;
            App.playSound(7);
         }
         flyPosition[0] = 36 + flyDeltaX * flyProgress / 100;
         flyPosition[1] = 10 + flyDeltaY * flyProgress / 100;
         // The card is drawn only once it has left the origin on both axes.
         if (flyPosition[0] != 36 && flyPosition[1] != 10) {
            graphics.drawImage(ResourceLoader.getImage(81), flyPosition[0], flyPosition[1], 0);
         }
      }
      // Without a flight the dealer rests at frame 0; during one it swings 4, 3, 2, 1, 0 (abs(n %
      // 9 - 4) for pulseLength 8) until it reaches 0, then holds there while the flight advances.
      if (flyPosition[0] == flyTarget[0] && flyPosition[1] == flyTarget[1]) {
         dealerFrame = 0;
         graphics.drawImage(ResourceLoader.getImage(143), 18, 0, 0);
         graphics.drawImage(ResourceLoader.getImage(150), 64, 0, 0);
      } else {
         if (!dealerAtRest) {
            dealerFrame = Math.abs(++animCounter % (2 * (pulseLength - 4) + 1) - (pulseLength - 4));
         }
         graphics.drawImage(ResourceLoader.getImage(143 + dealerFrame), 18, 0, 0);
         graphics.drawImage(ResourceLoader.getImage(150), 64, 0, 0);
         dealerAtRest = false;
         if (dealerFrame == 0) {
            dealerAtRest = true;
         }
      }
   }

   /**
    * Marks every card of hands 5 and 6 as never drawn (position 0) and ends amount rolls.
    */
   public static void resetCards() {
      int index = -1;
      while (++index < 12) {
         cardPositions[5][index][0] = 0;
         cardPositions[5][index][1] = 0;
         cardPositions[6][index][0] = 0;
         cardPositions[6][index][1] = 0;
      }
      int slot = 0;
      while (++slot < 6) {
         amountDeltas[slot] = 0;
         shownAmounts[slot] = ExceptionHandler.amounts[slot];
      }
   }

   /**
    * Shows the current hand's total once it holds other than one card and its cards are in place;
    * a soft hand shows both values.
    */
   private void paintTotal(Graphics graphics, int hand) {
      if (ExceptionHandler.counts[hand] != 1 && cardArrived && (cardsSettled || !ExceptionHandler.splitActive)) {
         int total = 0;
         int index = -1;
         while (++index < ExceptionHandler.counts[hand]) {
            total += ExceptionHandler.cardValues[ExceptionHandler.cards[hand][index] >> 2];
         }
         // count aces as one while the hand is over 21
         int best = total;
         int reducedAce = -1;
         int card = -1;
         while (++card < ExceptionHandler.counts[hand]) {
            if (card != reducedAce && ExceptionHandler.cardValues[ExceptionHandler.cards[hand][card] >> 2] == 11 && best > 21) {
               reducedAce = card;
               best -= 10;
            }
         }
         int lowest = total;
         int other;
         // Two values show only when they differ: ace and 6 give best 17 and low 7; a two-card 21,
         // or ace, 5 and king (best and low both 16), show one number.
         if (total != 21 || ExceptionHandler.counts[hand] != 2) {
            int ace = -1;
            while (++ace < ExceptionHandler.counts[hand]) {
               if (ExceptionHandler.cardValues[ExceptionHandler.cards[hand][ace] >> 2] == 11) {
                  lowest -= 10;
               }
            }
            other = lowest;
         } else {
            other = best;
         }
         // Pad 5 for two digits and 2 for one, so a single value ends a little right of TOTAL_POS.
         int bestPad = digitCount(best) == 2 ? 5 : 2;
         int otherPad = digitCount(other) == 2 ? 5 : 2;
         if (best == other) {
            paintNumber(graphics, best, LayoutTables.TOTAL_POS[hand][0] + bestPad, LayoutTables.TOTAL_POS[hand][1]);
            return;
         }
         // The best value ends left of TOTAL_POS, the other follows on the right, and the 5 px
         // glyph at offset 50 of strip 87, just past the ten digits, goes between them.
         paintNumber(graphics, best, LayoutTables.TOTAL_POS[hand][0] - 2 - 1, LayoutTables.TOTAL_POS[hand][1]);
         paintNumber(graphics, other, LayoutTables.TOTAL_POS[hand][0] + 2 + 2 * otherPad + (other >= 10 ? 1 : 2), LayoutTables.TOTAL_POS[hand][1]);
         graphics.setClip(LayoutTables.TOTAL_POS[hand][0] - 2 - 1, LayoutTables.TOTAL_POS[hand][1] - 6, 5, 6);
         graphics.drawImage(ResourceLoader.getImage(87), LayoutTables.TOTAL_POS[hand][0] - 2 - 1 - 50, LayoutTables.TOTAL_POS[hand][1] - 6, 0);
      }
   }

   /**
    * Draws one frame of the bar fade, bet row at frame 0 and action row at frame 3, and ends it:
    * frame 3 with the deal done enters state 3, frame 0 returns to state 1.
    */
   private static void paintButtonFade(Graphics graphics, int frame) {
      int button = -1;
      while (++button < 5) {
         Object pixels;
         if ((pixels = buttonFrames[button][frame]) instanceof Image) {
            graphics.drawImage((Image) pixels, button * 18 + 1, 142, 0);
            continue;
         }
         graphics.drawRGB((int[]) pixels, 0, 18, button * 18 + 1, 142, 18, 18, true);
      }
      // While exiting from the deal, buttons 0 and 1 are drawn in column 0 over the fade.
      if (exitRequested && state == 2) {
         int covered = -1;
         while (++covered < 2) {
            graphics.drawImage(buttonImages[covered][0], covered * 18 + 1, 142, 0);
         }
      }
      if (frame >= 3 && dealDone) {
         setState(3);
      }
      if (frame <= 0) {
         setState(1);
      }
   }

   /**
    * Frames past 3 draw nothing, so the fade plays once.
    */
   private static void paintBetIconFrame(Graphics graphics, int frame) {
      if (frame > 3) {
         return;
      }
      Object pixels;
      if ((pixels = betIconFrames[frame]) instanceof Image) {
         graphics.drawImage((Image) pixels, LayoutTables.BET_ICON_POS[4][0], LayoutTables.BET_ICON_POS[4][1], 0);
         return;
      }
      graphics.drawRGB((int[]) pixels, 0, 19, LayoutTables.BET_ICON_POS[4][0], LayoutTables.BET_ICON_POS[4][1], 19, 19, true);
   }

   private static void paintBlink(Graphics graphics) {
      Object pixels;
      if ((pixels = blinkFrames[blinkFrame]) instanceof Image) {
         graphics.drawImage((Image) pixels, 91, 142, 0);
         return;
      }
      graphics.drawRGB((int[]) pixels, 0, 18, 91, 142, 18, 18, true);
   }

   /**
    * The chip uses the reverse of the button blink, frame 2 - blinkFrame; chip frames are 24 px
    * wide and 30 tall.
    */
   private static void paintChip(Graphics graphics, int chip, int x, int y) {
      int frame = 2 - blinkFrame;
      Object pixels;
      if ((pixels = chipFrames[chip][frame]) instanceof Image) {
         graphics.drawImage((Image) pixels, x, y, 0);
         return;
      }
      drawRGBClipped(graphics, (int[]) pixels, 0, 24, x, y, 24, 30, true);
   }

   // drawRGB that trims the parts lying left of or above the screen
   public static void drawRGBClipped(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
      // Example: x = -5 with width 24 drops 5 columns (offset +5, width 19, x 0); y = -3 with scan
      // length 24 drops three rows (offset +72, height 27). Nothing is drawn when nothing is left,
      // and drawing errors are ignored.
      if (x < 0) {
         offset -= x;
         width += x;
         x = 0;
      }
      if (y < 0) {
         offset -= y * scanLength;
         height += y;
         y = 0;
      }
      if (width > 0 && height > 0) {
         try {
            graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Draws the bottom bar of 18 px buttons at y 142, button n at x 18n + 1, and updates their
    * columns: the bet row in state 1, action buttons 0–4 in states 3 and 5, the bet row at column
    * 1 in the shop, and buttons 5 and 6 in every mode.
    */
   private void paintButtons(Graphics graphics, int mode) {
      if (mode == 6) {
         int button = -1;
         while (++button < 4) {
            graphics.drawImage(buttonImages[button + 7][1], button * 18 + 1, 142, 0);
         }
      } else if (mode == 1) {
         int button = -1;
         while (++button < 4) {
            // A button shown pressed keeps that image until pressDelay reaches 5; then the press
            // takes effect, here starting the deal.
            if (shownButtonStates[button + 7] != 3 || ++pressDelay >= 5) {
               if (shownButtonStates[button + 7] == 3) {
                  pressDelay = 0;
                  if (mode != 6) {
                     setState(2);
                  }
               }
               if (buttonStates[button + 7] != 0) {
                  buttonStates[button + 7] = 1;
               }
               if (button == selection) {
                  buttonStates[button + 7] = 2;
                  // The pressed column comes from the held select key, so it appears in the same
                  // frame in which handleKey acts on that key.
                  if (keyAction == 8 && keyDown == 1) {
                     buttonStates[button + 7] = 3;
                  }
               }
               shownButtonStates[button + 7] = buttonStates[button + 7];
            }
            // While exiting, every bet button is drawn in column 0.
            if (exitRequested) {
               shownButtonStates[button + 7] = 0;
            }
            graphics.drawImage(buttonImages[button + 7][shownButtonStates[button + 7]], button * 18 + 1, 142, 0);
         }
      } else if (mode == 3 || mode == 5) {
         int button = -1;
         while (++button < 5) {
            if (shownButtonStates[button] != 3 || ++pressDelay >= 5) {
               if (shownButtonStates[button] == 3) {
                  // After button 4 has been pressed and shown, the highlight moves to button 1.
                  if (button == 4 && pressDelay == 5) {
                     selection = 1;
                  }
                  pressDelay = 0;
               }
               if (buttonStates[button] != 0) {
                  buttonStates[button] = 1;
               }
               if (button == selection) {
                  buttonStates[button] = 2;
                  if (keyAction == 8 && keyDown == 1) {
                     buttonStates[button] = 3;
                  }
               }
               // In the result all action buttons are drawn in column 0.
               if (mode == 5) {
                  buttonStates[button] = 0;
               }
               shownButtonStates[button] = buttonStates[button];
            }
            if (exitRequested) {
               shownButtonStates[button] = 0;
            }
            graphics.drawImage(buttonImages[button][shownButtonStates[button]], button * 18 + 1, 142, 0);
         }
      }
      // A held press on button 5 opens the shop, except in the shop itself.
      int button = 4;
      while (++button < 7) {
         if (shownButtonStates[button] != 3 || ++pressDelay >= 5) {
            if (shownButtonStates[button] == 3) {
               pressDelay = 0;
               if (button == 5 && mode != 6) {
                  setState(6);
               }
            }
            if (buttonStates[button] != 0) {
               buttonStates[button] = 1;
            }
            if (button == selection) {
               buttonStates[button] = 2;
               if (keyAction == 8 && keyDown == 1) {
                  buttonStates[button] = 3;
               }
            }
            if (mode == 5) {
               buttonStates[button] = 0;
            }
            // On exit both are drawn in column 0 except button 6 when selected, which shows
            // pressed.
            if (exitRequested) {
               buttonStates[button] = 0;
               if (selection == 6) {
                  buttonStates[selection] = 3;
               }
            }
            shownButtonStates[button] = buttonStates[button];
         }
         // Button 5 blinks (frames 2, 1, 0, 1) while a seat is locked; frames at 0 are counted,
         // and at 6 a 5 s pause holds frame 0. This block runs once per button, so the tick
         // advances twice per frame.
         if (hasLockedSlot) {
            blinkFrame = Math.abs((++blinkTick >> 1) % 4 - 2);
            if (blinkCount == 6) {
               blinkPauseStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - blinkPauseStart < 5000L) {
               blinkFrame = 0;
               blinkCount = 0;
            } else if (blinkFrame == 0 && blinkCount < 6) {
               blinkCount = blinkCount + 1;
            }
         }
         // Only while betting and unselected does button 5 show the blink.
         if (button == 5 && hasLockedSlot && shownButtonStates[button] == 1 && mode == 1) {
            paintBlink(graphics);
            continue;
         }
         graphics.drawImage(buttonImages[button][shownButtonStates[button]], button * 18 + 1, 142, 0);
      }
   }

   /**
    * Recomputes the enabled buttons from the hand, moves play on when the current hand cannot
    * continue, and keeps the bet icon in step with the stake; called at the start of every
    * handleKey.
    */
   private static void updateButtons() {
      int button = -1;
      while (++button < 11) {
         buttonStates[button] = 1;
      }
      // Split, insurance and double are offered only on the first two cards, outside the result
      // and never once insured; insurance also needs no split and a total other than 21.
      boolean twoCards = ExceptionHandler.counts[5] == 2 && state != 5;
      buttonStates[3] = splitAllowed && twoCards && !ExceptionHandler.splitActive && !ExceptionHandler.insured ? 1 : 0;
      buttonStates[4] = insuranceAllowed && twoCards && !ExceptionHandler.insured && !ExceptionHandler.splitActive
            && ExceptionHandler.totals[5] != 21 ? 1 : 0;
      buttonStates[2] = doubleAllowed && twoCards && !ExceptionHandler.insured ? 1 : 0;
      // The shop button is enabled only in state 1, and only if some seat 1–4 is locked or
      // unlocked.
      shopAvailable = false;
      hasLockedSlot = false;
      int slot = 0;
      while (++slot < 5) {
         if (slotStatus[slot] == 1) {
            hasLockedSlot = true;
         }
         if (slotStatus[slot] != 1 && !TitleScreen.unlocked[slot - 1]) {
            continue;
         }
         shopAvailable = true;
      }
      buttonStates[5] = shopAvailable && state == 1 ? 1 : 0;
      // Once a split hand holds more than one card and has settled, double is off and its
      // highlight moves to button 1.
      if (ExceptionHandler.splitActive && cardsSettled && ExceptionHandler.counts[5] > 1) {
         buttonStates[2] = 0;
         if (selection == 2) {
            selection = 1;
         }
      }
      // While the current hand is open (not doubled on two cards, under 21, not finished) button 1
      // stays enabled and the branch below is skipped.
      boolean doubledHand;
      if (!(doubledHand = ExceptionHandler.doubled
            && (ExceptionHandler.counts[6] == 2 && secondHand || ExceptionHandler.counts[5] == 2 && !secondHand))
            && ((ExceptionHandler.totals[5] < 21 || secondHand) && ExceptionHandler.totals[6] < 21 || buttonStates[1] == 0 || state == 1)
            && !ExceptionHandler.handFinished) {
         buttonStates[1] = 1;
      } else if (((ExceptionHandler.totals[5] >= 21 || ExceptionHandler.totals[6] >= 21 || doubledHand) && cardArrived
            || ExceptionHandler.handFinished) && state == 3 && ++autoStandDelay > 15 && cardsSettled) {
         // Otherwise, in state 3 after more than 15 frames of this condition with cards in place,
         // play moves on: to the split hand (state 3 again) if the first hand reached 21 or was
         // doubled on two cards, else to the result.
         int next;
         if (ExceptionHandler.totals[5] >= 21 && ExceptionHandler.splitActive && !secondHand
               || ExceptionHandler.doubled && ExceptionHandler.counts[5] == 2 && !secondHand) {
            secondHand = true;
            next = 3;
         } else {
            next = 5;
         }
         setState(next);
         autoStandDelay = 0;
         buttonStates[1] = 1;
         selection = 1;
      }
      if (ExceptionHandler.doubled) {
         buttonStates[1] = 0;
         selection = 0;
      }
      // Stake to icon: 10→0, 20→1, 30→2, 50→3, 45→4, 15→5, 75→6, 40→7, 60→8, 100→9; a bet of 20
      // split gives 40 and icon 7, a bet of 30 insured gives 30 + 15 = 45 and icon 4. Other totals
      // keep the old icon.
      int total;
      switch (total = ExceptionHandler.bets[5] + (ExceptionHandler.splitActive ? ExceptionHandler.bets[6] : 0)
            + (ExceptionHandler.insured ? ExceptionHandler.bets[5] >> 1 : 0)) {
         case 10:
            ExceptionHandler.betIcons[5] = 0;
            break;
         case 15:
            ExceptionHandler.betIcons[5] = 5;
            break;
         case 20:
            ExceptionHandler.betIcons[5] = 1;
            break;
         case 30:
            ExceptionHandler.betIcons[5] = 2;
            break;
         case 40:
            ExceptionHandler.betIcons[5] = 7;
            break;
         case 45:
            ExceptionHandler.betIcons[5] = 4;
            break;
         case 50:
            ExceptionHandler.betIcons[5] = 3;
            break;
         case 60:
            ExceptionHandler.betIcons[5] = 8;
            break;
         case 75:
            ExceptionHandler.betIcons[5] = 6;
            break;
         case 100:
            ExceptionHandler.betIcons[5] = 9;
            break;
         default:
            break;
      }
      // A stake change during play builds and starts the icon fade once; betTotal then records the
      // new stake.
      if (betTotal != total && state == 3) {
         buildBetIconFrames();
         betIconFrame = 0;
      }
      betTotal = total;
   }

   /**
    * Returns to the table from the menus: the resumed state is made current first so setState runs
    * its leave work, animations are finished, every flip is set to 8 so cards show their faces,
    * and betTotal is recomputed.
    */
   public static void startGame() {
      App.stopSound();
      MenuScreen2.leave();
      inGame = true;
      state = resumeState;
      setState(nextState = finishAnimations(resumeState));
      int step = -1;
      while (++step < 4) {
         flipSteps[step] = 8;
      }
      betTotal = ExceptionHandler.bets[5] + (ExceptionHandler.splitActive ? ExceptionHandler.bets[6] : 0)
            + (ExceptionHandler.insured ? ExceptionHandler.bets[5] >> 1 : 0);
   }

   /**
    * Drops the latched key, so handleKey sees nothing until the next press.
    */
   private static void clearKey() {
      keyDown = 0;
      keyAction = 0;
      pressedKey = 0;
   }

   /**
    * Handles the latched key once per frame in game (exit, cursor moves and the select action for
    * the current state) and then clears it; called from paintTable after updateButtons has
    * refreshed the enabled buttons.
    */
   private void handleKey() {
      updateButtons();
      // An exit requested last frame is carried out now: a pending split result is settled, the
      // highlight restored, the state to resume saved and the menu takes over.
      if (exitRequested) {
         exitRequested = false;
         if (ExceptionHandler.splitActive && state == 5 && !secondHand) {
            secondHand = true;
            ExceptionHandler.settle();
         }
         pressDelay = 0;
         if (selection == 6) {
            buttonStates[6] = 1;
            shownButtonStates[6] = 1;
            selection = state == 1 ? lastBetIndex : 1;
         }
         App.playSound(5);
         resumeState = state;
         App.saveProgress();
         releaseResources();
         MenuScreen2.refresh(true);
         clearKey();
         return;
      }
      if (keyDown == 0) {
         return;
      }
      // Select on button 6 or action 13 requests exit, except in the shop or when TitleScreen has
      // taken the key.
      if ((keyAction == 8 && selection == 6 || keyAction == 13) && state != 6 && !TitleScreen.keyConsumed) {
         exitRequested = true;
      }
      // Action 13 in the shop leaves it or, with a chip shown, starts TitleScreen's closing (state
      // 5, timer 20); pressed again during that, it skips the timer.
      if (keyAction == 13 && state == 6) {
         if (!shopOpen) {
            App.playSound(5);
            setState(1);
         } else {
            if (TitleScreen.state != 5 && TitleScreen.state != 2) {
               App.stopSound();
               TitleScreen.state = 5;
               TitleScreen.timer = 20;
            } else {
               TitleScreen.timer = 0;
            }
         }
      }
      navigation: {
         // With a chip shown, left and right step TitleScreen.selected to the next unlocked chip
         // of 4, trying up to 5 times; during TitleScreen states 2 and 5 such a key only skips the
         // timer.
         if (keyAction != 8 && keyAction != 13 && shopOpen) {
            if (TitleScreen.state == 2 || TitleScreen.state == 5) {
               TitleScreen.timer = 0;
               keyDown = 0;
               keyAction = 0;
               return;
            }
            int step = 0;
            switch (keyAction) {
               case 2:
                  step = 3;
                  break;
               case 5:
                  step = 1;
                  break;
               default:
                  break;
            }
            // Step 3 is one to the left modulo 4: from chip 1, (1 + 3) % 4 = 0.
            if (step != 0) {
               int next = TitleScreen.selected;
               int tries = 5;
               while (--tries >= 0) {
                  next = (next + step) % 4;
                  if (TitleScreen.unlocked[next]) {
                     break;
                  }
               }
               if (TitleScreen.selected != next && TitleScreen.unlocked[next]) {
                  TitleScreen.selected = next;
                  TitleScreen.timer = 1;
                  TitleScreen.state = 4;
               }
            }
         } else if (keyAction == 2) {
            // In the shop list left moves to the previous seat, wrapping from 1 to lockedCount and
            // skipping seats neither locked nor unlocked, at most lockedCount tries.
            if (state == 6) {
               if (!shopOpen && shopSlot != 0) {
                  priceBlink = 10;
                  int tries = 0;
                  do {
                     tries++;
                     if (tries >= lockedCount + 1) {
                        break;
                     }
                     shopSlot--;
                     if (shopSlot == 0) {
                        shopSlot = lockedCount;
                     }
                  } while (slotStatus[lockedSlots[shopSlot]] != 1 && !TitleScreen.unlocked[lockedSlots[shopSlot] - 1]);
               }
            } else {
               selection--;
               // In states 3 and 5 left skips disabled buttons, wrapping below 0 to 6.
               if (state == 3 || state == 5) {
                  // step back over disabled buttons, wrapping around
                  while (true) {
                     if (selection < 0) {
                        selection += 7;
                     }
                     if (buttonStates[selection] != 0) {
                        break navigation;
                     }
                     selection--;
                  }
               }
               // While betting, left skips button 4 and, without a shop, button 5.
               if (state == 1) {
                  if (selection == 5 && !shopAvailable) {
                     selection--;
                  }
                  if (selection == 4) {
                     selection--;
                  }
               }
            }
         } else if (keyAction == 5) {
            if (state == 6) {
               if (!shopOpen && shopSlot != 0) {
                  priceBlink = 10;
                  int tries = 0;
                  do {
                     tries++;
                     if (tries >= lockedCount + 1) {
                        break;
                     }
                     shopSlot++;
                     if (shopSlot > lockedCount) {
                        shopSlot = 1;
                     }
                  } while (slotStatus[lockedSlots[shopSlot]] != 1 && !TitleScreen.unlocked[lockedSlots[shopSlot] - 1]);
               }
            } else {
               selection++;
               if (state != 3 && state != 5) {
                  if (state == 1) {
                     if (selection == 4) {
                        selection++;
                     }
                     if (selection == 5 && !shopAvailable) {
                        selection++;
                     }
                  }
               } else {
                  // Right skips disabled buttons; indices past 6 reach the bet entries, which
                  // updateButtons enabled, and the wrap at the end brings selection back to 0–6.
                  while (buttonStates[selection] == 0) {
                     selection++;
                  }
               }
            }
         } else {
            // Down in the shop moves to the exit button; up from there returns to the last seat.
            if (keyAction == 6) {
               if (!shopOpen && state == 6) {
                  priceBlink = 10;
                  if (shopSlot > 0) {
                     shopSlot = 0;
                  }
               }
            } else if (keyAction == 1 && !shopOpen && state == 6 && shopSlot == 0) {
               shopSlot = lastShopSlot;
            }
         }
      }
      if (keyAction == 8) {
         // Select while betting, with no press still showing, sets the player's bet to 10, 20, 30
         // or 50 and remembers its icon; the deal itself starts in paintButtons once the press has
         // been shown.
         if (state == 1 && pressDelay == 0) {
            if (selection < 4) {
               switch (selection + 7) {
                  case 7:
                     ExceptionHandler.bets[5] = 10;
                     ExceptionHandler.betIcons[5] = 0;
                     break;
                  case 8:
                     ExceptionHandler.bets[5] = 20;
                     ExceptionHandler.betIcons[5] = 1;
                     break;
                  case 9:
                     ExceptionHandler.bets[5] = 30;
                     ExceptionHandler.betIcons[5] = 2;
                     break;
                  case 10:
                     ExceptionHandler.bets[5] = 50;
                     ExceptionHandler.betIcons[5] = 3;
                     break;
                  default:
                     break;
               }
               lastBetIndex = ExceptionHandler.betIcons[5];
               App.playSound(5);
            } else if (selection == 5) {
               App.playSound(5);
            }
         } else if (state == 3 && pressDelay == 0) {
            switch (selection) {
               case 0:
                  // Button 0: during a split with a card in flight or the dealer moving it only
                  // hurries the animation; on the first split hand it moves to the second;
                  // otherwise it goes to the result.
                  if ((dealerFrame > 0 && cardArrived || !cardArrived) && ExceptionHandler.splitActive) {
                     int index = -1;
                     while (++index < ExceptionHandler.counts[5]) {
                        dealDeltaX[5][index] = 0;
                        dealDeltaY[5][index] = 0;
                        flyProgress = 100;
                     }
                     if (!cardArrived) {
                        flyProgress = 100;
                     }
                     break;
                  }
                  if (ExceptionHandler.splitActive && ExceptionHandler.counts[6] <= 2 && !secondHand) {
                     buttonStates[1] = 1;
                     selection = 1;
                     secondHand = true;
                     break;
                  }
                  setState(5);
                  break;
               // Button 1 first hurries any flight; with the last card landed it deals another
               // card to the current hand while that hand is under 21 and settled, and marks a
               // card as coming.
               case 1: {
                  int index = -1;
                  while (++index < ExceptionHandler.counts[5]) {
                     dealDeltaX[5][index] = 0;
                     dealDeltaY[5][index] = 0;
                     flyProgress = 100;
                  }
                  if (cardArrived) {
                     if (buttonStates[1] != 3
                           && (secondHand && ExceptionHandler.totals[6] < 21 || !secondHand && ExceptionHandler.totals[5] < 21)
                           && cardsSettled) {
                        ExceptionHandler.dealCard(secondHand ? 6 : 5);
                     }
                     cardArrived = false;
                     break;
                  }
                  flyProgress = 100;
                  break;
               }
               case 2:
                  ExceptionHandler.doubleDown();
                  break;
               // Once pressed, split is not offered again until splitAllowed is set anew.
               case 3:
                  if (splitAllowed) {
                     ExceptionHandler.split();
                  }
                  splitAllowed = false;
                  break;
               case 4:
                  ExceptionHandler.insure();
                  insuranceAllowed = false;
                  break;
               case 5:
                  setState(6);
                  break;
               default:
                  break;
            }
            // Only buttons other than 1 play sound 5 here; button 1's flight plays sound 7 in
            // paintHands.
            if (selection != 1) {
               App.playSound(5);
            }
         } else if (state == 6) {
            // Select on the exit button leaves the shop for betting.
            if (shopSlot == 0) {
               App.playSound(5);
               setState(1);
            } else {
               // During TitleScreen's states 2 and 5, select only skips its timer.
               if (TitleScreen.state == 2 || TitleScreen.state == 5) {
                  TitleScreen.timer = 0;
                  clearKey();
                  return;
               }
               // With a chip already shown, select starts TitleScreen's closing.
               if (shopOpen) {
                  if (sparks != null) {
                     sparks = null;
                     sparks = new int[2][50];
                  }
                  App.stopSound();
                  TitleScreen.state = 5;
                  TitleScreen.timer = 20;
               } else if (slotStatus[lockedSlots[shopSlot]] == 1 && ExceptionHandler.amounts[5] >= LayoutTables.UNLOCK_PRICES[shopSlot - 1]) {
                  // Purchase: the price moves from the player's amount to the seat, the seat is
                  // unlocked, progress saved, the new amounts and the shop redrawn into the
                  // snapshot, and TitleScreen shows the chip.
                  if (!shopOpen) {
                     App.playSound(8);
                     ExceptionHandler.amounts[lockedSlots[shopSlot]] += LayoutTables.UNLOCK_PRICES[shopSlot - 1];
                     ExceptionHandler.amounts[5] -= LayoutTables.UNLOCK_PRICES[shopSlot - 1];
                     TitleScreen.unlocked[lockedSlots[shopSlot] - 1] = true;
                     slotStatus[lockedSlots[shopSlot]] = 0;
                     TitleScreen.selected = lockedSlots[shopSlot] - 1;
                     App.saveProgress();
                     int slot = 0;
                     while (++slot < 6) {
                        if (slotStatus[slot] != 2) {
                           paintAmount(shopGraphics, ExceptionHandler.amounts[slot], slot == 5 ? 7 : 6,
                                 LayoutTables.AMOUNT_POS[slot - 1][0], LayoutTables.AMOUNT_POS[slot - 1][1],
                                 slot == 5 ? 3 : ExceptionHandler.amounts[slot] > 0 ? 0 : 2);
                        }
                     }
                     paintShop(shopGraphics);
                     shopOpen = true;
                     try {
                        TitleScreen.load();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     TitleScreen.start();
                  }
               } else if (TitleScreen.unlocked[lockedSlots[shopSlot] - 1]) {
                  App.playSound(5);
                  TitleScreen.selected = lockedSlots[shopSlot] - 1;
                  paintShop(shopGraphics);
                  shopOpen = true;
                  try {
                     TitleScreen.load();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  TitleScreen.start();
               } else if (slotStatus[lockedSlots[shopSlot]] == 1 && ExceptionHandler.amounts[5] < LayoutTables.UNLOCK_PRICES[shopSlot - 1]) {
                  // Too little money only starts the price blink.
                  priceBlink = 0;
               }
            }
         }
      }
      // Keeps selection within the seven buttons 0–6.
      if (selection >= 7) {
         selection = selection - 7;
      } else if (selection < 0) {
         selection = selection + 7;
      }
      TitleScreen.keyConsumed = false;
      clearKey();
   }

   /**
    * Changes the in-game state: the old state's leave work runs only on a real change, the new
    * state's entry work always; state and nextState are assigned last, so entry code still sees
    * the old state.
    */
   private static void setState(int newState) {
      if (newState != state) {
         pressDelay = 0;
         clearKey();
         // Leaving the deal or the fade frees the bar fade frames.
         switch (state) {
            case 2:
               animCounter = 0;
               buttonFrames = null;
               ResourceLoader.trim();
               break;
            case 4:
               buttonFrames = null;
               ResourceLoader.trim();
               break;
            // Leaving the result finishes the round, syncs shown amounts and locks seats 1–4 left
            // under 10: status 1, or 2 if already unlocked; a seat still at status 0 and never
            // unlocked joins lockedSlots.
            case 5: {
               ExceptionHandler.finishRound();
               App.stopSound();
               int slot = 0;
               while (++slot < 6) {
                  shownAmounts[slot] = ExceptionHandler.amounts[slot];
                  amountDeltas[slot] = 0;
               }
               int chip = 0;
               while (++chip < 5) {
                  if (ExceptionHandler.amounts[chip] < 10) {
                     if (slotStatus[chip] == 0 && !TitleScreen.unlocked[chip - 1]) {
                        lockedSlots[++lockedCount] = chip;
                     }
                     slotStatus[chip] = 1;
                     if (TitleScreen.unlocked[chip - 1]) {
                        slotStatus[chip] = 2;
                     }
                  }
               }
               break;
            }
            // Leaving the shop frees its images and puts the highlight on button 5.
            case 6: {
               int slot = 0;
               while (++slot < 6) {
                  shownAmounts[slot] = ExceptionHandler.amounts[slot];
                  amountDeltas[slot] = 0;
               }
               cursorFrames = null;
               shopBackground = null;
               shopGraphics = null;
               selection = 5;
               shownButtonStates[5] = 2;
               buttonStates[5] = 2;
               break;
            }
            default:
               break;
         }
      }
      switch (newState) {
         // Entering the deal: cards of active hands 0–4 return to (36,10), delays are given in
         // deal order, flips reset, targets and buttons rebuilt, and the highlight goes to button
         // 1.
         case 2: {
            skipResult = false;
            ExceptionHandler.startRound();
            int hand = -1;
            while (++hand < 5) {
               int card = 2;
               while (--card >= 0) {
                  if (slotStatus[hand] != 0) {
                     continue;
                  }
                  dealPositions[hand][card][0] = 36;
                  dealPositions[hand][card][1] = 10;
               }
            }
            int[] order = {2, 1, 5, 4, 3, 0};
            // alternate the dealing order every round
            if (++roundCount % 2 != 0) {
               // Odd rounds deal both cards to each hand in turn, even rounds one card round the
               // table and then the second. With all hands active an odd round gives hand 2 delays
               // -10 and -20 and hand 1 -30 and -40; an even round gives hand 2 -10, hand 1 -20,
               // and second cards start at -70.
               int delay = 0;
               int slot = -1;
               while (++slot < order.length) {
                  int card = -1;
                  while (++card < 2) {
                     if (slotStatus[order[slot]] == 0) {
                        delay++;
                        dealProgress[order[slot]][card] = -10 * delay;
                     }
                  }
               }
            } else {
               int delay = 0;
               int card = -1;
               while (++card < 2) {
                  int slot = -1;
                  while (++slot < order.length) {
                     if (slotStatus[order[slot]] == 0) {
                        delay++;
                        dealProgress[order[slot]][card] = -10 * delay;
                     }
                  }
               }
            }
            flipSteps[3] = 0;
            flipSteps[2] = 0;
            flipSteps[1] = 0;
            flipSteps[0] = 0;
            dealerFlipSteps[1] = 0;
            dealerFlipSteps[0] = 0;
            cardSoundPlayed = false;
            initDealTargets();
            updateButtons();
            buildButtonFrames();
            ResourceLoader.trim();
            selection = 1;
            ExceptionHandler.dealInitial();
            break;
         }
         // Entering the fade back: the bar fades down from frame 3 with the last bet selected.
         case 4: {
            fadeStep = 3;
            int button = 6;
            while (++button < 11) {
               buttonStates[button] = 1;
            }
            buttonStates[lastBetIndex + 7] = 2;
            selection = lastBetIndex;
            buildButtonFrames();
            break;
         }
         // Entering the result restarts its timer on the first hand and settles.
         case 5:
            resultElapsed = 0L;
            resultSoundPlayed = false;
            resultStart = System.currentTimeMillis();
            secondHand = false;
            ExceptionHandler.settle();
            break;
         // Entering the shop: the cursor goes to the first seat in lockedSlots with status 1, or
         // the last one visited, and the table is painted into a new 128×160 snapshot used as the
         // shop background.
         case 6:
            if (hasLockedSlot) {
               int index = 0;
               do {
                  index++;
                  if (index >= lockedCount + 1) {
                     break;
                  }
                  shopSlot = index;
               } while (slotStatus[lockedSlots[shopSlot]] != 1);
            } else {
               shopSlot = lastShopSlot;
            }
            shopGraphics = (shopBackground = Image.createImage(128, 160)).getGraphics();
            // This paint runs while state still holds the old value, so the snapshot shows the
            // table as it was.
            instance.paintTable(shopGraphics);
            sparks = null;
            sparks = new int[2][50];
            cursorFrames = blendImages(buttonImages[11][1], buttonImages[11][2], 3);
            break;
         default:
            break;
      }
      state = newState;
      nextState = newState;
   }

   /**
    * Maps a saved state to one that can be shown on return: 4 and 6 restart betting, 5 replays the
    * fade back (the 5 check follows the 4 check, so it stays 4), an unfinished deal resumes as the
    * player's turn; every deal card is marked landed.
    */
   private static int finishAnimations(int resume) {
      completeAnimations();
      int hand = -1;
      while (++hand < 6) {
         int card = 2;
         while (--card >= 0) {
            dealProgress[hand][card] = 50;
         }
      }
      if (resume == 4) {
         resume = 1;
      }
      if (resume == 5) {
         resume = 4;
      }
      if (resume == 6) {
         resume = 1;
      }
      if (resume == 2 && !dealDone) {
         resume = 3;
      }
      return resume;
   }

   /**
    * Skips running animations: cards jump to their targets, the flight ends where it is, a result
    * past 500 ms is cut short, deal cards set to 30 land within two frames, and amount rolls end.
    */
   public static void completeAnimations() {
      if (!cardsSettled) {
         int index = -1;
         while (++index < ExceptionHandler.counts[5]) {
            cardPositions[5][index][0] = cardTargets[5][index][0];
            cardPositions[5][index][1] = cardTargets[5][index][1];
            cardOffsetX[5][index] = 0;
            cardOffsetY[5][index] = 0;
         }
         int splitIndex = -1;
         while (++splitIndex < ExceptionHandler.counts[6]) {
            cardPositions[6][splitIndex][0] = cardTargets[6][splitIndex][0];
            cardPositions[6][splitIndex][1] = cardTargets[6][splitIndex][1];
            cardOffsetX[6][splitIndex] = 0;
            cardOffsetY[6][splitIndex] = 0;
         }
         flyTarget[1] = flyPosition[1];
         flyTarget[0] = flyPosition[0];
         cardsSettled = true;
      }
      // A split result only sets skipResult, so paintResult still moves on to the second hand.
      if (state == 5 && resultElapsed > 500L) {
         App.stopSound();
         if (!ExceptionHandler.splitActive) {
            setState(4);
         } else {
            skipResult = true;
         }
      }
      int hand = -1;
      while (++hand < 6) {
         int card = 2;
         while (--card >= 0) {
            dealProgress[hand][card] = dealProgress[hand][card] < 30 ? 30 : 50;
         }
      }
      int index = -1;
      while (++index < ExceptionHandler.counts[5]) {
         dealDeltaX[5][index] = 0;
         dealDeltaY[5][index] = 0;
         flyProgress = 100;
      }
      int slot = 0;
      while (++slot < 6) {
         amountDeltas[slot] = 0;
         shownAmounts[slot] = ExceptionHandler.amounts[slot];
      }
   }

   /**
    * In game the key is latched for handleKey and, while something is animating, a press only
    * hurries it; outside the game it enters the press queue read by paint.
    */
   public final void keyPressed(int keyCode) {
      if (ignoreKeys > 0) {
         clearKey();
         return;
      }
      // The pound key (KEY_POUND, 35) quits at any time.
      if (keyCode == 35) {
         App.quit();
         return;
      }
      if (inGame) {
         keyDown = 1;
         pressedKey = keyCode;
         keyAction = getAction(pressedKey);
         switch (pressedKey) {
            // The star key opens TitleScreen from the table and remembers the state; '0' toggles
            // sound, and '7' and '9' map to GAME_C and GAME_D.
            case 42:
               if (!shopOpen) {
                  try {
                     savedState = nextState = state;
                     inGame = false;
                     TitleScreen.open(-1, 0);
                     App.playSound(0);
                     return;
                  } catch (Exception e) {
                  }
               }
               break;
            case 48:
               App.stopSound();
               // Both flags become true only if both were false; any other mix turns both off.
               App.soundEnabled = App.musicEnabled = !App.soundEnabled && !App.musicEnabled;
               break;
            case 55:
               keyAction = 11;
               break;
            case 57:
               keyAction = 12;
               break;
            default:
               break;
         }
         if (keyAction != 13) {
            // With 21 or more on an unsplit hand, any key other than action 13 ends the turn at
            // once.
            if (ExceptionHandler.totals[5] >= 21 && !ExceptionHandler.splitActive && state == 3) {
               completeAnimations();
               setState(5);
               return;
            }
            // Reads as: state 1 with a press still showing, or states 2, 4, 5, or state 3 with
            // cards moving or the hand finished; such keys only finish animations and are then
            // dropped.
            if (pressDelay != 0 && state == 1 || state == 2 || state == 4 || state == 5
                  || (!cardsSettled || !cardArrived || ExceptionHandler.handFinished) && state == 3) {
               autoStandDelay = 0;
               completeAnimations();
               clearKey();
               return;
            }
         }
      } else if (MenuScreen2.pages != null && MenuScreen.currentPage != MenuScreen2.pages[7]
            && MenuScreen.currentPage != MenuScreen2.pages[8]) {
         // Outside the game, and away from menu pages 7 and 8, the first key fills the pending
         // slot and the next waits in the queued slot.
         if (!pressPending) {
            pressPending = true;
            pressedKey = keyCode;
            return;
         }
         pressQueued = true;
         queuedPressKey = keyCode;
      }
   }

   /**
    * In game a release drops the latched key; outside the game releases use the same two-slot
    * queue as presses, except the pound key.
    */
   public final void keyReleased(int keyCode) {
      if (inGame) {
         clearKey();
         return;
      }
      if (keyCode == 35) {
         return;
      }
      if (!releasePending) {
         releasePending = true;
         pendingReleaseKey = keyCode;
         return;
      }
      releaseQueued = true;
      queuedReleaseKey = keyCode;
   }

   /**
    * Maps key codes to MIDP game actions: digits 2, 4, 6, 8, 5, 1, 3 give UP, LEFT, RIGHT, DOWN,
    * FIRE, GAME_A, GAME_B, and -6 is also FIRE; -7, -8 and -11 give 13, outside the Canvas
    * constants; #, *, 7 and 9 give 0; others use getGameAction, or 0 if that throws.
    */
   public static int getAction(int keyCode) {
      int action = 0;
      switch (keyCode) {
         case -11:
         case -8:
         case -7:
            action = 13;
            break;
         case -6:
         case 53:
            action = 8;
            break;
         case 35:
         case 42:
         case 55:
         case 57:
            action = 0;
            break;
         case 49:
            action = 9;
            break;
         case 50:
            action = 1;
            break;
         case 51:
            action = 10;
            break;
         case 52:
            action = 2;
            break;
         case 54:
            action = 5;
            break;
         case 56:
            action = 6;
            break;
         default:
            try {
               action = instance.getGameAction(keyCode);
               break;
            } catch (Exception e) {
               break;
            }
      }
      return action;
   }

   /**
    * Body for both the render thread and task threads.
    */
   public final void run() {
      // The task number is read before the notify, since startTask lets its caller go only
      // afterwards and backgroundTask may then change.
      int task = backgroundTask;
      synchronized (instance) {
         instance.notifyAll();
      }
      // A task thread runs one task and ends; a failure quits the app.
      if (task >= 0) {
         try {
            runTask(task);
            return;
         } catch (Throwable t) {
            App.quit();
            return;
         }
      }
      // Render loop: waits 40 ms while animating, otherwise until notified, then issues a repaint
      // unless nothing asked for a frame or the previous paint is still running.
      while (!stopped) {
         synchronized (renderThread) {
            try {
               if (!repaintRequested) {
                  if (animating) {
                     renderThread.wait(40L);
                  } else {
                     renderThread.wait();
                  }
               }
            } catch (Exception e) {
            }
         }
         // Seeing paintState 1 also records waitingForPaint, so that paint's finally block wakes
         // this thread.
         if (!animating && !repaintRequested || (waitingForPaint = paintState == 1)) {
            continue;
         }
         paintState = 0;
         instance.repaint(0, 0, 128, 160);
      }
   }

   /**
    * Asks for one frame even when not animating; the notify is sent only if the flag was not
    * already set.
    */
   private static void requestRepaint() {
      if (!repaintRequested) {
         synchronized (renderThread) {
            repaintRequested = true;
            renderThread.notify();
         }
      }
      Thread.yield();
   }

   /**
    * Starts a thread that runs the task through run and waits on instance until that thread has
    * read its task number; the lock is held while starting it, so the notify cannot come before
    * the wait.
    */
   public static Thread startTask(int task) {
      Thread thread = new Thread(instance);
      backgroundTask = task;
      synchronized (instance) {
         thread.start();
         try {
            instance.wait();
         } catch (Exception e) {
         }
      }
      return thread;
   }

   /**
    * Wakes the render thread so a change of animating takes effect at once rather than after the
    * current wait.
    */
   public static void setAnimating(boolean animate) {
      animating = animate;
      synchronized (renderThread) {
         renderThread.notify();
      }
   }

   /**
    * Reads the target image into an ARGB array with one spare row and two trailing ints, clears
    * its background, stores width and height in those last two ints and builds the fade frames.
    */
   private static Object[] blendImages(Image from, Image to, int steps) {
      int width;
      int height;
      int[] pixels;
      to.getRGB(pixels = new int[(width = to.getWidth()) * ((height = to.getHeight()) + 1) + 2], 0, width,
            0, 0, width, height);
      clearBackground(pixels);
      pixels[pixels.length - 2] = width;
      pixels[pixels.length - 1] = height;
      return blendFrames(from, pixels, steps);
   }

   // builds steps + 1 frames that fade and scale the image into the target pixels
   private static Object[] blendFrames(Image image, int[] target, int steps) {
      // Holds steps + 2 slots, filled from index steps down to 0, the last left empty; frame 0
      // matches the source and frame steps the target, with weights 0, 85, 170 and 256 for steps
      // 3.
      Object[] frames = new Object[steps + 2];
      int width;
      int height;
      int[] source;
      image.getRGB(source = new int[(width = image.getWidth()) * ((height = image.getHeight()) + 1)], 0, width, 0, 0,
            width, height);
      clearBackground(source);
      int targetHeight = target[target.length - 1];
      int targetWidth = target[target.length - 2];
      int step = steps;
      if (steps >= 0) {
         do {
            int frameWidth;
            int frameHeight;
            // Frame size moves linearly: from 18 to 24 px over 3 steps gives 18, 20, 22, 24.
            int[] frame = new int[(frameWidth = width + (targetWidth - width) * step / steps)
                  * ((frameHeight = height + (targetHeight - height) * step / steps) + 1) + 2];
            int row = -1;
            while (++row < frameHeight) {
               int column = -1;
               while (++column < frameWidth) {
                  // Both images are sampled nearest-neighbour at the frame's scale.
                  int sourcePixel = source[row * height / frameHeight * width + column * width / frameWidth];
                  int targetPixel = target[row * targetHeight / frameHeight * targetWidth + column * targetWidth / frameWidth];
                  int weight = (step << 8) / steps;
                  int sourceAlpha = sourcePixel >>> 24;
                  int targetAlpha = targetPixel >>> 24;
                  int sourceRed = sourcePixel >>> 16 & 0xff;
                  int targetRed = targetPixel >>> 16 & 0xff;
                  int sourceGreen = sourcePixel >>> 8 & 0xff;
                  int targetGreen = targetPixel >>> 8 & 0xff;
                  int sourceBlue = sourcePixel & 0xff;
                  // Each channel, alpha included, moves from source towards target by weight/256:
                  // source 0 and target 255 at weight 85 give 84, so cleared (0) pixels fade in
                  // and out as well.
                  frame[row * frameWidth + column] = sourceAlpha + ((targetAlpha - sourceAlpha) * weight >> 8) << 24
                        | sourceRed + ((targetRed - sourceRed) * weight >> 8) << 16
                        | sourceGreen + ((targetGreen - sourceGreen) * weight >> 8) << 8
                        | sourceBlue + (((targetPixel & 0xff) - sourceBlue) * weight >> 8);
               }
            }
            frame[frame.length - 2] = frameWidth;
            frame[frame.length - 1] = frameHeight;
            frames[step] = frame;
         } while (--step >= 0);
      }
      return frames;
   }

   /**
    * Makes transparent (0) every pixel equal to transparentColor or to the top-left pixel; the
    * scan runs backwards so pixels[0], the colour compared against, changes last.
    */
   private static void clearBackground(int[] pixels) {
      int index = pixels.length;
      while (--index >= 0) {
         if (pixels[index] != transparentColor && pixels[index] != pixels[0]) {
            continue;
         }
         pixels[index] = 0;
      }
   }

   /**
    * Draws a card at (x,y): face up as three slices plus rank and suit glyphs in opposite corners
    * cut from strip 74, face down as image 81.
    */
   private static void paintCard(Graphics graphics, int x, int y, boolean faceUp, int card) {
      // Card numbers are shifted first, 48–51 to 0–3 and the rest up by 4; rank is then n >> 2 and
      // suit n & 3, so card 10 becomes 14, rank 3, suit 2.
      if (card > 47) {
         card -= 48;
      } else {
         card += 4;
      }
      Image image;
      int drawX;
      int drawY;
      if (faceUp) {
         int suit;
         int redSuit;
         int part;
         // Suits 0 and 1 use slices 3–5 and RED_RANK_ROW, suits 2 and 3 slices 0–2 and
         // BLACK_RANK_ROW.
         graphics.drawImage(cardImages[part = (redSuit = ((suit = card & 3) & 2) == 0 ? 1 : 0) != 0 ? 3 : 0], x, y, 0);
         graphics.drawImage(cardImages[++part], x, y + 1, 0);
         graphics.drawImage(cardImages[++part], x, y + 21, 0);
         int suitWidth;
         // Top row: suit glyph ending at x + 14, rank glyph from x + 2, each clipped to its own
         // width.
         graphics.setClip(14 - (suitWidth = LayoutTables.SUIT_WIDTHS[suit]) + x, 2 + y, suitWidth, 6);
         graphics.drawImage(ResourceLoader.getImage(74), 14 - LayoutTables.SUIT_OFFSETS[suit] - suitWidth + x, 2 + y, 0);
         int rank;
         graphics.setClip(2 + x, 2 + y, LayoutTables.RANK_WIDTHS[rank = card >> 2], 6);
         graphics.drawImage(ResourceLoader.getImage(74),
               x + 2 - LayoutTables.RANK_OFFSETS[rank] - (redSuit != 0 ? LayoutTables.RED_RANK_ROW : LayoutTables.BLACK_RANK_ROW), 2 + y, 0);
         // The bottom row at y + 14 swaps sides, suit left and rank right, and takes glyphs 6 px
         // further down strip 74 (drawn at y + 8).
         graphics.setClip(2 + x, 14 + y, LayoutTables.SUIT_WIDTHS[suit], 6);
         graphics.drawImage(ResourceLoader.getImage(74), 2 + x - LayoutTables.SUIT_OFFSETS[suit], 8 + y, 0);
         int rankWidth;
         graphics.setClip(14 - (rankWidth = LayoutTables.RANK_WIDTHS[rank]) + x, 14 + y, rankWidth, 6);
         image = ResourceLoader.getImage(74);
         drawX = 14 - rankWidth - LayoutTables.RANK_OFFSETS[rank] + x - (redSuit != 0 ? LayoutTables.RED_RANK_ROW : LayoutTables.BLACK_RANK_ROW);
         drawY = 8 + y;
      } else {
         image = ResourceLoader.getImage(81);
         drawX = x;
         drawY = y;
      }
      graphics.drawImage(image, drawX, drawY, 0);
      // Leaves the clip at the full screen.
      graphics.setClip(0, 0, 128, 160);
   }

   /**
    * Decimal digit count: 0 gives 1, 10 gives 2, any negative value 1.
    */
   private static int digitCount(int value) {
      int digits = 1;
      while ((value /= 10) > 0) {
         digits++;
      }
      return digits;
   }

   /**
    * Draws value right-aligned at x with 4 px digits on a 5 px pitch from font variant color,
    * zero-padded to digits places; six-digit fields get a black backing, and a seven-digit field
    * drawn into the shop snapshot is first patched with the table background.
    */
   private static void paintAmount(Graphics graphics, int value, int digits, int x, int y, int color) {
      int position = 0;
      int digitX = x - 4;
      boolean negative;
      int remaining = (negative = value < 0) ? -value : value;
      int width = digits * 5 - 1;
      if (digits == 6) {
         graphics.setColor(0);
         graphics.fillRect(x - width, y - 5, width, 5);
      }
      if (digits == 7 && graphics == shopGraphics) {
         Image patch = Image.createImage(width, 5);
         patch.getGraphics().drawImage(ResourceLoader.getImage(1), -x + width, -y + 5, 0);
         graphics.drawImage(patch, x - width, y - 5, 0);
      }
      // Digits go right to left, each clipped to its 4 px cell; digit d sits 4d px into the font
      // strip, and 0 still draws one digit.
      for (; remaining > 0 || position == 0; position++) {
         int digit = remaining % 10;
         remaining /= 10;
         digitX = x - 5 * position - 4;
         graphics.setClip(x - width, y - 5, width, 5);
         graphics.clipRect(digitX, y - 5, 4, 5);
         graphics.drawImage(digitImages[color], digitX - digit * 4, y - 5, 0);
      }
      // A minus takes one padded place: -42 in 6 places reads -00042, the minus a 2×2 square
      // coloured by colour index (0 white, 2 16711680, 3 65535, else black).
      if (negative) {
         digits--;
      }
      // pad with leading zeros
      for (; position < digits; position++) {
         digitX = x - 5 * position - 4;
         graphics.setClip(digitX, y - 5, 4, 5);
         graphics.drawImage(digitImages[color], digitX, y - 5, 0);
      }
      if (negative) {
         graphics.setColor(color == 0 ? 16777215 : color == 2 ? 16711680 : color == 3 ? 65535 : 0);
         digitX -= 5;
         graphics.setClip(digitX, y - 5, 4, 5);
         graphics.fillRect(digitX + 1, y - 2 - 1, 2, 2);
      }
      resetClip(graphics);
   }

   /**
    * Same layout as paintAmount with 5 px digits on a 6 px pitch from strip 87, padded only to its
    * own digit count.
    */
   private static void paintNumber(Graphics graphics, int value, int x, int y) {
      int digits = digitCount(value);
      int position = 0;
      int width = digits * 6 - 1;
      for (; value > 0 || position == 0; position++) {
         int digit = value % 10;
         value /= 10;
         int digitX = x - 6 * position - 5;
         graphics.setClip(x - width, y - 6, width, 6);
         graphics.clipRect(digitX, y - 6, 5, 6);
         graphics.drawImage(ResourceLoader.getImage(87), digitX - digit * 5, y - 6, 0);
      }
      for (; position < digits; position++) {
         int digitX = x - 6 * position - 5;
         graphics.setClip(digitX, y - 6, 5, 6);
         graphics.drawImage(ResourceLoader.getImage(87), digitX, y - 6, 0);
      }
      resetClip(graphics);
   }

   /**
    * Draws a shop price like paintNumber; after a failed purchase the digits blink.
    */
   private static void paintPrice(Graphics graphics, int value, int x, int y, boolean affordable) {
      // After priceBlink is reset to 0, calls at 0–7 tint towards 16711680 at strengths 0, 64,
      // 128, 192, 256, 192, 128, 64; from 8 on the plain font is used. The tint works on a copy,
      // so the shared font bytes stay as loaded.
      int fade = Math.abs(priceBlink % 8 - 4);
      int digits = digitCount(value);
      int position = 0;
      Image font;
      if (!affordable && ++priceBlink < 9) {
         byte[] data = new byte[ResourceLoader.getData(87).length];
         System.arraycopy(ResourceLoader.getData(87), 0, data, 0, data.length);
         tintPalette(data, 16711680, 256 - fade * 64);
         font = Image.createImage(data, 0, data.length);
      } else {
         font = ResourceLoader.getImage(87);
      }
      int width = digits * 6 - 1;
      for (; value > 0 || position == 0; position++) {
         int digit = value % 10;
         value /= 10;
         int digitX = x - 6 * position - 5;
         graphics.setClip(x - width, y - 6, width, 6);
         graphics.clipRect(digitX, y - 6, 5, 6);
         graphics.drawImage(font, digitX - digit * 5, y - 6, 0);
      }
      for (; position < digits; position++) {
         int digitX = x - 6 * position - 5;
         graphics.setClip(digitX, y - 6, 5, 6);
         graphics.drawImage(font, digitX, y - 6, 0);
      }
      resetClip(graphics);
   }

   // particles are stored from the end of each array as life, dx, dy, x, y
   private static void paintSparks(Graphics graphics, int x, int y, int bounce) {
      // Two mirrored emitters sit offset from (x,y) by byte table 14 times 12/127 in x and 15/127
      // in y, read 64 entries apart; each frame at most one dead particle per side respawns at its
      // emitter with life 10 and random speeds.
      sparkTick++;
      int side = -1;
      while (++side < 2) {
         int[] particles = sparks[side];
         int sparkX = x + (side == 1 ? -1 : 1) * 12 * ResourceLoader.getData(14)[sparkTick % 128 * 6 & 0xff] / 127;
         int sparkY = y + (side == 1 ? -1 : 1) * 15 * ResourceLoader.getData(14)[sparkTick % 128 * 6 + 64 & 0xff] / 127;
         // The emitter switches between two 4×5 regions of image 156 every 4 ticks.
         graphics.drawRegion(ResourceLoader.getImage(156), (sparkTick & 4) == 0 ? 12 : 8, 0, 4, 5, 0, sparkX, sparkY, 0);
         int index = particles.length - 1;
         boolean spawned = false;
         while (index > 0) {
            int life;
            if ((life = particles[index]) == 0) {
               // The spawned flag allows one rebirth per side per frame; other dead slots are
               // skipped.
               if (spawned) {
                  index -= 5;
                  continue;
               }
               spawned = true;
               particles[index--] = 10;
               particles[index--] = ExceptionHandler.random() % 18 - 9;
               particles[index--] = ExceptionHandler.random() % 18 - 9;
               particles[index--] = sparkX;
               particles[index--] = sparkY;
               continue;
            }
            life--;
            particles[index] = life;
            int dx = particles[index - 1];
            int dy = particles[index - 2];
            int particleX = particles[index - 3] + dx * (10 - life) / 10;
            // Stored y sinks by (10 - life)/5 each frame, 0 px early, 1 px from life 5 and 2 px at
            // life 0, and the drawn point moves by speed × (10 - life)/10.
            int particleY = (particles[index - 4] += (10 - life) / 5) + dy * (10 - life) / 10;
            index -= 5;
            // Image region 4 for life 5–9 and 0 for life 0–4.
            graphics.drawRegion(ResourceLoader.getImage(156), 4 * (2 * life / 10), 0, 4, 5, 0, particleX, particleY, 0);
         }
      }
   }

   /**
    * Full-screen clip, 128×160.
    */
   private static void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
   }

   // blends the PLTE palette of PNG data towards a colour and rewrites the chunk CRC
   private static void tintPalette(byte[] png, int color, int amount) {
      byte[] chunkName = {80, 76, 84, 69};
      int position = 0;
      int matched = 0;
      int length = png.length;
      int[] rgb = new int[3];
      int channel = 3;
      while (--channel >= 0) {
         // Splits color into red, green and blue bytes, the order of palette entries.
         rgb[channel] = color >> (2 - channel << 3) & 0xff;
      }
      // Finds the chunk by its four-byte name; position ends just past the name, or at the end
      // when the name is absent, and then nothing is changed.
      while (position < length) {
         if (png[position++] == chunkName[matched]) {
            matched++;
         } else {
            matched = 0;
         }
         if (matched >= 4) {
            break;
         }
      }
      if (position < length) {
         // Data length from the two low bytes of the big-endian length before the name.
         int remaining = (png[position - 5] & 0xff) + ((png[position - 6] & 0xff) << 8);
         int index = position - 1;
         int crcStart = position - 4;
         int component = 0;
         while (remaining-- > 0) {
            index++;
            int value;
            int target;
            // Each byte moves towards its component by amount/256: 200 towards 0 at 140 gives 90,
            // 40 towards 255 at 256 gives 255.
            if ((value = png[index] & 0xff) < (target = rgb[component++ % 3])) {
               png[index] = (byte) (value + ((target - value) * amount >> 8));
               continue;
            }
            png[index] = (byte) (target + ((value - target) * (256 - amount) >> 8));
         }
         index++;
         // The CRC covers chunk name and data, as PNG requires, and is written big-endian into the
         // four bytes after the data.
         int crc = (int) (crc32(png, crcStart, index - crcStart) & ~0L);
         png[index] = (byte) (crc >> 24 & 0xff);
         index++;
         png[index] = (byte) (crc >> 16 & 0xff);
         index++;
         png[index] = (byte) (crc >> 8 & 0xff);
         index++;
         png[index] = (byte) (crc & 0xff);
      }
   }

   /**
    * Standard CRC-32: start at all ones, one table lookup per byte, final XOR; the 0xff mask keeps
    * sign-extended bytes out of the index.
    */
   private static long crc32(byte[] data, int offset, int length) {
      long crc = 4294967295L;
      for (int i = offset; i < offset + length; i++) {
         crc = crcTable[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
      }
      return crc ^ 0xffffffffL;
   }

   /**
    * Runs in paint before input: leaves the old screen, trims resources and enters nextState,
    * looping in case an enter call changes nextState again; key queues are emptied and the next
    * three paints drop presses.
    */
   private static void applyStateChange() throws Exception {
      while (state != nextState) {
         switch (state) {
            case -3:
               TitleScreen.leave();
               break;
            case -2:
               MenuScreen2.leave();
               break;
            default:
               break;
         }
         ResourceLoader.trim();
         switch (state = nextState) {
            case -3:
               TitleScreen.enter();
               break;
            case -2:
               MenuScreen2.enter();
               break;
            case -1:
               if (MenuScreen2.progress == -1) {
                  MenuScreen2.start();
               }
               break;
            default:
               break;
         }
         releasePending = false;
         releaseQueued = false;
         pressPending = false;
         pressQueued = false;
         ignoreKeys = 3;
      }
   }

   /**
    * Task 0 loads the menu in the background; other numbers do nothing.
    */
   private static void runTask(int task) throws Exception {
      switch (task) {
         case 0:
            MenuScreen2.loadInBackground();
            break;
         default:
            break;
      }
   }

   /**
    * In game it draws the table plus the state's layer, and any exception ends the app; outside it
    * draws the title, menu or splash (progress 0–34 draws it, 35 finishes it).
    */
   private void paintScreen(Graphics graphics) throws Throwable {
      if (inGame) {
         if (state < 1) {
            return;
         }
         try {
            paintTable(graphics);
            switch (state) {
               case 2:
                  paintDeal(graphics);
                  paintButtonFade(graphics, fadeStep = fadeStep >= 3 ? 3 : fadeStep + 1);
                  break;
               case 4:
                  paintButtonFade(graphics, --fadeStep);
                  break;
               case 5:
                  paintResult(graphics);
                  break;
               case 6:
                  paintShop(graphics);
                  break;
               default:
                  break;
            }
         } catch (Exception e) {
            e.printStackTrace();
            App.quit();
         }
      } else {
         switch (state) {
            case -3:
               TitleScreen.paint(graphics);
               break;
            case -2:
               exitRequested = false;
               MenuScreen.paint(graphics);
               break;
            case -1:
               if (MenuScreen2.progress >= 0 && MenuScreen2.progress <= 34) {
                  MenuScreen2.paintSplash(graphics);
                  break;
               }
               if (MenuScreen2.progress == 35) {
                  MenuScreen2.finishSplash();
               }
               break;
            default:
               break;
         }
      }
      // The overlay goes on a settled menu screen with no transition running, or on the shop's
      // chip view.
      if (state == nextState && MenuScreen.transitionStep < 0 && !inGame || inGame && shopOpen) {
         MenuScreen2.paintOverlay(graphics);
      }
   }

   /**
    * '0' toggles sound only when App.soundKeyEnabled, pound quits, other keys go to TitleScreen or
    * MenuScreen by state, and the splash ignores keys.
    */
   private static void handleMenuKey(int keyCode, int action) throws Exception {
      if (App.soundKeyEnabled && keyCode == 48) {
         App.stopSound();
         App.soundEnabled = App.musicEnabled = !App.soundEnabled && !App.musicEnabled;
         return;
      }
      if (keyCode == 35) {
         App.quit();
         return;
      }
      switch (state) {
         case -3:
            TitleScreen.handleAction(action);
            break;
         case -2:
            MenuScreen.handleAction(action);
            return;
         case -1:
            return;
         default:
            break;
      }
   }
}
