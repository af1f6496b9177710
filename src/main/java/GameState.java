// The blackjack engine. Hands: 0 dealer, 1-4 computer players, 5 the player, 6 the split hand.
// A card is rank * 4 + suit, rank 0-12 = 2..A; shoe holds three decks.
public final class GameState {
    public static final int[] cardValues = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11};
    // stake of each bet icon (GameCanvas.updateMenuStates maps them the other way)
    private static final int[] stakes = new int[]{10, 20, 30, 50, 45, 15, 75, 40, 60, 100};
    public static boolean hasSavedGame;
    public static int[] shoe = new int[156];
    public static int shoePos;
    public static int[][] cards = new int[7][12];
    public static int[] counts = new int[7];
    public static int[] totals = new int[7];
    public static int[] results = new int[7];
    public static int[] chips = new int[7];
    public static int[] bets = new int[7];
    public static int[] betIcons = new int[7];
    public static boolean splitActive;
    public static boolean doubled;
    public static boolean handFinished;
    public static boolean insured;

    public static int random() {
        return Util.next();
    }

    // a new game: fresh chips, shoe and hands
    public static void newGame() {
        int h = 0;

        while (++h < 6) {
            chips[h] = 1000;
        }

        shuffle();
        finishRound();
        hasSavedGame = true;
    }

    // start of a round: clears the hands and takes the stakes
    public static void startRound() {
        finishRound();
        GameCanvas.resetPositions();
        if (shoePos > 104) {
            shuffle();
        }

        int h = 0;

        while (++h < 5) {
            bets[h] = 0;
            if (GameCanvas.playerStatus[h] == 0) {
                int i = random() % 10;
                if (stakes[i] > chips[h]) {
                    i = 0;
                }

                betIcons[h] = i;
                chips[h] -= bets[h] = stakes[i];
            }
        }

        chips[5] -= bets[5];
    }

    // two cards to every hand in play; sets which moves the player's hand allows
    public static void dealInitial() {
        int c = -1;

        while (++c < 2) {
            int h = -1;

            while (++h < 6) {
                if (GameCanvas.playerStatus[h] == 0) {
                    deal(h);
                }
            }
        }

        GameCanvas.splitAllowed = cards[5][0] >> 2 == cards[5][1] >> 2 && chips[5] >= bets[5];
        GameCanvas.insuranceAllowed = cards[0][0] >> 2 == 12 && chips[5] >= bets[5] >> 1;
        GameCanvas.doubleAllowed = chips[5] >= bets[5];
    }

    // hit: a card to hand 5 or 6, flying from the deck to its place
    public static void dealCard(int h) {
        deal(h);
        int i = counts[h] - 1;
        GameCanvas.updateCardTarget(h, i);
        GameCanvas.flyDeltaX = GameCanvas.flyDeltaY = 0;
        GameCanvas.flyTarget[0] = GameCanvas.cardTargets[h][i][0];
        GameCanvas.flyTarget[1] = GameCanvas.cardTargets[h][i][1];
    }

    // double: the stake doubles and one more card is dealt
    public static void doubleDown() {
        chips[5] -= bets[5];
        bets[5] += bets[5];
        doubled = true;
        dealCard(5);
    }

    // split: the second card becomes hand 6 with a stake of its own
    public static void split() {
        splitActive = true;
        chips[5] -= bets[6] = bets[5];
        cards[6][0] = cards[5][1];
        counts[6] = counts[5] = 1;
        totals[5] = total(5);
        totals[6] = total(6);
    }

    // insurance: half the stake; a dealer blackjack ends the hand at once
    public static void insure() {
        insured = true;
        chips[5] -= bets[5] >> 1;
        handFinished = blackjack(0);
    }

    // settles the player's hand (6 once GameCanvas.secondHand); the first call also plays
    // players 1-4 and the dealer and pays players 1-4 and the insurance
    public static void settle() {
        int h = GameCanvas.secondHand ? 6 : 5;
        if (h == 5) {
            int p = 0;

            while (++p < 5) {
                if (GameCanvas.playerStatus[p] == 0) {
                    while (totals[p] < 17) {
                        deal(p);
                    }
                }
            }

            while (totals[0] < 17) {
                deal(0);
            }

            p = 0;

            while (++p < 5) {
                if (GameCanvas.playerStatus[p] == 0) {
                    pay(p);
                }
            }

            if (insured && blackjack(0)) {
                chips[5] += (bets[5] >> 1) * 3;
            }
        }

        pay(h);
        GameCanvas.pendingSound = results[h] + 1;
    }

    // end of a round: empty hands, no split, double or insurance, first hand of a split again
    public static void finishRound() {
        int h = -1;

        while (++h < 7) {
            counts[h] = totals[h] = 0;
        }

        bets[6] = 0;
        splitActive = doubled = handFinished = insured = GameCanvas.secondHand = false;
    }

    private static void shuffle() {
        int i = 156;

        while (--i >= 0) {
            shoe[i] = i % 52;
        }

        i = 156;

        while (--i > 0) {
            int j = random() % (i + 1);
            int card = shoe[i];
            shoe[i] = shoe[j];
            shoe[j] = card;
        }

        shoePos = 0;
    }

    private static void deal(int h) {
        cards[h][counts[h]++] = shoe[shoePos++];
        totals[h] = total(h);
    }

    // the best total: aces count 1 while 11 would pass 21
    private static int total(int h) {
        int sum = 0;
        int aces = 0;
        int i = -1;

        while (++i < counts[h]) {
            int rank = cards[h][i] >> 2;
            sum += cardValues[rank];
            if (rank == 12) {
                ++aces;
            }
        }

        while (sum > 21 && --aces >= 0) {
            sum -= 10;
        }

        return sum;
    }

    // two cards making 21, not on a split hand
    private static boolean blackjack(int h) {
        return counts[h] == 2 && totals[h] == 21 && !(splitActive && h >= 5);
    }

    // results: 0 push, 1 win, 2 lose, 3 blackjack (85 + kind is the result picture);
    // the winnings go to hand h's chips, the split hand's to the player's
    private static void pay(int h) {
        int kind;
        if (totals[h] > 21) {
            kind = 2;
        } else if (blackjack(0)) {
            kind = blackjack(h) ? 0 : 2;
        } else if (blackjack(h)) {
            kind = 3;
        } else if (totals[0] > 21 || totals[h] > totals[0]) {
            kind = 1;
        } else {
            kind = totals[h] == totals[0] ? 0 : 2;
        }

        results[h] = kind;
        chips[h == 6 ? 5 : h] += kind == 0 ? bets[h] : kind == 1 ? bets[h] * 2 : kind == 3 ? bets[h] * 5 / 2 : 0;
    }
}
