import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main menu (RippleScreen.menus[2]) and the menus it opens; every test starts and ends on it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /** the selected item of the current menu (element 0 of a menu is its state) */
    private static int selected() {
        return ((int[]) Screens.current.elementAt(0))[1];
    }

    private static void choose(int item) {
        for (int i = 0; i < 8 && selected() != item; i++)
            Phone.press(Phone.DOWN);
        assertEquals(item, selected());
        Phone.press(Phone.FIRE);
    }

    private static void waitMenu(int i) {
        Phone.waitFor("menus[" + i + "]", () -> Phone.settled(i));
    }

    /** Resume (no saved game) and the link are skipped, also when wrapping past either end */
    @Test
    public void aSelectionSkipsDisabledItems() {
        assertEquals(1, selected());
        Phone.press(Phone.UP);
        assertEquals(7, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.DOWN);
        assertEquals(6, selected());
        Phone.press(Phone.UP);
        assertEquals(4, selected());
    }

    /** Help and About open and leave on fire or back; Quit's dialog starts on "no", does not wrap, and returns */
    @Test
    public void bHelpAboutAndQuitReturnToTheMainMenu() {
        choose(4);
        waitMenu(9);
        Phone.press(Phone.FIRE);
        waitMenu(2);
        choose(6);
        waitMenu(10);
        Phone.press(Phone.BACK);
        waitMenu(2);
        Phone.press(Phone.BACK);
        waitMenu(6);
        assertEquals(0, selected());
        Phone.press(Phone.LEFT, 2);
        assertEquals(1, selected());
        Phone.press(Phone.RIGHT, 2);
        assertEquals(0, selected());
        Phone.press(Phone.FIRE);
        waitMenu(2);
        choose(7);
        waitMenu(6);
        Phone.press(Phone.BACK);
        waitMenu(2);
        assertTrue(App.instance != null);
    }

    /** the toggles set music and sound; the slider stays in 0..9; back keeps all three */
    @Test
    public void cSettingsChangeMusicSoundAndVolume() {
        assertTrue(App.introEnabled && App.effectsEnabled);
        App.volume = 1;
        choose(3);
        waitMenu(3);
        Phone.press(Phone.FIRE);
        assertFalse(App.introEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(App.effectsEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.BACK);
        waitMenu(2);
        assertEquals(0, App.volume);
        assertFalse(App.introEnabled || App.effectsEnabled);
        App.volume = 8;
        choose(3);
        waitMenu(3);
        assertFalse(Screens.isChecked(RippleScreen.menus[3], 0) || Screens.isChecked(RippleScreen.menus[3], 1));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.BACK);
        waitMenu(2);
        assertEquals(9, App.volume);
    }

    /** New game goes straight in without a saved game; with one, Resume is enabled and New game asks first */
    @Test
    public void dNewGameAsksOnlyWhenAGameExists() {
        choose(1);
        Phone.waitFor("the game", () -> GameCanvas.gameActive && GameCanvas.state == 1);
        Phone.press(Phone.BACK);
        waitMenu(2);
        choose(0);
        Phone.waitFor("the resumed game", () -> GameCanvas.gameActive && GameCanvas.state == 1);
        Phone.press(Phone.BACK);
        waitMenu(2);
        choose(1);
        waitMenu(4);
        Phone.press(Phone.FIRE);
        waitMenu(2);
        assertFalse(GameCanvas.gameActive);
        choose(1);
        waitMenu(4);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new game", () -> GameCanvas.gameActive && GameCanvas.state == 1);
    }

    /** Quit's "yes" ends the MIDlet */
    @Test
    public void eQuitYesExits() {
        Phone.press(Phone.BACK);
        waitMenu(2);
        Phone.press(Phone.UP);
        choose(7);
        waitMenu(6);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit", () -> App.instance == null && GameCanvas.quit);
    }
}
