/**
 * One of 136 tiles: four copies of 34 kinds. Kinds 0-26 are ranks 1-9 of suits 1-3; kinds 27-33
 * are the honours (winds, then dragons), one suit each from 4 to 10, rank 1.
 */
public class Card {
	public int id;
	public int value;
	public int suit;
	public int rank;
	public boolean selected;
	public boolean faceUp;
	public boolean concealed;

	public Card(int i) {
		id = value = i;
		int k = (i - 1) / 4;
		if (k < 27) {
			suit = k / 9 + 1;
			rank = k % 9 + 1;
		} else {
			suit = k - 23;
			rank = 1;
		}
	}

	/**
	 * The deck holds the 34 kinds only, so no tile is a bonus tile.
	 */
	public boolean isBonus() {
		return (value - 1) / 4 >= 34;
	}

	public boolean matches(Object o) {
		return o instanceof Card && (((Card) o).value - 1) / 4 == (value - 1) / 4;
	}
}
