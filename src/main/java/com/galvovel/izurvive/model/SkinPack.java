/*
 * Describes a skin pack: its id, the skin types it contains, texts, store SKU, and flags for free,
 * deprecated and purchased. It has no setters, so purchase state changes by building a copy with
 * the two-argument constructor. A pack counts as owned when it is free or purchased. Equality uses
 * only the id, so a purchased copy equals the original.
 */
package com.galvovel.izurvive.model;

import java.io.Serializable;
import java.util.List;

public class SkinPack implements Serializable {
	private String id;
	private List<SkinType> skinTypes;
	private String title;
	private String shortDescription;
	private String longDescription;
	private boolean free;
	private String skuId;
	private boolean deprecated;
	private boolean purchased;

	public SkinPack(String id, List<SkinType> skinTypes, String title, String shortDescription, String longDescription, boolean free, String skuId, boolean deprecated,
					boolean purchased) {
		this.id = id;
		this.skinTypes = skinTypes;
		this.title = title;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.free = free;
		this.skuId = skuId;
		this.deprecated = deprecated;
		this.purchased = purchased;
	}

	/**
	 * Leaves purchased false.
	 */
	public SkinPack(String id, List<SkinType> skinTypes, String title, String shortDescription, String longDescription, boolean free, String skuId, boolean deprecated) {
		this(id, skinTypes, title, shortDescription, longDescription, free, skuId, deprecated, false);
	}

	/**
	 * Copies every field except purchased. The skinTypes list reference is shared with the source
	 * pack, not copied.
	 */
	public SkinPack(SkinPack skinPack, boolean purchased) {
		this(skinPack.getId(), skinPack.getSkinTypes(), skinPack.getTitle(), skinPack.getShortDescription(), skinPack.getLongDescription(), skinPack.isFree(), skinPack.getSkuId(),
				skinPack.isDeprecated(), purchased);
	}

	/**
	 * A free pack is owned whatever its purchased flag says.
	 */
	public boolean isOwned() {
		return free || purchased;
	}

	/**
	 * Compares ids only and ignores purchase state. A null id makes equals and hashCode throw
	 * NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SkinPack skinPack = (SkinPack) o;
		return id.equals(skinPack.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public String getId() {
		return id;
	}

	public List<SkinType> getSkinTypes() {
		return skinTypes;
	}

	public String getTitle() {
		return title;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public boolean isFree() {
		return free;
	}

	public String getSkuId() {
		return skuId;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public boolean isPurchased() {
		return purchased;
	}
}
