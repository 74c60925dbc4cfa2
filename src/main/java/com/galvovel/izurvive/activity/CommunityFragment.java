/*
 * Shows the community page in a web view under the fragment's own toolbar. On view creation it
 * installs that toolbar as the action bar. It then reloads the page each time the purchase
 * observable emits, adding a query flag when any pack is purchased. The web view pauses and
 * resumes with the fragment, a screen view is reported on start, and the subscription and web view
 * are torn down with the view.
 */
package com.galvovel.izurvive.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.PackManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CommunityFragment extends BaseFragment {

    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;
    @Bind(R.id.webView)
    protected WebView mWebView;

    /**
     * Fetched from App when the fragment object is constructed, before any view exists.
     */
    private PackManager packManager = App.getPackManager();
    private CompositeSubscription subscriptions;

    @SuppressLint("SetJavaScriptEnabled") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.community_fragment, container, false);
        ButterKnife.bind(this, root);

        // The host activity must be an AppCompatActivity or this cast throws. setSupportActionBar
        // comes first so the following getSupportActionBar calls configure this toolbar.
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        compatActivity.setSupportActionBar(mActionBarToolbar);
        compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        compatActivity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        compatActivity.getSupportActionBar().setTitle(R.string.navdrawer_item_communities);

        mWebView.getSettings().setJavaScriptEnabled(true);

        subscriptions = new CompositeSubscription();

        // The purchase check is subscribed on the io scheduler while the callback, and so loadUrl,
        // runs on the main thread. Each emitted value triggers a fresh page load.
        subscriptions.add(packManager.observeAnyPurchased()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override public void call(Boolean noAds) {
                        Uri.Builder builder = Uri.parse(getString(R.string.community_url)).buildUpon();
                        // For example, for a community url with no query and noAds true, the
                        // loaded address is that url with ?na=true appended; with false it loads
                        // unchanged.
                        if (noAds) {
                            builder.appendQueryParameter("na", "true");
                        }
                        mWebView.loadUrl(builder.build().toString());
                    }
                }));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker tracker = App.getTracker();
        tracker.setScreenName("Communities");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        // The web view is resumed before super.onResume, mirroring onPause, which pauses it after
        // super. Both calls are skipped below HONEYCOMB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing first stops a late emission from calling loadUrl on the web view that is
        // destroyed and nulled just below.
        subscriptions.unsubscribe();

        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroyView();
    }
}
