package com.md.numunite;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import com.md.numunite.Model.BlockItem;
import com.md.numunite.Model.BlockRepository;
import com.md.numunite.Model.ScoreItem;
import com.md.numunite.Model.ScoreRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts ActivityMain as the launcher does, stores a game as the app stores it, and
 * plays by touch on the tray's views.
 */
final class Game {

    static ActivityController<ActivityMain> launch() {
        // LocalBroadcastManager keeps one instance, with the first test's application, for all
        // tests; Robolectric gives each test a new application.
        Object manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (manager != null && ReflectionHelpers.getField(manager, "mAppContext") != context()) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        idle();
        return controller;
    }

    static ActivityMain start() {
        return launch().get();
    }

    /** Runs posted work, handler messages and animations that are due within a second. */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static AudioManager audio() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Sets the music volume to 3 and makes each sound a 100 ms clip; the list gets each sound
     * that plays, with the music volume it plays at, as sound(resId, volume) writes them.
     */
    static List<String> recordSounds() {
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        List<String> sounds = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(sound(Integer.parseInt(ReflectionHelpers.<String>getField(source, "dataSource").replaceAll(".*/", "")),
                    audio().getStreamVolume(AudioManager.STREAM_MUSIC)));
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return sounds;
    }

    static String sound(int resId, int volume) {
        return resId + "@" + volume;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a drawer item as NavigationView hands it on, then lets delayed work run. */
    static MenuItem tap(ActivityMain activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return navigationView.getMenu().findItem(itemId);
    }

    /** Stores 36 board numbers (row by row), the three tray numbers, score and best. */
    static void store(int[] board, int[] tray, int score, int best) {
        List<List<BlockItem>> cells = BlockRepository.getCells(context());
        for (int i = 0; i < 36; i++) {
            cells.get(i / 6).get(i % 6).setNum(board[i]);
        }
        BlockRepository.saveCells(context(), cells);
        List<BlockItem> blocks = BlockRepository.getBlocks(context());
        for (int i = 0; i < 3; i++) {
            blocks.get(i).setNum(tray[i]);
        }
        BlockRepository.saveBlocks(context(), blocks);
        ScoreRepository.saveScore(context(), new ScoreItem(score, best));
    }

    /** The board's cell views, row by row, or the tray's block views. */
    static List<BlockView> views(ActivityMain activity, boolean board) {
        RelativeLayout content = activity.findViewById(R.id.content_main);
        List<BlockView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            BlockView view = (BlockView) content.getChildAt(i);
            if ((view.getId() != View.NO_ID) == board) {
                views.add(view);
            }
        }
        return views;
    }

    static int[] board(ActivityMain activity) {
        List<BlockView> cells = views(activity, true);
        int[] nums = new int[cells.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = cells.get(i).getBlockItem().getNum();
        }
        return nums;
    }

    /** Drags a tray block so that its top-left corner lands at (toX, toY), then lets go. */
    static void drag(View block, float toX, float toY) {
        float x0 = block.getX();
        float y0 = block.getY();
        touch(block, MotionEvent.ACTION_DOWN, 0, 0);
        float fingerOffset = y0 - block.getY();
        touch(block, MotionEvent.ACTION_MOVE, toX - x0, toY - y0 + fingerOffset);
        touch(block, MotionEvent.ACTION_MOVE, toX - x0, toY - y0 + fingerOffset);
        touch(block, MotionEvent.ACTION_UP, toX - x0, toY - y0 + fingerOffset);
    }

    /** Drags a tray block onto the board cell at row r, column c. */
    static void drop(ActivityMain activity, View block, int r, int c) {
        BlockItem cell = views(activity, true).get(r * 6 + c).getBlockItem();
        drag(block, cell.getX(), cell.getY());
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }
}
