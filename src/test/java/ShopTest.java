/*
 * Plays a round in which seats 1 and 2 lose all their chips, then buys seat 1 back in the shop. It
 * checks that the unlocked picture is saved and that browsing skips locked pictures. It also
 * checks that seat 2 cannot be bought with too few chips.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ShopTest {
    /** plays a round to its end with players 1 and 2 left without chips; returns in the bet bar (state 1) */
    static void roundWithTwoBrokePlayers() {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE); // New game
        Phone.waitFor("the bet bar", () -> GameCanvas.state == 1);
        Phone.press(Phone.FIRE); // bet 10
        Phone.waitFor("the deal", () -> GameCanvas.state == 3 || GameCanvas.state == 5);
        // These are zeroed after the deal, so both seats end the round broke whatever their cards.
        GameState.chips[1] = GameState.chips[2] = GameState.bets[1] = GameState.bets[2] = 0;
        while (GameCanvas.state != 1) {
            if (GameCanvas.state == 3 && GameCanvas.cardsSettled && GameCanvas.cardArrived) {
                // Stand is item 0, so the loop moves left to it and then fires.
                Phone.press(GameCanvas.selected != 0 ? Phone.LEFT : Phone.FIRE); // stand
            } else if (GameCanvas.state == 5 && GameCanvas.elapsedTime > 500) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(50);
        }
    }

    @Test
    public void shopSellsABrokePlayersPictureOnlyForEnoughChips() {
        roundWithTwoBrokePlayers();
        assertEquals(2, GameCanvas.lockedCount);
        while (GameCanvas.selected != 5) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shop", () -> GameCanvas.state == 6);
        // The shop opens on the first locked seat, and right and left move between the two.
        assertEquals(1, GameCanvas.shopSlot);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.shopSlot);
        Phone.press(Phone.LEFT);
        assertEquals(1, GameCanvas.shopSlot);

        int chips = GameState.chips[5];
        // Buying seat 1 moves 500 chips from the player to that seat, clears its locked status and
        // unlocks picture 0.
        Phone.press(Phone.FIRE); // buys player 1 for 500
        assertEquals(chips - 500, GameState.chips[5]);
        assertEquals(500, GameState.chips[1]);
        assertEquals(0, GameCanvas.playerStatus[1]);
        assertTrue(PrizeScreen.unlocked[0]);
        // The flag is cleared in memory and then reloaded, so the assertion holds only if the
        // purchase wrote it to the record.
        PrizeScreen.unlocked[0] = false;
        App.loadSettings();
        assertTrue("the unlocked picture is saved", PrizeScreen.unlocked[0]);
        Phone.waitFor("the picture behind the curtain", () -> GameCanvas.pictureOpen && PrizeScreen.state == 3);
        assertEquals(0, PrizeScreen.selected);
        PrizeScreen.unlocked[2] = true; // a picture bought before: right and left move past the locked one
        // Picture 1 is still locked, so right goes from 0 straight to 2.
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the next unlocked picture", () -> PrizeScreen.selected == 2 && PrizeScreen.state == 3);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the first picture again", () -> PrizeScreen.selected == 0 && PrizeScreen.state == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the curtain to close", () -> !GameCanvas.pictureOpen);

        GameState.chips[5] = 999; // player 2 costs 1000
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameCanvas.shopSlot);
        // The player is one chip short, so nothing changes and no picture opens.
        Phone.press(Phone.FIRE);
        assertEquals(999, GameState.chips[5]);
        assertEquals(1, GameCanvas.playerStatus[2]);
        assertFalse(PrizeScreen.unlocked[1]);
        assertFalse(GameCanvas.pictureOpen);
        Phone.press(Phone.BACK);
        Phone.waitFor("the bet bar", () -> GameCanvas.state == 1);
    }
}
