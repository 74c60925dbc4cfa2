/*
 * Holds one map entry whose annotated fields Gson fills from JSON, plus runtime state: a remote
 * hash, a lazily computed local MD5 hash and a lazily loaded list of locations. The version check
 * compares the remote hash with the MD5 of the downloaded file, which sits under the app's
 * external files directory at locationPath. Locations come from a JSON asset through getLocations,
 * which calls setupLocations on first use. A flag in the default SharedPreferences, keyed by
 * downloadPreferenceID plus "_custom", records whether the custom downloader fetched the map. Two
 * maps count as equal when their uid matches.
 */
package com.galvovel.izurvive.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.LocationDeserializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.osmdroid.util.BoundingBox;

import timber.log.Timber;

public class Map implements Serializable {

	@SerializedName("uid")
	private String uid;

	@SerializedName("mapIdentifier")
	private String mapIdentifier;

	@SerializedName("name")
	private String name;

	@SerializedName("kindName")
	private String kindName;

	@SerializedName("type")
	private MapType type;

	@SerializedName("locationPath")
	private String locationPath;

	@SerializedName("downloadURL")
	private String downloadURL;

	@SerializedName("downloadPreferenceID")
	private String downloadPreferenceID;

	@SerializedName("size")
	private Double size;

	/**
	 * A null hashRemote makes isLatestVersion report the map as current. hashLocal caches the
	 * lowercase 32-character hex MD5 that createHashLocal writes.
	 */
	private String hashRemote = null;
	private String hashLocal = null;

	@SerializedName("lootMapAssetsName")
	private String lootMapAssetsName;

	@SerializedName("locationsAssetsName")
	private String locationsAssetsName;
	/**
	 * Filled on first getLocations call; stays null while no locations asset is configured or its
	 * loading failed.
	 */
	private List<Location> locations;

	@SerializedName("thumbnailDrawableName")
	private String thumbnailDrawableName;

	@SerializedName("northBorder")
	private double northBorder;

	@SerializedName("eastBorder")
	private double eastBorder;

	@SerializedName("southBorder")
	private double southBorder;

	@SerializedName("westBorder")
	private double westBorder;

	@SerializedName("distanceSupported")
	private boolean distanceSupported;

	@SerializedName("pixelToMeterRatio")
	private double pixelToMeterRatio;

	@SerializedName("meterToSecondRunRatio")
	private double meterToSecondRunRatio;

	@SerializedName("meterToSecondSprintRatio")
	private double meterToSecondSprintRatio;

	@SerializedName("themeDark")
	private boolean themeDark;

	@SerializedName("locationParams")
	private LocationParams locationParams;

	@SerializedName("planePathParams")
	private PlanePathParams planePathParams;

	/**
	 * Starts null and is only read or written through its accessors.
	 */
	private String downloadBackupUrl = null;

	@SerializedName("disabled")
	private boolean disabled;

	/**
	 * Whitespace-only names count as absent, so "  " gives false; getLocations uses this to decide
	 * whether to load the asset at all.
	 */
	public boolean supportsLocations() {
		return locationsAssetsName != null && locationsAssetsName
			.trim()
			.length() > 0;
	}

	public boolean supportsLoot() {
		return lootMapAssetsName != null && lootMapAssetsName
			.trim()
			.length() > 0;
	}

	/**
	 * Parses the whole asset as a JSON array of Location. On an IOException the error is logged
	 * and locations keeps its previous value, which is null on a first attempt. Try-with-resources
	 * closes the reader and the stream even when parsing fails.
	 */
	public void setupLocations() {
		try (InputStream inputStream = App.getContext()
				.getAssets()
				.open(locationsAssetsName);
			InputStreamReader reader = new InputStreamReader(inputStream)) {
			GsonBuilder builder = new GsonBuilder();
			// Each array element goes through LocationDeserializer instead of Gson's default
			// reflective mapping.
			builder.registerTypeAdapter(Location.class, new LocationDeserializer());

			// The anonymous TypeToken subclass keeps the generic type List<Location>, so Gson
			// builds Location elements rather than generic maps.
			locations = builder.create()
				.fromJson(
					reader,
					new TypeToken<List<Location>>() {
					}.getType());
		} catch (IOException e) {
			Timber.e(
				e,
				"Error when reading locations file %s",
				locationsAssetsName);
		}
	}

	/**
	 * Passes the raw borders in BoundingBox's north, east, south, west order, with no clamping.
	 */
	public BoundingBox getBoundingBox() {
		return new BoundingBox(
			northBorder,
			eastBorder,
			southBorder,
			westBorder);
	}

	/**
	 * Clamps only borders that lie outside the world range: north above 90 becomes 90, south below
	 * -90 becomes -90, east above 180 becomes 180, west below -180 becomes -180. For example,
	 * north 120 and south -30 give 90 and -30.
	 */
	public BoundingBox getWrappedBoundingBox() {
		return new BoundingBox(
			northBorder < 90 ? northBorder : 90,
			eastBorder < 180 ? eastBorder : 180,
			southBorder > -90 ? southBorder : -90,
			westBorder > -180 ? westBorder : -180);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk in the background, so
	 * isMapDownloadedByCustomDownloader sees the new value immediately.
	 */
	public void savedMapDownloadedByCustomDownloader(boolean downloaded) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(
			getDownloadByCustomDownloaderID(),
			downloaded);
		editor.apply();
	}

	/**
	 * A key that was never written reads as false.
	 */
	public boolean isMapDownloadedByCustomDownloader() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		return prefs.getBoolean(
			getDownloadByCustomDownloaderID(),
			false);
	}

	/**
	 * Example: downloadPreferenceID "abc" gives "abc_custom". A null ID gives "null_custom"
	 * through string concatenation.
	 */
	public String getDownloadByCustomDownloaderID() {
		return getDownloadPreferenceID() + "_custom";
	}

	/**
	 * Returns true without hashing when the remote hash is unknown, or when the local hash is
	 * unknown and computing it is not allowed. Otherwise it computes the local hash if needed. A
	 * missing file or missing MD5 is only logged and leaves hashLocal null, so the final
	 * comparison returns false. The comparison is case-sensitive against the lowercase local hex.
	 */
	public boolean isLatestVersion(boolean localHashCreation) {
		if (hashRemote == null || (hashLocal == null && !localHashCreation)) {
			return true;
		}

		if (hashLocal == null) {
			try {
				createHashLocal();
			} catch (NoSuchAlgorithmException e) {
				Timber.e(
					e,
					"MD5 algorithm not found");
			} catch (FileNotFoundException e) {
				Timber.w(
					e,
					"Map-file %s not found",
					name);
			}
		}
		return hashRemote.equals(hashLocal);
	}

	/**
	 * Streams the file through MD5 in 8 KB chunks. A FileNotFoundException from opening the file
	 * propagates before any read. Read and close failures are rethrown as RuntimeException, and
	 * hashLocal is set only when digesting completes.
	 */
	public void createHashLocal() throws FileNotFoundException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(getFile());
		byte[] buffer = new byte[8192];
		int read;
		try {
			// read() returns -1 at end of stream, which ends the loop. Only the bytes actually
			// read in each pass are fed to the digest.
			while ((read = is.read(buffer)) > 0) {
				digest.update(
					buffer,
					0,
					read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 makes the 16 digest bytes a non-negative number, so no minus sign appears.
			// %032x pads with leading zeros, so a digest starting with 0x0a still yields 32
			// characters.
			BigInteger bigInt = new BigInteger(
				1,
				md5sum);
			hashLocal = String.format(
				"%032x",
				bigInt);
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				throw new RuntimeException("Unable to close input stream for MD5 calculation", e);
			}
		}
	}

	/**
	 * Resolves locationPath against the app-specific external files directory. It is the file
	 * createHashLocal hashes.
	 */
	public File getFile() {
		String sdDirectory = App.getContext()
			.getExternalFilesDir(null)
			.getAbsolutePath();

		return new File(
			sdDirectory,
			getLocationPath());
	}

	/**
	 * Uses only uid, matching equals. Maps with a null uid all hash to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (uid == null ? 0 : uid.hashCode());
		return result;
	}

	/**
	 * Only uid takes part. Two maps of the same class with null uids count as equal, and a
	 * subclass instance never equals a plain Map.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Map other = (Map) obj;
		if (uid == null) {
			if (other.uid != null) return false;
		} else if (!uid.equals(other.uid)) return false;
		return true;
	}

	/**
	 * Returns 0 for any type without a case here. A null type throws NullPointerException from the
	 * switch.
	 */
	public int getTypeStringResourceID() {
		int typeStringID = 0;
		switch (type) {
			case TOPOGRAPHIC:
				typeStringID = R.string.map_type_topographic;
				break;
			case SATELLITE:
				typeStringID = R.string.map_type_satellite;
				break;
		}
		return typeStringID;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKindName() {
		return kindName;
	}

	public void setKindName(String kindName) {
		this.kindName = kindName;
	}

	public String getLocationPath() {
		return locationPath;
	}

	public void setLocationPath(String locationPath) {
		this.locationPath = locationPath;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDownloadPreferenceID() {
		return downloadPreferenceID;
	}

	public void setDownloadPreferenceID(String downloadPreferenceID) {
		this.downloadPreferenceID = downloadPreferenceID;
	}

	public Double getSize() {
		return size;
	}

	public void setSize(Double size) {
		this.size = size;
	}

	public String getLootMapAssetsName() {
		return lootMapAssetsName;
	}

	public void setLootMapAssetsName(String lootMapAssetsName) {
		this.lootMapAssetsName = lootMapAssetsName;
	}

	public String getThumbnailDrawableName() {
		return thumbnailDrawableName;
	}

	public void setThumbnailDrawableName(String thumbnailDrawableName) {
		this.thumbnailDrawableName = thumbnailDrawableName;
	}

	public double getNorthBorder() {
		return northBorder;
	}

	public void setNorthBorder(double northBorder) {
		this.northBorder = northBorder;
	}

	public double getEastBorder() {
		return eastBorder;
	}

	public void setEastBorder(double eastBorder) {
		this.eastBorder = eastBorder;
	}

	public double getSouthBorder() {
		return southBorder;
	}

	public void setSouthBorder(double southBorder) {
		this.southBorder = southBorder;
	}

	public double getWestBorder() {
		return westBorder;
	}

	public void setWestBorder(double westBorder) {
		this.westBorder = westBorder;
	}

	public String getHashRemote() {
		return hashRemote;
	}

	public void setHashRemote(String hashRemote) {
		this.hashRemote = hashRemote;
	}

	public String getHashLocal() {
		return hashLocal;
	}

	/**
	 * Computes the hash on demand only when local is true. Unlike isLatestVersion, it lets file
	 * and algorithm exceptions propagate to the caller.
	 */
	public String getHashLocal(boolean local) throws FileNotFoundException, NoSuchAlgorithmException {
		if (local && hashLocal == null) {
			createHashLocal();
		}
		return hashLocal;
	}

	public void setHashLocal(String hashLocal) {
		this.hashLocal = hashLocal;
	}

	public MapType getType() {
		return type;
	}

	public void setType(MapType type) {
		this.type = type;
	}

	public String getMapIdentifier() {
		return mapIdentifier;
	}

	public void setMapIdentifier(String mapIdentifier) {
		this.mapIdentifier = mapIdentifier;
	}

	/**
	 * Retries loading on each call while locations is null and an asset name is set, so a failed
	 * load is attempted again later.
	 */
	public List<Location> getLocations() {
		if (locations == null && supportsLocations()) {
			setupLocations();
		}
		return locations;
	}

	/**
	 * Setting a non-null list bypasses the asset loading in getLocations.
	 */
	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}

	public String getLocationsAssetsName() {
		return locationsAssetsName;
	}

	public void setLocationsAssetsName(String locationsAssetsName) {
		this.locationsAssetsName = locationsAssetsName;
	}

	public boolean isDistanceSupported() {
		return distanceSupported;
	}

	public void setDistanceSupported(boolean distanceSupported) {
		this.distanceSupported = distanceSupported;
	}

	/**
	 * Scaled on read, not on write. After setPixelToMeterRatio(1.0) this returns
	 * 6859.084262858662, so feeding the getter's result back into the setter changes the value.
	 * The factor is 2^30 * 256 / 40075016.686, projected pixels (zoom 30) per meter of the equator,
	 * so the stored ratio is equator meters per game meter (the 40075016.686 m wide world over the
	 * game map's width).
	 */
	public double getPixelToMeterRatio() {
		return pixelToMeterRatio * 6859.084262858662;
	}

	public void setPixelToMeterRatio(double pixelToMeterRatio) {
		this.pixelToMeterRatio = pixelToMeterRatio;
	}

	public double getMeterToSecondRunRatio() {
		return meterToSecondRunRatio;
	}

	public void setMeterToSecondRunRatio(double meterToSecondRunRatio) {
		this.meterToSecondRunRatio = meterToSecondRunRatio;
	}

	public double getMeterToSecondSprintRatio() {
		return meterToSecondSprintRatio;
	}

	public void setMeterToSecondSprintRatio(double meterToSecondSprintRatio) {
		this.meterToSecondSprintRatio = meterToSecondSprintRatio;
	}

	public boolean isThemeDark() {
		return themeDark;
	}

	public void setThemeDark(boolean themeDark) {
		this.themeDark = themeDark;
	}

	public LocationParams getLocationParams() {
		return locationParams;
	}

	public void setLocationParams(LocationParams locationParams) {
		this.locationParams = locationParams;
	}

	public PlanePathParams getPlanePathParams() {
		return planePathParams;
	}

	public String getDownloadBackupUrl() {
		return downloadBackupUrl;
	}

	public void setDownloadBackupUrl(String downloadBackupUrl) {
		this.downloadBackupUrl = downloadBackupUrl;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
