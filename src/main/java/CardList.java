import java.util.Vector;

public class CardList extends Vector {
	public CardList copy() {
		CardList l = new CardList();
		for (int i = 0; i < size(); i++)
			l.addElement(elementAt(i));
		return l;
	}

	/**
	 * Removes those very objects, not tiles of the same kind.
	 */
	public CardList exclude(CardList other) {
		for (int i = 0; i < other.size(); i++)
			removeElement(other.elementAt(i));
		return this;
	}
}
