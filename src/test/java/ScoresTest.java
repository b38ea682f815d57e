/*
 * Drives the running game with Phone key presses and screen waits, then asserts on the static
 * state in Config and GameMidlet: score totals, item counts, payment results and seat levels. Each
 * test reaches the table through newGame, which goes through screens 182, 90 and 91 and then calls
 * deal. drawnRound and endGame take a round on to its scoring and end screens. Config fields are
 * static and the MIDlet keeps running from test to test, so mainMenu resets the board, payment
 * flags, items and draw state before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Scores, shop, items, continue and saved game, played through the screen state machine of the
 * running MIDlet. Every test starts a free game from the main menu.
 */
public class ScoresTest {
	private static final int LEFT_SOFT = Phone.LEFT_SOFT, RIGHT_SOFT = Phone.RIGHT_SOFT, SELECT = Phone.SELECT;
	/**
	 * STAR and ZERO are the character codes of '*' and '0', which the game reads as raw key codes.
	 */
	private static final int DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, STAR = 42, ZERO = 48;
	/**
	 * Set by each mainMenu so the helpers and tests share the Config of the running game.
	 */
	private static Config c;

	@Before
	public void mainMenu() throws Exception {
		c = Phone.start();
		// A test that failed mid-round leaves another screen up, and waitScreen(70) below would
		// time out without this jump.
		if (c.screen != 70)
			c.setScreen(44, 70); // as "quit this round" does
		Phone.waitScreen(70);
		c.clearBoard();
		// Both payment checkers answer unpaid until a test sets paid, so every payment test starts
		// from the refusing case.
		c.checkerB.paid = false;
		c.checkerC.paid = false;
		// Items, their use flags, the tile lock and the draw state are static and would otherwise
		// carry over into the prop, shop and continue checks.
		Arrays.fill(Config.itemCounts, 0);
		Arrays.fill(Config.useFlags, false);
		Config.tileLocked = false;
		Config.drawState = 0;
	}

	/** Main menu to a free game against the first three rivals, up to seat 1's first turn. */
	private static void newGame() throws Exception {
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(182);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(90);
		// On screen 90 these three presses pass through screens 93 and 123 to reach the rival
		// choice 91, as chooseMode in ScreensTest shows.
		Phone.press(LEFT_SOFT, RIGHT_SOFT, LEFT_SOFT);
		Phone.waitScreen(91);
		// Each LEFT_SOFT picks the rival under the cursor and each RIGHT moves to the next one;
		// after three picks the final LEFT_SOFT starts the game, whose deal begins on screen 44.
		Phone.press(LEFT_SOFT, RIGHT, LEFT_SOFT, RIGHT, LEFT_SOFT, LEFT_SOFT);
		deal();
	}

	/** From a deal (screen 44) without a prop to seat 1 on turn. */
	private static void deal() throws Exception {
		Phone.waitScreen(54);
		// RIGHT_SOFT on 54 skips the prop choice; shopSellsAPropThatShapesTheNextDeal uses
		// LEFT_SOFT here instead.
		Phone.press(RIGHT_SOFT);
		Phone.seatOneTurn();
	}

	/** Ends the round drawn while seat 1 is on turn, and scores it: result 2 -> 666 -> 56. */
	private static void drawnRound() throws Exception {
		Phone.seatOneTurn();
		// The arguments 0, false and an empty CardList end the round with no winner, so no total
		// changes before scoring; the won-round test passes 1 and true.
		GameMidlet.instance.saveAndAdvance(0, false, new CardList());
		Phone.waitScreen(2);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(666);
		// After a drawn round, RIGHT_SOFT on 666 goes straight to 56; the won-round test instead
		// turns a page with LEFT_SOFT first.
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(56);
	}

	/**
	 * Adds up all slots, so a test can check that exactly one item, or none, was added whatever
	 * slot it went to.
	 */
	private static int total(int[] counts) {
		int n = 0;
		for (int k = 0; k < counts.length; k++)
			n += counts[k];
		return n;
	}

	@Test
	public void wonRoundIsAddedToTheTotalsAndTheNextDealStarts() throws Exception {
		newGame();
		int[] before = Config.playerScores.clone();
		GameMidlet.currentPlayer = 1;
		// The round points add up to zero, and want below is each total plus 1000 times its
		// points: +6000 for index 0 and -2000 for each of the others.
		GameMidlet.roundScore = new int[] { 6, -2, -2, -2 };
		GameMidlet.instance.saveAndAdvance(1, true, new CardList());
		Phone.waitScreen(2);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(666);
		// The check passes while seat 1 holds its 300000 start; the left soft key then scores.
		Phone.press(LEFT_SOFT);
		// The first LEFT_SOFT only sets pageMode to 1, and the next press reaches 56.
		Phone.waitFor(() -> Config.pageMode == 1);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(56);
		int[] want = { before[0] + 6000, before[1] - 2000, before[2] - 2000, before[3] - 2000 };
		assertArrayEquals(want, Config.playerScores);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(85);
		Phone.press(RIGHT_SOFT);
		deal();
		// The totals are checked again after the next deal, which shows the round was added only
		// once.
		assertArrayEquals(want, Config.playerScores);
	}

	@Test
	public void rivalAtZeroOrLowestIsReplacedAndSeat1AtZeroEndsTheGame() throws Exception {
		newGame();
		drawnRound();
		int index = Config.levelIndex;
		// With timeUp set, the rival at index 2 has a total of zero, so it gets the next level
		// from levelTable as seatLevelB and a fresh 300000.
		Config.timeUp = true;
		Config.playerScores[2] = 0;
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(85);
		assertEquals(index + 1, Config.levelIndex);
		assertEquals(Config.levelTable[index + 1], Config.seatLevelB);
		assertEquals(300000, Config.playerScores[2]);
		assertFalse(Config.gameEnded);

		// every seat above zero, in descending seat order: the lowest, seat 4, is replaced
		Phone.press(RIGHT_SOFT);
		deal();
		drawnRound();
		index = Config.levelIndex;
		Config.timeUp = true;
		// All four totals are positive and descending, so index 3 is the lowest: it gets
		// levelTable[index + 1] as seatLevelC and 300000, and indices 0 to 2 keep their totals.
		System.arraycopy(new int[] { 400000, 300000, 200000, 100000 }, 0, Config.playerScores, 0, 4);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(85);
		assertEquals(index + 1, Config.levelIndex);
		assertEquals(Config.levelTable[index + 1], Config.seatLevelC);
		assertArrayEquals(new int[] { 400000, 300000, 200000, 300000 }, Config.playerScores);

		Phone.press(RIGHT_SOFT);
		deal();
		drawnRound();
		Config.timeUp = true;
		// Seat 1 is index 0; at zero the game ends on 57 and no rival is replaced, and RIGHT_SOFT
		// there returns to menu 70.
		Config.playerScores[0] = 0;
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(57);
		assertTrue(Config.gameEnded);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(70);
	}

	/** Seat 1 at zero: screen 57 offers to pay to continue. */
	private static void endGame() throws Exception {
		drawnRound();
		Config.timeUp = true;
		Config.playerScores[0] = 0;
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(57);
	}

	@Test
	public void continuingNeedsAPayment() throws Exception {
		newGame();
		endGame();
		// Snapshots taken so the unpaid press can be shown to change nothing.
		int[] scores = Config.playerScores.clone();
		int items = total(Config.itemCounts);
		Phone.press(LEFT_SOFT); // the stand-in answers unpaid
		assertEquals(0, Config.drawState);
		assertArrayEquals(scores, Config.playerScores);
		assertEquals(items, total(Config.itemCounts));
		assertTrue(Config.gameEnded);
		assertEquals(57, c.screen);

		// Once checkerC answers paid, the same key resets all four totals to 300000, adds one
		// item, sets drawState to 1 and clears gameEnded.
		c.checkerC.paid = true;
		Phone.press(LEFT_SOFT);
		assertEquals(1, Config.drawState);
		assertArrayEquals(new int[] { 300000, 300000, 300000, 300000 }, Config.playerScores);
		assertEquals(items + 1, total(Config.itemCounts));
		assertFalse(Config.gameEnded);
		Phone.press(LEFT_SOFT); // the game goes on with a new deal
		try {
			Phone.waitScreen(54);
		} catch (AssertionError e) {
			throw new AssertionError("no deal after paying: screen " + c.screen + ", menuActive " + c.menuActive);
		}
		deal();
	}

	@Test
	public void lotteryPaysOnlyWhenPaidAndGoesBackToTheShop() throws Exception {
		newGame();
		// Pins the shop cursor to its first entry, which the next LEFT_SOFT opens as 62, whatever
		// an earlier test left selected.
		Config.shopMenuIndex = 0;
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(61);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(62);
		int score = Config.playerScores[0];
		Phone.press(LEFT_SOFT); // the stand-in answers unpaid
		assertEquals(score, Config.playerScores[0]);
		assertEquals(0, total(Config.itemCounts));
		assertEquals(0, Config.lotteryState);

		// checkerB guards the lottery; once it is paid, one press adds 10000 to seat 1, one item
		// and lotteryState 1.
		c.checkerB.paid = true;
		Phone.press(LEFT_SOFT);
		assertEquals(score + 10000, Config.playerScores[0]);
		assertEquals(1, total(Config.itemCounts));
		assertEquals(1, Config.lotteryState);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(61);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	/**
	 * Three fixed 14-value hands; the prop test sorts each of them and the dealt hand, and passes
	 * if the hand equals any one.
	 */
	private static final int[][] ONE_SUIT = { { 4, 8, 12, 1, 2, 11, 15, 20, 19, 24, 28, 32, 120, 100 },
			{ 37, 41, 45, 49, 53, 57, 61, 65, 69, 38, 70, 64, 133, 75 },
			{ 73, 74, 81, 85, 86, 93, 97, 98, 105, 76, 108, 88, 121, 12 } };

	@Test
	public void shopSellsAPropThatShapesTheNextDeal() throws Exception {
		newGame();
		int score = Config.playerScores[0];
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(61);
		// DOWN then LEFT_SOFT opens the second shop entry, where buying item 0 costs 5000 from
		// seat 1's total.
		Phone.press(DOWN, LEFT_SOFT);
		Phone.waitScreen(63);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(64);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(178);
		assertEquals(1, Config.itemCounts[0]);
		assertEquals(score - 5000, Config.playerScores[0]);

		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(63);
		// A total of 4000 is below the 5000 price, so the second buy ends on 183 with the item
		// count and total unchanged.
		Config.playerScores[0] = 4000;
		Phone.press(LEFT_SOFT, LEFT_SOFT);
		Phone.waitScreen(183);
		assertEquals(1, Config.itemCounts[0]);
		assertEquals(4000, Config.playerScores[0]);
		Phone.press(RIGHT_SOFT, RIGHT_SOFT);
		Phone.waitScreen(1);

		drawnRound();
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(85);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(54);
		// LEFT_SOFT on 54 opens the prop list 55 instead of skipping it, and choosing the held
		// item 0 uses it up.
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(55);
		Phone.press(LEFT_SOFT); // item 0, held
		assertEquals(0, Config.itemCounts[0]);
		// The pause gives the deal time to move on; it must still wait on 44 at step 4 until ZERO
		// is pressed.
		Thread.sleep(300);
		assertEquals("the deal waits for a key", 44, c.screen);
		assertEquals(4, c.screenStep);
		Phone.press(ZERO);
		Phone.waitScreen(1);
		int[] hand = new int[GameMidlet.board.hand.size()];
		for (int k = 0; k < hand.length; k++)
			hand[k] = ((Card) GameMidlet.board.hand.elementAt(k)).value;
		// Sorting makes the comparison ignore the order of the tiles.
		Arrays.sort(hand);
		boolean preset = false;
		for (int p = 0; p < ONE_SUIT.length; p++) {
			int[] set = ONE_SUIT[p].clone();
			Arrays.sort(set);
			preset |= Arrays.equals(set, hand);
		}
		assertTrue("not a one-suit preset: " + Arrays.toString(hand), preset);
	}

	@Test
	public void peekUsesUpTheItem() throws Exception {
		newGame();
		// Item 5 is given directly; in list 51 the entry under cursor 1 is the one that uses it,
		// through screens 52 and 53.
		Config.itemCounts[5] = 1;
		Phone.press(STAR);
		Phone.waitScreen(51);
		Phone.press(DOWN);
		assertEquals(1, Config.itemCursor);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(52);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(53);
		assertEquals(0, Config.itemCounts[5]);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(51);
		Phone.press(RIGHT_SOFT);
		Phone.waitScreen(1);
	}

	@Test
	public void savedGameIsContinuedFromTheMenu() throws Exception {
		newGame();
		drawnRound();
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(85);
		int[] saved = { 123000, 200000, 250000, 310000 };
		// Written while 85 is up, so the LEFT_SOFT save (saveState 1) stores these totals, and
		// loadMenu reads seat 1's total into buttonTable[0][0].
		System.arraycopy(saved, 0, Config.playerScores, 0, 4);
		Phone.press(LEFT_SOFT);
		assertEquals(1, c.saveState);
		c.loadMenu();
		assertNotEquals(-1, c.buttonTable[0][0]);

		// A restart: other totals, then the menu reads the store.
		Arrays.fill(Config.playerScores, 300000);
		c.setScreen(44, 70);
		Phone.press(LEFT_SOFT);
		Phone.waitScreen(182);
		assertEquals(123000, c.buttonTable[0][0]);
		Phone.press(LEFT_SOFT);
		assertTrue(c.confirmPending);
		Phone.press(RIGHT_SOFT);
		deal();
		assertArrayEquals(saved, Config.playerScores);
	}
}
