/*
 * Starts a game under Robolectric and checks the first deal. The 36 board cells must match, in
 * order, the first preset stored in the activity's startNums field. The tray must hold three
 * blocks, each numbered 1 to 5. Score and best must both read "0".
 */
package com.md.numunite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartDealsPresetBoardAndTray() {
        ActivityMain activity = Game.start();

        int[] board = Game.board(activity);
        assertEquals(36, board.length);
        // The preset that was dealt, reversed in place when the deal reversed it
        List<Integer> dealt = ReflectionHelpers.<List<List<Integer>>>getField(activity, "startNums").get(0);
        for (int i = 0; i < 36; i++) {
            assertEquals(dealt.get(i).intValue(), board[i]);
        }
        List<BlockView> tray = Game.views(activity, false);
        assertEquals(3, tray.size());
        for (BlockView block : tray) {
            int num = block.getBlockItem().getNum();
            assertTrue(num >= 1 && num <= 5);
            // Index 35 is the last board view, so each tray block must sit lower on screen than
            // that cell.
            assertTrue(block.getY() > Game.views(activity, true).get(35).getY());
        }
        assertEquals("0", Game.text(activity, R.id.tv_score));
        assertEquals("0", Game.text(activity, R.id.tv_best));
    }
}
