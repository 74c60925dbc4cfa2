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
        boolean useBackupUrl = shouldUseBackupUrl && !TextUtils.isEmpty(map.getDownloadBackupUrl());
        String url = useBackupUrl ? map.getDownloadBackupUrl() : map.getDownloadURL();
        Timber.b("Download map %s from url %s (backup: %s)", map.getUid(), url, useBackupUrl);
        App.getTracker().a(
                new HitBuilders.EventBuilder()
                        .a("Maps")
                        .b("download start (OkHttpDownloader)")
                        .c(map.getUid())
                        .a(useBackupUrl ? 1L : 0L)
                        .a());

        return fileDownloader.download(url, map.getFile()).a(new Action0() {
                    @Override
                    public void a() {
                        downloads.put(map, null);
                    }
                })
                .a(new Action1<DownloadProgress>() {
                    @Override
                    public void a(DownloadProgress progress) {
                        downloads.put(map, progress);
                    }
                })
                .b(new Action0() {
                    @Override
                    public void a() {
                        downloads.remove(map);
                    }
                });
    }

    public HashMap<Map, DownloadProgress> getDownloads() {
        return downloads;
    }

    public boolean isDownloading(Map map) {
        return downloads.containsKey(map);
    }

    public boolean hasDownloads() { return  !downloads.isEmpty(); }
}
