import javax.microedition.lcdui.List;

/**
 * Starts the real MIDlet once per test JVM in the emulator without a display, answers the start
 * screen, and presses keys on the game screen as the phone does.
 */
final class Phone {
    static final int FIRE = -6, ENTER = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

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

    static void waitScreen(final int screen) throws Exception {
        waitFor(new Check() {
            public boolean ok() {
                return config.screen == screen;
            }
        });
    }
}
