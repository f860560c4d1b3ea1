/*
 * Robolectric tests of the ads dialog opened from the drawer. With ad_free not owned, tapping the
 * disable row shows a billing-error toast, saves nothing and closing only dismisses the dialog.
 * With it owned, the dialog reports ads disabled and saves the hide preference, and closing
 * restarts the activity, which then builds no interstitial.
 */
package com.md.numunite;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.Owned;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsDialogTest {

    @After
    public void tearDown() {
        // Ownership sits in a static set shared by all tests, so it is cleared after each one to
        // keep the paid case from leaking into others.
        Owned.set("ad_free", false);
    }

    private static Dialog openAdsDialog(ActivityMain activity) {
        Game.tap(activity, R.id.nav_ads);
        // The dialog fragment is added under the tag Main; its Dialog holds the views the tests
        // click.
        return ((DialogAds) activity.getSupportFragmentManager().findFragmentByTag("Main")).getDialog();
    }

    private static void close(Dialog dialog) {
        dialog.findViewById(R.id.ib_close).performClick();
        Game.idle();
    }

    @Test
    public void unpaidTapReportsBillingError() {
        ActivityMain activity = Game.start();
        Dialog dialog = openAdsDialog(activity);
        // Unowned, the price field is still empty right after opening.
        assertEquals("", ((TextView) dialog.findViewById(R.id.tv_price_ads)).getText().toString());

        dialog.findViewById(R.id.ll_disable_ads).performClick();
        assertEquals(activity.getString(R.string.purchased_error) + " code: 3", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.readPreferenceBoolean(activity, R.string.pref_key_ad_hide, false));

        close(dialog);
        assertFalse(dialog.isShowing());
        // The unpaid close removes the fragment but leaves the activity running, unlike the paid
        // close below.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Main"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidDisablesAdsAndRestartsWithoutThem() {
        Owned.set("ad_free", true);
        ActivityMain activity = Game.start();
        Dialog dialog = openAdsDialog(activity);

        assertEquals(activity.getString(R.string.ads_disable_ok), ((TextView) dialog.findViewById(R.id.tv_ads)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_price_ads).getVisibility());
        assertTrue(Utils.readPreferenceBoolean(activity, R.string.pref_key_ad_hide, false));

        close(dialog);
        assertTrue(activity.isFinishing());
        // The restart shows as the activity finishing and starting its own intent again;
        // Game.start then builds the new instance.
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
        ActivityMain next = Game.start();
        // Read by reflection: the interstitial field stays null in the instance started after
        // ad_hide was saved.
        assertNull(ReflectionHelpers.getField(next, "mInterstitialAd"));
    }
}
