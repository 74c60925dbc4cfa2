/*
 * Shows one skin pack, received as an intent extra, with its long description, up to four skins
 * and a purchase button. Between onStart and onStop it combines the pack manager's stream for this
 * pack with its stream for the pack's price string. After both have emitted, each new value from
 * either side redraws the screen on the main thread. The button shows one of three states:
 * disabled when the pack is owned, a price when one is known, or hidden behind a progress
 * indicator while the price is still null. A click launches the purchase for the pack's SKU
 * through PurchaseActivity.
 */
package com.galvovel.izurvive.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.data.ShopMarketingManager;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.model.SkinPack;
import com.galvovel.izurvive.model.SkinType;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ShopPackDetailActivity extends PurchaseActivity {

    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;

    @Bind(R.id.ad_removal_hint_tv)
    protected TextView adRemovalHintTv;

    @Bind(R.id.pack_description_textview)
    protected TextView packDescriptionTv;

    /**
     * Each entry is a text view showing a skin image above its display name.
     */
    @Bind({R.id.pack_skin0_imageview, R.id.pack_skin1_imageview, R.id.pack_skin2_imageview, R.id.pack_skin3_imageview})
    public List<TextView> packSkinIvList;

    @Bind(R.id.purchase_button)
    protected Button purchaseButton;

    @Bind(R.id.sku_loaded_progress_indicator)
    protected ProgressBar skuLoadedProgressIndicator;

    /**
     * Starts as the pack from the intent and is replaced by each update, so purchasePack uses the
     * latest copy.
     */
    private SkinPack pack;
    private PackManager packManager = App.getPackManager();
    private ShopMarketingManager shopMarketingManager = App.getShopMarketingManager();
    private CompositeSubscription subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_pack_detail);
        ButterKnife.bind(this);

        // load custom Toolbar
        setSupportActionBar(mActionBarToolbar);
        // enable ActionBar app icon to behave as action to go back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The hint text is always hidden on this screen.
        adRemovalHintTv.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The key must match the one ShopFragment uses when starting this activity.
        pack = (SkinPack) extras.getSerializable("extra.skin.pack");

        if (pack == null) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        shopMarketingManager.markBadgeSeen();
        subscriptions = new CompositeSubscription();
        // combineLatest waits until both streams have emitted once, then pairs the newest pack
        // with the newest price on every change. The price may be null, which showPack treats as
        // not yet loaded.
        subscriptions.add(Observable.combineLatest(packManager.observePack(pack.getId()), packManager.observeValue(pack.getId()),
                    new Func2<SkinPack, String, Pair<SkinPack, String>>() {
                        @Override
                        public Pair<SkinPack, String> call(SkinPack pack, String priceStr) {
                            return new Pair<SkinPack, String>(pack, priceStr);
                        }
                    })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<SkinPack, String>>() {
                    @Override
                    public void call(Pair<SkinPack, String> packStringPair) {
                        // Kept in the field so a later purchase click uses this copy rather than
                        // the one from the intent.
                        pack = packStringPair.first;
                        showPack(pack, packStringPair.second);
                    }
                }));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends both streams; onStart builds a new composite on the next start.
        subscriptions.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // if the up button is pressed, just finish this activity
            case android.R.id.home:
                // The up button closes the screen instead of going to a parent activity.
                isHandled = true;
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * A null pack leaves the screen unchanged.
     */
    public void showPack(SkinPack pack, @Nullable String priceStr) {
        if (pack != null) {
            getSupportActionBar().setTitle(pack.getTitle());
            packDescriptionTv.setText(pack.getLongDescription());

            // With three skin types, slots 0 to 2 show a drawable and name and slot 3 is made
            // invisible but keeps its space; colors wrap by modulo as in the shop list.
            for (int j = 0; j < packSkinIvList.size(); j++) {
                TextView skinIv = packSkinIvList.get(j);
                SkinType skinToShow = j < pack.getSkinTypes().size() ? pack.getSkinTypes().get(j) : null;
                if (skinToShow != null) {
                    skinIv.setVisibility(View.VISIBLE);
                    GroupColor groupColor = GroupColor.values()[j % GroupColor.values().length];
                    String skinIvKey = skinToShow.getDrawableIdentifier(groupColor);
                    // The second argument puts the drawable above the text.
                    skinIv.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            ContextCompat.getDrawable(this, getResources().getIdentifier(skinIvKey, "drawable", getPackageName())),
                            null,
                            null);
                    skinIv.setText(skinToShow.getDisplayName());
                } else {
                    skinIv.setVisibility(View.INVISIBLE);
                }
            }

            // Ownership wins over price: an owned pack shows a disabled button whether or not a
            // price has arrived.
            if (pack.isOwned()) {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setEnabled(false);
                purchaseButton.setText(getString(R.string.text_shop_already_unlocked));
                skuLoadedProgressIndicator.setVisibility(View.INVISIBLE);
            } else {
                if (priceStr != null) {
                    purchaseButton.setVisibility(View.VISIBLE);
                    purchaseButton.setEnabled(true);
                    // The price string is filled into the button label's format string.
                    purchaseButton.setText(getString(R.string.text_shop_pack_unlock_for, priceStr));
                    skuLoadedProgressIndicator.setVisibility(View.INVISIBLE);
                } else {
                    // Until a price arrives the button cannot be tapped, and the progress
                    // indicator takes its place.
                    purchaseButton.setVisibility(View.INVISIBLE);
                    skuLoadedProgressIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @OnClick(R.id.purchase_button)
    protected void purchasePack() {
        // Reached through the click wiring made at bind time, and uses the SKU of the most recent
        // pack.
        launchPurchase(pack.getSkuId());
    }
}
