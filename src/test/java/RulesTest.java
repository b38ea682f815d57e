/*
 * Tests GameTable's hand rules and HintSolver's choices on hands built from lists of tile kinds,
 * without starting the MIDlet. tiles turns each kind into a Card value, kind times 4 plus a copy
 * number, so a test only names kinds. computerSeat puts a plain Vector in place of the game loop's
 * event queue, so it can read the last event a computer seat posts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Kinds: 0-8 ranks 1-9 of suit 1, 9-17 of suit 2, 18-26 of suit 3, 27-30 winds, 31-33 dragons.
 */
public class RulesTest {
	/**
	 * Runs 1-3 of suit 1, 4-6 of suit 2, 7-9 of suit 3 and three of wind kind 27, plus a lone kind
	 * 4, so the hand waits on kind 4.
	 */
	private static final int[] PLAIN = { 0, 1, 2, 12, 13, 14, 24, 25, 26, 27, 27, 27, 4 };

	private static Card tile(int kind, int copy) {
		return new Card(kind * 4 + copy);
	}

	/**
	 * The n-th use of a kind takes its n-th copy.
	 */
	private static CardList tiles(int[] kinds) {
		// Counts per kind start at 0 and are incremented before use, so copies run from 1: three
		// uses of kind 27 give the values 109, 110 and 111.
		int[] used = new int[34];
		CardList l = new CardList();
		for (int i = 0; i < kinds.length; i++)
			l.addElement(tile(kinds[i], ++used[kinds[i]]));
		return l;
	}

	private static int score(CardList result) {
		return ((Integer) ((Hashtable) result.elementAt(0)).get("score")).intValue();
	}

	@Test
	public void winningHands() {
		GameTable board = new GameTable();
		board.hand = tiles(PLAIN);
		// Copy 4 of kind 4 is not in the hand, so it stands for a tile from outside.
		assertTrue(board.canWin(tile(4, 4)));
		assertFalse(board.canWin(tile(8, 4)));
		assertFalse(board.canWin(null));
		// Once drawn, the tile is in the hand, so canWin(null) checks the hand by itself.
		board.takeDraw(1, tile(4, 4));
		assertTrue(board.canWin(null));
		// Six pairs and a lone kind 33, which another 33 completes.
		board.hand = tiles(new int[] { 0, 0, 3, 3, 9, 9, 15, 15, 22, 22, 31, 31, 33 });
		assertTrue(board.canWin(tile(33, 4)));
		assertFalse(board.canWin(tile(30, 4)));
		// Three different winds can form no set, so the nine suit-1 ranks plus kind 9 still do not
		// win.
		board.hand = tiles(new int[] { 27, 28, 29, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		assertFalse(board.canWin(tile(9, 4)));
	}

	@Test
	public void claimsOnADiscard() {
		GameTable board = new GameTable();
		board.hand = tiles(new int[] { 0, 1, 3, 4, 4, 4, 9, 9, 18, 19, 27, 31, 32 });
		Card one = tile(9, 3), five = tile(4, 4), three = tile(2, 1);
		assertFalse(board.canPung(tile(33, 1)));
		assertTrue(board.canPung(one));
		assertFalse(board.canKong(one));
		assertTrue(board.canKong(five));
		assertSame(five, board.kongCards().elementAt(0));
		// Each run lists the claimed tile first, then two tiles from the hand. Index 0 is the run
		// where that tile is lowest (3-4-5), index 1 where it is in the middle (2-3-4), and index
		// 2 where it is highest (1-2-3).
		Card[][] runs = board.collectMatches(three);
		assertEquals(4, runs[0][1].rank);
		assertEquals(5, runs[0][2].rank);
		assertEquals(2, runs[1][1].rank);
		assertEquals(4, runs[1][2].rank);
		assertEquals(1, runs[2][1].rank);
		assertEquals(2, runs[2][2].rank);
		runs = board.collectMatches(tile(5, 1));
		assertNull(runs[0]);
		assertNull(runs[1]);
		assertEquals(4, runs[2][1].rank);
		runs = board.collectMatches(tile(27, 2));
		assertTrue(runs[0] == null && runs[1] == null && runs[2] == null);

		// Each add follows a new can-check on the same tile. The hand shrinks by two for the pung
		// (13 to 11), by three for the kong (to 8) and by two for the chow (to 6).
		board.canPung(one);
		board.addPung(1, one, board.findPairs());
		assertEquals(11, board.hand.size());
		assertNull(board.findCard(2, 1));
		board.canKong(five);
		board.addKong(1, five, board.findMatchesFor(0));
		assertEquals(8, board.hand.size());
		assertNull(board.findCard(1, 5));
		assertEquals(4, ((CardList) GameTable.groups[0].elementAt(1)).size());
		runs = board.collectMatches(three);
		CardList pair = new CardList();
		pair.addElement(runs[2][1]);
		pair.addElement(runs[2][2]);
		board.addChow(1, three, pair);
		assertEquals(6, board.hand.size());
		assertFalse(board.hand.contains(runs[2][1]) || board.hand.contains(runs[2][2]));

		// Drawing the fourth kind 9 matches the pung made above, so a kong entry of type 3 is
		// offered. addToKong then moves the drawn tile from the hand into that group.
		board.takeDraw(1, tile(9, 4));
		assertTrue(board.hasKongs());
		assertEquals(new Integer(3), ((Hashtable) board.results.elementAt(0)).get("type"));
		board.addToKong(1, board.findMatchesFor(0));
		assertEquals(6, board.hand.size());
		assertEquals(4, ((CardList) GameTable.groups[0].elementAt(0)).size());
		assertFalse(board.hasKongs());
	}

	@Test
	public void computerSeat() throws Exception {
		GameLoop game = new GameLoop(null, null);
		Field field = GameLoop.class.getDeclaredField("eventQueue");
		field.setAccessible(true);
		Vector queue = new Vector();
		field.set(game, queue);

		HintSolver ai = new HintSolver(game, 2, tiles(PLAIN));
		assertEquals(6, ai.classifyMove(tile(4, 4)));
		ai = new HintSolver(game, 2, tiles(new int[] { 0, 0, 1, 2, 12, 13, 14, 19, 20, 21, 27, 28, 29 }));
		assertEquals(0, ai.classifyMove(tile(30, 1)));
		assertEquals(2, ai.classifyMove(tile(0, 3)));
		assertEquals(2, ai.getBestMove().size());
		assertFalse(ai.improveMove(tile(27, 4)));
		ai = new HintSolver(game, 2, tiles(new int[] { 2, 3, 4, 4, 12, 13, 14, 19, 20, 21, 27, 28, 29 }));
		assertTrue(ai.improveMove(tile(4, 3)));
		assertEquals(2, ai.getBestMove().size());
		assertEquals(4, ((Card) ai.getBestMove().elementAt(1)).rank);

		// A lone north wind is of no use to this hand, so seat 2 discards it: event 828 carries
		// the seat and that same Card, and the hand is back to 13 tiles.
		ai = new HintSolver(game, 2, tiles(new int[] { 0, 1, 2, 12, 13, 14, 24, 25, 26, 27, 27, 4, 5 }));
		Card north = tile(30, 1);
		ai.takeDraw(north);
		ai.takeTurn();
		Object[] data = event(queue, 828);
		assertEquals(new Integer(2), data[0]);
		assertSame(north, data[1]);
		assertEquals(13, ai.hand.size());
		assertFalse(ai.hand.contains(north));

		ai = new HintSolver(game, 3, tiles(PLAIN));
		ai.takeDraw(tile(4, 4));
		ai.takeTurn();
		assertEquals(new Integer(3), event(queue, 816)[0]);

		ai = new HintSolver(game, 4, tiles(new int[] { 0, 1, 2, 12, 13, 14, 24, 25, 26, 27, 27, 27, 4 }));
		ai.takeDraw(tile(27, 4));
		ai.takeTurn();
		data = event(queue, 820);
		assertEquals(new Integer(2), data[1]);
		assertEquals(4, ((CardList) data[2]).size());
	}

	private static Object[] event(Vector queue, int code) {
		Hashtable e = (Hashtable) queue.lastElement();
		assertEquals(new Integer(code), e.get("code"));
		return (Object[]) e.get("data");
	}

	@Test
	public void scores() {
		GameTable board = new GameTable();
		board.hand = tiles(PLAIN);
		board.canWin(tile(4, 4));
		// The result holds 15 entries, and its first entry is the table that score reads.
		CardList result = board.buildResult(false, true);
		int plain = score(result);
		assertEquals(15, result.size());
		board.takeDraw(1, tile(4, 4));
		assertTrue(score(board.buildResult(true, false)) > plain);
		board.hand = tiles(new int[] { 0, 0, 3, 3, 9, 9, 15, 15, 22, 22, 31, 31, 33 });
		board.canWin(tile(33, 4));
		assertTrue(score(board.buildResult(false, true)) > plain);
		board.hand = tiles(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4 });
		board.canWin(tile(4, 4));
		assertTrue(score(board.buildResult(false, true)) > plain);
	}
}
