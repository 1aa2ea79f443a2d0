/*
 * Checks the main-menu items in the running emulator: the sound switch and how it is saved, the
 * help pager's page turning and soft keys, the unlock code with the high-score lists, exiting, and
 * a pager built apart from the game. These tests do not call fresh(). They work from whatever
 * state the shared emulator holds and reach the menu through Phone.open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
    @Test
    public void soundFlipsStartsOrStopsTheMusicAndIsSavedAcrossARestart() throws Exception {
        Phone.mainMenu("Sound");
        Main game = Phone.game;
        // Strings 14 and 15 are On and Off, so 14 plus the flag gives the label.
        assertEquals("On", game.getString(14 + game.getOptionFlag(3)));
        assertEquals(Player.STARTED, Phone.music().getState());
        Phone.press(Phone.FIRE);
        assertEquals("Off", game.getString(14 + game.getOptionFlag(3)));
        // Turning sound off drops the player to null and saves 0 as byte 0 of the record.
        assertNull(Phone.music());
        assertEquals(0, Phone.saved()[0]);
        // After the restart the Off setting is read back from the record, and no music starts.
        game = Phone.restart();
        Phone.mainMenu("Sound");
        assertEquals("Off", game.getString(14 + game.getOptionFlag(3)));
        assertNull(Phone.music());
        Phone.press(Phone.FIRE);
        assertEquals("On", game.getString(14 + game.getOptionFlag(3)));
        assertEquals(Player.STARTED, Phone.music().getState());
    }

    @Test
    public void helpTurnsPagesOffersMoreWhileMoreFollowAndDoneReturns() throws Exception {
        Phone.mainMenu("Help");
        Phone.press(Phone.FIRE);
        Phone.await(11, 1000);
        TextPager help = Phone.game.getActivePager();
        int pages = help.getPageCount();
        // At least three pages are needed for the DOWN, UP and page-turning checks below.
        assertTrue("pages: " + pages, pages >= 3);
        Phone.press(Phone.DOWN);
        assertEquals(1, help.getPageIndex());
        Phone.press(Phone.UP);
        assertEquals(0, help.getPageIndex());
        for (int page = 1; page < pages; page++) {
            assertEquals("More", GameFlow.getSlotLabel(0));
            // Alternates FIRE and SOFT_LEFT to show that both turn the page while More is offered.
            Phone.press(page % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
            assertEquals(page, help.getPageIndex());
        }
        // On the last page slot 0 is empty and slot 1 reads Done. LEFT returns to the menu here,
        // and SOFT_RIGHT does the same below.
        assertNull(GameFlow.getSlotLabel(0));
        assertEquals("Done", GameFlow.getSlotLabel(1));
        Phone.press(Phone.LEFT);
        Phone.await(2, 1000);
        Phone.mainMenu("Help");
        Phone.press(Phone.FIRE);
        Phone.await(11, 1000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(2, 1000);
    }

    @Test
    public void unlockCodeOpensAllStagesAndHighScoresListThem() throws Exception {
        Phone.open();
        Phone.type("*8655#");
        assertEquals(8, Phone.game.getStageCount());
        assertEquals(8, Phone.saved()[1]);
        Phone.mainMenu("High scores");
        Phone.press(Phone.FIRE);
        Phone.await(9, 1000);
        assertEquals(8, Phone.game.getItemCount());
        int stage = Phone.game.stage;
        Phone.press(Phone.DOWN);
        // DOWN shows the next stage's list, wrapping from 7 to 0.
        assertEquals((stage + 1) % 8, Phone.game.stage);
        // Each of these keys leaves the high scores for the menu, and the loop reopens the list
        // after each one.
        int[] leave = {Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.LEFT};
        for (int key : leave) {
            Phone.press(key);
            Phone.await(2, 1000);
            Phone.mainMenu("High scores");
            Phone.press(Phone.FIRE);
            Phone.await(9, 1000);
        }
        Phone.press(Phone.RIGHT);
        Phone.await(2, 1000);
    }

    @Test
    public void exitEndsTheMidletAndSavesOnTheWayOut() throws Exception {
        Phone.mainMenu("Play");
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT on the menu ends the MIDlet (state 0). The record is written on the way out,
        // with the stage count in byte 1.
        Phone.await(0, 1000);
        assertNotNull(Phone.saved());
        assertTrue(Phone.game.getStageCount() == Phone.saved()[1]);
    }

    @Test
    public void aPagerMadeWithoutTheGameLaysOutThroughTheRunningGame() throws Exception {
        Phone.open();
        TextPager pager = new TextPager();
        // The pager is created directly rather than taken from the game, yet it lays out through
        // the running instance; the short text fits on one page of 120 by 60.
        pager.setLayout(Main.packRect(0, 0, 120, 60), 0, 2);
        pager.setText("Visitors walk up to you");
        assertEquals(1, pager.getPageCount());
    }
}
