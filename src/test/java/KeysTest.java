import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The keys and exits of a round; every test starts and ends on the main menu. */
public class KeysTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    private static boolean resumeEnabled() {
        return Screens.getItemData(RippleScreen.menus[2], 0)[2] != 0;
    }

    /** Resume, or New game while nothing is saved, on to a hand the player has to play (state 3) */
    private static void toRound() {
        int item = resumeEnabled() ? 0 : 1;
        while (((int[]) RippleScreen.menus[2].elementAt(0))[1] != item) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the round", () -> GameCanvas.gameActive && GameCanvas.state > 0);
        // a hand of 21 stands by itself: play on to a hand that waits for the player
        while (!(GameCanvas.state == 3 && GameCanvas.cardsSettled && GameState.totals[5] < 21)) {
            if (GameCanvas.state == 1 || GameCanvas.state == 5 && GameCanvas.elapsedTime > 500) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(50);
        }
    }

    private static void assertSaved(int state) {
        Phone.waitFor("the main menu", () -> Phone.settled(2));
        assertTrue(resumeEnabled());
        assertEquals(state, GameCanvas.savedState);
        GameCanvas.savedState = -9;
        App.loadSettings();
        assertEquals("the record holds the round", state, GameCanvas.savedState);
    }

    @Test
    public void starShowsTheGalleryAndBackReturnsToTheSameRound() {
        toRound();
        int state = GameCanvas.state;
        int[] cards = GameState.cards[5].clone();
        Phone.press(Phone.STAR);
        Phone.waitFor("the gallery", () -> GameCanvas.state == -3 && GameCanvas.inputCooldown == 0);
        // the round's keyDown stays set while the gallery shows, so Phone.press would wait for it
        GameCanvas.instance.keyPressed(Phone.BACK);
        Phone.sleep(150);
        GameCanvas.instance.keyReleased(Phone.BACK);
        Phone.waitFor("the round", () -> GameCanvas.gameActive && GameCanvas.state > 0);
        assertEquals(state, GameCanvas.state);
        assertArrayEquals(cards, GameState.cards[5]);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.settled(2));
    }

    @Test
    public void leavingWithBackOrTheExitIconSavesTheRound() {
        toRound();
        Phone.press(Phone.BACK);
        assertSaved(3);
        toRound();
        while (GameCanvas.selected != 6) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertSaved(3);
    }

    @Test
    public void zeroSwitchesMusicAndSoundTogetherInMenusAndRounds() {
        App.introEnabled = App.effectsEnabled = true;
        Phone.press(Phone.ZERO);
        assertFalse(App.introEnabled || App.effectsEnabled);
        toRound();
        Phone.press(Phone.ZERO);
        assertTrue(App.introEnabled && App.effectsEnabled);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.settled(2));
    }
}
