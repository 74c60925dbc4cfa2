/*
 * Shows a wiki page in a WebView below the fragment's own toolbar, which it installs as the
 * activity's action bar. onCreateView binds the views and then subscribes to the pack manager's
 * purchase state. That state is read on an IO thread, and on the main thread it loads the wiki URL
 * for each value, adding a query flag when something was bought. The other lifecycle methods
 * report a screen view to analytics on start and pass pause and resume to the WebView.
 * onDestroyView cancels the subscription before destroying the WebView.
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

public class WikiFragment extends BaseFragment {
    private PackManager packManager = App.getPackManager();
    private CompositeSubscription subscriptions;
	@Bind(R.id.toolbar_actionbar)
	protected Toolbar mActionBarToolbar;
	@Bind(R.id.webView)
	protected WebView mWebView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wiki_fragment, container, false);
		// Must run before the toolbar and web view fields are used below, because it fills them
		// from the inflated layout.
		ButterKnife.bind(this, view);

		((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.navdrawer_item_wiki);

		// JavaScript is enabled before the subscription below can load any URL.
		mWebView.getSettings().setJavaScriptEnabled(true);

        subscriptions = new CompositeSubscription();

        // Kept in the composite so onDestroyView can cancel it, so a late emission never calls
        // loadUrl on the destroyed and nulled WebView.
        subscriptions.add(packManager.observeAnyPurchased()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasPurchased) {
                        Uri.Builder builder = Uri.parse(getString(R.string.wiki_url)).buildUpon();
                        // Example: with a purchase, the wiki URL is loaded with na=true appended
                        // as a query parameter, and without one it is loaded unchanged.
                        if (hasPurchased) {
                            builder.appendQueryParameter("na", "true");
                        }

                        mWebView.loadUrl(builder.build().toString());
                    }
                }));

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The screen name is set on the shared tracker before sending, so this hit is recorded
		// under the Wiki screen.
		Tracker tracker = App.getTracker();
		tracker.setScreenName("Wiki");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume are only available from API 11 (Honeycomb), so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		}
	}

	@Override
	public void onResume() {
		// The WebView is resumed before the fragment's own onResume, the reverse of onPause, which
		// pauses it after super.onPause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
        // Cancelling first stops a pending purchase callback from reaching the WebView after it is
        // destroyed below.
        subscriptions.unsubscribe();

		// Nulling the field after destroy releases the view and lets this check skip a repeated
		// destroy.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroyView();
	}
}
