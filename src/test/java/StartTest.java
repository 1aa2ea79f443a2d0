import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
}
