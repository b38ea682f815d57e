/*
 * Acts as the MIDlet and the shared static hub between the human seat, the game loop and the table
 * view. Seat 1 is handled through board and seats 2 to 4 through game.players[seat - 1]. Claim
 * methods post numbered events to game.postEvent, while the apply methods update board and report
 * an action code to config.onAction. Four running scores live in record stores score0 to score3:
 * the constructor loads them with a default of 1000, declareWin fills roundScore through
 * computeDeltas, and saveAndAdvance adds roundScore to the totals and writes them back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet
{
    public static MenuScreen menu;
    public static GameMidlet instance;
    
    /**
     * Set by saveAndAdvance: true when the winner passed in was 0 or homeSeat, false otherwise.
     */
    public static boolean levelDone = false;

    public static SoundPlayer loader = null;
    
    /**
     * Score change of the last round for each seat. declareWin fills it and saveAndAdvance adds it
     * to the totals.
     */
    public static int[] roundScore = new int[4];
    /**
     * Seat (1 to 4) whose win computeDeltas scores and whose hand saveAndAdvance tidies;
     * declareWin sets it to 1 and HintSolver.winningHand sets it to that solver's seat.
     */
    public static int currentPlayer;
    
    public static Display display;
        
    public static GameLoop game;
    public static int seat;
    
    public static int moveCount;
    public static int homeSeat;
        
    /**
     * Running totals indexed by seat - 1, persisted as decimal strings; 1000 is used when a store
     * has no record yet.
     */
    private int[] scores = {1000, 1000, 1000, 1000};
    
    public static Config config;
    public static GameTable board;
    /**
     * Last answer of board.canWin, from offerDiscard for another seat's discard or from drawCard
     * for seat 1's own draw.
     */
    private boolean canWin;
    
    public static int startLevel = 1;
    
    public GameMidlet()
    {   
        instance = this;
        
        // display is static, so a later instance reuses the Display obtained by the first one.
        if(display == null)
        {
            display = Display.getDisplay(this);
        }
        
        // Each total sits in its own store; a store without a record is created holding "1000". A
        // stored value that is not a decimal integer makes parseInt throw out of the constructor.
        scores[0] = Integer.parseInt(loadString("score0","1000",false));
        scores[1] = Integer.parseInt(loadString("score1","1000",false));
        scores[2] = Integer.parseInt(loadString("score2","1000",false));
        scores[3] = Integer.parseInt(loadString("score3","1000",false));
        menu = new MenuScreen();
        display.setCurrent(menu);
    }
    
    /*** 被 JVM 调用 ***/
    protected void startApp()
    {                
                
    }
    
    /*** 被 JVM 调用 ***/
    protected void pauseApp()
    {    
    }
    
    /*** 被 JVM 调用 ***/
    protected void destroyApp(boolean flag)
    {        
        // The flag is ignored; the application always ends here.
        System.gc();
        notifyDestroyed();
    }

    static CardList[] getHands()
    {
        // Returns the game loop's own array reference, so element changes made through it are seen
        // by game.
        return game.hands;
    }
    
    public final void claimChow(Card[] cs)
    {
        // Only cs[1] and cs[2] are sent with seat 1 as event 822, so cs needs at least three
        // entries.
        CardList hands = new CardList();
        hands.addElement(cs[1]);
        hands.addElement(cs[2]);
        
        sendMessage(822, new Object[] { new Integer(1), hands });
    }
        
    private static void saveString(String file, String string, boolean isUTF)
    {
        // Keeps one record per store: record 1 is overwritten when any record exists, otherwise
        // the first record is added. With isUTF the bytes come from writeUTF, which prefixes a
        // two-byte length; otherwise getBytes uses the platform default encoding. Failures are
        // swallowed after a best-effort close.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(file,true);
            byte[] data;
            if(isUTF == false)
            {
                data = string.getBytes();
            }
            else
            {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bo);
                dataOut.writeUTF(string);
                data = bo.toByteArray();
            }                
            if(rs.getNumRecords() != 0)
            {
                rs.setRecord(1,data,0,data.length);
            }
            else
            {
                rs.addRecord(data,0,data.length);
            }
            rs.closeRecordStore();
        }
        catch(Exception err)
        {
            if(rs != null)
            {
                try { rs.closeRecordStore(); } catch(Exception closeErr){}
            }
        }
    }
    
    private static String loadString(String file, String defaultString, boolean isUTF)
    {
        // Opens the store, creating it if needed. When it is empty, the default is written back,
        // so the next load finds a record. Any exception returns the default.
        String str = defaultString;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(file,true);
            byte[] data;
            if(rs.getNumRecords() != 0)
            {
                data = rs.getRecord(1);
                str = new String(data); 
            }
            else
            {
                saveString(file,str,false);                
            }
            rs.closeRecordStore();
        }
        catch(Exception err){}
        return str;
    }
    
    /*** 应用指定的走法 ***/
    public final void applyPung(int seat, Card card, CardList remaining)
    {
        // The move is counted before the board changes. The action codes passed to onAction here
        // are 2 for pung, 1 for every kong variant and 3 for chow.
        countMove(seat);
        
        board.addPung(seat, card, remaining);
        
        config.onAction(seat, 2);
    }
    
    /**
     * Seat 1 counts on board and seats 2 to 4 on their player; any other value is ignored. The
     * slot is config.actionIndex.
     */
    private static void countMove(int who) {
        if (who == 1) {
            board.actionCounts[config.actionIndex]++;
        } else if ((who == 2) || (who == 3)
                || (who == 4)) {
            game.players[who - 1].actionCounts[config.actionIndex]++;
        }
    }
    
    /*** 开始一轮比赛 ***/
    public final void declareWin()
    {
        // Fixes the scored seat to 1 so computeDeltas reads board's win flags.
        currentPlayer = 1;
                
        // Only the first two flags can be set, so winType ends as -1 (no win), 0 (discard win) or 1
        // (self-draw; wins when both are set). Only winType 1 changes the mode: to 4, or to 8 with
        // the bonus.
        boolean[] winFlags = new boolean[5];
        winFlags[0] = board.wonByDiscard;
        winFlags[1] = board.wonBySelfDraw;
        winFlags[2] = false;
        winFlags[3] = false;
        winFlags[4] = false;

        // the last set flag decides the result
        int winType = -1;
        for(int k = 0; k < 5; k++)
        {
            if(winFlags[k])
            {
                winType = k;
            }
        }
                
        if(winType >= 1 && winType <= 4)
        {
            GameLoop.bonusCount = winType + 3;
        }
                                       
        if(winType == 1 && board.hasPung == true)
        {
            GameLoop.bonusCount = 8;
        }
        
        // The first element of the result list is a Hashtable whose "score" entry is the base
        // value handed to computeDeltas.
        CardList hand = board.buildResult(board.wonBySelfDraw, board.wonByDiscard);
        Hashtable info = (Hashtable)hand.elementAt(0);
        
        // A new array replaces roundScore; saveAndAdvance later adds it to the totals.
        roundScore = computeDeltas(((Integer)info.get("score")).intValue());
                        
        sendMessage(816, new Object[] { new Integer(1), hand });
    }
    
    public final void applyKong(int seat, Card card, CardList cl)
    {
        countMove(seat);
        board.addKong(seat,card,cl);        
        config.onAction(seat, 1);
    }
    
    public static void applyConcealedKong(int seat, CardList show)
    {
        // Seat 1 shows its kong through board. Other seats get a copy of the list with each card
        // flagged face up, appended to GameTable.revealed[seat - 1].
        if(seat == 1)
        {
            board.addConcealedKong(seat, show);
        }
        else
        {
            int who = seat - 1;
            CardList faceUp = show.copy();
            for(int k = 0; k < faceUp.size(); k++)
            {
                ((Card)faceUp.elementAt(k)).faceUp = true; 
            }            
            GameTable.revealed[who].addElement(faceUp);
        }        
        config.onAction(seat, 1);
        
        GameLoop.sleepMillis(300);
    }
    
    /*** 显示打牌 ***/ 
    public final void applyChow(int seat, Card card, CardList remaining)
    {
        countMove(seat);
        board.addChow(seat, card, remaining);        
        config.onAction(seat, 3);
    }
    
    public static int currentPlayerNumber()
    {
        // Maps the counter to a seat from 1 to 4, changing every four steps; for example, seat 9
        // gives 9 / 4 = 2, then 2 % 4 = 2, plus 1 = 3.
        return seat / 4 % 4 + 1;
    }
    
    public static void setBoardCards(CardList boardCards)
    {
        CardList board = boardCards.copy();        
        // Replaces board's hand with a copy of the given list, then redraws the table.
        GameMidlet.board.hand = board;
        GameMidlet.config.showTable(GameMidlet.board);
    }

    private static void sendMessage(int messageID, Object[] data)
    {
        // Every outgoing request goes through here; the shown callers use 816 win, 818 pung, 820
        // kong, 822 chow, 828 discard and 508 pass (with null data), and put seat 1 first in the
        // data.
        game.postEvent(messageID,data);
    }
    
    public final boolean offerDiscard(int seat, Card card, boolean prediction)
    {
        // seat is the discarding seat. Seat 1's own discards offer nothing. The checks run win,
        // pung, kong, then chow, and more than one can be offered at once. Whatever is offered,
        // the card is then taken from that seat's hand and shown, and the return tells whether any
        // choice was put up.
        boolean offered = false;
        
        if(seat != 1)
        {
            canWin = board.canWin(card);
            
            if(canWin == true)
            {
                // The win is not offered when an earlier-acting seat's action slot already holds
                // 6, the code HintSolver.classifyMove returns for a win. For example, with
                // turnSeat 4 and actions[2] == 6 the offer is skipped.
                if(GameLoop.turnSeat != 3
                   || GameMidlet.game.actions[1] != 6)
                {
                    if(GameLoop.turnSeat != 4
                            || (GameMidlet.game.actions[1] != 6
                                && GameMidlet.game.actions[2] != 6))
                    {
                        // Marks a discard win, so declareWin gets winType 0.
                        board.wonByDiscard = true;
                        board.wonBySelfDraw = false;
    
                        config.setPhase(0);
                        
                        offered = true;
                    }
                }
            }
            
            if(board.canPung(card))
            {            
                config.setPhase(2);
    
                offered = true;
            }
            
            if(board.canKong(card))
            {
                // The card id is stored before the kong choices are shown.
                config.selectedId = card.id;
                config.showActions(board.kongCards());
    
                offered = true;
            }
            
            if(prediction == false
                    && GameTable.getTeamOrder(seat) == 1)
            {
                Card[][] groups = board.collectMatches(card);
                
                if(groups[0] != null
                   || groups[1] != null
                   || groups[2] != null)
                {
                    config.showMatches(groups);
                    offered = true;
                }
            }
            
        }
       
        board.removeFromHand(seat, card);
        config.showCard(seat, card);
        return offered;
    }
    
    public static void setPhase(int phase)
    {
        config.setPhase(phase);
    }

    public final void claimKong(int seat)
    {
        // Sets bonusCount to 8 before the request. The request carries the "type" entry of
        // board.results for this seat and the matches for seat - 1.
        GameLoop.bonusCount = 8;
        sendMessage(820, new Object[]
                    { 
                        new Integer(1),
                        new Integer(((Integer)((Hashtable)board.results.elementAt(seat - 1)).get("type")).intValue()),
                        board.findMatchesFor(seat - 1)
                    });
    }
        
    public final void quit()
    {
        System.gc();
        notifyDestroyed();
    }
    
    public static void applyAddedKong(int seat, CardList cl)
    {
        board.addToKong(seat,cl);        
        config.onAction(seat, 1);
                
        GameLoop.sleepMillis(300);
    }
    
    public final void discardTile(Card card)
    {
        sendMessage(828, new Object[] { new Integer(1), card });
    }
    
    public final void drawCard(int seat, Card card)
    {
        board.takeDraw(seat,card);
        
        // Bonus cards are placed but neither shown as a draw nor tested for a win.
        if(card.isBonus() == false)
        {
            config.showDraw(seat);
        }
        
        if(seat == 1 && card.isBonus() == false)
        {
            // null asks whether the hand as it now stands is complete, which is the self-draw
            // test; only seat 1 runs it here.
            canWin = board.canWin(null);
                    
            if(canWin == true)
            {
                board.wonBySelfDraw = true;
                config.setPhase(0);                
            }
        }
    }
    
    public final void passClaim()
    {
        // Passing is ignored while config is locked.
        if(config.locked == false)
        {
            sendMessage(508, null);
        }
    }
    
    public final void refresh()
    {
        // Re-offers the kong choices when any are held, then redraws.
        if(board.hasKongs())
        {
           config.showActions(board.kongCards());
        }
    
        config.redraw();
    }
    
    public final void claimPung()
    {
        sendMessage(818,new Object[] { new Integer(1), board.findPairs() });
    }
    
    public final void saveAndAdvance(int winner, boolean selfDraw, CardList winningHand)
    {
        // 将摸到的牌排到手牌的最后一张
        if(currentPlayer != 1
           && (currentPlayer == 2 || currentPlayer == 3 || currentPlayer == 4))
        {
            int n = 
                game.players[currentPlayer - 1].hand.size() % 3;
            
            if(n == 2)
            {
                Card drawn = game.players[currentPlayer - 1].drawnCard;
                game.players[currentPlayer - 1].hand.removeElement(drawn);
                game.players[currentPlayer - 1].hand.addElement(drawn);
            }
        }
        
        /*** 结账 ***/
        
        // 计分
        for(int k = 0; k < 4; k ++)
        {
            scores[k] += roundScore[k];
        }
        
        // 保存积分
        saveString("score0","" + scores[0],false);
        saveString("score1","" + scores[1],false);
        saveString("score2","" + scores[2],false);
        saveString("score3","" + scores[3],false);
                    
        config.showResult(winner,selfDraw,winningHand);
        
        // A round counts as passed when winner is 0 or the home seat. moveCount counts consecutive
        // passes, and any other result resets it to 0.
        if(winner == 0 ||
           winner == homeSeat)
        {
            levelDone = true;
            moveCount ++;
        }
        else
        {
            levelDone = false;
            moveCount = 0;
        }
    }
    
    /*** 计算每个座位的得分变化 ***/
    public final int[] computeDeltas(int show)
    {
        // Uses nextSeat order 1, 4, 3, 2. With no win flag set, all four deltas stay 0. A
        // self-draw takes r from each of the three others, so the winner gets 3r. A discard win
        // gives show to the winner and takes it only from the seat equal to GameLoop.turnSeat.
        int s1 = nextSeat(currentPlayer);
        int s2 = nextSeat(s1);
        int s3 = nextSeat(s2);
    
        int[] answer = new int[4];
        if((currentPlayer == 1 && board.wonBySelfDraw == true)
           || (currentPlayer != 1 && game.players[currentPlayer - 1].wonBySelfDraw == true))
        {
            int r;
            if (Config.capSelfDraw == true)
            {
                // The fixed 64 skips the cap of 8 used in the scoring branch, so the winner gets
                // 192.
                r = 64;
            }
            else if (Config.scoring == true)
            {
                // Self-draw doubles once before the optional factors, so any base of 5 or more
                // hits the cap; for example, base 3 with doubleFirst gives 3 * 2 * 2 = 12, capped
                // to 8, so the winner gets +24 and each other seat -8.
                r = show * 2;
                
                if(Config.doubleFirst == true)
                {
                    r *= 2;
                }
                if(Config.multiplied == true)
                {
                    r *= (Config.multiplier) * 2;
                }
                if(Config.doubleSecond == true)
                {
                    r *= 2;
                }
                if(r > 8)
                {
                    r = 8;
                }
            }
            else
            {                
                r = show;
            }
                        
            answer[currentPlayer - 1] = r * 3;
            answer[s1-1] = -r;
            answer[s2-1] = -r;
            answer[s3-1] = -r;            
        }
        else if((currentPlayer == 1 && board.wonByDiscard == true)
                || (currentPlayer != 1 && game.players[currentPlayer - 1].wonByDiscard == true) )
        {
            if (Config.capDiscard == true)
            {
                // Only the discard cap records Config.capped.
                Config.capped = true;
                show = 64;
            }
            else if (Config.scoring == true)
            {
                if(Config.doubleFirst == true)
                {
                    show *= 2;
                }
                if(Config.multiplied == true)
                {
                    show *= (Config.multiplier) * 2;
                }
                if(Config.doubleSecond == true)
                {
                    show *= 2;
                }
                if(show > 8)
                {
                    show = 8;
                }
            }
            // For example, base 3 with only doubleFirst gives 6, which is under the cap, so the
            // winner gets +6 and the turnSeat seat -6.
            answer[currentPlayer - 1] = show;
            answer[s1-1] = (s1 == GameLoop.turnSeat) ? -show : 0;
            answer[s2-1] = (s2 == GameLoop.turnSeat) ? -show : 0;
            answer[s3-1] = (s3 == GameLoop.turnSeat) ? -show : 0;
        }
        return answer;
    }
    
    /*** 取下一个座位号 ***/
    private static int nextSeat(int seat)
    {
        // Steps 1 to 4, otherwise down by one, so from seat 2 the three others come as 1, 4, 3.
        if(seat == 1)
        {
            return 4;
        }
        else
        {
            return seat - 1;
        }
    }
}
