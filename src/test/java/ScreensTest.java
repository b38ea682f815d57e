/*
 * Walks the menu state machine by key presses and checks the screen number and static Config
 * fields after each step. open and back move the main-menu cursor and enter or leave a screen.
 * chooseMode, deal and quit chain the screens from the main menu into a round and out again, so
 * round tests end on 70. The help test holds and releases keys directly on the Config canvas and
 * uses step to let one pass of the state machine run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Walks the menu screens of the running game; every test starts and ends on the main menu 70. */
public class ScreensTest {
    static final int LEFT_SOFT = Phone.LEFT_SOFT, BACK = Phone.RIGHT_SOFT, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT,
            RIGHT = Phone.RIGHT;
    /**
     * Set from Phone.start for each test.
     */
    Config config;

    @Before
    public void mainMenu() throws Exception {
        config = Phone.start();
        if (config.screen != 70) {
            config.setScreen(44, 70); // only after a failed test
        }
        config.mainMenuIndex = 0;
    }

    static void press(int key, int times) throws Exception {
        for (int k = 0; k < times; k++) {
            Phone.press(key);
        }
    }

    /**
     * Moves the cursor entry steps right from wherever it is, so each open(1, ...) in a row
     * reaches the next entry, not entry 1.
     */
    void open(int entry, int screen) throws Exception {
        press(RIGHT, entry);
        Phone.press(LEFT_SOFT);
        assertEquals(screen, config.screen);
    }

    void back(int screen) throws Exception {
        Phone.press(BACK);
        assertEquals(screen, config.screen);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        // From 0, LEFT wraps to 5 and RIGHT wraps back to 0, so the menu has six entries.
        Phone.press(LEFT);
        assertEquals(5, config.mainMenuIndex);
        Phone.press(RIGHT);
        assertEquals(0, config.mainMenuIndex);
        // The five opens step through entries 1 to 5: screens 185, 71, 72, 73 and 179, ending on
        // entry 5.
        open(1, 185);
        back(70);
        open(1, 71);
        back(70);
        // Emptied so the check below proves that 72 loaded its own text.
        config.textLines = new String[0];
        open(1, 72);
        assertEquals("【操作】", config.textLines[0]);
        back(70);
        open(1, 73);
        assertEquals("四人麻将", config.textLines[0]);
        back(70);
        open(1, 179);
        back(70);
        assertEquals(5, config.mainMenuIndex);
    }

    /** 70 -> 182 -> 90 -> 93 -> 123 -> 91 (gameMode 0) or 92 (gameMode 1). */
    void chooseMode(boolean stage) throws Exception {
        open(0, 182);
        Phone.press(LEFT_SOFT);
        assertEquals(90, config.screen);
        if (stage) {
            Phone.press(RIGHT);
        }
        // gameMode follows the RIGHT press made above: none gives 0 and screen 91, one gives 1 and
        // screen 92.
        Phone.press(LEFT_SOFT, BACK, LEFT_SOFT);
        assertEquals(stage ? 1 : 0, Config.gameMode);
        assertEquals(stage ? 92 : 91, config.screen);
    }

    /** The deal from screen 44: skip the props on 54 and wait for the table. */
    void deal() throws Exception {
        assertEquals(44, config.screen);
        Phone.waitScreen(54);
        // BACK on 54 skips the props.
        Phone.press(BACK);
        Phone.waitScreen(1);
        assertFalse(config.menuActive);
    }

    /** Leaves the round: 1 -> 60, entry 3 -> 180, left soft key -> 70. */
    void quit() throws Exception {
        Phone.press(LEFT_SOFT);
        assertEquals(60, config.screen);
        // Three RIGHT presses from pause entry 0 reach entry 3, which asks for confirmation on
        // 180.
        press(RIGHT, 3);
        assertEquals(3, Config.pauseMenuIndex);
        Phone.press(LEFT_SOFT);
        assertEquals(180, config.screen);
        Phone.press(LEFT_SOFT);
        assertEquals(70, config.screen);
        assertTrue(config.menuActive);
    }

    @Test
    public void freeGameAgainstPickedRivalsAndPauseMenu() throws Exception {
        chooseMode(false);
        Phone.press(RIGHT, LEFT_SOFT, RIGHT, LEFT_SOFT, RIGHT, LEFT_SOFT); // rivals 1, 2, 3
        assertEquals(91, config.screen);
        Phone.press(LEFT_SOFT);
        // Rivals 1 to 3 get tileMap entries 2 to 4 as seat levels, and free mode leaves easyMode
        // off.
        assertEquals(config.tileMap[2], Config.seatLevelA);
        assertEquals(config.tileMap[3], Config.seatLevelB);
        assertEquals(config.tileMap[4], Config.seatLevelC);
        assertFalse(Config.easyMode);
        deal();

        Phone.press(LEFT_SOFT);
        assertEquals(60, config.screen);
        assertEquals(0, Config.pauseMenuIndex);
        Phone.press(LEFT_SOFT);
        assertEquals(1, config.screen);
        // The pause cursor stays where it was, so each RIGHT, LEFT_SOFT pair opens the next entry:
        // 111, then 58, then 180.
        Phone.press(LEFT_SOFT, RIGHT, LEFT_SOFT);
        assertEquals(111, config.screen);
        back(60);
        Phone.press(RIGHT, LEFT_SOFT);
        assertEquals(58, config.screen);
        assertEquals("【操作】", config.textLines[0]);
        back(60);
        Phone.press(RIGHT, LEFT_SOFT);
        assertEquals(180, config.screen);
        back(60);
        back(1);
        quit();
    }

    @Test
    public void stageGameUsesTheStageRivals() throws Exception {
        chooseMode(true);
        Phone.press(DOWN);
        assertEquals(1, Config.stageChoice);
        Phone.press(LEFT_SOFT);
        // Stage choice 1 gives levelTable entries 3 to 5 as the three seat levels and turns
        // easyMode on.
        assertEquals(Config.levelTable[3], Config.seatLevelA);
        assertEquals(Config.levelTable[4], Config.seatLevelB);
        assertEquals(Config.levelTable[5], Config.seatLevelC);
        assertTrue(Config.easyMode);
        deal();
        quit();
    }

    @Test
    public void soundLevelsAndEffectsSwitch() throws Exception {
        open(2, 71);
        assertEquals(0, Config.volumeCursor);
        int music = Config.musicVolume, effects = Config.effectsVolume;
        // Each run is one press longer than needed, so the checks show that music stops at 6 and
        // at 0; music RIGHT presses then restore the start level.
        press(RIGHT, 7 - music);
        assertEquals(6, Config.musicVolume);
        press(LEFT, 7);
        assertEquals(0, Config.musicVolume);
        press(RIGHT, music);
        assertEquals(music, Config.musicVolume);

        Phone.press(DOWN);
        assertEquals(1, Config.volumeCursor);
        // Effects at 0 turns soundEnabled off and one RIGHT turns it back on, so effects - 1
        // further presses restore the level.
        press(LEFT, effects);
        assertEquals(0, Config.effectsVolume);
        assertFalse(Config.soundEnabled);
        Phone.press(RIGHT);
        assertTrue(Config.soundEnabled);
        press(RIGHT, effects - 1);
        assertEquals(effects, Config.effectsVolume);
        Phone.press(UP);
        assertEquals(0, Config.volumeCursor);
        back(70);
    }

    @Test
    public void helpScrollsWhileAKeyIsHeld() throws Exception {
        open(3, 72);
        assertEquals(0, config.textOffset);
        // Holds DOWN until textOffset reaches -9; UP then scrolls back to 0 or above.
        hold(DOWN, -9);
        assertTrue(config.textOffset < 0);
        hold(UP, 0);
        assertTrue(config.textOffset >= 0);
        back(70);
    }

    /** Holds key until textOffset passes until (down: below it, up: at or above it). */
    void hold(final int key, final int until) throws Exception {
        // With no release, the key stays held and textOffset keeps moving on each pass, until the
        // check holds or 3000 ms run out.
        config.keyPressed(key);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return key == DOWN ? config.textOffset <= until : config.textOffset >= until;
            }
        }, 3000);
        config.keyReleased(key);
        step();
        // Two steps after the release must give the same offset, which proves scrolling stopped
        // with the release.
        int stopped = config.textOffset;
        step();
        assertEquals(stopped, config.textOffset);
    }

    /** One state-machine step, by a key these screens ignore, without a release. */
    void step() throws Exception {
        // Waiting for needsFlush to clear lets the state machine handle this press before the
        // offset is read.
        config.keyPressed('0');
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !config.needsFlush;
            }
        });
    }
}
