/*
 * Keeps all its decision state in a private SharedPreferences file: a launch counter, the start of
 * the counting window, a postponed flag and a never-again flag. Call setThresholds and the text
 * setters, then show(); show() raises the counter, picks the initial or the next threshold pair
 * from the postponed flag, and builds the dialog only when both thresholds are met. The button
 * listeners then write the new state that later show() calls read.
 */
package com.galvovel.izurvive.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app in the store once it has been launched often enough over enough
 * days. Every show() counts as one launch. The launch count and the time of the first counted
 * launch are kept in SharedPreferences, so they survive restarts.
 * <p/>
 * Positive opens the store page and negative stops the asking for good; neutral ("later") starts
 * both counters again, and from then on the thresholds for the next prompt apply.
 */
public class RateMeMaybe {

    private static final String PREFERENCES_NAME = "rate_me_maybe";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_POSTPONED = "postponed";
    private static final String KEY_DONT_ASK_AGAIN = "dont_ask_again";

    private final FragmentActivity activity;
    private final SharedPreferences preferences;

    /**
     * All four thresholds are 0 when setThresholds is never called, so the dialog then appears on
     * the first show() that gets past the never-again and finishing checks.
     */
    private int launchesUntilInitialPrompt;
    private int daysUntilInitialPrompt;
    private int launchesUntilNextPrompt;
    private int daysUntilNextPrompt;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;

    public RateMeMaybe(FragmentActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first prompt needs launchesUntilInitialPrompt launches and daysUntilInitialPrompt days
     * since the first launch; after "later" the other pair applies, counted from that answer.
     */
    public void setThresholds(int launchesUntilInitialPrompt, int daysUntilInitialPrompt,
                              int launchesUntilNextPrompt, int daysUntilNextPrompt) {
        this.launchesUntilInitialPrompt = launchesUntilInitialPrompt;
        this.daysUntilInitialPrompt = daysUntilInitialPrompt;
        this.launchesUntilNextPrompt = launchesUntilNextPrompt;
        this.daysUntilNextPrompt = daysUntilNextPrompt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    /**
     * Counts this launch and shows the dialog when the thresholds are met.
     */
    public void show() {
        // Checked first, so after a yes or a no the launches are no longer counted at all.
        if (preferences.getBoolean(KEY_DONT_ASK_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long firstLaunch = preferences.getLong(KEY_FIRST_LAUNCH, 0);
        // 0 is the stored default and means no launch has been counted yet, so this launch opens
        // the counting window.
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // reads below and in the next show() already see the new count.
        preferences.edit()
                .putInt(KEY_LAUNCH_COUNT, launchCount)
                .putLong(KEY_FIRST_LAUNCH, firstLaunch)
                .apply();

        boolean postponed = preferences.getBoolean(KEY_POSTPONED, false);
        int minLaunches = postponed ? launchesUntilNextPrompt : launchesUntilInitialPrompt;
        int minDays = postponed ? daysUntilNextPrompt : daysUntilInitialPrompt;
        // toDays truncates, so 71 hours gives 2 days; with a 3-day threshold the prompt waits
        // until a full 72 hours have passed since the first counted launch.
        long days = TimeUnit.MILLISECONDS.toDays(now - firstLaunch);
        // A dialog built on a finishing activity could fail to attach its window, so none is shown
        // then, though the launch is still counted. Dismissing the dialog with back or a tap
        // outside writes nothing, so the next show() with the thresholds still met prompts again.
        if (launchCount < minLaunches || days < minDays || activity.isFinishing()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so the choice holds even
                        // when no store page can be opened.
                        stopAsking();
                        openStorePage();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopAsking();
                    }
                })
                .setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                    // The counter goes back to 0, so the next show() counts 1. For example, with
                    // next-prompt thresholds of (5, 2) the prompt returns on the fifth launch that
                    // comes at least two days after this tap.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // later: count launches and days again from now
                        preferences.edit()
                                .putInt(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .putBoolean(KEY_POSTPONED, true)
                                .apply();
                    }
                })
                .show();
    }

    private void stopAsking() {
        preferences.edit().putBoolean(KEY_DONT_ASK_AGAIN, true).apply();
    }

    /**
     * Opens the store app on this app's page, or the store web page when no app handles market
     * links.
     */
    private void openStorePage() {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        // Checked again because startActivity would throw ActivityNotFoundException when neither
        // link has a handler; in that case nothing opens.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
