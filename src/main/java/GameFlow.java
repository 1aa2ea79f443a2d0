/*
 * A static, table-driven screen state machine: Main.getTableValue supplies a row per state in
 * table 0, entry types in table 1, conditional sequences in table 2 and bindings of (state, entry,
 * op, effect, condition) in table 3. initialize must run first, since every method uses the static
 * game, and it ends by entering state 33. changeState runs the old state's leave effect, then
 * loads the new state's enter effect, entry list and timeout. executeAction checks a binding's
 * condition, runs its effect, then applies its op only if the effect left the state unchanged.
 * render and updateState are driven each frame and read the shared dirty, ready and deadline
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameFlow {
    // Bit n of flags[i] makes entry i available in state n.
    private static final long[] flags = new long[24];
    /**
     * One saved cursor per state number 0..33, kept across visits so returning to a state restores
     * its selection.
     */
    private static final int[] cursors = new int[34];

    private static Main game;
    private static final Stopwatch clock = new Stopwatch();

    private static int state = 0;
    /**
     * Indexed by an entry's table 1 type, which must be 0..3 for non-list types; -1 marks an empty
     * slot.
     */
    private static int[] slots = new int[4];
    /**
     * Type 2 entries in the order updateEntries queued them; queueSize counts the valid ones.
     */
    private static int[] queue = new int[16];
    /**
     * Reset only by clearSlots, so entries accumulate until then; more than 16 queued entries
     * would overflow the queue.
     */
    private static int queueSize;
    /**
     * Time at which the current state's timeout started, set by resetDeadline.
     */
    private static int baseTime;
    /**
     * Integer.MAX_VALUE means no timeout; once now passes it, updateState fires entry 24.
     */
    private static int deadline = Integer.MAX_VALUE;
    private static boolean dirty;
    private static boolean updatePending;
    /**
     * Set only for states whose table 0 column 4 is 1.
     */
    private static TextPager overlay;
    /**
     * Item count of a scrolling state (column 4 equal to 2); zero disables scrolling in
     * executeAction.
     */
    private static int scrollLimit;
    private static int scroll;
    private static boolean tipShown;
    /**
     * Becomes true after the first render of a state, which lets updateState run its tip effect.
     */
    private static boolean ready;

    static final int now() {
        return clock.getElapsed();
    }

    static final int elapsed() {
        return now() - baseTime;
    }

    static final int remaining() {
        return deadline - now();
    }

    static final int getState() {
        return state;
    }

    static final String getSlotLabel(int i) {
        int index = slots[i];
        if (index == -1) return null;
        return game.getAltString(index);
    }

    static final void activateSlot(int i) {
        int index = slots[i];
        if (index == -1) return;
        executeAction(index);
    }

    static final int getQueueSize() {
        return queueSize;
    }

    static final int getCursor() {
        return cursors[state];
    }

    static final void setCursor(int i) {
        cursors[state] = i;
        markDirty(false);
    }

    static final String getQueueLabel(int i) {
        return game.getAltString(queue[i]);
    }

    /**
     * Ored in, so only render clears a requested full update.
     */
    static final void markDirty(boolean fullUpdate) {
        dirty = true;
        updatePending |= fullUpdate;
    }

    /**
     * A nonzero column 2 forces a redraw on every frame even when nothing was marked.
     */
    static final boolean shouldRedraw() {
        boolean flashing = Main.getTableValue(0, state, 2) != 0;
        return dirty || flashing;
    }

    static final boolean isUpdatePending() {
        return updatePending;
    }

    static final void resumeTimer() {
        clock.start();
    }

    static final void pauseTimer() {
        if (!game.isActive()) return;
        clock.stop();
    }

    static final void resetTimer() {
        if (!game.isActive()) return;
        clock.reset();
    }

    private static final void enterLoading() {
        changeState(33);
    }

    /**
     * The leave effects use the old state's row because state is only reassigned afterwards; a
     * full update is requested only for a real change, so re-entering the same state reloads it
     * but redraws partially.
     */
    private static final void changeState(int newState) {
        int oldState = state;

        leaveState();

        state = newState;
        loadStateData();
        game.clearKeys();
        markDirty(oldState != newState);
    }

    /**
     * Column 3 of the state row is a default action for FIRE; -1 means the state has none.
     */
    private static final boolean tryAction() {
        int type = Main.getTableValue(0, state, 3);
        if (type != -1) {
            executeAction(type);
            game.consumeKey();
            return true;
        }
        return false;
    }

    /**
     * FIRE first tries the state's default action; the arrow keys then map per state to entries 5,
     * 7 or 8. Returns false when the key is not handled.
     */
    static final boolean handleKey(int action) {
        if (action == Canvas.FIRE && tryAction()) return true;

        switch (state) {
            case 2:
                switch (action) {
                    case Canvas.RIGHT: executeAction(5); return true;
                }
                break;
            case 4:
                switch (action) {
                    case Canvas.LEFT: executeAction(7); return true;
                    case Canvas.RIGHT: executeAction(5); return true;
                }
                break;
            case 7:
                switch (action) {
                    case Canvas.LEFT: executeAction(7); return true;
                    case Canvas.RIGHT: executeAction(5); return true;
                }
                break;
            case 9:
                switch (action) {
                    case Canvas.LEFT: executeAction(7); return true;
                    case Canvas.RIGHT: executeAction(5); return true;
                }
                break;
            case 11:
                switch (action) {
                    case Canvas.LEFT: executeAction(8); return true;
                }
                break;
            case 13:
                switch (action) {
                    case Canvas.LEFT: executeAction(8); return true;
                }
                break;
        }

        return false;
    }

    /**
     * Before the binding runs, any pager adjusts its page and a scrolling list passes its position
     * through game.moveCursor, storing changes back. A missing binding row yields condition,
     * effect and op all 0, so nothing happens.
     */
    static final void executeAction(int i) {
        if (!game.isActive()) return;
        if (overlay != null) overlay.adjustPageUnlessEditing();
        if (scrollLimit > 0) {
            int oldScroll = scroll;
            scroll = game.moveCursor(scroll, scrollLimit, true);
            if (scroll != oldScroll) {
                markDirty(false);
                game.setCursorValue(scroll);
            }
        }

        int oldState = state;

        int cond = getBindingCond(i);
        if (cond != 0) {
            if (!checkCondition(cond)) return;
        }

        int arg = getBindingArg(i);
        if (arg != 0) {
            runEffect(arg);
        }

        // An effect can change state through the game; the binding's op is then skipped so it does
        // not override the new state.
        if (oldState == state) {
            processOp(getBindingType(i));
        }
    }

    /**
     * Code 0 and unknown codes do nothing, which is why zero table cells are harmless.
     */
    private static final void runEffect(int i) {
        switch (i) {
            case 1:  game.startLoader(); break;
            case 2:  game.playStateSound(); break;
            case 3:  game.stopStateSound(); break;
            case 4:  game.resumeStateSound(); break;
            case 5:  game.beginGame(); break;
            case 6:  game.startStage(); break;
            case 7:  game.endGame(); break;
            case 8:  game.saveGame(); break;
            case 9:  game.startStopwatch(); break;
            case 10: game.stopStopwatch(); break;
            case 11: game.updateGame(); break;
            case 12: game.selectTimedMode(); break;
            case 13: game.selectScoreMode(); break;
            case 14: game.recordScore(); break;
            case 15: game.advanceStage(); break;
            case 16: game.pauseGame(); break;
            case 17: game.resumeGame(); break;
            case 18: game.setScoreName(); break;
            case 19: game.handleNameKey(); break;
            case 20: game.toggleSound(); break;
            case 21: game.nextPage(); break;
            case 22: game.setEndText(); break;
        }
    }

    static final void executeCursorAction() {
        if (!game.isActive()) return;
        int i = cursors[state];
        // The current state's saved cursor picks the entry from the list queued by updateEntries.
        executeAction(queue[i]);
    }

    /**
     * Op codes: 0 and -3 do nothing, -2 runs the cursor entry, -1 exits, 34 and above run table 2
     * row i-34 (36 runs row 2), and any other value is a state number.
     */
    private static final void processOp(int i) {
        if (i == 0) return;
        if (i == -3) return;
        if (i == -2) {
            executeCursorAction();
        } else if (i == -1) {
            resetToStart();
        } else if (i >= 34) {
            runSequence(i);
        } else {
            changeState(i);
        }
    }

    /**
     * Sets state directly without leaveState, so that state's leave effect does not run.
     */
    private static final void resetToStart() {
        state = 0;
        clearSlots();
        game.exit();
    }

    /**
     * Column 0 is the condition; columns 3 and 1 hold the effect and op used when it holds,
     * columns 4 and 2 those used when it fails. An op of 34 or more chains into another sequence.
     */
    private static final void runSequence(int i) {
        int index = i - 34;

        boolean ok = checkCondition(Main.getTableValue(2, index, 0));
        runEffect(Main.getTableValue(2, index, ok ? 3 : 4));
        processOp(Main.getTableValue(2, index, ok ? 1 : 2));
    }

    /**
     * Unknown codes are false. runSequence passes column 0 straight through, so a sequence with
     * condition 0 always takes its failure branch.
     */
    private static final boolean checkCondition(int i) {
        switch (i) {
            case 1: return game.isEarlyStage();
            case 2: return game.hasMultipleStages();
            case 3: return game.isTimedMode();
            case 4: return game.isFirstStage();
            case 5: return game.canRecordScore();
            case 6: return game.hasNextStage();
            case 7: return game.hasRank();
            case 8: return game.hasMorePages();
            case 9: return game.isLastPage();
        }
        return false;
    }

    static final void render(Graphics graphics) {
        if (!game.isActive()) return;
        if (!shouldRedraw()) return;

        // Cleared before drawing, so a markDirty raised during the draw calls is also cleared.
        dirty = false;
        game.setGraphics(graphics);

        switch (state) {
            case 1:  game.drawDevelopmentScreen(); break;
            case 2:  game.drawMenu(); break;
            case 3:  game.drawIdleScreen(); break;
            case 4:  game.drawOptions(); break;
            case 5:  game.drawMenuPagedOpening(); break;
            case 6:  game.drawMenuPagedScreen(); break;
            case 7:  game.drawStageSelectScreen(); break;
            case 8:  game.drawHighScoresOpening(); break;
            case 9:  game.drawHighScoresScreen(); break;
            case 10: game.drawHelpOpening(); break;
            case 11: game.drawHelp(); break;
            case 12: game.drawInfoOpening(); break;
            case 13: game.drawInfo(); break;
            case 14: game.drawPlainScreen(); break;
            case 15: game.drawPlainScreenAlt(); break;
            case 16: game.drawWaitScreen(); break;
            case 17: game.drawGameScreen(); break;
            case 18: game.drawPagedOpening(); break;
            case 19: game.drawPagedScreen(); break;
            case 20: game.drawNoticeOpening(); break;
            case 21: game.drawNoticeScreen(); break;
            case 22: game.drawGameScreenAlt(); break;
            case 23: game.drawPlayScreenAlt(); break;
            case 24: game.drawNameEntryScreen(); break;
            case 25: game.drawResultOpening(); break;
            case 26: game.drawPlayScreen(); break;
            case 27: game.drawMessageScreen(); break;
            case 28: game.drawResultScreen(); break;
            case 29: game.drawMessageScreenAlt(); break;
            case 30: game.drawSoftKeysOnly(); break;
            case 31: game.drawCaptionScreen(); break;
            case 32: game.drawPublisherScreen(); break;
            case 33: game.paintLoading(); break;
        }

        game.detachGraphics();
        updatePending = false;
        ready = true;
    }

    static final void updateTimer() {
        clock.update();
    }

    /**
     * The timeout check comes first and returns early, so a state whose deadline has passed skips
     * its per-tick effect (column 6) on that call.
     */
    static final void updateState() {
        if (now() > deadline) {
            executeAction(24);
            return;
        }

        runEffect(Main.getTableValue(0, state, 6));

        int t = Main.getTableValue(0, state, 0);
        // The tip effect (column 0) runs once, and only after the state has rendered at least
        // once.
        if (ready && !tipShown && t != 0) {
            runEffect(t);
            tipShown = true;
        }
    }

    /**
     * Rebuilds the slots and list for the current state in place, without leave or enter effects.
     */
    static final void refreshEntries() {
        clearSlots();

        updateEntries();
        game.clearKeys();
        markDirty(true);
    }

    /**
     * Column 5 is the enter effect; column 4 selects a pager (1) or a scrolling list (2).
     */
    private static final void loadStateData() {
        tipShown = false;
        ready = false;

        runEffect(Main.getTableValue(0, state, 5));

        int t = Main.getTableValue(0, state, 4);
        if (t == 1) {
            overlay = game.getCurrentPager();
        } else if (t == 2) {
            scrollLimit = game.getItemCount();
            scroll = game.getCursorValue();
            // The saved position is clamped to the last item: 5 items with a stored value of 7
            // start at 4.
            if (scroll >= scrollLimit) scroll = scrollLimit - 1;
        }

        updateEntries();
        resetDeadline();
    }

    private static final void leaveState() {
        int t = Main.getTableValue(0, state, 0);
        // A tip not yet shown runs on exit, so a nonzero tip effect runs once per visit even when
        // the state is left before its first frame.
        if (!tipShown && t != 0) {
            runEffect(t);
            tipShown = true;
        }
        runEffect(Main.getTableValue(0, state, 7));

        overlay = null;
        scrollLimit = 0;
        scroll = 0;

        clearSlots();
    }

    /**
     * Linear scan of table 3; the first row matching the current state and entry wins, so one
     * entry number can bind differently in each state.
     */
    private static final int findBindingRow(int i) {
        int count = Main.getTableRowCount(3);
        for (int row = 0; row < count; row++) {
            if (Main.getTableValue(3, row, 0) == state &&
                Main.getTableValue(3, row, 1) == i) return row;
        }
        return -1;
    }

    private static final int getBindingType(int i) {
        int row = findBindingRow(i);
        if (row == -1) return 0;
        return Main.getTableValue(3, row, 2);
    }

    private static final int getBindingArg(int i) {
        int row = findBindingRow(i);
        if (row == -1) return 0;
        return Main.getTableValue(3, row, 3);
    }

    private static final int getBindingCond(int i) {
        int row = findBindingRow(i);
        if (row == -1) return 0;
        return Main.getTableValue(3, row, 4);
    }

    static void initialize(Main main, GameCanvas canvas) {
        game = main;

        clearSlots();

        // Bit n is 1L << n, so 4 offers these entries in state 2, 0x10 in state 4 and 0x80000000
        // in state 31.
        flags[18] |= 4;
        flags[19] |= 4;
        flags[20] |= 4;
        flags[21] |= 4;

        flags[9] |= 4L;

        flags[2] |= 4L;
        flags[5] |= 4L;

        flags[22] |= 0x10L;
        flags[23] |= 0x10L;
        flags[7] |= 0x10L;
        flags[2] |= 0x10L;
        flags[5] |= 0x10L;

        flags[0] |= 0x40L;
        flags[11] |= 0x40L;

        flags[5] |= 0x80L;

        flags[7] |= 0x80L;
        flags[2] |= 0x80L;
        flags[5] |= 0x200L;
        flags[7] |= 0x200L;
        flags[2] |= 0x200L;

        flags[11] |= 0x800L;
        flags[8] |= 0x800L;
        flags[2] |= 0x800L;
        flags[11] |= 0x2000L;
        flags[8] |= 0x2000L;
        flags[2] |= 0x2000L;
        flags[12] |= 0x20000L;
        flags[13] |= 0x20000L;
        flags[0] |= 0x80000L;
        flags[11] |= 0x80000L;
        flags[0] |= 0x200000L;
        flags[11] |= 0x200000L;
        flags[0] |= 0x1000000L;
        flags[0] |= 0x4000000L;
        flags[0] |= 0x8000000L;
        flags[0] |= 0x10000000L;
        flags[10] |= 0x10000000L;
        flags[14] |= 0x80000000L;
        flags[15] |= 0x80000000L;

        enterLoading();
    }

    /**
     * Only entries 0..23 are considered, so entry 24, the timeout binding, is never listed. An
     * entry whose binding condition fails is left out.
     */
    private static final void updateEntries() {
        for (int i = 0; i < 24; i++) {
            if ((flags[i] & (1L << state)) != 0) {
                int cond = getBindingCond(i);
                if (cond != 0 && !checkCondition(cond)) continue;
                queueEntry(i);
            }
        }

        int i = cursors[state];
        // The cursor is pulled back onto the last listed entry when the list shrinks below it.
        if (i > 0 && i > queueSize - 1) {
            cursors[state] = queueSize - 1;
        }
    }

    /**
     * List-type entries (type 2) append to the queue; any other type overwrites its slot, so a
     * later entry of the same type wins.
     */
    static final void queueEntry(int i) {
        int type = Main.getTableValue(1, i, 0);
        if (type == 2) {
            queue[queueSize++] = i;
        } else {
            slots[type] = i;
        }
    }

    /**
     * The deadline is replaced only when entry 24 has no condition or it holds; otherwise the
     * previous deadline stays. Example: column 1 = 3000 with baseTime 10000 gives deadline 13000.
     */
    private static final void resetDeadline() {
        clock.update();
        baseTime = now();
        int cond = getBindingCond(24);
        if (cond == 0 || checkCondition(cond)) {
            int t = Main.getTableValue(0, state, 1);
            if (t > 0) {
                deadline = baseTime + t;
            } else {
                deadline = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Also empties the entry list by resetting queueSize.
     */
    private static final void clearSlots() {
        queueSize = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }
}
