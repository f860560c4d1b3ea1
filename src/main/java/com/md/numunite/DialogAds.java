/*
 * Dialog that sells the one "ad_free" in-app product through the BillingProcessor library.
 * onCreate starts billing with this fragment as its handler. The billing results then arrive
 * through the handler callbacks: onBillingInitialized shows either the price or the
 * already-ad-free state, and a click on the row either starts a purchase or just updates the view.
 * Every success path ends in adHide. adHide stores a preference and sets needRestart if the
 * ad-free state is new. onDestroy releases billing and sends needRestart to ActivityMain through a
 * local broadcast.
 */
package com.md.numunite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

public class DialogAds extends DialogFragment implements BillingProcessor.IBillingHandler {
    private static final String TAG = "myLog_DlgAds";
    /**
     * Created in onCreate and released in onDestroy. All purchase checks go through it.
     */
    private BillingProcessor bp;
    /**
     * Cached in onCreate and used by the billing callbacks and adHide for strings, toasts and
     * preferences.
     */
    private Context context;
    private LinearLayout llDiasable;
    private boolean needRestart;
    private TextView tvAds;
    private TextView tvPrice;

    public static DialogAds newInstance() {
        return new DialogAds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        // Passing this as the handler routes billing events to onBillingInitialized,
        // onProductPurchased and onBillingError below.
        this.bp = new BillingProcessor(this.context, "YOUR_LICENSE_KEY", this);
        this.bp.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window and no title let the inflated layout supply the whole look of the
        // dialog.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.colorBgDialogTransparent);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_ads, null);
        view.findViewById(R.id.ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.llDiasable = view.findViewById(R.id.ll_disable_ads);
        this.tvAds = view.findViewById(R.id.tv_ads);
        this.tvPrice = view.findViewById(R.id.tv_price_ads);
        this.llDiasable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the library already reports the product as owned, no purchase flow starts and
                // only the view is updated. Otherwise the flow is launched from the host activity,
                // and its result comes back through onActivityResult.
                if (DialogAds.this.bp.isPurchased("ad_free")) {
                    DialogAds.this.adHide();
                } else {
                    DialogAds.this.bp.purchase(DialogAds.this.getActivity(), "ad_free");
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library sees each result first, and only results it does not handle go to
        // the default handling.
        if (!this.bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (this.bp != null) {
            this.bp.release();
        }
        // Sent on every destroy, whether or not anything was bought. The needRestart extra tells
        // the activity whether the ad-free preference was just recorded.
        Intent intent = new Intent(ActivityMain.BROADCAST_ACTION);
        intent.putExtra("DO", ActivityMain.ACTION_DISMISS_DIALOG_ADS);
        intent.putExtra("needRestart", this.needRestart);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        adHide();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // 1: user canceled, 7: item already owned
        if (!(errorCode == 1 || errorCode == 7)) {
            // Any other error shows a toast with the numeric code appended.
            Toast.makeText(this.context, getText(R.string.purchased_error) + " code: " + errorCode, Toast.LENGTH_LONG).show();
        }
        // An already-owned error is treated like a successful purchase.
        if (errorCode == 7) {
            adHide();
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "onBillingInitialized");
        // The stored preference is checked as well, so a recorded ad-free state is honoured even
        // if isPurchased returns false.
        boolean adHidePref = Utils.readPreferenceBoolean(this.context, R.string.pref_key_ad_hide, false);
        if (this.bp.isPurchased("ad_free") || adHidePref) {
            adHide();
            return;
        }
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("ad_free");
        // If the details list is null or empty, tvPrice keeps whatever text the layout gave it.
        List<SkuDetails> listSkuDetails = this.bp.getPurchaseListingDetails(skuList);
        if (listSkuDetails != null && !listSkuDetails.isEmpty()) {
            this.tvPrice.setText(listSkuDetails.get(0).priceText);
        }
    }

    /**
     * Can be called several times, from initialization, a click, a purchase or an owned error. The
     * preference write and needRestart happen only when the preference was still false. For
     * example, the first purchase saves true and sets needRestart; a later dialog finds it true
     * and leaves needRestart false.
     */
    private void adHide() {
        this.llDiasable.setClickable(false);
        this.tvAds.setText(this.context.getString(R.string.ads_disable_ok));
        this.tvPrice.setVisibility(8);
        if (!Utils.readPreferenceBoolean(this.context, R.string.pref_key_ad_hide, false)) {
            Utils.savePreferenceBoolean(this.context, R.string.pref_key_ad_hide, true);
            this.needRestart = true;
        }
    }
}
