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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Main game;

    static Main start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        return awaitStart();
    }

    /** Starts the MIDlet anew in the same emulator, so it keeps its record stores. */
    static Main restart() throws Exception {
        Main old = game;
        Method start = MIDletBridge.getMicroEmulator().getClass().getDeclaredMethod("startMidlet", Class.class,
                MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), Main.class, null);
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
        }
        if (GameFlow.getState() == 3) {
            press(FIRE);
        }
        await(2, 3000);
        return game;
    }

    /** The game's saved record: sound, unlocked stages, best scores, names. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The music player the game runs now, or null. */
    static Player music() throws Exception {
        Field field = Main.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(game);
    }

    private static Main awaitStart() throws Exception {
        while (Main.instance == null) {
            Thread.sleep(20);
        }
        game = Main.instance;
        await(3, 15000);
        return game;
    }

    static void press(int key) throws InterruptedException {
        game.onKeyPressed(key);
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
        for (int i = 0; i < 4 && !label.equals(game.getItemLabel(GameFlow.getCursor())); i++) {
            press(DOWN);
        }
        assertEquals(label, game.getItemLabel(GameFlow.getCursor()));
    }
}
