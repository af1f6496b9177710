/*
 * Runs the menu side of a 128x160 MIDP game from static state. It covers an intro that reveals a
 * picture through growing and shrinking tiles, a splash, a first-start language and sound choice,
 * a loading screen, and then the main menu with options, help, about and three yes/no dialogs, all
 * built as MenuScreen groups kept in the screens array. Control moves by events: handleEvent
 * reacts to MenuScreen event codes, the splash's event 5 builds the first-start screens, the sound
 * choice opens the loading screen, and loadGame clears screens so loadSettings can rebuild the
 * main menu set. drawMenuItem paints the custom elements, animated from the shared tick counter
 * that update advances. The image helpers outline and cross-fade frames kept in ResourceLoader,
 * passing pixels as int arrays that carry their width in the last element.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static; the FrameListener constants such as MENU_FRAMES, LEVEL_FRAMES and
 * YES_FRAMES name the ResourceLoader slots that generated frames are stored in.
 */
public abstract class MenuScreen2 extends MenuScreen implements FrameListener {
    /**
     * Slots: 0 language list, 1 sound list, 2 main menu, 3 options, 4 to 6 yes/no dialogs, 7
     * loading, 8 splash, 9 help, 10 about. The whole array is null between loadGame clearing it
     * and loadSettings rebuilding it, and update does nothing during that time.
     */
    public static Vector[] screens;
    /**
     * Index picked in the language list; it preselects that list and is stored in ResourceLoader
     * value slot 0.
     */
    public static int language;
    /**
     * True when the first item of the sound list was picked; loadGame uses it to force both track
     * flags.
     */
    public static boolean soundOn;
    /**
     * Set when the splash raises event 5; update compares the clock against it before posting
     * event 8.
     */
    private static long splashStart;
    /**
     * Raised by newGame so that the next showMainMenu moves the main menu selection back to item
     * 0, once.
     */
    public static boolean resetSelection;
    /**
     * Phase into byte table 14 for the spinner bob; it grows by 20 per draw and is masked to
     * 0..255 when used.
     */
    private static int scrollOffset;
    /**
     * True while the main menu is up and false once a dialog opens; the spinner is drawn only
     * while it is true.
     */
    public static boolean menuShown;
    /**
     * When false, the options screen gets only the first toggle row, and playOtherTracks is
     * neither read from nor written to that row.
     */
    public static boolean stereo = true;

    /**
     * Grid size is 10 plus seed() % 10 each way; cell sizes round up by one so the grid covers the
     * screen. With 16 columns, 128/16 + 1 = 9 px cells; with 13 rows, 13 px cells, 169 px against
     * 160.
     */
    public final static int cols = 10 + PlayerState.seed() % 10, rows = 10 + PlayerState.seed() % 10, cellWidth = 128 / cols + 1, cellHeight = 160 / rows + 1;
    /**
     * Off-screen picture the intro tiles sample from; buildSplash drops it.
     */
    public static Image buffer = Image.createImage(128, 160);
    public static Graphics bufferGraphics = buffer.getGraphics();

    /**
     * Per-cell start delay of the intro, from -12 at the centre to 0 at the farthest cell, filled
     * by buildIntro.
     */
    public static int[][] levels = new int[rows][cols];

    /**
     * frame counts intro frames and stays -1 until buildIntro sets it to 0; step is the number of
     * ints per wave in bars.
     */
    public static int frame = -1, step = 3;
    /**
     * Slot 0 holds the current wave amplitude limit, followed by 20 triples of step width, start
     * column and height, as allocBars sizes it.
     */
    public static int[] bars = null;
    /**
     * Advanced once per update call; blinking, the scan line, the slider arrows and the dialog
     * buttons take their phase from it.
     */
    public static int tick;
    /**
     * 33 ints set up by allocLevels: 11 bar levels, then 11 peak marks, then 11 peak hold
     * counters.
     */
    public static int[] peaks;

    //--*********************************************************************
    //--*******************    intro screen   *******************
    //--*********************************************************************

    public static void buildIntro() throws Exception {
        // Builds the intro state: levels gets start delays that grow toward the centre cell, and
        // buffer gets image 0 on white, centred on the screen.
        ResourceLoader.prepare();
        ResourceLoader.setFlags(0, 2);
        // prepare levels map
        final int maxSide = cols - cols / 2 > rows - rows / 2 ? cols : rows;
        // Rounds up to an even side: 15 gives 16, and 16 stays 16. side*side is four times
        // (side/2)², more than the largest squared distance (cols/2)² + (rows/2)² looked up below,
        // so those lookups stay in range.
        final int side = 2 * (maxSide - maxSide / 2);
        int size = side * side;
        final int[] data = new int[size];
        // Fills the table from the top index down: for r from side to 0, indices from r*r up to
        // where the previous r stopped get r, so index 10 yields 3.
        for (int r = side + 1; --r >= 0;)
            for (int limit = r * r; --size >= limit;)
                data[size] = r; // distance for a squared distance
        // Looks up the root of each cell's squared distance from the centre cell (cols/2, rows/2)
        // and tracks the largest in max; both branches store dist.
        int max = 0, dist;
        for (int r = rows; --r >= 0;)
            for (int col = cols; --col >= 0;)
                if (max < (dist = data[(cols / 2 - col) * (cols / 2 - col) + (rows / 2 - r) * (rows / 2 - r)])) levels[r][col] = (max = dist);
                else levels[r][col] = dist;
        // Rescales so the centre becomes -12 and the farthest cell 0: with max 9, a distance of 3
        // gives 36/9 - 12 = -8.
        for (int r = rows; --r >= 0;)
            for (int col = cols; --col >= 0;) {
                levels[r][col] = 12 * levels[r][col] / max - 12;
            }
        // make background image
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 128, 160);
        bufferGraphics.drawImage(ResourceLoader.getImage(0), 64 - ResourceLoader.getImage(0).getWidth() / 2, 80 - ResourceLoader.getImage(0).getHeight() / 2, 0);
        // Moves frame from -1 to 0, so in the first drawIntro call each cell's size equals its
        // level, at most 0, and nothing is drawn.
        frame++;
    }

    /**
     * Draws one intro frame. Each cell's size r = level + frame runs up to 12 and back down, so
     * the outer cells grow first and the centre last; from frame 24 on, the whole picture sits
     * under the tiles.
     */
    public static void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        if (frame > 23) graphics.drawImage(buffer, 0, 0, 0);
        else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 160);
        }
        int r, col;
        for (int y, x, r2 = rows; --r2 >= 0;)
            for (col = cols; --col >= 0;) {
                y = r2 * cellHeight;
                x = col * cellWidth;
                // Folds the size at 12 so cells grow, then shrink: level -8 at frame 15 gives 7,
                // and at frame 22 gives 14, folded to 10.
                if ((r = levels[r2][col] + frame) > 12) r = 24 - r;
                if (r > 0) {
                    // Clips to a window r/12 the size of a cell, centred on the cell's top-left
                    // corner: with 9 px cells and r 6, the window starts 2 px to the left and is 4
                    // px wide.
                    graphics.setClip(x - r * (cellWidth / 2) / 12, y - r * (cellHeight / 2) / 12, r * cellWidth / 12, r * cellHeight / 12);
                    // Shifts the picture outward by (12 - r) pixels per cell of distance from the
                    // centre, so a tile lines up with the picture only at full size 12.
                    graphics.drawImage(buffer, (col - cols / 2) * (12 - r), (r2 - rows / 2) * (12 - r), 0);
                }
            }
        // No end check here; frame keeps climbing with each call.
        frame++;
    }

    //--*********************************************************************
    //--*******************    splash screen   *******************
    //--*********************************************************************

    public static void buildSplash() throws Exception {
        // Builds the splash as screen 8 and shows it. The intro buffer is dropped first, so
        // drawIntro must be over before this runs, and the new 11-slot array discards any earlier
        // screens.
        buffer = null;
        bufferGraphics = null;
        screens = new Vector[11];
        screens[8] = MenuScreen.newScreen();
        Vector _group;
        // The splash is a full white rectangle with image 0 centred on it, matching the intro's
        // final picture.
        MenuScreen.addRect(_group = MenuScreen.newGroup(), 0, 0, 128, 160, 0xffffff);
        MenuScreen.add(0, _group, 64, 80, 3);
        MenuScreen.add(screens[8], _group);
        MenuScreen.show(screens[8]);
    }

    //--*********************************************************************
    //--*******************    first start screens   *******************
    //--*********************************************************************

    public static void buildMainMenu() throws Exception {
        // Builds the first-start screens: the language list (0), the sound on/off list (1) and the
        // loading screen (7). The ResourceLoader calls end with flush before any of the images
        // below are used.
        ResourceLoader.setFrames(new int[]{8, 10, 11, 12, 13, 14, 9}, 1);
        ResourceLoader.setMode(2, 2);
        ResourceLoader.setMode(3, 2);
        ResourceLoader.setRange(15, 0, 2);
        ResourceLoader.setRange(16, 0, 2);
        ResourceLoader.setFlag(393233, 2);
        ResourceLoader.setFlag(196612, 2);
        ResourceLoader.setRange(15, 0, 2);
        ResourceLoader.setRange(16, 0, 2);
        ResourceLoader.flush();
        // bars
        buildBarImages();

        Vector header;
        // Header image 8 at (124, 0) with a title layer over it; each list below gets this title,
        // background image 3 and the corners.
        MenuScreen.add(8, header = MenuScreen.newGroup(), 124, 0, 10);
        Vector title = MenuScreen.newLayer(header, 3);
        Vector background = MenuScreen.newGroup();
        MenuScreen.add(3, background, 0, 0, 0);
        // choice list
        screens[0] = MenuScreen.newList(15, 21);
        MenuScreen.add(screens[0], background);
        MenuScreen.add(screens[0], title);
        // Seven language items; addChoiceItem takes each label and icon from frame i of resource
        // groups 15 and 16.
        for (int i = -1; ++i < 7;)
            addChoiceItem(screens[0], i, ResourceLoader.frameId(15, 0, i), ResourceLoader.frameId(16, 0, i));
        MenuScreen.setSelected(screens[0], language);
        // Corner images 6, 4, 5 and 7 are pinned at (0,0), (127,0), (127,159) and (0,159); the
        // same set goes on the main menu and the dialogs.
        Vector corners = MenuScreen.newGroup();
        MenuScreen.add(6, corners, 0, 0, 0);
        MenuScreen.add(4, corners, 127, 0, 8);
        MenuScreen.add(5, corners, 127, 159, 40);
        MenuScreen.add(7, corners, 0, 159, 36);
        MenuScreen.add(screens[0], corners);
        MenuScreen.setSelected(screens[0], language);
        // Must come before the sound list is painted, because drawMenuItem cases 0 to 3 read bars
        // and peaks.
        allocBars();
        allocLevels();
        // sound on / off list
        screens[1] = MenuScreen.newList(45, 50);
        MenuScreen.add(screens[1], background);
        MenuScreen.add(screens[1], title);
        // Two sound items with labels from images 12 and 13. Their meter elements have type i*3: 0
        // for item 0, drawn as winner level meters, and 3 for item 1, drawn as non-winner wave
        // bars.
        int image = 12;
        for (int i = -1; ++i < 2;) {
            Vector label = MenuScreen.newGroup();
            MenuScreen.add(image++, label, 3, -6, 2);
            Vector meter;
            MenuScreen.add(meter = MenuScreen.newGroup(), i * 3, 124, 0, 95, 16, 10);
            MenuScreen.add(screens[1], MenuScreen.newItem(i, label, new Vector[]{meter}));
        }
        // Preselects off (1) only when a save exists and both track flags are off; otherwise on
        // (0).
        MenuScreen.setSelected(screens[1], PlayerState.hasSave ? !App.playFirstTrack && !App.playOtherTracks ? 1 : 0 : 0);
        // loading screen with progress
        screens[7] = MenuScreen.newScreen();
        Vector loading = MenuScreen.newGroup();
        MenuScreen.add(17, loading, 0, 0, 0);
        MenuScreen.add(loading, 6, 93, 132, 33, 16, 0);
        MenuScreen.add(screens[7], loading);
    }

    public static void loadSettings() throws Exception {
        // Does nothing until App.active is set, which loadGame does just before calling this.
        if (App.active) {
            ResourceLoader.setFlag(1835032, 1);
            ResourceLoader.flush();
            // Frames are built only when ResourceLoader.has reports MENU_FRAMES. With 1 step,
            // morphFrames returns the original image, one blend and the toPixels outline; m = 1
            // and 2 store the last two, so icon 3 fills MENU_FRAMES + 6 and + 7.
            if (ResourceLoader.has(FrameListener.MENU_FRAMES)) {
                for (int i = -1; ++i < 8;) {
                    Object o;
                    Object[] resources = morphFrames(o = ResourceLoader.getObject(32 + i), toPixels(o), 1);
                    for (int m = 0; ++m <= 2;)
                        ResourceLoader.put(i * 2 + m - 1 + FrameListener.MENU_FRAMES, resources[m]);
                }
            }
            // Only slots 2 to 6, 9 and 10 get refilled; 0, 1, 7 and 8 stay null from here on.
            if (screens == null) {
                screens = new Vector[11];
                buildOptionsMenu();
            }
        }
    }

    public static void startup() {
        // Releases generated menu frames and other groups, locks the yes/no frames, clears
        // MenuScreen and flushes; a failing flush is only printed and not passed on to the caller.
        ResourceLoader.release(FrameListener.MENU_FRAMES, 2);
        ResourceLoader.lock(FrameListener.YES_FRAMES, 2);
        ResourceLoader.lock(FrameListener.NO_FRAMES, 2);
        ResourceLoader.release(1835032, 2);
        ResourceLoader.release(FrameListener.MENU_FRAMES, 2);
        ResourceLoader.release(393233, 2);
        ResourceLoader.setFlag(458895, 2);
        MenuScreen.clear();
        try {
            ResourceLoader.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--*********************************************************************
    //--*******************    main menu, options, help, about   *******************
    //--*********************************************************************

    public static void buildOptionsMenu() {
        // Builds the main menu (2), options (3), help (9), about (10) and the three dialogs (4, 5,
        // 6). It needs the frames loadSettings stores at MENU_FRAMES, and the dialogs read item
        // positions and icons from screens[2], so the main menu is built first.
        Vector header;
        MenuScreen.add(8, header = MenuScreen.newGroup(), 124, 0, 10);
        Vector title = MenuScreen.newLayer(header, 3);
        Vector background = MenuScreen.newGroup();
        MenuScreen.add(3, background, 0, 0, 0);
        // main menu
        screens[2] = MenuScreen.newList(15, 18);
        MenuScreen.add(screens[2], background);
        MenuScreen.add(screens[2], title);
        // Eight items, each with label image 40 under image 24 + i and three icons: plain image 32
        // + i, then the blend and the outline from loadSettings, at x 119, 118 and 117.
        for (int i = -1; ++i < 8;) {
            Vector label = MenuScreen.newGroup();
            MenuScreen.add(40, label, 13, 0, 3);
            MenuScreen.add(24 + i, label, 13, 0, 3);
            Vector[] icons = new Vector[3];
            for (int j = 3; --j >= 0;) {
                Vector icon = MenuScreen.newGroup();
                MenuScreen.add(j == 0 ? 32 + i : FrameListener.MENU_FRAMES + i * 2 + j - 1, icon, 119 - j * 3 / 3, 0, 10);
                icons[j] = icon;
            }
            MenuScreen.add(screens[2], MenuScreen.newItem(i, label, icons));
        }
        Vector corners = MenuScreen.newGroup();
        MenuScreen.add(6, corners, 0, 0, 0);
        MenuScreen.add(4, corners, 127, 0, 8);
        MenuScreen.add(5, corners, 127, 159, 40);
        MenuScreen.add(7, corners, 0, 159, 36);
        MenuScreen.add(screens[2], corners);
        // options
        screens[3] = MenuScreen.newList(37, 45);
        MenuScreen.add(screens[3], background);
        MenuScreen.add(screens[3], title);
        // Toggle row 0 uses label images 12 and 13 with meter types 0 and 1 (level meters); row 1
        // uses images 46 and 47 with types 2 and 3 (wave bars).
        addSliderRow(0, 12, -6, 0);
        if (stereo) {
            addSliderRow(1, 46, 1, 2);
        }
        // Volume slider, item 2: its label carries a type 4 element, the filled track, and its
        // knob, image 49, carries a type 5 element, the blinking arrows.
        Vector volumeLabel = MenuScreen.newGroup();
        MenuScreen.add(FrameListener.METER_IMAGE, volumeLabel, 124, 0, 10);
        MenuScreen.add(48, volumeLabel, 3, 0, 2);
        MenuScreen.add(volumeLabel, 4, 28, -1, 95, 2, 2);
        Vector volumeKnob = MenuScreen.newGroup();
        MenuScreen.add(49, volumeKnob, 28, 0, 2);
        MenuScreen.add(volumeKnob, 5, 28, 0, 1, 0, 2);
        MenuScreen.add(screens[3], MenuScreen.newSlider(2, 10, volumeLabel, volumeKnob, 85));
        // help
        screens[9] = MenuScreen.newScreen();
        Vector help = MenuScreen.newGroup();
        MenuScreen.add(3, help, 0, 0, 0);
        MenuScreen.add(50, help, 0, 0, 0);
        MenuScreen.add(screens[9], help);
        // about
        screens[10] = MenuScreen.newScreen();
        Vector about = MenuScreen.newGroup();
        MenuScreen.add(3, about, 0, 0, 0);
        MenuScreen.add(52, about, 64, 80, 3);
        // Type 7 element for the version text: x = (128 + 5*7)/2 = 81, and case 7 draws the five
        // characters leftward from there, from 74 down to 46.
        MenuScreen.add(about, 7, (128 + "1.0.1".length() * 7) / 2, 134, 0, 6, 0);
        MenuScreen.add(screens[10], about);
        // yes / no dialogs
        screens[4] = buildVolumePanel(1);
        screens[5] = buildVolumePanel(5);
        screens[6] = buildVolumePanel(7);
        // Without a save, item 0, which resumes the game, is disabled and the selection starts on
        // item 1.
        if (!PlayerState.hasSave) {
            MenuScreen.setEnabled(screens[2], 0, false);
            MenuScreen.setSelected(screens[2], 1);
        }
        if (!App.quitEnabled) {
            // Item 5, whose dialog sets App.quitRequested and exits, stays disabled unless
            // App.quitEnabled.
            MenuScreen.setEnabled(screens[2], 5, false);
        }
        // Default slider value; handleEvent overwrites it with App.volume each time the options
        // open.
        MenuScreen.setValue(screens[3], 2, 5);
    }

    private static void addSliderRow(int i1, int i2, int i3, int i4) {
        // Adds toggle item i1 to the options list from four groups: label images i2 and i2 + 1 at
        // vertical offset i3, and meter elements of types i4 and i4 + 1; isChecked later reads its
        // state.
        Vector vector = MenuScreen.newGroup();
        MenuScreen.add(i2++, vector, 3, i3, 2);
        Vector vector1 = MenuScreen.newGroup();
        MenuScreen.add(i2, vector1, 3, i3, 2);
        Vector vector2;
        MenuScreen.add(vector2 = MenuScreen.newGroup(), i4++, 124, 0, 95, 16, 10);
        Vector vector3;
        MenuScreen.add(vector3 = MenuScreen.newGroup(), i4, 124, 0, 95, 16, 10);
        MenuScreen.add(screens[3], MenuScreen.add(i1, vector, vector1, vector2, vector3));
    }

    private static void addChoiceItem(Vector menu, int index, int labelId, int iconId) {
        // Adds one language item: label frame labelId plus three icons, iconId itself and the two
        // frames morphFrames makes from it and its outline. Those two go to LEVEL_FRAMES + 2*index
        // and + 2*index + 1, so each index needs its own pair of slots.
        Vector label = MenuScreen.newGroup();
        MenuScreen.add(labelId, label, 10, 0, 2);
        Object[] frames;
        Vector[] icons = new Vector[(frames = morphFrames(ResourceLoader.getObject(iconId), toPixels(ResourceLoader.getObject(iconId)), 1)).length];
        for (int j = frames.length; --j >= 0;) {
            int id;
            if (j > 0) {
                ResourceLoader.put(id = FrameListener.LEVEL_FRAMES + index * 2 + j - 1, frames[j]);
            } else {
                id = iconId;
            }
            Vector icon = MenuScreen.newGroup();
            // With the three frames morphFrames returns here, the icons sit at x 119, 118 and 117.
            MenuScreen.add(id, icon, 119 - j * 3 / frames.length, 0, 10);
            icons[j] = icon;
        }
        MenuScreen.add(menu, MenuScreen.newItem(index, label, icons));
    }

    //--*********************************************************************
    //--*******************    menu items drawing   *******************
    //--*********************************************************************

    private static void drawObject(Graphics graphics, int x, int y, Object obj) {
        // Draws either an Image or a packed array whose last element is the width; the height is
        // (length - 1) / width, and drawRGB blends using the alpha channel.
        int w;
        if (obj instanceof Image) graphics.drawImage((Image) obj, x, y, 0);
        else {
            final int row[] = (int[]) obj;
            graphics.drawRGB(row, 0, (w = row[row.length - 1]), x, y, w, (row.length - 1) / w, true);
        }
    }

    /**
     * Paints custom elements by type: 0 and 1 level meters, 2 and 3 wave bars (even types as
     * winner), 4 slider fill, 5 slider arrows, 6 load progress, 7 version digits, 8 and 9 dialog
     * buttons. Other types draw nothing; only 0 and 1 fall out of the switch into drawLevels.
     */
    public static void drawMenuItem(Graphics graphics, int type, int x, int y, int anchor) {
        boolean winner = false;
        switch (type) {
            case 0:
                winner = true;
                break;
            case 1:
                break;
            case 2:
                winner = true;
                drawBars(graphics, x, y, bars, winner);
                return;
            case 3:
                drawBars(graphics, x, y, bars, winner);
                return;
            case 4: { // volume slider fill
                int[] bounds;
                int width;
                // bounds[4] is the slider position, running from 0 to bounds[5] - 1 as case 5
                // shows. Position 5 with bounds[5] 10 gives 5*95/9 - 1 = 51 px; position 0 gives
                // -1, and nothing is drawn.
                if ((width = (bounds = MenuScreen.getBounds(screens[3], 2))[4] * 95 / (bounds[5] - 1) - 1) > 0) {
                    // Four one-pixel lines: dark at y and y + 3, bright at y + 1 and medium at y +
                    // 2; the two y++ steps move down for the last two.
                    graphics.setColor(0x4500);
                    graphics.drawLine(x, y, x + width, y);
                    graphics.drawLine(x, y + 3, x + width, y + 3);
                    graphics.setColor(0x2bff4a);
                    y++;
                    graphics.drawLine(x, y, x + width, y);
                    graphics.setColor(0x9a00);
                    y++;
                    graphics.drawLine(x, y, x + width, y);
                }
                return;
            }
            case 5: // slider arrows
                // Arrows appear only in MenuScreen.mode 2 and blink with bit 3 of tick, 8 ticks
                // shown and 8 hidden. The left one needs a position above 0, the right one a
                // position below the last.
                if (MenuScreen.mode == 2 && (tick & 8) != 0) {
                    graphics.setColor(0xffff00);
                    int[] bounds;
                    if ((bounds = MenuScreen.getBounds(screens[3], 2))[4] > 0)
                        graphics.drawImage(ResourceLoader.getImage(10), x - 8, y - 4, 0);
                    if (bounds[4] < bounds[5] - 1)
                        graphics.drawImage(ResourceLoader.getImage(11), x + 10 + 1, y - 4, 0);
                }
                return;
            case 6: // loading progress
                // Progress 0..100 picks one of images 18 to 23: 50 gives 18 + 3 = 21, and 100
                // gives 6, capped to 5.
                graphics.drawImage(ResourceLoader.getImage(18 + Math.min(App.progress * 6 / 100, 5)), 93, 132, 0);
                return;
            case 7: { // version number, digits cut out of a strip image
                // Strip image 51 holds 6 px glyphs: digit d at x offset 6*d (ch - 48 maps '0'..'9'
                // to 0..9) and '.' at 60. A 6x6 clip shows one glyph at a time, and characters go
                // last to first, each 7 px left of the one before.
                for (int i = "1.0.1".length(); --i >= 0;) {
                    x -= 7;
                    graphics.setClip(x, y, 6, 6);
                    char ch = "1.0.1".charAt(i);
                    graphics.drawImage(ResourceLoader.getImage(51), x - (ch == '.' ? 60 : (ch - 48) * 6), y, 0);
                }
                // Without this, later drawing would stay clipped to the last glyph.
                graphics.setClip(0, 0, 128, 160);
                return;
            }
            case 8:
                // openDialog's 5-step morph gives 7 frames. While getLayout()[1] is 1, the index
                // runs |tick % 8 - 4|, that is 4, 3, 2, 1, 0, 1, 2, 3, so it stays within 0..4;
                // otherwise frame 0 is shown.
                drawObject(graphics, x, y, ((Object[]) ResourceLoader.getObject(FrameListener.YES_FRAMES))[MenuScreen.getLayout()[1] == 1 ? Math.abs(tick % 8 - 4) : 0]);
                return;
            case 9:
                // Same animation for the other button, active while getLayout()[1] is 0.
                drawObject(graphics, x, y, ((Object[]) ResourceLoader.getObject(FrameListener.NO_FRAMES))[MenuScreen.getLayout()[1] == 0 ? Math.abs(tick % 8 - 4) : 0]);
                return;
            default:
                return;
        }
        drawLevels(graphics, x, y, peaks, winner);
    }

    //--*********************************************************************
    //--*******************    menu events listeners   *******************
    //--*********************************************************************

    public static void handleEvent(int type, Vector menu, int index) throws Exception {
        // Dispatches by event code. Type 5 moves the splash and the loading screen on, type 4
        // copies the option toggles into App, and type 0 acts on a chosen item. Type 2 leaves the
        // splash, or returns other screens to the main menu on key actions 8 or 13. Type 3, only
        // while App.active, backs out of the current screen.
        if (type == 5) {
            if (menu == screens[8]) {
                // Records when the splash came up for update's timing, then builds the first-start
                // screens behind it.
                splashStart = System.currentTimeMillis();
                buildMainMenu();
                return;
            }
            if (menu == screens[7]) {
                GameScreen.startLoading(0);
                return;
            }
        } else if (type == 4) {
            // Toggle changes reach App at once, not only when the options are left.
            App.playFirstTrack = MenuScreen.isChecked(screens[3], 0);
            if (stereo) {
                App.playOtherTracks = MenuScreen.isChecked(screens[3], 1);
            }
        } else if (type == 0) {
            // In each dialog, index 1 confirms, and anything else reopens the main menu with back
            // true.
            if (menu == screens[4]) {
                if (index == 1) {
                    newGame();
                    return;
                }
                showMainMenu(true);
                return;
            }
            if (menu == screens[6]) {
                if (index == 1) {
                    App.exit();
                    return;
                }
                showMainMenu(true);
                return;
            }
            // Dialog 5 sets App.quitRequested before App.exit, while dialog 6 calls App.exit
            // alone.
            if (menu == screens[5]) {
                if (index == 1) {
                    App.quitRequested = true;
                    App.exit();
                    return;
                }
                showMainMenu(true);
                return;
            }
            if (menu == screens[3]) {
                if (index == 20) {
                    saveOptions();
                    showMainMenu(false);
                }
            } else {
                if (menu == screens[0]) {
                    language = index;
                    ResourceLoader.putValue(0, language);
                    MenuScreen.show(screens[1]);
                    return;
                }
                if (menu == screens[1]) {
                    soundOn = index == 0;
                    // Resets progress so the loading screen starts at its first image; the two
                    // first-start lists are then dropped.
                    App.progress = 0;
                    MenuScreen.show(screens[7]);
                    screens[0] = screens[1] = null;
                    return;
                }
                if (menu == screens[2]) {
                    int dialog;
                    switch (index) {
                        case 0:
                            GameScreen.resume();
                            return;
                        case 1:
                            // Without a save, a game starts at once; with one, dialog 4 asks
                            // first.
                            if (!PlayerState.hasSave) {
                                newGame();
                                return;
                            }
                            dialog = 4;
                            break;
                        case 2:
                            InfoScreen.show(2, -1);
                            return;
                        case 3:
                            // Loads the current App settings into the option controls and stops
                            // playback before the options open.
                            MenuScreen.setChecked(screens[3], 0, App.playFirstTrack);
                            if (stereo) {
                                MenuScreen.setChecked(screens[3], 1, App.playOtherTracks);
                            }
                            MenuScreen.setValue(screens[3], 2, App.volume);
                            App.stopPlayback();
                            MenuScreen.setSelected(screens[3], 0);
                            MenuScreen.open(screens[3], 2);
                            return;
                        case 4:
                            // Help and about both release the same two resource groups and flush
                            // before opening.
                            ResourceLoader.release(1835032, 2);
                            ResourceLoader.release(393233, 2);
                            ResourceLoader.flush();
                            MenuScreen.open(screens[9], 2);
                            return;
                        case 5:
                            dialog = 5;
                            break;
                        case 6:
                            ResourceLoader.release(1835032, 2);
                            ResourceLoader.release(393233, 2);
                            ResourceLoader.flush();
                            MenuScreen.open(screens[10], 2);
                            return;
                        case 7:
                            dialog = 6;
                            break;
                        default:
                            return;
                    }
                    openDialog(dialog);
                }
            }
        } else if (type == 2) {
            // The loading screen ignores this event.
            if (menu != screens[7]) {
                if (menu == screens[8]) {
                    MenuScreen.open(screens[0], 2);
                    return;
                }
                // Only key actions 8 and 13 return to the main menu; images 52 and 50, shown on
                // about and help, are discarded first.
                if (GameScreen.getAction(GameScreen.lastKey) == 8 || GameScreen.getAction(GameScreen.lastKey) == 13) {
                    ResourceLoader.discard(52, 2);
                    ResourceLoader.discard(50, 2);
                    showMainMenu(false);
                }
            }
        } else if (type == 3 && App.active) {
            // Backing out of the main menu asks through dialog 6. Elsewhere the options are saved
            // when leaving screen 3, and the main menu reopens with back true when leaving a
            // dialog.
            if (menu != screens[2]) {
                if (menu == screens[3]) {
                    saveOptions();
                }
                showMainMenu(menu == screens[4] || menu == screens[5] || menu == screens[6]);
                return;
            }
            openDialog(6);
        }
    }

    public static void loadGame() throws Exception {
        // Loads the game behind the loading screen. GameScreen is disabled while GameScreen.load
        // runs, then the menus are rebuilt through loadSettings and the main menu is shown; a load
        // failure is printed and leads to App.exit.
        ResourceLoader.setModes(new int[]{15, 16, 0}, 3);
        ResourceLoader.lock(15, 3);
        ResourceLoader.release(FrameListener.LEVEL_FRAMES, 3);
        ResourceLoader.flush();
        GameScreen.setEnabled(false);
        String property;
        // MIDP 2.0 setup runs only when the microedition.profiles property lists MIDP-2.0.
        if ((property = System.getProperty("microedition.profiles")) != null && property.indexOf("MIDP-2.0") >= 0) {
            App.initMidp2();
        }
        try {
            ResourceLoader.setMode(1, 2);
            GameScreen.load();
        } catch (Exception e) {
            System.out.println("EXIT ON LOADING");
            e.printStackTrace();
            App.exit();
        }
        ResourceLoader.compact();
        // If sound was turned off or no track is enabled, both flags are set to soundOn: sound on
        // with both flags off turns both on, and sound off turns both off.
        if (!soundOn || !App.playFirstTrack && (!stereo || !App.playOtherTracks)) {
            App.playFirstTrack = App.playOtherTracks = soundOn;
        }
        GameScreen.init();
        // Clearing screens before setting App.active makes loadSettings take its rebuild branch;
        // update skips its work until then.
        screens = null;
        App.active = true;
        loadSettings();
        GameScreen.setEnabled(true);
        showMainMenu(false);
    }

    private static void saveOptions() {
        // Copies the toggles and the slider value into App, then pauses 100 ms; an interrupted
        // sleep is ignored.
        App.playFirstTrack = MenuScreen.isChecked(screens[3], 0);// save settings
        if (stereo) App.playOtherTracks = MenuScreen.isChecked(screens[3], 1);
        App.volume = MenuScreen.getValue(screens[3], 2);
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    public static void openDialog(int index) {
        // yes / no button animations are built on first use
        if (ResourceLoader.has(FrameListener.YES_FRAMES)) {
            ResourceLoader.put(FrameListener.YES_FRAMES, morphFrames(ResourceLoader.getObject(42), ResourceLoader.getObject(43), 5));
            ResourceLoader.put(FrameListener.NO_FRAMES, morphFrames(ResourceLoader.getObject(44), ResourceLoader.getObject(45), 5));
        }
        // Hides the spinner while the dialog is up; the selection restarts on 0 each time.
        menuShown = false;
        MenuScreen.setSelected(screens[index], 0);
        MenuScreen.open(screens[index], 0);
    }

    public static void showMainMenu(boolean back) {
        // Marks the game as not running and opens the main menu; with a save, item 0 is enabled
        // again and, right after newGame, selected once.
        GameScreen.running = false;
        menuShown = true;
        if (PlayerState.hasSave) {
            MenuScreen.setEnabled(screens[2], 0, true);
            if (resetSelection) {
                resetSelection = false;
                MenuScreen.setSelected(screens[2], 0);
            }
        }
        MenuScreen.open(screens[2], 2);
    }

    private static void newGame() throws Exception {
        // Resets the player, score and the 5 stage entries, stops playback before
        // PlayerState.start, and marks the game running at stage 1; resetSelection makes the next
        // main menu open on item 0.
        PlayerState.clear();
        GameScreen.score = 0;
        resetSelection = true;
        App.stopPlayback();
        PlayerState.start();
        GameScreen.running = true;
        GameScreen.stage = 1;
        for (int i = -1; ++i < 5;) {
            InfoScreen.shown[i] = false;
            GameScreen.stageValues[i] = 0;
            GameScreen.stageCounts[i] = 0;
        }
    }

    //--*********************************************************************
    //--*******************         timer methods       *******************
    //--*********************************************************************

    public static void update(Vector menu) throws Exception {
        // Per-call menu work; it returns at once while screens is null. On the options screen it
        // keeps the toggles in step with the App flags, on the splash it waits out 1500 ms from
        // splashStart, and elsewhere, while active, not loading and not in game, it asks App to
        // play track 0 on each call.
        if (screens == null) {
            return;
        }
        tick++;
        if (menu == screens[3]) {
            MenuScreen.setChecked(screens[3], 0, App.playFirstTrack);
            if (stereo) {
                MenuScreen.setChecked(screens[3], 1, App.playOtherTracks);
            }
        } else if (menu == screens[8]) {
            // splash stays at least 1.5 seconds
            if (System.currentTimeMillis() - splashStart > 1500L) {
                MenuScreen.postEvent(8);
            }
        } else if (App.active && screens != null && menu != screens[7] && !GameScreen.inGame) {
            App.playTrack(0);
        }
    }

    public static void onTick() {
        // Whenever this runs while App.active, an open dialog is closed back to the main menu with
        // back true.
        if (App.active && screens != null && (MenuScreen.current == screens[4] || MenuScreen.current == screens[5] || MenuScreen.current == screens[6])) showMainMenu(true);
    }

    public static Vector buildVolumePanel(int which) {
        // Places the dialog near main menu item which: y = itemY - 27, held between itemY(0) - 10
        // and 85. An item at 100 gives 73; one at 130 gives 103, capped to 85.
        Vector panel = MenuScreen.newPanel(false);
        int y = MenuScreen.getItemY(screens[2], which) - 27;
        int top = MenuScreen.getItemY(screens[2], 0) - 10;
        if (y < top) y = top;
        else if (y > 85) y = 85;
        final Vector group = MenuScreen.newGroup();
        // Image 8 at y - 3 and at y + 38 borders a 122x55 box filled with colour 0.
        MenuScreen.add(8, group, 3, y + 55 - 17, 0);
        MenuScreen.addRect(group, 3, y, 122, 55, 0);
        MenuScreen.add(8, group, 3, y - 3, 0);
        MenuScreen.add(panel, group);
        // the menu item's icon is shown inside the dialog
        Vector[] icons = (Vector[]) MenuScreen.getItem(screens[2], which).elementAt(2);
        MenuScreen.add(panel, MenuScreen.translate(icons[icons.length - 1], 0, y + 7));
        int width = ResourceLoader.getImage(41).getWidth();
        int height = ResourceLoader.getImage(41).getHeight();
        // Buttons sit 19 px below the box top: image 41 with element type 8 at x 49 and type 9 at
        // x 79, each the size of image 41.
        y += 19;
        MenuScreen.add(41, group, 49, y, 8);
        MenuScreen.add(group, 8, 49, y, width, height, 8);
        MenuScreen.add(41, group, 79, y, 0);
        MenuScreen.add(group, 9, 79, y, width, height, 0);
        // Groups tagged with item indices 1 and 0; handleEvent treats index 1 as the confirming
        // choice.
        MenuScreen.add(panel, MenuScreen.withIndex(MenuScreen.newGroup(), 1));
        MenuScreen.add(panel, MenuScreen.withIndex(MenuScreen.newGroup(), 0));
        Vector corners = MenuScreen.newGroup();
        MenuScreen.add(6, corners, 0, 0, 0);
        MenuScreen.add(4, corners, 127, 0, 8);
        MenuScreen.add(5, corners, 127, 159, 40);
        MenuScreen.add(7, corners, 0, 159, 36);
        MenuScreen.add(panel, corners);
        return panel;
    }

    //--*********************************************************************
    //--*******************    image helpers   *******************
    //--*********************************************************************

    /** Builds an outlined copy of an image; the result keeps its width in the last element. */
    public static int[] toPixels(Object obj) {
        // Turns an image or a packed array into a white silhouette with a coloured outline and a
        // shadow, returned packed with its width in the last slot. Blank columns split the shape
        // into parts, and each later part is moved one pixel further right, so glyphs gain a pixel
        // of spacing.
        int width, height;
        int[] pixels;
        if (obj instanceof Image) {
            Image image = (Image) obj;
            width = image.getWidth();
            height = image.getHeight();
            // Each source row lands at column 0 of padded row y + 1, so the added space is one row
            // above, one row below and two columns on the right.
            int[] rgb = new int[width * height];
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            // one pixel border around the image
            int[] padded = new int[(width + 2) * (height + 2)];
            for (int y = -1; ++y < height;)
                System.arraycopy(rgb, y * width, padded, (y + 1) * (width + 2), width);
            pixels = padded;
            width += 2;
            height += 2;
        } else height = ((pixels = (int[]) obj).length - 1) / (width = pixels[pixels.length - 1]);
        // Pixels with zero alpha become 0, so the tests below only need to check RGB.
        for (int i = pixels.length - 1; --i >= 0;)
            if ((pixels[i] & ~0xffffff) == 0) pixels[i] = 0;
        clearKeyColors(pixels);
        // count the gaps between columns
        int gaps = 0;
        int blank = 0;
        for (int x = width; --x >= 0;) {
            int i = width * height + x;
            while ((i -= width) >= 0 && (pixels[i] & 0xffffff) == 0) {}
            if (i < 0) {
                if (blank == 0) gaps++;
                blank = 1;
                continue;
            }
            blank = 0;
        }
        // Leaves room for the added spacing and a 2 px margin on each side, which keeps the
        // diagonal outline neighbours inside the array; one more slot holds the width.
        final int outWidth = width + gaps + 4;
        final int outHeight = height + 4;
        final int[] glyph = new int[outWidth * outHeight + 1];
        int start = 0;
        int shift = 0;
        // Scans left to right, treating the last column as blank. When a blank run starts, columns
        // from start through x are copied into glyph as opaque white (-1), offset by 2 rows and 2
        // + shift columns, and then shift grows. So a part after one blank column lands one pixel
        // further right.
        for (int x = -1; ++x < width;) {
            int i = width * height + x;
            while ((i -= width) >= 0 && ((pixels[i] & 0xffffff) == 0 || x == width - 1)) {}
            if (i < 0) {
                if (blank == 0) {
                    for (int col = start - 1; ++col <= x;) {
                        int out = col + shift + outWidth * 2 + 2;
                        for (int y = -1; ++y < height;) {
                            if ((pixels[col + y * width] & 0xffffff) != 0) glyph[out] = -1;
                            out += outWidth;
                        }
                    }
                    shift++;
                    start = x;
                }
                blank = 1;
                continue;
            }
            blank = 0;
        }
        // outline around the shape
        final int[] outline = new int[glyph.length];
        for (int i = glyph.length; --i >= 0;)
            if (glyph[i] != 0) {
                outline[i]++;
                outline[i - 1 - outWidth]++;
                outline[i + 1 - outWidth]++;
                outline[i - 1 + outWidth]++;
                outline[i + 1 + outWidth]++;
            }
        for (int i = glyph.length; --i >= 0;)
            if (outline[i] != 0) outline[i] = -4192251;
        // shadow under the outline
        for (int x = -1; ++x < outWidth;) {
            int edge = 0;
            for (int y = -1; ++y < outHeight;) {
                if (outline[y * outWidth + x] == 0) {
                    if (edge != 0) {
                        outline[y * outWidth + x] = -1996666;
                        edge = 0;
                    }
                    continue;
                }
                edge = 1;
            }
        }
        // The white shape is copied back over the outline, so the outline colour only shows around
        // its edges.
        for (int i = glyph.length; --i >= 0;)
            if (glyph[i] != 0) outline[i] = glyph[i];
        // The same packed format that drawObject, morphFrames and toPixels itself read.
        outline[outline.length - 1] = outWidth;
        return outline;
    }

    /** Makes the key colours transparent. */
    public static void clearKeyColors(int pixels[]) {
        // Sets five fixed ARGB values to 0, which is fully transparent, editing the array in
        // place.
        for (int i = pixels.length; --i >= 0;)
            if (pixels[i] == -524040 || pixels[i] == -9764338 || pixels[i] == -65281 || pixels[i] == -11010048 || pixels[i] == -16777216) pixels[i] = 0;
    }

    /** Returns begin, the given number of blended frames, and dest. */
    public static Object[] morphFrames(Object begin, Object dest, int steps) {
        // Each end may be an Image or a packed array. Entry 0 and entry steps + 1 are begin and
        // dest as passed in; the blends between them are new Images whose size moves linearly
        // between the two sizes. For array inputs, clearKeyColors edits the caller's arrays
        // themselves.
        int width, height, startpx[], endpx[];
        if (begin instanceof Image) {
            Image image = (Image) begin;
            image.getRGB(startpx = new int[(width = image.getWidth()) * (height = image.getHeight())], 0, width, 0, 0, width, height);
        } else height = ((startpx = (int[]) begin).length - 1) / (width = startpx[startpx.length - 1]);
        int _width, _height;
        if (dest instanceof Image) {
            Image image = (Image) dest;
            image.getRGB(endpx = new int[(_width = image.getWidth()) * (_height = image.getHeight())], 0, _width, 0, 0, _width, _height);
        } else _height = ((endpx = (int[]) dest).length - 1) / (_width = endpx[endpx.length - 1]);
        clearKeyColors(startpx);
        clearKeyColors(endpx);
        Object morph[] = new Object[steps + 2];
        morph[0] = begin;
        morph[steps + 1] = dest;
        int frameIndex = steps;
        if (steps > 0) {
            do {
                int w, h;
                // Sizes interpolate: going from 20 px to 30 px wide with 1 step, frame 1 is 20 +
                // 10*1/2 = 25 wide; one extra slot holds the width.
                final int[] tmppx = new int[(w = width + (_width - width) * frameIndex / (steps + 1)) * (h = height + (_height - height) * frameIndex / (steps + 1)) + 1];
                for (int y = -1; ++y < h;)
                    for (int x = -1; ++x < w;) {
                        // Nearest-neighbour sampling maps each output pixel to the same relative
                        // position in both sources, so sources of different sizes still blend
                        // pixel for pixel.
                        int rgbfrom = startpx[y * height / h * width + x * width / w];
                        int rgbto = endpx[y * _height / h * _width + x * _width / w];
                        // Blend weight out of 256. Example: steps 5, frameIndex 2 gives 85, so
                        // a third of the end colour.
                        int alpha = (frameIndex << 8) / (steps + 1);
                        int a0 = rgbfrom >>> 24;
                        int a1 = rgbto >>> 24;
                        int r0 = rgbfrom >>> 16 & 0xff;
                        int r1 = rgbto >>> 16 & 0xff;
                        int g0 = rgbfrom >>> 8 & 0xff;
                        int g1 = rgbto >>> 8 & 0xff;
                        int b0 = rgbfrom & 0xff;
                        // Each channel moves from its start value toward its end value by
                        // alpha/256 of the difference.
                        tmppx[y * w + x] = (a0 + ((a1 - a0) * alpha >> 8)) << 24 | (r0 + ((r1 - r0) * alpha >> 8)) << 16
                                | (g0 + ((g1 - g0) * alpha >> 8)) << 8 | b0 + (((rgbto & 0xff) - b0) * alpha >> 8);
                    }
                tmppx[tmppx.length - 1] = w;
                morph[frameIndex] = tmppx;
                // ByteUtil.encode turns the pixels into data for Image.createImage, and the Image
                // replaces the array stored just before.
                final byte data[] = ByteUtil.encode(tmppx, w, true);
                morph[frameIndex] = Image.createImage(data, 0, data.length);
            } while (--frameIndex > 0);
        }
        return morph;
    }

    public static void drawSpinner(Graphics graphics) throws Exception {
        // Advances menu state once per draw through update. While the main menu is up, image 2
        // bobs around y 151: a signed byte from table 14 times 2/127 gives -2 to 2 px, and the
        // phase moves 20 entries per call.
        update(MenuScreen.current);
        if (menuShown) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(ResourceLoader.getImage(2), 112, 151 + ResourceLoader.getBytes(14)[(scrollOffset += 20) & 0xff] * 2 / 127, 0);
        }
    }

    public static void buildBarImages() {
        // Each image is built only when ResourceLoader.has reports its slot. The meter grid is
        // 95x16 black with dark red lines every 3 px, at -1, 2, 5 and so on.
        if (ResourceLoader.has(FrameListener.METER_IMAGE)) {
            // grid background of the meters
            Image image;
            Graphics g;
            (g = (image = Image.createImage(95, 16)).getGraphics()).setColor(0);
            g.fillRect(0, 0, 95, 16);
            g.setColor(0x550000);
            for (int y = -4; (y += 3) < 16;)
                g.drawLine(0, y, 95, y);
            for (int x = -4; (x += 3) < 95;)
                g.drawLine(x, 0, x, 16);
            // 1520 pixels plus spare slots; opaque black pixels become 0 so only the grid lines
            // remain, and the last slot holds the width.
            final int[] bits = new int[1522];
            image.getRGB(bits, 0, 95, 0, 0, 95, 16);
            bits[bits.length - 1] = 95;
            for (int i = -1; ++i < 1520;)
                if (bits[i] == -16777216) bits[i] = 0;
            ResourceLoader.put(FrameListener.METER_IMAGE, bits);
        }
        if (ResourceLoader.has(FrameListener.GRADIENT_IMAGE)) {
            // green to red gradient
            Image image;
            Graphics g = (image = Image.createImage(7, 16)).getGraphics();
            // Row 16 - i gets red i*255/16 and green 255 minus that, so upper rows are redder: i =
            // 8 paints row 8 with red 127 and green 128.
            for (int i = 16; --i >= 0;) {
                g.setColor(i * 255 / 16, 255 - i * 255 / 16, 0);
                g.drawLine(0, 16 - i, 7, 16 - i);
            }
            ResourceLoader.put(FrameListener.GRADIENT_IMAGE, image);
        }
    }

    public static void drawMeter(Graphics graphics, int x, int y) {
        // Draws the grid, then a two-line scan bar that rises 1 px every 2 ticks over a 26-step
        // cycle, with the clip hiding it for the 10 steps it is outside the meter. Tick 20 gives
        // (20 >> 1) % 26 = 10, putting the first line at y + 6.
        graphics.setClip(x, y, 95, 16);
        graphics.drawRGB((int[]) ResourceLoader.getObject(FrameListener.METER_IMAGE), 0, 95, x, y, 95, 16, true);
        graphics.setColor(0x440000);
        graphics.drawLine(x, y += 16 - (tick >> 1) % (16 + 10), x + 94, y);
        graphics.setColor(0x660000);
        graphics.drawLine(x, ++y, x + 94, y);
    }

    public static void drawCursor(Graphics graphics, int x, int y, boolean winner) {
        // Restores the full-screen clip the meter set. A non-winner gets a 2x2 red dot at (x + 91,
        // y + 2) that blinks with bit 2 of tick, 4 ticks on and 4 off.
        graphics.setClip(0, 0, 128, 160);
        if (!winner && (tick >> 2 & 1) == 0) {
            graphics.setColor(0xFF0000);
            graphics.fillRect(x + 91, y + 2, 2, 2);
        }
    }

    public final static void allocBars() {
        // 3*20 + 1 = 61 ints: the amplitude limit and 20 wave triples.
        bars = new int[step * 20 + 1];
    }

    public static void drawBars(Graphics graphics, int x, int y, int[] data, boolean winner) {
        // Draws 20 waves, each with a step width, a start column and a height that loses 10 per
        // frame down to 1. Once the stored height is below 2, the wave is re-rolled with a new
        // random step width, start and a height drawn from the limit in data[0].
        drawMeter(graphics, x, y);
        final byte[] path = ResourceLoader.getBytes(14);
        int i = 0;
        // The amplitude limit that re-rolled waves draw from; it is replaced at the end of each
        // call.
        int dcm = data[i++];
        for (int height, delta, offset, len = 20; --len >= 0;) {
            delta = data[i++];
            offset = data[i++];
            if ((height = data[i]) < 2) {
                // new random wave
                i -= 2;
                data[i++] = ByteUtil.random(20) + 15;
                data[i++] = ByteUtil.random(47);
                height = data[i] = dcm > 0 ? ByteUtil.random(dcm) : 0;
            }
            data[i++] = Math.max(height - 10, 1); // damp
            // Samples path at 0, delta + 1, 2*(delta + 1) and so on below 128. h =
            // path[n]*height*17/16129, and 16129 is 127*127, so a sample of 127 with height 127
            // gives 17 px; colour runs from green to red as |h| reaches 8.
            for (int k = -1, n; (n = k + 1) < 128; k = n + delta) {
                int h;
                int alpha;
                if ((alpha = Math.abs(h = path[n] * height * 17 / 16129) * 255 / 8) > 255) alpha = 255;
                if (h > 0) {
                    graphics.setColor(alpha, 255 - alpha, 0);
                    graphics.drawLine(x + offset, y + 8 - h, x + offset++, y + 8 + h);
                    graphics.drawLine(x + 95 - offset, y + 8 - h, x + 95 - offset, y + 8 + h);
                }
            }
        }
        graphics.setColor(0x9900);
        graphics.drawLine(x, y + 8, x + 95, y + 8);
        int lasti;
        // The next limit moves 20 toward the winner's side: the winner raises it, the other lowers
        // it. It never drops below 1 and never exceeds the slider position scaled to 0..127, so
        // position 5 of 10 caps it at 5*127/9 = 70. Before App.active the cap is 0, so new waves
        // are flat.
        if ((lasti = dcm + (winner ? 20 : -20)) <= 0) lasti = 1;
        final int[] bounds = App.active ? MenuScreen.getBounds(screens[3], 2) : null;
        int pos = App.active ? bounds[4] * 127 / (bounds[5] - 1) : 0;
        if (lasti > pos) lasti = pos;
        data[0] = lasti;
        drawCursor(graphics, x, y, winner);
    }

    public static void allocLevels() {
        // 11 levels, 11 peaks and 11 hold counters, laid out as drawLevels reads them.
        peaks = new int[33];
    }

    public static void drawLevels(Graphics graphics, int x, int y, int[] data, boolean winner) {
        drawMeter(graphics, x, y);
        final int[] bounds = App.active ? MenuScreen.getBounds(screens[3], 2) : null;
        // Highest level: 10 before App.active. After that, the winner uses the slider position
        // scaled to 16 (position 5 of 10 gives 8), and the other uses 0, whose target of -5 keeps
        // its bars sinking.
        int max = App.active ? winner ? bounds[4] * 16 / bounds[5] : 0 : 10;
        final Image icon = ResourceLoader.getImage(FrameListener.GRADIENT_IMAGE);
        // data holds 11 levels, then 11 peaks, then 11 peak hold counters
        for (int i = -1; ++i < 11;) {
            int level = max > 0 ? ByteUtil.random(max + 1) : -5;
            // A jump up also lifts the peak mark and restarts its hold at 5; otherwise the stored
            // level drops by 1 per frame.
            if (data[i] < level && ByteUtil.random(5) > 2) {
                data[i] = level;
                if (data[i + 11] < level) data[i + 11] = level;
                data[i + 22] = 5;
            } else level = --data[i];
            int left = x + i * 8;
            // Shows the bottom level rows of the 7 px gradient column at x + 8*i, so taller bars
            // reach the redder rows.
            graphics.setClip(left, y + 16 - level, 7, 16);
            graphics.drawImage(icon, left, y, 0);
            // hold is the count before this frame's decrement: the peak stays while it is
            // positive, then falls 1 per frame. Its shade fades from (255,128,128) at 5 to
            // (127,0,0) at 0 and below.
            int hold = data[i + 22]--;
            int peak;
            if (hold > 0) peak = data[i + 11];
            else peak = --data[i + 11];
            if (hold < 0) hold = 0;
            graphics.setClip(x, y, 95, 16);
            int shade;
            graphics.setColor((shade = hold * 128 / 5) + 127, shade, shade);
            graphics.drawLine(left, y + 16 - peak, left + 6, y + 16 - peak);
        }
        drawCursor(graphics, x, y, winner);
    }
}
