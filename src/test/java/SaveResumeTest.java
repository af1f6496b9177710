/*
 * Leaves a round mid-hand for the main menu, wipes the engine's state and reloads it from the
 * settings record. It then resumes and checks that the hand, shoe, chips and stake came back. A
 * second leave during the result checks that the win is paid only once.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A round left for the menu, the engine reloaded from the settings record as a restart does, and Resume. */
public class SaveResumeTest {
    /** forgets the engine's state and reads the settings record, as a new start of App does */
    static void restart() {
        // Chips are filled with 7 rather than left as they were, so any seat not restored from the
        // record shows the difference.
        Arrays.fill(GameState.chips, 7);
        Arrays.fill(GameState.bets, 0);
        Arrays.fill(GameState.counts, 0);
        Arrays.fill(GameState.totals, 0);
        for (int[] cards : GameState.cards) {
            Arrays.fill(cards, 0);
        }
        Arrays.fill(GameState.shoe, 0);
        GameState.shoePos = 0;
        GameState.hasSavedGame = false;
        GameCanvas.savedState = 0;
        App.loadSettings();
    }

    static void resume() {
        Phone.waitFor("the main menu", () -> Phone.settled(2));
        restart();
        // With a saved game present, Resume (item 0) is selected.
        assertEquals(0, Screens.currentState()[1]);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void resumeContinuesTheRoundLeftAndAResultLeftIsNotPaidAgain() {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE);
        // The player's 11 hits 3 for 14 before leaving, then 5 for 19 after resuming, beating the
        // dealer's 17.
        RoundTest.arrange(10, 7, 5, 6, 3, 5);
        RoundTest.bet(0);
        RoundTest.choose(RoundTest.HIT);
        RoundTest.waitPlay();
        int[] cards = GameState.cards[5].clone();
        int[] board = GameState.shoe.clone();
        int chips = GameState.chips[5];
        int shoePos = GameState.shoePos;
        // Bar item 6 leaves the round for the main menu.
        RoundTest.choose(6);

        resume();
        RoundTest.waitPlay();
        assertEquals(3, GameState.counts[5]);
        assertArrayEquals(cards, GameState.cards[5]);
        assertArrayEquals(board, GameState.shoe);
        assertEquals(shoePos, GameState.shoePos);
        assertEquals(chips, GameState.chips[5]);
        assertEquals(10, GameState.bets[5]);
        assertEquals(17, GameState.totals[0]);
        RoundTest.choose(RoundTest.HIT);
        RoundTest.waitPlay();
        assertEquals(19, GameState.totals[5]);
        RoundTest.choose(RoundTest.STAND);
        RoundTest.waitResult();
        assertEquals(chips + 20, GameState.chips[5]);
        // The test leaves during the result, after the win has been paid, so the next resume must
        // not pay it again.
        Phone.press(Phone.BACK);

        resume();
        RoundTest.waitBet();
        assertEquals(chips + 20, GameState.chips[5]);
        assertEquals(0, GameState.counts[5]);
    }
}
