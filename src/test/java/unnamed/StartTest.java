/*
 * Starts the game, waits for the state before the main menu and then for the menu itself, and
 * checks that the left soft key turns sound on.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        GameScreen game = Emulator.start();
        Emulator.waitFor(game, GameScreen.MAIN_MENU - 1, 0);
        Emulator.waitFor(game, GameScreen.MAIN_MENU, '5');
        Config.soundOn = false;
        Emulator.press(Config.leftSoftKey);
        assertTrue(Config.soundOn);
    }
}
