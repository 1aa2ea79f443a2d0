/*
 * Runs whole games in the emulator through the Phone helper and checks how play ends: finishing a
 * timed stage, losing the last life in each mode, typing and storing a high-score name, and what
 * survives a restart. Each test starts with Phone.fresh(), so saved progress from earlier tests
 * does not carry over. Each test then moves from state to state by key presses and await calls
 * whose waits cover the state timeouts set by MakeResources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {
    /** Finishes the timed stage being played and confirms the result with OK. */
    private static void finishStage() throws Exception {
        Phone.type("*1234#");
        // The waits follow the state timeouts. State 22 lasts 1000 ms, so 25 is awaited for 1500
        // ms; 25 lasts 300 ms, so 28 is awaited for 1000 ms.
        Phone.await(22, 500);
        Phone.await(25, 1500);
        Phone.await(28, 1000);
        // Slot 0 shows OK and slot 1 shows Menu; FIRE then takes the OK path.
        assertEquals("OK", GameFlow.getSlotLabel(0));
        assertEquals("Menu", GameFlow.getSlotLabel(1));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void timedStageEndShowsTheResultUnlocksTheNextStageAndEndsAfterTheLast() throws Exception {
        Main game = Phone.fresh();
        Phone.play("Timed");
        finishStage();
        // A newly unlocked stage leads through state 20 to 21. The count of unlocked stages
        // reaches 2, and byte 1 of the saved record holds the same count.
        Phone.await(21, 1000);
        assertEquals(2, game.getStageCount());
        assertEquals(2, Phone.saved()[1]);
        Phone.press(Phone.FIRE);
        Phone.await(19, 1000);
        assertEquals(1, game.stage);
        Phone.press(Phone.SOFT_LEFT);
        // The 2000 ms wait covers the 500 ms and 700 ms timeouts of states 16 and 23 on the way
        // into play.
        Phone.await(17, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(2, 500);
        // Replaying stage 0, which is already finished, goes to 19 instead of 21, and the stage
        // count stays at 2.
        game.stage = 0;
        Phone.play("Timed");
        finishStage();
        Phone.await(19, 1000);
        assertEquals(1, game.stage);
        assertEquals(2, game.getStageCount());
        Phone.open();
        // This code unlocks all eight stages, so stage 7, the last, can be chosen. Finishing it
        // leads to state 6, and FIRE there returns to the menu.
        Phone.type("*8655#");
        game.stage = 7;
        Phone.play("Timed");
        finishStage();
        Phone.await(6, 1000);
        Phone.press(Phone.FIRE);
        Phone.await(2, 500);
    }

    @Test
    public void losingTheLastLifeEndsTheGameByMode() throws Exception {
        Phone.fresh();
        Phone.play("Timed");
        // In Timed mode the game ends through state 30 (800 ms) and state 29 (2500 ms) to the
        // menu, hence the 1500 ms and 3000 ms waits. Score mode stops at 27, which has no timeout,
        // until FIRE is pressed.
        Phone.type("*2667#");
        Phone.await(30, 500);
        Phone.await(29, 1500);
        Phone.await(2, 3000);
        Phone.play("Score");
        Phone.type("*2667#");
        Phone.await(27, 1500);
        Thread.sleep(500);
        assertEquals(27, GameFlow.getState());
        Phone.press(Phone.FIRE);
        Phone.await(2, 500);
    }

    /** Loses a score-mode game with the given thousands of points and reaches the name entry. */
    private static int reachNameEntry(int thousands) throws Exception {
        Phone.play("Score");
        for (int i = 0; i < thousands; i++) {
            Phone.type("*6672#");
        }
        // The score is read before losing because the caller compares it with the stored entry.
        int score = Phone.game.getScore();
        Phone.type("*2667#");
        Phone.await(27, 1500);
        Phone.press(Phone.FIRE);
        // With points scored, FIRE on 27 leads to name entry (24) instead of the menu.
        Phone.await(24, 500);
        return score;
    }

    @Test
    public void nameEntryTypesByMultiTapDeletesAddsSpacesAndStoresTheName() throws Exception {
        Main game = Phone.fresh();
        reachNameEntry(1);
        // Two quick presses of 2 give B. The 1100 ms sleep lets the letter settle, so the next
        // press of 3 starts a new letter, D.
        Phone.type("22");
        assertEquals("B", game.nameText);
        Thread.sleep(1100);
        Phone.type("3");
        assertEquals("BD", game.nameText);
        // LEFT removes the D and RIGHT adds a space.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        Thread.sleep(1100);
        Phone.type("4567894567");
        // Only nine characters are kept: after B, the space and G J M P T W G, the presses of 5, 6
        // and 7 add nothing.
        assertEquals("B GJMPTWG", game.nameText);
        Phone.press(Phone.FIRE);
        Phone.await(9, 1000);
        assertEquals("B GJMPTWG", game.getScoreName(0, 2));
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(2, 500);
        reachNameEntry(2);
        for (int i = 0; i < 9; i++) {
            // Key code -8 deletes one character; nine presses empty the name, and an empty name is
            // listed as "--".
            Phone.press(-8);
        }
        assertEquals("", game.nameText);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(9, 1000);
        assertEquals("--", game.getScoreName(0, 1));
    }

    @Test
    public void progressIsSavedAndShowsAfterARestart() throws Exception {
        Phone.fresh();
        Phone.mainMenu("Sound");
        Phone.press(Phone.FIRE);
        int score = reachNameEntry(1);
        Phone.type("7");
        Phone.press(Phone.FIRE);
        Phone.await(9, 1000);
        int rank = 0;
        while (!"P".equals(Phone.game.getScoreName(0, rank))) {
            rank++;
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.play("Timed");
        finishStage();
        Phone.await(21, 1000);
        Main game = Phone.restart();
        Phone.mainMenu("Sound");
        // Flag 3 is 1 because the FIRE on Sound turned sound off. The flag, the stage count, the
        // name and the score all come back from the record after the restart.
        assertEquals(1, game.getOptionFlag(3));
        assertEquals(2, game.getStageCount());
        assertEquals("P", game.getScoreName(0, rank));
        assertEquals(score, game.getScoreValue(0, rank));
        Phone.mainMenu("Play");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The stage list (state 7) shows both unlocked stages. Each SOFT_RIGHT steps back one
        // level, first to the mode list and then to the menu.
        Phone.await(7, 500);
        assertEquals(2, game.getItemCount());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(2, 500);
    }
}
