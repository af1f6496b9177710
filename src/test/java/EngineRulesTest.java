/*
 * Most tests stack the shoe so every card is known, run GameState's round steps (startRound,
 * dealInitial, then hits, split or insurance, then settle) and check totals, result kinds (0 push,
 * 1 win, 2 lose, 3 blackjack) and the player's chips. With hands 1-4 kept out, the shoe feeds only
 * the dealer and the player, in the order listed.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The blackjack rules of GameState, played through its round steps without the emulator. */
public class EngineRulesTest {
    static final int DEALER = 0, PLAYER = 5, SPLIT = 6;

    @Before
    public void dealerAndPlayerAlone() {
        // Any status but 0 keeps hands 1-4 out of startRound, dealInitial and settle, so they take
        // no cards; the last test sets them back to 0 itself.
        for (int h = 1; h < 5; h++) {
            GameCanvas.playerStatus[h] = 2;
        }
    }

    /**
     * Card code of value v in suit 0: 11 gives the ace (rank 12, code 48), others rank v - 2, so
     * c(10) is 32.
     */
    static int c(int v) {
        return v == 11 ? 48 : (v - 2) * 4;
    }

    /** a round at stake 10 from 1000 chips: cards go dealer, player, dealer, player, then the rest; tens follow */
    static void deal(int d0, int d1, int p0, int p1, int... rest) {
        // Codes 32-35 are the four tens, so any card past the listed ones is worth 10.
        for (int i = 0; i < 156; i++) {
            GameState.shoe[i] = 32 + i % 4;
        }
        int[] first = {d0, p0, d1, p1};
        for (int i = 0; i < 4; i++) {
            GameState.shoe[i] = c(first[i]);
        }
        for (int i = 0; i < rest.length; i++) {
            GameState.shoe[4 + i] = c(rest[i]);
        }
        // From 0, startRound keeps the shoe, as it reshuffles only above 104.
        GameState.shoePos = 0;
        GameState.chips[PLAYER] = 1000;
        // startRound takes this stake from the chips, so the hand starts at 990 and a win ends at
        // 1010.
        GameState.bets[PLAYER] = 10;
        GameState.startRound();
        GameState.dealInitial();
    }

    /** the dealer's play and the player's settlement; checks the result and the chips after it */
    static void settle(int kind, int chips) {
        GameState.settle();
        assertEquals(kind, GameState.results[PLAYER]);
        assertEquals(chips, GameState.chips[PLAYER]);
    }

    @Test
    public void anAceCountsElevenUntilTheHandWouldPassTwentyOne() {
        // Ace and 6 make soft 17; a ten gives 27 less 10 = 17, a second ace 28 less 10 = 18. Later
        // two aces make 22 less 10 = 12, and a 9 gives 31 less 10 = 21.
        deal(10, 7, 11, 6, 10, 11);
        assertEquals(17, GameState.totals[PLAYER]);
        GameState.dealCard(PLAYER);
        assertEquals(17, GameState.totals[PLAYER]);
        GameState.dealCard(PLAYER);
        assertEquals(18, GameState.totals[PLAYER]);
        deal(10, 7, 11, 11, 9);
        assertEquals(12, GameState.totals[PLAYER]);
        GameState.dealCard(PLAYER);
        assertEquals(21, GameState.totals[PLAYER]);
    }

    @Test
    public void theDealerDrawsBelowSeventeenAndStandsFromIt() {
        deal(10, 6, 10, 9, 2);
        assertEquals(0, GameState.counts[1]);
        settle(1, 1010);
        assertEquals(3, GameState.counts[DEALER]);
        assertEquals(18, GameState.totals[DEALER]);
        deal(11, 6, 10, 8);
        settle(1, 1010);
        assertEquals(2, GameState.counts[DEALER]);
        // Dealer ace and 5 is 16, so it draws: a ten makes 26, counted 16, then a 5 makes 21
        // against the player's 18.
        deal(11, 5, 10, 8, 10, 5);
        settle(2, 990);
        assertEquals(21, GameState.totals[DEALER]);
    }

    @Test
    public void aBustLosesEvenAgainstABustDealerAndEqualTotalsPush() {
        deal(10, 6, 10, 6, 10, 10);
        GameState.dealCard(PLAYER);
        settle(2, 990);
        assertEquals(26, GameState.totals[DEALER]);
        deal(10, 8, 9, 9);
        settle(0, 1000);
    }

    @Test
    public void blackjackPaysThreeToTwoPushesAgainstBlackjackAndBeatsAThreeCardTwentyOne() {
        deal(10, 7, 11, 10);
        settle(3, 1015);
        deal(11, 10, 10, 11);
        settle(0, 1000);
        deal(10, 6, 11, 10, 5);
        settle(3, 1015);
        deal(11, 10, 10, 6, 5);
        GameState.dealCard(PLAYER);
        settle(2, 990);
    }

    @Test
    public void splitHandsArePaidApartAndTheirTwentyOneIsNoBlackjack() {
        // Dealer 19; each ace takes a stake of 10, leaving 980, and a ten for 21, which pays 20 as
        // a plain win, not 25.
        deal(10, 9, 11, 11, 10, 10);
        assertTrue(GameCanvas.splitAllowed);
        GameState.split();
        assertEquals(980, GameState.chips[PLAYER]);
        GameState.dealCard(PLAYER);
        GameCanvas.secondHand = true;
        GameState.dealCard(SPLIT);
        GameCanvas.secondHand = false;
        settle(1, 1000);
        GameCanvas.secondHand = true;
        GameState.settle();
        assertEquals(1, GameState.results[SPLIT]);
        assertEquals(1020, GameState.chips[PLAYER]);
    }

    @Test
    public void insuranceIsOfferedOnAnAceAndPaysTwoToOneOnlyOnADealerBlackjack() {
        deal(11, 10, 10, 7);
        assertTrue(GameCanvas.insuranceAllowed);
        // Insurance costs half the stake, 5; against the dealer blackjack the hand loses but
        // insurance pays 15, back to 1000.
        GameState.insure();
        assertEquals(985, GameState.chips[PLAYER]);
        assertTrue(GameState.handFinished);
        settle(2, 1000);
        deal(11, 7, 10, 9);
        GameState.insure();
        assertFalse(GameState.handFinished);
        settle(1, 1005);
        deal(10, 11, 10, 9);
        assertFalse(GameCanvas.insuranceAllowed);
    }

    @Test
    public void theShoeIsReshuffledBeforeItRunsOut() {
        GameState.shoePos = 104;
        GameState.startRound();
        assertEquals(104, GameState.shoePos);
        GameState.shoePos = 105;
        GameState.startRound();
        assertEquals(0, GameState.shoePos);
        int[] seen = new int[52];
        for (int card : GameState.shoe) {
            seen[card]++;
        }
        for (int n : seen) {
            assertEquals(3, n);
        }
        for (int h = 1; h < 5; h++) {
            GameCanvas.playerStatus[h] = 0;
        }
        // All four computer players bet too; no assertion runs, so this passes as long as no round
        // throws.
        for (int round = 0; round < 500; round++) {
            for (int h = 1; h < 6; h++) {
                GameState.chips[h] = 1000;
            }
            GameState.bets[PLAYER] = 10;
            GameState.startRound();
            GameState.dealInitial();
            GameState.settle();
        }
    }
}
