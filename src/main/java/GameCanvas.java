/*
 * Drives a blackjack-style card table on a 128×128 MIDP Canvas. A background thread runs a repaint
 * loop, and each paint applies any pending screen change, routes queued keys and then draws the
 * current screen. The int state picks the screen. Negative values hand drawing and keys to
 * RippleScreen, Screens and PrizeScreen, while values 1 to 6 run the table: betting (1), the
 * opening deal (2), player turns (3), the fade back to betting (4), results (5) and the shop (6),
 * with setScreen doing each screen's leave and enter work. Nearly all state sits in static fields
 * shared by paint, the key callbacks and the worker thread. Morph animations are prebuilt as int[]
 * pixel frames, and PNG palettes are retinted in memory before decoding.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single instance, stored in instance by the constructor; static helpers reach the canvas
 * through it for repaint and getGameAction.
 */
public final class GameCanvas extends Canvas implements Layout, Runnable, BuiltImages {
    public static boolean quit;
    public static int startIndex;
    public static Thread thread;
    /**
     * Handshake between run and paint: run sets 0 just before asking for a repaint, paint sets 1
     * while drawing and 2 when done. Paint ignores any call that finds a value other than 0, so it
     * draws only the frames the loop scheduled.
     */
    public static volatile int paintState;
    /**
     * Set by run when it wanted a frame while paint still held paintState 1; paint then notifies
     * the loop as it finishes.
     */
    public static boolean paintWaiting;
    /**
     * Set by wakeUp to get one frame while the timer is off; paint clears it in its finally block.
     */
    public static boolean repaintRequested;
    /**
     * When true, the loop asks for a frame about every 50 ms; when false, it sleeps until wakeUp
     * or setUseTimer notifies it.
     */
    public static boolean useTimer;
    /**
     * pendingKey with keyPending is a second slot behind lastKey with pressPending, used while no
     * game is active, so a press that arrives before paint has routed the previous one is kept.
     */
    public static int pendingKey;
    /**
     * queuedKeyRelease with releaseQueued, and queuedKeyCode with releasePending, form the same
     * two-slot queue for key releases.
     */
    public static int queuedKeyRelease;
    public static int queuedKeyCode;
    public static boolean keyPending;
    public static boolean releasePending;
    public static boolean pressPending;
    public static boolean releaseQueued;
    public static GameCanvas instance;
    /**
     * True while the table is shown. keyPressed then writes keyDown and keyAction for
     * handleMenuInput; when false, keys go through the press queue to routeKey.
     */
    public static boolean gameActive;
    /**
     * Screen that paint should switch to; applyStateChange moves state to it at the start of each
     * paint.
     */
    public static int nextState;
    /**
     * Sets the length of the dealer's ping-pong cycle in drawHands: with 8 the frame runs
     * 4,3,2,1,0,1,2,3,4 over nine steps.
     */
    public static int speedFactor = 8;
    /**
     * Rows 0 to 6 are the bottom-bar buttons by position, rows 7 to 10 the four bet buttons and
     * row 11 the shop's back cursor. The column is the look, with 0 disabled, 1 normal, 2
     * highlighted and 3 pressed, as in menuStates.
     */
    public static Image[][] buttonImages;
    /**
     * Each entry is either an Image or an int[] of pixels with width and height in its last two
     * slots, which is what buildFrames produces; the draw helpers test which one it is.
     */
    public static Object[] blinkFrames;
    public static Object[] betIconFrames;
    public static Object[] cursorFrames;
    public static Object[][] portraitFrames = new Object[4][];
    public static Object[][] buttonFrames;
    /**
     * The digit strip decoded four times: first as stored, then retinted toward 16776960, 16711680
     * and 65535. drawNumber's color argument is the index.
     */
    public static Image[] digitImages = new Image[4];
    /**
     * Entries 0 to 3 are the four seat portraits, and entries 4 to 7 are the same portraits with
     * darkened palettes.
     */
    public static Image[] portraitImages = new Image[8];
    /**
     * Look wanted for each button 0 to 10 this frame. lastStates holds the look last drawn, which
     * stays at 3 for five frames after a press while idleCounter counts them.
     */
    public static int[] menuStates = new int[11];
    public static int[] lastStates = new int[11];
    /**
     * Set only by setScreen and applyStateChange. setScreen compares the new screen against it to
     * run leave steps, so it must still hold the old screen while those steps run.
     */
    public static int state;
    public static boolean hidden;
    /**
     * Time of the last hideNotify; showNotify adds the hidden span to pausedTime.
     */
    public long hideTime;
    public static int frameCounter;
    public static Graphics bufferGraphics;
    /**
     * Picture of the table made when the shop opens. drawShop copies it as its backdrop, and
     * leaving the shop drops it.
     */
    public static Image buffer;
    /**
     * Shop slot to return to when UP leaves the back cursor, or when the shop opens with no seat
     * for sale.
     */
    public static int lastSelection = 1;
    public static int tick;
    public static int pendingSound;
    public static boolean messageShown;
    public static long elapsedTime;
    /**
     * Frame index for drawButtonFade: it counts up to 3 while dealing and down to 0 on the way
     * back to betting.
     */
    public static int subState = 0;
    /**
     * Per table row (0 dealer, 1 to 4 other seats, 5 the player): 0 means in play, 1 out of chips
     * and for sale in the shop, 2 out of chips again after being bought. Rows with 2 are not
     * drawn.
     */
    public static int[] playerStatus = new int[7];
    /**
     * A 1-based list of seats that have run out of chips, appended on leaving results. lockedCount
     * is its length, and shop slot i shows seat lockedSlots[i].
     */
    public static int[] lockedSlots = new int[7];
    public static int lockedCount = 0;
    public static int animCounter;
    public int dealerFrame;
    public static boolean dealerAtRest;
    /**
     * For each row and card, how far an opening card has travelled from (36,10), out of 50.
     * setScreen(2) sets negative values as start delays, so the cards leave one after another.
     */
    public static int[][] dealProgress = new int[7][12];
    public static boolean dealDone = true;
    /**
     * Distance from the deal origin (36,10) to each opening card's target, fixed once per card in
     * drawDealtCard.
     */
    public static int[][] barOffsetX = new int[7][12];
    public static int[][] barOffsetY = new int[7][12];
    /**
     * One dealer cycle given as sprite rows. drawDeal treats indices 0 to 4 as dealerPhase 1 and
     * the return half (5 to 7) as phase 0.
     */
    public static int[] dealerFrames = new int[]{0, 1, 2, 3, 4, 3, 2, 1};
    public static boolean soundPlayed;
    /**
     * Flip progress for the player's two opening cards (0 and 1), the newest card of hand 5 (2)
     * and of hand 6 (3). It rises by 2 per frame, and any value of 7 or more means the card is
     * face up.
     */
    public static int[] flipSteps = new int[4];
    public static int[] dealerFlipSteps = new int[2];
    /**
     * Layout slot of each card in hands 5 and 6. cardPositions is where the card was last drawn,
     * always the target minus the offset in cardOffsetX/Y, and a non-zero offset makes the card
     * slide toward its slot.
     */
    public static int[][][] cardTargets = new int[7][12][2];
    public static int[][][] cardPositions = new int[7][12][2];
    public static int[][] cardOffsetX = new int[7][12];
    public static int[][] cardOffsetY = new int[7][12];
    /**
     * Target and current spot of each row's two opening cards during the deal; drawItems also
     * fills dealTargets for the seat markers.
     */
    public static int[][][] dealTargets = new int[7][12][2];
    public static int[][][] dealPositions = new int[7][12][2];
    /**
     * True once no card in hands 5 and 6 has a slide offset left. drawHands recomputes it only
     * while a split is active, and completeAnimations forces it.
     */
    public static boolean cardsSettled = true;
    /**
     * False while a newly dealt card is still flying in; the hand layouts count one card fewer
     * until it lands.
     */
    public static boolean cardArrived = true;
    /**
     * The flying card travels from (36,10) toward flyTarget. flyDeltaX/Y hold the whole distance,
     * and flyProgress runs from 0 to 100. A target equal to the position, both at (36,10), means
     * nothing is in flight.
     */
    public static int[] flyTarget = new int[2];
    public static int[] flyPosition = new int[2];
    public static int flyDeltaX;
    public static int flyDeltaY;
    public static int flyProgress;
    public int dealerPhase;
    /**
     * Chip counters as shown. deltas holds how far each counter still has to count, and directions
     * whether it counts up.
     */
    public static int[] lastValues = new int[7];
    public static int[] deltas = new int[7];
    public boolean[] directions = new boolean[7];
    public static int animStep;
    public static int waitFrames;
    /**
     * Pose from 0 to 2, shared by the portraits of seats for sale and the shop button blink, and
     * computed in drawButtons. lookStart and waitFrames make it rest at 0 for five seconds once
     * pose 0 has been counted six times.
     */
    public static int lookFrame;
    public static long lookStart;
    public static int idleCounter = 0;
    /**
     * Per-round permissions. updateMenuStates enables buttons 3, 4 and 2 from them, and using
     * split or insurance clears its flag.
     */
    public static boolean splitAllowed;
    public static boolean insuranceAllowed;
    public static boolean doubleAllowed;
    /**
     * shopAvailable is true when any seat is for sale or already bought; hasLockedSlot only when
     * one is for sale.
     */
    public static boolean shopAvailable;
    public static boolean hasLockedSlot;
    /**
     * Total stake as last seen by updateMenuStates; a change during player turns starts the bet
     * icon morph.
     */
    public static int betTotal;
    /**
     * -1 when idle; otherwise the next morph frame to draw. drawBetIconFrame draws nothing past 3.
     */
    public static int betIconFrame = -1;
    /**
     * Highlighted bottom-bar button, from 0 to 6. While betting, 0 to 3 stand for the bet buttons
     * in rows 7 to 10.
     */
    public static int selected;
    /**
     * 0 is the back cursor; 1 to lockedCount is an entry of lockedSlots.
     */
    public static int shopSlot;
    /**
     * True while hand 6 of a split is played or settled; it decides which hand the totals, results
     * and deals refer to.
     */
    public static boolean secondHand;
    /**
     * True while PrizeScreen shows a seat's picture inside the shop; most table drawing and shop
     * moves are then skipped.
     */
    public static boolean pictureOpen;
    public static int waitCounter;
    /**
     * Set when exit is chosen. The next handleMenuInput saves and leaves the table, and meanwhile
     * the buttons are drawn in their disabled look.
     */
    public static boolean exitRequested;
    public static int lastBetIndex;
    /**
     * Screen saved on exit; resumeGame restores it through mapState.
     */
    public static int savedState;
    public static int prevState;
    /**
     * Its parity picks the deal order in setScreen(2) and drawDeal.
     */
    public static int roundCount;
    /**
     * Start time of the results timer. elapsedTime is now minus this, and hidden time is added to
     * it so it does not count.
     */
    public static long pausedTime;
    /**
     * Order in which rows are dealt: seats 2 and 1, the player (5), seats 4 and 3, then the dealer
     * (0).
     */
    public static int[] menuOrder = new int[]{2, 1, 5, 4, 3, 0};
    public static boolean pendingReset;
    public static int lastKey;
    /**
     * keyDown is 1 after a press until handleMenuInput or setScreen clears it. keyAction is the
     * press mapped by mapKey, or 11 and 12 set directly for keys 55 and 57.
     */
    public static int keyDown;
    public static int keyAction;
    /**
     * Number of paints during which presses are dropped; applyStateChange sets it to 3 on every
     * screen change.
     */
    public static int inputCooldown;
    /**
     * Display color of the bet icon backdrop, with full alpha; clearKey zeroes pixels of this
     * value. It stays 0 until buildBetIconFrames first runs.
     */
    public static int transparentColor;
    public static final Image[] cardImages = new Image[6];
    /**
     * Frames since an unaffordable buy was tried. drawPrice tints the price while its increment
     * stays below 9, and navigating sets it to 10 to stop that.
     */
    public static int shakeTimer = 10;
    public static int sparkTick;
    /**
     * Two arrays of ten five-slot particles, one per spark emitter in drawSparks; replacing them
     * with new zeroed arrays clears every spark.
     */
    public static int[][] fxBuffer = new int[2][50];
    public static long[] crcTable;

    static {
        // CRC-32 lookup table, used to re-sign recolored PNG palettes
        crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                // Each of the eight steps shifts right and XORs in the reflected CRC-32 polynomial
                // when the bit shifted out was 1; the long type keeps the 32-bit value unsigned.
                c = (c & 1L) != 0L ? 0xedb88320L ^ c >> 1 : c >> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * Sets startIndex to -1 before starting the thread, so that thread runs the repaint loop
     * rather than an init action, then makes this canvas the current display.
     */
    public GameCanvas(boolean timer) {
        instance = this;
        this.setFullScreenMode(true);
        state = 0;
        useTimer = timer;
        startIndex = -1;
        thread = new Thread(this);
        thread.start();
        App.display.setCurrent(this);
    }

    /**
     * Called between loading steps. It bumps App.loadProgress and, when RippleScreen.menus[7] is
     * the current screen, wakes the repaint loop so that screen can redraw while loading goes on
     * in the calling thread.
     */
    public static void pump() {
        App.loadProgress++;
        if (RippleScreen.menus != null && Screens.current == RippleScreen.menus[7]) {
            wakeUp();
        }
    }

    /**
     * Sets a resource status and clears the resource cache; a failing clear is swallowed, so
     * leaving the table always carries on.
     */
    public static void unload() {
        Resources.setStatus(4456516, 2);

        try {
            Resources.clearCache();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads and prepares every table image in a fixed order, with pump between steps. A failure in
     * the portrait block is printed and loading goes on, while any later failure is thrown to the
     * caller.
     */
    public static void loadImages() throws Exception {
        pump();
        Resources.setState(4456516, 1);
        Resources.setState(327818, 2);
        Resources.clearCache();
        pump();
        int index = -1;

        try {
            while (++index < 4) {
                // Loads portrait index and a darkened copy: the raw PNG bytes are retinted toward
                // black at strength 140 before decoding, and the two become a four-frame morph for
                // drawPortrait.
                portraitImages[index] = Resources.loadImage(196684 + index);
                byte[] data;
                tint(data = Resources.loadBytes(196684 + index), -16777216, 140);
                portraitImages[index + 4] = Image.createImage(data, 0, data.length);
                portraitFrames[index] = buildFrames(portraitImages[index], portraitImages[index + 4], 3);
                pump();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int k = 6;

        // Card parts load from id 74 down to 69, with System.gc() after each one.
        while (--k >= 0) {
            cardImages[k] = Resources.loadImage(69 + k);
            System.gc();
        }

        // tint rewrites the same array each time, but at strength 256 every palette entry becomes
        // exactly the target color, so each copy depends only on its own tint.
        byte[] digits = Resources.loadBytes(80);
        digitImages[0] = Image.createImage(digits, 0, digits.length);
        tint(digits, 16776960, 256);
        digitImages[1] = Image.createImage(digits, 0, digits.length);
        tint(digits, 16711680, 256);
        digitImages[2] = Image.createImage(digits, 0, digits.length);
        tint(digits, 65535, 256);
        digitImages[3] = Image.createImage(digits, 0, digits.length);
        pump();
        // Twelve rows of four looks: rows 0 to 6 come from ids 89 to 116, and rows 7 to 11 from
        // 117 to 136.
        buttonImages = new Image[12][4];
        int imageIndex = -1;
        int row = -1;

        while (++row < 7) {
            int col = -1;

            while (++col < 4) {
                buttonImages[row][col] = Resources.loadImage(89 + ++imageIndex);
            }

            pump();
        }

        int imageIndex2 = -1;
        int row2 = 6;

        while (++row2 < 12) {
            int col = -1;

            while (++col < 4) {
                buttonImages[row2][col] = Resources.loadImage(117 + ++imageIndex2);
            }
        }

        pump();
        // Morph from the shop button's normal look to image 136, played by drawShopButton.
        blinkFrames = buildFrames(buttonImages[5][1], Resources.loadImage(136), 3);
        App.initPlayers();
        pump();
        System.gc();
    }

    /**
     * Builds the five morphs that drawButtonFade plays. For positions 0 to 3, each runs from the
     * bet button at that spot to the action button, each in its current look.
     */
    private static void buildButtonFrames() {
        buttonFrames = new Object[5][];
        int i = -1;

        while (++i < 4) {
            // The index expression also sets menuStates[1] to 2, so action button 1 fades in
            // already highlighted, matching the selected = 1 that setScreen(2) sets just after.
            buttonFrames[i] = buildFrames(buttonImages[i + 7][menuStates[i + 7]], buttonImages[i][menuStates[i] = (i == 1) ? 2 : menuStates[i]], 3);
        }

        // Position 4 has no bet button, so its first frame is the 18×18 piece of image 1 that lies
        // under that button at (73,110), and it fades into action button 4.
        Image image = Image.createImage(18, 18);
        Graphics graphics = image.getGraphics();
        graphics.drawImage(Resources.loadImage(1), -73, -110, 0);
        buttonFrames[4] = buildFrames(image, buttonImages[4][menuStates[4]], 3);
        Resources.release();
    }

    /**
     * Builds the four-frame morph drawn over the player's bet icon at Layout.iconPos[4]. Both
     * 19×19 cells are cut from strip 83 over a solid backdrop: the first offset by the previous
     * betTotal, the second by the new GameState.betIcons[5].
     */
    private static void buildBetIconFrames() {
        Image iconBase = Image.createImage(19, 19);
        Graphics gBase = iconBase.getGraphics();
        gBase.setColor(-524040);
        gBase.fillRect(0, 0, 19, 19);
        gBase.drawImage(Resources.loadImage(83), -betTotal * 19, 0, 0);
        Image iconSel = Image.createImage(19, 19);
        Graphics gSel = iconSel.getGraphics();
        gSel.setColor(-524040);
        gSel.fillRect(0, 0, 19, 19);
        gSel.drawImage(Resources.loadImage(83), -GameState.betIcons[5] * 19, 0, 0);
        // setColor keeps the low 24 bits of -524040, which equal 16253176. Asking for the display
        // color of that value therefore gives how the backdrop pixels really render, and clearKey
        // then blanks them.
        transparentColor = gBase.getDisplayColor(16253176) | -16777216;
        betIconFrames = buildFrames(iconBase, iconSel, 3);
    }

    /**
     * Runs on the UI thread for every repaint, but only draws frames that the loop in run
     * scheduled.
     */
    public final void paint(Graphics g) {
        if (App.destroyed) {
            return;
        }
        // Skips calls made when neither the timer nor a wakeUp asked for a frame, calls the loop
        // did not schedule (paintState not 0), and calls while the canvas is hidden.
        if (!useTimer && !repaintRequested || paintState != 0 || hidden) {
            return;
        }
        try {
            // paintState changes under the thread's monitor, so run sees a consistent value when
            // it decides whether to request the next frame.
            synchronized (thread) {
                paintState = 1;
            }

            // Screen changes are applied before any key is routed, so a key reaches the handler of
            // the screen being shown.
            applyStateChange();
            // Moves the queued press into the free slot; each paint routes at most one press, and
            // a second stays queued for the next paint.
            if (!pressPending && keyPending) {
                pressPending = true;
                keyPending = false;
                lastKey = pendingKey;
            }

            if (pressPending) {
                routeKey(lastKey, mapKey(lastKey));
                pressPending = false;
            }

            drawCurrent(g);
            // Counts down the drop window that applyStateChange opens on each screen change.
            if (inputCooldown > 0) {
                --inputCooldown;
            }

            if (!releaseQueued && releasePending) {
                releaseQueued = true;
                releasePending = false;
                queuedKeyRelease = queuedKeyCode;
            }

            if (releaseQueued) {
                mapKey(queuedKeyRelease);
                releaseQueued = false;
            }
        } catch (Throwable t) {
            return;
        } finally {
            synchronized (thread) {
                repaintRequested = false;
                paintState = 2;
                // repaintRequested was just cleared, so this wakes the loop exactly when run had
                // skipped a frame; in timer mode the next frame is then requested without waiting
                // out the 50 ms.
                if (paintWaiting && !repaintRequested) {
                    Thread.yield();
                    thread.notify();
                }
            }
        }
    }

    /**
     * Records when the canvas was hidden; while the menu screen (-2) is showing, it also cancels
     * it through RippleScreen.onCancel.
     */
    public final void hideNotify() {
        hidden = true;
        hideTime = System.currentTimeMillis();
        switch (state) {
            case -2:
                RippleScreen.onCancel();
                break;
            default:
                break;
        }
    }

    public final void showNotify() {
        hidden = false;
        pausedTime += System.currentTimeMillis() - hideTime;
    }

    /**
     * Draws the table layer shared by states 1 to 6 in a fixed order: background, bottom bar,
     * input handling, then counters, hands and dealer. drawCurrent adds the layer for the current
     * state after it.
     */
    public final void render(Graphics g) {
        resetClip(g);
        if (!pictureOpen) {
            g.drawImage(Resources.loadImage(1), 0, 0, 0);
            // After a split, each hand starts with one card. Once nothing is flying or sliding,
            // the hand being played is given its second card.
            if (GameState.splitActive && cardArrived && cardsSettled) {
                if (GameState.counts[5] == 1 && !secondHand) {
                    GameState.dealCard(5);
                }

                if (GameState.counts[6] == 1 && secondHand) {
                    GameState.dealCard(6);
                }
            }
        }

        if (!pictureOpen) {
            drawButtons(g, state);
        }

        // Input is handled after the buttons are drawn, so a press shows its pressed look this
        // frame before handleMenuInput clears keyDown and keyAction.
        handleMenuInput();
        if (!pictureOpen) {
            drawItems(g);
        }

        // When this frame's input asked to exit, the buttons are drawn again on top so the
        // disabled look shows at once.
        if (exitRequested) {
            drawButtons(g, state);
        }
    }

    /**
     * Draws the shop over the table snapshot: a row of seat portraits sized by lockedCount, the
     * price and sparks at the chosen slot, and the back cursor. While a picture is open, it hands
     * drawing to PrizeScreen instead. When g is bufferGraphics, it draws into the snapshot itself
     * and skips the sparks.
     */
    private static void drawShop(Graphics g) {
        resetClip(g);
        // (frameCounter >> 1) % 8 gives 0 to 7, each held for two frames, so blinkPhase runs
        // 4,3,2,1,0,1,2,3.
        int blinkPhase = Math.abs((++frameCounter >> 1) % 8 - 4);
        if (shopSlot != 0) {
            lastSelection = shopSlot;
        }

        // The snapshot is copied to the screen, never into itself; while a picture is open, this
        // happens only when PrizeScreen.state is 2.
        if ((PrizeScreen.state == 2 || !pictureOpen) && g != bufferGraphics) {
            g.drawImage(buffer, 0, 0, 0);
        }

        if (!pictureOpen) {
            // lockedCount must be at least 1 here. With two seats, 12 / 2 = 6, span = 2 × 30 = 60
            // and start = (128 - 60) / 2 = 34, so the portraits land at x 34 and 70.
            int span = lockedCount * (24 + 12 / lockedCount);
            int start = (128 - span) / 2;
            // The end pieces 140 and 139 move outward 10 pixels for each seat beyond three. With
            // four seats they sit at x 4 and 105, and the loop below fills one piece 141 on each
            // side, at 22 and 95.
            g.drawImage(Resources.loadImage(140), 14 - (lockedCount > 2 ? 10 * (lockedCount - 3) : 0), 24, 0);
            g.drawImage(Resources.loadImage(139), 95 + (lockedCount > 2 ? 10 * (lockedCount - 3) : 0), 24, 0);
            if (lockedCount > 2) {
                int k = 0;

                while (true) {
                    ++k;
                    if (k >= lockedCount - 2) {
                        break;
                    }

                    g.drawImage(Resources.loadImage(141), 32 - 10 * k, 24, 0);
                    g.drawImage(Resources.loadImage(141), 95 + 10 * (k - 1), 24, 0);
                }
            }

            g.drawImage(Resources.loadImage(138), 32, 24, 0);
            int i = -1;

            while (true) {
                ++i;
                if (i >= lockedCount) {
                    break;
                }

                // A single seat sits at x 52, which centres a 24-pixel portrait on the 128-pixel
                // screen.
                int x = lockedCount > 1 ? start + (span - 24) * i / (lockedCount - 1) : 52;
                // Portraits show for seats still for sale or already unlocked.
                if (playerStatus[lockedSlots[i + 1]] != 0 || PrizeScreen.unlocked[lockedSlots[i + 1] - 1]) {
                    g.drawImage(portraitImages[lockedSlots[i + 1] - 1], x, 28, 0);
                }

                if (shopSlot == i + 1) {
                    if (playerStatus[lockedSlots[i + 1]] == 1) {
                        // The price is right-aligned at x: 64 + 3 × 5 / 2 + 1 = 72 for 500,
                        // otherwise 64 + 4 × 5 / 2 + 1 = 75. The last argument is false when the
                        // player's chips do not exceed the price, which makes drawPrice flash it.
                        drawPrice(g, Layout.prices[i], 64 + (Layout.prices[i] == 500 ? 3 : 4) * 5 / 2 + 1, 69, GameState.chips[5] > Layout.prices[i]);
                    }

                    if (g != bufferGraphics) {
                        drawSparks(g, x + 12 - 2, 41, blinkPhase);
                    }
                }

                // Seats shown but no longer for sale get image 142 at their lower right.
                if (playerStatus[lockedSlots[i + 1]] != 0 || PrizeScreen.unlocked[lockedSlots[i + 1] - 1]) {
                    if (playerStatus[lockedSlots[i + 1]] != 1) {
                        g.drawImage(Resources.loadImage(142), x + 24 - 11 + 1, 47, 0);
                    }
                }
            }

            if (shopSlot == 0) {
                // With the back cursor chosen, the sparks are cleared by swapping in new particle
                // arrays.
                if (fxBuffer != null) {
                    fxBuffer = new int[2][50];
                }

                drawShopCursor(g);
                return;
            }

            // With a seat chosen, the back button shows its plain look at the spot where the
            // cursor would blink.
            g.drawImage(buttonImages[11][0], 54, 77, 0);
            return;
        }

        try {
            PrizeScreen.draw(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawShopCursor(Graphics g) {
        // (tick >> 1) % 4 gives 0,1,2,3, each held for two frames, so idx runs 0,1,2,1: the cursor
        // ping-pongs over morph frames 0 to 2.
        int idx = 2 - Math.abs((++tick >> 1) % 4 - 2);
        Object frame;
        if ((frame = cursorFrames[idx]) instanceof Image) {
            g.drawImage((Image) frame, 54, 77, 0);
        } else {
            g.drawRGB((int[]) frame, 0, 19, 54, 77, 19, 19, true);
        }
    }

    /**
     * Times the results screen from pausedTime: the result image blinks, then the round moves on,
     * with one extra pass for a split's second hand.
     */
    private static void drawResult(Graphics g) {
        elapsedTime = System.currentTimeMillis() - pausedTime;
        if (elapsedTime > 500L) {
            // Between 0.5 s and 5.5 s, the result image shows during the second half of each
            // second; pendingSound plays once, at the first shown half.
            if (elapsedTime < 5500L && elapsedTime % 1000L > 500L) {
                if (!messageShown) {
                    App.playTrack(pendingSound);
                    messageShown = true;
                }

                g.drawImage(Resources.loadImage(85 + GameState.results[secondHand ? 6 : 5]), 43, 33, 0);
            }

            // After 7 s, or at once when completeAnimations set pendingReset, the round moves on.
            if (elapsedTime > 7000L || pendingReset) {
                pendingReset = false;
                // A split's second result follows the first. pausedTime is set 2 s ahead, so
                // elapsedTime starts near -2000 and the second result appears about 2.5 s later.
                if (!secondHand && GameState.splitActive) {
                    elapsedTime = 0L;
                    pausedTime = System.currentTimeMillis() + 2000L;
                    messageShown = false;
                    secondHand = true;
                    GameState.settle();
                } else {
                    setScreen(4);
                    secondHand = false;
                }
            }
        }
    }

    /**
     * Draws the chip counters, portraits, bet icons, seat markers, hands and totals; which of
     * these appear depends on state.
     */
    private void drawItems(Graphics g) {
        resetClip(g);
        int i = 0;

        while (++i < 6) {
            // A new count animation starts only when the previous one has finished: delta is the
            // gap between shown and real chips, and direction records whether it rises.
            if (lastValues[i] != GameState.chips[i] && deltas[i] == 0) {
                deltas[i] = Math.abs(GameState.chips[i] - lastValues[i]);
                directions[i] = lastValues[i] < GameState.chips[i];
            }

            if (deltas[i] > 0) {
                // Counting speed per state: 7 per frame in results once the result has blinked
                // (after 5.5 s), 4 in player turns, 3 while betting or dealing; the shop leaves it
                // paused.
                if (state == 5) {
                    if (elapsedTime > 5500L) {
                        deltas[i] = deltas[i] < 7 ? 0 : deltas[i] - 7;
                    }
                } else if (state != 1 && state != 2) {
                    if (state == 3) {
                        deltas[i] = deltas[i] < 4 ? 0 : deltas[i] - 4;
                    }
                } else {
                    deltas[i] = deltas[i] < 3 ? 0 : deltas[i] - 3;
                }
            }

            // Returning to betting shows the real counts at once.
            if (state == 4) {
                deltas[i] = 0;
            }

            // The shown value is the real count minus the remaining delta when rising, or plus it
            // when falling. Chips going from 100 to 120 in state 3 set delta 20, cut to 16 this
            // frame, so 104 shows, then 108 and so on up to 120.
            lastValues[i] = GameState.chips[i] + deltas[i] * (directions[i] ? -1 : 1);
            if (playerStatus[i] != 2) {
                // Six zero-padded digits: the player's counter uses digit set 3, seats in play set
                // 0, and seats out of chips set 2.
                drawNumber(g, lastValues[i], 6, Layout.amountPos[i - 1][0], Layout.amountPos[i - 1][1], i == 5 ? 3 : (playerStatus[i] == 0) ? 0 : 2);
            }

            if (i != 5) {
                if (playerStatus[i] != 2) {
                    resetClip(g);
                    // While betting, seats for sale show the portrait morph instead of the still
                    // portrait.
                    if (playerStatus[i] == 1 && state == 1) {
                        drawPortrait(g, i - 1, Layout.portraitPos[i - 1][0], Layout.portraitPos[i - 1][1]);
                    } else {
                        g.drawImage(portraitImages[i - 1], Layout.portraitPos[i - 1][0], Layout.portraitPos[i - 1][1], 0);
                    }
                }
            }
        }

        // Bet icons: the player's, at iconPos[4], is a 19-pixel cell of strip 83, and other seats
        // in play get a 13-pixel cell of strip 82. Each is clipped to one cell and shifted by its
        // betIcons index.
        if (state == 3 || state == 5 || state == 2) {
            resetClip(g);
            int j = -1;

            while (++j < 5) {
                if (j == 4) {
                    g.setClip(Layout.iconPos[j][0], Layout.iconPos[j][1], 19, 19);
                    g.drawImage(Resources.loadImage(83), Layout.iconPos[j][0] - GameState.betIcons[j + 1] * 19, Layout.iconPos[j][1], 0);
                } else if (playerStatus[j + 1] != 1 && playerStatus[j + 1] != 2) {
                    g.setClip(Layout.iconPos[j][0], Layout.iconPos[j][1], 13, 13);
                    g.drawImage(Resources.loadImage(82), Layout.iconPos[j][0] - GameState.betIcons[j + 1] * 13, Layout.iconPos[j][1], 0);
                }
            }

            if (state == 3 || state == 5) {
                if (betIconFrame >= 0) {
                    drawBetIconFrame(g, betIconFrame++);
                }

                resetClip(g);
                int s = -1;

                while (++s < 4) {
                    if (playerStatus[s + 1] != 1 && playerStatus[s + 1] != 2) {
                        // Two markers per seat, or one per card once results show and the seat
                        // holds more than two.
                        int count = GameState.counts[s + 1] > 2 && state == 5 ? GameState.counts[s + 1] : 2;
                        int k = -1;

                        while (++k < count) {
                            // Marker spacing in table steps shrinks as cards increase: 15 for up
                            // to three, 10 for four or five, 7 for more.
                            int step = (count <= 3) ? 15 : (count > 5) ? 7 : 10;
                            // Markers fan around Layout.fanCentres. The x and y come from byte
                            // table 13 at an index and at that index plus 64, both masked with &
                            // 255 after the addition, and each signed byte is scaled by 10/127.
                            // Seats alternate the turning direction by parity.
                            dealTargets[s][k][0] = Layout.fanCentres[s][0] + 10 * Resources.loadBytes(13)[k * step * (s % 2 == 0 ? -1 : 1) + Layout.fanAngles[s] & 255] / 127;
                            dealTargets[s][k][1] = Layout.fanCentres[s][1] + 10 * Resources.loadBytes(13)[k * step * (s % 2 == 0 ? -1 : 1) + Layout.fanAngles[s] + 64 & 255] / 127;
                            g.drawImage(Resources.loadImage(84), dealTargets[s][k][0], dealTargets[s][k][1], 0);
                        }
                    }
                }

                drawHands(g);
                if (state == 3) {
                    drawTotal(g, secondHand ? 6 : 5);
                }

                // Seat totals use the large digits in each seat's result color. The dealer's and
                // the player's use the small digits and, with a split, wait until the cards
                // settle.
                if (state == 5) {
                    int h = -1;

                    while (++h < 6) {
                        if (playerStatus[h] != 1 && playerStatus[h] != 2) {
                            if (h != 0 && h != 5) {
                                drawNumber(g, GameState.totals[h], getDigitCount(GameState.totals[h]), Layout.totalPos[h][0], Layout.totalPos[h][1], GameState.results[h]);
                            } else if (secondHand && h == 5) {
                                if (cardsSettled || !GameState.splitActive) {
                                    // drawSmallNumber right-aligns at x, so a two-digit total (11
                                    // pixels) is pushed right by 5 and a one-digit one (5 pixels)
                                    // by 2, keeping both centred on the same spot.
                                    drawSmallNumber(g, GameState.totals[6], Layout.totalPos[h][0] + (getDigitCount(GameState.totals[6]) == 2 ? 5 : 2), Layout.totalPos[h][1]);
                                }
                            } else if (cardsSettled || !GameState.splitActive || h == 0) {
                                drawSmallNumber(g, GameState.totals[h], Layout.totalPos[h][0] + (h == 5 && getDigitCount(GameState.totals[5]) == 2 ? 5 : 2), Layout.totalPos[h][1]);
                            }
                        }
                    }
                }
            }
        }

        if (state == 1 || state == 4 || state == 6) {
            // Still dealer sprite: row 0 of strip 137 in a 46×22 window at x 20, and the strip's
            // row at y 154 in the window at x 66.
            g.setClip(20, 0, 46, 22);
            g.drawImage(Resources.loadImage(137), 20, 0, 0);
            g.setClip(66, 0, 46, 20);
            g.drawImage(Resources.loadImage(137), 66, -154, 0);
            resetClip(g);
        }
    }

    /**
     * Targets for the opening cards: the dealer's two at x 48 and 65 on y 18, the player's at the
     * same x on y 80, and seats 1 to 4 fanned from fan entry s - 1 as in drawItems (s % 2 != 0
     * here has the same parity as the zero-based test there).
     */
    private static void initDealTargets() {
        int j = -1;

        while (++j < 2) {
            dealTargets[5][j][0] = 48 + j * 17;
            dealTargets[5][j][1] = 80;
        }

        int s = 0;

        while (++s < 5) {
            int k = -1;

            while (++k < 2) {
                dealTargets[s][k][0] = Layout.fanCentres[s - 1][0] + 10 * Resources.loadBytes(13)[k * 15 * (s % 2 != 0 ? -1 : 1) + Layout.fanAngles[s - 1] & 255] / 127;
                dealTargets[s][k][1] = Layout.fanCentres[s - 1][1] + 10 * Resources.loadBytes(13)[k * 15 * (s % 2 != 0 ? -1 : 1) + Layout.fanAngles[s - 1] + 64 & 255] / 127;
            }
        }

        int k = -1;

        while (++k < 2) {
            dealTargets[0][k][0] = 48 + k * 17;
            dealTargets[0][k][1] = 18;
        }
    }

    /**
     * Advances and draws every opening card in the round's deal order. It tracks whether all cards
     * have started (dealerAtRest) and whether all have arrived (dealDone), then steps the dealer
     * sprite.
     */
    private void drawDeal(Graphics g) {
        dealerAtRest = true;
        dealDone = true;
        int j;
        int i;
        int row;
        // Odd rounds give each row both its cards in turn; even rounds go round all rows for the
        // first card, then for the second, matching the delays set in setScreen(2).
        if (roundCount % 2 != 0) {
            i = -1;

            while (true) {
                ++i;
                if (i >= menuOrder.length) {
                    break;
                }

                j = -1;

                while (++j < 2) {
                    row = menuOrder[i];
                    drawDealtCard(g, row, j);
                    if (dealProgress[row][j] <= 0) {
                        dealerAtRest = false;
                    }

                    if (dealProgress[row][j] != 50) {
                        dealDone = false;
                    }
                }
            }
        } else {
            j = -1;

            while (++j < 2) {
                i = -1;

                while (true) {
                    ++i;
                    if (i >= menuOrder.length) {
                        break;
                    }

                    row = menuOrder[i];
                    drawDealtCard(g, row, j);
                    if (dealProgress[row][j] <= 0) {
                        dealerAtRest = false;
                    }

                    if (dealProgress[row][j] != 50) {
                        dealDone = false;
                    }
                }
            }
        }

        if (dealDone) {
            App.stopPlayback();
        }

        // The dealer keeps cycling while any card waits to start, and finishes a running cycle
        // before resting at frame 0.
        this.dealerFrame = this.dealerFrame != 0 || !dealerAtRest ? dealerFrames[++animCounter % dealerFrames.length] : 0;
        // dealerPhase is 1 for cycle indices 0 to 4 and 0 for the return half, 5 to 7, which is
        // when waiting cards may start.
        this.dealerPhase = animCounter % dealerFrames.length > dealerFrames.length / 2 ? 0 : 1;
        g.setClip(20, 0, 46, 22);
        g.drawImage(Resources.loadImage(137), 20, -this.dealerFrame * 22, 0);
        g.setClip(66, 0, 46, 20);
        g.drawImage(Resources.loadImage(137), 66, -154, 0);
        resetClip(g);
    }

    /**
     * Steps one opening card's progress and draws it travelling, flipping or face up, depending on
     * its row and progress.
     */
    private void drawDealtCard(Graphics g, int row, int col) {
        if (dealPositions[row][col][0] != dealTargets[row][col][0] && barOffsetX[row][col] == 0 && (row <= 1 || barOffsetX[row - 1][col] != 36)) {
            barOffsetX[row][col] = dealTargets[row][col][0] - 36;
        }

        if (dealPositions[row][col][1] != dealTargets[row][col][1] && barOffsetY[row][col] == 0 && (row <= 1 || barOffsetY[row - 1][col] != 10)) {
            barOffsetY[row][col] = dealTargets[row][col][1] - 10;
        }

        // A card at 0 or less steps only during the dealer's return half, at frames 1 to 5; once
        // positive it steps every frame. Most rows go 10,20,30,40,50, the dealer goes 10,30,50,
        // and row 2 goes 10 then straight to 50.
        if (dealProgress[row][col] > 0 || this.dealerPhase == 0 && this.dealerFrame > 0 && this.dealerFrame <= 5) {
            if (dealProgress[row][col] < 40) {
                if (row != 2 || dealProgress[row][col] <= 0) {
                    dealProgress[row][col] += row == 0 && dealProgress[row][col] > 0 ? 20 : 10;
                } else if (dealProgress[row][col] < 10) {
                    dealProgress[row][col] += 40;
                } else {
                    dealProgress[row][col] = 50;
                }
            } else {
                dealProgress[row][col] = 50;
            }
        }

        resetClip(g);
        int i;
        if (dealProgress[row][col] > 0) {
            if (!soundPlayed) {
                soundPlayed = true;
                App.playTrack(6);
            }

            // Seats not in play are still stepped, so deal completion is counted, but they are
            // never drawn.
            if (playerStatus[row] != 0) {
                return;
            }

            // Seat cards and the dealer's second card are always drawn as a travelling back at
            // their interpolated spot. The player's cards flip once they arrive, and so does the
            // dealer's first card, but in even rounds only after the dealer's second card has
            // started.
            if (row != 5 && (row != 0 || col != 0 || roundCount % 2 == 0 && dealProgress[row][1] <= 0) || dealProgress[row][col] != 50 || dealPositions[row][col][0] != 36 + barOffsetX[row][col]) {
                g.drawImage(Resources.loadImage(row != 0 && row != 5 ? 84 : 75), dealPositions[row][col][0] = 36 + barOffsetX[row][col] * dealProgress[row][col] / 50, dealPositions[row][col][1] = 10 + barOffsetY[row][col] * dealProgress[row][col] / 50, 0);
            } else if (row == 5) {
                // Flip squeeze: step s draws 16 - 2s one-pixel columns, starting s pixels in, each
                // taking source column (i × 16 - 1) / (16 - 2s - 1). At s = 2, 12 columns show
                // source columns 0 to 15, so the back narrows around its centre over three frames.
                if (flipSteps[col] < 7) {
                    flipSteps[col] += 2;
                    i = -1;

                    while (true) {
                        ++i;
                        if (i >= 16 - 2 * flipSteps[col]) {
                            break;
                        }

                        g.setClip(dealPositions[row][col][0] + flipSteps[col] + i, dealPositions[row][col][1], 1, 22);
                        g.drawImage(Resources.loadImage(75), dealPositions[row][col][0] + flipSteps[col] + i - (i * 16 - 1) / (16 - 2 * flipSteps[col] - 1), dealPositions[row][col][1], 0);
                    }

                    resetClip(g);
                } else {
                    drawCard(g, dealPositions[row][col][0], dealPositions[row][col][1], true, GameState.cards[5][col]);
                }
            } else if (row == 0) {
                if (dealerFlipSteps[col] < 7) {
                    dealerFlipSteps[col] += 2;
                    i = -1;

                    while (true) {
                        ++i;
                        if (i >= 16 - 2 * dealerFlipSteps[col]) {
                            break;
                        }

                        g.setClip(dealPositions[row][col][0] + dealerFlipSteps[col] + i, dealPositions[row][col][1], 1, 22);
                        g.drawImage(Resources.loadImage(75), dealPositions[row][col][0] + dealerFlipSteps[col] + i - (i * 16 - 1) / (16 - 2 * dealerFlipSteps[col] - 1), dealPositions[row][col][1], 0);
                    }

                    resetClip(g);
                } else {
                    drawCard(g, dealPositions[row][col][0], dealPositions[row][col][1], true, GameState.cards[0][col]);
                }
            }
        }
    }

    /**
     * Recomputes one card's slot in hand 5 or 6 by the same rules drawHands applies each frame;
     * other rows are left alone.
     */
    public static void updateCardTarget(int row, int col) {
        int count;
        int left;
        int width;
        if (row == 5) {
            // Without a split, hand 5 spans x 37 to 91. Three cards (49 ≤ 54) are centred at 40,
            // 57 and 74, while four (65 ≥ 54) are squeezed to 37, 49, 62 and 75.
            count = GameState.counts[5] + (!cardArrived && !secondHand ? -1 : 0);
            left = GameState.splitActive ? (secondHand ? 33 : 52) : 37;
            width = GameState.splitActive ? (secondHand ? 17 : 24) : 54;
            cardTargets[5][col][1] = GameState.splitActive && secondHand ? 83 : 80;
            if (count * 16 + 1 >= width) {
                cardTargets[5][col][0] = left + (width - 16) * col / (count - 1);
            } else {
                cardTargets[5][col][0] = left + (width - count * 16) / 2 + col * 17;
            }
        } else if (row == 6) {
            count = GameState.counts[6] + (!cardArrived ? (secondHand ? -1 : 0) : 0);
            left = secondHand ? 52 : 78;
            width = secondHand ? 24 : 17;
            cardTargets[6][col][1] = secondHand ? 80 : 83;
            if (count * 16 + 1 >= width) {
                cardTargets[6][col][0] = left + (width - 16) * col / (count > 1 ? count - 1 : 1) * (!secondHand ? -1 : 1);
            } else {
                cardTargets[6][col][0] = left + ((width - count * 16) / 2 + col * 17) * (!secondHand ? -1 : 1);
            }
        }
    }

    /**
     * Draws the dealer's cards, moves and draws both player hands, flies the newest dealt card in
     * from (36,10), and animates the dealer while it flies.
     */
    private void drawHands(Graphics g) {
        int count = state == 5 ? GameState.counts[0] : 2;
        int i = -1;

        while (++i < count) {
            // Two dealer cards are centred at x 48 and 65; three or more share 19 pixels, so three
            // land at 47, 56 and 66. In player turns, the second card is face down.
            int offset = count * 17 >= 35 ? 19 * i / (count - 1) : (35 - count * 16) / 2 + i * 17;
            drawCard(g, 47 + offset, 18, state != 3 || i != 1, GameState.cards[0][i]);
        }

        // A target that differs from the position starts a new flight from the origin; the delta
        // check keeps a flight already under way from restarting.
        if (flyPosition[0] != flyTarget[0] && (flyDeltaX == 0 || Math.abs(flyDeltaX) == 36)) {
            flyPosition[0] = 36;
            flyDeltaX = flyTarget[0] - 36;
            flyProgress = 0;
        }

        if (flyPosition[1] != flyTarget[1] && (flyDeltaY == 0 || Math.abs(flyDeltaY) == 10)) {
            flyPosition[1] = 10;
            flyDeltaY = flyTarget[1] - 10;
            flyProgress = 0;
            // A new flight resets the flip of both hands' newest cards, so the arriving card flips
            // again.
            flipSteps[3] = flipSteps[2] = 0;
        }

        if (dealerAtRest) {
            // Progress moves only while the dealer rests at frame 0: 0, 15, 40, 65, 90, then 100.
            flyProgress = flyProgress < 80 ? flyProgress + (flyProgress <= 0 || flyProgress >= 70 ? 15 : (flyProgress > 40 ? 25 : 25)) : 100;
        }

        cardArrived = false;
        if (flyDeltaY == 0 && flyDeltaX == 0 || flyProgress == 100) {
            cardArrived = true;
        }

        int left;
        int width;
        int p2;
        // A card still in flight is left out of the main hand's layout until it lands.
        count = GameState.counts[5] + (!cardArrived && !secondHand ? -1 : 0);
        int card = -1;

        while (++card < count) {
            left = GameState.splitActive ? (secondHand ? 33 : 52) : 37;
            width = GameState.splitActive ? (secondHand ? 17 : 24) : 54;
            cardTargets[5][card][1] = GameState.splitActive && secondHand ? 83 : 80;
            if (count * 16 + 1 >= width) {
                cardTargets[5][card][0] = left + (width - 16) * card / (count - 1);
            } else {
                cardTargets[5][card][0] = left + (width - count * 16) / 2 + card * 17;
            }

            // A position of 0 means the card has not been placed yet (see resetPositions), so its
            // first placement jumps instead of sliding.
            if (cardPositions[5][card][0] != 0 && cardPositions[5][card][0] != cardTargets[5][card][0] && cardOffsetX[5][card] == 0) {
                cardOffsetX[5][card] = cardTargets[5][card][0] - cardPositions[5][card][0];
            }

            if (cardPositions[5][card][1] != 0 && cardTargets[5][card][1] != cardPositions[5][card][1] && cardOffsetY[5][card] == 0) {
                cardOffsetY[5][card] = cardTargets[5][card][1] - cardPositions[5][card][1];
            }

            // Slides run only once the flying card has landed: x closes by 4 per frame, then y by
            // 1. An offset of -19 gives x 48, 44, 40, 36 and then 33 for a target of 33.
            if (cardArrived) {
                if (cardOffsetX[5][card] > 0) {
                    cardOffsetX[5][card] = cardOffsetX[5][card] < 4 ? 0 : cardOffsetX[5][card] - 4;
                } else if (cardOffsetX[5][card] < 0) {
                    cardOffsetX[5][card] = cardOffsetX[5][card] > -4 ? 0 : cardOffsetX[5][card] + 4;
                }

                if (cardOffsetX[5][card] == 0) {
                    if (cardOffsetY[5][card] > 0) {
                        --cardOffsetY[5][card];
                    } else if (cardOffsetY[5][card] < 0) {
                        ++cardOffsetY[5][card];
                    }
                }
            }

            // The newest card of hand 5 flips in once it has landed and its flight has just ended,
            // or its flip is already under way. This applies after the opening two cards without a
            // split, or on the first split hand once it has settled vertically; results skip it
            // while split.
            if (cardArrived && card == GameState.counts[5] - 1 && (!secondHand && flyProgress == 100 || flipSteps[2] > 0) && flipSteps[2] < 7 && (GameState.counts[5] > 2 && !GameState.splitActive || GameState.splitActive && !secondHand && cardOffsetY[5][card] == 0 && GameState.counts[5] > 1) && (state != 5 || state == 5 && !GameState.splitActive)) {
                flipSteps[2] += 2;
                p2 = -1;

                while (true) {
                    ++p2;
                    if (p2 >= 16 - 2 * flipSteps[2]) {
                        break;
                    }

                    cardPositions[5][card][0] = cardTargets[5][card][0] - cardOffsetX[5][card];
                    cardPositions[5][card][1] = cardTargets[5][card][1] - cardOffsetY[5][card];
                    g.setClip(cardPositions[5][card][0] + flipSteps[2] + p2, cardPositions[5][card][1], 1, 22);
                    g.drawImage(Resources.loadImage(75), cardPositions[5][card][0] + flipSteps[2] + p2 - (p2 * 16 - 1) / (16 - 2 * flipSteps[2] - 1), cardPositions[5][card][1], 0);
                }

                resetClip(g);
            } else {
                cardPositions[5][card][0] = cardTargets[5][card][0] - cardOffsetX[5][card];
                cardPositions[5][card][1] = cardTargets[5][card][1] - cardOffsetY[5][card];
                drawCard(g, cardPositions[5][card][0], cardPositions[5][card][1], true, GameState.cards[5][card]);
            }
        }

        if (GameState.splitActive) {
            // The split hand's first card starts where the main hand's second card was, so it
            // slides out from there.
            if (cardPositions[6][0][1] == 0 && cardPositions[6][0][0] == 0) {
                cardPositions[6][0][0] = cardTargets[6][0][0] = cardTargets[5][1][0];
                cardPositions[6][0][1] = cardTargets[6][0][1] = cardTargets[5][1][1];
            }

            // The hand being played lies at y 80 with width 24 from x 52. The inactive split hand
            // sits lower at y 83, squeezed into 17 pixels and laid out leftward from x 78.
            count = GameState.counts[6] + (!cardArrived ? (secondHand ? -1 : 0) : 0);
            card = -1;

            while (++card < count) {
                left = secondHand ? 52 : 78;
                width = secondHand ? 24 : 17;
                cardTargets[6][card][1] = secondHand ? 80 : 83;
                if (count * 16 + 1 >= width) {
                    cardTargets[6][card][0] = left + (width - 16) * card / (count > 1 ? count - 1 : 1) * (!secondHand ? -1 : 1);
                } else {
                    cardTargets[6][card][0] = left + ((width - count * 16) / 2 + card * 17) * (!secondHand ? -1 : 1);
                }

                if (cardPositions[6][card][0] != 0 && cardTargets[6][card][0] != cardPositions[6][card][0] && cardOffsetX[6][card] == 0) {
                    cardOffsetX[6][card] = cardTargets[6][card][0] - cardPositions[6][card][0];
                }

                if (cardPositions[6][card][1] != 0 && cardTargets[6][card][1] != cardPositions[6][card][1] && cardOffsetY[6][card] == 0) {
                    cardOffsetY[6][card] = cardTargets[6][card][1] - cardPositions[6][card][1];
                }

                // Unlike hand 5, this hand slides even while a card is still flying.
                if (cardOffsetX[6][card] > 0) {
                    cardOffsetX[6][card] = cardOffsetX[6][card] < 4 ? 0 : cardOffsetX[6][card] - 4;
                } else if (cardOffsetX[6][card] < 0) {
                    cardOffsetX[6][card] = cardOffsetX[6][card] > -4 ? 0 : cardOffsetX[6][card] + 4;
                }

                if (cardOffsetX[6][card] == 0) {
                    if (cardOffsetY[6][card] > 0) {
                        --cardOffsetY[6][card];
                    } else if (cardOffsetY[6][card] < 0) {
                        ++cardOffsetY[6][card];
                    }
                }

                if (cardArrived && card == GameState.counts[6] - 1 && flipSteps[3] < 7 && cardOffsetY[6][card] == 0 && GameState.counts[6] > 1 && state != 5) {
                    flipSteps[3] += 2;
                    p2 = -1;

                    while (true) {
                        ++p2;
                        if (p2 >= 16 - 2 * flipSteps[3]) {
                            break;
                        }

                        cardPositions[6][card][0] = cardTargets[6][card][0] - cardOffsetX[6][card];
                        cardPositions[6][card][1] = cardTargets[6][card][1] - cardOffsetY[6][card];
                        g.setClip(cardPositions[6][card][0] + flipSteps[3] + p2, cardPositions[6][card][1], 1, 22);
                        g.drawImage(Resources.loadImage(75), cardPositions[6][card][0] + flipSteps[3] + p2 - (p2 * 16 - 1) / (16 - 2 * flipSteps[3] - 1), cardPositions[6][card][1], 0);
                    }

                    resetClip(g);
                } else {
                    cardPositions[6][card][0] = cardTargets[6][card][0] - cardOffsetX[6][card];
                    cardPositions[6][card][1] = cardTargets[6][card][1] - cardOffsetY[6][card];
                    drawCard(g, cardPositions[6][card][0], cardPositions[6][card][1], true, GameState.cards[6][card]);
                }
            }

            // Settled means no card in either hand has a slide offset left.
            cardsSettled = true;
            p2 = -1;

            while (true) {
                ++p2;
                if (p2 >= GameState.counts[5]) {
                    p2 = -1;

                    while (true) {
                        ++p2;
                        if (p2 >= GameState.counts[6]) {
                            break;
                        }

                        if (cardOffsetX[6][p2] != 0 || cardOffsetY[6][p2] != 0) {
                            cardsSettled = false;
                        }
                    }
                    break;
                }

                if (cardOffsetX[5][p2] != 0 || cardOffsetY[5][p2] != 0) {
                    cardsSettled = false;
                }
            }
        }

        resetClip(g);
        // The flight sound plays once per flight; soundPlayed is reset when the card lands.
        if (flyPosition[1] != flyTarget[1] || flyPosition[0] != flyTarget[0]) {
            if (!soundPlayed) {
                soundPlayed = true;
                App.playTrack(7);
            }

            flyPosition[0] = 36 + flyDeltaX * flyProgress / 100;
            flyPosition[1] = 10 + flyDeltaY * flyProgress / 100;
            // Not drawn while either coordinate is still at the origin.
            if (flyPosition[0] != 36 && flyPosition[1] != 10) {
                g.drawImage(Resources.loadImage(75), flyPosition[0], flyPosition[1], 0);
            }
        } else {
            // Once landed, the flight resets to the origin, which also clears dealerAtRest and
            // re-arms the sound.
            soundPlayed = false;
            dealerAtRest = false;
            flyTarget[0] = flyPosition[0] = 36;
            flyTarget[1] = flyPosition[1] = 10;
        }

        if (flyPosition[0] == flyTarget[0] && flyPosition[1] == flyTarget[1]) {
            dealerFrame = 0;
        } else {
            if (!dealerAtRest) {
                // With speedFactor 8, this is |(n % 9) - 4|, giving 4,3,2,1,0,1,2,3,4. Once the
                // frame reaches 0, dealerAtRest holds it there and lets the flight progress.
                dealerFrame = Math.abs(++animCounter % (2 * (speedFactor - 4) + 1) - (speedFactor - 4));
            }

            dealerAtRest = false;
            if (dealerFrame == 0) {
                dealerAtRest = true;
            }
        }

        g.setClip(20, 0, 46, 22);
        g.drawImage(Resources.loadImage(137), 20, -dealerFrame * 22, 0);
        g.setClip(66, 0, 46, 20);
        g.drawImage(Resources.loadImage(137), 66, -154, 0);
        resetClip(g);
    }

    /**
     * Zeroes hand positions so the next layout places cards directly instead of sliding them from
     * old spots, and syncs the counters with the real chips.
     */
    public static void resetPositions() {
        int i = -1;

        while (++i < 12) {
            cardPositions[5][i][0] = 0;
            cardPositions[5][i][1] = 0;
            cardPositions[6][i][0] = 0;
            cardPositions[6][i][1] = 0;
        }

        int k = 0;

        while (++k < 6) {
            deltas[k] = 0;
            lastValues[k] = GameState.chips[k];
        }
    }

    /**
     * Shows a hand's total once it has more than one card and nothing is moving. With an ace
     * counted high, it shows the high total and the all-low total with a separator glyph between
     * them.
     */
    private void drawTotal(Graphics g, int type) {
        if (GameState.counts[type] != 1 && cardArrived && (cardsSettled || !GameState.splitActive)) {
            int sum = 0;
            int i = -1;

            while (++i < GameState.counts[type]) {
                // cardValues is indexed by card >> 2, so four card codes share each value.
                sum += GameState.cardValues[GameState.cards[type][i] >> 2];
            }

            // an 11 counts as 1 while the total would exceed 21
            int total = sum;
            int reduced = -1;
            i = -1;

            // Each 11 drops by 10 while the total still exceeds 21. Two aces give sum 22: the
            // first becomes 1, giving 12, and the second stays 11.
            while (++i < GameState.counts[type]) {
                if (i != reduced && GameState.cardValues[GameState.cards[type][i] >> 2] == 11 && total > 21) {
                    reduced = i;
                    total -= 10;
                }
            }

            int low;
            // Two cards making 21 show one number; otherwise low counts every 11 as 1. For
            // example, ace and 6 show 17 and 7, ace and ace show 12 and 2.
            if (sum != 21 || GameState.counts[type] != 2) {
                low = sum;
                i = -1;

                while (++i < GameState.counts[type]) {
                    if (GameState.cardValues[GameState.cards[type][i] >> 2] == 11) {
                        low -= 10;
                    }
                }
            } else {
                low = total;
            }

            int totalShift = getDigitCount(total) == 2 ? 5 : 2;
            int lowShift = getDigitCount(low) == 2 ? 5 : 2;
            if (total == low) {
                drawSmallNumber(g, total, Layout.totalPos[type][0] + totalShift, Layout.totalPos[type][1]);
                return;
            }

            drawSmallNumber(g, total, Layout.totalPos[type][0] - 2 - 1, Layout.totalPos[type][1]);
            drawSmallNumber(g, low, Layout.totalPos[type][0] + 2 + 2 * lowShift + (low >= 10 ? 1 : 2), Layout.totalPos[type][1]);
            // The separator is the glyph 50 pixels into strip 81, i.e. glyph index 10 at
            // drawSmallNumber's 5-pixel pitch.
            g.setClip(Layout.totalPos[type][0] - 2 - 1, Layout.totalPos[type][1] - 6, 5, 6);
            g.drawImage(Resources.loadImage(81), Layout.totalPos[type][0] - 2 - 1 - 50, Layout.totalPos[type][1] - 6, 0);
        }
    }

    /**
     * Draws morph frame frameIndex for all five bottom-bar positions, then switches screen at
     * either end of the fade.
     */
    private static void drawButtonFade(Graphics g, int frameIndex) {
        int i = -1;

        while (++i < 5) {
            Object icon;
            if ((icon = buttonFrames[i][frameIndex]) instanceof Image) {
                g.drawImage((Image) icon, i * 18 + 1, 110, 0);
            } else {
                g.drawRGB((int[]) icon, 0, 18, i * 18 + 1, 110, 18, 18, true);
            }
        }

        int j;
        if (exitRequested && state == 2) {
            j = -1;

            while (++j < 2) {
                g.drawImage(buttonImages[j][0], j * 18 + 1, 110, 0);
            }
        }

        // State 2 holds the last frame until dealDone, then starts player turns; state 4 counts
        // down 2, 1, 0 and returns to betting at 0.
        if (frameIndex >= 3 && dealDone) {
            setScreen(3);
        } else if (frameIndex <= 0) {
            setScreen(1);
        }
    }

    /**
     * Draws one frame of the player's bet icon morph at iconPos[4]; indices past 3 draw nothing.
     */
    private static void drawBetIconFrame(Graphics g, int index) {
        if (index > 3) {
            return;
        }

        Object icon;
        if ((icon = betIconFrames[index]) instanceof Image) {
            g.drawImage((Image) icon, Layout.iconPos[4][0], Layout.iconPos[4][1], 0);
        } else {
            g.drawRGB((int[]) icon, 0, 19, Layout.iconPos[4][0], Layout.iconPos[4][1], 19, 19, true);
        }
    }

    /**
     * Draws the blinking shop button at position 5 (x 91) in pose lookFrame.
     */
    private static void drawShopButton(Graphics g) {
        Object frame;
        if ((frame = blinkFrames[lookFrame]) instanceof Image) {
            g.drawImage((Image) frame, 91, 110, 0);
        } else {
            g.drawRGB((int[]) frame, 0, 18, 91, 110, 18, 18, true);
        }
    }

    /**
     * idx runs 2, 1, 0 as lookFrame runs 0, 1, 2, so only morph frames 0 to 2 show and never the
     * fully darkened frame 3.
     */
    private static void drawPortrait(Graphics g, int id, int x, int y) {
        int idx = 2 - lookFrame;
        Object frame;
        if ((frame = portraitFrames[id][idx]) instanceof Image) {
            g.drawImage((Image) frame, x, y, 0);
        } else {
            drawRgb(g, (int[]) frame, 0, 24, x, y, 24, 30, true);
        }
    }

    /**
     * drawRGB wrapper that trims parts left of or above the screen by advancing offset. x = -3
     * skips three pixels of each row and narrows width by 3; drawing failures are swallowed.
     */
    public static void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (x < 0) {
            offset -= x;
            width += x;
            x = 0;
        }

        if (y < 0) {
            offset -= y * scanlength;
            height += y;
            y = 0;
        }

        if (width > 0 && height > 0) {
            try {
                g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Updates and draws the bottom bar. Mode 6 shows the bet buttons plain, mode 1 the bet
     * buttons, modes 3 and 5 the action buttons; positions 5 and 6 are drawn in every mode.
     */
    private void drawButtons(Graphics g, int mode) {
        int i;
        if (mode == 6) {
            i = -1;

            while (++i < 4) {
                g.drawImage(buttonImages[i + 7][1], i * 18 + 1, 110, 0);
            }
        } else if (mode == 1) {
            i = -1;

            while (++i < 4) {
                // A pressed look (3) is held until the shared idleCounter reaches 5, and only then
                // is the button's state updated.
                if (lastStates[i + 7] != 3 || ++idleCounter >= 5) {
                    // Releasing a pressed bet button starts the deal.
                    if (lastStates[i + 7] == 3) {
                        idleCounter = 0;
                        if (mode != 6) {
                            setScreen(2);
                        }
                    }

                    if (menuStates[i + 7] != 0) {
                        menuStates[i + 7] = 1;
                    }

                    if (i == selected) {
                        menuStates[i + 7] = 2;
                        if (keyAction == 8 && keyDown == 1) {
                            menuStates[i + 7] = 3;
                        }
                    }

                    lastStates[i + 7] = menuStates[i + 7];
                }

                if (exitRequested) {
                    lastStates[i + 7] = 0;
                }

                g.drawImage(buttonImages[i + 7][lastStates[i + 7]], i * 18 + 1, 110, 0);
            }
        } else if (mode == 3 || mode == 5) {
            i = -1;

            while (++i < 5) {
                if (lastStates[i] != 3 || ++idleCounter >= 5) {
                    if (lastStates[i] == 3) {
                        // Releasing the pressed insurance button moves the highlight to button 1.
                        if (i == 4 && idleCounter == 5) {
                            selected = 1;
                        }

                        idleCounter = 0;
                    }

                    if (menuStates[i] != 0) {
                        menuStates[i] = 1;
                    }

                    if (i == selected) {
                        menuStates[i] = 2;
                        if (keyAction == 8 && keyDown == 1) {
                            menuStates[i] = 3;
                        }
                    }

                    // During results every button is drawn disabled.
                    if (mode == 5) {
                        menuStates[i] = 0;
                    }

                    lastStates[i] = menuStates[i];
                }

                if (exitRequested) {
                    lastStates[i] = 0;
                }

                g.drawImage(buttonImages[i][lastStates[i]], i * 18 + 1, 110, 0);
            }
        }

        i = 4;

        while (++i < 7) {
            if (lastStates[i] != 3 || ++idleCounter >= 5) {
                if (lastStates[i] == 3) {
                    idleCounter = 0;
                    // Releasing a pressed button 5 opens the shop, except in mode 6.
                    if (i == 5 && mode != 6) {
                        setScreen(6);
                    }
                }

                if (menuStates[i] != 0) {
                    menuStates[i] = 1;
                }

                if (i == selected) {
                    menuStates[i] = 2;
                    if (keyAction == 8 && keyDown == 1) {
                        menuStates[i] = 3;
                    }
                }

                if (mode == 5) {
                    menuStates[i] = 0;
                }

                // When exit is requested, all looks go to 0 except a selected exit button, which
                // shows pressed.
                if (exitRequested) {
                    menuStates[i] = 0;
                    if (selected == 6) {
                        menuStates[selected] = 3;
                    }
                }

                lastStates[i] = menuStates[i];
            }

            if (hasLockedSlot) {
                // (animStep >> 1) % 4 runs 0 to 3, so lookFrame runs 2,1,0,1.
                lookFrame = Math.abs((++animStep >> 1) % 4 - 2);
                if (waitFrames == 6) {
                    lookStart = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - lookStart < 5000L) {
                    lookFrame = 0;
                    waitFrames = 0;
                } else if (lookFrame == 0 && waitFrames < 6) {
                    ++waitFrames;
                }
            }

            // The shop button blinks only while betting, when a seat is for sale and the button is
            // in its normal look.
            if (i == 5 && hasLockedSlot && lastStates[i] == 1 && mode == 1) {
                drawShopButton(g);
            } else {
                g.drawImage(buttonImages[i][lastStates[i]], i * 18 + 1, 110, 0);
            }
        }
    }

    /**
     * Recomputes which buttons are enabled from the hand and permissions, auto-advances when the
     * hand is over, and maps the total stake to a bet icon.
     */
    private static void updateMenuStates() {
        int i = -1;

        while (++i < 11) {
            menuStates[i] = 1;
        }

        // k is 1 only while the player's hand holds exactly its two opening cards, outside
        // results.
        int k = GameState.counts[5] == 2 && state != 5 ? 1 : 0;
        menuStates[3] = splitAllowed && k != 0 && !GameState.splitActive && !GameState.insured ? 1 : 0;
        menuStates[4] = insuranceAllowed && k != 0 && !GameState.insured && !GameState.splitActive && GameState.totals[5] != 21 ? 1 : 0;
        menuStates[2] = doubleAllowed && k != 0 && !GameState.insured ? 1 : 0;
        shopAvailable = false;
        hasLockedSlot = false;
        int j = 0;

        while (++j < 5) {
            if (playerStatus[j] == 1) {
                hasLockedSlot = true;
            }

            if (playerStatus[j] == 1 || PrizeScreen.unlocked[j - 1]) {
                shopAvailable = true;
            }
        }

        menuStates[5] = shopAvailable && state == 1 ? 1 : 0;
        // After a split, double is disabled once the main hand has more than one card and all
        // cards have settled; the highlight moves off it.
        if (GameState.splitActive && cardsSettled && GameState.counts[5] > 1) {
            menuStates[2] = 0;
            if (selected == 2) {
                selected = 1;
            }
        }

        // shouldFlip is true for a doubled hand that still holds two cards.
        boolean shouldFlip = GameState.doubled && (GameState.counts[6] == 2 && secondHand || GameState.counts[5] == 2 && !secondHand);
        // Button 1 stays enabled while hands are under 21, or while betting, unless the hand is
        // finished or doubled. Otherwise, in player turns, after more than 15 calls with cards
        // landed and settled, play moves on.
        if (!shouldFlip && ((GameState.totals[5] < 21 || secondHand) && GameState.totals[6] < 21 || menuStates[1] == 0 || state == 1) && !GameState.handFinished) {
            menuStates[1] = 1;
        } else if (((GameState.totals[5] >= 21 || GameState.totals[6] >= 21 || shouldFlip) && cardArrived || GameState.handFinished) && state == 3 && ++waitCounter > 15 && cardsSettled) {
            int next;
            // A first split hand at 21 or more, or a doubled first hand with two cards, moves on
            // to the second hand (state stays 3); anything else goes to results.
            if (GameState.totals[5] >= 21 && GameState.splitActive && !secondHand || GameState.doubled && GameState.counts[5] == 2 && !secondHand) {
                secondHand = true;
                next = 3;
            } else {
                next = 5;
            }

            setScreen(next);
            waitCounter = 0;
            menuStates[1] = 1;
            selected = 1;
        }

        if (GameState.doubled) {
            menuStates[1] = 0;
            selected = 0;
        }

        int value;
        // Stake includes the split bet and half the main bet for insurance: 20 with insurance
        // gives 30 and icon 2, and 30 split gives 60 and icon 8. Totals not listed keep the
        // previous icon.
        switch (value = GameState.bets[5] + (GameState.splitActive ? GameState.bets[6] : 0) + (GameState.insured ? GameState.bets[5] >> 1 : 0)) {
            case 10:
                GameState.betIcons[5] = 0;
                break;
            case 15:
                GameState.betIcons[5] = 5;
                break;
            case 20:
                GameState.betIcons[5] = 1;
                break;
            case 30:
                GameState.betIcons[5] = 2;
                break;
            case 40:
                GameState.betIcons[5] = 7;
                break;
            case 45:
                GameState.betIcons[5] = 4;
                break;
            case 50:
                GameState.betIcons[5] = 3;
                break;
            case 60:
                GameState.betIcons[5] = 8;
                break;
            case 75:
                GameState.betIcons[5] = 6;
                break;
            case 100:
                GameState.betIcons[5] = 9;
                break;
            default:
                break;
        }

        // The morph frames are built before betTotal is updated, so they start from the previous
        // total.
        if (betTotal != value && state == 3) {
            buildBetIconFrames();
            betIconFrame = 0;
        }

        betTotal = value;
    }

    /**
     * Returns to the table after leaving it: resumes at the screen mapState picks and marks every
     * flip as done.
     */
    public static void resumeGame() {
        App.stopPlayback();
        RippleScreen.loadResources();
        gameActive = true;
        // state is set to the saved screen first, so setScreen runs that screen's leave steps
        // before entering the mapped one.
        state = savedState;
        setScreen(nextState = mapState(savedState));

        int i = -1;
        // 8 is past the flip limit of 7, so every card shows face up.
        while (++i < 4) {
            flipSteps[i] = 8;
        }

        betTotal = GameState.bets[5] + (GameState.splitActive ? GameState.bets[6] : 0) + (GameState.insured ? GameState.bets[5] >> 1 : 0);
    }

    private static void resetInputState() {
        keyDown = 0;
        keyAction = 0;
        lastKey = 0;
    }

    /**
     * Acts on the press recorded by keyPressed, after refreshing button states, then clears the
     * input. It also performs an exit requested on the previous frame.
     */
    private void handleMenuInput() {
        updateMenuStates();
        int i;
        if (exitRequested) {
            exitRequested = false;
            // A split leaving during results has its second hand settled first.
            if (GameState.splitActive && state == 5 && !secondHand) {
                secondHand = true;
                GameState.settle();
            }

            idleCounter = 0;
            if (selected == 6) {
                lastStates[6] = menuStates[6] = 1;
                // A selected exit button is reset, and the highlight returns to the last bet while
                // betting, or to button 1 otherwise.
                selected = state == 1 ? lastBetIndex : 1;
            }

            App.playTrack(5);
            savedState = state;
            App.saveSettings();
            unload();
            RippleScreen.showMenuScreen(true);
            resetInputState();
            return;
        }

        if (keyDown == 0) {
            return;
        }

        // FIRE on the exit button, or the key mapped to 13, asks to exit everywhere but the shop.
        if ((keyAction == 8 && selected == 6 || keyAction == 13) && state != 6 && !PrizeScreen.started) {
            exitRequested = true;
        }

        int j;
        // In the shop, the key mapped to 13 returns to betting or, with a picture open, moves
        // PrizeScreen to state 5 with timer 20, or zeroes the timer when it is already in state 2
        // or 5.
        if (keyAction == 13 && state == 6) {
            if (!pictureOpen) {
                App.playTrack(5);
                setScreen(1);
            } else {
                if (PrizeScreen.state != 5 && PrizeScreen.state != 2) {
                    App.stopPlayback();
                    PrizeScreen.state = 5;
                    j = 20;
                } else {
                    j = 0;
                }

                PrizeScreen.timer = j;
            }
        }

        if (keyAction != 8 && keyAction != 13 && pictureOpen) {
            if (PrizeScreen.state == 2 || PrizeScreen.state == 5) {
                PrizeScreen.timer = 0;
                keyDown = 0;
                keyAction = 0;
                return;
            }

            // LEFT adds 3 and RIGHT adds 1, modulo 4, so LEFT steps back one. From 0 with only 0
            // and 2 unlocked, RIGHT tries 1 then picks 2; LEFT tries 3 then picks 2.
            i = 0;
            switch (keyAction) {
                case 2:
                    i = 3;
                    break;
                case 5:
                    i = 1;
                    break;
                default:
                    break;
            }

            if (i != 0) {
                j = PrizeScreen.selected;
                int q = 5;

                while (--q >= 0) {
                    j = (j + i) % 4;
                    if (PrizeScreen.unlocked[j]) {
                        break;
                    }
                }

                if (PrizeScreen.selected != j && PrizeScreen.unlocked[j]) {
                    PrizeScreen.selected = j;
                    PrizeScreen.timer = 1;
                    PrizeScreen.state = 4;
                }
            }
        } else if (keyAction == 2) {
            // LEFT in the shop steps back through slots 1 to lockedCount with wraparound, skipping
            // seats neither for sale nor unlocked, and tries at most lockedCount slots.
            if (state == 6) {
                if (!pictureOpen && shopSlot != 0) {
                    shakeTimer = 10;
                    j = 0;

                    do {
                        ++j;
                        if (j >= lockedCount + 1) {
                            break;
                        }

                        --shopSlot;
                        if (shopSlot == 0) {
                            shopSlot = lockedCount;
                        }
                    } while (playerStatus[lockedSlots[shopSlot]] != 1 && !PrizeScreen.unlocked[lockedSlots[shopSlot] - 1]);
                }
            } else {
                // In player turns and results, LEFT skips disabled buttons, wrapping below 0 by
                // adding 7.
                --selected;
                if (state == 3 || state == 5) {
                    i = selected < 0 ? 0 : 1;

                    while (true) {
                        if (i == 0) {
                            selected += 7;
                            i = 1;
                            continue;
                        }

                        if (menuStates[selected] != 0) {
                            break;
                        }

                        --selected;
                        i = selected < 0 ? 0 : 1;
                    }
                } else if (state == 1) {
                    // While betting, position 4 (no bet button) is skipped, and so is 5 when the
                    // shop is unavailable.
                    if (selected == 5 && !shopAvailable) {
                        i = selected - 1;
                        selected = i;
                    }

                    if (selected == 4) {
                        i = selected - 1;
                        selected = i;
                    }
                }
            }
        } else if (keyAction == 5) {
            if (state == 6) {
                if (!pictureOpen && shopSlot != 0) {
                    shakeTimer = 10;
                    j = 0;

                    do {
                        ++j;
                        if (j >= lockedCount + 1) {
                            break;
                        }

                        ++shopSlot;
                        if (shopSlot > lockedCount) {
                            shopSlot = 1;
                        }
                    } while (playerStatus[lockedSlots[shopSlot]] != 1 && !PrizeScreen.unlocked[lockedSlots[shopSlot] - 1]);
                }
            } else {
                ++selected;
                if (state == 3 || state == 5) {
                    while (menuStates[selected] == 0) {
                        ++selected;
                    }
                } else if (state == 1) {
                    if (selected == 4) {
                        i = selected + 1;
                        selected = i;
                    }

                    if (selected == 5 && !shopAvailable) {
                        i = selected + 1;
                        selected = i;
                    }
                }
            }
        } else if (keyAction == 6) {
            if (!pictureOpen && state == 6) {
                shakeTimer = 10;
                if (shopSlot > 0) {
                    i = 0;
                    shopSlot = i;
                }
            }
        } else if (keyAction == 1 && !pictureOpen && state == 6 && shopSlot == 0) {
            i = lastSelection;
            shopSlot = i;
        }

        if (keyAction == 8) {
            // While betting, FIRE on bet button i sets the stake to 10, 20, 30 or 50 with icon i;
            // it is ignored while a pressed look is still held.
            if (state == 1 && idleCounter == 0) {
                if (selected < 4) {
                    switch (selected + 7) {
                        case 7:
                            GameState.bets[5] = 10;
                            GameState.betIcons[5] = 0;
                            break;
                        case 8:
                            GameState.bets[5] = 20;
                            GameState.betIcons[5] = 1;
                            break;
                        case 9:
                            GameState.bets[5] = 30;
                            GameState.betIcons[5] = 2;
                            break;
                        case 10:
                            GameState.bets[5] = 50;
                            GameState.betIcons[5] = 3;
                            break;
                        default:
                            break;
                    }

                    lastBetIndex = GameState.betIcons[5];
                    App.playTrack(5);
                } else if (selected == 5) {
                    App.playTrack(5);
                }
            } else if (state == 3 && idleCounter == 0) {
                // Player-turn actions by button: 0 ends the current hand, 1 takes a card, 2
                // doubles, 3 splits, 4 insures, 5 opens the shop. Buttons 0 and 1 first finish any
                // flight in progress.
                switch (selected) {
                    case 0:
                        if ((dealerFrame > 0 && cardArrived || !cardArrived) && GameState.splitActive) {
                            j = -1;

                            while (++j < GameState.counts[5]) {
                                barOffsetX[5][j] = barOffsetY[5][j] = 0;
                                flyProgress = 100;
                            }

                            if (!cardArrived) {
                                flyProgress = 100;
                            }
                            break;
                        }

                        // With a split, ending the first hand moves play to the second hand
                        // instead of to results.
                        if (GameState.splitActive && GameState.counts[6] <= 2 && !secondHand) {
                            menuStates[1] = 1;
                            selected = 1;
                            secondHand = true;
                            break;
                        }

                        setScreen(5);
                        break;
                    case 1:
                        j = -1;

                        while (++j < GameState.counts[5]) {
                            barOffsetX[5][j] = barOffsetY[5][j] = 0;
                            flyProgress = 100;
                        }

                        if (cardArrived) {
                            // Takes a card only when button 1 is not showing pressed, the hand is
                            // under 21 and cards have settled. cardArrived is then cleared so the
                            // next frame waits for the flight.
                            if (menuStates[1] != 3 && (secondHand && GameState.totals[6] < 21 || !secondHand && GameState.totals[5] < 21) && cardsSettled) {
                                GameState.dealCard(secondHand ? 6 : 5);
                            }

                            cardArrived = false;
                            break;
                        }

                        flyProgress = 100;
                        break;
                    case 2:
                        GameState.doubleDown();
                        break;
                    case 3:
                        if (splitAllowed) {
                            GameState.split();
                        }

                        splitAllowed = false;
                        break;
                    case 4:
                        GameState.insure();
                        insuranceAllowed = false;
                        break;
                    case 5:
                        setScreen(6);
                        break;
                    default:
                        break;
                }

                if (selected != 1) {
                    App.playTrack(5);
                }
            } else if (state == 6) {
                // FIRE in the shop leaves on the back cursor, buys a seat for sale that the player
                // can afford, reopens an unlocked seat's picture, or starts the price flash.
                if (shopSlot == 0) {
                    App.playTrack(5);
                    setScreen(1);
                } else {
                    if (PrizeScreen.state == 2 || PrizeScreen.state == 5) {
                        PrizeScreen.timer = 0;
                        resetInputState();
                        return;
                    }

                    if (pictureOpen) {
                        if (fxBuffer != null) {
                            fxBuffer = new int[2][50];
                        }

                        App.stopPlayback();
                        PrizeScreen.state = 5;
                        PrizeScreen.timer = 20;
                    } else if (playerStatus[lockedSlots[shopSlot]] == 1 && GameState.chips[5] >= Layout.prices[shopSlot - 1]) {
                        if (!pictureOpen) {
                            App.playTrack(8);
                            GameState.chips[lockedSlots[shopSlot]] += Layout.prices[shopSlot - 1];
                            GameState.chips[5] -= Layout.prices[shopSlot - 1];
                            PrizeScreen.unlocked[lockedSlots[shopSlot] - 1] = true;
                            playerStatus[lockedSlots[shopSlot]] = 0;
                            PrizeScreen.selected = lockedSlots[shopSlot] - 1;
                            App.saveSettings();
                            j = 0;

                            while (++j < 6) {
                                if (playerStatus[j] != 2) {
                                    // The counters are redrawn into the snapshot, since it still
                                    // shows the amounts from before the purchase.
                                    drawNumber(bufferGraphics, GameState.chips[j], 6, Layout.amountPos[j - 1][0], Layout.amountPos[j - 1][1], j == 5 ? 3 : (GameState.chips[j] > 0 ? 0 : 2));
                                }
                            }

                            // The shop is drawn into the snapshot before pictureOpen is set, so
                            // the picture opens over the shop's current look.
                            drawShop(bufferGraphics);
                            pictureOpen = true;

                            try {
                                PrizeScreen.loadAssets();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            PrizeScreen.dropCurtain();
                        }
                    } else if (PrizeScreen.unlocked[lockedSlots[shopSlot] - 1]) {
                        App.playTrack(5);
                        PrizeScreen.selected = lockedSlots[shopSlot] - 1;
                        drawShop(bufferGraphics);
                        pictureOpen = true;

                        try {
                            PrizeScreen.loadAssets();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        PrizeScreen.dropCurtain();
                    } else if (playerStatus[lockedSlots[shopSlot]] == 1 && GameState.chips[5] < Layout.prices[shopSlot - 1]) {
                        shakeTimer = 0;
                    }
                }
            }
        }

        // Brings selected back into 0 to 6 after stepping past either end.
        if (selected >= 7) {
            i = selected - 7;
            selected = i;
        } else if (selected < 0) {
            i = selected + 7;
            selected = i;
        }

        PrizeScreen.started = false;
        resetInputState();
    }

    /**
     * Switches table screens. The old screen's leave steps run only when the screen really
     * changes, the new screen's enter steps always run, and state is assigned last.
     */
    private static void setScreen(int newState) {
        if (newState != state) {
            idleCounter = 0;
            resetInputState();
            int i;
            switch (state) {
                case 2:
                    animCounter = 0;
                    buttonFrames = null;
                    Resources.release();
                    break;
                case 4:
                    buttonFrames = null;
                    Resources.release();
                    break;
                case 5:
                    GameState.finishRound();
                    App.stopPlayback();
                    i = 0;

                    while (++i < 6) {
                        lastValues[i] = GameState.chips[i];
                        deltas[i] = 0;
                    }

                    i = 0;

                    // Seats under 10 chips go out. The first time, a seat in play that was never
                    // bought is appended to lockedSlots; seats already bought get status 2.
                    while (++i < 5) {
                        if (GameState.chips[i] < 10) {
                            if (playerStatus[i] == 0 && !PrizeScreen.unlocked[i - 1]) {
                                lockedSlots[++lockedCount] = i;
                            }

                            playerStatus[i] = 1;
                            if (PrizeScreen.unlocked[i - 1]) {
                                playerStatus[i] = 2;
                            }
                        }
                    }
                    break;
                case 6:
                    i = 0;

                    while (++i < 6) {
                        lastValues[i] = GameState.chips[i];
                        deltas[i] = 0;
                    }

                    cursorFrames = null;
                    buffer = null;
                    bufferGraphics = null;
                    selected = 5;
                    lastStates[5] = menuStates[5] = 2;
                    break;
                default:
                    break;
            }
        }

        switch (newState) {
            case 2: {
                pendingReset = false;
                GameState.startRound();
                int i = -1;

                // Opening cards of rows 0 to 4 in play start at the deal origin.
                while (++i < 5) {
                    int j = 2;

                    while (--j >= 0) {
                        if (playerStatus[i] == 0) {
                            dealPositions[i][j][0] = 36;
                            dealPositions[i][j][1] = 10;
                        }
                    }
                }

                // deal order alternates between rounds
                if (++roundCount % 2 != 0) {
                    int n = 0;
                    int k = -1;

                    while (++k < menuOrder.length) {
                        int col = -1;

                        while (++col < 2) {
                            if (playerStatus[menuOrder[k]] == 0) {
                                // Each card's delay grows by 10 in deal order. In an even round
                                // with every row in play, first cards get -10 to -60 and second
                                // cards -70 to -120.
                                dealProgress[menuOrder[k]][col] = -10 * ++n;
                            }
                        }
                    }
                } else {
                    int n = 0;
                    int col = -1;

                    while (++col < 2) {
                        int k = -1;

                        while (++k < menuOrder.length) {
                            if (playerStatus[menuOrder[k]] == 0) {
                                dealProgress[menuOrder[k]][col] = -10 * ++n;
                            }
                        }
                    }
                }

                flipSteps[3] = flipSteps[2] = flipSteps[1] = flipSteps[0] = 0;
                dealerFlipSteps[1] = dealerFlipSteps[0] = 0;
                soundPlayed = false;
                initDealTargets();
                updateMenuStates();
                buildButtonFrames();
                Resources.release();
                selected = 1;
                GameState.dealInitial();
                break;
            }
            case 4: {
                subState = 3;
                int i = 6;

                while (++i < 11) {
                    menuStates[i] = 1;
                }

                menuStates[lastBetIndex + 7] = 2;
                selected = lastBetIndex;
                buildButtonFrames();
                break;
            }
            case 5:
                elapsedTime = 0L;
                messageShown = false;
                pausedTime = System.currentTimeMillis();
                secondHand = false;
                GameState.settle();
                break;
            case 6:
                if (hasLockedSlot) {
                    int i = 0;

                    do {
                        ++i;
                        if (i >= lockedCount + 1) {
                            break;
                        }

                        shopSlot = i;
                    } while (playerStatus[lockedSlots[shopSlot]] != 1);
                } else {
                    shopSlot = lastSelection;
                }

                // The snapshot is taken while state still holds the previous screen, so it shows
                // that screen's table.
                bufferGraphics = (buffer = Image.createImage(128, 128)).getGraphics();
                instance.render(bufferGraphics);
                fxBuffer = new int[2][50];
                cursorFrames = buildFrames(buttonImages[11][1], buttonImages[11][2], 3);
                break;
            default:
                break;
        }

        // Setting nextState too stops applyStateChange from treating this as a pending change.
        state = newState;
        nextState = newState;
    }

    /**
     * Finishes all animations, then picks the screen to resume in: results resume at the fade back
     * (4), the fade and the shop resume at betting (1), and a deal that drawDeal had not finished
     * resumes at player turns (3).
     */
    private static int mapState(int s) {
        completeAnimations();
        int i = -1;

        while (++i < 6) {
            int j = 2;

            while (--j >= 0) {
                dealProgress[i][j] = 50;
            }
        }

        s = (s == 4) ? 1 : ((s == 5) ? 4 : ((s == 6) ? 1 : s));
        s = (s == 2 && !dealDone) ? 3 : s;
        return s;
    }

    /**
     * Jumps every running animation to its end: card slides, the flight, the deal and the
     * counters. After the first 0.5 s of results, it also moves on (or, with a split, sets
     * pendingReset for drawResult).
     */
    public static void completeAnimations() {
        if (!cardsSettled) {
            int i = -1;

            while (++i < GameState.counts[5]) {
                cardPositions[5][i][0] = cardTargets[5][i][0];
                cardPositions[5][i][1] = cardTargets[5][i][1];
                cardOffsetX[5][i] = cardOffsetY[5][i] = 0;
            }

            i = -1;

            while (++i < GameState.counts[6]) {
                cardPositions[6][i][0] = cardTargets[6][i][0];
                cardPositions[6][i][1] = cardTargets[6][i][1];
                cardOffsetX[6][i] = cardOffsetY[6][i] = 0;
            }

            // Setting the target to the position ends the flight; the next drawHands then resets
            // it to the origin.
            flyTarget[1] = flyPosition[1];
            flyTarget[0] = flyPosition[0];
            cardsSettled = true;
        }

        if (state == 5 && elapsedTime > 500L) {
            App.stopPlayback();
            if (!GameState.splitActive) {
                setScreen(4);
            } else {
                pendingReset = true;
            }
        }

        int i = -1;

        while (++i < 6) {
            int j = 2;

            while (--j >= 0) {
                if (dealProgress[i][j] < 30) {
                }

                dealProgress[i][j] = 50;
            }
        }

        i = -1;

        while (++i < GameState.counts[5]) {
            barOffsetX[5][i] = barOffsetY[5][i] = 0;
            flyProgress = 100;
        }

        i = 0;

        while (++i < 6) {
            deltas[i] = 0;
            lastValues[i] = GameState.chips[i];
        }
    }

    /**
     * Presses are dropped during the cooldown. In the game, the press is recorded for the next
     * handleMenuInput and may skip animations at once. Outside it, the press is queued for paint.
     */
    public final void keyPressed(int keyCode) {
        if (inputCooldown > 0) {
            resetInputState();
            return;
        }

        // KEY_POUND quits the application from any screen.
        if (keyCode == 35) {
            App.exit();
            return;
        }

        if (gameActive) {
            keyDown = 1;
            lastKey = keyCode;
            keyAction = mapKey(lastKey);
            switch (lastKey) {
                // KEY_STAR leaves the table for PrizeScreen's screen, recording the current screen
                // in prevState.
                case 42:
                    if (!pictureOpen) {
                        try {
                            prevState = nextState = state;
                            gameActive = false;
                            PrizeScreen.setAction(-1, 0);
                            App.playTrack(0);
                            return;
                        } catch (Exception ex) {
                        }
                    }
                    break;
                case 48:
                    App.stopPlayback();
                    // Sets both flags true only when both were false; otherwise it sets both
                    // false.
                    App.introEnabled = App.effectsEnabled = !App.introEnabled && !App.effectsEnabled;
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

            // A press during animations finishes them and is consumed; the key mapped to 13 always
            // passes through so exit still works.
            if (keyAction != 13) {
                // A hand of 21 or more without a split goes straight to results.
                if (GameState.totals[5] >= 21 && !GameState.splitActive && state == 3) {
                    completeAnimations();
                    setScreen(5);
                    return;
                }

                if (idleCounter != 0 && state == 1 || state == 2 || state == 4 || state == 5 || (!cardsSettled || !cardArrived || GameState.handFinished) && state == 3) {
                    waitCounter = 0;
                    completeAnimations();
                    resetInputState();
                    return;
                }
            }
        } else if (RippleScreen.menus != null && Screens.current != RippleScreen.menus[7] && Screens.current != RippleScreen.menus[8]) {
            if (!pressPending) {
                pressPending = true;
                lastKey = keyCode;
                return;
            }

            keyPending = true;
            pendingKey = keyCode;
        }
    }

    /**
     * In the game a release only clears input. Elsewhere it fills the same two-slot queue that
     * presses use.
     */
    public final void keyReleased(int keyCode) {
        if (gameActive) {
            resetInputState();
            return;
        }

        if (keyCode == 35) {
            return;
        }

        if (!releaseQueued) {
            releaseQueued = true;
            queuedKeyRelease = keyCode;
            return;
        }

        releasePending = true;
        queuedKeyCode = keyCode;
    }

    /**
     * Maps key codes to Canvas game actions: keypad 2, 4, 6, 8 and 5 give UP, LEFT, RIGHT, DOWN
     * and FIRE, 1 and 3 give GAME_A and GAME_B. Codes -11, -8 and -7 give 13, which
     * handleMenuInput treats as exit. Other codes ask getGameAction, and a failure gives 0.
     */
    public static int mapKey(int keyCode) {
        int mapped = 0;
        switch (keyCode) {
            case -11:
            case -8:
            case -7:
                mapped = 13;
                break;
            case -6:
            case 53:
                mapped = 8;
                break;
            case 35:
            case 42:
            case 55:
            case 57:
                mapped = 0;
                break;
            case 49:
                mapped = 9;
                break;
            case 50:
                mapped = 1;
                break;
            case 51:
                mapped = 10;
                break;
            case 52:
                mapped = 2;
                break;
            case 54:
                mapped = 5;
                break;
            case 56:
                mapped = 6;
                break;
            default:
                try {
                    mapped = instance.getGameAction(keyCode);
                } catch (Exception ex) {
                }
                break;
        }

        return mapped;
    }

    /**
     * Reads startIndex before notifying startThread, so the caller may reuse it. An index of 0 or
     * more runs one init action and exits the app on any failure; -1 runs the repaint loop until
     * quit.
     */
    public final void run() {
        int idx = startIndex;
        synchronized (instance) {
            instance.notifyAll();
        }

        if (idx >= 0) {
            try {
                initAction(idx);
            } catch (Throwable t) {
                App.exit();
            }
        } else {
            while (!quit) {
                synchronized (thread) {
                    try {
                        if (!repaintRequested) {
                            if (useTimer) {
                                thread.wait(50L);
                            } else {
                                thread.wait();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                if (useTimer || repaintRequested) {
                    // Requests a frame only when no paint is running; otherwise paintWaiting asks
                    // paint to wake the loop when it finishes.
                    if (!(paintWaiting = paintState == 1)) {
                        paintState = 0;
                        instance.repaint(0, 0, 128, 128);
                    }
                }
            }
        }
    }

    /**
     * Asks the loop for one frame and yields so it can run.
     */
    private static void wakeUp() {
        if (!repaintRequested) {
            synchronized (thread) {
                repaintRequested = true;
                thread.notify();
            }
        }

        Thread.yield();
    }

    /**
     * Starts a worker running init action action and blocks until that thread has read startIndex.
     */
    public static Thread startThread(int action) {
        Thread t = new Thread(instance);
        startIndex = action;
        synchronized (instance) {
            t.start();

            try {
                instance.wait();
            } catch (Exception ex) {
            }
        }

        return t;
    }

    /**
     * Notifies the loop so a wait without a timeout re-reads the new mode.
     */
    public static void setUseTimer(boolean use) {
        useTimer = use;
        synchronized (thread) {
            thread.notify();
        }
    }

    /**
     * Reads the second image into an int[] padded with one extra row and two slots, clears its key
     * color, stores width and height in the last two slots, then morphs the first image into it.
     */
    private static Object[] buildFrames(Image src1, Image src2, int count) {
        int imw;
        int imh;
        int[] rgb2 = new int[(imw = src2.getWidth()) * ((imh = src2.getHeight()) + 1) + 2];
        src2.getRGB(rgb2, 0, imw, 0, 0, imw, imh);
        // The key is cleared before the size is written, so the stored width and height are never
        // zeroed.
        clearKey(rgb2);
        rgb2[rgb2.length - 2] = imw;
        rgb2[rgb2.length - 1] = imh;
        return scaleFrames(src1, rgb2, count);
    }

    // Builds count + 1 frames morphing the image into the second pixel set (size and color)
    private static Object[] scaleFrames(Image src, int[] secondaryData, int variantCount) {
        Object[] result = new Object[variantCount + 2];
        int srcWidth;
        int srcHeight;
        int[] srcData = new int[(srcWidth = src.getWidth()) * ((srcHeight = src.getHeight()) + 1)];
        src.getRGB(srcData, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        clearKey(srcData);
        int targetHeight = secondaryData[secondaryData.length - 1];
        int secondaryWidth = secondaryData[secondaryData.length - 2];
        int i = variantCount;

        if (variantCount >= 0) {
            do {
                // Size moves linearly with i. For a 12-wide image morphing to 18 wide with
                // variantCount 3, frames 0 to 3 are 12, 14, 16 and 18 wide.
                int variantWidth = srcWidth + (secondaryWidth - srcWidth) * i / variantCount;
                int variantHeight = srcHeight + (targetHeight - srcHeight) * i / variantCount;
                int[] scaledVariant = new int[variantWidth * (variantHeight + 1) + 2];

                int y = -1;
                while (++y < variantHeight) {
                    int x = -1;
                    while (++x < variantWidth) {
                        // Nearest-neighbour sampling: the row is scaled first and then multiplied
                        // by the source width.
                        int primaryColor = srcData[y * srcHeight / variantHeight * srcWidth + x * srcWidth / variantWidth];
                        int secondaryColor = secondaryData[y * targetHeight / variantHeight * secondaryWidth + x * secondaryWidth / variantWidth];

                        // Frame 0 is all source and frame variantCount all second image; with 3
                        // frames, the factors are 0, 85, 170 and 256.
                        int blendFactor = (i << 8) / variantCount;
                        int alpha = primaryColor >>> 24;
                        int alphaSecond = secondaryColor >>> 24;

                        int red = primaryColor >>> 16 & 255;
                        int redSecond = secondaryColor >>> 16 & 255;

                        int green = primaryColor >>> 8 & 255;
                        int greenSecond = secondaryColor >>> 8 & 255;

                        int blue = primaryColor & 255;

                        // + binds tighter than << and | binds loosest, so each blended channel is
                        // shifted into place and the four are ORed together.
                        scaledVariant[y * variantWidth + x] = alpha + ((alphaSecond - alpha) * blendFactor >> 8) << 24
                                | red + ((redSecond - red) * blendFactor >> 8) << 16
                                | green + ((greenSecond - green) * blendFactor >> 8) << 8
                                | blue + (((secondaryColor & 255) - blue) * blendFactor >> 8);
                    }
                }

                scaledVariant[scaledVariant.length - 2] = variantWidth;
                scaledVariant[scaledVariant.length - 1] = variantHeight;
                result[i] = scaledVariant;
            } while (--i >= 0);
        }

        return result;
    }

    /**
     * Zeroes every pixel equal to transparentColor or to pixel 0. Pixel 0 is cleared last, so the
     * comparison sees its original value throughout.
     */
    private static void clearKey(int[] pixels) {
        int i = pixels.length;

        while (--i >= 0) {
            if (pixels[i] == transparentColor || pixels[i] == pixels[0]) {
                pixels[i] = 0;
            }
        }
    }

    /**
     * Draws a card at (x, y), face up from parts and glyph strip 68, or face down as image 75.
     */
    private static void drawCard(Graphics g, int x, int y, boolean faceUp, int value) {
        // Codes 48 to 51 become 0 to 3 and the rest move up four, so rank = value >> 2 and suit =
        // value & 3. Code 50 becomes rank 0, suit 2.
        if (value > 47) {
            value -= 48;
        } else {
            value += 4;
        }

        int i;
        Image icon;
        if (faceUp) {
            i = value & 3;
            int j;
            // Suits 0 and 1 use card parts 3 to 5 and the second rank strip; suits 2 and 3 use
            // parts 0 to 2 and the first.
            int k = (j = (i & 2) == 0 ? 1 : 0) != 0 ? 3 : 0;
            g.drawImage(cardImages[k], x, y, 0);
            g.drawImage(cardImages[++k], x, y + 1, 0);
            g.drawImage(cardImages[++k], x, y + 21, 0);
            g.setClip(14 - Layout.suitWidths[i] + x, 2 + y, Layout.suitWidths[i], 6);
            g.drawImage(Resources.loadImage(68), 14 - Layout.suitOffsets[i] - Layout.suitWidths[i] + x, 2 + y, 0);
            g.setClip(2 + x, 2 + y, Layout.rankWidths[value >> 2], 6);
            g.drawImage(Resources.loadImage(68), x + 2 - Layout.rankOffsets[value >> 2] - (j != 0 ? Layout.rankStrip2X : Layout.rankStripX), 2 + y, 0);
            g.setClip(2 + x, 14 + y, Layout.suitWidths[i], 6);
            // The bottom glyphs come from the strip's lower six-pixel row, hence the image is
            // placed 6 pixels above its clip.
            g.drawImage(Resources.loadImage(68), 2 + x - Layout.suitOffsets[i], 8 + y, 0);
            g.setClip(14 - Layout.rankWidths[value >> 2] + x, 14 + y, Layout.rankWidths[value >> 2], 6);
            icon = Resources.loadImage(68);
            y = 8 + y;
            x = 14 - Layout.rankWidths[value >> 2] - Layout.rankOffsets[value >> 2] + x - (j != 0 ? Layout.rankStrip2X : Layout.rankStripX);
        } else {
            icon = Resources.loadImage(75);
        }

        g.drawImage(icon, x, y, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Counts decimal digits, giving 1 for 0 and for any negative value.
     */
    private static int getDigitCount(int n) {
        int count = 1;

        while ((n /= 10) > 0) {
            ++count;
        }

        return count;
    }

    /**
     * Right-aligns value at x in length glyphs of 4 pixels on a 5-pixel pitch, padding with glyph
     * 0. For example, 120 at length 6 reads 000120. A negative value gives up one position for a
     * 2×2 minus mark in the matching color.
     */
    private static void drawNumber(Graphics g, int value, int length, int x, int y, int color) {
        int i = 0;
        int dx = x - 4;
        boolean negative = value < 0;
        int rest = negative ? -value : value;
        int width = length * 5 - 1;
        if (length == 6) {
            g.setColor(0);
            g.fillRect(x - width, y - 5, width, 5);
        }

        // In the snapshot, the player's counter is redrawn on the matching part of image 1 instead
        // of the black box.
        if (color == 3 && g == bufferGraphics) {
            Image background = Image.createImage(width, 5);
            background.getGraphics().drawImage(Resources.loadImage(1), -x + width, -y + 5, 0);
            g.drawImage(background, x - width, y - 5, 0);
        }

        for (; rest > 0 || i == 0; i++) {
            int digit = rest % 10;
            rest /= 10;
            dx = x - 5 * i - 4;
            g.setClip(x - width, y - 5, width, 5);
            g.clipRect(dx, y - 5, 4, 5);
            g.drawImage(digitImages[color], dx - digit * 4, y - 5, 0);
        }

        if (negative) {
            length--;
        }

        for (; i < length; i++) {
            dx = x - 5 * i - 4;
            g.setClip(dx, y - 5, 4, 5);
            g.drawImage(digitImages[color], dx, y - 5, 0);
        }

        if (negative) {
            g.setColor(color == 0 ? 16777215 : (color == 2 ? 16711680 : (color == 3 ? 65535 : 0)));
            dx -= 5;
            g.setClip(dx, y - 5, 4, 5);
            g.fillRect(dx + 1, y - 2 - 1, 2, 2);
        }

        resetClip(g);
    }

    /**
     * Right-aligns value at x using 5-pixel glyphs from strip 81 on a 6-pixel pitch.
     */
    private static void drawSmallNumber(Graphics g, int value, int x, int y) {
        int digits = getDigitCount(value);
        int i = 0;
        int width = digits * 6 - 1;

        for (; value > 0 || i == 0; ++i) {
            int digit = value % 10;
            value /= 10;
            int dx = x - 6 * i - 5;
            g.setClip(x - width, y - 6, width, 6);
            g.clipRect(dx, y - 6, 5, 6);
            g.drawImage(Resources.loadImage(81), dx - digit * 5, y - 6, 0);
        }

        for (; i < digits; ++i) {
            int dx = x - 6 * i - 5;
            g.setClip(dx, y - 6, 5, 6);
            g.drawImage(Resources.loadImage(81), dx, y - 6, 0);
        }

        resetClip(g);
    }

    /**
     * Draws a price like drawSmallNumber. When warning is false, it uses a copy of the strip
     * tinted red by shakeTimer: from 0, shake runs 4, 3, 2, 1, 0, so the strength climbs 0, 64,
     * 128, 192, 256 and then falls back by frame 8.
     */
    private static void drawPrice(Graphics g, int value, int x, int y, boolean warning) {
        int shake = Math.abs(shakeTimer % 8 - 4);
        int digits = getDigitCount(value);
        int i = 0;
        Image img;
        if (!warning && ++shakeTimer < 9) {
            byte[] data = new byte[Resources.loadBytes(81).length];
            System.arraycopy(Resources.loadBytes(81), 0, data, 0, data.length);
            tint(data, 16711680, 256 - shake * 64);
            img = Image.createImage(data, 0, data.length);
        } else {
            img = Resources.loadImage(81);
        }

        int width = digits * 6 - 1;

        for (; value > 0 || i == 0; ++i) {
            int digit = value % 10;
            value /= 10;
            int dx = x - 6 * i - 5;
            g.setClip(x - width, y - 6, width, 6);
            g.clipRect(dx, y - 6, 5, 6);
            g.drawImage(img, dx - digit * 5, y - 6, 0);
        }

        for (; i < digits; ++i) {
            int dx = x - 6 * i - 5;
            g.setClip(dx, y - 6, 5, 6);
            g.drawImage(img, dx, y - 6, 0);
        }

        resetClip(g);
    }

    // Each particle takes five slots, read from the top down: life, dx, dy, x, y
    private static void drawSparks(Graphics g, int centerX, int centerY, int phase) {
        // Two emitters circle the centre on opposite sides, 12 pixels across and 15 down, using
        // the byte table like the seat markers.
        ++sparkTick;
        int i = -1;

        while (++i < 2) {
            int[] particles = fxBuffer[i];
            int x = centerX + (i == 1 ? -1 : 1) * 12 * Resources.loadBytes(13)[sparkTick % 128 * 6 & 255] / 127;
            int y = centerY + (i == 1 ? -1 : 1) * 15 * Resources.loadBytes(13)[sparkTick % 128 * 6 + 64 & 255] / 127;
            g.drawRegion(Resources.loadImage(143), (sparkTick & 4) == 0 ? 12 : 8, 0, 4, 5, 0, x, y, 0);
            boolean spawned = false;
            int pos = particles.length - 1;

            // Walks the ten particles from the top of the array. The first dead particle found is
            // respawned with life 10 at the emitter, so at most one spawns per emitter per frame.
            while (pos > 0) {
                int life;
                if ((life = particles[pos]) == 0) {
                    if (!spawned) {
                        spawned = true;
                        particles[pos] = 10;
                        particles[pos - 1] = GameState.random() % 18 - 9;
                        particles[pos - 2] = GameState.random() % 18 - 9;
                        particles[pos - 3] = x;
                        particles[pos - 4] = y;
                    }

                    pos -= 5;
                } else {
                    --life;
                    particles[pos] = life;
                    int vx = particles[pos - 1];
                    int vy = particles[pos - 2];
                    // x moves by a tenth of vx per frame lived, while the stored y also sinks by
                    // (10 - life) / 5 each frame, which bends the path downward.
                    int currentX = particles[pos - 3] + vx * (10 - life) / 10;
                    int currentY = (particles[pos - 4] += (10 - life) / 5) + vy * (10 - life) / 10;
                    pos -= 5;
                    // Life 9 to 5 uses the sprite at x 4, and life 4 to 0 the one at x 0.
                    g.drawRegion(Resources.loadImage(143), 4 * (2 * life / 10), 0, 4, 5, 0, currentX, currentY, 0);
                }
            }
        }
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    // Blends the PNG palette (PLTE chunk) toward the given color and rewrites the chunk CRC
    private static void tint(byte[] data, int color, int strength) {
        byte[] signature = new byte[]{80, 76, 84, 69};
        int i = 0;
        int j = 0;
        int len = data.length;
        int[] channels = new int[3];
        int k = 3;

        while (--k >= 0) {
            // Splits color into channels 0, 1 and 2 as red, green and blue.
            channels[k] = color >> (2 - k << 3) & 255;
        }

        // Scans for the chunk type; i ends just past it, at the first palette byte.
        while (i < len) {
            if (data[i++] == signature[j]) {
                j++;
            } else {
                j = 0;
            }

            if (j >= 4) {
                break;
            }
        }

        if (i < len) {
            // The low two bytes of the big-endian chunk length just before the type give the
            // palette byte count, three per entry.
            int count = (data[i - 5] & 255) + ((data[i - 6] & 255) << 8);
            k = i - 1;
            int start = i - 4;
            int v = 0;

            while (count-- > 0) {
                ++k;
                int orig;
                int target;
                // Each byte moves toward its channel by strength / 256. At strength 140 toward
                // black, 200 becomes 200 × 116 >> 8 = 90.
                if ((orig = data[k] & 255) < (target = channels[v++ % 3])) {
                    data[k] = (byte) (orig + ((target - orig) * strength >> 8));
                } else {
                    data[k] = (byte) (target + ((orig - target) * (256 - strength) >> 8));
                }
            }

            ++k;
            // The CRC covers the chunk type and data, from start to the last palette byte, and is
            // written big-endian in the four bytes after it.
            int crc = (int) (crc32(data, start, k - start) & 0xFFFFFFFFL);
            data[k] = (byte) (crc >> 24 & 255);
            ++k;
            data[k] = (byte) (crc >> 16 & 255);
            ++k;
            data[k] = (byte) (crc >> 8 & 255);
            ++k;
            data[k] = (byte) (crc & 255);
        }
    }

    /**
     * CRC-32 over len bytes using crcTable. The sign extension of a negative byte only affects
     * bits above the low eight, which & 255 removes.
     */
    private static long crc32(byte[] data, int offset, int len) {
        long crc;
        int i = offset;
        crc = 4294967295L;
        while (i < offset + len) {
            crc = crcTable[(int) ((crc ^ (long) data[i]) & 255L)] ^ crc >> 8;
            ++i;
        }

        return crc ^ 4294967295L;
    }

    /**
     * Leaves the old menu screen and enters nextState, releasing resources in between, and repeats
     * until they match. Queued keys are dropped and the input cooldown restarts, so no key meant
     * for the old screen reaches the new one.
     */
    private static void applyStateChange() throws Exception {
        while (state != nextState) {
            switch (state) {
                case -3:
                    PrizeScreen.releaseAssets();
                    break;
                case -2:
                    RippleScreen.loadResources();
                    break;
                default:
                    break;
            }

            Resources.release();
            switch (state = nextState) {
                case -3:
                    PrizeScreen.prepare();
                    break;
                case -2:
                    RippleScreen.refreshMenus();
                    break;
                case -1:
                    if (RippleScreen.frame == -1) {
                        RippleScreen.buildRippleImage();
                    }
                    break;
                default:
                    break;
            }

            releaseQueued = false;
            releasePending = false;
            pressPending = false;
            keyPending = false;
            inputCooldown = 3;
        }
    }

    /**
     * Init action 0 loads the game through RippleScreen.loadGame; other indices do nothing.
     */
    private static void initAction(int index) throws Exception {
        switch (index) {
            case 0:
                RippleScreen.loadGame();
                break;
            default:
                break;
        }
    }

    /**
     * In the game, draws the table and the current state's layer, and exits the app on any
     * failure. Outside it, draws the menu, prize or ripple screen, building the intro menus when
     * the ripple reaches frame 35.
     */
    private void drawCurrent(Graphics g) throws Throwable {
        if (gameActive) {
            if (state < 1) {
                return;
            }

            try {
                render(g);
                switch (state) {
                    case 2:
                        drawDeal(g);
                        drawButtonFade(g, subState = subState >= 3 ? 3 : subState + 1);
                        break;
                    case 4:
                        drawButtonFade(g, --subState);
                        break;
                    case 5:
                        drawResult(g);
                        break;
                    case 6:
                        drawShop(g);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                App.exit();
            }
        } else {
            switch (state) {
                case -3:
                    PrizeScreen.draw(g);
                    break;
                case -2:
                    exitRequested = false;
                    Screens.draw(g);
                    break;
                case -1:
                    if (RippleScreen.frame >= 0 && RippleScreen.frame <= 34) {
                        RippleScreen.drawRipple(g);
                        break;
                    }

                    if (RippleScreen.frame == 35) {
                        RippleScreen.buildIntroMenus();
                    }
                    break;
                default:
                    break;
            }
        }

        // The hint is drawn on a menu screen once no change is pending, or over an open picture in
        // the shop.
        if (state == nextState && Screens.pending < 0 && !gameActive || gameActive && pictureOpen) {
            RippleScreen.drawHint(g);
        }
    }

    /**
     * Handles queued keys outside the game: keypad 0 toggles intro and effects once App.ready is
     * set, KEY_POUND quits, and other keys go to PrizeScreen or Screens depending on state.
     */
    private static void routeKey(int keyCode, int mappedKey) throws Exception {
        if (App.ready && keyCode == 48) {
            App.stopPlayback();
            App.introEnabled = App.effectsEnabled = !App.introEnabled && !App.effectsEnabled;
            return;
        }

        if (keyCode == 35) {
            App.exit();
            return;
        }

        switch (state) {
            case -3:
                PrizeScreen.handleInput(mappedKey);
                break;
            case -2:
                Screens.handleKey(mappedKey);
                return;
            case -1:
                return;
            default:
                break;
        }
    }
}
