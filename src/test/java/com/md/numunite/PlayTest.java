/*
 * Robolectric tests of play on the 6×6 board: each stores a chosen board, tray, score and best,
 * starts ActivityMain and drags tray views through Game. They cover placing on empty cells, blocks
 * sent back to their tray spot, three equal joined numbers merging into one raised cell that can
 * merge again, score and best, dealing a new tray, the game-over and plain menus, storing on
 * leave, and a new sound releasing the previous MediaPlayer.
 */
package com.md.numunite;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.md.numunite.Model.BlockItem;
import com.md.numunite.Model.BlockRepository;
import com.md.numunite.Model.ScoreRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private List<String> sounds;

    @Before
    public void setUp() {
        sounds = Game.recordSounds();
    }

    /** A full board where no two neighbours are equal, with the top-left cell empty. */
    private static int[] fullBoard() {
        int[] board = new int[36];
        for (int i = 1; i < 36; i++) {
            // Cell i is at row i/6, column i%6 and gets 6 plus (row + 2·column) mod 5, a value
            // from 6 to 10; right neighbours differ by 2 mod 5 and lower ones by 1, so none match.
            // E.g. i=1 gives 8, i=6 gives 7, i=7 gives 9.
            board[i] = 6 + (i / 6 + 2 * (i % 6)) % 5;
        }
        return board;
    }

    @Test
    public void placeOnEmptyCell() {
        int[] board = new int[36];
        board[1] = 2;
        Game.store(board, new int[]{2, 3, 4}, 0, 0);
        ActivityMain activity = Game.start();

        // Drops the first tray block, a 2, on the empty top-left cell beside the stored 2.
        Game.drop(activity, Game.views(activity, false).get(0), 0, 0);

        // Two joined 2s stay as they are
        board[0] = 2;
        assertArrayEquals(board, Game.board(activity));
        assertEquals(2, Game.views(activity, false).size());
        assertEquals(Arrays.asList(Game.sound(R.raw.put, 7)), sounds);
        // put was recorded at music volume 7, yet after play the stream is back at the 3 set
        // before launch.
        assertEquals(3, Game.audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void failedPlaceGoesBackToTray() {
        int[] board = new int[36];
        board[0] = 5;
        Game.store(board, new int[]{2, 3, 4}, 0, 0);
        ActivityMain activity = Game.start();
        BlockView block = Game.views(activity, false).get(0);
        BlockItem item = block.getBlockItem();

        // (0,0) holds a 5, so the drop fails and the block returns to the position its BlockItem
        // stores; dragging off the board to (-200,-200) does the same.
        Game.drop(activity, block, 0, 0);
        assertEquals(item.getX(), block.getX(), 0.5f);
        assertEquals(item.getY(), block.getY(), 0.5f);
        Game.drag(block, -200, -200);
        assertEquals(item.getX(), block.getX(), 0.5f);
        assertEquals(item.getY(), block.getY(), 0.5f);

        assertArrayEquals(board, Game.board(activity));
        assertEquals(3, Game.views(activity, false).size());
        assertEquals(Arrays.asList(Game.sound(R.raw.cant_put, 4), Game.sound(R.raw.cant_put, 4)), sounds);
    }

    @Test
    public void tapWithoutDragGoesBackToTray() {
        int[] board = new int[36];
        board[35] = 5;
        Game.store(board, new int[]{2, 3, 4}, 0, 0);
        ActivityMain activity = Game.start();
        BlockView block = Game.views(activity, false).get(0);

        // A press and release with no move between counts as a failed place and plays cant_put.
        Game.touch(block, MotionEvent.ACTION_DOWN, 0, 0);
        Game.touch(block, MotionEvent.ACTION_UP, 0, 0);

        assertArrayEquals(board, Game.board(activity));
        assertEquals(3, Game.views(activity, false).size());
        assertEquals(Arrays.asList(Game.sound(R.raw.cant_put, 4)), sounds);
    }

    @Test
    public void nextSoundReleasesTheOneStillPlaying() {
        // Clips last 4500 ms, longer than a drag, which is four touch events each followed by a 1
        // s idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        int[] board = new int[36];
        board[0] = 5;
        Game.store(board, new int[]{2, 3, 4}, 0, 0);
        ActivityMain activity = Game.start();

        // The drag between the two drops takes 4 s, so the put sound is still playing
        Game.drop(activity, Game.views(activity, false).get(0), 1, 1);
        // mediaPlayer holds the activity's current player; read after each drop it gives the put
        // player, then the cant_put one, as (0,0) is taken.
        MediaPlayer put = ReflectionHelpers.getField(activity, "mediaPlayer");
        Game.drop(activity, Game.views(activity, false).get(0), 0, 0);
        MediaPlayer cantPut = ReflectionHelpers.getField(activity, "mediaPlayer");

        // END means the first player was released while its clip still had time left, because the
        // next sound started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(put).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(cantPut).getState());
    }

    @Test
    public void mergeScoresAndBestFollows() {
        int[] board = new int[36];
        board[1] = 2;
        board[7] = 2;
        Game.store(board, new int[]{2, 3, 4}, 1, 4);
        ActivityMain activity = Game.start();

        // A 2 at (1,0), index 6, touches the 2 at index 7, which touches the 2 at index 1; the
        // three become one 3 at the dropped cell.
        Game.drop(activity, Game.views(activity, false).get(0), 1, 0);

        board[1] = 0;
        board[7] = 0;
        board[6] = 3;
        assertArrayEquals(board, Game.board(activity));
        // Score goes from 1 to 7, and since that passes the stored best of 4, best shows 7 as
        // well.
        assertEquals("7", Game.text(activity, R.id.tv_score));
        assertEquals("7", Game.text(activity, R.id.tv_best));
    }

    @Test
    public void raisedCellMergesAgain() {
        int[] board = new int[36];
        board[1] = 2;
        board[2] = 2;
        board[6] = 3;
        board[12] = 3;
        Game.store(board, new int[]{2, 3, 4}, 0, 100);
        ActivityMain activity = Game.start();

        // The 2 at (0,0) joins the 2s at 1 and 2 and becomes a 3; that 3 joins the 3s at 6 and 12
        // and becomes a 4.
        Game.drop(activity, Game.views(activity, false).get(0), 0, 0);

        int[] expected = new int[36];
        expected[0] = 4;
        assertArrayEquals(expected, Game.board(activity));
        // 15 equals 2+2+2 plus 3+3+3, as the 6 gained above equals 2+2+2; best stays 100 since 15
        // does not reach it.
        assertEquals("15", Game.text(activity, R.id.tv_score));
        assertEquals("100", Game.text(activity, R.id.tv_best));
    }

    @Test
    public void lastTrayBlockDealsThreeNew() {
        int[] board = new int[36];
        board[0] = 5;
        // Tray numbers of 0 mean no block, so only the 4 is shown.
        Game.store(board, new int[]{0, 0, 4}, 0, 0);
        ActivityMain activity = Game.start();
        assertEquals(1, Game.views(activity, false).size());

        Game.drop(activity, Game.views(activity, false).get(0), 5, 5);

        List<BlockView> tray = Game.views(activity, false);
        assertEquals(3, tray.size());
        for (BlockView block : tray) {
            assertTrue(block.getBlockItem().getNum() >= 1 && block.getBlockItem().getNum() <= 5);
        }
    }

    private DialogGameMenu fillBoard(ActivityMain activity) {
        // On fullBoard the top-left cell is the only empty one and a 1 matches neither neighbour
        // (8 right, 7 below), so the drop fills the board and opens dlgMenu.
        Game.drop(activity, Game.views(activity, false).get(0), 0, 0);
        return (DialogGameMenu) activity.getSupportFragmentManager().findFragmentByTag("dlgMenu");
    }

    @Test
    public void gameOverReplay() {
        Game.store(fullBoard(), new int[]{1, 1, 1}, 30, 50);
        ActivityMain activity = Game.start();

        Dialog dialog = fillBoard(activity).getDialog();
        assertEquals(Game.sound(R.raw.gameover, 4), sounds.get(1));
        // The game-over dialog ignores back and taps outside, so only its buttons close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.findViewById(R.id.ib_replay).performClick();
        Game.idle();
        assertFalse(dialog.isShowing());
        assertEquals("0", Game.text(activity, R.id.tv_score));
        assertEquals("50", Game.text(activity, R.id.tv_best));
        assertEquals(3, Game.views(activity, false).size());
        // A preset board has empty cells
        assertTrue(Arrays.stream(Game.board(activity)).anyMatch(n -> n == 0));
    }

    @Test
    public void soundAfterReplayOutlastsGameOverRelease() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        Game.store(fullBoard(), new int[]{1, 1, 1}, 30, 50);
        ActivityMain activity = Game.start();
        fillBoard(activity).getDialog().findViewById(R.id.ib_replay).performClick();
        Game.idle();

        // The game-over sound ends before this drop ends, and its release is due 2 s after that
        int empty = Arrays.stream(Game.board(activity)).boxed().collect(Collectors.toList()).indexOf(0);
        // Row and column come from index / 6 and index % 6, e.g. index 13 gives row 2, column 1.
        Game.drop(activity, Game.views(activity, false).get(0), empty / 6, empty % 6);

        MediaPlayer latest = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertNotNull(latest);
        // The drop's own player still plays, so the game-over player's delayed release did not
        // stop it.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(latest).getState());
    }

    @Test
    public void gameOverExitClearsGameKeepsBest() {
        Game.store(fullBoard(), new int[]{1, 1, 1}, 30, 50);
        ActivityController<ActivityMain> controller = Game.launch();
        ActivityMain activity = controller.get();

        fillBoard(activity).getDialog().findViewById(R.id.ib_exit).performClick();
        Game.idle();
        assertTrue(activity.isFinishing());
        // The full lifecycle runs so that what the activity stores on leaving is in place before
        // the repositories are read.
        controller.pause().stop().destroy();

        assertEquals(0, ScoreRepository.getScore(Game.context()).getScore());
        assertEquals(50, ScoreRepository.getScore(Game.context()).getBest());
        for (List<BlockItem> row : BlockRepository.getCells(Game.context())) {
            for (BlockItem cell : row) {
                assertEquals(0, cell.getNum());
            }
        }
        ActivityMain next = Game.start();
        assertTrue(Arrays.stream(Game.board(next)).anyMatch(n -> n > 0));
        assertEquals("0", Game.text(next, R.id.tv_score));
    }

    @Test
    public void plainMenuCancelsAndExits() {
        ActivityMain activity = Game.start();
        // newInstance(false) gives the menu that back and outside taps dismiss, unlike the
        // game-over one; its exit button still finishes the activity.
        DialogGameMenu.newInstance(false).show(activity.getSupportFragmentManager(), "plain");
        Game.idle();
        Dialog dialog = ((DialogGameMenu) activity.getSupportFragmentManager().findFragmentByTag("plain")).getDialog();
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        Game.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("plain"));

        DialogGameMenu.newInstance(false).show(activity.getSupportFragmentManager(), "plain");
        Game.idle();
        ((DialogGameMenu) activity.getSupportFragmentManager().findFragmentByTag("plain")).getDialog()
                .findViewById(R.id.ib_exit).performClick();
        Game.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStoresGameAndNextStartResumesIt() {
        int[] board = fullBoard();
        // Clearing the last cell leaves two empty cells, so the drop at (0,0) does not fill the
        // board and no game-over dialog opens.
        board[35] = 0;
        Game.store(board, new int[]{1, 2, 3}, 12, 40);
        ActivityController<ActivityMain> controller = Game.launch();
        Game.drop(controller.get(), Game.views(controller.get(), false).get(0), 0, 0);
        controller.pause().stop().destroy();

        ActivityMain next = Game.start();
        board[0] = 1;
        assertArrayEquals(board, Game.board(next));
        List<BlockView> tray = Game.views(next, false);
        assertEquals(2, tray.size());
        assertEquals(2, tray.get(0).getBlockItem().getNum());
        assertEquals(3, tray.get(1).getBlockItem().getNum());
        // Score stays 12: the 1 placed at (0,0) matches neither neighbour, so nothing merged.
        assertEquals("12", Game.text(next, R.id.tv_score));
        assertEquals("40", Game.text(next, R.id.tv_best));
    }
}
