/*
 * Starts map downloads and keeps a table of the ones in flight. startDownload chooses the backup
 * or primary URL, records an analytics event and wraps FileDownloader's observable. Subscribing
 * adds the map with no progress, each sampled progress replaces its entry, and completion or error
 * removes it. The query methods read that table, so a map counts as downloading from subscription
 * until termination.
 */
package com.galvovel.izurvive.network;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.DownloadProgress;
import com.galvovel.izurvive.model.Map;

import java.util.HashMap;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

public class MapDownloaderManager {
    private FileDownloader fileDownloader;
    private HashMap<Map, DownloadProgress> downloads = new HashMap<Map, DownloadProgress>();

    public MapDownloaderManager() {
        fileDownloader = new FileDownloader();
    }
    public Observable<DownloadProgress> startDownload(final Map map, boolean shouldUseBackupUrl) {
        // The backup is used only when asked for and non-empty. For example, a request for the
        // backup with an empty backup URL falls back to the primary URL and reports value 0.
        boolean useBackupUrl = shouldUseBackupUrl && !TextUtils.isEmpty(map.getDownloadBackupUrl());
        String url = useBackupUrl ? map.getDownloadBackupUrl() : map.getDownloadURL();
        Timber.d("Download map %s from url %s (backup: %s)", map.getUid(), url, useBackupUrl);
        // Sent when the Observable is built, even if nobody subscribes.
        App.getTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory("Maps")
                        .setAction("download start (OkHttpDownloader)")
                        .setLabel(map.getUid())
                        .setValue(useBackupUrl ? 1L : 0L)
                        .build());

        return fileDownloader.download(url, map.getFile()).doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        downloads.put(map, null);
                    }
                })
                .doOnNext(new Action1<DownloadProgress>() {
                    @Override
                    public void call(DownloadProgress progress) {
                        downloads.put(map, progress);
                    }
                })
                .doOnTerminate(new Action0() {
                    // doOnTerminate fires on completion or error only.
                    @Override
                    public void call() {
                        downloads.remove(map);
                    }
                });
    }

    /**
     * Returns the live table itself, not a copy.
     */
    public HashMap<Map, DownloadProgress> getDownloads() {
        return downloads;
    }

    public boolean isDownloading(Map map) {
        // This checks containsKey, not for a null value, so a map whose entry is still null right
        // after subscription already counts.
        return downloads.containsKey(map);
    }

    public boolean hasDownloads() { return  !downloads.isEmpty(); }
}
