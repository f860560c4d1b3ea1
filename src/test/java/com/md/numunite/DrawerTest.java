/*
 * Robolectric tests of ActivityMain's navigation drawer, each driven through Game. They cover
 * opening and closing by button, menu key and back, and what each item does: new game resets the
 * board and score and counts ads in a preference, volume cycles three stored levels, hide bar and
 * theme save a choice and restart into it, and share, more apps and privacy hand intents to
 * Android.
 */
package com.md.numunite;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private List<String> sounds;

    @Before
    public void setUp() {
        // The list fills from setUp on, so each test sees only the sounds its own actions cause,
        // in play order.
        sounds = Game.recordSounds();
    }

    private static Intent started(ActivityMain activity) {
        // Each call takes the next recorded start, so successive calls see the intents in the
        // order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int iconRes(MenuItem item) {
        // Icons are compared by the drawable resource id the shadow recorded when the icon was
        // created.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Android draws frames while the drawer slides, Robolectric none: this runs its last step. */
    private static boolean isOpen(DrawerLayout drawer) {
        Game.idle();
        drawer.computeScroll();
        Game.idle();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void drawerOpensTogglesAndClosesBeforeLeaving() {
        ActivityMain activity = Game.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        activity.findViewById(R.id.ib_menu).performClick();
        assertTrue(isOpen(drawer));
        // Tapping the app-name item leaves the drawer open; back then closes it without finishing
        // the activity.
        Game.tap(activity, R.id.nav_app_name);
        assertTrue(isOpen(drawer));
        activity.onBackPressed();
        assertFalse(isOpen(drawer));
        assertFalse(activity.isFinishing());

        // The menu key toggles: the first press opens, the second closes.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(isOpen(drawer));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(isOpen(drawer));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newGameDealsFreshBoardAndShowsAdEverySecondTime() {
        int[] board = new int[36];
        // One 9 on the board, tray 1, 2, 3, score 12 and best 40: the new game must replace all of
        // it except the best.
        board[0] = 9;
        Game.store(board, new int[]{1, 2, 3}, 12, 40);
        ActivityMain activity = Game.start();

        Game.tap(activity, R.id.nav_new_game);
        assertEquals("0", Game.text(activity, R.id.tv_score));
        assertEquals("40", Game.text(activity, R.id.tv_best));
        // More than one numbered cell means a freshly dealt board, not the stored one with its
        // single 9.
        assertTrue(Arrays.stream(Game.board(activity)).filter(n -> n > 0).count() > 1);
        assertEquals(3, Game.views(activity, false).size());
        // The first new game only counts, taking the ad counter from 0 to 1.
        assertEquals(1, Utils.readPreferenceInt(activity, R.string.pref_key_ad_count, 0));

        Game.tap(activity, R.id.nav_new_game);
        // Shown, so the counter starts again
        assertEquals(0, Utils.readPreferenceInt(activity, R.string.pref_key_ad_count, 0));
    }

    @Test
    public void hiddenAdsAreNotCounted() {
        // With ad_hide saved before start, two new games leave the counter at 0.
        Utils.savePreferenceBoolean(Game.context(), R.string.pref_key_ad_hide, true);
        ActivityMain activity = Game.start();
        Game.tap(activity, R.id.nav_new_game);
        Game.tap(activity, R.id.nav_new_game);
        assertEquals(0, Utils.readPreferenceInt(activity, R.string.pref_key_ad_count, 0));
    }

    @Test
    public void volumeCyclesAndPlaysAtItsLevel() {
        ActivityController<ActivityMain> controller = Game.launch();
        ActivityMain activity = controller.get();

        // The default level is 1, so taps go 1 to 2, 2 to 0, then 0 back to 1, and the icon
        // follows each level.
        MenuItem item = Game.tap(activity, R.id.nav_volume);
        assertEquals(2, Utils.readPreferenceInt(activity, R.string.pref_key_volume, 1));
        assertEquals(R.drawable.ic_volume2, iconRes(item));
        Game.tap(activity, R.id.nav_volume);
        assertEquals(0, Utils.readPreferenceInt(activity, R.string.pref_key_volume, 1));
        assertEquals(R.drawable.ic_volume_off, iconRes(item));
        Game.tap(activity, R.id.nav_volume);
        assertEquals(1, Utils.readPreferenceInt(activity, R.string.pref_key_volume, 1));
        assertEquals(R.drawable.ic_volume1, iconRes(item));

        // The muted tap plays nothing; level 2 played put at music volume 9 and level 1 at 7.
        assertEquals(Arrays.asList(Game.sound(R.raw.put, 9), Game.sound(R.raw.put, 7)), sounds);
        Game.audio().setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        controller.pause().stop().destroy();
        // Destroying puts the music stream back to 3, the level recordSounds set before launch,
        // though it was 12 just before.
        assertEquals(3, Game.audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hideBarRestartsFullScreen() {
        ActivityMain activity = Game.start();
        assertEquals(activity.getString(R.string.hide_bar), Game.tap(activity, R.id.nav_hide_bar).getTitle());
        assertTrue(activity.isFinishing());
        // The restart shows as the activity finishing and starting its own launch intent.
        assertEquals(activity.getIntent(), started(activity));

        ActivityMain next = Game.start();
        // The next instance applies the saved choice as FLAG_FULLSCREEN on its window, and the
        // item now offers show bar with the exit icon.
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        MenuItem item = ((NavigationView) next.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_hide_bar);
        assertEquals(next.getString(R.string.show_bar), item.getTitle());
        assertEquals(R.drawable.ic_fullscreen_exit, iconRes(item));
    }

    @Test
    public void themeRestartsInTheOtherTheme() {
        ActivityMain activity = Game.start();
        Game.tap(activity, R.id.nav_theme);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), started(activity));

        ActivityMain next = Game.start();
        // getThemeResId is called by reflection to read the theme the new instance applied.
        assertEquals(R.style.AppThemeDark_NoActionBar, (int) ReflectionHelpers.callInstanceMethod(next, "getThemeResId"));
        assertEquals(next.getString(R.string.light_theme),
                ((NavigationView) next.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_theme).getTitle());
        assertTrue(BlockView.isBlackTheme);
    }

    @Test
    public void shareMoreAppsAndPrivacyHandAndroidTheirIntents() {
        ActivityMain activity = Game.start();

        Game.tap(activity, R.id.nav_share);
        // Share goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.store_app_link) + "com.md.numunite", share.getStringExtra(Intent.EXTRA_TEXT));

        Game.tap(activity, R.id.nav_more_apps);
        Intent moreApps = started(activity);
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        // More apps and privacy open their links with ACTION_VIEW, checked through the intent's
        // data string.
        assertEquals(activity.getString(R.string.more_apps_link), moreApps.getDataString());

        Game.tap(activity, R.id.nav_privacy);
        assertEquals(activity.getString(R.string.privacy_policy_link), started(activity).getDataString());
    }
}
