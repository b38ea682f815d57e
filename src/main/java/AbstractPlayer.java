import java.util.Hashtable;
import java.util.Vector;

/**
 * One seat's hand. Exposed sets leave the hand; exposedCards keeps one tile per exposed pung.
 */
public abstract class AbstractPlayer {
	/**
	 * Points: plain win, self-draw, one numbered suit, three dragon pungs, four wind pungs, seven
	 * pairs.
	 */
	private static final int[] POINTS = { 1, 1, 2, 2, 3, 2 };

	public int seat;
	public CardList hand = new CardList();
	public Card currentCard;
	public CardList exposedCards = new CardList();
	public CardList selection = new CardList();
	public boolean skipWin;
	public boolean actionFlag;
	public boolean mustDiscard;
	public boolean hasPung;
	public Card drawnCard;
	public int[] actionCounts = new int[4];
	private Vector sets = new Vector();

	public static void sortCards(CardList l) {
		CardList t = l.copy();
		l.removeAllElements();
		for (int i = 0; i < t.size(); i++)
			insertSorted(l, (Card) t.elementAt(i));
	}

	public static void insertSorted(CardList l, Card c) {
		int i = 0;
		while (i < l.size() && ((Card) l.elementAt(i)).value <= c.value)
			i++;
		l.insertElementAt(c, i);
	}

	/**
	 * Concealed tiles only: sets (pungs, or runs of a numbered suit) and one pair, or seven pairs.
	 */
	public static boolean isWinningHand(CardList cl) {
		CardList t = cl.copy();
		sortCards(t);
		int n = t.size();
		if (n % 3 != 2)
			return false;
		if (n == 14 && isSevenPairs(t))
			return true;
		for (int i = 0; i + 1 < n; i++)
			if (((Card) t.elementAt(i)).matches(t.elementAt(i + 1))) {
				CardList rest = t.copy();
				rest.removeElementAt(i);
				rest.removeElementAt(i);
				if (formsSets(rest))
					return true;
			}
		return false;
	}

	private static boolean formsSets(CardList t) {
		if (t.size() == 0)
			return true;
		CardList r = removeTriplet(t);
		if (r.size() == t.size() - 3 && formsSets(r))
			return true;
		r = removeRun(t);
		return r.size() == t.size() - 3 && formsSets(r);
	}

	private static boolean isSevenPairs(CardList t) {
		for (int i = 0; i < t.size(); i += 2)
			if (!((Card) t.elementAt(i)).matches(t.elementAt(i + 1)))
				return false;
		return true;
	}

	/**
	 * A copy of the sorted list less the pung its first tile starts, or an unchanged copy.
	 */
	protected static CardList removeTriplet(CardList l) {
		CardList t = l.copy();
		if (t.size() >= 3 && ((Card) t.elementAt(0)).matches(t.elementAt(2))) {
			t.removeElementAt(0);
			t.removeElementAt(0);
			t.removeElementAt(0);
		}
		return t;
	}

	/**
	 * A copy of the list less the run its first tile starts, or an unchanged copy.
	 */
	protected static CardList removeRun(CardList l) {
		CardList t = l.copy();
		Card c = (Card) t.firstElement();
		Card b = find(t, c.suit, c.rank + 1);
		Card d = find(t, c.suit, c.rank + 2);
		if (b != null && d != null) {
			t.removeElement(c);
			t.removeElement(b);
			t.removeElement(d);
		}
		return t;
	}

	private static Card find(CardList l, int suit, int rank) {
		for (int i = 0; i < l.size(); i++) {
			Card c = (Card) l.elementAt(i);
			if (c.suit == suit && c.rank == rank)
				return c;
		}
		return null;
	}

	public final Card findCard(int suit, int rank) {
		return find(hand, suit, rank);
	}

	/**
	 * Class suit - 1: 0-2 the numbered suits, 3-9 the seven honours.
	 */
	public static CardList[] groupCards(CardList l) {
		CardList[] g = new CardList[10];
		for (int i = 0; i < 10; i++)
			g[i] = new CardList();
		for (int i = 0; i < l.size(); i++) {
			Card c = (Card) l.elementAt(i);
			g[c.suit - 1].addElement(c);
		}
		return g;
	}

	/**
	 * The runs the card completes with hand tiles, as its lowest, middle and highest tile: {card,
	 * lower hand tile, higher hand tile}, or null.
	 */
	public final Card[][] collectMatches(Card card) {
		Card[][] runs = new Card[3][];
		for (int o = 0; o < 3; o++) {
			int low = card.rank - o;
			Card a = findCard(card.suit, o == 0 ? low + 1 : low);
			Card b = findCard(card.suit, o == 2 ? low + 1 : low + 2);
			if (a != null && b != null)
				runs[o] = new Card[] { card, a, b };
		}
		return runs;
	}

	public static CardList withCard(CardList l, Card c) {
		CardList t = l.copy();
		sortCards(t);
		insertSorted(t, c);
		return t;
	}

	public final boolean canDeclare(Card c) {
		for (int i = 0; i < exposedCards.size(); i++)
			if (((Card) exposedCards.elementAt(i)).matches(c))
				return true;
		return false;
	}

	/**
	 * Element 0 is a Hashtable holding "score"; then the concealed tiles, sorted, and the exposed
	 * sets.
	 */
	public final CardList buildResult(boolean selfDraw, boolean byDiscard) {
		CardList tiles = hand.copy();
		if (byDiscard && currentCard != null && !tiles.contains(currentCard))
			tiles.addElement(currentCard);
		sortCards(tiles);
		boolean sevenPairs = tiles.size() == 14 && isSevenPairs(tiles);
		for (int i = 0; i < sets.size(); i++) {
			CardList s = (CardList) sets.elementAt(i);
			for (int j = 0; j < s.size(); j++)
				tiles.addElement(s.elementAt(j));
		}
		int[] count = new int[34];
		int suits = 0;
		for (int i = 0; i < tiles.size(); i++) {
			Card c = (Card) tiles.elementAt(i);
			count[(c.value - 1) / 4]++;
			suits |= 1 << c.suit;
		}
		int score = POINTS[0];
		if (selfDraw)
			score += POINTS[1];
		if (suits == 2 || suits == 4 || suits == 8)
			score += POINTS[2];
		if (allPungs(count, 31, 33))
			score += POINTS[3];
		if (allPungs(count, 27, 30))
			score += POINTS[4];
		if (sevenPairs)
			score += POINTS[5];
		Hashtable info = new Hashtable();
		info.put("score", new Integer(score));
		tiles.insertElementAt(info, 0);
		return tiles;
	}

	private static boolean allPungs(int[] count, int from, int to) {
		for (int k = from; k <= to; k++)
			if (count[k] < 3)
				return false;
		return true;
	}

	public final void addToHand(Card card) {
		hand.addElement(card);
		drawnCard = card;
		mustDiscard = true;
	}

	public final void removeCard(Card card) {
		hand.removeElement(card);
	}

	private void expose(Card card, CardList cl, int n) {
		CardList set = new CardList();
		if (card != null)
			set.addElement(card);
		for (int i = 0; i < n && i < cl.size(); i++) {
			hand.removeElement(cl.elementAt(i));
			set.addElement(cl.elementAt(i));
		}
		sortCards(set);
		sets.addElement(set);
	}

	protected void onPung(Card card, CardList cl) {
		expose(card, cl, 2);
		exposedCards.addElement(card);
		hasPung = true;
		mustDiscard = true;
	}

	protected void onKong(Card card, CardList cl) {
		expose(card, cl, 3);
	}

	protected void onChow(Card card, CardList cl) {
		expose(card, cl, 2);
		mustDiscard = true;
	}

	protected void onConcealedKong(CardList cl) {
		expose(null, cl, 4);
	}
}
