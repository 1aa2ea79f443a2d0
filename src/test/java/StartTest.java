/*
 * Startup tests: loading through the splash screens to the main menu, how `pauseApp` and
 * `startApp` stop and restart the game clock, and the PNG encoder's quarter turns of an indexed
 * image. The menu test checks `GameFlow`'s slot and queue labels. The image test decodes the
 * encoder's output with `Image.createImage` and reads the pixels back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThroughTheSplashesToTheTitleAndTheMainMenu() throws Exception {
        Main game = Phone.start();
        assertTrue("title signs", game.fillComplete && game.scene == 4);
        Phone.press(Phone.FIRE);
        Phone.await(2, 2000);
        assertEquals("Select", GameFlow.getSlotLabel(0));
        assertEquals("Exit", GameFlow.getSlotLabel(1));
        assertEquals(4, GameFlow.getQueueSize());
        String[] items = {"Play", "High scores", "Help", "Sound"};
        for (int i = 0; i < 4; i++) {
            assertEquals(items[i], GameFlow.getQueueLabel(i));
        }
        assertEquals(0, game.getOptionFlag(3));
        assertNull(game.errorMessage);
    }

    @Test
    public void pausingTheAppStopsTheClockAndStartingItRunsItAgain() throws Exception {
        Main game = Phone.open();
        game.pauseApp();
        int time = GameFlow.now();
        Thread.sleep(1000);
        game.startApp();
        Thread.sleep(300);
        // The 1000 ms spent paused must not count: only about the 300 ms after the restart should,
        // so a result of 900 or more means the pause was ignored.
        int run = GameFlow.now() - time;
        assertTrue("ran " + run, run > 0 && run < 900);
    }

    @Test
    public void aQuarterTurnOfAnIndexedImageSwapsItsSides() throws Exception {
        Main game = Phone.open();
        byte[] palette = new byte[18];
        for (int i = 0; i < 6; i++) {
            // Only the red channel is set, to 40 times the index, so each pixel's red value
            // divided by 40 gives back its palette index.
            palette[i * 3] = (byte) (40 * i);
        }
        byte[] out = new byte[1000];
        // a 3x2 image of indices 0 1 2 / 3 4 5; each turn gives a 2x3 image
        int[][] turned = {null, {2, 5, 1, 4, 0, 3}, null, {3, 0, 4, 1, 5, 2}};
        // Only transforms 1 and 3 are tried; each turns the 3x2 input into a 2x3 image.
        for (int transform = 1; transform < 4; transform += 2) {
            int length = game.encodePng(out, new byte[] {0, 1, 2, 3, 4, 5}, 3, 2, palette, transform, false);
            Image image = Image.createImage(out, 0, length);
            assertEquals(2, image.getWidth());
            assertEquals(3, image.getHeight());
            int[] rgb = new int[6];
            image.getRGB(rgb, 0, 2, 0, 0, 2, 3);
            for (int i = 0; i < 6; i++) {
                // Red is bits 16 to 23; for transform 1 the first pixel holds index 2, so red 80.
                assertEquals("transform " + transform + " pixel " + i, 40 * turned[transform][i], rgb[i] >> 16 & 0xff);
            }
        }
    }
}
