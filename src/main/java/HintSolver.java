/**
 * Plays one computer seat: picks its turn action and judges claims on other seats' discards.
 * takeTurn posts one event: four equal cards, a self-draw win, a canDeclare play, or else a
 * discard from chooseCard. chooseCard first looks for a class from 3 to 9 holding exactly
 * requiredSize cards; otherwise it discards, within suit classes 0 to 2, the card whose removal
 * lowers evaluate the most. Per-suit picks are cached and recomputed only for suits marked dirty
 * by a draw, meld or earlier pick. evaluate is lower for better hands, and isBetter, classifyMove
 * and improveMove build on that.
 */
public final class HintSolver extends AbstractPlayer {
	private Card pendingCard;

	public boolean wonByDiscard;

	public boolean wonBySelfDraw;

	private GameLoop game;

	/**
	 * For suit class s (suit s + 1): the cached discard pick, its score (class value minus value
	 * without it) and whether it must be recomputed.
	 */
	private Card[] candidates = new Card[3];

	private int[] candidateValues;

	private int[] candidateScores = new int[3];

	private boolean[] dirty = new boolean[3];

	private int requiredSize;

	private Card bestCard;

	private CardList bestSolution;

	private CardList workingList;

	private CardList remaining;

	public HintSolver(GameLoop g, int s, CardList cl) {
		game = g;
		seat = s;
		hand = cl;
		this.remaining = new CardList();
		wonBySelfDraw = false;
		wonByDiscard = false;
	}

	public final boolean canWin(Card card) {
		CardList curr = hand.copy();
		if (card != null) {
			insertSorted(curr, card);

			return isWinningHand(curr);
		}
		sortCards(curr);

		return isWinningHand(curr);
	}

	/**
	 * Depth-first search where each step either leaves the first card over or removes a triplet or
	 * a run. Below three cards the leftovers (workingList plus the rest) are kept when fewer than
	 * the best so far. workingList is used as a stack and restored after each branch. For example,
	 * [2,2,2,5] leaves [5] through the triplet branch.
	 */
	private void searchBest(CardList curr) {
		if (curr.size() < 3) {
			for (int i = 0; i < curr.size(); i++) {
				workingList.addElement(curr.elementAt(i));
			}
			if (bestSolution == null) {
				bestSolution = workingList.copy();
			} else if (workingList.size() < bestSolution.size()) {
				bestSolution = workingList.copy();
			}

			for (int i = 0; i < curr.size(); i++) {
				workingList.removeElement(workingList.lastElement());
			}
			return;
		}

		CardList tmp;
		tmp = curr.copy();
		workingList.addElement(tmp.firstElement());
		tmp.removeElementAt(0);
		searchBest(tmp);
		workingList.removeElementAt(workingList.size() - 1);

		tmp = removeTriplet(curr);
		// Success of removeTriplet or removeRun is detected by the list shrinking by exactly
		// three.
		if (tmp.size() == curr.size() - 3) {
			searchBest(tmp);
		}

		tmp = removeRun(curr);
		if (tmp.size() == curr.size() - 3) {
			searchBest(tmp);
		}
	}

	private Card chooseCard() {
		if (Config.useFlags[5] || Config.useFlags[6]) {
			// requiredSize is 2 when useFlags 5 or 6 is set, otherwise 1.
			requiredSize = 2;
		} else {
			requiredSize = 1;
		}

		CardList[] classes = groupCards(hand);

		Card card = null;
		for (int s = 3; s < 10; s++) {
			if (classes[s].size() == requiredSize) {
				return (Card) classes[s].firstElement();
			}
		}

		if (candidateValues == null) {
			candidateValues = new int[3];
			for (int s = 0; s < 3; s++) {
				candidateValues[s] = evaluate(classes[s], true);
				dirty[s] = true;
			}
		}

		for (int s = 0; s < 3; s++) {
			if (!dirty[s]) {
				continue;
			}
			dirty[s] = false;

			candidateValues[s] = evaluate(classes[s], true);
			// The -10000 floor means an empty class never wins and keeps its old candidate.
			candidateScores[s] = -10000;
			for (int i = 0; i < classes[s].size(); i++) {
				CardList tmp = classes[s].copy();
				tmp.removeElementAt(i);
				int score = candidateValues[s] - evaluate(tmp, true);
				if (score > candidateScores[s]) {
					candidateScores[s] = score;
					candidates[s] = (Card) classes[s].elementAt(i);
				}
			}
		}

		int maxScore = -10000;
		int maxIndex = -1;
		for (int s = 0; s < 3; s++) {
			if (candidateScores[s] > maxScore) {
				maxScore = candidateScores[s];
				maxIndex = s;
			}
		}
		if (maxIndex != -1) {
			card = candidates[maxIndex];
			// The pick is cleared and its suit marked dirty, so the next call recomputes it.
			candidates[maxIndex] = null;
			dirty[maxIndex] = true;
		}
		// Falls back to the last card when no suit class produced a candidate.
		if (card == null) {
			card = (Card) hand.lastElement();
		}

		return card;
	}

	public final void takeDraw(Card card) {
		if (card.suit <= 3) {
			// Only suits 1 to 3 have cache slots.
			dirty[card.suit - 1] = true;
		}

		addToHand(card);

		sortCards(hand);
	}

	protected final synchronized void releaseGame() {
		game = null;
	}

	public final synchronized void takeTurn() {
		int cmd = 0;
		boolean found = false;

		CardList curr = hand.copy();
		for (int i = 0; i < curr.size(); i++) {
			Card card = (Card) curr.elementAt(i);
			// collectMatches from i + 1 finds equal cards after this one; three of them make four in
			// all.
			if (GameTable.collectMatches(curr, card, i + 1).size() >= 3) {
				this.bestCard = card;
				found = true;
				break;
			}
		}

		if (found) {
			this.remaining.removeAllElements();
			for (int i = 0; i < hand.size(); i++) {
				Card card = (Card) hand.elementAt(i);
				if (card.matches(bestCard)) {
					this.remaining.addElement(card);
				}
			}
			cmd = 4;
		} else {
			// The self-draw path is taken only for seats other than 1.
			if (this.canWin(null) && this.seat != 1) {
				CardList[] si = groupCards(hand);
				if (si[9].size() != 0 && si[9].size() > 0
						&& this.seat != 1) {
					for (int i = 0; i < this.hand.size(); i++) {
						CardList tmp = this.hand.copy();
						tmp.removeElement((Card) this.hand.elementAt(i));
						groupCards(tmp);
					}
				}

				// skipWin turns a complete hand into a normal discard.
				if (!skipWin) {
					wonBySelfDraw = true;
					cmd = 6;
				} else {
					pendingCard = chooseCard();
				}
			} else {
				pendingCard = chooseCard();

				if (this.canDeclare(pendingCard)) {
					selection.removeAllElements();
					selection.addElement(pendingCard);
					cmd = 5;
				}
			}

			// a declared win leaves the turn state untouched
			if (cmd != 6) {
				// Resets the turn flags for every result except a win.
				actionFlag = false;
				skipWin = false;
				drawnCard = null;
			}
		}

		switch (cmd) {
		case 4:
			game.postEvent(820, new Object[] {
					new Integer(seat), new Integer(2),
					this.remaining });
			break;
		case 5:
			game.postEvent(820, new Object[] {
					new Integer(seat), new Integer(3),
					this.selection });
			break;
		case 6:
			game.postEvent(816, new Object[] {
					new Integer(seat), null });
			break;
		default:
			game.postEvent(828, new Object[] { new Integer(seat),
						pendingCard });

			// Only a discard leaves the hand here, after it is posted.
			this.hand.removeElement(pendingCard);

			break;
		}

	}

	private int evaluate(CardList curr, boolean needsClass) {
		int k = curr.size();

		if (k == 0) {
			return 0;
		}
		CardList tmp = curr.copy();
		Card card = (Card) tmp.firstElement();
		int completeSets = 0;
		if (card.suit <= 3) {
			// bestSolution and workingList are fields reset on each call, so calls must not
			// overlap.
			bestSolution = null;
			workingList = new CardList();
			searchBest(tmp);

			if (bestSolution != null) {
				completeSets = bestSolution.size();
				tmp = bestSolution.copy();
			}
		} else {
			if(tmp.size() < 3){
				completeSets = tmp.size();
			}
		}
		// Without needsClass only the leftover count is returned.
		if (!needsClass) {
			return completeSets;
		}
		int score = 100 * completeSets;

		/*
		 * Subtract a weight for every neighbouring pair of cards whose
		 * ranks are equal or close.
		 */
		if (card.suit <= 3) {
			// Each neighbouring pair among the leftovers is weighed twice, once from each side;
			// for example, leftovers [3,4] give 200 - 60 - 60 = 80.
			int sum = 0;
			for (int i = 0; i < tmp.size(); i++) {
				if (i != 0) {
					sum += pairScore((Card) tmp.elementAt(i - 1), (Card) tmp
							.elementAt(i));
				}
				if (i != tmp.size() - 1) {
					sum += pairScore((Card) tmp.elementAt(i), (Card) tmp
							.elementAt(i + 1));
				}
			}
			score -= sum;
		}

		return score;
	}

	protected final void onPung(Card card, CardList cl) {
		super.onPung(card, cl);
		if (card.suit <= 3) {
			dirty[card.suit - 1] = true;
		}
	}

	protected final void onKong(Card card, CardList cl) {
		super.onKong(card, cl);
		if (card.suit <= 3) {
			dirty[card.suit - 1] = true;
		}
	}

	protected final void onConcealedKong(CardList cl) {
		super.onConcealedKong(cl);
		Card card = (Card) cl.firstElement();
		int s = card.suit;
		if (s <= 3) {
			dirty[s - 1] = true;
		}
	}

	protected final void onChow(Card card, CardList cl) {
		super.onChow(card, cl);
		if (card.suit <= 3) {
			dirty[card.suit - 1] = true;
		}
	}

	public final CardList winningHand(int c) {
		GameMidlet.currentPlayer = seat;
		return buildResult(wonBySelfDraw, wonByDiscard);
	}

	public final int classifyMove(Card card) {
		/*
		 * Returns 6 if the card completes the hand, 2 if taking it together
		 * with the matching cards improves the hand, 0 otherwise.
		 */
		if (this.canWin(card) && card != null) {
			// wonByDiscard is set only when the card completes the hand.
			this.wonByDiscard = true;
			return 6;
		}
		CardList tmp = GameTable.collectMatches(hand, card, 0);
		// At least two equal cards are needed, and selection changes only when taking them makes
		// the hand better.
		if (tmp.size() >= 2) {
			CardList old = withCard(hand, card);
			CardList neu = old.copy().exclude(tmp);
			if (isBetter(old, neu)) {
				selection = tmp;
			} else {
				tmp = null;
			}
		} else {
			tmp = null;
		}

		if (tmp == null) {
			return 0;
		} else {
			return 2;
		}
	}

	private boolean isBetter(CardList original, CardList neu) {
		// calc original score
		int score = evaluate(original, false);

		// calc neu score
		int neuScore = evaluate(neu, false);

		// The leftover count decides first; the weighted score is compared only when the count did
		// not improve. A strictly lower new value is required.
		if (neuScore < score) {
			return true;
		}

		score = evaluate(original, true);
		neuScore = evaluate(neu, true);

		if (neuScore < score) {
			return true;
		}

		return false;
	}

	public final boolean improveMove(Card card) {
		Card[][] line = collectMatches(card);

		if (line[0] == null && line[1] == null && line[2] == null) {
			return false;
		}

		CardList base, neu, tmp;
		base = withCard(hand, card);
		neu = base;
		// Each match line is tried against the best so far, so selection ends with cards 1 and 2
		// of the best line.
		for (int i = 0; i < 3; i++) {
			if (line[i] == null) {
				continue;
			}
			tmp = base.copy();
			tmp.removeElement(line[i][1]);
			tmp.removeElement(line[i][2]);

			if (isBetter(neu, tmp)) {
				neu = tmp;
				selection = new CardList();
				selection.addElement(line[i][1]);
				selection.addElement(line[i][2]);
			}
		}

		if (neu != base) {
			return true;
		}
		return false;
	}

	public final CardList getBestMove() {
		return selection;
	}

	private static int pairScore(Card card1, Card card2) {
		// Expects card2 at or above card1 as in a sorted list. A gap of two gives 10, equal ranks
		// give 60, and neighbours give 60, or 20 when rank 1 or 9 is involved; for example, 1 and
		// 2 give 20, and 4 and 5 give 60.
		if (card2.rank == card1.rank + 2) {
			return 10;
		}
		if (card2.rank == card1.rank + 1) {
			if (card1.rank == 1 || card2.rank == 9) {
				return 20;
			}
			return 60;
		}
		if (card2.rank == card1.rank) {
			return 60;
		}

		return 0;
	}
}
