/*
 * Keeps one seat's view of a four-seat table: a discard pile, a pending currentCard, and per-seat
 * meld lists held in static arrays shared by all instances. The add methods take a seat number 1
 * to 4, store cardlist.copy() under groups[seat - 1], and call the inherited hook only for this
 * object's seat. canPung, canKong, canWin and hasKongs set currentCard or refill results, which
 * findPairs, kongCards and findMatchesFor read afterwards, so those readers must follow a check.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class GameTable extends AbstractPlayer {
	public CardList discards;
	public boolean wonByDiscard = false;
	public boolean wonBySelfDraw = false;
	public static CardList[] groups;
	/**
	 * Other seats' concealed kongs, by seat minus 1.
	 */
	public static CardList[] revealed;
	public Vector results = new Vector();
	public boolean roundOver;

	/**
	 * groups and revealed are static, so each new table replaces the lists every instance sees;
	 * this object plays seat 1.
	 */
	public GameTable() {
		groups = new CardList[4];
		revealed = new CardList[] { new CardList(), new CardList(), new CardList(), new CardList() };
		discards = new CardList();
		super.seat = 1;
		int i = 0;
		do
			groups[i] = new CardList();
		while (++i < 4);
	}

	/**
	 * The copy is taken before onPung runs, and the claimed card goes in at index 1, so [a, b] is
	 * stored as [a, card, b]; a seat outside 1 to 4 throws on groups[i - 1].
	 */
	public final void addPung(int i, Card card, CardList cardlist) {
		Vector vector = cardlist.copy();
		if (i == super.seat)
			onPung(card, cardlist);
		vector.insertElementAt(card, 1);
		groups[i - 1].addElement(vector);
	}

	/**
	 * Results get type 3 for an exposed card that findCard locates and type 2 for a sorted-hand
	 * card followed by three equal cards. For [A, A, A, A, B], j = 0 sees three followers while j
	 * = 1 sees two, so four A cards give one entry.
	 */
	public final boolean hasKongs() {
		results.removeAllElements();
		for (int i = 0; i < exposedCards.size(); i++) {
			Card card = (Card) exposedCards.elementAt(i);
			if (findCard(card.suit, card.rank) != null)
				results.addElement(makeResult(3, card));
		}

		CardList cardlist;
		AbstractPlayer.sortCards(cardlist = hand.copy());
		for (int j = 0; j < cardlist.size(); j++) {
			Card card1 = (Card) cardlist.elementAt(j);
			CardList cardlist1 = collectMatches(cardlist, card1, j + 1);
			if (cardlist1.size() >= 3)
				results.addElement(makeResult(2, card1));
		}

		if (results.size() > 0)
			return true;
		else
			return false;
	}

	public final void addChow(int i, Card card, CardList cardlist) {
		Vector vector = cardlist.copy();
		if (i == super.seat)
			onChow(card, cardlist);
		vector.insertElementAt(card, 1);
		groups[i - 1].addElement(vector);
	}

	public final void addConcealedKong(int i, CardList cardlist) {
		Vector vector = cardlist.copy();
		if (i == super.seat)
			onConcealedKong(cardlist);
		for (int j = 0; j < vector.size(); j++)
			((Card) vector.elementAt(j)).concealed = true;

		groups[i - 1].addElement(vector);
	}

	public final CardList kongCards() {
		CardList cardlist = new CardList();
		for (int i = 0; i < results.size(); i++)
			cardlist.addElement(((Hashtable) results.elementAt(i))
			    .get("card"));

		return cardlist;
	}

	/**
	 * Every meld of seat i whose first card matches gets the card appended; only the own seat also
	 * removes it from hand.
	 */
	public final void addToKong(int i, CardList cardlist) {
		if (i == super.seat)
			removeCard((Card) cardlist.firstElement());
		for (int j = 0; j < groups[i - 1].size(); j++) {
			CardList cardlist2 = (CardList) groups[i - 1].elementAt(j);
			Card card = (Card) cardlist2.firstElement();
			if (card.matches(cardlist.firstElement()))
				cardlist2.addElement(cardlist.firstElement());
		}
	}

	public final void takeDraw(int i, Card card) {
		wonByDiscard = false;
		// A still-pending currentCard is filed into discards before the draw; the loop only prints
		// when the pile already holds that value.
		if (currentCard != null) {
			int j = currentCard.value;
			for (int k = 0; k < discards.size(); k++) {
				Card card1 = (Card) discards.elementAt(k);
				if (card1.value == j)
					System.out.println("find five cards!!!!!!!!!!!!!!!!!!!!");
			}

			discards.addElement(currentCard);
			currentCard = null;
		}
		if (i == super.seat) {
			addToHand(card);
		}
	}

	/**
	 * Skips non-matches from index i, collects the first run of matches and stops at the next
	 * mismatch, so only adjacent equal cards count, as in a sorted hand. For [B, A, A, C, A], card
	 * A and i = 0, it returns two cards. An exception returns what was gathered so far.
	 */
	public static CardList collectMatches(CardList cardlist, Card card, int i) {
		CardList cardlist1 = new CardList();
		try {
			for (int j = i; j < cardlist.size(); j++)
				if (card.matches(cardlist.elementAt(j)))
					cardlist1.addElement(cardlist.elementAt(j));
				else if (cardlist1.size() > 0)
					break;

		} catch (Exception exception) {
		}
		return cardlist1;
	}

	private static Hashtable makeResult(int i, Card card) {
		Hashtable hashtable;
		(hashtable = new Hashtable()).put("type", new Integer(i));
		hashtable.put("card", card);
		return hashtable;
	}

	public static int getTeamOrder(int i) {
		// Turns pass 1 -> 4 -> 3 -> 2 -> 1, so seat i reaches seat 1 after i - 1 turns.
		return i - 1;
	}

	public static int previousIndex(int i) {
		if (i == 1)
			return 4;
		return i - 1;
	}

	public final boolean canPung(Card card) {
		if (card.suit == 10)
			return false;
		currentCard = card;
		return collectMatches(hand, card, 0).size() >= 2;
	}

	public final boolean canKong(Card card) {
		currentCard = card;
		results.removeAllElements();
		if (collectMatches(hand, card, 0).size() >= 3) {
			results
			    .addElement(makeResult(1, currentCard));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * currentCard is set for every seat so the next takeDraw files it; re-sorting keeps equal
	 * cards adjacent for collectMatches.
	 */
	public final void removeFromHand(int i, Card card) {
		currentCard = card;
		if (i == super.seat) {
			mustDiscard = false;
			hand.removeElement(card);
			AbstractPlayer.sortCards(hand);
		}
	}

	public final CardList findPairs() {
		CardList cardlist = new CardList();
		int i = 0;
		for (int j = 0; j < hand.size(); j++) {
			Card card = (Card) hand.elementAt(j);
			if (card.matches(currentCard)) {
				cardlist.addElement(card);
				if (++i >= 2)
					break;
			}
		}

		return cardlist;
	}

	public final CardList findMatchesFor(int i) {
		Card card = (Card) ((Hashtable) results.elementAt(i))
		    .get("card");
		CardList cardlist = new CardList();
		for (int j = 0; j < hand.size(); j++) {
			Card card1 = (Card) hand.elementAt(j);
			if (card1.matches(card))
				cardlist.addElement(card1);
		}

		return cardlist;
	}

	public final void addKong(int i, Card card, CardList cardlist) {
		Vector vector = cardlist.copy();
		if (i == super.seat) {
			onKong(card, cardlist);
		}
		vector.insertElementAt(card, 1);
		groups[i - 1].addElement(vector);
		// Clearing currentCard stops the next takeDraw from filing the claimed card into discards.
		currentCard = null;
	}

	/**
	 * Works on a copy of hand; a null card tests the hand alone, otherwise the card is inserted in
	 * sorted order first.
	 */
	public final boolean canWin(Card card) {
		currentCard = card;
		CardList cardlist = hand.copy();
		if (card != null) {
			AbstractPlayer.insertSorted(cardlist, card);
			return isWinningHand(cardlist);
		}
		AbstractPlayer.sortCards(cardlist);
		return isWinningHand(cardlist);
	}

}
