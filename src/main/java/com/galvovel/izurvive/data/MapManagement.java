/*
 * Keeps a process-wide static registry of maps parsed from a bundled JSON asset and tracks which
 * one is current. It also manages their downloads through the system DownloadManager, falling back
 * to a custom downloader when a request is rejected or a finished file proves corrupt. init must
 * run first, because it fills the map list and creates the downloader and current-map relay that
 * later calls use. Each map's system download id is stored in default shared preferences under the
 * map's download preference key, and the completion receiver, status queries and deletion all read
 * it from there. Remote versions come through refreshMapVersions and are written onto the maps
 * before a background update check runs.
 */
package com.galvovel.izurvive.data;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.model.DownloadProgress;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.model.MapVersion;
import com.galvovel.izurvive.network.MapDownloaderManager;
import com.galvovel.izurvive.network.RequestManager;
import com.galvovel.izurvive.network.RequestManagerMapVersionsListener;
import com.galvovel.izurvive.util.StorageUtils;
import com.jakewharton.rxrelay.BehaviorRelay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

import timber.log.Timber;

public class MapManagement implements RequestManagerMapVersionsListener {

    /**
     * Only one update listener is held. checkForMapUpdates calls it from its background thread.
     */
    private static MapManagementUpdateListener updateListener;

    /**
     * The map on display, or null when no map is ready. setCurrentMap keeps it in step with
     * currentMapRelay.
     */
    private static Map currentMap;

    /**
     * init creates this with the initial current map, so each new subscriber receives the latest
     * map at once.
     */
    private static BehaviorRelay<Map> currentMapRelay;

    /**
     * Listeners are weak keys, so a listener with no other references can drop out without
     * removeListener. The Void values are unused.
     */
    private static WeakHashMap<MapManagementListener, Void> listeners = new WeakHashMap<>();

    /**
     * init replaces this list wholesale with the parsed asset. The list order decides which map
     * findFirstDownloadedMap picks.
     */
    private static List<Map> maps = new ArrayList<>();

    /**
     * Epoch milliseconds of the last version request. A value of 0 means no request has been made
     * yet, so the next refresh always fetches.
     */
    private static long lastUpdateTime = 0;

    /**
     * Fallback downloader created in init. hasActiveDownloads, isDownloading and
     * getDownloadProgress dereference it, so they need init first.
     */
    private static MapDownloaderManager downloaderManager;

    /**
     * Handles DOWNLOAD_COMPLETE broadcasts and is registered at most once, by addListener.
     */
    private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            // Maps the broadcast's download id back to the map that stored it. The first match is
            // handled, and ids of other downloads match no map and are ignored.
            for (Map map : maps) {
                long check = preferences.getLong(map.getDownloadPreferenceID(), -1);
                if (check == downloadId) {
                    // retry is true here, so a corrupt system download falls back to the custom
                    // downloader.
                    onDownloadFinished(map, true, intent, true);
                    break;
                }
            }
        }
    };

    /**
     * Loads the bundled map list and selects the active map
     */
    public static void init() throws NotMountedException, IOException {
        // Reads maps.json from the app's assets into memory and turns it into a String before
        // parsing.
        AssetManager am = App.getContext().getAssets();
        InputStream stream = am.open("maps.json");
        int size = stream.available();
        byte[] buffer = new byte[size];

        stream.read(buffer);

        stream.close();

        String json = new String(buffer);

        Gson gson = new Gson();

        // The anonymous TypeToken keeps the generic List<Map> type for Gson, which erasure would
        // otherwise lose.
        maps = gson.fromJson(json, new TypeToken<List<Map>>() {
        }.getType());

        downloaderManager = new MapDownloaderManager();

        // The finally block creates the relay even when findActiveMap throws NotMountedException
        // because storage is unreadable. The exception still reaches the caller, and currentMap
        // keeps its previous value, which is null on the first call.
        try {
            currentMap = findActiveMap();
        } finally {
            currentMapRelay = BehaviorRelay.create(currentMap);
        }

    }

    /**
     * distinctUntilChanged drops repeats of an equal map, so calling setCurrentMap twice with the
     * same map emits once.
     */
    public static Observable<Map> observeCurrentMap() {
        return currentMapRelay.asObservable().distinctUntilChanged();
    }

    /**
     * Requests the map versions at most once per hour
     */
    public static void refreshMapVersions() {
        // The window is 60 * 60 * 1000 = 3,600,000 ms. After a fetch at time T, a call at T+30 min
        // does nothing and a call at T+61 min fetches. The timestamp is set once the request has
        // been issued, whether or not versions ever arrive.
        if (lastUpdateTime + 60 * 60 * 1000 < System.currentTimeMillis()) {
            // A fresh instance serves only as the callback target. All the state it touches is
            // static.
            RequestManager.fetchMapVersions(new MapManagement());
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onMapVersionsReceived(List<MapVersion> versions) {
        // The fetched versions are stored on the maps before the update check starts.
        applyMapVersions(versions);
        checkForMapUpdates();
    }

    /**
     * Applies the fetched remote versions to the known maps.
     */
    public static void applyMapVersions(List<MapVersion> versions) {
        // Matches by uid, and each map takes only the first version with the same uid. A map with
        // no matching version keeps its previous remote hash and backup URL.
        for (Map map : maps) {
            for (MapVersion version : versions) {
                if (map.getUid().equals(version.getUid())) {
                    map.setHashRemote(version.getHash());
                    map.setDownloadBackupUrl(version.getDownloadBackupUrl());
                    break;
                }
            }
        }
    }

    /**
     * Runs on a new thread. Only ready maps are checked, and the listener fires once if at least
     * one of them is not the latest version.
     */
    public static void checkForMapUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                for (Map map : maps) {
                    try {
                        // Storage becoming unreadable for one map skips only that map; the loop
                        // goes on with the rest.
                        if (isMapReady(map)) {
                            if (!map.isLatestVersion(true)) {
                                changed = true;
                            }
                        }
                    } catch (NotMountedException e) {
                        // ignore
                    }
                }

                // onMapsUpdated is invoked on this background thread, not on the main thread.
                if (changed && updateListener != null) {
                    updateListener.onMapsUpdated();
                }
            }
        }).start();
    }

    public static void setUpdateListener(MapManagementUpdateListener listener) {
        updateListener = listener;
    }

    public static void removeUpdateListener(MapManagementUpdateListener listener) {
        // Matching is by class, not identity, so any instance of the stored listener's class
        // clears it.
        if (updateListener != null && updateListener.getClass().equals(listener.getClass())) {
            updateListener = null;
        }
    }

    /**
     * Resets the update timer to zero so that a refresh triggers a RequestManager.fetchMapVersions()
     */
    public static void resetUpdateTimer() {
        // The next refreshMapVersions call then fetches regardless of the one-hour window.
        lastUpdateTime = 0;
    }

    /**
     * addListener() will also register for download events.
     */
    public static void addListener(MapManagementListener listener) {
        // Adding the same listener twice only replaces its own entry.
        listeners.put(listener, null);

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered once however many listeners there are: each registration would deliver the
        // broadcast again, and a corrupt result would start one fallback download per delivery.
        try {
            App.getContext().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver not registered yet
        }
        // The receiver is registered on the application context, so it outlives any single screen
        // until removeListener leaves the listener set empty.
        App.getContext().registerReceiver(downloadReceiver, intentFilter);
    }

    public static void removeListener(MapManagementListener listener) {
        listeners.remove(listener);

        // The receiver is unregistered only when the last listener is removed explicitly.
        // Listeners that garbage collection drops do not trigger this.
        if (listeners.isEmpty()) {
            try {
                App.getContext().unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver not registered
                Timber.w("Receiver not registered");
            }
        }
    }

    /**
     * Find active Map
     */

    public static Map findActiveMap() throws NotMountedException {
        // Throwing instead of returning null lets callers tell unreadable storage apart from
        // having no ready map.
        if (!StorageUtils.isExternalStorageReadable()) {
            throw new NotMountedException();
        }

        // The saved preference wins if that map is ready; otherwise the first ready map in list
        // order is used. The result is null when no map is ready.
        Map map = getPreferredMap();
        if (map == null || !isMapReady(map)) {
            map = findFirstDownloadedMap();
        }

        return map;
    }

    public static Map getPreferredMap() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        // Falls back to uid "CSA" when nothing is saved. findMapByUid returns null if that uid is
        // not among the maps.
        String currentPreferredMapUid = preferences.getString(
                "map_preference", "CSA");
        return findMapByUid(currentPreferredMapUid);
    }

    public static void savePreferredMap(Map map) {
        // A null map is ignored, so clearing the current map leaves the last preference in place
        // for the next findActiveMap.
        if (map != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("map_preference", map.getUid());
            editor.apply();
        }
    }

    /**
     * Get local map
     */

    public static Map findMapByUid(String uid) {
        // Linear search that returns the first map in list order with an equal uid, or null if
        // none matches.
        for (Map map : maps) {
            if (map.getUid().equals(uid)) {
                return map;
            }
        }
        return null;
    }

    public static Map findFirstDownloadedMap() throws NotMountedException {
        if (!StorageUtils.isExternalStorageReadable()) {
            throw new NotMountedException();
        }

        for (Map map : maps) {
            if (isMapReady(map)) {
                return map;
            }
        }
        return null;
    }

    /**
     * A map is ready when its file exists and either its stored system download reports success or
     * it is flagged as fetched by the custom downloader. A file left by a running or failed system
     * download does not count.
     */
    public static boolean isMapReady(Map map) throws NotMountedException {
        if (!StorageUtils.isExternalStorageReadable()) {
            throw new NotMountedException();
        }

        return (isMapFilePresent(map) && (isDownloadComplete(map) || map
                .isMapDownloadedByCustomDownloader()));
    }

    public static boolean isMapFilePresent(Map map) throws NotMountedException {
        if (!StorageUtils.isExternalStorageReadable()) {
            throw new NotMountedException();
        }

        return map.getFile().exists();
    }

    /**
     * A missing or removed download gives an empty cursor, which counts as not complete.
     */
    private static boolean isDownloadComplete(Map map) {
        boolean isComplete;
        DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(PreferenceManager.getDefaultSharedPreferences(App.getContext())
                .getLong(map.getDownloadPreferenceID(), -1));
        Cursor cursor = dm.query(query);

        if (cursor != null && cursor.getCount() != 0) {
            // Only the first row's status is read, and the cursor is closed before the comparison.
            cursor.moveToFirst();

            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            cursor.close();

            isComplete = status == DownloadManager.STATUS_SUCCESSFUL;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            isComplete = false;
        }

        return isComplete;
    }

    /**
     * True while either downloader has unfinished work for any known map.
     */
    public static boolean hasActiveDownloads() {
        return hasStoredDownloads() || downloaderManager.hasDownloads();
    }

    private static boolean hasStoredDownloads() {
        DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // The three statuses are ORed into one mask, so a download in any of them matches.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);

        // The filter is limited to ids stored for known maps. A map without a stored id
        // contributes -1.
        query.setFilterById(getDownloadIds());

        Cursor cursor = dm.query(query);

        boolean hasDownloads = cursor != null && cursor.getCount() != 0;
        if (cursor != null) cursor.close();

        return hasDownloads;
    }

    /**
     * One entry per map, in the same order as maps, with -1 where no id is stored.
     */
    private static long[] getDownloadIds() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        long ids[] = new long[maps.size()];
        for (int i = 0; i < maps.size(); i++) {
            ids[i] = preferences.getLong(maps.get(i).getDownloadPreferenceID(), -1);
        }
        return ids;
    }

    /**
     * True when the system download is pending, running or paused, or when the custom downloader
     * reports this map.
     */
    public static boolean isDownloading(Map map) {
        return isDownloadActive(map) || downloaderManager.isDownloading(map);
    }

    private static boolean isDownloadActive(Map map) {
        boolean isActive = false;
        DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();

        long downloadId = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong(
                map.getDownloadPreferenceID(), -1);

        // With no stored id the query is skipped and the result stays false.
        if (downloadId != -1) {
            query.setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                cursor.close();

                // Successful and failed statuses fall through the switch and leave isActive false.
                switch (status) {
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        isActive = true;
                        break;
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        return isActive;
    }

    /**
     * Download map
     */
    public static void startDownload(final Map map) throws NotMountedException {

        // Writable storage is required, since the file is written under the app's external files
        // directory at the map's location path.
        if (!StorageUtils.isExternalStorageWritable()) {
            throw new NotMountedException();
        }

        try {
            DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri.parse(map.getDownloadURL());

            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(App.getContext().getString(R.string.notification_map_download_title,
                    map.getName()));
            request.setDescription(App.getContext().getString(R.string.notification_map_download_summary,
                    map.getName()));
            request.setDestinationInExternalFilesDir(App.getContext(), null, map.getLocationPath());

            // The returned id replaces any earlier id stored for this map. The receiver and the
            // status queries find the download through this id.
            long id = dm.enqueue(request);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(map.getDownloadPreferenceID(), id);
            editor.apply();

            App.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Maps")
                .setAction("download")
                .setLabel(map.getUid())
                .build());

            // Listeners hear of the start only after enqueue succeeds. The fallback path below
            // notifies them through downloadMapAsync instead.
            for (MapManagementListener listener : listeners.keySet()) {
                if (listener != null) {
                    listener.onDownloadStarted(map);
                }
            }

        } catch (IllegalArgumentException | SecurityException |
                IllegalStateException e) {
            // A rejected request counts as a 0 in the DownloadManager success-rate metric before
            // the custom downloader takes over.
            Timber.e(e, "Map download failed");
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Maps")
                    .setAction("download success rate")
                    .setLabel("DownloadManager")
                    .setValue(0)
                    .build());

            downloadMapAsync(map);
        }
    }

    /**
     * Results are observed on the main thread, and listeners are told of the start when the
     * subscription happens. Completion goes through onDownloadFinished with retry false, so a
     * corrupt custom download shows an error instead of starting another attempt.
     */
    public static void downloadMapAsync(final Map map) {
        downloaderManager.startDownload(map, true)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        for (MapManagementListener listener : listeners.keySet()) {
                            if (listener != null) {
                                listener.onDownloadStarted(map);
                            }
                        }
                    }
                })
                .subscribe(new Subscriber<DownloadProgress>() {
                    @Override
                    public void onCompleted() {
                        onDownloadFinished(map, false, null, false);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        App.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Maps")
                                .setAction("download success rate")
                                .setLabel("OkHttpDownloader")
                                .setValue(0)
                                .build());

                        Toast.makeText(App.getContext(), R.string.message_map_download_error,
                                Toast.LENGTH_LONG).show();

                        for (MapManagementListener listener : listeners.keySet()) {
                            if (listener != null) {
                                listener.onDownloadFailed(map, false);
                            }
                        }
                    }

                    // Progress events are not forwarded. getDownloadProgress reads the custom
                    // downloader's state directly.
                    @Override
                    public void onNext(DownloadProgress downloadProgress) {

                    }
                });
    }

    /**
     * Combines the download progress of the system download manager and the custom downloader.
     */
    public static java.util.Map<Map, DownloadProgress> getDownloadProgress() {
        java.util.Map<Map, DownloadProgress> progressByMap = new HashMap<>();

        progressByMap.putAll(getDownloadProgressFromManager());
        // Custom downloader entries are added second, so for a map present in both sources its
        // progress wins.
        progressByMap.putAll(downloaderManager.getDownloads());

        return progressByMap;
    }

    private static java.util.Map<Map, DownloadProgress> getDownloadProgressFromManager() {
        DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);

        long[] ids = getDownloadIds();

        // With no known maps there are no ids to filter on, so an empty result is returned without
        // a query.
        if (ids.length == 0) {
            return new HashMap<>();
        }
        query.setFilterById(ids);

        Cursor cursor = dm.query(query);

        // Each row is matched back to a map through its stored id, and rows with no matching map
        // are dropped. For example, maps A (id 12) and B (id 15) with running rows 12 and 15 give
        // two entries of bytes so far and total size. DownloadManager reports the total as -1
        // until it is known.
        if (cursor != null && cursor.getCount() != 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            cursor.moveToFirst();

            java.util.Map<Map, DownloadProgress> progress = new HashMap<>();

            do {
                long currentlyDownloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                for (Map map : maps) {
                    long check = preferences.getLong(map.getDownloadPreferenceID(), -1);
                    if (check == id) {
                        progress.put(map, new DownloadProgress(currentlyDownloadedBytes, totalBytes));
                        break;
                    }
                }

            } while (cursor.moveToNext());

            cursor.close();

            return progress;
        }

        if (cursor != null) {
            cursor.close();
        }

        return new HashMap<>();
    }

    /**
     * A download counts as good only when the file exists and the map reports it is the latest
     * version. The intent is used only as an analytics label. retry decides whether a bad result
     * starts the custom downloader or only shows an error.
     */
    public static void onDownloadFinished(Map map, boolean fromDownloadManager, Intent intent, boolean retry) {
        Timber.i("Downloaded map %s", map.getName());
        try {
            if (isMapFilePresent(map) && map.isLatestVersion(true)) {
                App.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Maps")
                        .setAction("download successful")
                        .setLabel(fromDownloadManager ? "DownloadManager" : "OkHttpDownloader")
                        .build());

                App.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Maps")
                        .setAction("download success rate")
                        .setLabel(fromDownloadManager ? "DownloadManager" : "OkHttpDownloader")
                        .setValue(1)
                        .build());

                if (!fromDownloadManager) {
                    // This flag lets isMapReady accept the file even though no successful
                    // DownloadManager record exists.
                    map.savedMapDownloadedByCustomDownloader(true);
                }

                // The map is auto-selected only when nothing is current, such as the first map
                // ever downloaded. Listeners receive the flag.
                boolean autoselect = currentMap == null;
                if (autoselect) {
                    setCurrentMap(map);
                }

                for (MapManagementListener listener : listeners.keySet()) {
                    if (listener != null) {
                        listener.onMapReady(map, autoselect);
                    }
                }

            } else {
                // The intent is non-null only on the broadcast receiver path.
                if (intent != null) {
                    final String action = intent.getAction();

                    App.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Maps")
                            .setAction("download corrupt result")
                            .setLabel(action)
                            .setValue(fromDownloadManager ? 0 : 1)
                            .build());
                }

                App.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Maps")
                        .setAction("download corrupt")
                        .setLabel(map.getUid())
                        .setValue(fromDownloadManager ? 0 : 1)
                        .build());

                App.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Maps")
                        .setAction("download success rate")
                        .setLabel(fromDownloadManager ? "DownloadManager" : "OkHttpDownloader")
                        .setValue(0)
                        .build());

                try {
                    // Deleting also removes the DownloadManager record and clears the
                    // custom-downloader flag. If the map was current, the current map moves to
                    // another ready map.
                    deleteMapFile(map);
                } catch (NotMountedException e) {
                    // ignore
                }

                // The receiver passes true, so a corrupt system download retries once through the
                // custom downloader. The custom path passes false, so it ends with a toast.
                if (retry) {
                    downloadMapAsync(map);
                } else {
                    Toast.makeText(App.getContext(), R.string.message_map_download_error, Toast.LENGTH_LONG)
                            .show();
                }

                for (MapManagementListener listener : listeners.keySet()) {
                    if (listener != null) {
                        // Listeners receive retry so they can tell whether another attempt is
                        // already running.
                        listener.onDownloadFailed(map, retry);
                    }
                }
            }
        } catch (Resources.NotFoundException | NotMountedException e) {
            // If storage becomes unreadable during this check, processing ends with only a log
            // entry and no listener is notified.
            Timber.e(e, "Error during process of downloaded map.");
        }
    }

    public static boolean deleteMapFile(Map map) throws NotMountedException {
        if (!StorageUtils.isExternalStorageWritable()) {
            throw new NotMountedException();
        }

        // The stored preference id is left in place; only the DownloadManager record is removed.
        long id = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getLong(
                map.getDownloadPreferenceID(), -1);
        if (id != -1) {
            DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            try {
                // An IllegalArgumentException from remove is swallowed, so the file cleanup below
                // still runs.
                dm.remove(id);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        map.savedMapDownloadedByCustomDownloader(false);
        // The file and local hash are cleared before the current-map check, so isMapReady is
        // already false for this map.
        map.getFile().delete();
        map.setHashLocal(null);

        // The deleted map was the current one
        if (currentMap != null && currentMap.equals(map)) {
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Maps")
                    .setAction("delete")
                    .setLabel(map.getUid())
                    .build());
            // The search runs after the file is deleted, so this map cannot be picked again. The
            // result may be null, which setCurrentMap hands to the relay without changing the
            // saved preference.
            setCurrentMap(findFirstDownloadedMap());
            for (MapManagementListener listener : listeners.keySet()) {
                if (listener != null) {
                    listener.onMapDeleted();
                }
            }
        }

        // Returns true whenever it does not throw.
        return true;
    }

    public static void updateMap(Map map) throws NotMountedException {
        // Deleting first clears the old download id's record and the flag, so the map does not
        // look ready while the new download runs. If startDownload throws, the map stays deleted
        // and no update event is sent.
        deleteMapFile(map);
        startDownload(map);

        App.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("Maps")
            .setAction("update")
            .setLabel(map.getUid())
            .build());
    }

    /**
     * Getter & Setter
     */
    public static List<Map> getMaps() {
        // Returns the live list rather than a copy, so changes by callers affect every lookup
        // here.
        return maps;
    }

    public static Map getCurrentMap() {
        return currentMap;
    }

    public static String getCurrentMapName() {
        // With no current map, the localized "none" string is shown instead of a name.
        return currentMap == null ?
                App.getContext().getString(R.string.navdrawer_item_map_none) :
                currentMap.getName();
    }

    public static void setCurrentMap(Map map) {
        if (map != null) {
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Maps")
                    .setAction("display")
                    .setLabel(map.getUid()).build());
        }
        // Updates the field, the relay and the saved preference in that order. A null map is
        // emitted on the relay and leaves the preference untouched.
        currentMap = map;
        currentMapRelay.call(map);
        savePreferredMap(map);
    }

    public static boolean isCurrentMap(Map map) {
        // Comparison uses equals and is false for a null argument.
        return map != null && map.equals(currentMap);
    }

    public static boolean isCurrentMapIdentifier(String identifier) {
        // Always false when no map is current.
        return currentMap != null && currentMap.getMapIdentifier().equals(identifier);
    }

}
