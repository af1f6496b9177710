import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet App in MicroEmulator's headless runner, in the test's JVM, and drives it with
 * key presses as a phone user would. Surefire gives every test class a JVM of its own.
 */
final class Phone {
    static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, BACK = -7;
    static final int STAR = 42, ZERO = 48, HASH = 35;

    private Phone() {
    }

    /** starts App and waits for the language list that follows the ripple intro and the splash */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "App"});
        waitFor("the language list", () -> settled(0));
    }

    /** starts App, picks the first language and music on, and waits for the main menu */
    static void startToMainMenu() {
        start();
        press(FIRE);
        waitFor("the sound question", () -> settled(1));
        press(FIRE);
        waitFor("the main menu", () -> App.ready && settled(2));
    }

    /** true once menus[i] is the current menu and its opening transition has ended */
    static boolean settled(int i) {
        return GameCanvas.state == -2 && RippleScreen.menus != null && RippleScreen.menus[i] != null
                && Screens.current == RippleScreen.menus[i] && Screens.pending < 0;
    }

    /** presses and releases a key, holding it for a few frames as a finger does */
    static void press(int keyCode) {
        waitFor("input to be taken", () -> GameCanvas.inputCooldown == 0 && !GameCanvas.pressPending && GameCanvas.keyDown == 0);
        GameCanvas.instance.keyPressed(keyCode);
        sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        sleep(150);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
