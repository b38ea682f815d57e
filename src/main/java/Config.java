/*
 * Config turns key presses into one-step flags, tracks which numbered screen is showing, holds the
 * game-wide state in static fields (scores, rival levels, items, volumes), keeps one saved game in
 * a record store, and paints every screen from those fields. keyPressed runs on the event thread
 * and only queues codes; flushPending, called from the game side, moves one code at a time into
 * the key fields that the loop tests. GameMidlet pushes table events through showTable, showDraw,
 * showCard, setPhase, showActions, showMatches and showResult, and paint reads those fields
 * together with GameMidlet.board and GameMidlet.game.players. saveGame and loadMenu write and read
 * the same fixed sequence of ints, and loadMenu applies them through startGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. It holds the key flags and the screen numbers that GameLoop's state machine
 * reads, the view of the table that GameMidlet drives, and the paint of every screen. Key flags
 * are set by the game thread: keyPressed queues the key and flushPending, at the end of a state
 * machine step, clears the flags of the last key and sets those of the next, so a key acts on
 * exactly one step. The scroll flags stay set while the key is held.
 */
public final class Config extends Canvas {
    // ---- texts ----
    public static String helpText = "【操作】\n方向键左右移动光标，确定键（5）打出选中的牌。\n"
            + "有人打出你能要的牌时出现操作栏：2 胡，8 杠，6 碰，4 吃，5 过。\n"
            + "左软键：暂停菜单；右软键：商店；* 键：道具。\n"
            + "【规则】\n四组（刻子或顺子）加一对即可胡牌，七个对子也可胡牌。"
            + "自摸时三家各付，点炮时由放炮者付。清一色、大三元、大四喜、七对加番。\n"
            + "【积分】\n每位玩家以三十万积分开局，积分为零者出局，对手出局后由新对手补上。";
    public static String aboutText = "四人麻将\n版本 1.0\n\n与三位电脑对手对局，赢取积分，购买道具，挑战所有关卡。";
    public static String downloadUrl = "http://localhost/download";
    public String exitText = "感谢游玩，再见！";
    public String[] exitLines;
    /**
     * Slots 0-3 are listed on screen 55 and slots 4-5 on screen 51. The shop on screen 63 lists
     * slots 0-5 with itemPrices, and itemCounts keeps a count for all eight.
     */
    public static String[] itemNames = {"清一色符", "大三元符", "大四喜符", "七对符", "换运卡", "透视镜", "迷魂香", "双倍卡"};
    public static String[] itemDescriptions = {"下一局起手牌接近清一色。", "下一局起手牌接近大三元。",
            "下一局起手牌接近大四喜。", "下一局起手牌接近七对。", "本局运气好转。",
            "查看一位对手的手牌。", "对手更难凑牌。", "本局赢得的积分加倍。"};
    public static String[] shopTexts = {"幸运抽奖：付费一次，可得一万积分和一件随机道具。左软键抽奖，右软键返回。"};
    /**
     * Entry 0 is blank so a rival level from 1 to 12 indexes its name directly; screen 91 and the
     * seat labels in paintTable read it that way.
     */
    static final String[] RIVALS = {"", "阿强", "小芳", "老王", "大刘", "阿珍", "胖哥", "秀才", "铁头", "小美", "阿牛", "玉兰", "老板"};
    /**
     * Entry 0 is blank so seat numbers 1-4 index directly. Seat 1 is the player, and seats 2-4 are
     * the rivals whose levels are seatLevelA, seatLevelB and seatLevelC.
     */
    static final String[] SEATS = {"", "我", "上家", "对家", "下家"};
    /**
     * label takes one character from TILE_SUITS at suit - 1 for suits 1-3, and one from HONOURS at
     * suit - 4 for suits 4-10, so HONOURS needs exactly seven characters.
     */
    static final String TILE_SUITS = "万条筒";
    static final String HONOURS = "东南西北中发白";

    // ---- keys ----
    public int keyLeftSoft, keyRightSoft, keySelect, keyUp, keyDown, keyLeft, keyRight;
    public int key2, key4, key6, key8, keyItem, keyInfo, keyNotice, keyContinue;
    /**
     * These four are written directly by keyPressed and keyReleased rather than through the queue.
     */
    public int scrollUp, scrollDown, scrollUpAlt, scrollDownAlt;
    /**
     * Code of the key whose flags are currently raised; -1 until the first flush that finds a key.
     */
    public int lastKey = -1;
    /**
     * Set whenever a key is queued or its flags are raised. Only flushPending clears it, and only
     * when it finds the queue empty.
     */
    public boolean needsFlush;
    /**
     * Shared by the event thread, which adds in keyPressed, and the game side, which removes in
     * flushPending. Both touch it only inside synchronized blocks on the vector itself.
     */
    private Vector pendingKeys = new Vector();

    // ---- screens ----
    public int screen = 70;
    public int screenStep;
    public int previousScreen = 70;
    public boolean menuActive = true;
    public boolean skipIntro, linkOpened, roundDone, boardShown, showClaim, showDiscardHint;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public String[] textLines = new String[0];
    public int textOffset, scrollY;
    public int mainMenuIndex, focusIndex, transitionA, transitionB, transitionC;
    public boolean confirmPending, subMenuOpen;
    /**
     * Screen 91 draws grid cell k with RIVALS[tileMap[k + 1]], so cells 0-10 show rivals 1-11 and
     * cell 12 shows rival 12. Cell 11 is drawn as the confirm button, so tileMap[12] is not read
     * for its label.
     */
    public int[] tileMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 12};
    /**
     * startStage reads three entries from stage * 3, so these twelve give stage 0 rivals {1,2,3},
     * stage 1 {4,5,6}, stage 2 {7,8,9} and stage 3 {10,11,12}, one triple for each of the four
     * choices on screen 92.
     */
    public static int[] levelTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    public static int menuIndex, subMenuIndex = 7, selectedIndex, gameMode, titleOffset;
    public static int tileCursor, stageChoice, loadCursor, pauseMenuIndex, volumeCursor;
    /**
     * pickedFlags[i] says whether pick i is filled. Screen 91 highlights cell k when a filled pick
     * holds k, and startFreeGame passes the three picks to startGame as seat levels.
     */
    public static int[] pickedTiles = new int[3];
    public static boolean[] pickedFlags = new boolean[3];
    public static int confirmCount;
    public static boolean confirmShown, confirmSelected, hintShown, menuShown, selectionShown, tipShown;
    public static boolean scrolledUp, scrolledDown, inputReady = true;
    public static String[] dialogLines = new String[0];
    public static int rangeMinA, rangeMaxA = 13, rangeMinB, rangeMaxB = 13, round;
    private String levelNotice;

    // ---- sound ----
    public MusicPlayer music;
    /**
     * Levels 0-6, the range bar() can draw. They are multiplied by 12 before reaching a
     * VolumeControl, so the default 3 becomes 36 on that control's 0-100 scale.
     */
    public static int musicVolume = 3, effectsVolume = 3;
    public static boolean soundEnabled = true;
    /**
     * Wall-clock time in milliseconds until which isSoundBusy reports true; playSound sets it to
     * one second ahead.
     */
    private long soundBusyUntil;
    /**
     * Rival index 0-2, or -1 for none. paintTable compares it with seat - 2 and tints that name
     * only while isSoundBusy holds.
     */
    public int highlightSeat = -1;
    public boolean highlightA, highlightB, highlightC, highlightD;
    public int idleTicks, idleCount, idleLimit;

    // ---- the game ----
    public static int seatLevelA = 1, seatLevelB = 2, seatLevelC = 3, levelIndex = 2, stageCount;
    /**
     * Index 0 is the player and 1-3 are the rivals in seats 2-4. startGame puts every entry back
     * to 300000.
     */
    public static int[] playerScores = {300000, 300000, 300000, 300000};
    public static boolean challengeMode, easyMode, gameEnded, timeUp, winFlag, gameStarted, firstPlayerTurn;
    public static int tickNormal, tickFast;
    public static int stepNormalA, stepNormalB, stepBonusA, stepBonusB;
    public boolean scoringActive;
    public static boolean scoring, capSelfDraw, capDiscard, capped, doubleFirst, doubleSecond, multiplied;
    public static int multiplier;
    public static int pageMode, checkResult;
    public int difficulty = 2, dealCounter, hintLevel;
    public static boolean tileLocked;
    public static boolean[] useFlags = new boolean[8];
    public static int[] itemCounts = new int[8];
    public static boolean[] itemEmpty = new boolean[8];
    public static int itemCursor, itemTargetIndex;
    public static boolean itemUsed;
    public static int[] propStates = new int[4];
    public static boolean[] propExpired = new boolean[4];
    public int itemBlink, propBlink;
    public Image itemImage;
    /**
     * In thousands of points: screen 63 shows itemPrices[k] * 1000, so 5 is listed as 5000.
     */
    public int[] itemPrices = {5, 5, 5, 5, 3, 3};
    public static int shopMenuIndex, shopCursor, lotteryState, drawState;
    public static int rollA = 1, rollB = 1;
    public PaymentChecker checkerA = new PaymentChecker(), checkerB = new PaymentChecker(), checkerC = new PaymentChecker();
    public boolean keepScanning;

    // ---- the table (screen 1) ----
    private GameTable table;
    public static Card focusCard;
    public Card selectedCard;
    /**
     * selectMode is 0 with no bar, 1 for the action bar, 2 for choosing a chow and 3 for choosing
     * a kong, as paintTable draws them. slotIndex indexes slotList. hasSlot and lockedSlot are
     * filled by showMatches.
     */
    public int selectedId, actionIndex, selectMode, slotIndex, lockedSlot, hasSlot;
    public boolean locked;
    public boolean[] actionEnabled = new boolean[4];
    public Vector slotList = new Vector();
    /**
     * Up to three runs laid out as AbstractPlayer.collectMatches returns them, with null where no
     * run exists.
     */
    public Card[][] pieceSlots = new Card[3][];
    private String message = "";
    private int resultSeat;
    private boolean resultSelfDraw;
    /**
     * A list shaped like AbstractPlayer.buildResult's: a Hashtable holding "score" at element 0,
     * then the tiles.
     */
    private CardList resultCards;

    // ---- saved game ----
    public int hasSave, saveState, overwriteState;
    /**
     * Three save-slot rows for screen 182. A row whose first element is -1 shows as empty; a
     * filled row is {score, level index}. saveGame and loadMenu fill only row 0.
     */
    public int[][] buttonTable = {{-1}, {-1}, {-1}};
    public int savedScore, savedTickNormal, savedTickFast;
    public int[] savedRivalScores = new int[3];
    public int[] savedLevels = new int[4];
    public int[] savedItems = new int[8];

    /**
     * One generator shared by randomBelow and checkChance.
     */
    private static Random random = new Random();

    public Config() {
        // The canvas takes the whole display, so the getWidth and getHeight values read in paint
        // cover all of it.
        setFullScreenMode(true);
        music = new MusicPlayer("/game.mid");
        // The volume is set before playback begins. setMusicVolume reaches the player through
        // GameMidlet.config, not through this instance's field.
        setMusicVolume(musicVolume * 12);
        music.play();
    }

    // =========================================================== keys

    protected void keyPressed(int keyCode) {
        // gameAction returns 0 for codes the platform rejects, and 0 matches none of UP, DOWN,
        // LEFT or RIGHT.
        int action = gameAction(keyCode);
        // The digit codes 2 and 8 are tested before the game actions, so on a handset where 2 also
        // means UP it raises scrollUpAlt and not scrollUp.
        if (keyCode == KEY_NUM2) {
            scrollUpAlt = 1;
        } else if (action == UP) {
            scrollUp = 1;
        } else if (keyCode == KEY_NUM8) {
            scrollDownAlt = 1;
        } else if (action == DOWN) {
            scrollDown = 1;
        }
        // A prop chosen before the deal holds it at step 4 until a key is pressed.
        if (screen == 44 && tileLocked) {
            tileLocked = false;
        }
        // Select with no tile chosen does nothing on the table, so it is not queued.
        if (screen == 1 && selectMode == 0 && selectedCard == null && (action == FIRE || keyCode == KEY_NUM5)) {
            return;
        }
        // Queued under the vector's lock because flushPending reads the first element and removes
        // it under the same lock; unsynchronized access could drop or repeat a key.
        synchronized (pendingKeys) {
            pendingKeys.addElement(new Integer(keyCode));
        }
        needsFlush = true;
    }

    protected void keyReleased(int keyCode) {
        // Every scroll flag is cleared on any release, whichever key went up, so holding one key
        // and releasing another also stops scrolling.
        scrollUp = 0;
        scrollDown = 0;
        scrollUpAlt = 0;
        scrollDownAlt = 0;
    }

    /** Clears the flags of the key just handled and sets those of the next queued key. */
    public void flushPending() {
        // All per-step flags are cleared before the queue is checked, so an empty queue still ends
        // the previous key's effect.
        keyLeftSoft = keyRightSoft = keySelect = keyUp = keyDown = keyLeft = keyRight = 0;
        key2 = key4 = key6 = key8 = keyItem = keyInfo = keyNotice = keyContinue = 0;
        int keyCode;
        synchronized (pendingKeys) {
            // With nothing queued the flags stay zero, and needsFlush goes false so no further
            // flush is needed until keyPressed sets it again.
            if (pendingKeys.size() == 0) {
                needsFlush = false;
                return;
            }
            keyCode = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
        }
        lastKey = keyCode;
        int action = gameAction(keyCode);
        if (keyCode == -6) {
            keyLeftSoft = 1;
        } else if (keyCode == -7) {
            keyRightSoft = 1;
        } else if (keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
            key2 = keyCode == KEY_NUM2 ? 1 : 0;
            key4 = keyCode == KEY_NUM4 ? 1 : 0;
            key6 = keyCode == KEY_NUM6 ? 1 : 0;
            key8 = keyCode == KEY_NUM8 ? 1 : 0;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            keySelect = 1;
        } else if (action == UP) {
            keyUp = key2 = 1;
        } else if (action == DOWN) {
            keyDown = key8 = 1;
        } else if (action == LEFT) {
            keyLeft = key4 = 1;
        } else if (action == RIGHT) {
            keyRight = key6 = 1;
        } else if (keyCode == KEY_STAR) {
            keyItem = 1;
        } else if (keyCode == KEY_NUM1) {
            keyInfo = 1;
        } else if (keyCode == KEY_NUM3) {
            keyNotice = 1;
        } else {
            keyContinue = 1;
        }
        // Left true after a key is handled so the next flush runs and clears these flags even if
        // nothing new is queued.
        needsFlush = true;
    }

    private int gameAction(int keyCode) {
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // the catch turns that into 0.
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    // =========================================================== screens and state

    /** Leaves screen from for screen to. Entering 44 starts a deal; leaving 44 leaves the round. */
    public void setScreen(int from, int to) {
        // Screens set by direct assignment to screen, as in updateDisplay and showResult, leave
        // previousScreen unchanged.
        previousScreen = from;
        if (to == 44) {
            screenStep = 0;
            menuActive = true;
        } else if (from == 44) {
            menuActive = true;
            selectMode = 0;
        }
        screen = to;
    }

    public static String[] wrapText(String text, int width, Font f, char separator) {
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so a separator at the very end still yields a final empty line. Empty
        // text yields one empty line: part is "", n drops to 0, and "" is added once.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            do {
                // n begins at 1, so every piece holds at least one character even when that
                // character alone is wider than width. If two characters fit and three do not,
                // "abcde" becomes "ab", "cd", "e".
                int n = 1;
                while (n < part.length() && f.substringWidth(part, 0, n + 1) <= width) {
                    n++;
                }
                n = Math.min(n, part.length());
                lines.addElement(part.substring(0, n));
                part = part.substring(n);
            } while (part.length() > 0);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int randomBelow(int n) {
        // The absolute value of a random int, reduced modulo n; n must not be zero, or the
        // remainder throws ArithmeticException.
        return Math.abs(random.nextInt()) % n;
    }

    /** True with chance a in b. */
    public static boolean checkChance(int a, int b) {
        // For example, checkChance(1, 4) is true only when randomBelow(4) returns 0.
        return randomBelow(b) < a;
    }

    public static void setMusicVolume(int level) {
        // Nothing happens while GameMidlet.config is null or its player has no VolumeControl.
        if (GameMidlet.config != null && GameMidlet.config.music.volume != null) {
            GameMidlet.config.music.volume.setLevel(level);
        }
    }

    public static void setEffectsVolume(int level) {
        SoundPlayer s = GameMidlet.loader;
        if (s == null) {
            return;
        }
        // The eleven effect controls all receive the same level; any left null is skipped.
        VolumeControl[] controls = {s.volumeNvChi, s.volumeNvGang, s.volumeNvHu, s.volumeNvPeng, s.volumeNvPlay,
                s.volumeSezi0, s.volumeSezi1, s.volumeNanChi, s.volumeNanPeng, s.volumeNanGang, s.volumeNanHu};
        for (int k = 0; k < controls.length; k++) {
            if (controls[k] != null) {
                controls[k].setLevel(level);
            }
        }
    }

    /**
     * Clears the screen 91 cursor, the stage choice and all three picks, so picking starts from
     * nothing.
     */
    public static void resetSelection() {
        tileCursor = 0;
        stageChoice = 0;
        for (int k = 0; k < 3; k++) {
            pickedTiles[k] = 0;
            pickedFlags[k] = false;
        }
    }

    public static void chooseAvatar(int index) {
        selectedIndex = index;
    }

    public void applyAvatar(int index) {
        chooseAvatar(index);
    }

    /** A free game against the three rivals picked on screen 91. */
    public static void startFreeGame() {
        // levelIndex 2 is passed for every free game.
        startGame(pickedTiles[0], pickedTiles[1], pickedTiles[2], 2);
    }

    /** A stage game: the rivals are levelTable's triple for the stage. */
    public static void startStage(int stage) {
        // For stage 1 this passes levels 4, 5 and 6 and level index 5. stageCount is written after
        // startGame because startGame zeroes it.
        startGame(levelTable[stage * 3], levelTable[stage * 3 + 1], levelTable[stage * 3 + 2], stage * 3 + 2);
        stageCount = stage;
    }

    /**
     * Free and stage games both pass through here, so both set challengeMode, clear the end and
     * win flags and the two tick counters, and restart all four scores.
     */
    private static void startGame(int a, int b, int c, int index) {
        seatLevelA = a;
        seatLevelB = b;
        seatLevelC = c;
        levelIndex = index;
        stageCount = 0;
        challengeMode = true;
        gameEnded = false;
        winFlag = false;
        timeUp = false;
        tickNormal = 0;
        tickFast = 0;
        for (int k = 0; k < 4; k++) {
            playerScores[k] = 300000;
        }
    }

    /**
     * Restarts with the same rivals and level index, but with fresh scores and counters.
     */
    public void resetLevel() {
        startGame(seatLevelA, seatLevelB, seatLevelC, levelIndex);
    }

    public void showLevel(int level) {
        // The notice appears under the scores on screen 56 and stays until the next call. level
        // indexes RIVALS, so it must lie in 0-12.
        levelNotice = "新对手：" + RIVALS[level];
    }

    /** A game that has ended offers to continue on screen 57. */
    public void updateDisplay() {
        // Only an ended game that was not won moves on. drawState 0 makes screen 57 show the
        // paid-continue offer, and screen is set directly so previousScreen is kept.
        if (gameEnded && !winFlag) {
            drawState = 0;
            screen = 57;
        }
    }

    // ---- saved game: one record store, one slot ----

    public void saveGame() {
        // The record holds 18 ints, 72 bytes: score, three rival scores, four levels, eight item
        // counts and two tick counters. loadMenu reads them back in this same order, so both
        // methods must change together.
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(savedScore);
            for (int k = 0; k < 3; k++) {
                out.writeInt(savedRivalScores[k]);
            }
            for (int k = 0; k < 4; k++) {
                out.writeInt(savedLevels[k]);
            }
            for (int k = 0; k < 8; k++) {
                out.writeInt(savedItems[k]);
            }
            out.writeInt(savedTickNormal);
            out.writeInt(savedTickFast);
            byte[] data = bo.toByteArray();
            // true creates the store when it is absent.
            rs = RecordStore.openRecordStore("savegame", true);
            // The first record added gets ID 1, so once a record exists it is overwritten and the
            // store keeps a single slot.
            if (rs.getNumRecords() != 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        // Row 0 shows the saved score and savedLevels[3], which loadMenu passes to startGame as
        // the level index.
        buttonTable[0] = new int[] {savedScore, savedLevels[3]};
    }

    /** Reads the saved game into the slot table and into the game state it continues. */
    public void loadMenu() {
        // The slot table and hasSave are reset first, so a store that is empty or cannot be read
        // leaves every slot showing empty.
        hasSave = 0;
        buttonTable = new int[][] {{-1}, {-1}, {-1}};
        try {
            RecordStore rs = RecordStore.openRecordStore("savegame", true);
            if (rs.getNumRecords() != 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                savedScore = in.readInt();
                for (int k = 0; k < 3; k++) {
                    savedRivalScores[k] = in.readInt();
                }
                for (int k = 0; k < 4; k++) {
                    savedLevels[k] = in.readInt();
                }
                for (int k = 0; k < 8; k++) {
                    savedItems[k] = in.readInt();
                }
                savedTickNormal = in.readInt();
                savedTickFast = in.readInt();
                // Set only after every field has been read. A short record throws EOFException
                // before this line, leaving hasSave 0 even though some fields were already
                // overwritten.
                hasSave = 1;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasSave == 1) {
            // startGame resets scores and both tick counters, so the saved values are copied in
            // after it; reversing the order would lose them.
            startGame(savedLevels[0], savedLevels[1], savedLevels[2], savedLevels[3]);
            playerScores[0] = savedScore;
            for (int k = 0; k < 3; k++) {
                playerScores[k + 1] = savedRivalScores[k];
            }
            for (int k = 0; k < 8; k++) {
                itemCounts[k] = savedItems[k];
            }
            tickNormal = savedTickNormal;
            tickFast = savedTickFast;
            buttonTable[0] = new int[] {savedScore, savedLevels[3]};
        }
    }

    public void clearBoard() {
        try {
            // deleteRecordStore throws when no store exists; that is ignored, since the outcome,
            // no save, is the same.
            RecordStore.deleteRecordStore("savegame");
        } catch (Exception e) {
        }
        hasSave = 0;
        buttonTable = new int[][] {{-1}, {-1}, {-1}};
    }

    // =========================================================== sound

    /** n: 1 pung, 2 chow, 3 kong, 4 win, 5 discard, 0 idle. */
    public void playSound(int n) {
        // The busy window is set before the early return, so the rival highlight in paintTable
        // lasts a second even when no sound plays.
        soundBusyUntil = System.currentTimeMillis() + 1000;
        if (GameMidlet.startLevel != 1 || GameMidlet.loader == null) {
            return;
        }
        // Codes 0, 5 and any other value not listed all play the discard sound.
        switch (n) {
        case 1:
            GameMidlet.loader.playNvPeng();
            break;
        case 2:
            GameMidlet.loader.playNvChi();
            break;
        case 3:
            GameMidlet.loader.playNvGang();
            break;
        case 4:
            GameMidlet.loader.playNvHu();
            break;
        default:
            GameMidlet.loader.playNvPlay();
            break;
        }
    }

    public boolean isSoundBusy() {
        return System.currentTimeMillis() < soundBusyUntil;
    }

    /** Marks rival 0..2 (seats 2..4) as speaking. */
    public void highlight(int rival) {
        // Stored as 0-2; paintTable compares it with seat - 2.
        highlightSeat = rival;
    }

    // =========================================================== the table view

    public void showTable(GameTable board) {
        table = board;
        // A new table drops the previous cursor tile, any action bar and the last message.
        selectedCard = null;
        hideActionBar();
        message = "";
    }

    public void showDraw(int seat) {
        message = SEATS[seat] + "摸牌";
    }

    public void showCard(int seat, Card card) {
        message = SEATS[seat] + "打出 " + label(card);
    }

    public void onAction(int seat, int k) {
        actionIndex = k;
        // 1 shows kong, 2 shows pung, and any other value shows chow.
        message = SEATS[seat] + (k == 1 ? "杠" : k == 2 ? "碰" : "吃");
    }

    /** Offers action k (0 win, 1 kong, 2 pung, 3 chow) on the action bar. */
    public void setPhase(int k) {
        // Only entry k is switched on; entries enabled by earlier calls stay on until
        // hideActionBar, so several calls build up one bar.
        actionIndex = k;
        actionEnabled[k] = true;
        selectMode = 1;
        // Passing on seat 1's own turn only closes the bar; on a discard it lets play go on.
        locked = GameLoop.turnSeat == 1;
    }

    public void showActions(CardList list) {
        // slotList holds the kong candidates. In selectMode 3 paintTable raises every hand tile
        // matching slotList[slotIndex], and slotIndex starts at the first candidate.
        slotList = list;
        slotIndex = 0;
        setPhase(1);
    }

    public void showMatches(Card[][] groups) {
        pieceSlots = groups;
        hasSlot = 0;
        // hasSlot counts the runs and lockedSlot ends on the last one present. For {null, r1, r2}
        // that gives hasSlot 2 and lockedSlot 2, and with a single run lockedSlot is its index.
        for (int k = 0; k < 3; k++) {
            if (groups[k] != null) {
                hasSlot++;
                lockedSlot = k;
            }
        }
        setPhase(3);
    }

    public void hideActionBar() {
        // Clears every entry, which also resets the bar that successive setPhase calls built up.
        for (int k = 0; k < 4; k++) {
            actionEnabled[k] = false;
        }
        selectMode = 0;
    }

    /** Seat 1's turn: the cursor is put on a tile of its hand. */
    public void redraw() {
        // The cursor is kept while its tile is still in the hand; otherwise it moves to the hand's
        // last element.
        if (table != null && table.hand.size() > 0
                && (selectedCard == null || !table.hand.contains(selectedCard))) {
            selectedCard = (Card) table.hand.lastElement();
            selectedCard.selected = true;
        }
        repaint();
    }

    public void showResult(int winner, boolean selfDraw, CardList cards) {
        resultSeat = winner;
        resultSelfDraw = selfDraw;
        resultCards = cards;
        // winner 0 is a drawn round: paintResult titles it as such and no scoring runs.
        scoringActive = winner != 0;
        // Values derive from the round deltas in thousands. With roundScore {3, -1, -1, -1}:
        // stepNormalB is 3000, stepNormalA 6000, stepBonusA 3000, and stepBonusB -1000. lowest
        // starts at 0, so stepBonusB is never above zero.
        stepNormalB = GameMidlet.roundScore[0] * 1000;
        stepNormalA = stepNormalB * 2;
        stepBonusA = stepNormalB;
        int lowest = 0;
        for (int k = 0; k < 4; k++) {
            lowest = Math.min(lowest, GameMidlet.roundScore[k]);
        }
        stepBonusB = lowest * 1000;
        hideActionBar();
        roundDone = true;
        screen = 2;
    }

    static String label(Card c) {
        if (c == null) {
            return "";
        }
        // A numbered tile gives its rank digit followed by one suit character, such as 5 and the
        // second character for suit 2. An honour gives one character; suit 4 takes the first
        // character of HONOURS.
        return c.suit <= 3 ? c.rank + TILE_SUITS.substring(c.suit - 1, c.suit) : HONOURS.substring(c.suit - 4, c.suit - 3);
    }

    // =========================================================== paint

    private Graphics g;
    /**
     * g and y are shared with the helpers during one paint; title, item and lines each move y
     * down, so calls stack in order from the top.
     */
    private int y;

    protected void paint(Graphics graphics) {
        g = graphics;
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x0b4d2c);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        // Every screen starts its layout 6 pixels from the top.
        y = 6;
        switch (screen) {
        case 70:
            menu("麻将", new String[] {"开始游戏", "更多游戏", "声音设置", "游戏帮助", "关于", "退出"}, mainMenuIndex);
            keys("确定", "");
            break;
        case 182:
            title("选择存档");
            for (int k = 0; k < 3; k++) {
                // A row whose first element is -1 is drawn as an empty slot that starts a new
                // game.
                item(k == focusIndex, buttonTable[k][0] == -1 ? "空位：新游戏"
                        : "存档：积分 " + buttonTable[k][0] + "  进度 " + buttonTable[k][1]);
            }
            if (confirmPending) {
                lines(new String[] {"右软键：继续这个存档", "左软键：删除存档，开始新游戏"});
            }
            keys("确定", confirmPending ? "继续" : "返回");
            break;
        case 90:
            menu("游戏模式", new String[] {"自由模式", "闯关模式"}, gameMode);
            keys("确定", "返回");
            break;
        case 93:
            title("对局说明");
            lines(wrapText("自由模式：自选三位对手。闯关模式：依次挑战各关对手。积分为零即出局。", 220, font, '\n'));
            keys("", "下一步");
            break;
        case 123:
            title(subMenuOpen ? "选择形象（子菜单）" : "选择形象");
            for (int k = 0; k < 14; k++) {
                item(k == menuIndex, "形象 " + (k + 1) + (k == 7 ? " ..." : ""));
            }
            keys("确定", "返回");
            break;
        case 91:
            title("选择三位对手");
            for (int k = 0; k < 13; k++) {
                // Cells are 44 pixels apart, five to a row and 40 pixels apart vertically, so cell
                // 7 sits at column 2, row 1: (98, 80).
                int cx = 10 + (k % 5) * 44;
                int cy = 40 + (k / 5) * 40;
                boolean picked = (pickedFlags[0] && pickedTiles[0] == k) || (pickedFlags[1] && pickedTiles[1] == k)
                        || (pickedFlags[2] && pickedTiles[2] == k);
                g.setColor(k == tileCursor ? 0xffff00 : picked ? 0x80c0ff : 0xffffff);
                g.drawRect(cx, cy, 40, 30);
                g.drawString(k == 11 ? "确定" : RIVALS[tileMap[k + 1]], cx + 2, cy + 6, Graphics.TOP | Graphics.LEFT);
            }
            // y is moved below the three grid rows so the status line cannot overlap the cells.
            y = 170;
            lines(new String[] {pickedFlags[2] ? "再按一次确定开始" : confirmShown ? "请先选满三位对手（右软键返回重选）"
                    : "已选 " + (pickedFlags[1] ? 2 : pickedFlags[0] ? 1 : 0) + " 位"});
            keys("选择", "返回");
            break;
        case 92:
            menu("选择关卡", new String[] {"第一关", "第二关", "第三关", "第四关"}, stageChoice);
            keys("开始", "返回");
            break;
        case 71:
        case 81:
        case 111:
            title("声音设置");
            item(volumeCursor == 0, "音乐 " + bar(musicVolume));
            item(volumeCursor == 1, "音效 " + bar(effectsVolume));
            keys(screen == 81 ? "确定" : "", "返回");
            break;
        case 99:
            title("确认设置");
            keys("确定", "返回");
            break;
        case 181:
            title("音量 " + musicVolume + " / " + effectsVolume);
            keys("", "返回");
            break;
        case 72:
        case 73:
        case 58:
            title(screen == 73 ? "关于" : "游戏帮助");
            // The clip keeps the scrolled lines in the band below the title and above the soft-key
            // labels; it is reset so keys can draw at the bottom.
            g.setClip(0, 30, w, h - 50);
            for (int k = 0; k < textLines.length; k++) {
                g.setColor(0xffffff);
                g.drawString(textLines[k], 10, 30 + textOffset + k * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, w, h);
            keys("", "返回");
            break;
        case 60:
            menu("暂停", new String[] {"继续游戏", "声音设置", "游戏帮助", "退出本局"}, pauseMenuIndex);
            keys("确定", "返回");
            break;
        case 180:
            title("退出本局？");
            keys("是", "否");
            break;
        case 179:
            title("退出游戏？");
            keys("是", "否");
            break;
        case 185:
        case 186:
        case 89:
            title("更多游戏");
            keys("前往", "返回");
            break;
        case 4:
            title("对局信息");
            lines(new String[] {"对手：" + RIVALS[seatLevelA] + " " + RIVALS[seatLevelB] + " " + RIVALS[seatLevelC],
                    "积分：" + playerScores[0]});
            keys("返回", "");
            break;
        case 50:
            title("提示");
            lines(new String[] {"选中一张牌后按 5 打出。"});
            keys("返回", "");
            break;
        case 44:
            title("发牌中……");
            if (tileLocked) {
                lines(new String[] {"已使用道具，按任意键开始发牌"});
            }
            break;
        case 54:
            title("开局前使用道具？");
            keys("使用", "不用");
            break;
        case 55:
        case 51:
            title("选择道具");
            // Screen 55 lists items 0-3 and screen 51 items 4-5, so itemCursor must stay below the
            // listed count, or itemDescriptions and itemCounts are read for the wrong item.
            int first = screen == 55 ? 0 : 4;
            for (int k = 0; k < (screen == 55 ? 4 : 2); k++) {
                item(k == itemCursor, itemNames[first + k] + " x" + itemCounts[first + k]);
            }
            // The not-available line appears only while itemEmpty is set and the count is zero.
            if (itemEmpty[first + itemCursor] && itemCounts[first + itemCursor] == 0) {
                lines(new String[] {"没有这个道具"});
            }
            lines(wrapText(itemDescriptions[first + itemCursor], 220, font, '\n'));
            keys("使用", "返回");
            break;
        case 52:
            menu("选择对手", new String[] {SEATS[2], SEATS[3], SEATS[4]}, itemTargetIndex);
            keys("确定", "返回");
            break;
        case 53:
            // itemTargetIndex 0-2 names seat 2-4 and reads players[itemTargetIndex + 1], the same
            // offset paintTable uses for seats.
            title(SEATS[itemTargetIndex + 2] + "的手牌");
            if (GameMidlet.game.players != null) {
                tiles(GameMidlet.game.players[itemTargetIndex + 1].hand, 10, y, 14);
            }
            keys("", "返回");
            break;
        case 2:
            paintResult();
            break;
        case 666:
            // A pending checkResult is moved into pageMode once, during paint, and then cleared.
            if (checkResult != 0) {
                pageMode = checkResult;
                checkResult = 0;
            }
            title("成绩检定");
            lines(new String[] {"当前积分：" + playerScores[0],
                    pageMode == 0 ? "左软键：检定  右软键：结算" : pageMode == 1 ? "检定通过！左软键：结算" : "未达标。左软键：重试  右软键：结算"});
            keys(pageMode == 1 ? "结算" : "检定", pageMode == 1 ? "" : "结算");
            break;
        case 56:
            title("积分");
            for (int k = 0; k < 4; k++) {
                // Row 0 is the player with no rival name; rows 1-3 add the name for seatLevelA, B
                // and C.
                lines(new String[] {SEATS[k + 1] + (k == 0 ? "" : " " + RIVALS[k == 1 ? seatLevelA : k == 2 ? seatLevelB : seatLevelC])
                        + "：" + playerScores[k]});
            }
            if (levelNotice != null) {
                lines(new String[] {levelNotice});
            }
            keys("继续", "");
            break;
        case 57:
            title("游戏结束");
            lines(wrapText(drawState == 1 ? "续关成功！" : drawState == 2 ? "续关未成功。"
                    : "付费续关：积分重置为一万并得一件道具。", 220, font, '\n'));
            keys(drawState == 0 ? "付费续关" : "确定", "放弃");
            break;
        case 85:
        case 86:
            title(saveState == 1 || overwriteState == 1 ? "已保存" : screen == 86 ? "付费保存进度？" : "保存进度？");
            keys(saveState == 1 || overwriteState == 1 ? "继续" : "保存", "不保存");
            break;
        case 87:
            title("恭喜通关！");
            keys("返回", "");
            break;
        case 61:
            menu("商店", new String[] {"幸运抽奖", "道具商店"}, shopMenuIndex);
            keys("确定", "返回");
            break;
        case 62:
            title("幸运抽奖");
            lines(dialogLines);
            lines(new String[] {lotteryState == 1 ? "抽中了！" : lotteryState == 2 ? "未中奖" : ""});
            keys("抽奖", "返回");
            break;
        case 63:
            title("道具商店  积分 " + playerScores[0]);
            for (int k = 0; k < 6; k++) {
                item(k == shopCursor, itemNames[k] + "  " + itemPrices[k] * 1000 + "分  x" + itemCounts[k]);
            }
            keys("购买", "返回");
            break;
        case 64:
            title("购买道具");
            lines(dialogLines);
            keys("确定", "返回");
            break;
        case 178:
            title("购买成功");
            keys("", "返回");
            break;
        case 183:
            title("积分不足");
            keys("", "返回");
            break;
        case 1:
            paintTable(w, h);
            break;
        default:
            break;
        }
    }

    private void title(String text) {
        g.setColor(0xffff80);
        g.drawString(text, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        // The gap below a title is 8 pixels more than a line.
        y += font.getHeight() + 8;
    }

    private void item(boolean current, String text) {
        g.setColor(current ? 0xffff00 : 0xffffff);
        g.drawString((current ? "> " : "  ") + text, 14, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight() + 2;
    }

    private void menu(String head, String[] items, int cursor) {
        title(head);
        for (int k = 0; k < items.length; k++) {
            item(k == cursor, items[k]);
        }
        // The hint line is added only on the main, pause, mode and target menus.
        if (screen == 70 || screen == 60 || screen == 90 || screen == 52) {
            lines(new String[] {"左右键选择"});
        }
    }

    private void lines(String[] text) {
        g.setColor(0xffffff);
        for (int k = 0; k < text.length; k++) {
            g.drawString(text[k], 10, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    private void keys(String left, String right) {
        g.setFont(smallFont);
        g.setColor(0xffffff);
        g.drawString(left, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // The small font is used only for the soft-key labels; the medium font is restored for
        // whatever paint draws next.
        g.setFont(font);
    }

    private static String bar(int level) {
        // level must lie in 0-6, the length of both strings; 4 gives "[####..] 4".
        return "[" + "######".substring(0, level) + "......".substring(level) + "] " + level;
    }

    private void tile(Card c, int x, int top, int width, int height, boolean faceUp) {
        // Face-down tiles are filled blue, and a selected face-up tile is tinted yellow.
        g.setColor(faceUp ? (c.selected ? 0xffffa0 : 0xf8f8f0) : 0x3060a0);
        g.fillRect(x, top, width - 1, height);
        g.setColor(0x202020);
        g.drawRect(x, top, width - 1, height);
        if (faceUp) {
            g.setFont(smallFont);
            g.setColor(c.suit == 1 ? 0xc00000 : c.suit == 2 ? 0x007000 : c.suit == 3 ? 0x0000c0 : 0x000000);
            String text = label(c);
            g.drawString(text.substring(0, 1), x + width / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
            // The second part of the label needs a tile taller than 20 pixels. The 16-pixel tiles
            // drawn by tiles() show only the first character, the rank for numbered suits, while
            // the 28-pixel hand tiles show both.
            if (text.length() > 1 && height > 20) {
                g.drawString(text.substring(1), x + width / 2, top + height / 2, Graphics.TOP | Graphics.HCENTER);
            }
            g.setFont(font);
        }
    }

    /** Small face-up tiles, perRow to a row, from (x, top); returns the y below them. */
    private int tiles(Vector list, int x, int top, int perRow) {
        for (int k = 0; k < list.size(); k++) {
            tile((Card) list.elementAt(k), x + (k % perRow) * 12, top + (k / perRow) * 17, 12, 16, true);
        }
        // Returns top plus 17 per row used, so 20 tiles at 19 per row take two rows and give top +
        // 34.
        return top + ((list.size() + perRow - 1) / perRow) * 17;
    }

    /** The exposed and revealed sets of a seat, in one row. */
    private void melds(int seat, int x, int top) {
        Vector all = new Vector();
        // Both arrays are indexed by seat - 1, and every set is flattened into one list before
        // drawing.
        Vector[] lists = {GameTable.groups[seat - 1], GameTable.revealed[seat - 1]};
        for (int n = 0; n < 2; n++) {
            for (int k = 0; k < lists[n].size(); k++) {
                Vector set = (Vector) lists[n].elementAt(k);
                for (int j = 0; j < set.size(); j++) {
                    all.addElement(set.elementAt(j));
                }
            }
        }
        tiles(all, x, top, 18);
    }

    private void paintTable(int w, int h) {
        GameTable board = GameMidlet.board;
        HintSolver[] players = GameMidlet.game.players;
        // Nothing is drawn until the board and the first player exist.
        if (board == null || players == null || players[1] == null) {
            return;
        }
        g.setFont(smallFont);
        for (int seat = 2; seat <= 4; seat++) {
            // Seat 3 sits at the top, then seat 2 at 40 and seat 4 at 74; each rival row shows its
            // name, its tile count, face-down backs and its sets below.
            int top = seat == 3 ? 2 : seat == 2 ? 40 : 74;
            g.setColor(GameLoop.turnSeat == seat ? 0xffff00 : highlightSeat == seat - 2 && isSoundBusy() ? 0x80ffff : 0xffffff);
            String name = RIVALS[seat == 2 ? seatLevelA : seat == 3 ? seatLevelB : seatLevelC];
            g.drawString(SEATS[seat] + " " + name + " " + players[seat - 1].hand.size() + "张", 2, top, Graphics.TOP | Graphics.LEFT);
            for (int k = 0; k < players[seat - 1].hand.size(); k++) {
                g.setColor(0x3060a0);
                g.fillRect(100 + k * 7, top + 1, 6, 12);
            }
            melds(seat, 2, top + 15);
        }
        g.setColor(0xffffff);
        g.drawString("牌河", 2, 110, Graphics.TOP | Graphics.LEFT);
        int below = tiles(board.discards, 2, 124, 19);
        if (board.currentCard != null) {
            g.setColor(0xffff00);
            g.drawString("最后一张：", 2, below + 2, Graphics.TOP | Graphics.LEFT);
            tile(board.currentCard, 70, below + 2, 12, 16, true);
        }
        g.setColor(0xffffff);
        g.drawString(message + "   轮到：" + SEATS[GameLoop.turnSeat], 2, h - 84, Graphics.TOP | Graphics.LEFT);
        melds(1, 2, h - 68);
        for (int k = 0; k < board.hand.size(); k++) {
            Card c = (Card) board.hand.elementAt(k);
            // The cursor tile is raised 6 pixels; in selectMode 3 every tile of the kong
            // candidate's kind is raised as well.
            boolean raised = c == selectedCard || (selectMode == 3 && slotIndex < slotList.size()
                    && c.matches(slotList.elementAt(slotIndex)));
            tile(c, 2 + k * 16, h - 48 - (raised ? 6 : 0), 16, 28, true);
        }
        if (selectMode == 1) {
            // The labels pair digits with the indexes setPhase uses: 0 win on 2, 1 kong on 8, 2
            // pung on 6, 3 chow on 4.
            String[] names = {"2胡", "8杠", "6碰", "4吃"};
            String bar = "";
            for (int k = 0; k < 4; k++) {
                if (actionEnabled[k]) {
                    bar += names[k] + " ";
                }
            }
            g.setColor(0x000000);
            g.fillRect(0, h - 104, w, 18);
            g.setColor(0xffff00);
            g.drawString(bar + "5过", 4, h - 102, Graphics.TOP | Graphics.LEFT);
        } else if (selectMode == 2 || selectMode == 3) {
            g.setColor(0xffff00);
            g.drawString(selectMode == 2 ? "选择吃法：4/6 切换，5 确定" : "选择杠：4/6 切换，5 确定", 4, h - 102, Graphics.TOP | Graphics.LEFT);
        }
        keys("菜单", "商店");
    }

    private void paintResult() {
        if (resultSeat == 0) {
            title("流局");
        } else {
            title(SEATS[resultSeat] + (resultSelfDraw ? "自摸" : "胡牌"));
            CardList hand = new CardList();
            // Drawing starts at element 1 because element 0 is the Hashtable from buildResult,
            // which the next lines read for the score.
            for (int k = 1; k < resultCards.size(); k++) {
                hand.addElement(resultCards.elementAt(k));
            }
            y = tiles(hand, 10, y, 18) + 6;
            if (resultCards.size() > 0) {
                lines(new String[] {"番数：" + ((java.util.Hashtable) resultCards.elementAt(0)).get("score")});
            }
        }
        for (int k = 0; k < 4; k++) {
            int d = GameMidlet.roundScore[k];
            // Positive deltas get a leading plus sign, and zero and negative deltas are shown as
            // they are.
            lines(new String[] {SEATS[k + 1] + "：" + (d > 0 ? "+" : "") + d});
        }
        keys("继续", "");
    }
}
