/*
 * Application subclass that sets up shared app-wide services once per process and exposes them
 * through static accessors. onCreate stores the application context in a static field, installs
 * leak detection, crash reporting and a logging tree, computes the screen density, initializes map
 * management, then builds the skin packs and the shop marketing manager from them. The static
 * helpers read appContext or the managers, so they only work after onCreate has run. The username
 * is cached in a static field and backed by default shared preferences, and the analytics tracker
 * is created lazily on first request.
 */
package com.galvovel.izurvive.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.PackFactory;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.data.ShopMarketingManager;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.model.SkinPack;
import com.galvovel.izurvive.util.CrashlyticsTree;
import com.galvovel.izurvive.util.Xor;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import timber.log.Timber;

/**
 * Entry point for this application.
 */
public class App extends Application {
	
	/**
	 * Stays at 1.0 until onCreate replaces it with the device's real scale factor.
	 */
	public static float density = 1.0f;
	public static String encryptedKey;

	static {
		// Runs once when the class is loaded, before onCreate, and keeps the decrypt result in the
		// public static field.
		encryptedKey = Xor.decrypt("KCcqMDAaJCAhFRIBDQUKNUAHVSwiIzw2JC8sMTghXS8uOzAyJgkoMTghIC8TIT8dUBQiWRM9DigCSjUVPyBRMTI4F1hXRgA9ESIpRAsoAyMEODMIVysoBR8YAjgyA0obPCMlHg45Tgw2FSBFKicuNxAADRdUQCkEIwU7Gh8YIF43NDw/CFsUGg44EzwbChAEFikqCCE5TjYwExoBXARTRgxGDjQlQyMJJx0wBRIZESNVAC4yUjoGGh4YIgQiRzopKCFUGUkbDQQOOi8RCzoXCgwYFCNIAR4lXAIsEU1GICcgHjceXSBWGiwUFB4rNDRAUSM0RiAaVR4rMBQ6DFgGGjcYEV82NgkUEC0vCEFFIAYFGxcHEAQ1MzQzJF9TOx43JwpbHjUbVylQGQw3VjRICxZEL15WGyAUECcGRk4+ThwpQgwkEh4PHko+CzwpO1I9Vyw3IRwkDlwWBBIqDzgAAx1HL0FMGAg/ASIXGT47JgQEQxYlAhwTRxo5NzQSBDQUHRkqNjghJCw=",
				"encrypt");
	}
	
	private static Context appContext;
	private static String username;
	private static Tracker tracker;
	private static PackManager packManager;
	private static ShopMarketingManager shopMarketingManager;

	/**
	 * A Leak Canary {@link RefWatcher} instance.
	 */
	private RefWatcher refWatcher;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first because the static helpers and later setup steps may read it through
		// getContext.
		appContext = this.getApplicationContext();

		/* Leak Canary */
		refWatcher = LeakCanary.install(this);
		
		/* Crashlytics */
		Fabric.with(this, new Crashlytics.Builder()
			.core(new CrashlyticsCore.Builder()
				.disabled(false)
				.build())
			.build());
		
		/* Timber */
		Timber.plant(new CrashlyticsTree());
		
		/* Load the AsyncTask class early. */
		try {
			// Forces AsyncTask to load during startup on the main thread, so its static setup
			// happens there; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
		
		/* Get screen density. */
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scale relative to the 160 dpi baseline: a device reporting 480 dpi gives 480 / 160 =
        // 3.0.
        density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        
        /* Init map management. */
		try {
			// Both failure types are only logged, so startup continues even when map management
			// could not be initialized.
			MapManagement.init();
		} catch (IOException e) {
			Timber.e(e, "Error during map-management initialization");
		} catch (NotMountedException e) {
			Timber.e(e, "Error during map-management initialization");
		}

		/* Pack manager */
		packManager = new PackManager(new PackFactory().createSkinPacks(getApplicationContext()));

		/* Shop marketing manager */
		String defaultPack = null;

		// The default pack is the last one in the list; with three packs it is index 2, and with
		// none the default stays null.
		if (packManager.getPacks().size() > 0) {
			defaultPack = ((SkinPack) packManager.getPacks().get(packManager.getPacks().size() - 1)).getId();
		}

		shopMarketingManager = new ShopMarketingManager(packManager, packManager.getPacks(), defaultPack);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Needs appContext to be set; a null active network means no connection, so the result is
	 * false.
	 */
	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Returns true when online; otherwise shows a short toast with the given message, or with the
	 * offline string resource if the message is null or empty, and returns false.
	 */
	public static boolean checkInternet(String message) {
		boolean connected = false;
		
		if (isOnline()) {
			connected = true;
		} else {
			if (message == null || message.length() == 0) {
				message = appContext.getString(R.string.message_internet_offline);
			}
			
			Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
		}
		
		return connected;
	}
	
	public static String getUsername() {
		// Reloads from preferences whenever the cache is null or empty, so an unset name returns
		// the empty string default and is looked up again on every call.
		if (username == null || username.length() < 1) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
			username = settings.getString("preference_username", "");
		}
		
		return username;
	}
	
	/**
	 * Null or empty names are rejected and return false; otherwise the cache is updated first and
	 * then persisted asynchronously through apply.
	 */
	public static boolean setUsername(String newUsername) {
		boolean success = false;
		
		if (newUsername != null && newUsername.length() > 0) {
			username = newUsername;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			// getUsername returns the field just assigned here, since a non-empty cache skips the
			// preference lookup.
			editor.putString("preference_username", getUsername());
			editor.apply();
			success = true;
		}
		
		return success;
	}

    public static Resources getAppResources() {
        return appContext.getResources();
    }
	
	public static Context getContext() {
		return appContext;
	}
	
	/**
	 * The context's application context must be this App, or the cast fails.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		App application = (App) context.getApplicationContext();
		
		return application.refWatcher;
	}

	/**
	 * @return Returns the tracker instance to use for tracking events and screen views.
	 */
	public synchronized static Tracker getTracker() {
		// The method is synchronized, so concurrent first calls still create only one tracker.
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.getContext().getApplicationContext());
			
			analytics.setDryRun(false);
			
			tracker = analytics.newTracker(R.xml.global_tracker);
			// Overrides the tracking id that came from the XML configuration.
			tracker.set("&tid", "UA-00000000-0");
		}
		
		return tracker;
	}

	public static PackManager getPackManager() {
		return packManager;
	}

	public static ShopMarketingManager getShopMarketingManager() {
		return shopMarketingManager;
	}

}
