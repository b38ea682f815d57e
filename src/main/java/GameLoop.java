/*
 * Runs a four-seat tile game on its own thread, switching on canvas.menuActive between setup and
 * table play. Setup raises canvas.screenStep once per frame: step 9 allocates per-deal state, step
 * 10 shuffles, step 11 deals, and past step 13 the HintSolver seats are built and startTurn opens
 * play. Table play drains the postEvent queue into the per-seat actions and melds arrays, which
 * resolveAction ranks before passing the turn or drawing. Seats run 1 to 4 in the static seat
 * fields, arrays use seat minus one, and nextSeat walks 1, 4, 3, 2. runStateMachine then handles
 * the keys for the current screen.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameLoop extends Thread {
    /**
     * Receives the table's moves and results: run, resolveAction and drawForTurn call
     * offerDiscard, applyPung, applyKong, applyChow, drawCard and saveAndAdvance on it.
     */
    private GameMidlet midlet;
    /**
     * One HintSolver per seat at index seat minus one, rebuilt past setup step 13 around that
     * seat's hand. players[0] stands for seat 1; the discard handler keeps its tiles in step but
     * does not ask it to claim.
     */
    public HintSolver[] players;
    /**
     * Tile wall for the current deal: 136 cards in shuffled order after dealTiles, drawn from
     * index 0 by drawTile and searched by the preset-hand builders. It is null between resetGame
     * and setup step 9.
     */
    private CardList deck;
    /**
     * Per-seat hands built by dealHands; the same list objects go to the HintSolver constructors
     * and, for index 0, to GameMidlet.setBoardCards.
     */
    public CardList[] hands;
    /**
     * Bonus cards set aside during a normal deal, so a seat still ends up with its full count of
     * ordinary tiles; preset hands leave this list empty.
     */
    private CardList[] bonusTiles;
    /**
     * Claim code per seat for the discard being judged, as resolveAction reads it: 0 none, 1 kong,
     * 2 pung, 3 chow, 6 win. resolveAction resets the four entries to 0 when it finishes.
     */
    public int[] actions;
    /**
     * Tiles a seat would use for the claim held in actions at the same index. They are handed to
     * onPung, onKong or onChow and the midlet's apply calls, or kept as seat 1's winning list for
     * finishTurn.
     */
    private CardList[] melds;
    /**
     * Seat (1 to 4) whose move it is. It starts at homeSeat, becomes the claimer after a pung,
     * kong or chow, and becomes nextSeat(eventSeat) when no claim is made.
     */
    public static int turnSeat;
    /**
     * Seat read from data[0] of the most recent event that carried data; events posted without
     * data leave it unchanged. For a discard event it is the discarder.
     */
    public static int eventSeat;
    /**
     * Seat whose claim resolveAction accepted (0 when none), or the self-drawing winner set by
     * event 816; finishTurn scores this seat.
     */
    private static int activeSeat;
    /**
     * The most recent discard, used for claim classification, for the apply calls and as the
     * winning tile on a discard win.
     */
    private Card lastTile;
    /**
     * Public counter that finishTurn sets from an AI winner's flags; when neither flag is set it
     * keeps its previous value.
     */
    public static int bonusCount;
    /**
     * Screen code, setup step, key latches, highlight flags and sound state that run and
     * runStateMachine read and write on every frame.
     */
    private Config canvas;
    /**
     * FIFO of Hashtables with a "code" key and an optional "data" key; postEvent appends, and run
     * handles the head and then removes it.
     */
    private Vector eventQueue;
    /**
     * Four-entry score array that dealHands recreates and zeroes at the start of every deal.
     */
    private int[] scores;
    /**
     * Number of cards drawTile leaves at the end of the wall: 8 from setup step 9, plus 2 for each
     * kong event (code 820).
     */
    private int reserveCount;
    /**
     * Frames per second; the pause between frames is 1000 / 10 = 100 ms.
     */
    private static int frameRate = 10;
    /**
     * Counts frames spent in setup mode; past 99999 it goes back to 0, and that frame skips the
     * screen 44 handling.
     */
    private int frameCounter;
    /**
     * Seat whose voice clip resolveAction plays for a pung, kong or chow.
     */
    private static int lastActionSeat;
    /**
     * Raised by evaluateRound when a stage or level cap leaves no rival to replace; read straight
     * afterwards to decide between a win and an end, then cleared.
     */
    private static boolean limitReached;
    /**
     * Shares the three paying seats give in updateScore's challenge payment; each starts at
     * stepBonusB and is capped at that seat's remaining score.
     */
    private int shiftA;
    private int shiftB;
    private int shiftC;
    /**
     * True while seat 1 answers from the action bar (selectMode 1); resolveAction then skips its
     * random reaction sound and clears the flag.
     */
    private static boolean suppressAction = false;
    /**
     * Raised at the start of evaluateRound and cleared in the non-easy timed pass when a score is
     * zero. While cleared, the ranking pass cannot replace a second rival in the same call.
     */
    private boolean stillPlaying = false;

    /**
     * Picks the first home seat at random: Math.abs(nextInt()) % 4 + 1 gives 1 to 4, so a draw of
     * 7 gives 7 % 4 + 1 = 4.
     */
    public GameLoop(GameMidlet midlet, Config canvas) {
        this.midlet = midlet;
        GameMidlet.homeSeat = Math.abs((new Random()).nextInt()) % 4 + 1;
        this.canvas = canvas;
    }

    /**
     * Fills the deck with Cards numbered 1 to 136, reorders them through a shuffled index
     * permutation, then resets the deal counter and the four highlight flags. It appends to deck,
     * so it relies on setup step 9 having created a fresh, empty CardList.
     */
    private void dealTiles() {
        int id = 0;

        do {
            Card card = new Card(id + 1);
            this.deck.addElement(card);
            ++id;
        } while (id < 136);

        Random random = new Random();
        // Positions into the unshuffled deck; the shuffle moves these indexes and the Card objects
        // are then copied once in the new order.
        int[] order = new int[136];
        int index = 0;

        do {
            order[index] = index;
            ++index;
        } while (index < 136);

        int step = 0;

        // Step k swaps slot 135 - k with a slot picked from the whole 0..135 range; 135 steps
        // cover slots 135 down to 1. Example: step 0 with pick 20 swaps order[135] and order[20].
        do {
            int pick = Math.abs(random.nextInt()) % 136;
            int swap = order[136 - step - 1];
            order[136 - step - 1] = order[pick];
            order[pick] = swap;
            ++step;
        } while (step < 135);

        // Copies the cards into a new list in permutation order and makes it the wall.
        CardList shuffled = new CardList();
        int pos = 0;

        do {
            shuffled.addElement(this.deck.elementAt(order[pos]));
            ++pos;
        } while (pos < 136);

        this.deck = shuffled;
        // A new deal starts with the deal counter at 0 and no reaction highlight lit.
        this.canvas.dealCounter = 0;
        this.canvas.highlightA = false;
        this.canvas.highlightB = false;
        this.canvas.highlightC = false;
        this.canvas.highlightD = false;
    }

    /**
     * Sleeps the calling thread. An interruption or other exception is swallowed, so the caller
     * simply carries on early.
     */
    protected static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Frame loop for the life of the thread. The catch sits outside the while, so an exception
     * from either branch is printed and ends run.
     */
    public final void run() {
        try {
            while (true) {
                // Table mode: canvas.menuActive is false from the end of setup until resetGame
                // sets it again.
                if (!this.canvas.menuActive) {
                    // Drains the queue before the frame is drawn. The size is read again on each
                    // pass, so events posted while a handler runs are handled in this same loop.
                    while (this.eventQueue.size() > 0) {
                        Hashtable event = (Hashtable) this.eventQueue.firstElement();
                        int code = ((Integer) event.get("code")).intValue();
                        Object[] data = (Object[]) event.get("data");
                        // When present, data[0] holds the acting seat; an event posted with null
                        // data keeps the previous eventSeat.
                        if (data != null) {
                            eventSeat = ((Integer) data[0]).intValue();
                        }
                        // Codes: 508 asks for claim resolution, 816 is a win, 818 a pung, 820 a
                        // kong, 822 a chow and 828 a discard. Other codes are removed from the
                        // queue with no effect.
                        switch (code) {
                        case 508:
                            this.resolveAction();
                            break;
                        default:
                            break;
                        case 816:
                            // A declared win is stored as action 6. Off turn it is a win on a
                            // discard and goes through resolveAction with the other claims. On the
                            // seat's own turn it is self-drawn, so activeSeat is set and
                            // finishTurn scores it at once.
                            int winSeat = eventSeat - 1;
                            this.actions[winSeat] = 6;
                            this.melds[winSeat] = (CardList) data[1];
                            if (turnSeat != eventSeat) {
                                this.resolveAction();
                            } else {
                                activeSeat = eventSeat;
                                this.finishTurn();
                            }
                            break;
                        case 818:
                            // Pung claim: recorded as action 2 with data[1] as its meld and
                            // resolved at once.
                            int pungSeat = eventSeat - 1;
                            this.actions[pungSeat] = 2;
                            this.melds[pungSeat] = (CardList) data[1];
                            this.resolveAction();
                            break;
                        case 820:
                            // data[1] is the kong kind and data[2] its tiles. The reserve grows by
                            // 2 before the kind is checked, so a kong of any of the three kinds
                            // shortens the drawable wall.
                            int kongType = ((Integer) data[1]).intValue();
                            CardList kongTiles = (CardList) data[2];
                            this.reserveCount += 2;
                            // Kind 1 claims the discard the way pung and chow do. The other kinds
                            // are applied straight to the midlet and the seat's model, then draw a
                            // replacement through drawForTurn with no claim round.
                            if (kongType == 1) {
                                int kongSeat = eventSeat - 1;
                                this.actions[kongSeat] = 1;
                                this.melds[kongSeat] = kongTiles;
                                this.resolveAction();
                            } else if (kongType == 2) {
                                GameMidlet.applyConcealedKong(eventSeat, kongTiles);
                                this.players[eventSeat - 1].onConcealedKong(kongTiles);
                                this.drawForTurn();
                            } else {
                                GameMidlet.applyAddedKong(eventSeat, kongTiles);
                                // An added kong takes one more tile from the hand, so the seat's
                                // model drops the first tile of the group.
                                this.players[eventSeat - 1].removeCard((Card) kongTiles.elementAt(0));
                                this.drawForTurn();
                            }
                            break;
                        case 822:
                            // Chow claim: action 3 with data[1] as its meld, resolved at once.
                            this.actions[eventSeat - 1] = 3;
                            this.melds[eventSeat - 1] = (CardList) data[1];
                            this.resolveAction();
                            break;
                        case 828:
                            // Discard: remembers the tile and asks indexes 1 to 3 (seats 2 to 4),
                            // skipping the discarder, which claim they would make; players[0] is
                            // not asked here.
                            this.lastTile = (Card) data[1];
                            boolean claimed = false;
                            int seat = 1;

                            do {
                                // seat is an array index, so seat + 1 is the seat number. Example:
                                // eventSeat 3 asks indexes 1 and 3 (seats 2 and 4) and skips index
                                // 2.
                                if (seat + 1 != eventSeat) {
                                    // classifyMove gives the claim code and getBestMove the tiles
                                    // for it; one non-zero code marks the discard as claimed.
                                    this.actions[seat] = this.players[seat].classifyMove(this.lastTile);
                                    this.melds[seat] = this.players[seat].getBestMove();
                                    if (this.actions[seat] != 0) {
                                        claimed = true;
                                    }
                                }

                                ++seat;
                            } while (seat < 4);

                            // With no claim, the seat that moves next may chow, unless it is seat
                            // 1; improveMove true becomes action 3. Example: a discard by seat 1
                            // asks seat 4 (index 3), while a discard by seat 2 asks nobody because
                            // nextSeat(2) is 1.
                            if (!claimed) {
                                int next = nextSeat(eventSeat);
                                if (next != 1) {
                                    int nextIndex = next - 1;
                                    this.actions[nextIndex] = this.players[nextIndex].improveMove(this.lastTile) ? 3 : 0;
                                    this.melds[nextIndex] = this.players[nextIndex].getBestMove();
                                }
                            }

                            // Only discards made by seat 1 are passed to players[0].removeCard.
                            if (eventSeat == 1) {
                                this.players[0].removeCard(this.lastTile);
                            }

                            // resolveAction runs here only when both offerDiscard calls return false.
                            // The wait shrinks with difficulty: difficulty 2 gives 1200 - 400 =
                            // 800 ms.
                            if (!this.midlet.offerDiscard(eventSeat, this.lastTile, claimed)) {
                                if (!this.midlet.offerDiscard(eventSeat, this.lastTile, claimed)) {
                                    sleepMillis(1200 - 200 * this.canvas.difficulty);
                                    this.resolveAction();
                                }
                            }
                            break;
                        }

                        // The head is removed only after its handler returns, keeping the queue
                        // first-in first-out.
                        this.eventQueue.removeElementAt(0);
                    }

                    // One table frame: a 100 ms pause, the screen logic, then a repaint that
                    // serviceRepaints waits to finish.
                    GameLoop.sleepMillis(1000 / frameRate);
                    this.runStateMachine();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                } else {
                    // Setup mode; frameCounter goes back to 0 once it passes 99999.
                    ++this.frameCounter;
                    if (this.frameCounter > 99999) {
                        this.frameCounter = 0;
                    } else if (this.canvas.screen == 44) {
                        if (this.canvas.screenStep == 0) {
                            if (this.canvas.skipIntro) {
                                this.canvas.skipIntro = false;
                                this.canvas.screen = 120;
                            } else {
                                this.canvas.screen = 44;
                                this.canvas.screenStep = 1;
                            }
                        } else if (this.canvas.screenStep == 1) {
                            this.canvas.screenStep = 2;
                        } else if (this.canvas.screenStep == 2) {
                            this.canvas.screenStep = 3;
                        } else if (this.canvas.screenStep == 3) {
                            this.canvas.screen = 54;
                        } else if (this.canvas.screenStep != 4) {
                            if (this.canvas.screenStep == 5) {
                                // Steps 5 and 8 play loader.playSezi0 and loader.playSezi1 when
                                // startLevel is 1.
                                if (GameMidlet.startLevel == 1) {
                                    GameMidlet.loader.playSezi0();
                                }
                            } else if (this.canvas.screenStep == 8) {
                                if (GameMidlet.startLevel == 1) {
                                    GameMidlet.loader.playSezi1();
                                }
                            } else if (this.canvas.screenStep == 9) {
                                // Step 9 allocates the wall, hands, melds, bonus lists, claim
                                // codes and event queue for the new deal, so postEvent works from
                                // here on; the reserve starts at 8.
                                this.players = new HintSolver[4];
                                turnSeat = 1;
                                this.deck = new CardList();
                                this.reserveCount = 8;
                                this.hands = new CardList[4];
                                this.melds = new CardList[4];
                                this.bonusTiles = new CardList[4];
                                this.actions = new int[4];
                                this.eventQueue = new Vector();

                                // Screen 55 sets one of useFlags 0 to 3 when a prop is used; such
                                // a flag makes seat 1 the home seat here, so the preset hand that
                                // dealHands builds for the home seat goes to index 0.
                                for (int flag = 0; flag < 4; ++flag) {
                                    if (Config.useFlags[flag]) {
                                        GameMidlet.homeSeat = 1;
                                    }
                                }
                            } else if (this.canvas.screenStep == 10) {
                                // Step 10 shuffles and step 11 deals; the counter rises by one per
                                // frame, so the shuffle comes first.
                                this.dealTiles();
                            } else if (this.canvas.screenStep == 11) {
                                this.dealHands();
                            }
                        }

                        // Past step 13 the deal is handed to play: screenStep returns to 0, the
                        // selection ranges, shown flags, hint level and round counter are reset,
                        // and turnSeat starts at homeSeat.
                        if (this.canvas.screenStep > 13) {
                            this.canvas.screenStep = 0;
                            Config.rangeMinA = 0;
                            Config.rangeMaxA = 13;
                            Config.rangeMinB = 0;
                            Config.rangeMaxB = 13;
                            Config.selectionShown = false;
                            Config.hintShown = false;
                            Config.menuShown = false;
                            Config.tipShown = false;
                            this.canvas.hintLevel = 0;
                            Config.round = 0;
                            turnSeat = GameMidlet.homeSeat;

                            // Seats are built here because they take the dealt hands; each
                            // HintSolver gets its own seat number and hand list.
                            for (int seat = 0; seat < 4; ++seat) {
                                this.players[seat] = new HintSolver(this, seat + 1, this.hands[seat]);
                            }

                            // setBoardCards gets the hand at index 0 whether or not seat 1 is the
                            // home seat.
                            GameMidlet.setBoardCards(this.hands[0]);
                            // The homeSeat's fourteen-card hand is tested once before play. Seat 1
                            // is tested through board.canWin(null); other seats through
                            // canWin(null), with the result kept in wonBySelfDraw, which finishTurn
                            // reads.
                            if (GameMidlet.homeSeat == 1) {
                                if (GameMidlet.board.canWin(null)) {
                                    Config.firstPlayerTurn = true;
                                    GameMidlet.board.wonBySelfDraw = true;
                                    GameMidlet.setPhase(0);
                                } else {
                                    GameMidlet.board.wonBySelfDraw = false;
                                    Config.firstPlayerTurn = false;
                                }
                            } else if (this.players[GameMidlet.homeSeat - 1].canWin(null)) {
                                this.players[GameMidlet.homeSeat - 1].wonBySelfDraw = true;
                            } else {
                                this.players[GameMidlet.homeSeat - 1].wonBySelfDraw = false;
                            }

                            // A 500 ms pause before an AI seat opens the game.
                            if (turnSeat != 1) {
                                try {
                                                            Thread.sleep(500L);
                                } catch (InterruptedException ignored) {
                                }
                            }

                            // The deal is done: the table takes over and events are handled.
                            this.canvas.menuActive = false;
                            this.canvas.screen = 1;
                            this.startTurn();
                            Config.gameStarted = true;
                        }

                        // From step 4 on, the counter rises by one per frame unless
                        // Config.tileLocked holds it; screen 55 sets that flag when a prop is
                        // used. After the reset to 0 above this test fails, so step 0 waits for
                        // the screen 44 logic.
                        if (this.canvas.screenStep > 3 && !Config.tileLocked) {
                            ++this.canvas.screenStep;
                        }
                    }
                }
                // Common tail of both modes, so a table-mode pass pauses and runs runStateMachine
                // a second time here.
                GameLoop.sleepMillis(1000 / frameRate);
                this.runStateMachine();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deals one hand per seat from the shuffled wall, in seat order 1 to 4. The home seat gets 14
     * tiles and the others 13; a home seat with one of useFlags 0 to 3 set receives a preset hand
     * instead. It also clears board.roundOver and recreates the four scores.
     */
    private void dealHands() {
        GameMidlet.board.roundOver = false;
        this.scores = new int[4];
        this.scores[0] = 0;
        this.scores[1] = 0;
        this.scores[2] = 0;
        this.scores[3] = 0;
        int seat = 0;

        do {
            this.hands[seat] = new CardList();
            this.bonusTiles[seat] = new CardList();
            // Example: homeSeat 3 gives seats 1, 2 and 4 thirteen tiles and seat 3 fourteen.
            int handSize = seat + 1 == GameMidlet.homeSeat ? 14 : 13;
            // Setup step 9 has already moved homeSeat to 1 when one of these flags is set, so this
            // branch runs at index 0, before the other seats draw from the front of the wall.
            if (seat + 1 == GameMidlet.homeSeat && Config.useFlags[0]) {
                GameMidlet.homeSeat = 1;
                // Pattern 1 to 3 is picked at random; each table below lists 14 card values to
                // pull from the wall.
                int pattern = (Math.abs((new Random()).nextInt()) % 3) + 1;
                int[] wanted = new int[14];
                int[] patternA = new int[]{4, 8, 12, 1, 2, 11, 15, 20, 19, 24, 28, 32, 120, 100};
                int[] patternB = new int[]{37, 41, 45, 49, 53, 57, 61, 65, 69, 38, 70, 64, 133, 75};
                int[] patternC = new int[]{73, 74, 81, 85, 86, 93, 97, 98, 105, 76, 108, 88, 121, 12};
                if (pattern == 1) {
                    wanted = patternA;
                } else if (pattern == 2) {
                    wanted = patternB;
                } else if (pattern == 3) {
                    wanted = patternC;
                }

                // Wanted values as Integers; a matched value is removed from this list, so a value
                // listed twice would need two matching cards.
                Vector remaining = new CardList();

                for (int k = 0; k < wanted.length; ++k) {
                    Integer value = new Integer(wanted[k]);
                    remaining.addElement(value);
                }

                CardList picked = new CardList();
                int deckIndex = 0;

                // Scans the wall from the front. Removing a matched card shifts the next card into
                // the current index, and the decrement makes the next check look at that index
                // again. Example: a match at index 5 is removed and the next card checked is the
                // one now at index 5.
                while (deckIndex < this.deck.size()) {
                    Card card = (Card) this.deck.elementAt(deckIndex++);

                    for (int pos = 0; pos < remaining.size(); ++pos) {
                        if (card.value == ((Integer) remaining.elementAt(pos)).intValue()) {
                            picked.addElement(card);
                            this.deck.removeElement(card);
                            remaining.removeElementAt(pos);
                            --deckIndex;
                            break;
                        }
                    }

                    // Stops as soon as 14 cards are picked. If a wanted value is not in the wall,
                    // the scan runs to its end and the hand has fewer than 14 cards.
                    if (remaining.size() == 0 && picked.size() == 14) {
                        break;
                    }
                }

                this.hands[seat] = picked;
            } else if (seat + 1 == GameMidlet.homeSeat && Config.useFlags[1]) {
                GameMidlet.homeSeat = 1;
                this.hands[seat] = this.drawDragonsHand();
            } else if (seat + 1 == GameMidlet.homeSeat && Config.useFlags[2]) {
                GameMidlet.homeSeat = 1;
                this.hands[seat] = this.drawWindsHand();
            } else if (seat + 1 == GameMidlet.homeSeat && Config.useFlags[3]) {
                GameMidlet.homeSeat = 1;
                this.hands[seat] = this.drawSevenPairsHand();
            } else {
                // Normal deal: bonus cards go to bonusTiles and do not count, so drawing goes on
                // until handSize ordinary cards are in the hand.
                for (int dealt = 0; dealt < handSize;) {
                    Card card;
                    if ((card = this.drawTile()).isBonus()) {
                        this.bonusTiles[seat].addElement(card);
                    } else {
                        this.hands[seat].addElement(card);
                        ++dealt;
                    }
                }
            }

            // Hands at indexes 1 to 3 are sorted; the hand at index 0 keeps the order it was built
            // in.
            if (seat != 0) {
                AbstractPlayer.sortCards(this.hands[seat]);
            }

            ++seat;
        } while (seat < 4);
    }

    /**
     * Takes the front card of the wall, or returns null once the wall is down to reserveCount
     * cards. Example: with reserveCount 10, a wall of 11 yields one more card and then null.
     */
    private Card drawTile() {
        if (this.deck.size() <= this.reserveCount) {
            return null;
        } else {
            Card card = (Card) this.deck.elementAt(0);
            this.deck.removeElementAt(0);
            return card;
        }
    }

    /**
     * AI seats move through takeTurn; for seat 1, canvas.boardShown is cleared and the midlet
     * refreshed for the player's move.
     */
    private void startTurn() {
        if (turnSeat != 1) {
            this.players[turnSeat - 1].takeTurn();
        } else {
            this.canvas.boardShown = false;
            this.midlet.refresh();
        }
    }

    /**
     * Scores the win of activeSeat. For an AI seat, the list comes from winningHand, and the
     * "score" of its first entry feeds computeDeltas. For seat 1, the list is the meld stored by
     * event 816. Exceptions are printed and swallowed, so saveAndAdvance is skipped if scoring
     * throws.
     */
    private void finishTurn() {
        try {
            CardList result;
            if (activeSeat != 1) {
                // Only the first two flags can be true, so last is -1, 0 or 1. bonusCount
                // therefore changes only when wonBySelfDraw is set: last 1 gives 1 + 3 = 4, or 8 when
                // hasPung is also set.
                boolean[] flags = new boolean[]{
                        this.players[activeSeat - 1].wonByDiscard,
                        this.players[activeSeat - 1].wonBySelfDraw, false, false,
                        false};
                int last = -1;

                for (int k = 0; k < 5; ++k) {
                    if (flags[k]) {
                        last = k;
                    }
                }

                if (last >= 1 && last <= 4) {
                    bonusCount = last + 3;
                }

                if (last == 1 && this.players[activeSeat - 1].hasPung) {
                    bonusCount = 8;
                }

                // winningHand is called with eventSeat, the seat of the most recent event with
                // data; its list is ordered best first.
                result = this.players[activeSeat - 1].winningHand(eventSeat);
                Hashtable best = (Hashtable) result.elementAt(0);
                int score = ((Integer) best.get("score")).intValue();
                // GameMidlet.roundScore takes the per-seat changes computeDeltas derives from the
                // best entry's score.
                GameMidlet.roundScore = this.midlet.computeDeltas(score);
            } else {
                result = this.melds[activeSeat - 1];
            }

            // The second argument is true when the winner is also turnSeat, the self-draw case.
            // resolveAction's wins leave turnSeat unchanged, so a winner on another seat's discard
            // passes false.
            this.midlet.saveAndAdvance(activeSeat, activeSeat == turnSeat, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Claims are checked in priority order: win (6), pung (2), kong (1), chow (3).
    private void resolveAction() {
        // Accepting or rejecting claims resets the canvas idle counters, so the table screen's
        // idle sound timer starts over.
        this.canvas.idleTicks = 0;
        this.canvas.idleCount = 0;
        this.canvas.idleLimit = 0;
        // Each scan checks the three seats after turnSeat in nextSeat order, for example 4, 3 and
        // 2 when turnSeat is 1. The first match is taken, so among equal claims the seat nearest
        // in turn order wins.
        int seat = nextSeat(turnSeat);
        int tries = 0;
        int found;
        while (true) {
            if (this.actions[seat - 1] == 6) {
                found = seat;
                break;
            }
            seat = nextSeat(seat);
            // tries counts checked seats; the third miss ends the scan with found at 0.
            if (++tries >= 3) {
                found = 0;
                break;
            }
        }
        activeSeat = found;
        int result;
        if (found == 0) {
            seat = nextSeat(turnSeat);
            tries = 0;
            while (true) {
                if (this.actions[seat - 1] == 2) {
                    // lastActionSeat keeps the claimer for the voice clip choice below.
                    lastActionSeat = seat;
                    found = seat;
                    break;
                }
                seat = nextSeat(seat);
                if (++tries >= 3) {
                    found = 0;
                    break;
                }
            }
            activeSeat = found;
            if (found != 0) {
                // Voice clips play only when GameMidlet.startLevel is 1. Seat 1's clip depends on
                // Config.menuIndex and seats 2 to 4 on seatLevelA, seatLevelB and seatLevelC; a
                // value of 11 picks the playNv clip and other values the playNan clip.
                if (GameMidlet.startLevel == 1) {
                    switch (lastActionSeat) {
                    case 1:
                        if (Config.menuIndex == 11) {
                            GameMidlet.loader.playNvPeng();
                            break;
                        }
                        GameMidlet.loader.playNanPeng();
                        break;
                    case 2:
                        if (Config.seatLevelA == 11) {
                            GameMidlet.loader.playNvPeng();
                            break;
                        }
                        GameMidlet.loader.playNanPeng();
                        break;
                    case 3:
                        if (Config.seatLevelB == 11) {
                            GameMidlet.loader.playNvPeng();
                            break;
                        }
                        GameMidlet.loader.playNanPeng();
                        break;
                    case 4:
                        if (Config.seatLevelC == 11) {
                            GameMidlet.loader.playNvPeng();
                            break;
                        }
                        GameMidlet.loader.playNanPeng();
                        break;
                    default:
                        break;
                    }
                }
                // A 300 ms pause between the sound and the meld being applied.
                sleepMillis(300L);
                // The claimer's model takes the meld before the midlet shows it; the claimer then
                // becomes turnSeat and moves through startTurn without drawing.
                this.players[activeSeat - 1].onPung(this.lastTile, this.melds[activeSeat - 1]);
                this.midlet.applyPung(activeSeat, this.lastTile, this.melds[activeSeat - 1]);
                turnSeat = activeSeat;
                this.startTurn();
                result = 2;
            } else {
                seat = nextSeat(turnSeat);
                tries = 0;
                while (true) {
                    if (this.actions[seat - 1] == 1) {
                        lastActionSeat = seat;
                        found = seat;
                        break;
                    }
                    seat = nextSeat(seat);
                    if (++tries >= 3) {
                        found = 0;
                        break;
                    }
                }
                activeSeat = found;
                if (found != 0) {
                    if (GameMidlet.startLevel == 1) {
                        switch (lastActionSeat) {
                        case 1:
                            if (Config.menuIndex == 11) {
                                GameMidlet.loader.playNvGang();
                                break;
                            }
                            GameMidlet.loader.playNanGang();
                            break;
                        case 2:
                            if (Config.seatLevelA == 11) {
                                GameMidlet.loader.playNvGang();
                                break;
                            }
                            GameMidlet.loader.playNanGang();
                            break;
                        case 3:
                            if (Config.seatLevelB == 11) {
                                GameMidlet.loader.playNvGang();
                                break;
                            }
                            GameMidlet.loader.playNanGang();
                            break;
                        case 4:
                            if (Config.seatLevelC == 11) {
                                GameMidlet.loader.playNvGang();
                                break;
                            }
                            GameMidlet.loader.playNanGang();
                            break;
                        default:
                            break;
                        }
                    }
                    sleepMillis(300L);
                    // A kong on a discard is applied like a pung, but the claimer then draws a
                    // replacement through drawForTurn.
                    this.players[activeSeat - 1].onKong(this.lastTile, this.melds[activeSeat - 1]);
                    this.midlet.applyKong(activeSeat, this.lastTile, this.melds[activeSeat - 1]);
                    turnSeat = activeSeat;
                    this.drawForTurn();
                    result = 1;
                } else {
                    seat = nextSeat(turnSeat);
                    tries = 0;
                    while (true) {
                        if (this.actions[seat - 1] == 3) {
                            lastActionSeat = seat;
                            found = seat;
                            break;
                        }
                        seat = nextSeat(seat);
                        if (++tries >= 3) {
                            found = 0;
                            break;
                        }
                    }
                    activeSeat = found;
                    if (found != 0) {
                        if (GameMidlet.startLevel == 1) {
                            switch (lastActionSeat) {
                            case 1:
                                if (Config.menuIndex == 11) {
                                    GameMidlet.loader.playNvChi();
                                    break;
                                }
                                GameMidlet.loader.playNanChi();
                                break;
                            case 2:
                                if (Config.seatLevelA == 11) {
                                    GameMidlet.loader.playNvChi();
                                    break;
                                }
                                GameMidlet.loader.playNanChi();
                                break;
                            case 3:
                                if (Config.seatLevelB == 11) {
                                    GameMidlet.loader.playNvChi();
                                    break;
                                }
                                GameMidlet.loader.playNanChi();
                                break;
                            case 4:
                                if (Config.seatLevelC == 11) {
                                    GameMidlet.loader.playNvChi();
                                    break;
                                }
                                GameMidlet.loader.playNanChi();
                                break;
                            default:
                                break;
                            }
                        }
                        sleepMillis(300L);
                        this.players[activeSeat - 1].onChow(this.lastTile, this.melds[activeSeat - 1]);
                        this.midlet.applyChow(activeSeat, this.lastTile, this.melds[activeSeat - 1]);
                        turnSeat = activeSeat;
                        this.startTurn();
                        result = 3;
                    } else {
                        // No seat claimed the discard; the code after the scans moves the turn on.
                        result = 0;
                    }
                }
            }
        } else {
            if (GameMidlet.startLevel == 1) {
                switch (activeSeat) {
                case 1:
                    if (Config.menuIndex == 11) {
                        GameMidlet.loader.playNvHu();
                        break;
                    }
                    GameMidlet.loader.playNanHu();
                    break;
                case 2:
                    if (Config.seatLevelA == 11) {
                        GameMidlet.loader.playNvHu();
                        break;
                    }
                    GameMidlet.loader.playNanHu();
                    break;
                case 3:
                    if (Config.seatLevelB == 11) {
                        GameMidlet.loader.playNvHu();
                        break;
                    }
                    GameMidlet.loader.playNanHu();
                    break;
                case 4:
                    if (Config.seatLevelC == 11) {
                        GameMidlet.loader.playNvHu();
                        break;
                    }
                    GameMidlet.loader.playNanHu();
                    break;
                default:
                    break;
                }
            }
            sleepMillis(300L);
            // A win on a discard scores the discard with the hand.
            this.players[activeSeat - 1].currentCard = this.lastTile;
            // finishTurn scores the winner found above while turnSeat still holds the previous
            // mover.
            this.finishTurn();
            result = 6;
        }

        // When no claim was made (result 0) and no sound is playing, a 40 % chance gives a
        // reaction sound and highlight chosen by turnSeat: seat 1 lights highlightD, seat 3
        // highlightB and seat 4 highlightC, while seat 2 gets none. The inner switches break at
        // once for results 1, 2, 3 and 6.
        if (!this.canvas.isSoundBusy()) {
            switch (turnSeat) {
            case 1:
                switch (result) {
                case 1:
                case 2:
                case 3:
                case 6:
                    break;
                default:
                    if (Config.randomBelow(100) < 40) {
                        this.canvas.playSound(5);
                        this.canvas.highlightD = true;
                        this.canvas.highlight(2);
                    }
                    break;
                }
                break;
            case 3:
                switch (result) {
                case 1:
                case 2:
                case 3:
                case 6:
                    break;
                default:
                    if (Config.randomBelow(100) < 40) {
                        this.canvas.playSound(5);
                        this.canvas.highlightB = true;
                        this.canvas.highlight(0);
                    }
                    break;
                }
                break;
            case 4:
                switch (result) {
                case 1:
                case 2:
                case 3:
                case 6:
                    break;
                default:
                    if (Config.randomBelow(100) < 40) {
                        this.canvas.playSound(5);
                        this.canvas.highlightC = true;
                        this.canvas.highlight(1);
                    }
                    break;
                }
                break;
            default:
                break;
            }
        }

        // After an accepted claim, sound 5 plays with one of three highlights chosen by
        // randomBelow(3), unless a sound is playing or seat 1 answered from the action bar.
        if (!this.canvas.isSoundBusy() && !suppressAction && result != 0) {
            this.canvas.playSound(5);
            switch (Config.randomBelow(3)) {
            case 0:
                this.canvas.highlightC = true;
                this.canvas.highlight(1);
                break;
            case 1:
                this.canvas.highlightB = true;
                this.canvas.highlight(0);
                break;
            case 2:
                this.canvas.highlightD = true;
                this.canvas.highlight(2);
                break;
            default:
                break;
            }
        }

        // The claim codes are cleared after being read, so the next discard starts with four
        // zeros.
        suppressAction = false;
        int index = 0;

        do {
            this.actions[index] = 0;
            ++index;
        } while (index < 4);

        // No claim: the turn passes from the discarder (eventSeat) to the next seat, which draws.
        // Example: a discard by seat 1 makes seat 4 draw.
        if (result == 0) {
            turnSeat = eventSeat;
            turnSeat = nextSeat(turnSeat);
            this.drawForTurn();
        }
    }

    /**
     * Queues an event for run to handle on its own thread. data is stored only when non-null, and
     * run then leaves eventSeat as it was. The queue is created at setup step 9 and set to null by
     * resetGame, and this method needs it to exist.
     */
    public final synchronized void postEvent(int code, Object[] data) {
        Hashtable event = new Hashtable();
        event.put("code", new Integer(code));
        if (data != null) {
            event.put("data", data);
        }

        this.eventQueue.addElement(event);
        this.notifyAll();
    }

    /**
     * The next seat in turn order: 1 gives 4, 4 gives 3, 3 gives 2 and 2 gives 1. Inputs outside 1
     * to 4 just give seat - 1.
     */
    private static int nextSeat(int seat) {
        return seat == 1 ? 4 : seat - 1;
    }

    /**
     * Draws for turnSeat until a non-bonus card arrives. Every card drawn, bonus ones included,
     * goes to drawCard and takeDraw. When drawTile returns null, saveAndAdvance(0, false,
     * empty list) is called and startTurn is skipped.
     */
    private void drawForTurn() {
        boolean drawn = false;

        while (!drawn) {
            Card card = this.drawTile();
            if (card == null) {
                this.midlet.saveAndAdvance(0, false, new CardList());
                return;
            }

            this.midlet.drawCard(turnSeat, card);
            this.players[turnSeat - 1].takeDraw(card);
            if (!card.isBonus()) {
                drawn = true;
            }
        }

        this.startTurn();
    }

    /**
     * Decides what follows a scored round: the game ends, the player wins (screen 87), rivals are
     * replaced or upgraded, or a new deal starts. Timed challenge rounds (challengeMode with
     * timeUp) run a zero-score pass and then a ranking pass; outside them a zero score at index 0
     * ends the game. Index 0 of Config.playerScores is the player, indexes 1 to 3 the rivals.
     */
    private void evaluateRound() {
        this.stillPlaying = true;
        if (!Config.gameEnded) {
            if (Config.challengeMode && Config.timeUp) {
                // Zero-score pass over the four score slots.
                for (int seat = 0; seat < 4; ++seat) {
                    if (Config.playerScores[seat] == 0) {
                        // Easy mode: a zero at index 0 ends the game. A zero rival moves play to
                        // the next stage, loading three rival levels from levelTable (stage 1
                        // entries 3 to 5, stage 2 entries 6 to 8, stage 3 entries 9 to 11), and
                        // the break ends the pass; past stage 3 the cap is raised instead.
                        if (Config.easyMode) {
                            if (seat == 0 && Config.playerScores[0] == 0) {
                                Config.gameEnded = true;
                            } else if (seat != 0 && Config.playerScores[seat] == 0) {
                                if (Config.stageCount < 3) {
                                    ++Config.stageCount;
                                    if (Config.stageCount == 1) {
                                        Config.seatLevelA = Config.levelTable[3];
                                        this.canvas.showLevel(Config.seatLevelA);
                                        Config.seatLevelB = Config.levelTable[4];
                                        this.canvas.showLevel(Config.seatLevelB);
                                        Config.seatLevelC = Config.levelTable[5];
                                        this.canvas.showLevel(Config.seatLevelC);
                                    } else if (Config.stageCount == 2) {
                                        Config.seatLevelA = Config.levelTable[6];
                                        this.canvas.showLevel(Config.seatLevelA);
                                        Config.seatLevelB = Config.levelTable[7];
                                        this.canvas.showLevel(Config.seatLevelB);
                                        Config.seatLevelC = Config.levelTable[8];
                                        this.canvas.showLevel(Config.seatLevelC);
                                    } else if (Config.stageCount == 3) {
                                        Config.seatLevelA = Config.levelTable[9];
                                        this.canvas.showLevel(Config.seatLevelA);
                                        Config.seatLevelB = Config.levelTable[10];
                                        this.canvas.showLevel(Config.seatLevelB);
                                        Config.seatLevelC = Config.levelTable[11];
                                        this.canvas.showLevel(Config.seatLevelC);
                                    }
                                    break;
                                }
                                limitReached = true;
                            }
                        } else {
                            // Normal mode: a zero rival gets the next level from levelTable and a
                            // refilled score of 300000 while levelIndex is below 11. Example:
                            // levelIndex 4 with index 2 at zero gives levelIndex 5, seatLevelB =
                            // levelTable[5] and a score of 300000.
                            this.stillPlaying = false;
                            if (seat == 0 && Config.playerScores[0] == 0) {
                                Config.gameEnded = true;
                            } else if (seat != 0 && Config.playerScores[seat] == 0) {
                                if (Config.levelIndex < 11) {
                                    if (seat == 1) {
                                        ++Config.levelIndex;
                                        Config.seatLevelA = Config.levelTable[Config.levelIndex];
                                        this.canvas.showLevel(Config.seatLevelA);
                                        Config.playerScores[1] = 300000;
                                    } else if (seat == 2) {
                                        ++Config.levelIndex;
                                        Config.seatLevelB = Config.levelTable[Config.levelIndex];
                                        this.canvas.showLevel(Config.seatLevelB);
                                        Config.playerScores[2] = 300000;
                                    } else if (seat == 3) {
                                        ++Config.levelIndex;
                                        Config.seatLevelC = Config.levelTable[Config.levelIndex];
                                        this.canvas.showLevel(Config.seatLevelC);
                                        Config.playerScores[3] = 300000;
                                    }
                                } else {
                                    limitReached = true;
                                }
                            }
                        }
                    }
                }

                // At the cap with the player still above zero, the player wins only by strictly
                // beating all three rivals; a tie at the top ends the game. A player at zero has
                // already had gameEnded set in the pass above.
                if (limitReached) {
                    if (Config.playerScores[0] != 0) {
                        if (Config.playerScores[0] > Config.playerScores[1]
                                && Config.playerScores[0] > Config.playerScores[2]
                                && Config.playerScores[0] > Config.playerScores[3]) {
                            Config.winFlag = true;
                            this.canvas.screen = 87;
                        } else {
                            Config.gameEnded = true;
                        }
                    }

                    limitReached = false;
                }

                // Ranking pass, run when no score is zero. Example: scores 300000, 120000, 450000
                // and 90000 sort to 90000, 120000, 300000, 450000, so index 3 holds sorted[0].
                if (Config.playerScores[0] != 0 && Config.playerScores[1] != 0
                        && Config.playerScores[2] != 0 && Config.playerScores[3] != 0) {
                    int[] sorted = new int[]{Config.playerScores[0],
                            Config.playerScores[1],
                            Config.playerScores[2],
                            Config.playerScores[3]};

                    // Bubble passes until sorted: sorted[0] holds the smallest score, which picks
                    // the rival to replace, and sorted[3] the largest, which the win test below uses.
                    for (int pass = 0; pass < sorted.length - 1; ++pass) {
                        for (int k = 0; k < sorted.length - 1; ++k) {
                            if (sorted[k] > sorted[k + 1]) {
                                int swap = sorted[k];
                                sorted[k] = sorted[k + 1];
                                sorted[k + 1] = swap;
                            }

                            if (sorted[0] > sorted[1]) {
                                int swap = sorted[0];
                                sorted[0] = sorted[1];
                                sorted[1] = swap;
                            }
                        }
                    }

                    // Easy mode: a player at the bottom ends the game, but the stage still
                    // advances and new rival levels are loaded; past stage 3 the cap is raised.
                    if (Config.easyMode) {
                        if (Config.stageCount < 3) {
                            if (Config.playerScores[0] == sorted[0]) {
                                Config.gameEnded = true;
                            }

                            ++Config.stageCount;
                            if (Config.stageCount == 1) {
                                Config.seatLevelA = Config.levelTable[3];
                                this.canvas.showLevel(Config.seatLevelA);
                                Config.seatLevelB = Config.levelTable[4];
                                this.canvas.showLevel(Config.seatLevelB);
                                Config.seatLevelC = Config.levelTable[5];
                                this.canvas.showLevel(Config.seatLevelC);
                            } else if (Config.stageCount == 2) {
                                Config.seatLevelA = Config.levelTable[6];
                                this.canvas.showLevel(Config.seatLevelA);
                                Config.seatLevelB = Config.levelTable[7];
                                this.canvas.showLevel(Config.seatLevelB);
                                Config.seatLevelC = Config.levelTable[8];
                                this.canvas.showLevel(Config.seatLevelC);
                            } else if (Config.stageCount == 3) {
                                Config.seatLevelA = Config.levelTable[9];
                                this.canvas.showLevel(Config.seatLevelA);
                                Config.seatLevelB = Config.levelTable[10];
                                this.canvas.showLevel(Config.seatLevelB);
                                Config.seatLevelC = Config.levelTable[11];
                                this.canvas.showLevel(Config.seatLevelC);
                            }
                        } else {
                            limitReached = true;
                        }
                    } else if (this.stillPlaying) {
                        // Normal mode, when the zero pass met no zero score: the lowest scorer is
                        // replaced, the player tested first, so a player tied for last ends the
                        // game. With the example scores above, seatLevelC takes
                        // levelTable[levelIndex + 1] and index 3 is refilled to 300000.
                        if (Config.levelIndex < 11) {
                            if (Config.playerScores[0] == sorted[0]) {
                                Config.gameEnded = true;
                            } else if (Config.playerScores[1] == sorted[0]) {
                                ++Config.levelIndex;
                                Config.seatLevelA = Config.levelTable[Config.levelIndex];
                                this.canvas.showLevel(Config.seatLevelA);
                                Config.playerScores[1] = 300000;
                            } else if (Config.playerScores[2] == sorted[0]) {
                                ++Config.levelIndex;
                                Config.seatLevelB = Config.levelTable[Config.levelIndex];
                                this.canvas.showLevel(Config.seatLevelB);
                                Config.playerScores[2] = 300000;
                            } else if (Config.playerScores[3] == sorted[0]) {
                                ++Config.levelIndex;
                                Config.seatLevelC = Config.levelTable[Config.levelIndex];
                                this.canvas.showLevel(Config.seatLevelC);
                                Config.playerScores[3] = 300000;
                            }
                        } else {
                            limitReached = true;
                        }
                    }

                    // At the cap the player wins by holding the top score, a tie included, and
                    // otherwise the game ends.
                    if (limitReached) {
                        if (Config.playerScores[0] == sorted[3]) {
                            Config.winFlag = true;
                            this.canvas.screen = 87;
                        } else {
                            Config.gameEnded = true;
                        }

                        limitReached = false;
                    }
                }

                // A timed game that goes on restarts both tick counters; easy mode also refills
                // the four scores to 300000.
                if (!Config.gameEnded) {
                    Config.timeUp = false;
                    Config.tickNormal = 0;
                    Config.tickFast = 0;
                    if (Config.easyMode) {
                        Config.playerScores[0] = 300000;
                        Config.playerScores[1] = 300000;
                        Config.playerScores[2] = 300000;
                        Config.playerScores[3] = 300000;
                    }
                }
            } else if (Config.playerScores[0] == 0) {
                // Outside a timed-out challenge, a player score of 0 ends the game.
                Config.playerScores[0] = 0;
                Config.gameEnded = true;
            }

            // Any outcome that is neither an end nor a win leads to a redeal. useFlags 0 to 7 are
            // cleared, homeSeat moves on through GameTable.previousIndex unless levelDone is set,
            // and setup restarts at step 0 after screen 85 offers to save. The two paths differ
            // only in how lastKey is reset.
            if (!Config.gameEnded && !Config.winFlag) {
                if (!this.canvas.scoringActive) {
                    this.canvas.lastKey = -1;
                    Config.focusCard = null;

                    for (int flag = 0; flag < 8; ++flag) {
                        Config.useFlags[flag] = false;
                    }

                    if (!GameMidlet.levelDone) {
                        GameMidlet.homeSeat = GameTable.previousIndex(GameMidlet.homeSeat);
                        ++GameMidlet.seat;
                    }

                    this.canvas.roundDone = false;
                    this.resetGame();
                    this.canvas.saveState = 0;
                    this.canvas.screen = 85;
                    this.canvas.screenStep = 0;
                    this.canvas.lastKey = -1;
                    Config.rangeMinA = 0;
                    Config.rangeMaxA = 13;
                    Config.rangeMinB = 0;
                    Config.rangeMaxB = 13;
                    return;
                }

                this.canvas.lastKey = -1;
                Config.focusCard = null;

                for (int flag = 0; flag < 8; ++flag) {
                    Config.useFlags[flag] = false;
                }

                if (!GameMidlet.levelDone) {
                    GameMidlet.homeSeat = GameTable.previousIndex(GameMidlet.homeSeat);
                    ++GameMidlet.seat;
                }

                this.canvas.roundDone = false;
                this.resetGame();
                this.canvas.saveState = 0;
                this.canvas.screen = 85;
                this.canvas.screenStep = 0;
                Config.rangeMinA = 0;
                Config.rangeMaxA = 13;
                Config.rangeMinB = 0;
                Config.rangeMaxB = 13;
            }
        }
    }

    /**
     * Applies the round's score change for the scoring screen, then refreshes the display and
     * opens screen 56; with canvas.scoringActive false nothing is added. Free play adds a step to
     * the player, and challenge mode moves points between seats and counts the round against the
     * timer.
     */
    private void updateScore() {
        if (this.canvas.scoringActive) {
            if (!Config.challengeMode) {
                // useFlags[7] picks stepNormalA over stepNormalB.
                if (Config.useFlags[7]) {
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepNormalA;
                } else {
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepNormalB;
                }
            } else if (Config.useFlags[7]) {
                // Challenge with useFlags[7]: the player gets stepBonusA and the three rivals
                // stepBonusB, with no cap.
                Config.playerScores[0] = Config.playerScores[0] + Config.stepBonusA;
                Config.playerScores[1] = Config.playerScores[1] + Config.stepBonusB;
                Config.playerScores[2] = Config.playerScores[2] + Config.stepBonusB;
                Config.playerScores[3] = Config.playerScores[3] + Config.stepBonusB;
                if (Config.easyMode) {
                    // Timer: easy mode runs out on the 20th counted round (tickFast passing 19),
                    // normal mode on the 10th (tickNormal passing 9), and the counter restarts at
                    // 0.
                    if (++Config.tickFast > 19) {
                        Config.timeUp = true;
                        Config.tickFast = 0;
                    }
                } else if (++Config.tickNormal > 9) {
                    Config.timeUp = true;
                    Config.tickNormal = 0;
                }

                // A score at or below 0 is floored to 0 and ends the timed period at once, which
                // evaluateRound then handles.
                for (int seat = 0; seat < 4; ++seat) {
                    if (Config.playerScores[seat] <= 0) {
                        Config.playerScores[seat] = 0;
                        Config.timeUp = true;
                    }
                }
            } else {
                // The winner, GameMidlet.currentPlayer, collects from the other three. Each
                // payer's share starts at stepBonusB, is capped at the payer's score when that
                // score is smaller, and stepBonusA becomes the sum of the shares' sizes. Example
                // with stepBonusB at -5000 and payers at 300000, 3000 and 300000: shares 5000,
                // 3000 and 5000 make stepBonusA 13000; the winner gains 13000 and each payer drops
                // by 5000, the one at 3000 going to -2000 before the floor below.
                if (GameMidlet.currentPlayer == 1) {
                    this.shiftA = Config.stepBonusB;
                    this.shiftB = Config.stepBonusB;
                    this.shiftC = Config.stepBonusB;
                    if (Config.playerScores[1] < Math.abs(this.shiftA)) {
                        this.shiftA = Config.playerScores[1];
                    }

                    if (Config.playerScores[2] < Math.abs(this.shiftB)) {
                        this.shiftB = Config.playerScores[2];
                    }

                    if (Config.playerScores[3] < Math.abs(this.shiftC)) {
                        this.shiftC = Config.playerScores[3];
                    }

                    // stepBonusA is overwritten here, so after this path it holds the last
                    // winner's gain rather than the value set before.
                    Config.stepBonusA = Math.abs(this.shiftA) + Math.abs(this.shiftB) + Math.abs(this.shiftC);
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepBonusA;
                    Config.playerScores[1] = Config.playerScores[1] + Config.stepBonusB;
                    Config.playerScores[2] = Config.playerScores[2] + Config.stepBonusB;
                    Config.playerScores[3] = Config.playerScores[3] + Config.stepBonusB;
                }

                // Seat 2 wins: the capped payers are indexes 0, 2 and 3.
                if (GameMidlet.currentPlayer == 2) {
                    this.shiftA = Config.stepBonusB;
                    this.shiftB = Config.stepBonusB;
                    this.shiftC = Config.stepBonusB;
                    if (Config.playerScores[0] < Math.abs(this.shiftA)) {
                        this.shiftA = Config.playerScores[0];
                    }

                    if (Config.playerScores[2] < Math.abs(this.shiftB)) {
                        this.shiftB = Config.playerScores[2];
                    }

                    if (Config.playerScores[3] < Math.abs(this.shiftC)) {
                        this.shiftC = Config.playerScores[3];
                    }

                    Config.stepBonusA = Math.abs(this.shiftA) + Math.abs(this.shiftB) + Math.abs(this.shiftC);
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepBonusB;
                    Config.playerScores[1] = Config.playerScores[1] + Config.stepBonusA;
                    Config.playerScores[2] = Config.playerScores[2] + Config.stepBonusB;
                    Config.playerScores[3] = Config.playerScores[3] + Config.stepBonusB;
                }

                // Seat 3 wins: the capped payers are indexes 1, 0 and 3.
                if (GameMidlet.currentPlayer == 3) {
                    this.shiftA = Config.stepBonusB;
                    this.shiftB = Config.stepBonusB;
                    this.shiftC = Config.stepBonusB;
                    if (Config.playerScores[1] < Math.abs(this.shiftA)) {
                        this.shiftA = Config.playerScores[1];
                    }

                    if (Config.playerScores[0] < Math.abs(this.shiftB)) {
                        this.shiftB = Config.playerScores[0];
                    }

                    if (Config.playerScores[3] < Math.abs(this.shiftC)) {
                        this.shiftC = Config.playerScores[3];
                    }

                    Config.stepBonusA = Math.abs(this.shiftA) + Math.abs(this.shiftB) + Math.abs(this.shiftC);
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepBonusB;
                    Config.playerScores[1] = Config.playerScores[1] + Config.stepBonusB;
                    Config.playerScores[2] = Config.playerScores[2] + Config.stepBonusA;
                    Config.playerScores[3] = Config.playerScores[3] + Config.stepBonusB;
                }

                // Seat 4 wins: the capped payers are indexes 1, 2 and 0.
                if (GameMidlet.currentPlayer == 4) {
                    this.shiftA = Config.stepBonusB;
                    this.shiftB = Config.stepBonusB;
                    this.shiftC = Config.stepBonusB;
                    if (Config.playerScores[1] < Math.abs(this.shiftA)) {
                        this.shiftA = Config.playerScores[1];
                    }

                    if (Config.playerScores[2] < Math.abs(this.shiftB)) {
                        this.shiftB = Config.playerScores[2];
                    }

                    if (Config.playerScores[0] < Math.abs(this.shiftC)) {
                        this.shiftC = Config.playerScores[0];
                    }

                    Config.stepBonusA = Math.abs(this.shiftA) + Math.abs(this.shiftB) + Math.abs(this.shiftC);
                    Config.playerScores[0] = Config.playerScores[0] + Config.stepBonusB;
                    Config.playerScores[1] = Config.playerScores[1] + Config.stepBonusB;
                    Config.playerScores[2] = Config.playerScores[2] + Config.stepBonusB;
                    Config.playerScores[3] = Config.playerScores[3] + Config.stepBonusA;
                }

                // Same round timer as the useFlags[7] path.
                if (Config.easyMode) {
                    if (++Config.tickFast > 19) {
                        Config.timeUp = true;
                        Config.tickFast = 0;
                    }
                } else if (++Config.tickNormal > 9) {
                    Config.timeUp = true;
                    Config.tickNormal = 0;
                }

                for (int seat = 0; seat < 4; ++seat) {
                    if (Config.playerScores[seat] <= 0) {
                        Config.playerScores[seat] = 0;
                        Config.timeUp = true;
                    }
                }
            }

            // The player's score is capped at 3200000.
            if (Config.playerScores[0] > 3200000) {
                Config.playerScores[0] = 3200000;
            }
        }

        // The display is refreshed and screen 56 opened even when scoringActive is false.
        this.canvas.updateDisplay();
        this.canvas.screen = 56;
    }

    /**
     * One frame of screen logic, chosen by canvas.screen. Key fields act as latches: 1 means
     * pressed, and a branch writes 0 back once it has acted, so one press acts once, while a latch
     * left at 1 is read again on the next frame. Pending canvas work is flushed at the end when
     * needsFlush is set, unless a branch has returned early.
     */
    private void runStateMachine() {
        if (this.canvas.screen == 182) {
            // Back goes to setScreen(90, 44) once an OK press has set confirmPending, otherwise
            // to setScreen(182, 70).
            if (this.canvas.keyRightSoft == 1) {
                if (this.canvas.confirmPending) {
                    this.canvas.setScreen(90, 44);
                } else {
                    this.canvas.setScreen(182, 70);
                }
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                // Up or down moves focusIndex through 0 to 2 with wrap-around; subMenuOpen freezes
                // it.
                if (this.canvas.keyUp != 1 && this.canvas.key2 != 1 || this.canvas.subMenuOpen) {
                    if ((this.canvas.keyDown == 1 || this.canvas.key8 == 1) && !this.canvas.subMenuOpen) {
                        if (this.canvas.focusIndex == 2) {
                            this.canvas.focusIndex = 0;
                        } else {
                            this.canvas.focusIndex++;
                        }
                        this.canvas.keyDown = 0;
                        this.canvas.key8 = 0;
                    }
                } else {
                    if (this.canvas.focusIndex == 0) {
                        this.canvas.focusIndex = 2;
                    } else {
                        this.canvas.focusIndex--;
                    }
                    this.canvas.keyUp = 0;
                    this.canvas.key2 = 0;
                }
            } else {
                // OK on a button whose first buttonTable entry is -1 opens screen 90 at once.
                // Other buttons need two presses: the first sets confirmPending, the second clears
                // the board and opens screen 90.
                if (this.canvas.buttonTable[this.canvas.focusIndex][0] == -1) {
                    this.canvas.screen = 90;
                } else {
                    if (this.canvas.confirmPending) {
                        this.canvas.clearBoard();
                        this.canvas.screen = 90;
                    }
                    this.canvas.confirmPending = true;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 185) {
            // OK issues the platform request and then shuts the MIDlet down whether or not the
            // request succeeded. Back returns to screen 70.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.keyLeftSoft = 0;
                try {
                    if (GameMidlet.instance != null) {
                        GameMidlet.instance
                                .platformRequest("http://wap.gameportal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID");
                        this.canvas.linkOpened = true;
                        this.canvas.screen = -1;
                    }
                } catch (Exception e) {
                    System.out.println("更多游戏链接");
                }
                GameMidlet.instance.destroyApp(false);
                GameMidlet.instance.notifyDestroyed();
            } else if (this.canvas.keyRightSoft == 1) {
                this.canvas.keyRightSoft = 0;
                this.canvas.screen = 70;
            }
        } else if (this.canvas.screen == 666) {
            // pageMode 0: OK starts a LevelChecker on its own thread and back scores. pageMode
            // 1: OK scores. pageMode 2: OK returns to pageMode 0 and back scores.
            if (Config.pageMode == 0) {
                if (this.canvas.keyLeftSoft == 1) {
                    this.canvas.keyLeftSoft = 0;
                    (new Thread(new LevelChecker(this))).start();
                }
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.keyRightSoft = 0;
                    this.updateScore();
                    System.out.println("右");
                }
            } else if (Config.pageMode == 1) {
                if (this.canvas.keyLeftSoft == 1) {
                    this.canvas.keyLeftSoft = 0;
                    this.updateScore();
                    System.out.println("左");
                }
            } else if (Config.pageMode == 2) {
                if (this.canvas.keyLeftSoft == 1) {
                    this.canvas.keyLeftSoft = 0;
                    Config.pageMode = 0;
                }
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.keyRightSoft = 0;
                    this.updateScore();
                    System.out.println("右");
                }
            }
        } else if (this.canvas.screen == 181) {
            // Back from screen 181 restores previousScreen and reapplies both volumes at 12 per
            // level (level 3 gives 36), restarting the music when its level is above 0.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = this.canvas.previousScreen;
                Config.setMusicVolume(Config.musicVolume * 12);
                Config.setEffectsVolume(Config.effectsVolume * 12);
                if (Config.musicVolume > 0) {
                    this.canvas.music.play();
                }
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 123) {
            // Screen 123 grid: menuIndex lies in groups 0–3, 4–6, 7–9 and 10–13. Back returns to
            // screen 90 in mode 0; subMenuOpen blocks the movement keys below.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 90;
                Config.gameMode = 0;
                Config.confirmShown = false;
                Config.confirmCount = 0;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1 || this.canvas.subMenuOpen) {
                    if (this.canvas.keyRight != 1 && this.canvas.key6 != 1 || this.canvas.subMenuOpen) {
                        if (this.canvas.keyUp != 1 && this.canvas.key2 != 1 || this.canvas.subMenuOpen) {
                            // Down wraps inside the current group: 3 goes to 0, 6 to 4, 9 to 7 and
                            // 13 to 10.
                            if ((this.canvas.keyDown == 1 || this.canvas.key8 == 1) && !this.canvas.subMenuOpen) {
                                if (Config.menuIndex < 4) {
                                    if (Config.menuIndex == 3) {
                                        Config.menuIndex = 0;
                                    } else {
                                        Config.menuIndex++;
                                    }
                                } else if (Config.menuIndex < 7) {
                                    if (Config.menuIndex == 6) {
                                        Config.menuIndex = 4;
                                    } else {
                                        Config.menuIndex++;
                                    }
                                } else if (Config.menuIndex < 10) {
                                    if (Config.menuIndex == 9) {
                                        Config.menuIndex = 7;
                                    } else {
                                        Config.menuIndex++;
                                    }
                                } else if (Config.menuIndex == 13) {
                                    Config.menuIndex = 10;
                                } else {
                                    Config.menuIndex++;
                                }
                                this.canvas.keyDown = 0;
                                this.canvas.key8 = 0;
                            }
                        } else {
                            // Up wraps the other way: 0 goes to 3, 4 to 6, 7 to 9 and 10 to 13.
                            if (Config.menuIndex < 4) {
                                if (Config.menuIndex == 0) {
                                    Config.menuIndex = 3;
                                } else {
                                    Config.menuIndex--;
                                }
                            } else if (Config.menuIndex < 7) {
                                if (Config.menuIndex == 4) {
                                    Config.menuIndex = 6;
                                } else {
                                    Config.menuIndex--;
                                }
                            } else if (Config.menuIndex < 10) {
                                if (Config.menuIndex == 7) {
                                    Config.menuIndex = 9;
                                } else {
                                    Config.menuIndex--;
                                }
                            } else if (Config.menuIndex == 10) {
                                Config.menuIndex = 13;
                            } else {
                                Config.menuIndex--;
                            }
                            this.canvas.keyUp = 0;
                            this.canvas.key2 = 0;
                        }
                    } else {
                        // Right jumps to the first entry of the next group, and from the last
                        // group back to 0.
                        if (Config.menuIndex < 4) {
                            Config.menuIndex = 4;
                        } else if (Config.menuIndex < 7) {
                            Config.menuIndex = 7;
                        } else if (Config.menuIndex < 10) {
                            Config.menuIndex = 10;
                        } else {
                            Config.menuIndex = 0;
                        }
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                    }
                } else {
                    // Left jumps to the first entry of the previous group, and from the first
                    // group to 10.
                    if (Config.menuIndex < 4) {
                        Config.menuIndex = 10;
                    } else if (Config.menuIndex < 7) {
                        Config.menuIndex = 0;
                    } else if (Config.menuIndex < 10) {
                        Config.menuIndex = 4;
                    } else {
                        Config.menuIndex = 7;
                    }
                    this.canvas.keyLeft = 0;
                    this.canvas.key4 = 0;
                }
            } else {
                // OK on 7 with the submenu closed opens it at subMenuIndex. Otherwise indexes
                // above 7 are shifted down by one before use, so 9 selects 8; mode 0 applies that
                // avatar and opens screen 91, mode 1 chooses it and opens screen 92.
                if (Config.menuIndex == 7 && !this.canvas.subMenuOpen) {
                    this.canvas.subMenuOpen = true;
                    Config.menuIndex = Config.subMenuIndex;
                } else {
                    if (Config.menuIndex > 7) {
                        Config.menuIndex--;
                    }
                    this.canvas.subMenuOpen = false;
                    if (Config.gameMode == 0) {
                        this.canvas.screen = 91;
                        Config.selectedIndex = Config.menuIndex;
                        this.canvas.applyAvatar(Config.selectedIndex);
                    } else {
                        Config.chooseAvatar(Config.menuIndex);
                        this.canvas.screen = 92;
                    }
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 110) {
            // Back goes to screen 0 and turns effects off.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 0;
                Config.soundEnabled = false;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 120) {
            // The continue key restarts the setup sequence at step 1.
            if (this.canvas.keyContinue == 1) {
                this.canvas.screen = 44;
                this.canvas.screenStep = 1;
                this.canvas.keyContinue = 0;
            }
        } else if (this.canvas.screen == 91) {
            // Screen 91 tile picker: tileCursor runs 0 to 12 in rows 0–4, 5–9 and 10–12, slot 11
            // is the confirm slot and confirmSelected follows it. Movement stops once confirmCount
            // reaches 1, though the wrap checks below still run. Back clears the picks and returns
            // to screen 123.
            if (this.canvas.keyLeftSoft != 1 && this.canvas.keySelect != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    Config.pickedTiles[0] = 0;
                    Config.pickedTiles[1] = 0;
                    Config.pickedTiles[2] = 0;
                    Config.pickedFlags[0] = false;
                    Config.pickedFlags[1] = false;
                    Config.pickedFlags[2] = false;
                    this.canvas.screen = 123;
                    Config.confirmShown = false;
                    Config.confirmCount = 0;
                } else if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight != 1 && this.canvas.key6 != 1) {
                        if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                            // Down moves a row: 0–4 go to 5–9, 5 and 6 to 10, 7 to 11, 8 and 9 to
                            // 12, and the bottom row back up to 1, 2 and 3.
                            if ((this.canvas.keyDown == 1 || this.canvas.key8 == 1) && Config.confirmCount < 1) {
                                if (Config.tileCursor == 5) {
                                    Config.tileCursor = 10;
                                } else if (Config.tileCursor == 6) {
                                    Config.tileCursor = 10;
                                } else if (Config.tileCursor == 7) {
                                    Config.tileCursor = 11;
                                } else if (Config.tileCursor == 8) {
                                    Config.tileCursor = 12;
                                } else if (Config.tileCursor == 9) {
                                    Config.tileCursor = 12;
                                } else if (Config.tileCursor < 5) {
                                    Config.tileCursor += 5;
                                } else if (Config.tileCursor == 10) {
                                    Config.tileCursor = 1;
                                } else if (Config.tileCursor == 11) {
                                    Config.tileCursor = 2;
                                } else if (Config.tileCursor == 12) {
                                    Config.tileCursor = 3;
                                }
                                if (Config.tileCursor == 11) {
                                    Config.confirmSelected = true;
                                } else {
                                    Config.confirmSelected = false;
                                }
                            }
                        } else if (Config.confirmCount < 1) {
                            // Up reverses it: 10, 11 and 12 go to 6, 7 and 8, 5–9 go to 0–4, 0 and
                            // 1 go to 10, 2 to 11, and 3 and 4 to 12.
                            if (Config.tileCursor == 10) {
                                Config.tileCursor = 6;
                            } else if (Config.tileCursor == 11) {
                                Config.tileCursor = 7;
                            } else if (Config.tileCursor == 12) {
                                Config.tileCursor = 8;
                            } else if (Config.tileCursor > 4) {
                                Config.tileCursor -= 5;
                            } else if (Config.tileCursor != 1 && Config.tileCursor != 0) {
                                if (Config.tileCursor == 2) {
                                    Config.tileCursor = 11;
                                } else if (Config.tileCursor == 3 || Config.tileCursor == 4) {
                                    Config.tileCursor = 12;
                                }
                            } else {
                                Config.tileCursor = 10;
                            }
                            if (Config.tileCursor == 11) {
                                Config.confirmSelected = true;
                            } else {
                                Config.confirmSelected = false;
                            }
                        }
                    } else {
                        // Right steps by one and wraps from 12 to 0; left below steps back and
                        // wraps from 0 to 12.
                        if (Config.confirmCount < 1) {
                            if (++Config.tileCursor == 11) {
                                Config.confirmSelected = true;
                            } else {
                                Config.confirmSelected = false;
                            }
                        }
                        if (Config.tileCursor > 12) {
                            Config.tileCursor = 0;
                        }
                    }
                } else {
                    if (Config.confirmCount < 1) {
                        if (--Config.tileCursor == 11) {
                            Config.confirmSelected = true;
                        } else {
                            Config.confirmSelected = false;
                        }
                    }
                    if (Config.tileCursor < 0) {
                        Config.tileCursor = 12;
                    }
                }
            } else {
                // OK on any slot other than 11 records up to three distinct picks, in order.
                if (Config.tileCursor != 11) {
                    if (!Config.pickedFlags[0]) {
                        Config.pickedTiles[0] = Config.tileCursor;
                        Config.pickedFlags[0] = true;
                    } else if (!Config.pickedFlags[1] && Config.pickedTiles[0] != Config.tileCursor) {
                        Config.pickedTiles[1] = Config.tileCursor;
                        Config.pickedFlags[1] = true;
                    } else if (!Config.pickedFlags[2] && Config.pickedTiles[0] != Config.tileCursor
                            && Config.pickedTiles[1] != Config.tileCursor) {
                        Config.pickedTiles[2] = Config.tileCursor;
                        Config.pickedFlags[2] = true;
                    }
                }
                // With three picks in place, the second counted OK maps them through tileMap (pick
                // p reads tileMap[p + 1], so pick 2 reads tileMap[3]) and starts a free game
                // outside easy mode.
                if (Config.pickedFlags[0] && Config.pickedFlags[1] && Config.pickedFlags[2]) {
                    if (++Config.confirmCount > 1) {
                        Config.pickedTiles[0] = this.canvas.tileMap[Config.pickedTiles[0] + 1];
                        Config.pickedTiles[1] = this.canvas.tileMap[Config.pickedTiles[1] + 1];
                        Config.pickedTiles[2] = this.canvas.tileMap[Config.pickedTiles[2] + 1];
                        Config.startFreeGame();
                        Config.easyMode = false;
                        Config.confirmCount = 0;
                        this.canvas.setScreen(90, 44);
                    }
                } else if (Config.tileCursor == 11) {
                    // OK on slot 11 before three picks raises confirmShown and counts towards
                    // confirmCount, which also stops cursor movement.
                    Config.confirmShown = true;
                    Config.confirmCount++;
                }
                this.canvas.keyLeftSoft = 0;
                this.canvas.keySelect = 0;
            }
        } else if (this.canvas.screen == 92) {
            if (this.canvas.keyLeftSoft != 1 && this.canvas.keySelect != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 123;
                    Config.confirmShown = false;
                    Config.confirmCount = 0;
                } else if (this.canvas.keyUp != 1 && this.canvas.key4 != 1) {
                    // stageChoice is clamped to 0..3 without wrapping. OK starts that stage with
                    // easyMode set.
                    if ((this.canvas.keyDown == 1 || this.canvas.key6 == 1) && Config.stageChoice < 3) {
                        Config.stageChoice++;
                    }
                } else if (Config.stageChoice > 0) {
                    Config.stageChoice--;
                }
            } else {
                Config.startStage(Config.stageChoice);
                Config.easyMode = true;
                this.canvas.setScreen(90, 44);
                this.canvas.keyLeftSoft = 0;
                this.canvas.keySelect = 0;
            }
        } else if (this.canvas.screen == 90) {
            if (this.canvas.keyLeftSoft != 1 && this.canvas.keySelect != 1) {
                // Back opens screen 182 with confirmPending cleared.
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.keyRightSoft = 0;
                    this.canvas.screen = 182;
                    this.canvas.confirmPending = false;
                    Config.confirmShown = false;
                    return;
                }
                // gameMode toggles between 0 and 1 in either direction. OK leads to screen 93 in
                // both modes.
                if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight == 1 || this.canvas.key6 == 1) {
                        if (Config.gameMode > 0) {
                            Config.gameMode--;
                        } else {
                            Config.gameMode = 1;
                        }
                    }
                } else if (Config.gameMode < 1) {
                    Config.gameMode++;
                } else {
                    Config.gameMode = 0;
                }
            } else {
                this.canvas.subMenuOpen = false;
                if (Config.gameMode == 0) {
                    Config.resetSelection();
                    this.canvas.screen = 93;
                } else {
                    Config.resetSelection();
                    this.canvas.screen = 93;
                }
                Config.confirmCount = 0;
                Config.confirmShown = false;
                Config.confirmSelected = false;
            }
        } else if (this.canvas.screen == 93) {
            // Back from screen 93 returns to 123 and resets the selection, the title offset and
            // the confirm state.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 123;
                Config.resetSelection();
                Config.titleOffset = -30;
                Config.confirmCount = 0;
                Config.confirmShown = false;
                Config.confirmSelected = false;
                this.canvas.keyRightSoft = 0;
                return;
            }
        } else if (this.canvas.screen == 95) {
            // Screen 95: back returns to screen 90 in mode 0.
            if (this.canvas.keyLeftSoft != 1 && this.canvas.keySelect != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 90;
                    Config.gameMode = 0;
                    Config.confirmShown = false;
                    Config.confirmCount = 0;
                } else if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight == 1 || this.canvas.key6 == 1) {
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                        // loadCursor moves within 0..1, and only when a save exists. OK with
                        // cursor 0 goes to screen 93, with cursor 1 to setScreen(90, 44).
                        if (this.canvas.hasSave > 0 && Config.loadCursor < 1) {
                            Config.loadCursor++;
                        }
                    }
                } else {
                    this.canvas.keyLeft = 0;
                    this.canvas.key4 = 0;
                    if (this.canvas.hasSave > 0 && Config.loadCursor > 0) {
                        Config.loadCursor--;
                    }
                }
            } else if (Config.loadCursor == 0) {
                this.canvas.screen = 93;
            } else {
                this.canvas.setScreen(90, 44);
            }
        } else if (this.canvas.screen == 99) {
            // Screen 99: back leaves through setScreen(81, 70) and OK through setScreen(81, 200).
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.setScreen(81, 70);
                    this.canvas.keyRightSoft = 0;
                }
            } else {
                this.canvas.setScreen(81, 200);
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 81) {
            // Screen 81 volume settings, repeated on screens 71 and 111: up and down toggle
            // volumeCursor between music (0) and effects (1), while right and left step the level
            // within 0 to 6. A level maps to level × 12 except level 6, which sets 100, so level 5
            // gives 60. Music starts when its level rises to 1 and stops at 0; effects raise or
            // clear Config.soundEnabled at the same points. OK opens screen 99.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight != 1 && this.canvas.key6 != 1) {
                        if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                            if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                                Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                                this.canvas.keyDown = 0;
                                this.canvas.key8 = 0;
                            }
                        } else {
                            Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                            this.canvas.keyUp = 0;
                            this.canvas.key2 = 0;
                        }
                    } else {
                        if (Config.volumeCursor == 0) {
                            if (Config.musicVolume != 6) {
                                if (++Config.musicVolume == 1) {
                                    this.canvas.music.play();
                                }
                                if (Config.musicVolume == 6) {
                                    Config.setMusicVolume(100);
                                } else {
                                    Config.setMusicVolume(Config.musicVolume * 12);
                                }
                            }
                        } else if (Config.effectsVolume != 6) {
                            if (++Config.effectsVolume == 1) {
                                Config.soundEnabled = true;
                            }
                            if (Config.effectsVolume == 6) {
                                Config.setEffectsVolume(100);
                            } else {
                                Config.setEffectsVolume(Config.effectsVolume * 12);
                            }
                        }
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                    }
                } else {
                    if (Config.volumeCursor == 0) {
                        if (Config.musicVolume != 0) {
                            if (--Config.musicVolume == 0) {
                                this.canvas.music.stop();
                            }
                            Config.setMusicVolume(Config.musicVolume * 12);
                        }
                    } else if (Config.effectsVolume != 0) {
                        if (--Config.effectsVolume == 0) {
                            Config.soundEnabled = false;
                        }
                        Config.setEffectsVolume(Config.effectsVolume * 12);
                    }
                    this.canvas.keyLeft = 0;
                    this.canvas.key4 = 0;
                }
            } else {
                this.canvas.screen = 99;
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 89) {
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.midlet.quit();
                }
            } else {
                // OK attempts Config.downloadUrl and exits whatever the outcome. Back exits
                // directly.
                try {
                    GameMidlet.instance.platformRequest(Config.downloadUrl);
                } catch (Exception ignored) {
                }
                this.midlet.quit();
            }
        } else if (this.canvas.screen == 179) {
            if (this.canvas.keyLeftSoft == 1) {
                // The exit text is wrapped at a width of 210 in the small font just before the
                // MIDlet is destroyed.
                this.canvas.exitLines = Config.wrapText(this.canvas.exitText, 210, Config.smallFont, '\n');
                this.canvas.keyLeftSoft = 0;
                GameMidlet.instance.destroyApp(false);
                GameMidlet.instance.notifyDestroyed();
            } else if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 70;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 186) {
            // Screen 186: OK goes to screen 185 and back quits.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.screen = 185;
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                this.midlet.quit();
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 70) {
            // Main menu: left and right move mainMenuIndex through 0 to 5 with wrap-around.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight == 1 || this.canvas.key6 == 1) {
                        if (this.canvas.mainMenuIndex < 5) {
                            this.canvas.mainMenuIndex++;
                        } else {
                            this.canvas.mainMenuIndex = 0;
                        }
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                    }
                } else {
                    if (this.canvas.mainMenuIndex > 0) {
                        this.canvas.mainMenuIndex--;
                    } else {
                        this.canvas.mainMenuIndex = 5;
                    }
                    this.canvas.keyLeft = 0;
                    this.canvas.key4 = 0;
                }
            } else {
                // OK on 0 starts a new game: resetGame, mode 0, /game.mid reloaded and played,
                // then the setup menu. 1 opens screen 185, 2 the volume screen 71, 3 and 4 the
                // help and about texts wrapped at 220 on screens 72 and 73, and 5 the exit screen
                // 179.
                if (this.canvas.mainMenuIndex == 0) {
                    this.resetGame();
                    Config.gameMode = 0;
                    this.canvas.music.close();
                    this.canvas.music = new MusicPlayer("/game.mid");
                    this.canvas.music.play();
                    this.canvas.setScreen(70, 182);
                    this.canvas.confirmPending = false;
                    this.canvas.loadMenu();
                } else if (this.canvas.mainMenuIndex == 1) {
                    this.canvas.screen = 185;
                } else if (this.canvas.mainMenuIndex == 2) {
                    this.canvas.screen = 71;
                } else if (this.canvas.mainMenuIndex == 3) {
                    this.canvas.textOffset = 0;
                    this.canvas.textLines = Config.wrapText(Config.helpText, 220, this.canvas.font, '\n');
                    this.canvas.screen = 72;
                } else if (this.canvas.mainMenuIndex == 4) {
                    this.canvas.textOffset = 0;
                    this.canvas.textLines = Config.wrapText(Config.aboutText, 220, this.canvas.font, '\n');
                    this.canvas.screen = 73;
                } else if (this.canvas.mainMenuIndex == 5) {
                    this.canvas.screen = 179;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 71) {
            // Screen 71 uses the screen 81 volume logic; back returns to the main menu.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 70;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                if (this.canvas.keyRight != 1 && this.canvas.key6 != 1) {
                    if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                        if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                            Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                            this.canvas.keyDown = 0;
                            this.canvas.key8 = 0;
                        }
                    } else {
                        Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                        this.canvas.keyUp = 0;
                        this.canvas.key2 = 0;
                    }
                } else {
                    if (Config.volumeCursor == 0) {
                        if (Config.musicVolume != 6) {
                            if (++Config.musicVolume == 1) {
                                this.canvas.music.play();
                            }
                            if (Config.musicVolume == 6) {
                                Config.setMusicVolume(100);
                            } else {
                                Config.setMusicVolume(Config.musicVolume * 12);
                            }
                        }
                    } else if (Config.effectsVolume != 6) {
                        if (++Config.effectsVolume == 1) {
                            Config.soundEnabled = true;
                        }
                        if (Config.effectsVolume == 6) {
                            Config.setEffectsVolume(100);
                        } else {
                            Config.setEffectsVolume(Config.effectsVolume * 12);
                        }
                    }
                    this.canvas.keyRight = 0;
                    this.canvas.key6 = 0;
                }
            } else {
                if (Config.volumeCursor == 0) {
                    if (Config.musicVolume != 0) {
                        if (--Config.musicVolume == 0) {
                            this.canvas.music.stop();
                        }
                        Config.setMusicVolume(Config.musicVolume * 12);
                    }
                } else if (Config.effectsVolume != 0) {
                    if (--Config.effectsVolume == 0) {
                        Config.soundEnabled = false;
                    }
                    Config.setEffectsVolume(Config.effectsVolume * 12);
                }
                this.canvas.keyLeft = 0;
                this.canvas.key4 = 0;
            }
        } else if (this.canvas.screen == 72) {
            // Text scroller: the scroll keys move textOffset by 3 per frame. Scrolling down until
            // the text's bottom (offset + line height × lines) is above 50 restarts it at 320, and
            // scrolling up past 320 puts the bottom at 50. Example: 30 lines of 16 give 480, so
            // the upward wrap sets -430.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 70;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.textOffset -= 3;
                    if (this.canvas.textOffset + this.canvas.font.getHeight() * this.canvas.textLines.length < 50) {
                        this.canvas.textOffset = 320;
                    }
                }
            } else {
                this.canvas.textOffset += 3;
                if (this.canvas.textOffset > 320) {
                    this.canvas.textOffset = -this.canvas.font.getHeight() * this.canvas.textLines.length + 50;
                }
            }
        } else if (this.canvas.screen == 73) {
            // Screen 73 scrolls like screen 72.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 70;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.textOffset -= 3;
                    if (this.canvas.textOffset + this.canvas.font.getHeight() * this.canvas.textLines.length < 50) {
                        this.canvas.textOffset = 320;
                    }
                }
            } else {
                this.canvas.textOffset += 3;
                if (this.canvas.textOffset > 320) {
                    this.canvas.textOffset = -this.canvas.font.getHeight() * this.canvas.textLines.length + 50;
                }
            }
        } else if (this.canvas.screen == 86) {
            // Screen 86 save: with inputReady, OK in overwriteState 0 walks checkerA from its
            // cursor to its total. A passing checkChance whose advance returns true snapshots
            // scores, levels, items and tick counters into the canvas, calls saveGame and sets
            // overwriteState 1; keepScanning false ends the walk after the first passing chance,
            // and a failed chance moves on to the next attempt. In state 1, OK goes to screen 44.
            if (this.canvas.keyLeftSoft == 1 && Config.inputReady) {
                if (this.canvas.overwriteState == 0) {
                    for (int attempt = this.canvas.checkerA.cursor; attempt < this.canvas.checkerA.total; attempt++) {
                        if (Config.checkChance(Config.rollA, Config.rollB)) {
                            if (this.canvas.checkerA.advance()) {
                                this.canvas.hasSave = 1;
                                this.canvas.savedScore = Config.playerScores[0];
                                this.canvas.savedRivalScores[0] = Config.playerScores[1];
                                this.canvas.savedRivalScores[1] = Config.playerScores[2];
                                this.canvas.savedRivalScores[2] = Config.playerScores[3];
                                this.canvas.savedLevels[0] = Config.seatLevelA;
                                this.canvas.savedLevels[1] = Config.seatLevelB;
                                this.canvas.savedLevels[2] = Config.seatLevelC;
                                this.canvas.savedLevels[3] = Config.levelIndex;
                                for (int item = 0; item < this.canvas.savedItems.length; item++) {
                                    this.canvas.savedItems[item] = Config.itemCounts[item];
                                }
                                this.canvas.savedTickNormal = Config.tickNormal;
                                this.canvas.savedTickFast = Config.tickFast;
                                this.canvas.saveGame();
                                this.canvas.overwriteState = 1;
                            }
                            if (!this.canvas.keepScanning) {
                                break;
                            }
                        }
                    }
                } else if (this.canvas.overwriteState == 1) {
                    this.canvas.screen = 44;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                // Back returns to screen 44 in states 0 and 2; in state 1 it only clears the
                // latch.
                if (this.canvas.overwriteState == 0) {
                    this.canvas.screen = 44;
                } else if (this.canvas.overwriteState == 2) {
                    this.canvas.screen = 44;
                }
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                // The scroll keys move scrollY by 3 per frame and raise the matching scrolled
                // flag.
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.scrollY -= 3;
                    Config.scrolledDown = true;
                }
            } else {
                this.canvas.scrollY += 3;
                Config.scrolledUp = true;
            }
        } else if (this.canvas.screen == 85) {
            // Screen 85: back skips saving and continues the setup at screen 44.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 44;
                    this.canvas.keyRightSoft = 0;
                }
            } else {
                // The first OK stores the same snapshot as screen 86 and sets saveState 1; the
                // next OK continues to screen 44.
                if (this.canvas.saveState == 0) {
                    this.canvas.hasSave = 1;
                    this.canvas.savedScore = Config.playerScores[0];
                    this.canvas.savedRivalScores[0] = Config.playerScores[1];
                    this.canvas.savedRivalScores[1] = Config.playerScores[2];
                    this.canvas.savedRivalScores[2] = Config.playerScores[3];
                    this.canvas.savedLevels[0] = Config.seatLevelA;
                    this.canvas.savedLevels[1] = Config.seatLevelB;
                    this.canvas.savedLevels[2] = Config.seatLevelC;
                    this.canvas.savedLevels[3] = Config.levelIndex;
                    for (int item = 0; item < this.canvas.savedItems.length; item++) {
                        this.canvas.savedItems[item] = Config.itemCounts[item];
                    }
                    this.canvas.savedTickNormal = Config.tickNormal;
                    this.canvas.savedTickFast = Config.tickFast;
                    this.canvas.saveGame();
                    this.canvas.saveState = 1;
                } else if (this.canvas.saveState == 1) {
                    this.canvas.screen = 44;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 56) {
            if (this.canvas.keyLeftSoft == 1) {
                // If the game has ended, OK goes back through setScreen(44, 70). Otherwise it
                // runs evaluateRound, which may start the next deal.
                if (Config.gameEnded) {
                    this.canvas.clearBoard();
                    this.canvas.setScreen(44, 70);
                } else {
                    this.evaluateRound();
                    this.canvas.updateDisplay();
                }
                // The transition values are set on either path.
                this.canvas.transitionA = 5;
                this.canvas.transitionB = 0;
                this.canvas.transitionC = 5;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 87) {
            // Screen 87: OK resets the level state and leaves through setScreen(87, 70).
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.resetLevel();
                this.canvas.setScreen(87, 70);
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 57) {
            // Screen 57: with inputReady, OK in drawState 0 walks checkerC like screen 86. An
            // advancing success sets the player's score to 10000, adds one of items 0 to 7 at
            // random and reopens the game; in challenge mode the timer is also reset and the four
            // scores refilled to 300000, replacing the 10000. checkerC then restarts and drawState
            // becomes 1. A failed chance sets drawState 2, and keepScanning false ends the walk
            // after the first passing chance.
            if (this.canvas.keyLeftSoft == 1 && Config.inputReady) {
                if (Config.drawState == 0) {
                    for (int attempt = this.canvas.checkerC.cursor; attempt < this.canvas.checkerC.total; attempt++) {
                        if (Config.checkChance(Config.rollA, Config.rollB)) {
                            if (this.canvas.checkerC.advance()) {
                                Config.playerScores[0] = 10000;
                                int item = Math.abs(new Random().nextInt()) % 8;
                                Config.itemCounts[item]++;
                                if (Config.challengeMode) {
                                    Config.gameEnded = false;
                                    Config.timeUp = false;
                                    Config.tickNormal = 0;
                                    Config.tickFast = 0;
                                    Config.playerScores[0] = 300000;
                                    Config.playerScores[1] = 300000;
                                    Config.playerScores[2] = 300000;
                                    Config.playerScores[3] = 300000;
                                } else {
                                    Config.gameEnded = false;
                                }
                                this.canvas.checkerC.cursor = 0;
                                this.canvas.checkerC.restart();
                                Config.drawState = 1;
                                this.canvas.screen = 57;
                            }
                            if (!this.canvas.keepScanning) {
                                break;
                            }
                        } else {
                            Config.drawState = 2;
                        }
                    }
                } else if (Config.drawState == 1) {
                    // The ended round is dropped so the setup deals the next one.
                    this.resetGame();
                    this.canvas.saveState = 0;
                    this.canvas.screen = 44;
                    Config.drawState = 0;
                } else if (Config.drawState == 2) {
                    // drawState 2: OK returns to state 0 and resets the scroll position.
                    Config.drawState = 0;
                    this.canvas.scrollY = 0;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                // Back before any draw resets the timer and level state and goes to screen 70.
                if (Config.drawState == 0) {
                    Config.gameEnded = false;
                    Config.timeUp = false;
                    Config.tickNormal = 0;
                    Config.tickFast = 0;
                    this.canvas.resetLevel();
                    this.canvas.screen = 70;
                }
                if (Config.drawState == 2) {
                    this.canvas.scrollY = 0;
                    Config.drawState = 0;
                }
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.scrollY -= 3;
                    Config.scrolledDown = true;
                }
            } else {
                this.canvas.scrollY += 3;
                Config.scrolledUp = true;
            }
        } else if (this.canvas.screen == 2) {
            // Screen 2: OK opens screen 666 in pageMode 0.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.keyLeftSoft = 0;
                Config.pageMode = 0;
                this.canvas.screen = 666;
            }
        } else if (this.canvas.screen == 4) {
            // Screens 4 and 50: OK returns to the table.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.screen = 1;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 50) {
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.screen = 1;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 51) {
            // Screen 51 item menu: itemCursor 0 or 1 selects item 4 or 5 (itemCursor + 4). Back or
            // the item key closes it and returns to the table.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft != 1 && this.canvas.keyItem != 1) {
                    if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                        if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                            if (Config.itemCursor < 1) {
                                Config.itemCursor++;
                            } else {
                                Config.itemCursor = 0;
                            }
                            this.canvas.keyDown = 0;
                            this.canvas.key8 = 0;
                            this.canvas.itemBlink = 20;
                        }
                    } else {
                        if (Config.itemCursor > 0) {
                            Config.itemCursor--;
                        } else {
                            Config.itemCursor = 1;
                        }
                        this.canvas.keyUp = 0;
                        this.canvas.key2 = 0;
                        this.canvas.itemBlink = 20;
                    }
                } else {
                    this.canvas.itemImage = null;
                    this.canvas.screen = 1;
                    this.canvas.itemBlink = 20;
                    this.canvas.keyRightSoft = 0;
                    this.canvas.keyItem = 0;
                }
            } else {
                // OK with that item in stock opens target selection on screen 52; an empty stock
                // marks itemEmpty and resets itemBlink.
                if (Config.itemCounts[Config.itemCursor + 4] > 0) {
                    this.canvas.screen = 52;
                    Config.itemTargetIndex = 0;
                } else {
                    Config.itemEmpty[Config.itemCursor + 4] = true;
                    this.canvas.itemBlink = 0;
                }
                this.canvas.itemImage = null;
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 52) {
            // Screen 52: itemTargetIndex wraps through 0 to 2, and back returns to screen 51.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 51;
                    this.canvas.keyRightSoft = 0;
                } else if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                    if (this.canvas.keyRight == 1 || this.canvas.key6 == 1) {
                        if (Config.itemTargetIndex < 2) {
                            Config.itemTargetIndex++;
                        } else {
                            Config.itemTargetIndex = 0;
                        }
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                    }
                } else {
                    if (Config.itemTargetIndex > 0) {
                        Config.itemTargetIndex--;
                    } else {
                        Config.itemTargetIndex = 2;
                    }
                    this.canvas.keyLeft = 0;
                    this.canvas.key4 = 0;
                }
            } else if (Config.itemCursor + 4 == 5) {
                // Item 5 opens screen 53; item 4 sets its useFlags entry and itemUsed and returns
                // to the table. Both paths use up one of the item.
                this.canvas.screen = 53;
                Config.itemCounts[Config.itemCursor + 4]--;
            } else {
                this.canvas.screen = 1;
                Config.itemUsed = true;
                Config.useFlags[Config.itemCursor + 4] = true;
                Config.itemCounts[Config.itemCursor + 4]--;
            }
        } else if (this.canvas.screen == 53) {
            // Screen 53: back returns to screen 51.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 51;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 54) {
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 44;
                    this.canvas.screenStep = 4;
                    this.canvas.keyRightSoft = 0;
                }
            } else {
                // Screen 54 rejoins setup at step 4, either directly on the right soft key or
                // through screen 55.
                Config.itemCursor = 0;
                this.canvas.screen = 55;
                this.canvas.screenStep = 4;
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 55) {
            // Screen 55 prop menu: itemCursor wraps through 0 to 3 for items 0 to 3, and back
            // resumes the setup at step 4 without using a prop.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 44;
                    this.canvas.screenStep = 4;
                    this.canvas.propBlink = 20;
                    this.canvas.keyRightSoft = 0;
                    this.canvas.itemImage = null;
                } else if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                    if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                        if (Config.itemCursor < 3) {
                            Config.itemCursor++;
                        } else {
                            Config.itemCursor = 0;
                        }
                        this.canvas.keyDown = 0;
                        this.canvas.key8 = 0;
                        this.canvas.propBlink = 20;
                    }
                } else {
                    if (Config.itemCursor > 0) {
                        Config.itemCursor--;
                    } else {
                        Config.itemCursor = 3;
                    }
                    this.canvas.keyUp = 0;
                    this.canvas.key2 = 0;
                    this.canvas.propBlink = 20;
                }
            } else {
                // Props whose propStates entry is 999 are marked expired. A prop in stock is then
                // used: its useFlags entry picks the preset hand dealHands builds (0 the tables in
                // dealHands, 1 drawDragonsHand, 2 drawWindsHand, 3 drawSevenPairsHand), tileLocked
                // holds the setup counter, and the stock drops by one. An empty stock marks
                // itemEmpty instead.
                for (int prop = 0; prop < 4; prop++) {
                    if (Config.propStates[prop] == 999) {
                        this.canvas.propBlink = 0;
                        Config.propExpired[prop] = true;
                    }
                }
                if (Config.itemCounts[Config.itemCursor] > 0) {
                    this.canvas.screen = 44;
                    this.canvas.screenStep = 4;
                    Config.tileLocked = true;
                    Config.useFlags[Config.itemCursor] = true;
                    Config.itemTargetIndex = 0;
                    Config.itemCounts[Config.itemCursor]--;
                    this.canvas.updateDisplay();
                } else {
                    Config.itemEmpty[Config.itemCursor] = true;
                    this.canvas.propBlink = 0;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
                this.canvas.itemImage = null;
            }
        } else if (this.canvas.screen == 58) {
            // Screen 58 scrolls the in-game help like screen 72; back returns to the pause menu.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 60;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.textOffset -= 3;
                    if (this.canvas.textOffset + this.canvas.font.getHeight() * this.canvas.textLines.length < 50) {
                        this.canvas.textOffset = 320;
                    }
                }
            } else {
                this.canvas.textOffset += 3;
                if (this.canvas.textOffset > 320) {
                    this.canvas.textOffset = -this.canvas.font.getHeight() * this.canvas.textLines.length + 50;
                }
            }
        } else if (this.canvas.screen == 111) {
            // Screen 111 is the in-game volume screen with the screen 81 logic; back returns to
            // the pause menu.
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 60;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.keyLeft != 1 && this.canvas.key4 != 1) {
                if (this.canvas.keyRight != 1 && this.canvas.key6 != 1) {
                    if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                        if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                            Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                            this.canvas.keyDown = 0;
                            this.canvas.key8 = 0;
                        }
                    } else {
                        Config.volumeCursor = Config.volumeCursor == 0 ? 1 : 0;
                        this.canvas.keyUp = 0;
                        this.canvas.key2 = 0;
                    }
                } else {
                    if (Config.volumeCursor == 0) {
                        if (Config.musicVolume != 6) {
                            if (++Config.musicVolume == 1) {
                                this.canvas.music.play();
                            }
                            if (Config.musicVolume == 6) {
                                Config.setMusicVolume(100);
                            } else {
                                Config.setMusicVolume(Config.musicVolume * 12);
                            }
                        }
                    } else if (Config.effectsVolume != 6) {
                        if (++Config.effectsVolume == 1) {
                            Config.soundEnabled = true;
                        }
                        if (Config.effectsVolume == 6) {
                            Config.setEffectsVolume(100);
                        } else {
                            Config.setEffectsVolume(Config.effectsVolume * 12);
                        }
                    }
                    this.canvas.keyRight = 0;
                    this.canvas.key6 = 0;
                }
            } else {
                if (Config.volumeCursor == 0) {
                    if (Config.musicVolume != 0) {
                        if (--Config.musicVolume == 0) {
                            this.canvas.music.stop();
                        }
                        Config.setMusicVolume(Config.musicVolume * 12);
                    }
                } else if (Config.effectsVolume != 0) {
                    if (--Config.effectsVolume == 0) {
                        Config.soundEnabled = false;
                    }
                    Config.setEffectsVolume(Config.effectsVolume * 12);
                }
                this.canvas.keyLeft = 0;
                this.canvas.key4 = 0;
            }
        } else if (this.canvas.screen == 180) {
            // Screen 180: OK leaves the game through setScreen(44, 70) and back returns to the
            // pause menu.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.setScreen(44, 70);
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 60;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 60) {
            // Screen 60 pause menu; back resumes the table.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 1;
                    this.canvas.keyRightSoft = 0;
                } else {
                    if (this.canvas.keyLeft == 1 || this.canvas.key4 == 1) {
                        // pauseMenuIndex wraps over 0..3. OK then resumes (0), opens screen 111
                        // (1), screen 58 with the help text (2), or screen 180 (3).
                        if (Config.pauseMenuIndex > 0) {
                            Config.pauseMenuIndex--;
                        } else {
                            Config.pauseMenuIndex = 3;
                        }
                        this.canvas.keyLeft = 0;
                        this.canvas.key4 = 0;
                        return;
                    }
                    if (this.canvas.keyRight == 1 || this.canvas.key6 == 1) {
                        if (Config.pauseMenuIndex < 3) {
                            Config.pauseMenuIndex++;
                        } else {
                            Config.pauseMenuIndex = 0;
                        }
                        this.canvas.keyRight = 0;
                        this.canvas.key6 = 0;
                        return;
                    }
                }
            } else {
                if (Config.pauseMenuIndex == 0) {
                    this.canvas.screen = 1;
                } else if (Config.pauseMenuIndex == 1) {
                    this.canvas.screen = 111;
                } else if (Config.pauseMenuIndex == 2) {
                    this.canvas.textLines = Config.wrapText(Config.helpText, 220, this.canvas.font, '\n');
                    this.canvas.screen = 58;
                } else {
                    this.canvas.screen = 180;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 100) {
            // Screen 100: the scroll keys move scrollY, and the soft keys are consumed without a
            // screen change.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.keyRightSoft = 0;
                } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                    if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                        this.canvas.scrollY -= 3;
                        Config.scrolledDown = true;
                    }
                } else {
                    this.canvas.scrollY += 3;
                    Config.scrolledUp = true;
                }
            } else {
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 61) {
            // Screen 61 shop menu: shopMenuIndex wraps between 0 and 1, and back returns to the
            // table.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 1;
                    this.canvas.keyRightSoft = 0;
                } else {
                    if (this.canvas.keyUp == 1 || this.canvas.key2 == 1) {
                        if (Config.shopMenuIndex > 0) {
                            Config.shopMenuIndex--;
                        } else {
                            Config.shopMenuIndex = 1;
                        }
                        this.canvas.keyUp = 0;
                        this.canvas.key2 = 0;
                        return;
                    }
                    if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                        if (Config.shopMenuIndex < 1) {
                            Config.shopMenuIndex++;
                        } else {
                            Config.shopMenuIndex = 0;
                        }
                        this.canvas.keyDown = 0;
                        this.canvas.key8 = 0;
                        return;
                    }
                }
            } else {
                // Entry 0 opens the lottery screen 62 with shopTexts[0] wrapped at 220 and
                // lotteryState 0; entry 1 opens the item list on screen 63 at cursor 0.
                if (Config.shopMenuIndex == 0) {
                    Config.lotteryState = 0;
                    this.canvas.scrollY = 0;
                    String text = Config.shopTexts[0];
                    Config.dialogLines = Config.wrapText(text, 220, this.canvas.font, '\n');
                    this.canvas.screen = 62;
                } else if (Config.shopMenuIndex == 1) {
                    this.canvas.scrollY = 0;
                    this.canvas.screen = 63;
                    Config.shopCursor = 0;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 62) {
            if (this.canvas.keyLeftSoft == 1 && Config.inputReady) {
                if (Config.lotteryState == 0) {
                    // Works like screen 57: a success adds 10000 to seat 1 plus one random item
                    // and restarts checkerB, and a failed chance sets lotteryState 2. An OK press
                    // while lotteryState is not 0 only resets it.
                    for (int attempt = this.canvas.checkerB.cursor; attempt < this.canvas.checkerB.total; attempt++) {
                        if (Config.checkChance(Config.rollA, Config.rollB)) {
                            if (this.canvas.checkerB.advance()) {
                                Config.playerScores[0] += 10000;
                                int item = Math.abs(new Random().nextInt()) % 8;
                                Config.itemCounts[item]++;
                                Config.lotteryState = 1;
                                this.canvas.checkerB.cursor = 0;
                                this.canvas.checkerB.restart();
                            }
                            if (!this.canvas.keepScanning) {
                                break;
                            }
                        } else {
                            Config.lotteryState = 2;
                        }
                    }
                } else {
                    Config.lotteryState = 0;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                Config.lotteryState = 0;
                this.canvas.screen = 61;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.scrollY -= 3;
                    Config.scrolledDown = true;
                }
            } else {
                this.canvas.scrollY += 3;
                Config.scrolledUp = true;
            }
        } else if (this.canvas.screen == 63) {
            // Screen 63: shopCursor wraps through 0 to 5, and back returns to the table.
            if (this.canvas.keySelect != 1 && this.canvas.keyLeftSoft != 1) {
                if (this.canvas.keyRightSoft == 1) {
                    this.canvas.screen = 1;
                    this.canvas.keyRightSoft = 0;
                } else if (this.canvas.keyUp != 1 && this.canvas.key2 != 1) {
                    if (this.canvas.keyDown == 1 || this.canvas.key8 == 1) {
                        if (Config.shopCursor < 5) {
                            Config.shopCursor++;
                        } else {
                            Config.shopCursor = 0;
                        }
                        this.canvas.keyDown = 0;
                        this.canvas.key8 = 0;
                    }
                } else {
                    if (Config.shopCursor > 0) {
                        Config.shopCursor--;
                    } else {
                        Config.shopCursor = 5;
                    }
                    this.canvas.keyUp = 0;
                    this.canvas.key2 = 0;
                }
            } else {
                // OK builds a purchase prompt from the fixed text pieces, the item's name and its
                // description, wraps it at 220 and opens screen 64 scrolled to 50.
                String text = new StringBuffer()
                        .append("\u662f\u5426\u8d2d\u4e70")
                        .append(Config.itemNames[Config.shopCursor])
                        .append("\uff1f\n\u529f\u80fd\uff1a")
                        .append(Config.itemDescriptions[Config.shopCursor]).toString();
                Config.dialogLines = Config.wrapText(text, 220, this.canvas.font, '\n');
                this.canvas.screen = 64;
                this.canvas.scrollY = 50;
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            }
        } else if (this.canvas.screen == 64) {
            if (this.canvas.keyLeftSoft == 1 && Config.inputReady) {
                // The cost is itemPrices × 1000 points: a price of 5 needs, and takes, 5000.
                // Success shows screen 178 and too few points shows 183; both return to 63 on
                // back.
                if (Config.playerScores[0] >= this.canvas.itemPrices[Config.shopCursor] * 1000) {
                    Config.playerScores[0] -= this.canvas.itemPrices[Config.shopCursor] * 1000;
                    Config.itemCounts[Config.shopCursor]++;
                    this.canvas.screen = 178;
                } else {
                    this.canvas.screen = 183;
                }
                this.canvas.keySelect = 0;
                this.canvas.keyLeftSoft = 0;
            } else if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 63;
                this.canvas.keyRightSoft = 0;
            } else if (this.canvas.scrollUp != 1 && this.canvas.scrollUpAlt != 1) {
                if (this.canvas.scrollDown == 1 || this.canvas.scrollDownAlt == 1) {
                    this.canvas.scrollY -= 3;
                    Config.scrolledDown = true;
                }
            } else {
                this.canvas.scrollY += 3;
                Config.scrolledUp = true;
            }
        } else if (this.canvas.screen == 178) {
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 63;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 183) {
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 63;
                this.canvas.keyRightSoft = 0;
            }
        } else if (this.canvas.screen == 1) {
            // Table screen. idleTicks counts frames since the last claim; past 20, idleCount
            // counts frames with no sound playing against a limit of 20 + randomBelow(20).
            // Example: a draw of 7 sets the limit at 27, so the sound plays on the 28th counted
            // frame. resolveAction resets all three counters.
            this.canvas.idleTicks++;
            if (this.canvas.idleTicks > 20 && !this.canvas.isSoundBusy()) {
                this.canvas.idleCount++;
                if (this.canvas.idleLimit == 0) {
                    this.canvas.idleLimit = 20 + Config.randomBelow(20);
                }
                // On a trigger sound 0 plays with one of three highlights; idleTicks stays above
                // 20, so the next trigger needs only a new idleCount run.
                if (this.canvas.idleCount > this.canvas.idleLimit) {
                    this.canvas.playSound(0);
                    this.canvas.idleCount = 0;
                    this.canvas.idleLimit = 0;
                    switch (Config.randomBelow(3)) {
                    case 0:
                        this.canvas.highlight(0);
                        this.canvas.highlightB = true;
                        break;
                    case 1:
                        this.canvas.highlight(1);
                        this.canvas.highlightC = true;
                        break;
                    case 2:
                        this.canvas.highlight(2);
                        this.canvas.highlightD = true;
                        break;
                    default:
                        break;
                    }
                }
            }
            // Shortcut keys leave the table: left soft opens the pause menu at index 0, right soft
            // the shop, the item key screen 51, the info key screen 4 and the notice key screen
            // 50. Each returns early for this frame.
            if (this.canvas.keyLeftSoft == 1) {
                this.canvas.screen = 60;
                this.canvas.keyLeftSoft = 0;
                Config.pauseMenuIndex = 0;
                return;
            }
            if (this.canvas.keyRightSoft == 1) {
                this.canvas.screen = 61;
                Config.shopMenuIndex = 0;
                this.canvas.keyRightSoft = 0;
                Config.shopMenuIndex = 0;
                return;
            }
            if (this.canvas.keyItem == 1) {
                Config.itemCursor = 0;
                this.canvas.screen = 51;
                this.canvas.keyItem = 0;
                return;
            }
            if (this.canvas.keyInfo == 1) {
                this.canvas.screen = 4;
                this.canvas.lastKey = -1;
                this.canvas.keyInfo = 0;
                return;
            }
            if (this.canvas.keyNotice == 1) {
                this.canvas.screen = 50;
                this.canvas.lastKey = -1;
                this.canvas.keyNotice = 0;
                return;
            }
            // selectMode 0 chooses a card to play. Keys 4 and 6 move the cursor, and select plays
            // selectedCard; nothing happens when no card is selected.
            if (this.canvas.selectMode == 0) {
                suppressAction = false;
                this.canvas.lastKey = -1;
                if (this.canvas.key4 == 1) {
                    this.moveTileCursor(4);
                } else if (this.canvas.key6 == 1) {
                    this.moveTileCursor(6);
                } else if (this.canvas.key2 != 1 && this.canvas.key8 != 1 && this.canvas.keySelect == 1) {
                    if (this.canvas.selectedCard == null) {
                        return;
                    }
                    // A 40 % chance of sound 5 before the discard reaches the midlet.
                    if (Config.randomBelow(100) < 40 && !this.canvas.isSoundBusy()) {
                        this.canvas.playSound(5);
                        this.canvas.highlightA = true;
                    }
                    this.canvas.showClaim = false;
                    this.canvas.showDiscardHint = false;
                    this.midlet.discardTile(this.canvas.selectedCard);
                    this.canvas.selectedCard = null;
                    this.canvas.keySelect = 0;
                }
            } else if (this.canvas.selectMode == 1) {
                // selectMode 1 is the action bar. Keys 2, 8, 6 and 4 map to commands 0–3 when
                // enabled, and select maps to command 4. suppressAction is set so the next
                // resolveAction skips its claim sound.
                suppressAction = true;
                // An enabled key hides the bar and runs its command; a latch is cleared only when
                // its action was enabled, so a press on a disabled action stays latched.
                if (this.canvas.key2 == 1 && this.canvas.actionEnabled[0]) {
                    this.canvas.hideActionBar();
                    this.handleCommand(0);
                    this.canvas.key2 = 0;
                }
                if (this.canvas.key8 == 1 && this.canvas.actionEnabled[1]) {
                    this.canvas.hideActionBar();
                    this.handleCommand(1);
                    this.canvas.key8 = 0;
                }
                if (this.canvas.key6 == 1 && this.canvas.actionEnabled[2]) {
                    this.canvas.hideActionBar();
                    this.handleCommand(2);
                    this.canvas.key6 = 0;
                }
                if (this.canvas.key4 == 1 && this.canvas.actionEnabled[3]) {
                    this.canvas.hideActionBar();
                    this.handleCommand(3);
                    this.canvas.key4 = 0;
                }
                if (this.canvas.keySelect == 1) {
                    this.canvas.hideActionBar();
                    this.handleCommand(4);
                    this.canvas.keySelect = 0;
                }
            } else if (this.canvas.selectMode == 2) {
                // selectMode 2 chooses one of pieceSlots. Select sends the chosen slot and returns
                // to mode 0.
                if (this.canvas.key4 == 1) {
                    this.stepSelection(-1);
                } else if (this.canvas.key6 == 1) {
                    this.stepSelection(1);
                } else if (this.canvas.keySelect == 1) {
                    this.canvas.selectMode = 0;
                    this.canvas.lockedSlot = 0;
                    // Claims the chow with the chosen slot and resets lockedSlot to 0.
                    this.midlet.claimChow(this.canvas.pieceSlots[this.canvas.slotIndex]);
                    Config.focusCard = null;
                    this.canvas.slotIndex = 0;
                    this.canvas.keySelect = 0;
                    if (!this.canvas.isSoundBusy()) {
                        this.canvas.playSound(2);
                        this.canvas.highlightA = true;
                    }
                }
            } else if (this.canvas.selectMode == 3) {
                // selectMode 3 cycles through slotList. Select sends the 1-based position and clears
                // the list.
                if (this.canvas.key4 == 1) {
                    this.cycleIndex(-1);
                } else if (this.canvas.key6 == 1) {
                    this.cycleIndex(1);
                } else if (this.canvas.keySelect == 1) {
                    this.canvas.selectMode = 0;
                    this.canvas.slotList.removeAllElements();
                    this.midlet.claimKong(this.canvas.slotIndex + 1);
                    Config.focusCard = null;
                    this.canvas.slotIndex = 0;
                    this.canvas.keySelect = 0;
                    if (!this.canvas.isSoundBusy()) {
                        this.canvas.playSound(3);
                        this.canvas.highlightA = true;
                    }
                }
            }
        }

        if (this.canvas.needsFlush) {
            this.canvas.flushPending();
        }
    }

    /**
     * Moves selectedCard through board.hand; with no tile chosen yet (a deal that a rival
     * opens) it does nothing. Left from index 0 wraps to 13 - 3 × groups[0].size(); with one group
     * that is index 10. Right wraps from the last element to 0.
     */
    private void moveTileCursor(int key) {
        if (this.canvas.selectedCard == null) {
            return;
        }
        int meldedCount = GameTable.groups[0].size() * 3;
        Vector pieces = GameMidlet.board.hand;
        int size = pieces.size();
        // The selected card's current position in board.hand.
        int index = pieces.indexOf(this.canvas.selectedCard);

        if (key == 4) {
            index = index == 0 ? 13 - meldedCount : index - 1;
        } else if (key == 6) {
            index = index == size - 1 ? 0 : index + 1;
        }

        // The old card is unmarked before the new one is marked, leaving one card flagged as
        // selected.
        this.canvas.selectedCard.selected = false;
        this.canvas.selectedCard = (Card) pieces.elementAt(index);
        this.canvas.selectedCard.selected = true;
    }

    /**
     * Runs an action-bar command for seat 1: 0 win, 1 kong, 2 pung, 3 chow and 4 pass. Commands 0
     * to 3 play their own sound first when no sound is playing.
     */
    private void handleCommand(int command) {
        switch (command) {
        case 0:
            if (!this.canvas.isSoundBusy()) {
                this.canvas.playSound(4);
                this.canvas.highlightA = true;
            }

            this.midlet.declareWin();
            return;

        case 1:
            if (!this.canvas.isSoundBusy()) {
                this.canvas.playSound(3);
                this.canvas.highlightA = true;
            }

            // A single kong option is claimed at once as option 1 and the selected card is
            // cleared. With several options selectMode 3 takes over, and cycleIndex(0) keeps
            // slotIndex inside the list.
            if (this.canvas.slotList.size() == 1) {
                this.canvas.slotList.removeAllElements();
                this.midlet.claimKong(1);
                if (this.canvas.selectedCard != null) {
                    this.canvas.selectedCard.selected = false;
                    this.canvas.selectedCard = null;
                }

                Config.focusCard = null;
            } else {
                this.canvas.selectMode = 3;
                this.cycleIndex(0);
            }

            return;

        case 2:
            if (!this.canvas.isSoundBusy()) {
                this.canvas.playSound(1);
                this.canvas.highlightA = true;
            }

            this.midlet.claimPung();
            Config.focusCard = null;
            return;

        case 3:
            if (!this.canvas.isSoundBusy()) {
                this.canvas.playSound(2);
                this.canvas.highlightA = true;
            }

            // With hasSlot at 1 the chow is claimed at once from pieceSlots[lockedSlot]. Otherwise
            // selectMode 2 starts on the first non-null of pieceSlots[0] and pieceSlots[1] and
            // marks tiles 1 and 2 of that slot.
            if (this.canvas.hasSlot == 1) {
                this.midlet.claimChow(this.canvas.pieceSlots[this.canvas.lockedSlot]);
                Config.focusCard = null;
            } else {
                this.canvas.selectMode = 2;
                if (this.canvas.pieceSlots[0] != null) {
                    this.canvas.slotIndex = 0;
                } else {
                    this.canvas.slotIndex = 1;
                }

                this.canvas.pieceSlots[this.canvas.slotIndex][1].selected = true;
                this.canvas.pieceSlots[this.canvas.slotIndex][2].selected = true;
            }
            return;

        case 4:
            // Command 4 returns to card selection and lets passClaim run.
            this.canvas.selectMode = 0;
            this.midlet.passClaim();
            if (!this.canvas.isSoundBusy()
                    && Config.randomBelow(100) < 40) {
                this.canvas.playSound(5);
                this.canvas.highlightA = true;
            }

            return;

        default:
            return;
        }
    }

    /**
     * Moves slotIndex by delta through slotList with wrap-around: in a list of 3, 2 + 1 gives 0
     * and 0 - 1 gives 2. A delta of 0 brings an index outside the list back inside it.
     */
    private void cycleIndex(int delta) {
        this.canvas.slotIndex += delta;
        if (this.canvas.slotIndex >= this.canvas.slotList.size()) {
            this.canvas.slotIndex = 0;
        }

        if (this.canvas.slotIndex < 0) {
            this.canvas.slotIndex = this.canvas.slotList.size() - 1;
        }
    }

    /**
     * Moves the chow choice left (-1) or right (1) among the three pieceSlots, skipping a null
     * neighbour, and carries the selected marks on tiles 1 and 2 with it. Example: slots {A, null,
     * C} at index 0 go right to 2 and right again back to 0.
     */
    private void stepSelection(int direction) {
        this.canvas.pieceSlots[this.canvas.slotIndex][1].selected = false;
        this.canvas.pieceSlots[this.canvas.slotIndex][2].selected = false;
        if (direction == -1) {
            if (this.canvas.slotIndex == 0) {
                if (this.canvas.pieceSlots[2] != null) {
                    this.canvas.slotIndex = 2;
                } else {
                    this.canvas.slotIndex = 1;
                }
            } else if (this.canvas.slotIndex == 1) {
                if (this.canvas.pieceSlots[0] != null) {
                    this.canvas.slotIndex = 0;
                } else {
                    this.canvas.slotIndex = 2;
                }
            } else if (this.canvas.slotIndex == 2) {
                if (this.canvas.pieceSlots[1] != null) {
                    this.canvas.slotIndex = 1;
                } else {
                    this.canvas.slotIndex = 0;
                }
            }
        } else if (direction == 1) {
            if (this.canvas.slotIndex == 0) {
                if (this.canvas.pieceSlots[1] != null) {
                    this.canvas.slotIndex = 1;
                } else {
                    this.canvas.slotIndex = 2;
                }
            } else if (this.canvas.slotIndex == 1) {
                if (this.canvas.pieceSlots[2] != null) {
                    this.canvas.slotIndex = 2;
                } else {
                    this.canvas.slotIndex = 0;
                }
            } else if (this.canvas.slotIndex == 2) {
                if (this.canvas.pieceSlots[0] != null) {
                    this.canvas.slotIndex = 0;
                } else {
                    this.canvas.slotIndex = 1;
                }
            }
        }

        this.canvas.pieceSlots[this.canvas.slotIndex][1].selected = true;
        this.canvas.pieceSlots[this.canvas.slotIndex][2].selected = true;
    }

    /**
     * Ends the current deal: releases the seats' games, empties and drops the wall and the
     * per-deal lists, replaces an existing GameTable with a new one, zeroes roundScore, and sets
     * menuActive so run returns to setup mode. The event queue stays null until setup step 9
     * builds a new one.
     */
    private void resetGame() {
        if (this.players != null) {
            for (int seat = 0; seat < 4; ++seat) {
                if (this.players[seat] != null) {
                    this.players[seat].releaseGame();
                }
            }
        }

        if (this.deck != null) {
            this.deck.removeAllElements();
        }

        this.deck = null;
        this.hands = null;
        this.bonusTiles = null;
        this.actions = null;
        this.melds = null;
        this.eventQueue = null;
        if (GameMidlet.board != null) {
            GameMidlet.board = new GameTable();
        }

        if (GameMidlet.roundScore != null) {
            for (int seat = 0; seat < 4; ++seat) {
                GameMidlet.roundScore[seat] = 0;
            }
        }

        this.canvas.menuActive = true;
    }

    /**
     * Builds a preset 14-card hand from one of three fixed value tables picked at random, using
     * the front-to-back wall scan of dealHands' preset branch; matched cards are removed from the
     * wall. If a value is not found the hand has fewer than 14 cards.
     */
    private CardList drawDragonsHand() {
        int pattern = (Math.abs((new Random()).nextInt()) % 3) + 1;
        int[] wanted = new int[14];
        int[] patternA = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135,
                25, 29, 109, 110, 49};
        int[] patternB = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135,
                117, 119, 121, 122, 1};
        int[] patternC = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135, 9,
                13, 25, 61, 65};
        if (pattern == 1) {
            wanted = patternA;
        } else if (pattern == 2) {
            wanted = patternB;
        } else if (pattern == 3) {
            wanted = patternC;
        }

        Vector remaining = new CardList();

        for (int k = 0; k < wanted.length; ++k) {
            Integer value = new Integer(wanted[k]);
            remaining.addElement(value);
        }

        CardList picked = new CardList();
        int deckIndex = 0;

        // As in dealHands, the decrement after a removal keeps the card shifted into that slot
        // from being skipped.
        while (deckIndex < this.deck.size()) {
            Card card = (Card) this.deck.elementAt(deckIndex++);

            for (int pos = 0; pos < remaining.size(); ++pos) {
                if (card.value == ((Integer) remaining.elementAt(pos)).intValue()) {
                    picked.addElement(card);
                    this.deck.removeElement(card);
                    remaining.removeElementAt(pos);
                    --deckIndex;
                    break;
                }
            }

            // Returns as soon as the 14 wanted values are matched, leaving the rest of the wall
            // unscanned.
            if (remaining.size() == 0 && picked.size() == 14) {
                return picked;
            }
        }

        return picked;
    }

    /**
     * Builds a preset hand like drawDragonsHand, with its own three value tables.
     */
    private CardList drawWindsHand() {
        int pattern = (Math.abs((new Random()).nextInt()) % 3) + 1;
        int[] wanted = new int[14];
        int[] patternA = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119,
                121, 122, 123, 29, 81};
        int[] patternB = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119,
                121, 122, 123, 9, 13};
        int[] patternC = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119,
                121, 122, 123, 125, 133};
        if (pattern == 1) {
            wanted = patternA;
        } else if (pattern == 2) {
            wanted = patternB;
        } else if (pattern == 3) {
            wanted = patternC;
        }

        Vector remaining = new CardList();

        for (int k = 0; k < wanted.length; ++k) {
            Integer value = new Integer(wanted[k]);
            remaining.addElement(value);
        }

        CardList picked = new CardList();
        int deckIndex = 0;

        while (deckIndex < this.deck.size()) {
            Card card = (Card) this.deck.elementAt(deckIndex++);

            for (int pos = 0; pos < remaining.size(); ++pos) {
                if (card.value == ((Integer) remaining.elementAt(pos)).intValue()) {
                    picked.addElement(card);
                    this.deck.removeElement(card);
                    remaining.removeElementAt(pos);
                    --deckIndex;
                    break;
                }
            }

            if (remaining.size() == 0 && picked.size() == 14) {
                return picked;
            }
        }

        return picked;
    }

    /**
     * Builds a preset hand like drawDragonsHand but chooses among five tables: Math.abs(nextInt())
     * % 5 + 1 gives 1 to 5.
     */
    private CardList drawSevenPairsHand() {
        int pattern = (Math.abs((new Random()).nextInt()) % 5) + 1;
        int[] wanted = new int[14];
        int[] patternA = new int[]{1, 2, 21, 22, 37, 38, 45, 46, 97, 98, 7, 18, 129, 133};
        int[] patternB = new int[]{9, 10, 17, 18, 41, 42, 85, 86, 101, 102, 109, 113, 117, 133};
        int[] patternC = new int[]{13, 14, 25, 26, 33, 34, 69, 70, 89, 90, 113, 117, 121, 125};
        int[] patternD = new int[]{5, 6, 21, 22, 49, 50, 61, 62, 81, 82, 109, 117, 93, 30};
        int[] patternE = new int[]{29, 30, 109, 110, 117, 118, 129, 130, 93, 94, 133, 134, 1, 21};
        if (pattern == 1) {
            wanted = patternA;
        } else if (pattern == 2) {
            wanted = patternB;
        } else if (pattern == 3) {
            wanted = patternC;
        } else if (pattern == 4) {
            wanted = patternD;
        } else if (pattern == 5) {
            wanted = patternE;
        }

        Vector remaining = new CardList();

        for (int k = 0; k < wanted.length; ++k) {
            Integer value = new Integer(wanted[k]);
            remaining.addElement(value);
        }

        CardList picked = new CardList();
        int deckIndex = 0;

        while (deckIndex < this.deck.size()) {
            Card card = (Card) this.deck.elementAt(deckIndex++);

            for (int pos = 0; pos < remaining.size(); ++pos) {
                if (card.value == ((Integer) remaining.elementAt(pos)).intValue()) {
                    picked.addElement(card);
                    this.deck.removeElement(card);
                    remaining.removeElementAt(pos);
                    --deckIndex;
                    break;
                }
            }

            if (remaining.size() == 0 && picked.size() == 14) {
                return picked;
            }
        }

        return picked;
    }
}
