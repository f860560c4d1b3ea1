/*
 * Runs a 6x6 number-merging puzzle. The player drags one of three numbered blocks from below the
 * board onto an empty cell. Any 4-connected group of three or more equal numbers that includes
 * that cell then collapses into it, and its number rises by one. onCreate sets up the theme, ads,
 * menu and sound, then posts a layout pass that sizes the grid and calls initLevel, which restores
 * or seeds the cells and blocks and builds their views; each drop then runs canPut, checkMerge,
 * needNextBlocks, initBlocks and checkDone. The cells, blocks, scoreItem and maxNum fields hold
 * the shared game state, which onPause saves through the repositories and restartGame resets,
 * while drawer items, a local broadcast receiver and a weakly referenced Handler route menu
 * actions, dialog results and delayed restarts back into the activity.
 */
package com.md.numunite;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.md.numunite.Model.BlockItem;
import com.md.numunite.Model.BlockRepository;
import com.md.numunite.Model.ScoreItem;
import com.md.numunite.Model.ScoreRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class ActivityMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Action of the local broadcasts that mMessageReceiver listens for; each carries a string
     * extra "DO" holding one of the four ACTION_ values below, which selects what the activity
     * does.
     */
    public static final String BROADCAST_ACTION = "md.numunite.intent.action.activitymain";
    public static final String ACTION_EXIT = "md_numunite_exit";
    public static final String ACTION_EXIT_AFTER_GAMEOVER = "md_numunite_exit_after_gameover";
    public static final String ACTION_RESTART_GAME = "md_numunite_restart_game";
    public static final String ACTION_DISMISS_DIALOG_ADS = "md_numunite_main_dismiss_dialog_ads";

    private static final String TAG = "myLog_Main";
    private int screenWidth;
    private int screenHeight;
    /**
     * Board edge length; cells is read as GAME_SIZE rows of GAME_SIZE items, and each preset in
     * startNums has GAME_SIZE*GAME_SIZE = 36 entries.
     */
    private final int GAME_SIZE = 6;
    /**
     * Scale of the draggable blocks while they rest below the board; a drag lifts them to full
     * size and a refused drop shrinks them back to this.
     */
    private float blockScale;
    /**
     * Pixel edge of one cell, set in the posted layout pass; together with offsetX and offsetY it
     * maps between grid indices and view positions in both directions.
     */
    private int cellSize;
    private int offsetX;
    private int offsetY;
    /**
     * Vertical lift applied to a dragged block so it sits above the finger rather than under it;
     * 12% of the content height.
     */
    private int fingerOffset;
    private boolean isFullscreen;
    private boolean isBlackTheme;
    /**
     * When true no ad objects are created, so mInterstitialAd stays null and restartGame skips its
     * ad counter.
     */
    private boolean isAdHide;
    /**
     * True from openDialogAds until the dismiss broadcast; gates the forwarding of
     * onActivityResult to dialogAds.
     */
    private boolean isDialogAds;
    private ScoreItem scoreItem;
    /**
     * Set only when leaving after game over, so that onPause does not write the finished board
     * back over the saved state that was just cleared.
     */
    private boolean ignoreSave = false;
    private DrawerLayout drawerLayout;
    private RelativeLayout content;
    private TextView tvScore;
    private TextView tvBest;
    /**
     * The three slots under the board; a slot with num 0 has been used, and new numbers are drawn
     * only once all three are 0.
     */
    private List<BlockItem> blocks;
    /**
     * Board rows indexed as cells.get(row).get(col), where num 0 means empty; each item's id
     * doubles as the id of its BlockView inside content.
     */
    private List<List<BlockItem>> cells;
    private Context context;
    /**
     * Sound level 0, 1 or 2 from preferences; 0 silences playSound, and the other two scale the
     * stream volume it sets.
     */
    private int volumeLevel;
    private InterstitialAd mInterstitialAd;
    private NavigationView navigationView;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Music stream volume read at start, written back by mpRelease and onDestroy after playSound
     * has changed it.
     */
    private int currentVolume;
    private int maxVolume;
    /**
     * Seed boards in row-major order, where 0 is an empty cell.
     */
    private List<List<Integer>> startNums;
    /**
     * Cumulative percent thresholds that pick the number of a new block, with the row chosen by
     * maxNum - 5; the row for a given maxNum has maxNum entries, so a new block never exceeds
     * maxNum until the last row, reached at 25.
     */
    private List<int[]> chances;
    /**
     * Highest number seen on the board and never below 5; initMatrix and checkMerge raise it, and
     * needNextBlocks uses it to choose the chances row.
     */
    private int maxNum;
    private DialogAds dialogAds;

    /**
     * Opens the navigation drawer from the on-screen menu button.
     */
    View.OnClickListener menuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        }
    };

    /**
     * Drag and drop for the three blocks below the board; only addBlockView's animate branch
     * attaches it, so board cells are never dragged.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        // Offset from the finger's raw position to the view's position, taken at ACTION_DOWN so
        // the block does not jump to the finger.
        private float dX;
        private float dY;
        private BlockItem blockItem;
        // Target cell column and row computed during the drag; -1 means no cell yet.
        private int kX;
        private int kY;
        private int kXprev;
        private int kYprev;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                // Lifts the block by fingerOffset and restores it to full size, so the piece shows
                // at board scale above the finger.
                case MotionEvent.ACTION_DOWN:
                    try {
                        v.animate()
                                .x(v.getX())
                                .y(v.getY() - fingerOffset)
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(200);
                    } catch (Exception e) {
                    }
                    // Every view carrying this listener is a BlockView, so the cast gives the slot
                    // item that ACTION_UP later empties or snaps the view back to.
                    blockItem = ((BlockView) v).getBlockItem();
                    dX = v.getX() - event.getRawX();
                    dY = v.getY() - event.getRawY();

                    kXprev = -1;
                    kYprev = -1;
                    kX = -1;
                    kY = -1;

                    break;

                // Moves the view with zero duration so it tracks the finger.
                case MotionEvent.ACTION_MOVE:
                    try {
                        v.animate()
                                .x(event.getRawX() + dX)
                                .y(event.getRawY() + dY - fingerOffset)
                                .setDuration(0);
                    } catch (Exception e) {
                    }
                    // Rounds to the nearest cell: with offsetX 21 and cellSize 173, a view at x
                    // 400 gives (400 - 21) / 173 ≈ 2.19, which is column 2. Math.round also turns
                    // a small overhang such as -0.4 into 0, so a block less than about half a cell
                    // off the edge still targets the edge cell.
                    kX = Math.round((v.getX() - offsetX) / cellSize);
                    kY = Math.round((v.getY() - offsetY) / cellSize);
                    if (kX != kXprev || kY != kYprev) {
                        kXprev = kX;
                        kYprev = kY;
                    }
                    break;

                // kX and kY are the values from this gesture's latest MOVE, or -1 from DOWN when
                // it had none, which canPut rejects.
                case MotionEvent.ACTION_UP:
                    // On success the dragged view is removed and its number moves into the board
                    // cell's own view; on failure the block animates back to its slot.
                    if (canPut(kX, kY)) {
                        content.removeView(v);
                        BlockItem cell = cells.get(kY).get(kX);
                        cell.setNum(blockItem.getNum());
                        // Cell views received their item ids in addBlockView, so the view is found
                        // by id and invalidated to redraw the new number.
                        BlockView cellView = content.findViewById(cell.getId());
                        cellView.invalidate();
                        animView(cellView);
                        playSound(SOUND_PUT);
                        // Zero marks this slot used; needNextBlocks refills only once all three
                        // are zero, and initBlocks then adds views for the fresh ones.
                        blockItem.setNum(0);
                        if (needNextBlocks()) {
                            initBlocks();
                        }
                        // Merging runs after the refill, and checkDone runs only when nothing
                        // merged, because a merge empties at least two cells and the board cannot
                        // then be full.
                        boolean merged = checkMerge(cell, kY, kX);
                        displayScore();
                        if (!merged) {
                            checkDone();
                        }
                    } else {
                        // The view returns to the position initBlocks stored on the item, at
                        // resting scale.
                        try {
                            playSound(SOUND_CANT_PUT);
                            v.animate()
                                    .x(blockItem.getX())
                                    .y(blockItem.getY())
                                    .scaleX(blockScale)
                                    .scaleY(blockScale)
                                    .setDuration(150);
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
            // Consumes every event so the view keeps receiving MOVE and UP for this gesture.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before setContentView, since the layout is inflated with whatever
        // theme is active at that moment.
        super.onCreate(savedInstanceState);
        Utils.setScreenMode(this);
        isBlackTheme = Utils.readPreferenceBoolean(this, R.string.pref_key_black_theme, false);
        // Devices from one manufacturer, and API levels below 23, get the Less23 light theme
        // instead of the default light theme.
        boolean xiaomi = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        if (isBlackTheme) {
            setTheme(R.style.AppThemeDark_NoActionBar);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !xiaomi) {
                setTheme(R.style.AppTheme_NoActionBar);
            } else {
                setTheme(R.style.AppTheme_NoActionBar_Less23);
            }
        }
        setContentView(R.layout.activity_main);
        context = this;
        isAdHide = Utils.readPreferenceBoolean(this, R.string.pref_key_ad_hide, false);
        // Ads are set up only when they are not hidden; the interstitial loads at once and reloads
        // after each close, so restartGame usually finds one ready.
        if (!isAdHide) {
            MobileAds.initialize(this, getString(R.string.ads_app_id));
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu labels show the opposite of the current mode, because choosing the item toggles it.
        isFullscreen = Utils.readPreferenceBoolean(context, R.string.pref_key_fullscreen, false);
        if (isFullscreen) {
            navigationView.getMenu().findItem(R.id.nav_hide_bar).setTitle(getString(R.string.show_bar));
            navigationView.getMenu().findItem(R.id.nav_hide_bar).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit));
        } else {
            navigationView.getMenu().findItem(R.id.nav_hide_bar).setTitle(getString(R.string.hide_bar));
            navigationView.getMenu().findItem(R.id.nav_hide_bar).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen));
        }
        if (isBlackTheme) {
            navigationView.getMenu().findItem(R.id.nav_theme).setTitle(getString(R.string.light_theme));
        } else {
            navigationView.getMenu().findItem(R.id.nav_theme).setTitle(getString(R.string.dark_theme));
        }
        content = findViewById(R.id.content_main);

        tvScore = findViewById(R.id.tv_score);
        tvBest = findViewById(R.id.tv_best);
        ImageButton ibMenu = findViewById(R.id.ib_menu);
        ibMenu.setOnClickListener(menuOnClickListener);

        // Preset 6x6 boards, one of them fills an empty field
        startNums = new ArrayList<>();

        startNums.add(Arrays.asList(new Integer[]{1,2,1,3,0,1,
                                                  3,1,2,2,4,3,
                                                  2,3,0,1,0,0,
                                                  0,5,1,2,1,3,
                                                  2,0,3,0,0,2,
                                                  1,2,1,1,0,0}));
        startNums.add(Arrays.asList(new Integer[]{2,1,1,2,4,1,
                                                  3,2,2,1,2,3,
                                                  3,1,0,0,5,1,
                                                  1,2,4,3,0,2,
                                                  0,3,1,2,0,0,
                                                  0,2,0,0,1,0}));
        startNums.add(Arrays.asList(new Integer[]{0,1,1,2,1,3,
                                                  1,2,3,2,0,1,
                                                  3,1,4,1,1,2,
                                                  3,2,2,5,0,0,
                                                  0,1,0,3,2,0,
                                                  2,0,0,1,0,3}));
        startNums.add(Arrays.asList(new Integer[]{0,3,1,1,2,1,
                                                  1,2,0,3,2,0,
                                                  3,2,1,2,1,0,
                                                  0,4,4,0,0,5,
                                                  2,1,1,2,0,0,
                                                  2,3,3,0,2,1}));
        startNums.add(Arrays.asList(new Integer[]{2,0,1,1,3,2,
                                                  1,3,2,2,5,0,
                                                  2,0,1,5,3,1,
                                                  1,1,2,2,0,2,
                                                  0,3,3,0,4,0,
                                                  0,2,0,1,3,0}));
        startNums.add(Arrays.asList(new Integer[]{1,1,2,1,3,2,
                                                  0,0,2,3,0,0,
                                                  2,4,1,1,0,2,
                                                  1,3,0,5,1,0,
                                                  3,2,1,2,4,3,
                                                  0,0,1,2,0,3}));
        startNums.add(Arrays.asList(new Integer[]{2,1,1,0,1,2,
                                                  1,3,3,0,1,2,
                                                  0,2,1,2,3,1,
                                                  0,3,2,5,0,1,
                                                  4,0,1,0,3,0,
                                                  1,3,3,0,2,0}));
        startNums.add(Arrays.asList(new Integer[]{2,2,1,1,0,1,
                                                  3,0,0,2,0,2,
                                                  1,3,1,5,0,0,
                                                  1,0,5,1,2,2,
                                                  3,2,0,4,0,1,
                                                  3,1,0,3,2,3}));
        startNums.add(Arrays.asList(new Integer[]{1,0,1,1,2,2,
                                                  1,3,2,4,0,3,
                                                  0,3,4,1,3,2,
                                                  3,1,2,5,0,0,
                                                  0,0,2,0,1,0,
                                                  3,3,1,0,2,2}));
        startNums.add(Arrays.asList(new Integer[]{1,2,2,0,2,1,
                                                  1,0,1,1,0,2,
                                                  3,0,3,2,3,3,
                                                  3,4,1,2,5,0,
                                                  0,4,1,0,0,0,
                                                  2,2,3,3,1,0}));

        chances = new ArrayList<>();
        chances.add(new int[]{60, 85, 95, 98, 101});
        chances.add(new int[]{55, 80, 90, 95, 98, 101});
        chances.add(new int[]{45, 70, 85, 93, 96, 98, 101});
        chances.add(new int[]{40, 65, 82, 90, 93, 96, 98, 101});
        chances.add(new int[]{35, 60, 80, 88, 90, 93, 96, 98, 101});
        chances.add(new int[]{30, 55, 77, 84, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{24, 50, 73, 80, 84, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{22, 45, 70, 77, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{20, 40, 65, 73, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{17, 35, 60, 70, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{15, 32, 55, 67, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{10, 30, 50, 63, 69, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{8, 25, 45, 58, 64, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{5, 20, 40, 53, 60, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{3, 15, 35, 50, 57, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{2, 10, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{1, 5, 10, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{1, 3, 7, 10, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{1, 3, 5, 7, 10, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{1, 3, 5, 7, 9, 12, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});
        chances.add(new int[]{1, 3, 5, 7, 9, 12, 14, 30, 45, 54, 58, 62, 66, 70, 73, 76, 79, 82, 85, 88, 91, 94, 96, 98, 101});

        // Score and best are loaded from storage before the board exists, so the header is filled
        // right away.
        scoreItem = ScoreRepository.getScore(context);

        displayScore();

        // Posted so it runs after layout, when content has its real width and height; every grid
        // size and the whole level build depend on these.
        content.post(new Runnable() {
            @Override
            public void run() {
                screenWidth = content.getWidth();
                screenHeight = content.getHeight();
                // Example for a 1080x1920 content area: offsetX is 21 and cellSize is (1080 - 42)
                // / 6 = 173. offsetY is 768 - 519 = 249, so the board spans y 249 to 1287 with its
                // centre at 40% of the height, and fingerOffset is 230.
                offsetX = screenWidth * 2 / 100;
                cellSize = (screenWidth - offsetX * 2) / GAME_SIZE;
                offsetY = screenHeight * 8 / 20 - cellSize * GAME_SIZE / 2;
                fingerOffset = (int) (0.12f * screenHeight);
                BlockView.initTheme(isBlackTheme);
                BlockView.initSize(screenWidth);
                blockScale = 0.90f;
                initLevel();
            }
        });
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter(BROADCAST_ACTION));

        // Level 1 is the default when no preference is saved.
        volumeLevel = Utils.readPreferenceInt(context, R.string.pref_key_volume, 1);
        setUIVolume();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Fallback used if reading the stream volume throws.
        currentVolume = 5;
        try {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only while the ads dialog is open, as tracked by isDialogAds, which the
        // dismiss broadcast clears.
        if (isDialogAds && dialogAds != null) {
            dialogAds.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Board and slots are saved on every pause so the game resumes where it stopped, except
        // after a game-over exit has just cleared them; the score is saved either way.
        if (!ignoreSave) {
            BlockRepository.saveCells(context, cells);
            BlockRepository.saveBlocks(context, blocks);
        }
        ScoreRepository.saveScore(context, scoreItem);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        // Restores the music volume captured in onCreate, in case a sound left it changed.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    /**
     * Must run after the layout pass has set the sizes. The order matters: seeding comes before
     * initMatrix so that maxNum, restarted at 5, is raised to the seeded board's highest number.
     * needNextBlocks is called only for its refill; initBlocks adds views for every nonzero slot
     * whatever it returns.
     */
    private void initLevel() {
        content.removeAllViews();
        cells = BlockRepository.getCells(context);
        blocks = BlockRepository.getBlocks(context);
        maxNum = 5;
        populateCells();
        initMatrix();
        needNextBlocks();
        initBlocks();
    }

    /**
     * Seeds the board only when every cell is 0, so a restored game is left untouched. After a
     * shuffle the first preset is taken, and half the time its list is reversed in place, which on
     * a row-major 6x6 board is a 180-degree rotation. Values are then assigned in row order from
     * the 36 entries.
     */
    private void populateCells() {
        boolean needPopulate = true;
        for (List<BlockItem> row : cells) {
            for (BlockItem item : row) {
                if (item.getNum() > 0) {
                    needPopulate = false;
                    break;
                }
            }
            if (!needPopulate) {
                break;
            }
        }
        if (needPopulate) {
            Collections.shuffle(startNums);
            List<Integer> numList = startNums.get(0);
            if (Math.random() > 0.5) {
                Collections.reverse(numList);
            }
            int itemIndex = 0;
            for (List<BlockItem> row : cells) {
                for (BlockItem item : row) {
                    item.setNum(numList.get(itemIndex));
                    itemIndex++;
                }
            }
        }
    }

    /**
     * Places each cell's view at offsetX + c*cellSize, offsetY + r*cellSize; with the sample
     * sizes, the cell at row 1, column 2 sits at x 367, y 422.
     */
    private void initMatrix() {
        for (int r = 0; r < GAME_SIZE; r++) {
            for (int c = 0; c < GAME_SIZE; c++) {
                BlockItem blockItem = cells.get(r).get(c);
                blockItem.setX(offsetX + cellSize * c);
                blockItem.setY(offsetY + cellSize * r);
                addBlockView(blockItem, false);
                if (maxNum < blockItem.getNum()) {
                    maxNum = blockItem.getNum();
                }
            }
        }
    }

    /**
     * With animate true the view is a draggable slot block: it gets the touch listener, scales
     * down to blockScale, and the caller must add it to content. With animate false it is a board
     * cell: it gets its item id and is added here.
     */
    private BlockView addBlockView(BlockItem blockItem, boolean animate) {
        BlockView blockView = new BlockView(context, blockItem, cellSize);
        blockView.setX(blockItem.getX());
        blockView.setY(blockItem.getY());
        if (animate) {
            blockView.setOnTouchListener(onTouchListener);
            try {
                blockView.setPivotX(100);
                blockView.setPivotY(100);
                blockView.animate()
                        .scaleX(blockScale)
                        .scaleY(blockScale)
                        .setDuration(500);
            } catch (Exception e) {
            }
        } else {
            blockView.setId(blockItem.getId());
            content.addView(blockView);
        }
        return blockView;
    }

    /**
     * Refills only when all three slots are empty, giving each slot its own random number, and
     * reports whether it did. rndVal runs from 0 to 100, and the chances row is maxNum - 5, capped
     * at the last row.
     */
    private boolean needNextBlocks() {
        if (blocks.get(0).getNum() == 0 && blocks.get(1).getNum() == 0 && blocks.get(2).getNum() == 0) {
            for (int i = 0; i < 3; i++) {
                long rndVal = Math.round(Math.random() * 100);
                int idx = this.maxNum - 5;
                if (this.chances.size() < idx + 1) {
                    idx = this.chances.size() - 1;
                }
                int[] ch = this.chances.get(idx);
                int blockVal = 1;
                // The value is one plus the count of thresholds not above rndVal. With row {60,
                // 85, 95, 98, 101}, rndVal 70 gives 2, anything below 60 gives 1, and 100 stops at
                // 101 to give 5, so the loop never runs past a row's end.
                for (int c : ch) {
                    if (rndVal < c) {
                        break;
                    }
                    blockVal++;
                }
                this.blocks.get(i).setNum(blockVal);
            }
            return true;
        }
        return false;
    }

    /**
     * Centres each remaining slot block in its third of the screen width, within the area below
     * the board; the local offsetX and offsetY shadow the fields here. With the sample sizes the
     * board ends at 1287, leaving 633 pixels, so slot c lands at x 360c + 94, y 1517. Slots
     * holding 0 get no view, so a partly used set keeps its gaps.
     */
    private void initBlocks() {
        int offsetY = this.offsetY + cellSize * GAME_SIZE;
        int freeSize = this.screenHeight - offsetY;

        for (int c = 0; c < blocks.size(); c++) {
            BlockItem block = blocks.get(c);
            if (block.getNum() > 0) {
                int thirdMaxWidth = this.screenWidth / 3;
                int offsetX = thirdMaxWidth * c;
                int centerOffsetX = thirdMaxWidth / 2 - cellSize / 2;
                int centerOffsetY = freeSize / 2 - cellSize / 2;

                block.setX(offsetX + centerOffsetX);
                block.setY(offsetY + centerOffsetY);
                BlockView blockView = addBlockView(block, true);
                content.addView(blockView);
            }
        }
    }

    /**
     * A drop is valid only inside the board and onto an empty cell; the -1 from a tap with no move
     * fails the first test.
     */
    private boolean canPut(int kX, int kY) {
        return kX >= 0 && kX <= GAME_SIZE - 1 && kY >= 0 && kY <= GAME_SIZE - 1 && cells.get(kY).get(kX).getNum() == 0;
    }

    /**
     * Collects the cells 4-connected to the placed cell that share its number. At three or more,
     * the score grows by group size times that number, the placed cell (always first in chainList)
     * takes the number plus one, and the rest become 0. It then checks again for the new number,
     * so merges cascade: three 2s score 6 and become a 3, and if two 3s touch it they become a 4
     * and score 9 more.
     */
    private boolean checkMerge(BlockItem cell, int kY, int kX) {
        boolean mergeCompleted = false;
        List<BlockItem> chainList = new ArrayList<>();
        List<String> chainListTxt = new ArrayList<>();
        chainList.add(cell);
        // Row,col strings mark visited cells for checkChain; the placed cell is marked first so it
        // is never added twice.
        chainListTxt.add(String.format("%s,%s", kY, kX));
        checkChain(chainListTxt, chainList, cell.getNum(), kY, kX);
        if (chainList.size() >= 3) {
            mergeCompleted = true;
            scoreItem.addScore(chainList.size() * cell.getNum());
            for (int i = 0; i < chainList.size(); i++) {
                if (i == 0) {
                    chainList.get(i).setNum(cell.getNum() + 1);
                } else {
                    chainList.get(i).setNum(0);
                }
                // Redraws every changed cell view, found through the shared id.
                BlockView blockView = content.findViewById(chainList.get(i).getId());
                blockView.invalidate();
            }
            if (maxNum < cell.getNum()) {
                maxNum = cell.getNum();
            }
            checkMerge(cell, kY, kX);
        }
        return mergeCompleted;
    }

    /**
     * Depth-first flood fill from (i, j) that tries left, up, right and down in that order. Each
     * neighbour with the same number that is not yet marked is appended, marked and explored, so
     * the result holds every cell of that number reachable through orthogonal neighbours, with no
     * repeats.
     */
    private void checkChain(List<String> chainListTxt, List<BlockItem> chainList, int num, int i, int j) {
        if (j - 1 >= 0) {
            BlockItem adj = cells.get(i).get(j - 1);
            if (adj.getNum() == num) {
                String txt = String.format("%s,%s", i, j - 1);
                if (!chainListTxt.contains(txt)) {
                    chainList.add(adj);
                    chainListTxt.add(txt);
                    checkChain(chainListTxt, chainList, num, i, j - 1);
                }
            }
        }
        if (i - 1 >= 0) {
            BlockItem adj = cells.get(i - 1).get(j);
            if (adj.getNum() == num) {
                String txt = String.format("%s,%s", i - 1, j);
                if (!chainListTxt.contains(txt)) {
                    chainList.add(adj);
                    chainListTxt.add(txt);
                    checkChain(chainListTxt, chainList, num, i - 1, j);
                }
            }
        }
        if (j + 1 < GAME_SIZE) {
            BlockItem adj = cells.get(i).get(j + 1);
            if (adj.getNum() == num) {
                String txt = String.format("%s,%s", i, j + 1);
                if (!chainListTxt.contains(txt)) {
                    chainList.add(adj);
                    chainListTxt.add(txt);
                    checkChain(chainListTxt, chainList, num, i, j + 1);
                }
            }
        }
        if (i + 1 < GAME_SIZE) {
            BlockItem adj = cells.get(i + 1).get(j);
            if (adj.getNum() == num) {
                String txt = String.format("%s,%s", i + 1, j);
                if (!chainListTxt.contains(txt)) {
                    chainList.add(adj);
                    chainListTxt.add(txt);
                    checkChain(chainListTxt, chainList, num, i + 1, j);
                }
            }
        }
    }


    /**
     * Game over is declared only when no cell is 0, since canPut accepts only empty cells and no
     * slot block could then be placed.
     */
    private void checkDone() {
        boolean isDone = true;
        for (int i = 0; i < GAME_SIZE; i++) {
            for (int j = 0; j < GAME_SIZE; j++) {
                if (cells.get(i).get(j).getNum() == 0) {
                    isDone = false;
                    break;
                }
            }
            if (!isDone) {
                break;
            }
        }
        if (isDone) {
            DialogGameMenu.newInstance(true).show(getSupportFragmentManager(), "dlgMenu");
            playSound(SOUND_GAME_OVER);
        }
    }

    /**
     * Brief press effect on the cell that just received a block: it shrinks to 0.95 over 70 ms,
     * then the end listener returns it to full size over 70 ms.
     */
    private void animView(final BlockView blockView) {
        try {
            blockView.setPivotX(100);
            blockView.setPivotY(100);
            blockView.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(70)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                // Drops this listener, or each end would start the next.
                                blockView.animate()
                                        .setListener(null)
                                        .scaleX(1)
                                        .scaleY(1)
                                        .setDuration(70);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sound type codes passed to playSound.
     */
    private final int SOUND_PUT = 2;
    private final int SOUND_CANT_PUT = 3;
    private final int SOUND_LINE = 4;
    private final int SOUND_GAME_OVER = 5;
    /**
     * Set by the game-over sound so that its completion waits 2000 ms through the handler before
     * releasing, instead of releasing at once; the HDL_MP_RELEASE handler clears it.
     */
    private boolean isGameOver = false;

    /**
     * Plays one short sound when volumeLevel is above 0, first setting the music stream relative
     * to its maximum. With maxVolume 15 and level 2, a put sound sets 15*0.4 + 15*0.1*2 = 9 and
     * the others set 15*0.2 + 3 = 6. The changed volume stays until mpRelease or onDestroy
     * restores currentVolume.
     */
    private void playSound(int type) {
        int soundResId = 0;
        if (this.volumeLevel > 0) {
            switch (type) {
                case SOUND_PUT:
                    soundResId = R.raw.put;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (maxVolume * 0.4f + maxVolume * 0.1f * this.volumeLevel), 0);
                    break;
                case SOUND_CANT_PUT:
                    soundResId = R.raw.cant_put;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (maxVolume * 0.2f + maxVolume * 0.1f * this.volumeLevel), 0);
                    break;
                case SOUND_LINE:
                    soundResId = R.raw.line;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (maxVolume * 0.2f + maxVolume * 0.1f * this.volumeLevel), 0);
                    break;
                case SOUND_GAME_OVER:
                    soundResId = R.raw.gameover;
                    isGameOver = true;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (maxVolume * 0.2f + maxVolume * 0.1f * this.volumeLevel), 0);
                    break;
            }
            try {
                // A sound still playing, or awaiting its delayed release, is released first, so
                // neither its completion nor that release can release this one.
                if (mediaPlayer != null) {
                    mHandler.removeMessages(HDL_MP_RELEASE);
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(context, soundResId);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Ordinary sounds release the player and restore the volume as soon as
                        // they finish; the game-over sound defers this.
                        if (!isGameOver) {
                            mpRelease();
                        } else {
                            mHandler.sendEmptyMessageDelayed(HDL_MP_RELEASE, 2000);
                        }
                    }
                });
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Frees the player and returns the music stream to the volume captured in onCreate; with no
     * player it only restores the volume.
     */
    private void mpRelease() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
    }

    /**
     * Message codes for mHandler; they are instance fields, so MyHandler compares against them
     * through the activity it holds.
     */
    final int HDL_RESTART = 1;
    final int HDL_SHARE = 2;
    final int HDL_MORE_APPS = 3;
    final int HDL_MP_RELEASE = 4;
    final int HDL_DIALOG_ADS = 5;
    final int HDL_PRIVACY = 7;

    /**
     * Holds the activity only through a WeakReference, so pending delayed messages do not keep a
     * finished activity reachable, and messages arriving after it is collected are dropped.
     * Because it is built during the activity's construction, it runs on the main thread's looper.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ActivityMain> activityReference;

        MyHandler(ActivityMain activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityMain mainActivity = activityReference.get();
            if (mainActivity != null) {
                if (msg.what == mainActivity.HDL_RESTART) {
                    mainActivity.restartActivity();
                } else if (msg.what == mainActivity.HDL_SHARE) {
                    Utils.shareApp(mainActivity.context);
                } else if (msg.what == mainActivity.HDL_MORE_APPS) {
                    Utils.moreApp(mainActivity.context);
                } else if (msg.what == mainActivity.HDL_MP_RELEASE) {
                    mainActivity.isGameOver = false;
                    mainActivity.mpRelease();
                } else if (msg.what == mainActivity.HDL_DIALOG_ADS) {
                    mainActivity.openDialogAds();
                } else if (msg.what == mainActivity.HDL_PRIVACY) {
                    Utils.privacy(mainActivity);
                }
            }
        }
    }

    private MyHandler mHandler = new MyHandler(this);

    /**
     * Most items close the drawer; the app name and volume items leave it open. Actions that leave
     * or rebuild the screen are posted 300 ms later through mHandler, so they run after this call
     * has begun closing the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean closeDrawer = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_app_name:
                closeDrawer = false;
                break;
            case R.id.nav_new_game:
                restartGame();
                break;
            case R.id.nav_volume:
                // Cycles 0, 1, 2, 0; the sample sound plays at the new level, so choosing level 0
                // stays silent.
                switch (this.volumeLevel) {
                    case 0:
                        this.volumeLevel = 1;
                        break;
                    case 1:
                        this.volumeLevel = 2;
                        break;
                    case 2:
                        this.volumeLevel = 0;
                        break;
                }
                playSound(SOUND_PUT);
                Utils.savePreferenceInt(context, R.string.pref_key_volume, this.volumeLevel);
                setUIVolume();
                closeDrawer = false;
                break;
            case R.id.nav_hide_bar:
                // The toggled mode is stored, then the activity restarts so onCreate reads it
                // again; the theme item works the same way.
                Utils.savePreferenceBoolean(context, R.string.pref_key_fullscreen, !isFullscreen);
                mHandler.sendEmptyMessageDelayed(HDL_RESTART, 300);
                break;
            case R.id.nav_theme:
                Utils.savePreferenceBoolean(context, R.string.pref_key_black_theme, !isBlackTheme);
                mHandler.sendEmptyMessageDelayed(HDL_RESTART, 300);
                break;
            case R.id.nav_share:
                mHandler.sendEmptyMessageDelayed(HDL_SHARE, 300);
                break;
            case R.id.nav_more_apps:
                mHandler.sendEmptyMessageDelayed(HDL_MORE_APPS, 300);
                break;
            case R.id.nav_ads:
                mHandler.sendEmptyMessageDelayed(HDL_DIALOG_ADS, 300);
                break;
            case R.id.nav_privacy:
                mHandler.sendEmptyMessageDelayed(HDL_PRIVACY, 300);
                break;
        }
        if (closeDrawer) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Marks the dialog open before showing it, so onActivityResult forwards to it until the
     * dismiss broadcast clears both fields.
     */
    private void openDialogAds() {
        isDialogAds = true;
        dialogAds = DialogAds.newInstance();
        dialogAds.show(getSupportFragmentManager(), "Main");
    }

    /**
     * Saves the score before zeroing it, so the best held in scoreItem is persisted, and clears
     * the stored blocks and cells before initLevel reloads them. Unless ads are hidden, a stored
     * counter shows the interstitial on every second restart. The counter resets only when an ad
     * is shown, so a restart that finds none loaded tries again next time.
     */
    private void restartGame() {
        ScoreRepository.saveScore(context, scoreItem);
        scoreItem.setScore(0);
        displayScore();
        BlockRepository.clearBlocks(context);
        BlockRepository.clearCells(context);
        initLevel();
        if (!isAdHide) {
            int adCounter = Utils.readPreferenceInt(context, R.string.pref_key_ad_count, 0);
            adCounter += 1;
            Utils.savePreferenceInt(context, R.string.pref_key_ad_count, adCounter);
            if (adCounter >= 2) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    Utils.savePreferenceInt(context, R.string.pref_key_ad_count, 0);
                } else {
                    Log.d(TAG, "The interstitial wasn't loaded yet.");
                }
            }
        }
    }

    /**
     * Best is raised to the score whenever the score passes it, so every display call also updates
     * the best.
     */
    private void displayScore() {
        if (scoreItem.getScore() > scoreItem.getBest()) {
            scoreItem.setBest(scoreItem.getScore());
        }
        tvScore.setText(String.valueOf(scoreItem.getScore()));
        tvBest.setText(String.valueOf(scoreItem.getBest()));
    }

    /**
     * Finishes and relaunches with the same intent, so onCreate runs again with the saved
     * preferences.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Shows the icon for level 0, 1 or 2; any other value leaves the icon unchanged.
     */
    private void setUIVolume() {
        switch (this.volumeLevel) {
            case 0:
                navigationView.getMenu().findItem(R.id.nav_volume).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_volume_off));
                break;
            case 1:
                navigationView.getMenu().findItem(R.id.nav_volume).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_volume1));
                break;
            case 2:
                navigationView.getMenu().findItem(R.id.nav_volume).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_volume2));
                break;
        }
    }




    /**
     * Handles commands carried in the "DO" extra; intents without extras, or without that string,
     * are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                String v = (String) intent.getExtras().get("DO");
                if (v != null) {
                    switch (v) {
                        case ACTION_RESTART_GAME: {
                            restartGame();
                            break;
                        }
                        case ACTION_EXIT: {
                            finish();
                            break;
                        }
                        case ACTION_EXIT_AFTER_GAMEOVER: {
                            // Zeroes the score and clears the stored board, then sets ignoreSave
                            // so that the onPause triggered by finish does not save the full board
                            // again; that onPause still saves the zero score.
                            scoreItem.setScore(0);
                            BlockRepository.clearBlocks(context);
                            BlockRepository.clearCells(context);
                            ignoreSave = true;
                            finish();
                            break;
                        }
                        case ACTION_DISMISS_DIALOG_ADS: {
                            // The dialog is forgotten on dismiss; a true needRestart extra also
                            // relaunches the activity.
                            isDialogAds = false;
                            dialogAds = null;
                            if (intent.getExtras().getBoolean("needRestart")) {
                                restartActivity();
                            }
                            break;
                        }
                    }
                }
            }
        }
    };
}
