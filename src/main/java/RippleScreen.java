/*
 * Drives the game's front-end screens: an 8×8 ripple reveal of image 0, an intro screen, a
 * two-step selector and start screen, a loading screen, and the menus[2] menu with its settings
 * screen, three dialogs and two further screens. All screens are Vectors in the static menus
 * array, built through the Screens helpers. Control enters through onMenuEvent, through onTick
 * (also called from drawHint) and through drawItem, which paints the parts registered with
 * setCustom by their numeric id. The expected order is buildRippleImage and drawRipple, then
 * buildIntroMenus, then buildMainMenu once the intro screen raises event 5, then loadGame, which
 * sets App.ready, drops menus and lets refreshMenus rebuild the menus. Procedural images are
 * cached in Resources either as Image objects or as int ARGB arrays whose last element holds the
 * width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class RippleScreen extends Screens implements BuiltImages {
	/**
	 * Slots 0, 1 and 7 are filled by buildMainMenu, 8 by buildIntroMenus, and 2 to 6, 9 and 10 by
	 * buildOptionsMenu; onMenuEvent identifies a screen by reference comparison with these slots,
	 * so an empty slot simply never matches.
	 */
	public static Vector[] menus;
	public static int selection;
	/**
	 * active gates the hint drawn by drawHint; openDialog clears it and showMenuScreen sets it
	 * again.
	 */
	public static boolean startFromMenu, menuDirty, active;
	private static int scrollOffset;
	private static long introStartTime;

	/**
	 * When false, the second toggle row is never built and effectsEnabled is never synchronised
	 * with the settings screen.
	 */
	public static boolean dualMode = true;
	public static Image canvasImage = Image.createImage(128, 128);
	public static Graphics canvasGraphics = canvasImage.getGraphics();
	
	/**
	 * Per-tile start delay for the ripple, scaled to the range -12..0 by buildRippleImage.
	 */
	public static int[][] distances = new int[8][8];
	/**
	 * Stays -1 until buildRippleImage runs; each drawRipple call then advances it by one.
	 */
	public static int frame = -1;
	/**
	 * Sizes waveBuffer; drawWave reads 61 entries, so this value must be at least 3.
	 */
	public static int barCount = 3;
	public static int tick;
	
	
	/**
	 * Entry 0 is the target level, followed by 20 triples of (sample step, start column,
	 * amplitude).
	 */
	public static int[] waveBuffer;
    /**
     * Holds 11 bar heights, then 11 peak heights, then 11 peak hold counters.
     */
    public static int[] levelBars;

	/**
	 * Needs to run before drawRipple: it fills distances and paints image 0, centred on white,
	 * into canvasImage.
	 */
	public static void buildRippleImage() throws Exception {
		Resources.init();
		Resources.loadNow(0, 2);
		int idx = 64, r = 9, c, i, j;
		int dists[] = new int[64];
		// maps a squared distance to its integer radius
		while (--r >= 0)
			for (c = r * r; idx > c;)
				dists[--idx] = r;
		for (i = 8, c = 0; --i >= 0;)
			for (j = 8; --j >= 0;) {
				// Distance from tile (i, j) to the point (4, 4); corner (0,0) gives sqrt(32),
				// which maps to 5, and this is also the largest value, so c ends at 5.
				r = dists[(4 - j) * (4 - j) + (4 - i) * (4 - i)];
				if (c < r)
					c = r;
				distances[i][j] = r;
			}
		for (i = 8; --i >= 0;)
			for (j = 8; --j >= 0;) {
				// Rescales so that the farthest tiles get 0 and the centre gets -12; for example
				// 5*12/5-12 = 0 and 0*12/5-12 = -12.
				distances[i][j] = distances[i][j] * 12 / c - 12;
			}
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.fillRect(0, 0, 128, 128);
		canvasGraphics.drawImage(Resources.loadImage(0), 64 - Resources.loadImage(0).getWidth() / 2, 64 - Resources.loadImage(0).getHeight() / 2,
				Graphics.TOP | Graphics.LEFT);
		frame++;
	}

	public static void drawRipple(Graphics g) {
		g.setClip(0, 0, 128, 128);
		// After frame 23 the whole picture serves as the background and the tiles only add motion
		// on top.
		if (frame > 23)
			g.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 128, 128);
		}

		for (int x, y, i, j = 8; --j >= 0;) {
			for (i = 8; --i >= 0;) {
				y = j * 17;
				x = i * 17;
				// d rises with frame up to 12 and then falls back (24-d), so a corner tile is
				// visible for frames 1..23 and the centre tile only from frame 13 onward.
				int d = distances[j][i] + frame;
				if (d > 12)
					d = 24 - d;
				if (d > 0) {
					// The clip grows to a full 17×17 cell at d = 12, and the offset (i-4)*(12-d)
					// shrinks to 0 there, so the tile lines up with the picture at its peak.
					g.setClip(x - d * 8 / 12, y - d * 8 / 12, d * 17 / 12, d * 17 / 12);
					g.drawImage(canvasImage, (i - 4) * (12 - d), (j - 4) * (12 - d), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		frame++;
	}

	/**
	 * Drops the ripple canvas and shows menus[8], a white full-screen item carrying image 0
	 * centred with anchor 3.
	 */
	public static void buildIntroMenus() throws Exception {
		canvasImage = null;
		canvasGraphics = null;
		menus = new Vector[11];
		menus[8] = newScreen();
		Vector q;
		setRect(q = newItem(), 0, 0, 128, 128, 0xffffff);
		setImage(0, q, 64, 64, 3);
		add(menus[8], q);
		show(menus[8]);
	}

	/**
	 * Runs when the intro screen raises event 5; it loads two tables that supply the image and
	 * arrow ids for the seven selector rows.
	 */
	public static void buildMainMenu() throws Exception {
		Resources.setState(327688, 1);
		Resources.setState(2, 2);
		Resources.setState(3, 2);
		Resources.loadTable(14, 0, 2);
		Resources.loadTable(15, 0, 2);
		Resources.setState(65552, 2);
		Resources.setState(196612, 2);
		Resources.loadTable(14, 0, 2);
		Resources.loadTable(15, 0, 2);
		Resources.clearCache();
		
		createBarImages();

		Vector vec;
		setImage(8, vec = newItem(), 124, 0, 10);
		// vec2 and vec3 are shared between menus[0] and menus[1] as the frame and background.
		Vector vec2 = derive(vec, 3);
		Vector vec3 = newItem();
		setImage(3, vec3, 0, 0, 0);

		menus[0] = newMenu(13, 17);
		add(menus[0], vec3);
		add(menus[0], vec2);
		for (int i = -1; ++i < 7;)
			addSelectorRow(menus[0], i, Resources.tableEntry(14, 0, i), Resources.tableEntry(15, 0, i));

		// Restores the selection saved from an earlier pick in menus[0].
		select(menus[0], selection);

		Vector v;
		// One item carries four corner images; each anchor pins its image to its corner at (0|127,
		// 0|127).
		setImage(6, v = newItem(), 0, 0, 0);
		setImage(4, v, 127, 0, 8);
		setImage(5, v, 127, 127, 40);
		setImage(7, v, 0, 127, 36);
		add(menus[0], v);
		select(menus[0], selection);
		
		// Allocated here because the meters in menus[1] and in menus[3] read these arrays every
		// time they are drawn.
		allocWaveBuffer();
		allocLevelBars();	
		
		
		menus[1] = newMenu(45, 40);
		add(menus[1], vec3);
		add(menus[1], vec2);

		int k = 11;
		for (int i = -1; ++i < 2;) {
			Vector label = newItem();
			setImage(k++, label, 3, -6, 2);
			Vector meter;
			// The custom ids are i*3, that is 0 and 3, so row 0 draws a level meter with the flag
			// set and row 1 draws a wave without it (see drawItem).
			setCustom(meter = newItem(), i * 3, 124, 0, 95, 12, 10);
			add(menus[1], menuItem(i, label, new Vector[] {meter}));
		}
		// Row 1 is preselected only when a save exists and both intro and effects are off; every
		// other case starts on row 0.
		select(menus[1], GameState.hasSavedGame ? !App.introEnabled && !App.effectsEnabled ? 1 : 0 : 0);
		
		
		menus[7] = newScreen();
		Vector v2;
		v2 = newItem();
		setImage(16, v2, 0, 0, 0);
		// Custom id 6 draws the loading progress in drawItem, based on App.loadProgress.
		setCustom(v2 ,6, 109, 124, 33, 16, 0);
		add(menus[7], v2);
		
	}

	/**
	 * Does nothing until App.ready. It then builds the icon highlight frames if they are missing,
	 * and the menus array if loadGame has just cleared it.
	 */
	public static void refreshMenus() throws Exception {
		if (App.ready) {
			Resources.setStatus(137, 2);
			Resources.setStatus(1, 2);
			Resources.setState(1835026, 1);
			Resources.clearCache();
			if (Resources.needsLoad(BuiltImages.ICON_FRAMES))
				for (int i = -1; ++i < 8;) {
					Object icon;
					// morphFrames with count 1 returns 3 entries: the icon, a half blend, and the
					// outlined icon. Entries 1 and 2 are stored at ICON_FRAMES + 2i and +2i+1; for
					// icon 3 these are ICON_FRAMES+6 and +7.
					Object[] o = morphFrames(icon = Resources.get(26 + i), buildOutlinedImage(icon), 1);
					for (int k = 0; ++k <= 2;)
						Resources.store(i * 2 + k - 1 + BuiltImages.ICON_FRAMES, o[k]);
				}
			if (menus == null) {
				menus = new Vector[11];
				buildOptionsMenu();
			}
		}
	}

	/**
	 * Marks cached images with new statuses and calls reset(); a failure in clearCache is only
	 * printed, so callers continue.
	 */
	public static void loadResources() {
		Resources.setStatus(BuiltImages.ICON_FRAMES, 2);
		Resources.setStatus(BuiltImages.LEFT_BUTTON_FRAMES, 2);
		Resources.setStatus(BuiltImages.RIGHT_BUTTON_FRAMES, 2);
		Resources.setStatus(1835026, 2);
		Resources.setStatus(BuiltImages.ICON_FRAMES, 2);
		Resources.setStatus(65552, 2);
		Resources.setState(137, 2);
		Resources.setState(1, 2);
		reset();
		try {
			Resources.clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs menus to be allocated; buildDialog reads menus[2], so the dialogs have to be built
	 * after that menu's items.
	 */
	public static void buildOptionsMenu() {
		Vector vec;
		setImage(8, vec = newItem(), 124, 0, 10);
		Vector t;
		t = derive(vec, 3);
		Vector q;
		setImage(3, q = newItem(), 0, 0, 0);
		menus[2] = newMenu(10, 15);
		add(menus[2], q);
		add(menus[2], t);
		Vector vCursor;
		Vector vecArr[];
		for (int i = -1; ++i < 8;) {
			// Each entry has a cursor item (images 34 and 18+i) and three states: state 0 is the
			// plain icon 26+i, states 1 and 2 are the frames stored by refreshMenus.
			setImage(34, vCursor = newItem(), 13, 0, 3);
			setImage(18 + i, vCursor, 13, 0, 3);
			vecArr = new Vector[3];
			for (int k = 3; --k >= 0;) {
				Vector state = newItem();
				// Each state sits one pixel further left (119 - k), giving x positions 119, 118
				// and 117.
				setImage(k == 0 ? 26 + i : BuiltImages.ICON_FRAMES + i * 2 + k - 1, state, 119 - k * 3 / 3, 0, 10);
				vecArr[k] = state;
			}
			add(menus[2], menuItem(i, vCursor, vecArr));
		}
		Vector v;
		setImage(6, v = newItem(), 0, 0, 0);
		setImage(4, v, 127, 0, 8);
		setImage(5, v, 127, 127, 40);
		setImage(7, v, 0, 127, 36);
		add(menus[2], v);
		menus[3] = newMenu(30, 40);
		add(menus[3], q);
		add(menus[3], t);
		Vector v2;
		addOptionRow(0, 11, -6, 0);
		if (dualMode)
			addOptionRow(1, 40, 1, 2);

		setImage(BuiltImages.BAR_GRID, v2 = newItem(), 124, 0, 10);
		setImage(42, v2, 3, 0, 2);
		Vector v3;
		// Custom id 4 paints the filled part of the slider bar, and id 5 on v3 paints the blinking
		// arrows (see drawItem).
		setCustom(v2, 4, 28, -1, 95, 2, 2);
		setImage(43, v3 = newItem(), 28, 0, 2);
		setCustom(v3, 5, 28, 0, 1, 0, 2);
		add(menus[3], sliderItem(2, 10, v2, v3, 85));
		menus[9] = newScreen();
		setImage(3, v = newItem(), 0, 0, 0);
		setImage(44, v, 0, 0, 0);
		add(menus[9], v);
		menus[10] = newScreen();
		setImage(3, v = newItem(), 0, 0, 0);
		setImage(46, v, 64, 64, 3);
		// The version string is drawn right to left starting at this x, 7 px per character, so it
		// ends up centred: with 5 characters, x = 81 and the left edge is 46.
		setCustom(v, 7, (128 + "1.0.1".length() * 7) / 2, 116, 0, 6, 0);
		add(menus[10], v);
		menus[4] = buildDialog(1);
		menus[5] = buildDialog(5);
		menus[6] = buildDialog(7);
		// Without a save, item 0 is disabled and the selection moves to item 1.
		if (!GameState.hasSavedGame) {
			setEnabled(menus[2], 0, false);
			select(menus[2], 1);
		}

		if (!App.urlValid)
			setEnabled(menus[2], 5, false);
		// Slider item 2 starts at value 5; the real volume is loaded when the settings screen is
		// opened.
		setValue(menus[3], 2, 5);
	}

	/**
	 * Creates a toggle from two labels (imageId and imageId+1) and two custom draws (drawId and
	 * drawId+1); row 0 uses images 11,12 and draws 0,1, while row 1 uses 40,41 and 2,3.
	 */
	private static void addOptionRow(int item, int imageId, int y, int drawId) {
		Vector vec;
		Vector vec3;
		Vector vec4;
		setImage(imageId++, vec = newItem(), 3, y, 2);
		setImage(imageId, vec3 = newItem(), 3, y, 2);
		setCustom(vec4 = newItem(), drawId++, 124, 0, 95, 12, 10);
		Vector vec5;
		setCustom(vec5 = newItem(), drawId, 124, 0, 95, 12, 10);
		add(menus[3], toggleItem(item, vec, vec3, vec4, vec5));
	}
	
	/**
	 * Same three-state scheme as the icons in buildOptionsMenu, except that the two generated
	 * frames are stored at SELECTOR_FRAMES + 2i and +2i+1.
	 */
	private static void addSelectorRow(Vector menu, int i, int imgId, int arrowId) {
	    Vector row = newItem();
	    setImage(imgId, row, 10, 0, 2);
	    Object[] arrows = morphFrames(Resources.get(arrowId), buildOutlinedImage(Resources.get(arrowId)), 1);
	    Vector[] parts = new Vector[arrows.length];
	    for (int j = arrows.length; --j >= 0;) {
	        int id;
	        if (j > 0) {
	            id = BuiltImages.SELECTOR_FRAMES + i * 2 + j - 1; 
	            Resources.store(id, arrows[j]);
	        } else {
	            id = arrowId;
	        }
	        Vector part = newItem();
	        setImage(id, part, 119 - j * 3 / arrows.length, 0, 10);
	        parts[j] = part;
	    }
	    add(menu, menuItem(i, row, parts));
	}

	/**
	 * img is either an Image or an ARGB array whose last element is the width, so the height is
	 * (length-1)/width.
	 */
	private static void drawItemImage(Graphics g, int x, int y, Object img) {
		if (img instanceof Image)
			g.drawImage((Image) img, x, y, Graphics.TOP | Graphics.LEFT);
		else {
			int[] a = (int[]) img;
			int w = a[a.length - 1];
			g.drawRGB(a, 0, w, x, y, w, (a.length - 1) / w, true);
		}
	}

    /**
     * Dispatches on the custom id set with setCustom; the even ids 0 and 2 pass true as the flag,
     * and 1 and 3 pass false.
     */
    public static void drawItem(Graphics g, int item, int x, int y, int unused) {
        boolean flag = false;
        switch (item) {
            case 0:
                flag = true;
                // fall through
            case 1:
                drawLevelMeter(g, x, y, levelBars, flag);
                return;
            case 2:
                flag = true;
                // fall through
            case 3:
                drawWave(g, x, y, waveBuffer, flag);
                return;
            case 4:
                int[] sliderDims = getItemData(menus[3], 2);
                // Uses value [4] out of [5] steps; with value 5 and 10 steps the width is 5*95/9-1
                // = 51 px, and value 0 draws nothing.
                int fillWidth = sliderDims[4] * 95 / (sliderDims[5] - 1) - 1;
                if (fillWidth > 0) {
                    g.setColor(0x004500);
                    g.drawLine(x, y, x + fillWidth, y);
                    g.drawLine(x, y + 3, x + fillWidth, y + 3);
                    g.setColor(0x2bff4a);
                    y++;
                    g.drawLine(x, y, x + fillWidth, y);
                    g.setColor(0x009a00);
                    y++;
                    g.drawLine(x, y, x + fillWidth, y);
                }
                return;
            case 5:
                if (Screens.screenState != 2) {
                    return;
                }
                // Bit 3 of tick makes the arrows blink, 8 ticks on and 8 off; the left arrow
                // appears only above the minimum and the right arrow only below the maximum.
                if ((tick & 8) != 0) {
                    g.setColor(0xffff00);
                    int[] sliderDims2 = getItemData(menus[3], 2);
                    if (sliderDims2[4] > 0)
                        g.drawImage(Resources.loadImage(9), x - 8, y - 4, Graphics.TOP | Graphics.LEFT);
                    if (sliderDims2[4] < sliderDims2[5] - 1)
                        g.drawImage(Resources.loadImage(10), x + 10 + 1, y - 4, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 6:
                int progress = App.loadProgress;
                // Progress 0 gives one extra copy, and progress 80 or more gives the maximum of
                // five.
                int steps = Math.min(progress * 5 / 100, 4);
                Image ant = Resources.loadImage(17);
                g.drawImage(ant, 109, 124, Graphics.TOP | Graphics.LEFT);
                int hx = 109, hy = 124;
                // Each copy is drawn 2 px higher; the x changes only at step 4, which moves it 2
                // px right, so at full progress the last copy is at (111, 114).
                for (int step = -1; ++step <= steps;) {
                    if (step > -2)
                        hx--;
                    if (step < 6)
                        hx++;
                    if (step == 4)
                        hx += 2;
                    hy -= 2;
                    g.drawImage(ant, hx, hy, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 7:
                String ver = "1.0.1";
                for (int idx = ver.length(); --idx >= 0;) {
                    x -= 7;
                    g.setClip(x, y, 6, 6);
                    char c = ver.charAt(idx);
                    // Image 45 holds 6-px glyphs laid out side by side, digits at n*6 and '.' at
                    // 60; the clip shows one glyph.
                    g.drawImage(Resources.loadImage(45), x - (c == '.' ? 60 : (c - '0') * 6), y, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 128, 128);
                return;
            case 8:
                int[] ca = currentState();
                int ci = 0;
                if (ca[1] == 1)
                    ci = Math.abs(tick % 8 - 4);
                drawItemImage(g, x, y, ((Object[]) Resources.get(LEFT_BUTTON_FRAMES))[ci]);
                return;
            case 9:
                int ce = 0;
                if (currentState()[1] == 0)
                    ce = Math.abs(tick % 8 - 4);
                drawItemImage(g, x, y, ((Object[]) Resources.get(RIGHT_BUTTON_FRAMES))[ce]);
                return;
        }
    }

	/**
	 * type 5 fires on intro and loading screens, 4 on toggle changes, 0 on item selection, 2 on
	 * key input, and 3 on back.
	 */
	public static void onMenuEvent(int type, Vector menu, int item) throws Exception {
		if (type == 5) {
			if (menu == menus[8]) {
				introStartTime = System.currentTimeMillis();
				buildMainMenu();
				return;
			} else if (menu == menus[7]) {
				GameCanvas.startThread(0);
				return;
			}
		} else if (type == 4) {
			App.introEnabled = isChecked(menus[3], 0);
			if (dualMode)
				App.effectsEnabled = isChecked(menus[3], 1);
			return;
		} else if (type == 0) {
			if (menu == menus[4]) {
				if (item == 1)
					startGame();
				else
					showMenuScreen(true);
				return;
			} else if (menu == menus[6]) {
				if (item == 1)
					App.exit();
				else
					showMenuScreen(true);
				return;
			} else if (menu == menus[5]) {
				if (item == 1) {
					App.openUrl = true;
					App.exit();
				} else
					showMenuScreen(true);
				return;
			} else if (menu == menus[3]) {
				if (item == 20) {
					saveOptions();
					showMenuScreen(false);
				}
			} else if (menu == menus[0]) {
				selection = item;
				Resources.storeValue(0, selection);
				show(menus[1]);
				return;
			} else if (menu == menus[1]) {
				// The selector and start screens are dropped here; loadGame rebuilds the menus
				// afterwards.
				startFromMenu = item == 0;
				App.loadProgress = 0;
				show(menus[7]);
				menus[0] = menus[1] = null;
				return;
			} else if (menu == menus[2]) {
				switch (item) {
					case 0: //resume
						GameCanvas.resumeGame();
						return;
					case 1: //new game
						// A new game overwrites an existing save only after confirmation through
						// dialog 4.
						if (!GameState.hasSavedGame)
							startGame();
						else
							openDialog(4);
						return;
					case 2:
						PrizeScreen.setAction(2, -1);
						return;
					case 3: //game settings
						setChecked(menus[3], 0, App.introEnabled);
						if (dualMode)
							setChecked(menus[3], 1, App.effectsEnabled);
						setValue(menus[3], 2, App.volume);
						App.stopPlayback();
						select(menus[3], 0);
						open(menus[3], 2);
						return;
					case 4:
						Resources.setStatus(1835026, 2);
						Resources.setStatus(65552, 2);
						Resources.clearCache();
						open(menus[9], 2);
						return;
					case 5:
						openDialog(5); 
						return;
					case 6: //about
						Resources.setStatus(1835026, 2);
						Resources.setStatus(65552, 2);
						Resources.clearCache();
						open(menus[10], 2);
						return;
					case 7: //quit
						openDialog(6); 
						return;
				}
			}
		} else if (type == 2) {
			// From the intro, a key opens menus[0]; on other screens only mapped keys 8 or 13
			// close them.
			if (menu != menus[7]) {
				if (menu == menus[8])
					open(menus[0], 2);
				else if (GameCanvas.mapKey(GameCanvas.lastKey) == 8 || GameCanvas.mapKey(GameCanvas.lastKey) == 13) {
					Resources.setStatus(46, 2);
					Resources.setStatus(44, 2);
					showMenuScreen(false);
				}
			}
		} else if (type == 3) {
			if (App.ready) {
				if (menu != menus[2]) {
					if (menu == menus[3])
						saveOptions();
					// Returning from one of the three dialogs passes true; other screens, such as
					// settings, pass false.
					showMenuScreen(menu == menus[4] || menu == menus[5] || menu == menus[6]);
				} else {
					//back
					openDialog(6); 
				}
			}
		}
	}

	/**
	 * Builds the game data during the loading screen. The order matters: App.ready must be set
	 * before refreshMenus, which would otherwise do nothing, and menus must be null so that it
	 * rebuilds them.
	 */
	public static void loadGame() throws Exception {
		Resources.setStatus(65550, 3);
		Resources.setStatus(0, 3);
		Resources.setStatus(SELECTOR_FRAMES, 3);
		Resources.clearCache();

		GameCanvas.setUseTimer(false);
		
		String profiles;
		if ((profiles = System.getProperty("microedition.profiles")) != null && profiles.indexOf("MIDP-2.0") >= 0)
			App.loadUrl();
		try {
			Resources.setState(1, 1);
			GameCanvas.loadImages();
		} catch (Exception e) {
			System.out.println("EXIT ON LOADING");
			e.printStackTrace();
			App.exit();
		}
		Resources.release();

		// When not started from the menu, both options become false; when started from the menu
		// with both off, both become true; otherwise they are kept.
		if (!startFromMenu || !App.introEnabled && (!dualMode || !App.effectsEnabled))
			App.introEnabled = App.effectsEnabled = startFromMenu;
		GameCanvas.resetPositions();
		menus = null;
		App.ready = true;
		refreshMenus();
		GameCanvas.setUseTimer(true);
		showMenuScreen(false);
	}

	/**
	 * Copies both toggles and the slider value from menus[3] into App, then pauses 100 ms,
	 * ignoring interruption.
	 */
	private static void saveOptions() {
		App.introEnabled = isChecked(menus[3], 0);
		if (dualMode)
			App.effectsEnabled = isChecked(menus[3], 1);
		App.volume = getValue(menus[3], 2);
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the animated button frames once (morphs with 5 steps, 7 entries each) before the
	 * first dialog opens, and hides the hint while a dialog is open.
	 */
	public static void openDialog(int id) {
		if (Resources.needsLoad(LEFT_BUTTON_FRAMES)) {
			try {
				Resources.setStatus(65552, 2);
				Resources.clearCache();
			} catch (Exception e) {
			}
			Resources.store(LEFT_BUTTON_FRAMES, morphFrames(Resources.get(36), Resources.get(37), 5));
			Resources.store(RIGHT_BUTTON_FRAMES, morphFrames(Resources.get(38), Resources.get(39), 5));
		}
		active = false;
		select(menus[id], 0);
		open(menus[id], 0);
	}

	/**
	 * After startGame sets menuDirty, the menu returns to the resume item once, if a save exists.
	 */
	public static void showMenuScreen(boolean isSettings) {
		GameCanvas.gameActive = false;
		active = true;
		if (GameState.hasSavedGame) {
			setEnabled(menus[2], 0, true);
			if (menuDirty) {
				menuDirty = false;
				select(menus[2], 0);
			}
		}
		open(menus[2], 2);
	}

	/**
	 * Resets the per-game state; the five prize flags, player statuses and locked slots go back to
	 * their start values, and GameCanvas.nextState 1 begins play.
	 */
	private static void startGame() throws Exception {
		GameState.newGame();
		GameCanvas.lockedCount = 0;
		menuDirty = true;
		App.stopPlayback();
		GameCanvas.gameActive = true;
		GameCanvas.nextState = 1;
		for (int i = -1; ++i < 5;)
			PrizeScreen.unlocked[i] = false;
		for (int i = -1; ++i < 5;) {
			GameCanvas.playerStatus[i] = 0;
			GameCanvas.lockedSlots[i] = 0;
		}
	}

	/**
	 * Does nothing before the menus exist; otherwise it advances tick, which drives every blink
	 * and pulse in this class.
	 */
	public static void onTick(Vector vec) throws Exception {
		if (menus == null)
			return;
		tick++;
		// Toggles are re-read from App on every tick while the settings screen is open.
		if (vec == menus[3]) { 
			setChecked(menus[3], 0, App.introEnabled);
			if (dualMode)
				setChecked(menus[3], 1, App.effectsEnabled);
		} else {
			
			if (vec == menus[8]) { 
				// The intro screen raises event 8 once 1500 ms have passed since introStartTime.
				if (System.currentTimeMillis() - introStartTime > 1500) {
					fireEvent(8);
				}
			} else {
				
				if (App.ready && menus != null &&  vec !=menus[7]) {
					
					if(!GameCanvas.pictureOpen) {
						App.playTrack(0);
					}
				}
			}
		}
	}

	public static void onCancel() {
		if (App.ready && menus != null && (current == menus[4] || current == menus[5] || current == menus[6]))
			showMenuScreen(true);
	}

	/**
	 * Positions the dialog just above the menus[2] item volId; for example, an item at y 60 gives
	 * 38, limited to at least itemY(0)-2 and at most 70.
	 */
	public static Vector buildDialog(int volId) {
		Vector sound = newDialog(false);
		int yPos = itemY(menus[2], volId) - 22;
		int topY = itemY(menus[2], 0) - 7 + 5;
		if (yPos < topY)
			yPos = topY;
		else
		if (yPos > 70)
			yPos = 70;
		Vector bg = newItem();

		setImage(8, bg, 3, yPos + 44 - 11, 0);
		setRect(bg, 3, yPos, 122, 44, 0);
		setImage(8, bg, 3, yPos - 3, 0);
		add(sound, bg);
		// Element 2 of the item is the state array passed to menuItem; its last state, the
		// outlined frame, is copied into the dialog.
		Vector[] vv = (Vector[]) getItem(menus[2], volId).elementAt(2);
		Vector bar = vv[vv.length - 1];
		add(sound, copyAt(bar, 0, yPos + 4));

		int w1 = Resources.loadImage(35).getWidth();
		int h1 = Resources.loadImage(35).getHeight();

		setImage(35, bg, 49, yPos + 9, 8);
		setCustom(bg, 8, 49, yPos + 9, w1, h1, 8);
		setImage(35, bg, 79, yPos + 9, 0);
		setCustom(bg, 9, 79, yPos + 9, w1, h1, 0);
		// The first option returns 1 (confirm) and the second 0, matching the item checks in
		// onMenuEvent.
		add(sound, optionItem(newItem(), 1));
		add(sound, optionItem(newItem(), 0));
		bar = newItem();
		setImage(6, bar, 0, 0, 0);
		setImage(4, bar, 127, 0, 8);
		setImage(5, bar, 127, 127, 40);
		setImage(7, bar, 0, 127, 36);
		add(sound, bar);
		return sound;
	}

    /**
     * Returns an ARGB array with width last: the bright pixels of key are turned into opaque white
     * (-1), an extra column is added after each run of pixels, and the result gets a diagonal halo
     * and an edge below.
     */
    public static int[] buildOutlinedImage(Object key) {
        int w, h;
        int[] data;
        // An Image is read into a new array, shifted down one row, with two empty columns added on
        // the right; an int[] input is edited in place.
        if (key instanceof Image) {
            Image key2 = (Image) key;
            w = key2.getWidth();
            h = key2.getHeight();
            data = new int[w * h];
            key2.getRGB(data, 0, w, 0, 0, w, h);
            int[] padded = new int[(w + 2) * (h + 2)];
            for (int row = -1; ++row < h;)
                System.arraycopy(data, row * w, padded, (row + 1) * (w + 2), w);
            data = padded;
            w += 2;
            h += 2;
        } else {
            data = (int[]) key;
            h = (data.length - 1) / (w = data[data.length - 1]);
        }
        for (int idx = data.length - 1; --idx >= 0;)
            if ((data[idx] & 0xff000000) == 0)
                data[idx] = 0;
        clearKeyColors(data);
        // count the empty columns that separate glyphs
        int leftPad = 0, wasEmpty = 0;
        // Counts runs of empty columns, scanning from the right, to know how many extra columns
        // the output needs.
        for (int col = w, pos; --col >= 0;) {
            pos = w * h + col;
            while ((pos -= w) >= 0 && (data[pos] & 0xffffff) == 0);
            if (pos < 0) {
                if (wasEmpty == 0)
                    leftPad++;
                wasEmpty = 1;
            } else
                wasEmpty = 0;
        }
        int outW = w + leftPad + 4, outH = h + 4;
        int[] outline = new int[outW * outH + 1];
        int colIn = 0, colOut = 0, pos, pos2;
        // wasEmpty still holds column 0's state from the first scan; the last column always counts
        // as empty, so the final run is copied too.
        for (int col = -1, rs; ++col < w;) {
            pos = w * h + col;
            while ((pos -= w) >= 0 && (((data[pos] & 0xffffff) == 0) || col == w - 1));
            if (pos < 0) {
                if (wasEmpty == 0) {
                    rs = colIn - 1;
                    while (++rs <= col) {
                        // Each run is copied 2 rows down and 2 + colOut columns right, so every
                        // later run shifts one more column.
                        pos2 = rs + colOut + outW * 2 + 2;
                        for (int row = -1; ++row < h;) {
                            if ((data[rs + row * w] & 0xffffff) != 0)
                                outline[pos2] = -1;
                            pos2 += outW;
                        }
                    }
                    colOut++;
                    colIn = col;
                }
                wasEmpty = 1;
            } else
                wasEmpty = 0;
        }
        int[] shadow = new int[outline.length];
        // Each lit pixel raises itself and its four diagonal neighbours; lit pixels start at row
        // 2, so the indices stay inside the array.
        for (pos = outline.length; --pos >= 0;) {
            if (outline[pos] != 0) {
                shadow[pos]++;
                shadow[pos - 1 - outW]++;
                shadow[pos + 1 - outW]++;
                shadow[pos - 1 + outW]++;
                shadow[pos + 1 + outW]++;
            }
        }
        for (pos = outline.length; --pos >= 0;)
            if (shadow[pos] != 0)
                shadow[pos] = -4192251;
        int row2;
        // Marks the first empty pixel below each vertical run of shadow with a second colour.
        for (int col = -1, rs; ++col < outW;) {
            rs = 0;
            for (row2 = -1; ++row2 < outH;)
                if (shadow[row2 * outW + col] == 0) {
                    if (rs != 0) {
                        shadow[row2 * outW + col] = -1996666;
                        rs = 0;
                    }
                } else {
                    rs = 1;
                }
        }
        for (pos = outline.length; --pos >= 0;)
            if (outline[pos] != 0)
                shadow[pos] = outline[pos];
        shadow[shadow.length - 1] = outW;
        return shadow;
    }

    /**
     * Makes five specific ARGB values fully transparent (0) in place.
     */
    public static void clearKeyColors(int[] img) {
        for (int i = img.length; --i >= 0;)
            if (img[i] == -524040 || img[i] == -9764338 || img[i] == -65281 || img[i] == -11010048 || img[i] == -16777216)
                img[i] = 0;
    }

    /**
     * Returns count+2 frames: the two inputs unchanged at both ends and count blends in between,
     * stored as Images. With count 1, the middle frame has the average size and colours mixed with
     * alpha 128.
     */
    public static Object[] morphFrames(Object startImg, Object endImg, int count) {
        int w1, h1;
        int[] img1;
        if (startImg instanceof Image) {
            Image key = (Image) startImg;
            img1 = new int[(w1 = key.getWidth()) * (h1 = key.getHeight())];
            key.getRGB(img1, 0, w1, 0, 0, w1, h1);
        } else {
            h1 = (img1 = (int[]) startImg).length - 1;
            w1 = img1[img1.length - 1];
            h1 /= w1;
        }
        int w2, h2;
        int[] img2;
        if (endImg instanceof Image) {
            Image key = (Image) endImg;
            img2 = new int[(w2 = key.getWidth()) * (h2 = key.getHeight())];
            key.getRGB(img2, 0, w2, 0, 0, w2, h2);
        } else {
            h2 = (img2 = (int[]) endImg).length - 1;
            w2 = img2[img2.length - 1];
            h2 /= w2;
        }
        clearKeyColors(img1);
        clearKeyColors(img2);
        Object[] o2;
        o2 = new Object[count + 2];
        o2[0] = startImg;
        o2[count + 1] = endImg;
        for (int i = count; i > 0; i--) {
            int w = w1 + (w2 - w1) * i / (count + 1);
            int h = h1 + (h2 - h1) * i / (count + 1);
            int[] newData = new int[w * h + 1];
            for (int y = -1; ++y < h;) {
                for (int x = -1; ++x < w;) {
                    // Nearest-neighbour sampling maps each output pixel onto both sources,
                    // whatever their sizes.
                    int c1 = img1[y * h1 / h * w1 + x * w1 / w];
                    int c2 = img2[y * h2 / h * w2 + x * w2 / w];
                    int alpha = (i << 8) / (count + 1);
                    int ca = c1 >>> 24;
                    int cb = c2 >>> 24;
                    int ra = c1 >>> 16 & 0xff;
                    int rb = c2 >>> 16 & 0xff;
                    int ga = c1 >>> 8 & 0xff;
                    int gb = c2 >>> 8 & 0xff;
                    int ba = c1 & 0xff;
                    int bb = c2 & 0xff;
                    ra = (ca + ((cb - ca) * alpha >> 8)) << 24 | (ra + ((rb - ra) * alpha >> 8)) << 16 | (ga + ((gb - ga) * alpha >> 8)) << 8 | (ba + ((bb - ba) * alpha >> 8));
                    newData[y * w + x] = ra;
                }
            }
            newData[newData.length - 1] = w;
            o2[i] = newData;
            byte[] pngBytes = Util.encode(newData, w, true);
            o2[i] = Image.createImage(pngBytes, 0, pngBytes.length);
        }
        return o2;
    }

	/**
	 * Also runs onTick, so each hint draw advances the animations; the hint bobs around y 120
	 * using table 13, moving 20 entries per call and wrapping at 256.
	 */
	public static void drawHint(Graphics g) throws Exception {
		onTick(current);
		if (active) {
			g.setClip(0, 0, 128, 128);
			g.drawImage(Resources.loadImage(2), 113, 120 + Resources.loadBytes(13)[(scrollOffset += 20) & 0xff] * 2 / 127,
					Graphics.TOP | Graphics.LEFT);
		}
	}

    /**
     * Builds each cached bar image once: a 95×12 grid as an ARGB array and a 7×12 gradient from
     * green at the bottom to red at the top.
     */
    public static void createBarImages() {
        if (Resources.needsLoad(BAR_GRID)) {
            Image img = Image.createImage(95, 12);
            Graphics g = img.getGraphics();
            g.setColor(0x000000);
            g.fillRect(0, 0, 95, 12);
            g.setColor(0x550000);
            for (int i = -4; (i += 3) < 12;)
                g.drawLine(0, i, 95, i);
            for (int i = -4; (i += 3) < 95;)
                g.drawLine(i, 0, i, 12);
            // 1142 entries hold 95*12 pixels plus the width in the last slot; the remaining slot
            // stays 0, and (1142-1)/95 still gives 12 rows.
            int[] data = new int[1142];
            img.getRGB(data, 0, 95, 0, 0, 95, 12);
            data[data.length - 1] = 95;
            for (int i = -1; ++i < 1140;)
                if (data[i] == 0xff000000)
                    data[i] = 0;
            Resources.store(BAR_GRID, data);
        }
        if (Resources.needsLoad(BAR_GRADIENT)) {
            Image img = Image.createImage(7, 12);
            Graphics g = img.getGraphics();
            for (int i = 12; --i >= 0;) {
                g.setColor(i * 255 / 12, 255 - i * 255 / 12, 0);
                g.drawLine(0, 12 - i, 7, 12 - i);
            }
            Resources.store(BAR_GRADIENT, img);
        }
    }

	public static void drawBar(Graphics g, int x, int y) {
		g.setClip(x, y, 95, 12);
		g.drawRGB((int[]) Resources.get(BAR_GRID), 0, 95, x, y, 95, 12, true);
		g.setColor(0x440000);
		// The scan line moves up one pixel every 2 ticks, from y+12 to y-9 over 44 ticks, and is
		// clipped to the bar.
		g.drawLine(x, y += (12 - (tick >> 1) % 22), x + 94, y);
		g.setColor(0x660000);
		g.drawLine(x, y + 1, x + 94, y + 1);
	}

	/**
	 * A red dot blinks, 4 ticks on and 4 off, only on bars whose flag is false.
	 */
	public static void drawCursor(Graphics g, int x, int y, boolean isBottom) {
		g.setClip(0, 0, 128, 128);
		if (!isBottom) {
			if (((tick >> 2) & 1) == 0) {
				g.setColor(0xff0000);
				g.fillRect(x + 91, y + 2, 2, 2);
			}
		}
	}

	public static final void allocWaveBuffer() {
		waveBuffer = new int[barCount * 20 + 1];
	}

	/**
	 * Each of the 20 waves draws symmetric lines from both ends of the bar and loses 10 amplitude
	 * per frame; avgData[0] moves 20 per frame toward the slider maximum when the flag is set, and
	 * otherwise down to 1.
	 */
	public static void drawWave(Graphics g, int x, int y, int[] avgData, boolean isBlue) {
		drawBar(g, x, y);
		byte[] sineTable = Resources.loadBytes(13);
		// avgData[0] holds the target level, then three values per wave
		int idx = 1;
		int target = avgData[0];
		for (int id = 0, i, avg; id < 20; id++) {
			int avgStep = avgData[idx++];
			int step = avgData[idx++];
			if ((avg = avgData[idx]) < 2) {
				// wave has faded out, restart it with random parameters
				idx -= 2;
				avgData[idx++] = Util.next(20) + 15;
				avgData[idx++] = Util.next(47);
				avg = avgData[idx] = target > 0 ? Util.next(target) : 0;
			}
			avgData[idx++] = Math.max(avg - 10, 1);
			for (i = -1; ++i < 128;) {
				// 16129 is 127*127, so the largest entry at amplitude 127 yields 17 px of
				// half-height; the colour moves from green to red as the half-height grows, and
				// reaches red at 6 px.
				int color, y2 = sineTable[i] * avg * 17 / 16129;
				if ((color = Math.abs(y2) * 255 / 6) > 255)
					color = 255;
				if (y2 > 0) {
					g.setColor(color, 255 - color, 0);
					g.drawLine(x + step, y + 6 - y2, x + step++, y + 6 + y2);
					g.drawLine(x + 95 - step, y + 6 - y2, x + 95 - step, y + 6 + y2);
				}
				i += avgStep;
			}
		}

		g.setColor(0x009900);
		g.drawLine(x, y + 6, x + 95, y + 6);

		int next;
		if ((next = target + (isBlue ? 20 : -20)) <= 0)
			next = 1;
		// Before App.ready the cap is 0, so the target stays 0 and waves restart silent.
		int[] sliderVals = App.ready ? getItemData(menus[3], 2) : null;
		int maxAvg = App.ready ? sliderVals[4] * 127 / (sliderVals[5] - 1) : 0;
		if (next > maxAvg)
			next = maxAvg;
		avgData[0] = next;

		drawCursor(g, x, y, isBlue);
	}

	public static void allocLevelBars() {
		levelBars = new int[11 * 3];
	}

	public static void drawLevelMeter(Graphics g, int x, int y, int[] levels, boolean isBlue) {
		drawBar(g, x, y);
		int[] sliderVals = App.ready ? getItemData(menus[3], 2) : null;
		// Before App.ready the level is fixed at 8; afterwards flagged meters follow the slider
		// (value 5 of 10 gives 6), and unflagged meters get 0, so their bars sink.
		int level = App.ready ? isBlue ? sliderVals[4] * 12 / sliderVals[5] : 0 : 8;
		Image barImg = Resources.loadImage(BAR_GRADIENT);
		for (int i = -1, h, x2; ++i < 11;) {
			h = level > 0 ? Util.next(level + 1) : -5;
			// A bar jumps up only when the new random height is greater and Util.next(5) exceeds
			// 2; it then pushes the peak up and resets its hold to 5. Otherwise the bar falls one
			// pixel.
			if (levels[i] < h && Util.next(5) > 2) {
				levels[i] = h;
				if (levels[i + 11] < h)
					levels[i + 11] = h;
				levels[i + 11 * 2] = 5;
			} else
				h = --levels[i];
			x2 = x + i * 8;
			// Clipping shows the top h rows of the gradient, so taller bars reveal redder colours.
			g.setClip(x2, y + 12 - h, 7, 12);
			g.drawImage(barImg, x2, y, Graphics.TOP | Graphics.LEFT);
			// peak marker: held for a few frames, then falls
			int delay = levels[i + 11 * 2]--, shade = delay, peak;
			if (delay > 0)
				peak = levels[i + 11];
			else
				peak = --levels[i + 11];
			if (shade < 0)
				shade = 0;
			g.setClip(x, y, 95, 12);
			// Peak shading runs from (255,128,128) while the hold is 5 down to (127,0,0) once it
			// has expired.
			g.setColor(127 + (shade = shade * 128 / 5), shade, shade);
			g.drawLine(x2, y + 12 - peak, x2 + 6, y + 12 - peak);
		}
		drawCursor(g, x, y, isBlue);
	}
}
