/*
 * Walks a first start through the language list and the sound question to the main menu. It then
 * shows that the chosen language and the music choice are read back from the settings record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
    private static int selected() {
        // Element 0 of a menu holds its state, and index 1 of that state is the selected row.
        return ((int[]) Screens.current.elementAt(0))[1];
    }

    // the language list wraps over its 7 rows; the choice and "no music" land in the settings record
    @Test
    public void firstStartLeadsThroughLanguageSoundAndLoadingToTheMainMenu() {
        Phone.start();
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals(6, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(6, RippleScreen.selection);
        Phone.waitFor("the sound question", () -> Phone.settled(1));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> App.ready && Phone.settled(2));
        assertTrue(App.loadProgress > 0);
        assertFalse(App.introEnabled);
        assertFalse(App.effectsEnabled);
        App.instance.pauseApp();
        // The in-memory values are changed first, so only the record can bring back 6 and false.
        RippleScreen.selection = 0;
        App.introEnabled = true;
        App.loadSettings();
        assertEquals(6, RippleScreen.selection);
        assertFalse(App.introEnabled);
    }
}
