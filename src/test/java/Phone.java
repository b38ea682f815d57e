import javax.microedition.lcdui.List;

/**
 * Starts the real MIDlet once per test JVM in the emulator without a display, answers the start
 * screen, and presses keys on the game screen as the phone does.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Check {
        boolean ok();
    }

    static Config config;

    static synchronized Config start() throws Exception {
        if (config == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor(new Check() {
                public boolean ok() {
                    return GameMidlet.menu != null;
                }
            });
            GameMidlet.menu.commandAction(List.SELECT_COMMAND, GameMidlet.menu);
            config = GameMidlet.config;
            config.difficulty = 5;
            waitFor(new Check() {
                public boolean ok() {
                    return GameMidlet.display.getCurrent() == config;
                }
            });
        }
        return config;
    }

    /** Presses each key and waits until the game thread has handled it. */
    static void press(int... keys) throws Exception {
        for (int k = 0; k < keys.length; k++) {
            config.keyPressed(keys[k]);
            config.keyReleased(keys[k]);
            waitFor(new Check() {
                public boolean ok() {
                    return !config.needsFlush;
                }
            });
        }
    }

    static void waitFor(Check check) throws Exception {
        waitFor(check, 20000);
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the table waits for seat 1 to discard. Every offer is passed, and a round that
     * ends meanwhile is settled and dealt again without a prop.
     */
    static void seatOneTurn() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(config.screen == 1 && GameLoop.turnSeat == 1 && config.selectMode == 0
                && config.selectedCard != null && !config.needsFlush)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("seat 1 never got a turn");
            }
            if (config.screen == 1 && config.selectMode == 1) {
                press(SELECT);
            } else if (config.screen == 2) {
                settleRound();
                press(RIGHT_SOFT);
            }
            Thread.sleep(20);
        }
    }

    /** From the result of a round (screen 2) through the scores to the next deal's prop prompt (54). */
    static void settleRound() throws Exception {
        press(LEFT_SOFT, RIGHT_SOFT, LEFT_SOFT);
        waitScreen(85);
        press(RIGHT_SOFT);
        waitScreen(54);
    }

    static void waitScreen(final int screen) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return config.screen == screen;
            }
        });
    }
}
