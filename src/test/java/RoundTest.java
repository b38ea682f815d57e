import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rounds played in the running MIDlet, in order: a whole round by keys, then seat 1's claims. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    static final int K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56;
    static Config config;

    /** From the main menu to a free game against three picked rivals, up to the table. */
    static void newFreeGame() throws Exception {
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT, Phone.RIGHT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        Phone.waitScreen(54);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1);
    }

    /**
     * Seat 1's turn in the next deal: after the result of the last round (screen 2), which the
     * wait settles and deals again, or in a new game from the main menu.
     */
    static void nextDeal() throws Exception {
        if (config.screen == 70) {
            newFreeGame();
        }
        Phone.seatOneTurn();
    }

    static Object field(String name) throws Exception {
        Field f = GameLoop.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameMidlet.game);
    }

    /** Gives seat 1 these 13 tiles (by value) and returns them. */
    static CardList hand(int[] values) {
        CardList tiles = new CardList();
        GameMidlet.board.hand.removeAllElements();
        GameMidlet.game.players[0].hand.removeAllElements();
        for (int k = 0; k < values.length; k++) {
            Card c = new Card(values[k]);
            tiles.addElement(c);
            GameMidlet.board.hand.addElement(c);
            GameMidlet.game.players[0].hand.addElement(c);
        }
        config.selectedCard = null;
        return tiles;
    }

    /** Seat 2 discards a copy of the tile with this value, as its turn would; no rival holds that kind. */
    static Card discardFromSeatTwo(int value) {
        Card card = new Card(value);
        for (int seat = 1; seat < 4; seat++) {
            CardList h = GameMidlet.game.players[seat].hand;
            for (int k = 0; k < h.size(); k++) {
                if (card.matches(h.elementAt(k))) {
                    h.setElementAt(new Card(133), k);
                }
            }
        }
        GameLoop.turnSeat = 2;
        GameMidlet.game.postEvent(828, new Object[] {new Integer(2), card});
        return card;
    }

    static void waitOffer() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return config.selectMode == 1;
            }
        });
    }

    static String offers() {
        String s = "";
        for (int k = 0; k < 4; k++) {
            s += config.actionEnabled[k] ? "1" : "0";
        }
        return s;
    }

    @Test
    public void a_roundPlayedWithKeysEndsInResult() throws Exception {
        config = Phone.start();
        newFreeGame();
        long end = System.currentTimeMillis() + 240000;
        while (config.screen != 2 && System.currentTimeMillis() < end) {
            if (config.screen == 1 && (config.selectMode == 1
                    || (GameLoop.turnSeat == 1 && config.selectMode == 0 && config.selectedCard != null))) {
                Phone.press(Phone.SELECT);
            }
            Thread.sleep(20);
        }
        assertEquals(2, config.screen);
        assertTrue(GameMidlet.board.discards.size() > 0);
        int sum = 0;
        for (int k = 0; k < 4; k++) {
            sum += GameMidlet.roundScore[k];
        }
        assertEquals(0, sum);

        // the next deal opens with seat 2, left pressed all through it: no tile is chosen yet
        Phone.settleRound();
        GameMidlet.homeSeat = 2;
        Phone.press(Phone.RIGHT_SOFT);
        for (int k = 0; k < 40; k++) {
            config.keyPressed(Phone.LEFT);
        }
        Phone.seatOneTurn();
    }

    @Test
    public void b_seatOneIsOfferedClaimsAndEachWorks() throws Exception {
        config = Phone.start();
        nextDeal();

        // each claim leaves seat 1 on turn, so the next one starts there without rival turns
        // pung: two alike in hand
        hand(new int[] {1, 2, 41, 45, 97, 101, 105, 109, 110, 113, 117, 121, 125});
        Card pung = discardFromSeatTwo(3);
        waitOffer();
        assertEquals("0010", offers());
        int sets = GameTable.groups[0].size();
        Phone.press(K6);
        Phone.seatOneTurn();
        assertEquals(sets + 1, GameTable.groups[0].size());
        assertTrue(((CardList) GameTable.groups[0].lastElement()).contains(pung));
        assertEquals(11, GameMidlet.board.hand.size());
        assertEquals(11, GameMidlet.game.players[0].hand.size());

        // chow: the discard of seat 2 completes a run
        hand(new int[] {37, 41, 97, 101, 105, 109, 110, 113, 117, 121, 125, 129, 133});
        discardFromSeatTwo(45);
        waitOffer();
        assertEquals("0001", offers());
        Phone.press(K4);
        Phone.seatOneTurn();
        assertEquals(sets + 2, GameTable.groups[0].size());
        assertEquals(11, GameMidlet.board.hand.size());

        // kong: three alike; the replacement draw follows
        hand(new int[] {105, 106, 107, 125, 5, 9, 13, 17, 21, 25, 29, 33, 121});
        discardFromSeatTwo(108);
        waitOffer();
        assertEquals("0110", offers());
        Phone.press(K8);
        Phone.seatOneTurn();
        assertEquals(4, ((CardList) GameTable.groups[0].lastElement()).size());
        assertEquals(11, GameMidlet.board.hand.size());

        // pass: play goes on with seat 1's own draw
        hand(new int[] {1, 2, 41, 45, 97, 101, 105, 109, 110, 113, 117, 121, 125});
        discardFromSeatTwo(3);
        waitOffer();
        Phone.press(K5);
        Phone.seatOneTurn();
        assertEquals(14, GameMidlet.board.hand.size());

        // win on a discard
        hand(new int[] {1, 5, 9, 37, 41, 45, 73, 77, 81, 109, 110, 111, 113});
        discardFromSeatTwo(114);
        waitOffer();
        assertTrue(config.actionEnabled[0]);
        Phone.press(K2);
        Phone.waitScreen(2);
        assertTrue(GameMidlet.roundScore[0] > 0);
        assertEquals(-GameMidlet.roundScore[0], GameMidlet.roundScore[1]);
    }

    @Test
    public void c_claimsResolveWinPungKongChowCountingFromTheDiscarder() throws Exception {
        config = Phone.start();
        nextDeal();
        Method resolve = GameLoop.class.getDeclaredMethod("resolveAction");
        resolve.setAccessible(true);
        Field lastTile = GameLoop.class.getDeclaredField("lastTile");
        lastTile.setAccessible(true);
        int[] actions = GameMidlet.game.actions;
        CardList[] melds = (CardList[]) field("melds");

        // seat 3 discards: seat 1's pung beats seat 2's chow and seat 4's kong
        CardList tiles = hand(new int[] {1, 2, 41, 45, 97, 101, 105, 109, 110, 113, 117, 121, 125});
        Card discard = new Card(3);
        lastTile.set(GameMidlet.game, discard);
        GameLoop.turnSeat = 3;
        actions[0] = 2;
        actions[1] = 3;
        actions[3] = 1;
        melds[0] = new CardList();
        melds[0].addElement(tiles.elementAt(0));
        melds[0].addElement(tiles.elementAt(1));
        int kongs = GameTable.groups[3].size();
        int chows = GameTable.groups[1].size();
        resolve.invoke(GameMidlet.game);
        assertTrue(((CardList) GameTable.groups[0].lastElement()).contains(discard));
        assertEquals(kongs, GameTable.groups[3].size());
        assertEquals(chows, GameTable.groups[1].size());
        assertEquals(0, actions[0] + actions[1] + actions[3]);

        // seat 2 discards: of two wins, seat 4 comes before seat 3 (1, 4, 3 from the discarder)
        Phone.seatOneTurn();
        lastTile.set(GameMidlet.game, new Card(136));
        GameLoop.turnSeat = 2;
        actions[2] = 6;
        actions[3] = 6;
        resolve.invoke(GameMidlet.game);
        assertEquals(4, GameMidlet.currentPlayer);
        Phone.waitScreen(2);
    }

    @Test
    public void d_computeDeltasSelfDrawDiscardAndCaps() throws Exception {
        Phone.start();
        GameMidlet midlet = GameMidlet.instance;
        GameTable board = GameMidlet.board;
        GameMidlet.currentPlayer = 1;
        board.wonBySelfDraw = true;
        assertArrayEquals(new int[] {6, -2, -2, -2}, midlet.computeDeltas(2));
        Config.scoring = true;
        Config.doubleFirst = true;
        assertArrayEquals(new int[] {24, -8, -8, -8}, midlet.computeDeltas(3));
        Config.capSelfDraw = true;
        assertArrayEquals(new int[] {192, -64, -64, -64}, midlet.computeDeltas(3));

        board.wonBySelfDraw = false;
        board.wonByDiscard = true;
        GameLoop.turnSeat = 3;
        assertArrayEquals(new int[] {4, 0, -4, 0}, midlet.computeDeltas(2));
        Config.doubleFirst = false;
        Config.capDiscard = true;
        assertArrayEquals(new int[] {64, 0, -64, 0}, midlet.computeDeltas(2));
        assertTrue(Config.capped);

        board.wonByDiscard = false;
        assertArrayEquals(new int[4], midlet.computeDeltas(2));
    }
}
