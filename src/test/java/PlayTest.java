/*
 * End-to-end tests that drive the game through `Phone` key presses and waits, then check
 * `GameFlow` labels and `Main` state. Each test starts from `Phone.fresh`, `Phone.open` or
 * `Phone.play`, so it does not rely on another test's leftovers. `Phone.clear` and `Phone.place`
 * set up exact visitors and items, so scores and counts can be checked to the point. Several tests
 * sleep on real time, so their timing limits are part of what they check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playGoesThroughModeHowToPlayAndIntroIntoTyping() throws Exception {
        // Starts from a fresh state, so the mode, how-to-play and intro screens are all expected
        // in order.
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
        // Takes the mode under the cursor after moving left, so the later timed-mode check follows
        // whatever was chosen.
        String mode = Phone.game.getItemLabel(GameFlow.getCursor());
        Phone.press(Phone.RIGHT);
        Phone.await(14, 1000);
        Phone.await(13, 1500);
        assertEquals("Done", GameFlow.getSlotLabel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(19, 1000);
        // The intro text must include the first stage's name.
        assertTrue(Phone.game.getDefaultText().indexOf(Phone.game.getStageName(0)) != -1);
        Phone.press(Phone.FIRE);
        Phone.await(16, 1000);
        Phone.await(17, 2000);
        // The running game's timed flag must agree with the mode label chosen earlier.
        assertEquals(mode.equals("Timed"), Phone.game.isTimedMode());
    }

    @Test
    public void stageChoiceShowsWithMoreStagesAndStartsTheChosenStage() throws Exception {
        Phone.open();
        // The code is typed before the menu; the test then expects the stage list, where DOWN
        // moves the stage by one.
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
        // Steps up until stage 1, so the intro shown next is the one the test knows.
        while (Phone.game.stage != 1) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(15, 1000);
        Phone.await(19, 1500);
        // For the chosen stage, the intro text equals string 2.
        assertEquals(Phone.game.getString(2), Phone.game.getDefaultText());
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(17, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(2, 1000);
    }

    @Test
    public void typingRemovesLettersScoresAndFinishesWordsWithCombosAndMisses() throws Exception {
        // The visitors are placed 1500 apart on either side, so neither reaches the figure during
        // the test.
        Phone.play("Score");
        Main game = Phone.game;
        Phone.clear();
        Entity visitor = Phone.place(1, "AD", 1500, 0);
        Entity other = Phone.place(1, "G", -1500, 0);
        int score = game.getScore();
        // Key 2 matches 'A', the first letter of "AD": one letter scores 20 and opens one pop-up.
        Phone.press('2');
        assertEquals(1, visitor.charIndex);
        assertEquals(score + 20, game.getScore());
        assertEquals("pop-up", 1, Phone.count(2));
        Phone.press('3');
        // Key 3 finishes "AD": 20 for the letter plus 250 for the word, so 290 above the start.
        assertEquals(score + 20 + 20 + 250, game.getScore());
        // The finished visitor must be gone, leaving fewer than two.
        assertFalse(Phone.count(1) == 2);
        assertEquals("flash", 1, Phone.count(4));
        assertFalse(other.isRecent());
        // Key 9 matches no letter of "G", so it is a miss; the test expects it to mark the other
        // visitor as recent.
        Phone.press('9');
        assertTrue("hurry", other.isRecent());
        Phone.clear();
        Phone.place(1, "B", 1500, 0);
        Phone.place(1, "C", -1500, 0);
        score = game.getScore();
        Phone.press('2');
        // One press of key 2 finishes both "B" and "C": each gives 20 + 250, and the combo adds
        // 1999, for 2539 in all.
        assertEquals(score + 2 * (20 + 250) + 1999, game.getScore());
        assertEquals("heart", 1, Phone.count(6));
    }

    /**
     * Places one item of the given variant, with the matching label from string 56 + variant,
     * types that label, and checks that the item was taken.
     */
    private static void collect(int variant) throws Exception {
        Phone.clear();
        Entity item = Phone.place(5, Phone.game.getString(56 + variant), 1500, -1500);
        item.variant = variant;
        Phone.typeWord(item.label);
        assertEquals("collected", 0, Phone.count(5));
    }

    @Test
    public void itemsGiveLettersDoubleScoreLifeSlowTimeAndClear() throws Exception {
        Phone.play("Score");
        Main game = Phone.game;
        collect(3);
        assertEquals(2, game.getMultiplier());
        // The life item raises lives to 3; a second one leaves them at 3, as the next check
        // expects.
        collect(4);
        assertEquals(3, game.getLives());
        collect(4);
        assertEquals(3, game.getLives());
        collect(5);
        assertTrue(game.isBoostActive());
        Phone.clear();
        Entity first = Phone.place(1, "W", 1500, 0);
        Entity second = Phone.place(1, "WX", -1500, 0);
        int score = game.getScore();
        // With the multiplier at 2, the clearing item removes both visitors and itself; each
        // word's 250 is doubled, so at least 1000 more points.
        Entity item = Phone.place(5, game.getString(63), 1500, -1500);
        item.variant = 7;
        Phone.typeWord(item.label);
        List<Entity> left = Arrays.asList(game.entities);
        assertFalse(left.contains(first) || left.contains(second) || left.contains(item));
        assertTrue(game.getScore() >= score + 2 * 2 * 250);
        // Variants 0 and 1 set bits 1 and 2 of the collected mask, so it reads 3; the bonus only
        // begins once variant 2 is also taken.
        collect(0);
        collect(1);
        assertEquals(3, game.getCollectedBits());
        assertFalse(game.isBonusActive());
        collect(2);
        // The bonus starts a short time after the last item, not at once.
        Thread.sleep(100);
        assertTrue(game.isBonusActive());
        assertEquals(5, game.scene);
    }

    @Test
    public void aVisitorReachingTheFigureCostsALifeAndSendsAllVisitorsAway() throws Exception {
        Phone.play("Timed");
        Main game = Phone.game;
        Phone.clear();
        Phone.place(1, "4", 1500, 0);
        // A visitor placed at x 0 is already at the figure, so within 400 ms a life is lost and
        // every visitor is removed.
        Phone.place(1, "5", 0, 0);
        Thread.sleep(400);
        assertEquals(1, game.getLives());
        assertEquals(0, Phone.count(1));
        Entity visitor = Phone.place(1, "4", 1500, 0);
        Phone.press('4');
        // Right after a hit, a matching key is ignored.
        assertEquals("typing waits after a hit", 0, visitor.charIndex);
        // After 2.7 s typing works again, and the one-letter word is finished and removed.
        Thread.sleep(2700);
        Phone.press('4');
        assertEquals(0, Phone.count(1));
    }

    @Test
    public void pauseStopsMusicAndClockUntilOkAndHidingPausesToo() throws Exception {
        Phone.play("Timed");
        Main game = Phone.game;
        Thread.sleep(2300);
        assertTrue("clock", game.getRoundTime() >= 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(26, 500);
        assertNull(Phone.music());
        // The clock must hold still while paused and move on only after OK.
        int time = game.getGameTime();
        Thread.sleep(300);
        assertEquals(time, game.getGameTime());
        Phone.press(Phone.FIRE);
        Phone.await(17, 500);
        assertTrue(game.getGameTime() > time);
        assertEquals(javax.microedition.media.Player.STARTED, Phone.music().getState());
        // Hiding the canvas must pause just as the soft key does.
        game.canvas.hideNotify();
        Phone.await(26, 500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(17, 500);
    }

    @Test
    public void quitAsksAndNoPlaysOnWhileYesReturnsToTheMenu() throws Exception {
        Phone.play("Timed");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(31, 500);
        // The quit prompt's slots are Yes on the left and No on the right.
        assertEquals("Yes", GameFlow.getSlotLabel(0));
        assertEquals("No", GameFlow.getSlotLabel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17, 500);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(31, 500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(2, 500);
    }

    @Test
    public void codesAddPointsStartTheBonusFinishAndLose() throws Exception {
        Phone.play("Timed");
        Main game = Phone.game;
        int score = game.getScore();
        Phone.type("*6672#");
        assertTrue(game.getScore() >= score + 1000);
        Phone.type("*5566#");
        assertTrue(game.isBonusActive());
        // The buffer starts with '|' and every drawn string is closed with '|', so "|37|" matches
        // only a string that is exactly "37".
        final StringBuffer drawn = new StringBuffer("|");
        // The game's lock is held while the counter is set and the frame painted.
        synchronized (game) {
            game.bonusHits = 37;
            game.paintFrame(new Graphics() {
                public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
                    drawn.append(data, offset, length).append('|');
                }
            }, game.canvas.getWidth(), game.canvas.getHeight());
        }
        assertTrue("bonus counter in " + drawn, drawn.toString().indexOf("|37|") != -1);
        Phone.type("*1234#");
        Phone.await(22, 500);
        Phone.await(28, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(2, 500);
        Phone.play("Score");
        // In Score mode this code leaves the state at 17, unlike in Timed mode.
        Phone.type("*1234#");
        assertEquals(17, GameFlow.getState());
        Phone.type("*2667#");
        Phone.await(30, 500);
        Phone.await(27, 1500);
        Phone.press(Phone.FIRE);
    }
}
