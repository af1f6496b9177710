// The blackjack engine. Hands: 0 dealer, 1-4 computer players, 5 the player, 6 the split hand.
// A card is rank * 4 + suit, rank 0-12 = 2..A; board holds a three-deck shoe.
public final class GameState {
    public static final int[] weights = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 11};
    // stake of each bet icon (GameCanvas.updateMenuStates maps them the other way)
    private static final int[] stakes = new int[]{10, 20, 30, 50, 45, 15, 75, 40, 60, 100};
    public static boolean hasSavedGame;
    public static int[] board = new int[156];
    public static int shoePos;
    public static int[][] slots = new int[7][12];
    public static int[] counts = new int[7];
    public static int[] faces = new int[7];
    public static int[] kinds = new int[7];
    public static int[] values = new int[7];
    public static int[] bases = new int[7];
    public static int[] icons = new int[7];
    public static boolean hasPartner;
    public static boolean boost;
    public static boolean failed;
    public static boolean locked;

    public static int random() {
        return Util.next();
    }

    // a new game: fresh chips, shoe and hands
    public static void newGame() {
        int h = 0;

        while (++h < 6) {
            values[h] = 1000;
        }

        shuffle();
        reset();
        hasSavedGame = true;
    }

    // start of a round: clears the hands and takes the stakes
    public static void init() {
        reset();
        GameCanvas.resetPositions();
        if (shoePos > 104) {
            shuffle();
        }

        int h = 0;

        while (++h < 5) {
            bases[h] = 0;
            if (GameCanvas.itemStates[h] == 0) {
                int i = random() % 10;
                if (stakes[i] > values[h]) {
                    i = 0;
                }

                icons[h] = i;
                values[h] -= bases[h] = stakes[i];
            }
        }

        values[5] -= bases[5];
    }

    // two cards to every hand in play; sets which moves the player's hand allows
    public static void initAux() {
        int c = -1;

        while (++c < 2) {
            int h = -1;

            while (++h < 6) {
                if (GameCanvas.itemStates[h] == 0) {
                    deal(h);
                }
            }
        }

        GameCanvas.hasItem1 = slots[5][0] >> 2 == slots[5][1] >> 2 && values[5] >= bases[5];
        GameCanvas.hasItem2 = slots[0][0] >> 2 == 12 && values[5] >= bases[5] >> 1;
        GameCanvas.hasItem3 = values[5] >= bases[5];
    }

    // hit: a card to hand 5 or 6, flying from the deck to its place
    public static void useItem(int h) {
        deal(h);
        int i = counts[h] - 1;
        GameCanvas.setBarPos(h, i);
        GameCanvas.deltaX = GameCanvas.deltaY = 0;
        GameCanvas.targetRow[0] = GameCanvas.barPos[h][i][0];
        GameCanvas.targetRow[1] = GameCanvas.barPos[h][i][1];
    }

    // double: the stake doubles and one more card is dealt
    public static void clear() {
        values[5] -= bases[5];
        bases[5] += bases[5];
        boost = true;
        useItem(5);
    }

    // split: the second card becomes hand 6 with a stake of its own
    public static void load() {
        hasPartner = true;
        values[5] -= bases[6] = bases[5];
        slots[6][0] = slots[5][1];
        counts[6] = counts[5] = 1;
        faces[5] = total(5);
        faces[6] = total(6);
    }

    // insurance: half the stake; a dealer blackjack ends the hand at once
    public static void resolveOption() {
        locked = true;
        values[5] -= bases[5] >> 1;
        failed = blackjack(0);
    }

    // settles the player's hand (6 once GameCanvas.flipped); the first call also plays
    // players 1-4 and the dealer and pays players 1-4 and the insurance
    public static void next() {
        int h = GameCanvas.flipped ? 6 : 5;
        if (h == 5) {
            int p = 0;

            while (++p < 5) {
                if (GameCanvas.itemStates[p] == 0) {
                    while (faces[p] < 17) {
                        deal(p);
                    }
                }
            }

            while (faces[0] < 17) {
                deal(0);
            }

            p = 0;

            while (++p < 5) {
                if (GameCanvas.itemStates[p] == 0) {
                    pay(p);
                }
            }

            if (locked && blackjack(0)) {
                values[5] += (bases[5] >> 1) * 3;
            }
        }

        pay(h);
        GameCanvas.pendingSound = kinds[h] + 1;
    }

    // end of a round: empty hands, no split, double or insurance, first hand of a split again
    public static void reset() {
        int h = -1;

        while (++h < 7) {
            counts[h] = faces[h] = 0;
        }

        bases[6] = 0;
        hasPartner = boost = failed = locked = GameCanvas.flipped = false;
    }

    private static void shuffle() {
        int i = 156;

        while (--i >= 0) {
            board[i] = i % 52;
        }

        i = 156;

        while (--i > 0) {
            int j = random() % (i + 1);
            int card = board[i];
            board[i] = board[j];
            board[j] = card;
        }

        shoePos = 0;
    }

    private static void deal(int h) {
        slots[h][counts[h]++] = board[shoePos++];
        faces[h] = total(h);
    }

    // the best total: aces count 1 while 11 would pass 21
    private static int total(int h) {
        int sum = 0;
        int aces = 0;
        int i = -1;

        while (++i < counts[h]) {
            int rank = slots[h][i] >> 2;
            sum += weights[rank];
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
        return counts[h] == 2 && faces[h] == 21 && !(hasPartner && h >= 5);
    }

    // kinds: 0 push, 1 win, 2 lose, 3 blackjack (85 + kind is the result picture);
    // the winnings go to hand h's chips, the split hand's to the player's
    private static void pay(int h) {
        int kind;
        if (faces[h] > 21) {
            kind = 2;
        } else if (blackjack(0)) {
            kind = blackjack(h) ? 0 : 2;
        } else if (blackjack(h)) {
            kind = 3;
        } else if (faces[0] > 21 || faces[h] > faces[0]) {
            kind = 1;
        } else {
            kind = faces[h] == faces[0] ? 0 : 2;
        }

        kinds[h] = kind;
        values[h == 6 ? 5 : h] += kind == 0 ? bases[h] : kind == 1 ? bases[h] * 2 : kind == 3 ? bases[h] * 5 / 2 : 0;
    }
}
