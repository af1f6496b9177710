/*
 * Drives the gallery from the main menu with simulated key presses: fire does nothing on a locked
 * slot, unlocked slot 1 opens a picture in state 3 with resource 65 loaded, and once slots 0-3 are
 * all unlocked slot 4 opens state 6, whose animTick keeps rising.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest {
    static void openGalleryFromMainMenu() {
        // Element 0 of the main menu holds its state, whose [1] is the selected item; down is
        // pressed until item 2 is selected.
        while (((int[]) RippleScreen.menus[2].elementAt(0))[1] != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the gallery", () -> GameCanvas.state == -3 && PrizeScreen.state == 0);
    }

    @Test
    public void galleryOpensUnlockedPicturesAndTheMovingBackgroundOnceAllAreUnlocked() {
        Phone.startToMainMenu();
        PrizeScreen.unlocked[1] = true;
        openGalleryFromMainMenu();
        assertFalse(PrizeScreen.unlocked[4]);
        assertEquals(0, PrizeScreen.selected);
        Phone.press(Phone.FIRE); // slot 0 is locked
        assertEquals(0, PrizeScreen.state);
        // From slot 0, up moves to slot 4 and then to slot 1.
        Phone.press(Phone.UP); // slot 4, locked until all four are unlocked
        assertEquals(4, PrizeScreen.selected);
        Phone.press(Phone.FIRE);
        assertEquals(0, PrizeScreen.state);
        Phone.press(Phone.UP); // slot 1
        assertEquals(1, PrizeScreen.selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("picture 65", () -> PrizeScreen.state == 3);
        assertTrue(Resources.hasState(65));
        Phone.press(Phone.BACK);
        Phone.waitFor("the slots again", () -> PrizeScreen.state == 0);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.settled(2));

        // With all of slots 0-3 unlocked, slot 4 reads as unlocked once the gallery is open.
        PrizeScreen.unlocked[0] = PrizeScreen.unlocked[2] = PrizeScreen.unlocked[3] = true;
        openGalleryFromMainMenu();
        assertTrue(PrizeScreen.unlocked[4]);
        while (PrizeScreen.selected != 4) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(6, PrizeScreen.state);
        int tick = PrizeScreen.animTick;
        Phone.waitFor("the background to move", () -> PrizeScreen.animTick > tick + 5);
        // Unlike the picture in state 3, state 6 is back at 0 right after the press, with no wait.
        Phone.press(Phone.BACK);
        assertEquals(0, PrizeScreen.state);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.settled(2));
    }
}
