import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playGoesThroughModeHowToPlayAndIntroIntoTyping() throws Exception {
        Phone.fresh();
        Phone.mainMenu("Play");
        Phone.press(Phone.FIRE);
        Phone.await(4, 1000);
        assertEquals("Timed", GameFlow.getQueueLabel(0));
        assertEquals("Score", GameFlow.getQueueLabel(1));
        Phone.press(Phone.LEFT);
        Phone.await(2, 1000);
        Phone.press(Phone.FIRE);
        Phone.await(4, 1000);
        String mode = Phone.game.getItemLabel(GameFlow.getCursor());
        Phone.press(Phone.RIGHT);
        Phone.await(14, 1000);
        Phone.await(13, 1500);
        assertEquals("Done", GameFlow.getSlotLabel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(19, 1000);
        assertTrue(Phone.game.getDefaultText().indexOf(Phone.game.getStageName(0)) != -1);
        Phone.press(Phone.FIRE);
        Phone.await(16, 1000);
        Phone.await(17, 2000);
        assertEquals(mode.equals("Timed"), Phone.game.isTimedMode());
    }

    @Test
    public void stageChoiceShowsWithMoreStagesAndStartsTheChosenStage() throws Exception {
        Phone.open();
        Phone.type("*8655#");
        Phone.mainMenu("Play");
        Phone.press(Phone.FIRE);
        Phone.await(4, 1000);
        Phone.press(Phone.FIRE);
        Phone.await(7, 1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(4, 1000);
        Phone.press(Phone.FIRE);
        Phone.await(7, 1000);
        int stage = Phone.game.stage;
        Phone.press(Phone.DOWN);
        assertEquals(stage + 1, Phone.game.stage);
        while (Phone.game.stage != 1) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(15, 1000);
        Phone.await(19, 1500);
        assertEquals(Phone.game.getString(2), Phone.game.getDefaultText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(17, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(2, 1000);
    }

    @Test
    public void typingRemovesLettersScoresAndFinishesWordsWithCombosAndMisses() throws Exception {
        Phone.play("Score");
        Main game = Phone.game;
        Thread.sleep(1000);
        Phone.clear();
        Entity visitor = Phone.place(1, "AD", 1500, 0);
        Entity other = Phone.place(1, "G", -1500, 0);
        int score = game.getScore();
        Phone.press('2');
        assertEquals(1, visitor.charIndex);
        assertEquals(score + 20, game.getScore());
        assertEquals("pop-up", 1, Phone.count(2));
        Phone.press('3');
        assertEquals(score + 20 + 20 + 250, game.getScore());
        assertFalse(Phone.count(1) == 2);
        assertEquals("flash", 1, Phone.count(4));
        assertFalse(other.isRecent());
        Phone.press('9');
        assertTrue("hurry", other.isRecent());
        Phone.clear();
        Phone.place(1, "B", 1500, 0);
        Phone.place(1, "C", -1500, 0);
        score = game.getScore();
        Phone.press('2');
        assertEquals(score + 2 * (20 + 250) + 1999, game.getScore());
        assertEquals("heart", 1, Phone.count(6));
    }
}
