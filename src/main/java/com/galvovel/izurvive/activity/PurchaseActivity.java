/*
 * Base activity that sets up in-app billing when created and keeps the shared pack manager's
 * purchased flags and prices in step with the store. onCreate starts setup; onIabSetupFinished
 * marks billing ready, launches any purchase requested before that point, and queries the
 * inventory for every pack's SKU. A purchase started by launchPurchase returns through
 * onActivityResult to the helper and then to onIabPurchaseFinished, which marks the matching pack
 * bought. onDestroy disposes the helper.
 */
package com.galvovel.izurvive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.billing.IabHelper;
import com.galvovel.izurvive.billing.IabResult;
import com.galvovel.izurvive.billing.Inventory;
import com.galvovel.izurvive.billing.Purchase;
import com.galvovel.izurvive.billing.SkuDetails;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.model.SkinPack;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class PurchaseActivity extends AppCompatActivity implements IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnIabSetupFinishedListener {

    /**
     * Created in onCreate and cleared in disposeBilling.
     */
    private IabHelper billingHelper;
    /**
     * True only after a successful setup callback; launchPurchase and queryInventory check it
     * before using the helper.
     */
    private boolean billingReady;
    private PackManager packManager;
    /**
     * Holds at most one SKU requested before setup finished; a second early request replaces the
     * first.
     */
    private String pendingSku;

    public PurchaseActivity() {
        billingReady = false;
        // Fetched once at construction, so every later query and purchase updates the same
        // instance.
        this.packManager = App.getPackManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A caller that started this activity for a result sees it canceled unless setResult is
        // called again later.
        setResult(RESULT_CANCELED);

        billingHelper = new IabHelper(this, App.encryptedKey);

        billingHelper.enableDebugLogging(true);

        // Setup completes asynchronously through onIabSetupFinished on this activity; until then
        // billingReady stays false.
        billingHelper.startSetup(this);
    }

    /**
     * Callback for setup process. This method is called after</br>
     * the <code>startSetup</code> was called</br>
     * and the setup process is finished.
     *
     * @param result The result of the setup process.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            Timber.i("In-app Billing setup finished with result %s", result);

            billingReady = true;
            runPendingPurchase();
        } else {
            Timber.d("In-app Billing setup failed with result %s", result);

            billingReady = false;

            // onSetupFailed has an empty body, so after a failed setup any pending SKU stays
            // stored and the inventory is not queried.
            onSetupFailed();
        }
    }

    private void runPendingPurchase() {
        // billingReady is already true here, so launchPurchase starts the flow rather than storing
        // the SKU again, and the field is cleared afterwards.
        if (pendingSku != null) {
            launchPurchase(pendingSku);
            pendingSku = null;
        }
        // The inventory is queried after every successful setup, whether or not a purchase was
        // pending.
        queryInventory();
    }

    private void onSetupFailed() {

    }

    public void launchPurchase(String sku) {
        Timber.i("Purchase sku %s", sku);

        if (billingReady) {
            Timber.i("In-app Billing setup finished - proceed with purchase");
            try {
                // 200 is the request code the helper matches when onActivityResult passes the
                // result on.
                billingHelper.launchPurchaseFlow(this, sku, 200, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // The purchase is only logged here and dropped, not stored in pendingSku for a
                // retry.
                Timber.w(e, "Launching purchase flow failed.");
            }
        } else {
            Timber.i("In-app Billing setup not finished - wait with purchase");
            pendingSku = sku;
        }
    }

    public void queryInventory() {
        Timber.i("Query inventory");

        if (billingReady) {
            Timber.i("In-app Billing setup finished - proceed with query");

            List<String> skuList = new ArrayList<>();
            // Packs with a null SKU id are left out of the query list.
            for (SkinPack skinPack : packManager.getPacks()) {
                if (skinPack.getSkuId() != null) {
                    skuList.add(skinPack.getSkuId());
                }
            }
            try {
                // true asks for SKU details so prices come back; null means no extra subscription
                // SKUs.
                billingHelper.queryInventoryAsync(true, skuList, null,
                        new IabHelper.QueryInventoryFinishedListener() {

                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                // On failure nothing changes, so packs keep their earlier
                                // purchased flags and prices.
                                if (!result.isFailure()) {
                                    // Every pack is visited; one absent from the inventory is set
                                    // to not purchased, which clears a flag set earlier.
                                    for (SkinPack skinPack : packManager.getPacks()) {
                                        Purchase purchased = inventory.getPurchase(skinPack.getSkuId());
                                        // Reset already bought items
                                        packManager.setPurchased(skinPack, purchased != null);
                                        // Get the price of the SkinPack
                                        SkuDetails skuDetails = inventory.getSkuDetails(skinPack.getSkuId());
                                        if (skuDetails != null) {
                                            // The price is stored under the pack id, not the SKU;
                                            // a pack without details keeps its previous value.
                                            packManager.setValue(skinPack.getId(), skuDetails.getPrice());
                                        }
                                    }
                                }
                            }
                        }
                );
            } catch (IabHelper.IabAsyncInProgressException e) {
                Timber.w(e, "Query inventory failed.");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the helper, which acts only on the purchase flow's request
        // code and then calls onIabPurchaseFinished.
        Timber.i("Handle activity-result");
        // Pass on the activity result to the helper for handling
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Timber.i("Purchase finished with result %s", result);
        // Response 7 is excluded so that it reaches the already-purchased branch below and is not
        // reported as an error.
        if (result.isFailure() && result.getResponse() != 7) {
            // Handle error
            trackPurchaseError(result);
        } else if (result.getResponse() == 7) {
            Timber.w("Already purchased");
            Toast.makeText(this, getString(R.string.message_billing_purchase_already_done_not_cached), Toast.LENGTH_LONG).show();
        } else if (purchase != null) {
            // The first pack whose SKU id equals the purchased SKU is marked bought and tracked; a
            // SKU matching no pack changes nothing.
            for (SkinPack skinPack : packManager.getPacks()) {
                if (purchase.getSku().equals(skinPack.getSkuId())) {
                    packManager.setPurchased(skinPack, true);
                    trackPurchase(skinPack);
                    return;
                }
            }
        } else {
            Timber.d("Purchase info is null");
        }
    }

    private void trackPurchase(SkinPack skinPack) {
        Timber.i("Purchase finished with success %s", skinPack.getSkuId());

        //GAnalytics
        App app = (App) getApplication();
        com.google.android.gms.analytics.Tracker googleTracker = app.getTracker();
        // The event label is the pack id, so purchases are counted per pack.
        googleTracker.send(new HitBuilders.EventBuilder().setCategory("Shop").setAction("IAP purchased").setLabel(skinPack.getId()).build());
    }


    private void trackPurchaseError(IabResult result) {
        Timber.w("Purchase finished with failure");

        //GAnalytics
        App app = (App) getApplication();
        com.google.android.gms.analytics.Tracker googleTracker = app.getTracker();
        // The event label carries the helper's result message.
        googleTracker.send(new HitBuilders.EventBuilder().setCategory("Shop").setAction("IAP Error").setLabel(result.getMessage()).build());

    }

    @Override
    protected void onDestroy() {
        // An IllegalArgumentException from disposal is caught and logged so that super.onDestroy
        // still runs.
        try {
            disposeBilling();
        } catch (IllegalArgumentException e) {
            Timber.d(e, "Billing not registered");
        }
        super.onDestroy();
    }

    private void disposeBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
            // Clearing the reference makes a second disposeBilling call do nothing.
            billingHelper = null;
        }
    }

}
