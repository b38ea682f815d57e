/*
 * Starts the game through Phone.start and checks that the Config canvas is shown on main menu 70
 * with the game thread, board and loader set up, then that RIGHT moves the menu cursor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScreenLeadsToMainMenuWithGameThreadRunning() throws Exception {
        Config config = Phone.start();
        assertSame(config, GameMidlet.display.getCurrent());
        assertEquals(70, config.screen);
        assertEquals(1, GameMidlet.startLevel);
        assertTrue(GameMidlet.game.isAlive());
        assertNotNull(GameMidlet.board);
        assertNotNull(GameMidlet.loader);
        // the state machine answers keys on the main menu
        Phone.press(Phone.RIGHT);
        assertEquals(1, config.mainMenuIndex);
    }
}
