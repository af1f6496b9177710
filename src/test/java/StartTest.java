import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void firstStartLeadsThroughLanguageSoundAndLoadingToTheMainMenu() {
        Phone.start();
        assertTrue(Phone.settled(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, RippleScreen.selection);
        Phone.waitFor("the sound question", () -> Phone.settled(1));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> App.ready && Phone.settled(2));
        assertTrue(App.counter > 0);
        assertTrue(App.introEnabled);
    }
}
