/*
 * The MIDlet entry point. It picks one of three audio back ends from the platform property,
 * restores settings and any saved round from the "parameters" record store, and creates the
 * GameCanvas. Audio comes from nine Sound objects, nine realized MIDI Players, or one MIDI Player
 * whose regions are chosen by seeking to offsets in trackTimes; in the last case a background
 * thread running playbackLoop decides when each region ends. playTrack and stopPlayback branch on
 * the same useSoundApi/usePlayerApi flags as initPlayers, so initPlayers must run before either.
 * Pausing and destroying stop audio and save state, and exit can open the URL that loadUrl
 * decodes.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own PlayerListener and, for the single-player back end, as the Runnable of the
 * timing thread.
 */
public class App extends MIDlet implements PlayerListener, Runnable {

    /**
     * Set at the end of startApp and cleared by exit, so non-null means started and not yet
     * exited.
     */
    public static App instance;
    private static String platformUrl;
    public static boolean urlValid;
    public static boolean openUrl;
    public static int loadProgress;

    public static boolean ready = false;
    public static Display display;
    public static String platform;
    public static boolean destroyed = false;
    /**
     * useSoundApi is tested before usePlayerApi in every branch, so it wins when both are true.
     */
    public static boolean usePlayerApi = true;
    public static boolean useSoundApi = false;

    private static Player[] players;
    private static VolumeControl[] volumeControls;
    public static boolean introEnabled = true;
    public static boolean effectsEnabled = true;
    public static int volume = 5;
    public static Player player;
    public static VolumeControl volumeControl;
    /**
     * -1 means nothing is playing, 0 is the looping intro and 1 to 8 are effects.
     */
    private static int currentTrack;

    /**
     * Records whether the intro was audibly playing when the device was lost, so deviceAvailable
     * can restart it.
     */
    private static boolean pendingAvailable;
    /**
     * How long playbackLoop lets a region play before silencing it; zero or less means wait until
     * notified.
     */
    private static int waitMillis;
    /**
     * Set by the timing thread once it has silenced the player; stopPlayback spins until it is
     * true.
     */
    private static boolean stopped;

    private static Thread thread;
    /**
     * Blocks a nested call into the single-player branch of playTrack while one is running.
     */
    private static boolean busy;
    private static Sound sound;
    private static Sound[] sounds;

    /**
     * Pairs per track: the even index is a start media time in microseconds for setMediaTime, and
     * the odd index is a play length in milliseconds used as waitMillis. For track 2, the player
     * seeks to 15999000 µs and is silenced after 3500 ms. The intro's -1 makes playbackLoop wait
     * until it is notified, so the intro plays on.
     */
    public static final int[] trackTimes = {
            43999000, -1,
            29999000, 5500,
            15999000, 3500,
            19999000, 6000,
            35999000, 8000,
            25999000, 4000,
            7999000, 8000,
            3999000, 4000,
            0, 3000
    };

    /**
     * Returns at once when instance is already set, so resuming after pauseApp keeps the existing
     * canvas and state. Settings load before instance and display are assigned.
     */
    public void startApp() throws MIDletStateChangeException {
        if (instance != null) {
            return;
        }
        platform = System.getProperty("microedition.platform");
        if (platform != null) {
            if (platform.startsWith("Nokia6230")) {
                usePlayerApi = false;
            }
            if (platform.startsWith("Nokia6030")) {
                useSoundApi = true;
            }
        }
        GameCanvas.nextState = -1;
        loadSettings();
        instance = this;
        display = Display.getDisplay(this);
        new GameCanvas(true);
    }

    /**
     * Runs at most once: the destroyed check and the reset of instance stop repeats. The platform
     * request happens after destroyApp has saved. notifyDestroyed is in finally, so the MIDlet
     * ends even if saving or the request throws.
     */
    public static void exit() {
        if (instance != null) {
            if (!destroyed) {
                GameCanvas.quit = true;
                try {
                    instance.destroyApp(true);
                    if (openUrl) {
                        instance.platformRequest(platformUrl);
                    }
                } catch (Exception ex) {
                } finally {
                    instance.notifyDestroyed();
                }
                instance = null;
            }
        }
    }

    /**
     * Leaves instance set, so the guard in startApp turns the next startApp into a plain resume.
     */
    public void pauseApp() {
        stopPlayback();
        saveSettings();
    }

    /**
     * Prepares saved-game fields before saving. With a split active in state 5 and the second hand
     * not yet begun, it marks the second hand and calls GameState.settle. While a game is active
     * it stores the current state, and in state -3 with no pending prize action it stores the
     * previous state instead.
     */
    private static void syncState() {
        if (GameState.splitActive && GameCanvas.state == 5) {
            if (!GameCanvas.secondHand) {
                GameCanvas.secondHand = true;
                GameState.settle();
            }
        }
        if (GameCanvas.gameActive) {
            GameCanvas.savedState = GameCanvas.state;
        }
        if (GameCanvas.state == -3 && PrizeScreen.pendingAction == -1) {
            GameCanvas.savedState = GameCanvas.prevState;
        }
    }

    /**
     * stopPlayback runs while destroyed is still false, so the single-player branch waits for the
     * timing thread to silence the player. Any failure while saving or unloading is swallowed so
     * destruction finishes.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (instance != null && !destroyed) {
            stopPlayback();
            destroyed = true;
            try {
                syncState();
                saveSettings();
                GameCanvas.unload();
                Resources.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads three header ints, a length, the encoded bytes and a trailing check byte. On any
     * exception, including a missing resource, urlValid ends false and platformUrl keeps its
     * earlier value.
     */
    public static void loadUrl() {
        // Decodes the URL stored in the /pku resource
        DataInputStream in = null;

        try {
            in = new DataInputStream(instance.getClass().getResourceAsStream("/pku"));

            int seed = in.readInt();
            // Squaring and negating wraps in 32-bit arithmetic; the same step turns mask into the
            // starting key.
            int mask = seed * -seed;
            int multiplier = in.readInt() ^ mask;
            int key = mask * -mask;
            int modulus = in.readInt() ^ key;
            // Buffer size uses only the low 10 bits; the loop below runs over the full value
            int len = in.readUnsignedShort();

            byte[] buf = new byte[len & 0x3ff];
            in.readFully(buf);

            // Decrypt from the end: advance the key, XOR the byte, and sum the decoded bytes
            byte sum = 0;
            while (--len >= 0) {
                // Steps the key as a multiplicative sequence modulo modulus. Java's % keeps the
                // dividend's sign, so the key may be negative.
                key = key * multiplier % modulus;
                // The compound XOR narrows back to byte, so only the key's low 8 bits change the
                // data.
                buf[len] ^= key;
                // The byte sum wraps modulo 256, matching the single check byte read next.
                sum += buf[len];
            }

            urlValid = in.readByte() == sum;
            if (urlValid) {
                // The bytes become a UTF-8 string only after the check byte matches.
                platformUrl = new String(buf, "UTF-8");
            }
        } catch (Exception e) {
            urlValid = false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * The read order must mirror saveSettings field for field. On first run the store is created
     * empty, so getRecord(1) throws, the exception is printed, and the defaults stay. A record
     * that ends early leaves the fields already read with their new values.
     */
    public static void loadSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("parameters", true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            RippleScreen.selection = in.readInt();
            effectsEnabled = in.readBoolean();
            introEnabled = in.readBoolean();
            volume = in.readInt();
            GameState.hasSavedGame = in.readBoolean();
            if (GameState.hasSavedGame) {
                GameCanvas.savedState = in.readInt();
                GameCanvas.lastBetIndex = in.readInt();
                GameCanvas.selected = in.readInt();
                PrizeScreen.selected = in.readInt();
                GameState.doubled = in.readBoolean();
                GameState.splitActive = in.readBoolean();
                GameCanvas.secondHand = in.readBoolean();
                GameState.handFinished = in.readBoolean();
                GameState.insured = in.readBoolean();
                GameCanvas.shopAvailable = in.readBoolean();
                GameCanvas.hasLockedSlot = in.readBoolean();
                GameCanvas.doubleAllowed = in.readBoolean();
                GameCanvas.insuranceAllowed = in.readBoolean();
                GameCanvas.splitAllowed = in.readBoolean();
                GameCanvas.dealDone = in.readBoolean();
                GameCanvas.lockedCount = in.readInt();
                GameState.shoePos = in.readInt();
                GameCanvas.roundCount = in.readInt();
                // The shoe is always 156 ints, whatever shoePos holds.
                for (int i = 0; i < 156; i++) {
                    GameState.shoe[i] = in.readInt();
                }
                for (int i = 0; i < 7; i++) {
                    GameState.totals[i] = in.readInt();
                    GameState.counts[i] = in.readInt();
                    GameState.results[i] = in.readInt();
                    // Each hand's count, read just above, sets how many card ints follow, so the
                    // record length varies.
                    for (int j = 0; j < GameState.counts[i]; j++) {
                        GameState.cards[i][j] = in.readInt();
                    }
                }
                for (int i = 1; i < 7; i++) {
                    GameState.chips[i] = in.readInt();
                    GameState.bets[i] = in.readInt();
                    GameState.betIcons[i] = in.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    PrizeScreen.unlocked[i] = in.readBoolean();
                    GameCanvas.playerStatus[i] = in.readInt();
                    GameCanvas.lockedSlots[i] = in.readInt();
                }
                // Only hands 6 and 5 store card coordinates, in that order. Each value goes into
                // both cardPositions and cardTargets, so restored cards appear already at rest.
                for (int i = 0; i < GameState.counts[6]; i++) {
                    GameCanvas.cardPositions[6][i][0] = GameCanvas.cardTargets[6][i][0] = in.readInt();
                    GameCanvas.cardPositions[6][i][1] = GameCanvas.cardTargets[6][i][1] = in.readInt();
                }
                for (int i = 0; i < GameState.counts[5]; i++) {
                    GameCanvas.cardPositions[5][i][0] = GameCanvas.cardTargets[5][i][0] = in.readInt();
                    GameCanvas.cardPositions[5][i][1] = GameCanvas.cardTargets[5][i][1] = in.readInt();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Writes one record in the order loadSettings reads it. Exceptions are printed and the save is
     * dropped.
     */
    public static void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(RippleScreen.selection);
            out.writeBoolean(effectsEnabled);
            out.writeBoolean(introEnabled);
            out.writeInt(volume);
            out.writeBoolean(GameState.hasSavedGame);
            if (GameState.hasSavedGame) {
                out.writeInt(GameCanvas.savedState);
                out.writeInt(GameCanvas.lastBetIndex);
                out.writeInt(GameCanvas.selected);
                out.writeInt(PrizeScreen.selected);
                out.writeBoolean(GameState.doubled);
                out.writeBoolean(GameState.splitActive);
                out.writeBoolean(GameCanvas.secondHand);
                out.writeBoolean(GameState.handFinished);
                out.writeBoolean(GameState.insured);
                out.writeBoolean(GameCanvas.shopAvailable);
                out.writeBoolean(GameCanvas.hasLockedSlot);
                out.writeBoolean(GameCanvas.doubleAllowed);
                out.writeBoolean(GameCanvas.insuranceAllowed);
                out.writeBoolean(GameCanvas.splitAllowed);
                out.writeBoolean(GameCanvas.dealDone);
                out.writeInt(GameCanvas.lockedCount);
                out.writeInt(GameState.shoePos);
                out.writeInt(GameCanvas.roundCount);
                for (int i = 0; i < 156; i++) {
                    out.writeInt(GameState.shoe[i]);
                }
                for (int i = 0; i < 7; i++) {
                    out.writeInt(GameState.totals[i]);
                    out.writeInt(GameState.counts[i]);
                    out.writeInt(GameState.results[i]);
                    for (int j = 0; j < GameState.counts[i]; j++) {
                        out.writeInt(GameState.cards[i][j]);
                    }
                }
                for (int i = 1; i < 7; i++) {
                    out.writeInt(GameState.chips[i]);
                    out.writeInt(GameState.bets[i]);
                    out.writeInt(GameState.betIcons[i]);
                }
                for (int i = 0; i < 5; i++) {
                    out.writeBoolean(PrizeScreen.unlocked[i]);
                    out.writeInt(GameCanvas.playerStatus[i]);
                    out.writeInt(GameCanvas.lockedSlots[i]);
                }
                for (int i = 0; i < GameState.counts[6]; i++) {
                    // Stores targets rather than current positions, so a card still moving is
                    // restored at its destination.
                    out.writeInt(GameCanvas.cardTargets[6][i][0]);
                    out.writeInt(GameCanvas.cardTargets[6][i][1]);
                }
                for (int i = 0; i < GameState.counts[5]; i++) {
                    out.writeInt(GameCanvas.cardTargets[5][i][0]);
                    out.writeInt(GameCanvas.cardTargets[5][i][1]);
                }
            }
            byte[] data = baos.toByteArray();
            // The first addRecord on an empty store creates record 1; later saves overwrite that
            // record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            baos.close();
            out.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body of the timing thread. It holds the monitor of thread, and wait releases it so that
     * stopPlayback's synchronized notify can get in. Each pass seeks an effect to its start, waits
     * out the region or a notify, then marks stopped, rewinds the intro, and sets the volume to 0.
     * The player keeps running silently; sound is switched on and off through volume alone.
     */
    public static final void playbackLoop() {
        synchronized (thread) {
            while (!destroyed) {
                // An effect is sought to its start again before the wait, so its timed region
                // begins at its offset.
                if (currentTrack != 0) {
                    try {
                        player.setMediaTime(trackTimes[currentTrack * 2]);
                    } catch (Exception ex) {
                    }
                }
                try {
                    // A zero or negative waitMillis, such as the intro's -1, becomes an
                    // effectively endless wait that only a notify ends.
                    thread.wait(waitMillis > 0 ? waitMillis : Long.MAX_VALUE);
                } catch (InterruptedException ex) {
                }
                stopped = true;
                if (currentTrack == 0) {
                    try {
                        player.setMediaTime(trackTimes[currentTrack * 2]);
                    } catch (Exception ex) {
                    }
                }
                if (volumeControl != null) {
                    // Silencing rather than stopping keeps the looping player started, so the next
                    // region only needs a seek and a volume.
                    volumeControl.setLevel(0);
                }
            }
        }
    }

    /**
     * Ends with currentTrack at -1 whatever the branch. In the single-player branch, stopped
     * starts true and the volume at 0. The timing thread is started even if creating the player
     * failed. In the nine-player branch only the intro player gets the listener, so media events
     * come only from it.
     */
    public static final void initPlayers() throws Exception {
        if (useSoundApi) {
            Resources.setState(524442, 1);
            Resources.clearCache();
            sounds = new Sound[9];
            for (int i = 0; i < 9; i++) {
                sounds[i] = new Sound(Resources.loadBytes(524442 + i), 1);
            }
        } else if (!usePlayerApi) {
            Resources.setState(144, 1);
            Resources.clearCache();
            stopped = true;
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(144)), "audio/midi");
                player.realize();
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(0);
                player.addPlayerListener(instance);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            thread = new Thread(instance);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            Resources.setState(524433, 1);
            Resources.clearCache();
            players = new Player[9];
            volumeControls = new VolumeControl[9];
            for (int i = 0; i < 9; i++) {
                try {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(524433 + i)), "audio/midi");
                    players[i].realize();
                    volumeControls[i] = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
                    if (i == 0) {
                        players[i].addPlayerListener(instance);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        currentTrack = -1;
    }

    /**
     * Ids of 9 or more are ignored. In the first two branches, asking for the intro while it is
     * already current does nothing.
     */
    public static final void playTrack(int trackId) {
        if (trackId >= 9) {
            return;
        }
        if (useSoundApi) {
            if (currentTrack != 0 || trackId != 0) {
                stopPlayback();
                boolean isIntro = trackId == 0;
                if ((isIntro && introEnabled) || (!isIntro && effectsEnabled)) {
                    if (volume != 0) {
                        currentTrack = trackId;
                        sound = sounds[trackId];
                        // Gain scales volume 0–10 to 0–99; volume 5 gives 49.
                        sound.setGain((volume * 99) / 10);
                        // The intro is played with a loop count of 0 and effects with 1.
                        sound.play(trackId == 0 ? 0 : 1);
                    }
                }
            }
        } else if (usePlayerApi) {
            try {
                if (currentTrack != 0 || trackId != 0) {
                    if (player != null) {
                        // Frees the previous player before switching, since each track has its own
                        // Player.
                        player.deallocate();
                        player = null;
                    }
                    boolean isIntro = (trackId == 0);
                    if ((isIntro && introEnabled) || (!isIntro && effectsEnabled)) {
                        currentTrack = trackId;
                        player = players[trackId];
                        player.prefetch();
                        if (volume != 0) {
                            volumeControl = volumeControls[trackId];
                            // The level never goes below 29: volume 1 gives max(1,3)*99/10 = 29
                            // and volume 5 gives 49. With volume 0 the player is prefetched but
                            // not started.
                            volumeControl.setLevel((Math.max(volume, 3) * 99) / 10);
                            if (isIntro) {
                                player.setLoopCount(-1);
                            }
                            player.start();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopPlayback();
            }
        } else if (!busy) {
            busy = true;
            boolean isIntro = (trackId == 0);
            if ((isIntro && introEnabled) || (!isIntro && effectsEnabled)) {
                try {
                    boolean wasIntro = (currentTrack == 0);
                    // If the shared player is not running, it is started looping and placed at
                    // 10000 µs, with waitMillis 0 so the timing thread does not cut it short.
                    boolean wasIdle = player.getState() != Player.STARTED;
                    if (wasIdle) {
                        waitMillis = 0;
                        player.setLoopCount(-1);
                        player.prefetch();
                        player.start();
                        player.setMediaTime(10000L);
                    }
                    // The seek is skipped only when the intro is asked for, the intro is current
                    // and it has not been silenced.
                    if (stopped || !isIntro || !wasIntro) {
                        waitMillis = trackTimes[trackId * 2 + 1];
                        // A player that was just started has no region to end. Otherwise
                        // stopPlayback wakes the timing thread and waits until it has silenced the
                        // old region.
                        if (!wasIdle) {
                            stopPlayback();
                        }
                        stopped = false;
                        player.setMediaTime(trackTimes[trackId * 2]);
                        if (volume > 0) {
                            volumeControl.setLevel((volume * 100) / 10);
                        }
                    }
                    // Set after the branch, because stopPlayback has reset currentTrack to -1.
                    currentTrack = trackId;
                } catch (Exception e) {
                    e.printStackTrace();
                    stopPlayback();
                }
            } else {
                stopPlayback();
            }
            busy = false;
        }
    }

    /**
     * Every branch ends with currentTrack at -1.
     */
    public static final void stopPlayback() {
        if (useSoundApi) {
            if (sound != null) {
                sound.stop();
                sound = null;
            }
        } else if (usePlayerApi) {
            try {
                if (player != null) {
                    player.stop();
                    player.deallocate();
                    player = null;
                }
            } catch (Exception e) {
            }
        } else {
            // Once destroyed, stopped is set true at once so the spin cannot wait on a thread that
            // has left its loop. Otherwise stopped is cleared, the thread is notified, and this
            // call yields until playbackLoop sets it again.
            stopped = destroyed;
            synchronized (thread) {
                thread.notify();
            }
            do {
                Thread.yield();
            } while (!stopped);
        }
        currentTrack = -1;
    }

    /**
     * On deviceUnavailable, the nine-player back end drops its player, while the single-player
     * back end only stops it so it can be reused. On endOfMedia, the nine-player back end restarts
     * the intro, and the single-player back end rewinds to the intro's start when the intro is
     * current.
     */
    public void playerUpdate(Player activePlayer, String event, Object data) {
        if (event.equals("deviceAvailable")) {
            if (pendingAvailable) {
                pendingAvailable = false;
                playTrack(0);
            }
        } else if (event.equals("deviceUnavailable")) {
            pendingAvailable = currentTrack == 0 && !stopped;
            if (usePlayerApi) {
                stopPlayback();
            } else {
                try {
                    activePlayer.stop();
                } catch (MediaException me) {
                }
            }
        } else if (event.equals("endOfMedia")) {
            if (usePlayerApi) {
                stopPlayback();
                playTrack(0);
            } else if (currentTrack == 0) {
                try {
                    activePlayer.setMediaTime(trackTimes[0]);
                } catch (MediaException me) {
                }
            }
        }
    }

    /**
     * Started by initPlayers at maximum priority for the single-player back end only.
     */
    public void run() {
        playbackLoop();
    }
}
