/*
 * Gson fills the private fields by the keys in @SerializedName, so the Java names can change while
 * the JSON keys stay; there are no setters, and a key missing from the JSON leaves its field null.
 */
package com.galvovel.izurvive.model;

import com.google.gson.annotations.SerializedName;

/**
 * Remote state of one map, as listed by the server's maps/current.json: the MD5 of the current
 * map file and an optional second download URL.
 */
public class MapVersion {

	@SerializedName("uid")
	private String uid;

	@SerializedName("hash")
	private String hash;

	@SerializedName("downloadBackupUrl")
	private String downloadBackupUrl;

	public String getUid() {
		return uid;
	}

	public String getHash() {
		return hash;
	}

	public String getDownloadBackupUrl() {
		return downloadBackupUrl;
	}
}
