import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    /** # in a round destroys the MIDlet, which first saves the round in the state it had */
    @Test
    public void hashExitsAndSavesTheRound() {
        Phone.startToMainMenu();
        Phone.press(Phone.FIRE); // New game
        Phone.waitFor("the bet bar", () -> GameCanvas.state == 1);
        GameCanvas.savedState = 0;
        Phone.press(Phone.HASH);
        assertTrue(App.destroyed);
        assertNull(App.instance);
        assertTrue(GameCanvas.quit);
        assertEquals(1, GameCanvas.savedState);
        GameCanvas.savedState = 0;
        App.loadSettings();
        assertEquals("the record holds the round", 1, GameCanvas.savedState);
        assertTrue(GameState.hasSavedGame);
    }
}
