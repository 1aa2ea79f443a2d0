import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: runs the game in MicroEmulator's Headless mode inside the test's JVM and presses
 * keys through Main's key handlers, as the canvas does. A key stays down across a game tick.
 */
final class Phone {
    /**
     * The negative codes are the arrows, FIRE and soft keys as press() hands them to Main. Digits,
     * '*' and '#' go as their char codes, so '5' is 53 and '#' is 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Main game;

    static Main start() throws Exception {
        // The system class loader makes the MIDlet's classes the same ones the test sees, so
        // static state such as GameFlow's is shared. Memory record stores outlive a restart but
        // not the JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        return awaitStart();
    }

    /** Starts the MIDlet anew in the same emulator, so it keeps its record stores. */
    static Main restart() throws Exception {
        Main old = game;
        // startMidlet is not public, so it is reached through reflection, with a null
        // MIDletAccess.
        Method start = MIDletBridge.getMicroEmulator().getClass().getDeclaredMethod("startMidlet", Class.class,
                MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), Main.class, null);
        // The new MIDlet replaces Main.instance; waiting for the change keeps the old one from
        // being returned.
        while (Main.instance == old) {
            Thread.sleep(20);
        }
        return awaitStart();
    }

    /** The running MIDlet in the main menu: started, or started anew once it has exited. */
    static Main open() throws Exception {
        if (game == null) {
            start();
        } else if (GameFlow.getState() == 0) {
            restart();
        } else if (GameFlow.getState() == 19) {
            press(SOFT_LEFT);
            await(17, 2000);
        }
        if (GameFlow.getState() == 17) {
            press(SOFT_RIGHT);
            press(SOFT_LEFT);
        }
        if (GameFlow.getState() == 3) {
            press(FIRE);
        }
        await(2, 3000);
        return game;
    }

    /** Exits the MIDlet, drops its saved record and starts it anew in the main menu. */
    static Main fresh() throws Exception {
        if (game == null) {
            return open();
        }
        if (GameFlow.getState() != 0) {
            game.exit();
        }
        // listRecordStores returns null when no store exists, and deleteRecordStore would then
        // throw.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("gamedata");
        }
        restart();
        return open();
    }

    /** The game's saved record: sound, unlocked stages, best scores, names. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        // The game keeps everything in record 1. Opening with false throws if the store does not
        // exist.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The music player the game runs now, or null. */
    static Player music() throws Exception {
        // player is private, hence the reflection; it is null while the sound is off.
        Field field = Main.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(game);
    }

    private static Main awaitStart() throws Exception {
        while (Main.instance == null) {
            Thread.sleep(20);
        }
        game = Main.instance;
        // Startup runs 33, 32 and 1 (1500 ms each) before 3, so the wait is long.
        await(3, 15000);
        return game;
    }

    static void press(int key) throws InterruptedException {
        game.onKeyPressed(key);
        // The key is held 150 ms so a game tick sees it down; the 80 ms gap keeps presses apart.
        Thread.sleep(150);
        game.onKeyReleased(key);
        Thread.sleep(80);
    }

    /** Types digits, '*' and '#'. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Presses the digit key of each letter of a word, as a player types it. */
    static void typeWord(String word) throws InterruptedException {
        for (int i = 0; i < word.length(); i++) {
            // A letter found on several keys presses each of them, in key order.
            for (int key = 0; key < 10; key++) {
                if (Main.keyLabels[key].indexOf(word.charAt(i)) != -1) {
                    press('0' + key);
                }
            }
        }
    }

    /** From the main menu into play in the given mode, through the stage choice and the texts. */
    static void play(String mode) throws Exception {
        mainMenu("Play");
        press(FIRE);
        await(4, 1000);
        // This loops without end if mode is not in the list.
        while (!mode.equals(game.getItemLabel(GameFlow.getCursor()))) {
            press(DOWN);
        }
        press(FIRE);
        long end = System.currentTimeMillis() + 10000;
        // Steps past the stage list (7), stage text (19) and how-to-play text (13) until play
        // starts, for at most 10 s.
        while (GameFlow.getState() != 17 && System.currentTimeMillis() < end) {
            int state = GameFlow.getState();
            if (state == 7 || state == 19) {
                press(SOFT_LEFT);
            } else if (state == 13) {
                press(SOFT_RIGHT);
            } else {
                Thread.sleep(20);
            }
        }
        // With 0 ms this only checks the state after the 100 ms pause.
        await(17, 0);
    }

    /** Places a standing visitor (kind 1) or item (kind 5) with the given word. */
    static Entity place(int kind, String word, int x, int y) {
        // Fields are set under the game's monitor, so code that also locks on the game sees the
        // entity only complete. Speed 0 keeps it standing.
        synchronized (game) {
            Entity entity = kind == 1 ? Entity.spawnPrompt(game, 0) : Entity.spawnBonus(game);
            entity.posX = x;
            entity.posY = y;
            entity.speed = 0;
            entity.label = word;
            return entity;
        }
    }

    /** Takes every visitor, item and effect off the floor. */
    static void clear() {
        synchronized (game) {
            for (int i = 0; i < game.entities.length; i++) {
                // Dormant entities are left as they are.
                if (game.entities[i] != null && !game.entities[i].isDormant()) {
                    game.entities[i].remove();
                }
            }
        }
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < game.entities.length; i++) {
            Entity entity = game.entities[i];
            if (entity != null && entity.kind == kind) {
                n++;
            }
        }
        return n;
    }

    static void await(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameFlow.getState() != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100); // the new state's entry work runs after the state is set
        assertEquals("state", state, GameFlow.getState());
    }

    /** The main menu, with the cursor on the given label. */
    static void mainMenu(String label) throws Exception {
        open();
        // At most four DOWN presses, enough for the main menu's items.
        for (int i = 0; i < 4 && !label.equals(game.getItemLabel(GameFlow.getCursor())); i++) {
            press(DOWN);
        }
        assertEquals(label, game.getItemLabel(GameFlow.getCursor()));
    }
}
