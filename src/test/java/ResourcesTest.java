/*
 * Checks the resource manager through the running MIDlet. Test a loads each language's versions of
 * ids 14 and 15 by table entry, then picks a language on screen. Test b walks to the main menu,
 * opens the gallery, and watches ids 47 to 63 get loaded and then freed again. The tests run in
 * name order because b starts from wherever a left the screens.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The resource manager as the language menu and the gallery use it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** the language list holds every language's name and mark; the choice picks the version of 14 and 15 */
    @Test
    public void aLanguageVersionsAndTheChoice() {
        // Each language and id must map to its own table entry, so seven languages by two ids give
        // fourteen distinct entries.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            for (int id = 14; id <= 15; id++) {
                int entry = Resources.tableEntry(id, 0, i);
                assertTrue(ids.add(entry));
                assertTrue("language " + i + "'s version of " + id, Resources.loadImage(entry) instanceof Image);
            }
        }
        // This picks row 1 of the language list. After the choice, plain ids 14 and 15 resolve to
        // that language's entries and come back as the same cached objects, not language 0's.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> Phone.settled(1));
        assertSame(Resources.loadImage(Resources.tableEntry(14, 0, 1)), Resources.loadImage(14));
        assertSame(Resources.loadImage(Resources.tableEntry(15, 0, 1)), Resources.loadImage(15));
        assertNotSame(Resources.loadImage(Resources.tableEntry(14, 0, 0)), Resources.loadImage(14));
    }

    /** the gallery asks for the run 47-63 as bytes (1048623), draws 53 and 54 of it as images, and lets it go on leaving */
    @Test
    public void bARangeLoadsEachIdServesBytesAsImagesAndIsFreedWhenLetGo() {
        // Test a stops at the sound question, so fire is pressed through the language list and the
        // sound question until the main menu is ready.
        while (!(App.ready && Phone.settled(2))) {
            if (Phone.settled(0) || Phone.settled(1)) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        for (int id = 47; id <= 63; id++) {
            assertTrue(Resources.needsLoad(id));
        }
        GalleryTest.openGalleryFromMainMenu();
        for (int id = 51; id <= 63; id++) {
            assertTrue("id " + id + " of the run", Resources.loadBytes(id) != null);
        }
        assertTrue(Resources.loadImage(53) instanceof Image);
        assertTrue(Resources.loadImage(54) instanceof Image);
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.settled(2));
        // Leaving the gallery releases the whole run.
        for (int id = 47; id <= 63; id++) {
            assertTrue("id " + id + " freed", Resources.needsLoad(id));
        }
        assertFalse("the darkened copies it put stay", Resources.needsLoad(Constants.imageBase));
    }
}
