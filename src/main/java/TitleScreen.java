/*
 * Runs a five-slot title menu as a state machine in static fields: state picks what paint draws
 * each frame and how keyPressed treats a key. Choosing an unlocked corner slot runs a 20-frame
 * curtain (state 2), then state 4 loads that slot's picture and state 3 shows it between border
 * images. There keys page among unlocked slots or start a reveal (state 5) back to the menu. The
 * centre slot opens state 6, a rotating tiled copy of a slot icon painted through a pixel buffer.
 * show sets the entry state and leave's action, and open loads what paint draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TitleScreen
implements FrameListener
{
    /**
     * Top-left x,y of slots 0 to 4, read in pairs by drawMenu: slots 1 and 2 on top, 0 and 3 at
     * the bottom, 4 in the middle; keyPressed's key maps follow this layout.
     */
    public static final int MENU_POSITIONS[] = { 9,107,  9,10,  87,10,  87,107, 48,58 };
    /**
     * 564 = 4 × 141 covers the vertical shade strip paint draws over the picture; the 110 × 4
     * horizontal strip reads only the first 440 entries.
     */
    public static int[] shadePixels;
    public static int selected;
    /**
     * 0 menu, 1 menu counting down, 2 curtain falling, 3 picture shown, 4 picture loading, 5
     * reveal back to the menu, 6 rotating background.
     */
    public static int state;
    public static int offsetX;
    public static int offsetY;
    public static int returnAction;
    public static boolean[] unlocked;
    public static boolean resumed;
    public static int timer;
    public static int frame;
    /**
     * One particle array per rope point, 90 ints = 18 particles of five ints each; a life of 0
     * marks a free particle.
     */
    public static int[][] gameCodes;
    public static int phase;
    public static int tick;
    public static int[] spritePixels;
    public static int[] buffer;
    public static int waveTick;
    public static int scrollX;
    public static int slopeX;
    public static int slopeY;
    public static int jitter;
    public static int phaseIndex;
    public static int imageIndex;
    public static int flashTimer;
    public static boolean flashActive;
    /**
     * Per phaseIndex, the offset from each written pixel to the one cleared beside it: +128 below,
     * -129 up-left, -127 up-right.
     */
    public static int[] phaseOffsets = new int[] { 128, -129, 128, -127 };

    public static void preload() throws Exception {
        Resources.request(61, 2);
        Resources.request(62, 2);
        Resources.request(63, 2);
        Resources.request(65, 2);
        Resources.request(64, 2);
        Resources.loadPending();
        if (shadePixels == null) {
            shadePixels = new int[564];
            int index = shadePixels.length;
            while (--index >= 0) {
                TitleScreen.shadePixels[index] = -2013265920;
            }
        }
        Resources.cleanup();
    }

    public static void open() throws Exception {
        if (GameCanvas.mode == 6) {
            if (returnAction == -1) {
                GameCanvas.backGraphics = null;
                GameCanvas.backImage = null;
            }
        }
        Resources.requestGroup(1048629, 1);
        Resources.loadPending();
        Resources.cleanup();
        if (shadePixels == null) {
            shadePixels = new int[564];
            int index = shadePixels.length;
            while (--index >= 0) {
                TitleScreen.shadePixels[index] = -2013265920;
            }
        }
        // Locked icons are built only when missing: each slot icon's bytes (53 to 56) are copied
        // and decoded into a new image stored at LOCKED_ICONS plus the slot, so the decode works
        // on the copy rather than the fetched array.
        if (Resources.isMissing(FrameListener.LOCKED_ICONS)) {
            int icon = 4;
            while (--icon >= 0) {
                byte[] data = Resources.getBytes(53 + icon);
                Resources.releaseBytes(53 + icon);
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                Util.decode(copy, 0, 128);
                Resources.putImage(FrameListener.LOCKED_ICONS + icon, Image.createImage(copy, 0, copy.length));
            }
            Resources.markGroup(196661, 1);
        }
        if (TitleScreen.state == 6) {
            TitleScreen.initBackground();
        }
    }

    public static void clear() {
        Resources.markGroup(1048629, 3);
    }

    public static void show(int action, int mode) throws Exception {
        TitleScreen.returnAction = action;
        TitleScreen.resetParticles();
        // The centre slot counts as unlocked only when all of slots 0 to 3 are.
        unlocked[4] = true;
        int slot = -1;
        while (++slot < 4) {
            if (unlocked[slot]) continue;
            unlocked[4] = false;
        }
        GameCanvas.pendingMode = -3;
        TitleScreen.state = mode == 4 ? 6 : 0;
    }

    public static void leave() throws Exception {
        switch (returnAction) {
            case -1: {
                App.stopPlayback();
                GameCanvas.restore();
                TitleScreen.resumed = true;
                GameCanvas.pendingMode = GameCanvas.previousMode = GameCanvas.mode;
                GameCanvas.needsRepaint = true;
                // In mode 6 the scene is rendered into a new 128 × 160 back image, which paint's
                // state 5 shows when fromGame is set.
                if (GameCanvas.mode == 6) {
                    GameCanvas.backImage = Image.createImage(128, 160);
                    GameCanvas.backGraphics = GameCanvas.backImage.getGraphics();
                    GameCanvas.scene.render(GameCanvas.backGraphics);
                }
                TitleScreen.clear();
                Thread.yield();
                break;
            }
            case 2: {
                Control.launch(false);
                return;
            }
            default:
                break;
        }
    }

    public static void paint(Graphics graphics) throws Exception {
        if (!GameCanvas.fromGame) {
            App.playMusic(0);
        }
        Control.inputEnabled = false;
        Image image = TitleScreen.state == 3 && Resources.hasImage(196678 + TitleScreen.selected)
                ? Resources.getImage(196678 + TitleScreen.selected) : null;
        // Border image offsets: 0 draws them in place, negative values draw them partly off screen
        // while they slide in, and 1 hides them.
        int topOffset = 0;
        int sideOffset = 0;
        // Read as 256 signed bytes (index & 0xFF); each wave term below is scaled by 15/127 to
        // about ±15 pixels.
        byte[] wave = Resources.getBytes(14);
        switch (TitleScreen.state) {
            case 0:
            case 1: {
                if (TitleScreen.state == 1) {
                    if (TitleScreen.timer-- == 0) {
                        TitleScreen.startCountdown();
                    }
                }
                Control.inputEnabled = true;
                sideOffset = 1;
                topOffset = 1;
                TitleScreen.drawMenu(graphics);
                break;
            }
            case 2: {
                sideOffset = 1;
                topOffset = 1;
                int x = 128;
                while (--x >= 0) {
                    graphics.setColor(0);
                    // The curtain edge falls from about y = -20 at timer 20 (200 - 220) to about
                    // 200 at timer 0, past the screen's 160 rows, rippled by two wave terms; black
                    // fills above it and yellow marks a 3-pixel edge.
                    int y = 200 - TitleScreen.timer * 220 / 20 + wave[TitleScreen.timer * 20 + x * 3 & 0xFF] * 15 / 127 + wave[x * 7 & 0xFF] * 15 / 127;
                    graphics.drawLine(x, y, x, 0);
                    graphics.setColor(0xFFFF00);
                    graphics.drawLine(x, y, x, y + 2);
                }
                // Border images slide in: for timers 11 to 4 the top one moves from -15 to -1 ((11
                // - 3) × -15 / 8, then -15 / 8), then for timers 3 to 0 the side ones move from -9
                // to 0 while the top rests.
                if (TitleScreen.timer <= 11) {
                    if (TitleScreen.timer > 3) {
                        topOffset = (TitleScreen.timer - 3) * -15 / 8;
                    } else {
                        topOffset = 0;
                        sideOffset = TitleScreen.timer * -9 / 3;
                    }
                }
                if (TitleScreen.timer > 0) {
                    TitleScreen.timer--;
                    break;
                }
                TitleScreen.state = 4;
                break;
            }
            case 3: {
                Control.inputEnabled = true;
                if (GameCanvas.fromGame) {
                    App.playMusic(0);
                }
                break;
            }
            case 4: {
                // On the frame timer reaches 0 the old pictures are dropped, only the selected one
                // is loaded and state 3 begins; earlier frames are plain black.
                if (TitleScreen.timer-- == 0) {
                    Resources.markGroup(196678, 2);
                    Resources.request(196678 + TitleScreen.selected, 2);
                    Resources.loadPending();
                    image = Resources.getImage(196678 + TitleScreen.selected);
                    TitleScreen.state = 3;
                    break;
                }
                image = null;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                break;
            }
            case 5: {
                Resources.markGroup(196678, 2);
                topOffset = 1;
                sideOffset = 1;
                TitleScreen.resetParticles();
                // When timer runs out the menu returns; playback stops only if fromGame was set,
                // and the flag is cleared.
                if (TitleScreen.timer-- == 0) {
                    TitleScreen.state = 0;
                    if (GameCanvas.fromGame) {
                        App.stopPlayback();
                    }
                    GameCanvas.fromGame = false;
                    break;
                }
                int clipHeight;
                // The uncovered region grows from the top: after the decrement, timer 19 gives 210
                // - 247 = -37 and timer 0 gives 210, so the whole screen shows before the state
                // ends.
                graphics.setClip(0, 0, 128, clipHeight = 210 - TitleScreen.timer * 260 / 20);
                if (GameCanvas.fromGame) {
                    graphics.drawImage(GameCanvas.backImage, 0, 0, 0);
                } else {
                    TitleScreen.drawMenu(graphics);
                }
                graphics.setClip(0, 0, 128, 160);
                int x = 128;
                while (--x >= 0) {
                    graphics.setColor(0);
                    int y = clipHeight + 20 + wave[TitleScreen.timer * 20 + x * 3 & 0xFF] * 15 / 127 + wave[x * 7 & 0xFF] * 15 / 127;
                    graphics.drawLine(x, y, x, y - 40);
                    graphics.setColor(0xFFFF00);
                    graphics.drawLine(x, y, x, y + 2);
                }
                break;
            }
            case 6: {
                TitleScreen.drawBackground(graphics);
                return;
            }
            default:
                break;
        }
        // Shades the picture's top edge (110 × 4 from 9,15) and left edge (4 × 141 from 9,19),
        // blending by the alpha in shadePixels.
        if (image != null) {
            graphics.drawImage(image, 9, 15, 0);
            graphics.drawRGB(shadePixels, 0, 4, 9, 19, 4, 141, true);
            graphics.drawRGB(shadePixels, 0, 110, 9, 15, 110, 4, true);
        }
        if (topOffset <= 0) {
            graphics.drawImage(Resources.getImage(63), 0, topOffset, 0);
        }
        if (sideOffset <= 0) {
            graphics.drawImage(Resources.getImage(61), sideOffset, 15, 0);
            graphics.drawImage(Resources.getImage(62), 119 - sideOffset, 15, 0);
        }
        // The arrows blink: currentTimeMillis / 500 & 1 is non-zero every other half second; each
        // shows for one sign of offsetX or offsetY, the lower one only below -3.
        if (TitleScreen.state == 3 && (System.currentTimeMillis() / 500 & 1) != 0) {
            if (TitleScreen.offsetX < 0) {
                graphics.drawImage(Resources.getImage(11), 117, 76, 0);
            }
            if (TitleScreen.offsetX > 0) {
                graphics.drawImage(Resources.getImage(10), 3, 76, 0);
            }
            if (TitleScreen.offsetY > 0) {
                graphics.drawImage(Resources.getImage(64), 60, 3, 0);
            }
            if (TitleScreen.offsetY < -3) {
                graphics.drawImage(Resources.getImage(65), 60, 149, 0);
            }
        }
    }

    public static void keyPressed(int key) throws Exception {
        handled: switch (TitleScreen.state) {
            case 0: {
                switch (key) {
                    // Bottom slots 0 and 3 go to the centre, top slots go to the bottom slot below
                    // them, and the centre goes to top-left slot 1.
                    case 1: {
                        int next;
                        switch (TitleScreen.selected) {
                            case 0:
                            case 3:
                                next = 4;
                                break;
                            case 1:
                                next = 0;
                                break;
                            case 2:
                                next = 3;
                                break;
                            case 4:
                                next = 1;
                                break;
                            default:
                                break handled;
                        }
                        TitleScreen.selected = next;
                        break handled;
                    }
                    // Swaps columns, 0 with 3 and 1 with 2; the centre stays.
                    case 2:
                    case 5: {
                        int next;
                        switch (TitleScreen.selected) {
                            case 0:
                                next = 3;
                                break;
                            case 1:
                                next = 2;
                                break;
                            case 2:
                                next = 1;
                                break;
                            case 3:
                                next = 0;
                                break;
                            default:
                                break handled;
                        }
                        TitleScreen.selected = next;
                        break handled;
                    }
                    // Reverses key 1 for the corners: 0 up to 1, 3 up to 2, both top slots to the
                    // centre, centre to 0.
                    case 6: {
                        int next;
                        switch (TitleScreen.selected) {
                            case 0:
                                next = 1;
                                break;
                            case 1:
                            case 2:
                                next = 4;
                                break;
                            case 3:
                                next = 2;
                                break;
                            case 4:
                                next = 0;
                                break;
                            default:
                                break handled;
                        }
                        TitleScreen.selected = next;
                        break handled;
                    }
                    // A negative selection leaves, a locked slot does nothing, the centre opens
                    // the background, and any other unlocked slot starts the curtain.
                    case 8: {
                        if (TitleScreen.selected < 0) {
                            TitleScreen.leave();
                            break handled;
                        }
                        if (unlocked[TitleScreen.selected]) {
                            if (TitleScreen.selected == 4) {
                                TitleScreen.initBackground();
                                TitleScreen.state = 6;
                                break handled;
                            }
                            TitleScreen.startCountdown();
                        }
                        break;
                    }
                    case 13: {
                        TitleScreen.leave();
                        break handled;
                    }
                    default:
                        break;
                }
                return;
            }
            // In states 1, 2 and 5 any key zeroes timer so the next paint ends the animation.
            case 1: {
                TitleScreen.timer = 0;
                return;
            }
            case 2:
            case 5: {
                TitleScreen.timer = 0;
                return;
            }
            // Keys 2 and 5 page backward and forward through slots 0 to 3 (step 3 is -1 modulo 4);
            // 8 and 13 start the reveal to the menu.
            case 3: {
                int step = 0;
                switch (key) {
                    case 2: {
                        step = 3;
                        break;
                    }
                    case 5: {
                        step = 1;
                        break;
                    }
                    case 8:
                    case 13: {
                        TitleScreen.timer = 20;
                        TitleScreen.state = 5;
                        break;
                    }
                    default:
                        break;
                }
                if (step != 0) {
                    int target = TitleScreen.selected;
                    // Up to five steps skip locked slots; an unlocked current slot is met again
                    // after four, so with no other unlocked slot nothing changes. Example:
                    // selected 1, step 3, slot 0 locked: target goes 0, then 3.
                    int tries = 5;
                    while (--tries >= 0) {
                        target = (target + step) % 4;
                        if (unlocked[target]) break;
                    }
                    if (TitleScreen.selected != target && unlocked[target]) {
                        TitleScreen.selected = target;
                        TitleScreen.timer = 1;
                        TitleScreen.state = 4;
                        return;
                    }
                }
                break;
            }
            case 6: {
                TitleScreen.handleBackgroundKey(key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares state 6: drops the menu group, loads group 196661, restarts the scroll and wave
     * counters and copies icon 53 into spritePixels.
     */
    public static void initBackground() throws Exception {
        TitleScreen.clear();
        Resources.requestGroup(196661, 2);
        Resources.loadPending();
        Resources.cleanup();
        scrollX = 128;
        waveTick = 0;
        try {
            // 25 × 28 = 700 icon pixels plus two entries holding the width and height; buffer
            // holds one 128 × 80 screen half.
            spritePixels = new int[702];
            TitleScreen.buffer = new int[10240];
            Resources.getImage(53).getRGB(spritePixels, 0, 25, 0, 0, 25, 28);
            spritePixels[TitleScreen.spritePixels.length - 2] = 25;
            spritePixels[TitleScreen.spritePixels.length - 1] = 28;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void freePixels() {
        TitleScreen.buffer = null;
        TitleScreen.spritePixels = null;
        Resources.cleanup();
    }

    /**
     * Two points run around a 27 × 30 rectangle whose corner sits 5 pixels up and left of x,y;
     * each draws an image alternating every four ticks and emits particles, at most one respawned
     * per side per frame.
     */
    public static void drawRope(Graphics graphics, int x, int y, int bounce) {
        x -= 5;
        y -= 5;
        phase += 3;
        ++tick;
        int side = -1;
        while (++side < 2) {
            int[] particles = gameCodes[side];
            int sway = TitleScreen.ropeSway();
            int dy = sway >>> 16;
            int dx = sway & 65535;
            if (side == 1) {
                dx = 27 - dx;
                dy = 30 - dy;
            }
            int ropeX = dx + x;
            int ropeY = dy + y;
            graphics.drawImage(Resources.getImage(196674 + ((tick & 4) == 0 ? 3 : 2)), ropeX, ropeY, 0);
            int index = particles.length - 1;
            boolean spawned = false;
            // each particle takes five slots: life, x speed, y speed, x, y
            while (index > 0) {
                int life = particles[index];
                if (life == 0) {
                    if (spawned) {
                        index -= 5;
                        continue;
                    }
                    spawned = true;
                    particles[index--] = 18;
                    particles[index--] = Util.random(40) - 20;
                    particles[index--] = Util.random(40) - 20;
                    particles[index--] = ropeX;
                    particles[index--] = ropeY;
                    continue;
                }
                life--;
                particles[index--] = life;
                int speedX = particles[index--];
                int speedY = particles[index--];
                // The offset grows as speed × age / 18, age being 18 - life.
                int drawX = particles[index--] + speedX * (18 - life) / 18;
                // The stored y also gains age / 14 per frame: 0 until age 14, then 1, so particles
                // sink at the end.
                int drawY = (particles[index--] += (18 - life) / 14) + speedY * (18 - life) / 18;
                // Image +1 for life 17 to 9 (2 × 9 / 18 = 1), +0 from 8 down; life 0 frees the
                // particle next frame.
                graphics.drawImage(Resources.getImage(196674 + 2 * life / 18), drawX, drawY, 0);
            }
        }
    }

    /**
     * Maps phase to the 114-step perimeter of a 27 × 30 rectangle, clockwise from the top-left
     * corner. Example: phase 60 gives step 60 on the bottom edge, x = 27 - 3 = 24, y = 30,
     * returned as 24 | 30 << 16.
     */
    public static int ropeSway() {
        int y;
        int x;
        int step = phase % 114;
        if (step < 27) {
            y = 0;
            x = step;
        } else {
            if (step < 57) {
                x = 27;
                y = step - 27;
            } else if (step < 84) {
                x = 27 - (step - 27 - 30);
                y = 30;
            } else {
                x = 0;
                y = 30 - (step - 54 - 30);
            }
        }
        // x in the low 16 bits, y in the high bits
        return x | y << 16;
    }

    public static void drawSlot(Graphics graphics, int slot, int x, int y, boolean open) {
        graphics.drawImage(Resources.getImage(59), x, y, 0);
        Image image = Resources.getImage(slot == 4 ? 57 : 53 + slot);
        Image image2 = Resources.getImage(slot == 4 ? 58 : FrameListener.LOCKED_ICONS + slot);
        x += 4;
        y += 9;
        graphics.drawImage(open ? image : image2, x, y, 0);
    }

    public static void startCountdown() {
        TitleScreen.state = 2;
        timer = 20;
    }

    public static void drawMenu(Graphics graphics) {
        graphics.drawImage(Resources.getImage(3), 0, 0, 0);
        int offset = 0;
        int bounce = Math.abs(++frame % 8 - 4);
        int index = 0;
        // Starting far off screen means a selection outside 0 to 4 hides the rope.
        int cursorY = -255;
        int cursorX = -255;
        int slot = -1;
        while (++slot < 5) {
            int x;
            int y;
            TitleScreen.drawSlot(graphics, slot, x = MENU_POSITIONS[index++], y = MENU_POSITIONS[index++], unlocked[slot]);
            if (!unlocked[slot] && slot != 4) {
                graphics.drawImage(Resources.getImage(60), x + 25 + 4 - 9, y + 28 + 9 - 10, 0);
            }
            if (slot != TitleScreen.selected) continue;
            cursorX = x;
            cursorY = y;
        }
        if (state != 5) {
            TitleScreen.drawRope(graphics, cursorX + 5, cursorY + 10, bounce);
        }
    }

    public static void resetParticles() {
        int index = gameCodes[0].length;
        while (--index >= 0) {
            TitleScreen.gameCodes[0][index] = TitleScreen.gameCodes[1][index] = 0;
        }
    }

    public static void drawBackground(Graphics graphics) {
        Control.inputEnabled = true;
        phaseIndex = ++phaseIndex % 4;
        if (flashActive) {
            ++flashTimer;
            if (flashTimer == 12) {
                flashTimer = 0;
                flashActive = false;
            }
        }
        // amplitude runs from 80 down to 0 and back every 160 frames and scales both slopes;
        // flashActive lasts 12 frames after each swap.
        int amplitude = Math.abs(++waveTick % 160 - 80);
        // At amplitude 0 the slopes restart from zero, and the texture moves to the next of icons
        // 53 to 56 with a new jitter.
        if (amplitude == 0) {
            try {
                jitter = Randomizer.next() % 6 - 3;
                Resources.getImage(53 + ++imageIndex % 4).getRGB(spritePixels, 0, 25, 0, 0, 25, 28);
                flashActive = true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // angle sweeps -128 to 128 and back over 512 frames; the two table reads are 64 entries
        // apart.
        int angle = Math.abs(++scrollX % 512 - 256) - 128;
        slopeY = amplitude * Resources.getBytes(14)[angle + 128 & 0xFF] / 12;
        slopeX = amplitude * Resources.getBytes(14)[angle + 192 & 0xFF] / 12;
        int u = (-TitleScreen.slopeX) << 6;
        int v = TitleScreen.slopeY * 80;
        // rowShift and start pick the pixel of each 2 × 2 block: phase 0 writes (0,0), 1 writes
        // (1,1), 2 writes (1,0) and 3 writes (0,1), so four frames fill it.
        int rowShift = phaseIndex % 2 == 1 ? 0 : -1;
        int start = phaseIndex == 1 || phaseIndex == 2 ? -1 : -2;
        int clearOffset = phaseOffsets[TitleScreen.phaseIndex];
        int half = -1;
        // the sprite is tiled with a rotating texture walk, every other pixel per frame
        while (++half < 2) {
            int position = start + rowShift * 128;
            // Each row adds 128 then 64 × 2, so position skips every other row; u and v are
            // sampled after >> 11, and the slopes drift by jitter each row.
            while (position < 9984) {
                TitleScreen.slopeX += jitter;
                TitleScreen.slopeY += jitter;
                int savedV = v;
                int savedU = u;
                position += 128;
                int column = start;
                while ((column += 2) < 128) {
                    position += 2;
                    u += TitleScreen.slopeX;
                    v += TitleScreen.slopeY;
                    // (v >> 11) % 28 picks the texture row of stride 25, and 179200 = 256 × 700
                    // keeps moderately negative sums non-negative without changing the result
                    // modulo 700.
                    TitleScreen.buffer[position] = spritePixels[((u >> 11) + ((v >> 11) % 28 * 25 + 179200)) % 700];
                    TitleScreen.buffer[position + clearOffset] = 0;
                }
                // Each row starts one perpendicular step along (slopeY, -slopeX), which rotates
                // the texture.
                u = savedU + TitleScreen.slopeY;
                v = savedV - TitleScreen.slopeX;
            }
            // u and v carry on from the upper half, so the lower half continues the same walk in
            // the reused buffer.
            GameCanvas.drawPixels(graphics, TitleScreen.buffer, 0, 128, 0, half * 80, 128, 80, true);
        }
    }

    public static void handleBackgroundKey(int key) throws Exception {
        switch (key) {
            case 8:
            case 13:
                TitleScreen.freePixels();
                // state is 0 before open runs, so open skips initBackground.
                TitleScreen.state = 0;
                TitleScreen.open();
                break;
            default:
                break;
        }
    }

    static {
        int[] slotSize = { 8, 10, 8, 22 };
        unlocked = new boolean[5];
        gameCodes = new int[2][90];
    }
}
