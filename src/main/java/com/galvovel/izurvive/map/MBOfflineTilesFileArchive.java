/*
 * Serves map tiles to osmdroid from an MBTiles SQLite file opened read-only, looking up each tile
 * in the tiles table by zoom, column and row. Instances are created only through open. The
 * database handle stays open until close is called, and each tile request runs its own query on
 * it. Min and max zoom come from the metadata table, with a fixed fallback for each when the row
 * is missing.
 */
package com.galvovel.izurvive.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

import timber.log.Timber;

public class MBOfflineTilesFileArchive implements IArchiveFile {

    /**
     * Read-only handle used by every query; it is closed only in close.
     */
    private final SQLiteDatabase database;

    private MBOfflineTilesFileArchive(SQLiteDatabase database) {
        this.database = database;
    }

    public static MBOfflineTilesFileArchive open(File mbTilesFile)
    {
        // Opens the file read-only without localized collators; if the open fails, the exception
        // is thrown from here and no archive is created.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(mbTilesFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        return new MBOfflineTilesFileArchive(database);
    }

    @Override
    public void init(File pFile) {

    }

    @Override
    public InputStream getInputStream(ITileSource tileSource, long pMapTileIndex) {
        InputStream stream = null;
        try
        {
            // Parse the tile coordinates from osmdroid "tile index" description.
            int zoomLevel = MapTileIndex.getZoom(pMapTileIndex);
            int tileLeft = MapTileIndex.getX(pMapTileIndex);
            int tileTop = MapTileIndex.getY(pMapTileIndex);

            // Flip the y coordinate to the TMS row order used by the tiles table.
            int tileTopGoogle = (int) (Math.pow(2, zoomLevel) - tileTop - 1);

            // Query the tile data matching the tile coordinates above.
            String[] projection = { "tile_data" };
            String selection = "tile_column=? and tile_row=? and zoom_level=?";
            String[] selectionArgs = new String[] {Integer.toString(tileLeft), Double.toString(tileTopGoogle), Integer.toString(zoomLevel)};
            Cursor query = database.query("tiles", projection, selection, selectionArgs, null, null, null);
            // Wrap the column BLOB data as stream if an entry is found.
            if (query.getCount() != 0)
            {
                // If several rows match, only the first one is read.
                query.moveToFirst();
                stream = new ByteArrayInputStream(query.getBlob(0));
            }
            query.close();
        }
        catch (Throwable tr)
        {
            // Any failure is logged with the tile index and reported as a null stream instead of
            // being thrown.
            stream = null;
            Timber.w(tr, "Error getting db stream: %d", pMapTileIndex);
        }

        return stream;
    }

    @Override
    public void close() {
        // Must be the last call: after it, getInputStream only logs and returns null, and the zoom
        // getters run their queries outside any catch.
        database.close();
    }

    /**
     * Empty: the tiles table has no tile source column, and getInputStream serves its tiles for
     * any tile source.
     */
    @Override
    public Set<String> getTileSources() {
        return Collections.emptySet();
    }

    @Override
    public void setIgnoreTileSource(boolean ignoreTileSource) {

    }

    @Override
    public String toString()
    {
        return "DatabaseFileArchive [mDatabase=" + database.getPath() + "]";
    }

    /**
     * Reads the first minzoom value from the metadata table and returns 0 when there is no such
     * row.
     */
    public int getMinZoom(){
        String[] projection = { "value" };
        String selection = "name=?";
        String[] selectionArgs = new String[] { "minzoom" };
        Cursor query = database.query("metadata", projection, selection, selectionArgs, null, null, null);
        int minZoom = 0;
        // The cursor is closed on both branches, whether or not a row was found.
        if (query != null && query.getCount() != 0)
        {
            query.moveToFirst();
            minZoom = query.getInt(0);
            query.close();
        } else {
            if (query != null) {
                query.close();
            }
        }
        return minZoom;
    }

    /**
     * Uses the same lookup for maxzoom and falls back to 6 when the row is absent.
     */
    public int getMaxZoom(){
        String[] projection = { "value" };
        String selection = "name=?";
        String[] selectionArgs = new String[] { "maxzoom" };
        Cursor query = database.query("metadata", projection, selection, selectionArgs, null, null, null);
        int maxZoom = 6;
        if (query != null && query.getCount() != 0)
        {
            query.moveToFirst();
            maxZoom = query.getInt(0);
            query.close();
        } else {
            if (query != null) {
                query.close();
            }
        }
        return maxZoom;
    }

}
