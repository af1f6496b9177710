/*
 * Plays blackjack rounds through the bet bar with key presses, after arrange has stacked the shoe
 * so each hand's outcome is fixed. The class start leaves a new game at the bet bar. Each test
 * arranges the shoe, bets with a bar item, picks actions by bar position and waits for the result,
 * leaving the bet bar to come back for the next test. Seat 5 is the player and seat 0 the dealer.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rounds at the table, played with keys from the bet bar; the shoe is arranged before each deal. */
public class RoundTest {
    /**
     * Bar positions: the first five are used during the player's turn, and SHOP is used in the bet
     * bar.
     */
    static final int STAND = 0, HIT = 1, DOUBLE = 2, SPLIT = 3, INSURE = 4, SHOP = 5;

    @BeforeClass
    public static void newGame() {
        Phone.startToMainMenu();
        assertEquals(1, Screens.currentState()[1]);
        Phone.press(Phone.FIRE);
        waitBet();
    }

    /** card of value v (2-10, 11 the ace) */
    static int c(int v) {
        // Each value from 2 up takes four codes, so c(2) is 0, c(7) is 20 and c(10) is 32; the ace
        // takes 48.
        return v == 11 ? 48 : (v - 2) * 4;
    }

    /** the shoe from the next deal: all tens but the dealer's, the player's and the cards after the deal */
    static void arrange(int dealer0, int dealer1, int card0, int card1, int... next) {
        // Codes 32 to 35 are the four tens, so every card not set below counts 10.
        for (int i = 0; i < 156; i++) {
            GameState.shoe[i] = 32 + i % 4;
        }
        // Seat k takes positions k and k+6, so 0 and 6 are the dealer's cards and 5 and 11 the
        // player's; later draws start at 12.
        GameState.shoe[0] = c(dealer0);
        GameState.shoe[6] = c(dealer1);
        GameState.shoe[5] = c(card0);
        GameState.shoe[11] = c(card1);
        for (int i = 0; i < next.length; i++) {
            GameState.shoe[12 + i] = c(next[i]);
        }
        // Dealing restarts from the top, so the arranged cards are the next ones drawn.
        GameState.shoePos = 0;
    }

    static void waitBet() {
        Phone.waitFor("the bet bar", () -> GameCanvas.state == 1 && GameCanvas.idleCounter == 0);
    }

    static void waitPlay() {
        Phone.waitFor("the player's turn", () -> GameCanvas.state == 3 && GameCanvas.cardArrived && GameCanvas.cardsSettled
                && GameCanvas.idleCounter == 0 && GameCanvas.flyTarget[0] == 36 && GameCanvas.flyTarget[1] == 10);
    }

    /** moves the selection along the bar to item and presses it */
    static void choose(int item) {
        // Seven presses without reaching item fail the test. For example, going from 1 to 3 takes
        // two RIGHT presses, then FIRE.
        for (int n = 0; GameCanvas.selected != item; n++) {
            assertTrue("item " + item + " is offered", n < 7);
            Phone.press(GameCanvas.selected < item ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
    }

    static void bet(int item) {
        waitBet();
        choose(item);
        waitPlay();
    }

    static void waitResult() {
        Phone.waitFor("the result", () -> GameCanvas.state == 5);
    }

    /** once the result shows, a key ends it (the split's first hand: moves on to the second) */
    static void skipResult() {
        Phone.waitFor("the result shown", () -> GameCanvas.state == 5 && GameCanvas.elapsedTime > 500);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aRoundBetsDealsHitsStandsPaysAndOffersTheNextBet() {
        // The dealer's 10 and 7 make 17, and the player's 5 and 6 make 11, which the hit of 8
        // takes to 19. Bar item 1 stakes 20, so the win returns 40 and leaves chips 20 above the
        // start.
        arrange(10, 7, 5, 6, 8);
        int chips = GameState.chips[5];
        bet(1);
        assertEquals(20, GameState.bets[5]);
        assertEquals(chips - 20, GameState.chips[5]);
        assertEquals(2, GameState.counts[5]);
        assertEquals(2, GameState.counts[0]);
        choose(HIT);
        Phone.waitFor("the card hit", () -> GameState.counts[5] == 3);
        waitPlay();
        assertEquals(19, GameState.totals[5]);
        choose(STAND);
        waitResult();
        assertEquals(1, GameState.results[5]);
        assertEquals(chips + 20, GameState.chips[5]);
        skipResult();
        waitBet();
        assertEquals(0, GameState.counts[5]);
        // The bar keeps the last bet selected, so FIRE alone bets 20 again and chips fall back to
        // the starting count.
        assertEquals(1, GameCanvas.selected);
        Phone.press(Phone.FIRE);
        waitPlay();
        assertEquals(chips, GameState.chips[5]);
        choose(STAND);
        skipResult();
    }

    @Test
    public void doubleTakesOneCardForTwiceTheStake() {
        // The player holds 11 and doubles item 0's stake of 10. The one card drawn, a ten, makes
        // 21 against 17, so the doubled stake of 20 wins 20.
        arrange(10, 7, 5, 6, 10);
        int chips = GameState.chips[5];
        bet(0);
        assertTrue(GameCanvas.doubleAllowed);
        choose(DOUBLE);
        waitResult();
        assertEquals(20, GameState.bets[5]);
        assertEquals(3, GameState.counts[5]);
        assertEquals(1, GameState.results[5]);
        assertEquals(chips + 20, GameState.chips[5]);
        skipResult();
    }

    @Test
    public void splitPlaysAndPaysBothHands() {
        // The eights split: the first hand draws 10 for 18 and the second draws 9 for 17, against
        // the dealer's 17. The first hand's win returns 20 of the 20 staked, leaving chips level;
        // the second hand ties, which returns its 10.
        arrange(10, 7, 8, 8, 10, 9);
        int chips = GameState.chips[5];
        bet(0);
        assertTrue(GameCanvas.splitAllowed);
        choose(SPLIT);
        Phone.waitFor("the first hand's second card", () -> GameState.counts[5] == 2);
        waitPlay();
        assertEquals(18, GameState.totals[5]);
        choose(STAND);
        Phone.waitFor("the second hand's turn", () -> GameCanvas.secondHand);
        Phone.waitFor("the second hand's second card", () -> GameState.counts[6] == 2);
        waitPlay();
        assertEquals(17, GameState.totals[6]);
        choose(STAND);
        waitResult();
        assertEquals(1, GameState.results[5]);
        assertEquals(chips, GameState.chips[5]);
        skipResult();
        Phone.waitFor("the split hand's payout", () -> GameState.chips[5] == chips + 10);
        assertEquals(0, GameState.results[6]);
        skipResult();
    }

    @Test
    public void insuranceAgainstADealerBlackjackEndsTheHandAndPaysTwoToOne() {
        // The dealer's ace and ten make a blackjack, so the hand loses (result 2) while the
        // insurance pays, and chips end where they started.
        arrange(11, 10, 10, 7);
        int chips = GameState.chips[5];
        bet(0);
        assertTrue(GameCanvas.insuranceAllowed);
        choose(INSURE);
        waitResult();
        assertEquals(2, GameState.results[5]);
        assertEquals(chips, GameState.chips[5]);
        skipResult();
    }

    @Test
    public void aComputerPlayerBelowTenChipsLeavesAndIsOfferedInTheShop() {
        // Seat 2 gets a 10 and, from shoe[8], a 7 for 17. It stakes its last 10 chips and loses to
        // the dealer's 19.
        arrange(10, 9, 10, 8);
        GameState.shoe[8] = c(7);
        waitBet();
        GameState.chips[2] = 10;
        bet(0);
        assertEquals(0, GameState.chips[2]);
        choose(STAND);
        waitResult();
        assertEquals(2, GameState.results[2]);
        skipResult();
        waitBet();
        // The broke seat gets status 1, and its slot number 2 is added to lockedSlots, which the
        // shop then shows.
        assertEquals(1, GameCanvas.playerStatus[2]);
        assertEquals(2, GameCanvas.lockedSlots[GameCanvas.lockedCount]);
        choose(SHOP);
        Phone.waitFor("the shop", () -> GameCanvas.state == 6);
        assertEquals(2, GameCanvas.lockedSlots[GameCanvas.shopSlot]);
        Phone.press(Phone.BACK);
        waitBet();
    }
}
