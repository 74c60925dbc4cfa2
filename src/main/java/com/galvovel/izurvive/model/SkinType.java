/*
 * Identifies a marker skin by an integer id and maps that id, through two parallel switches, to a
 * drawable name fragment and a localized display name. Ids without a case, including 0, fall back
 * to the default skin. Equality and hashing use the id alone, so new SkinType(4) is
 * interchangeable with SNIPER.
 */
package com.galvovel.izurvive.model;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;

import java.io.Serializable;

public class SkinType implements Serializable {
	/**
	 * These shared instances are conveniences only; equals compares ids, so any instance with the
	 * same id matches.
	 */
	public static final SkinType DEFAULT = new SkinType(0);
	public static final SkinType PREMIUM_LEGACY = new SkinType(1);
	public static final SkinType PREMIUM = new SkinType(2);
	public static final SkinType CHRISTMAS_SANTA_CLAUS = new SkinType(3);

	public static final SkinType SNIPER = new SkinType(4);
	public static final SkinType MEDIC = new SkinType(5);
	public static final SkinType DRIVER = new SkinType(6);
	public static final SkinType FARMER = new SkinType(7);
	public static final SkinType HELICOPTER = new SkinType(8);
	public static final SkinType PILOT = new SkinType(9);
	public static final SkinType SURVIVOR = new SkinType(10);
	public static final SkinType HERO = new SkinType(11);
	public static final SkinType BANDIT = new SkinType(12);
	public static final SkinType ZOMBIE = new SkinType(13);

	private int id;

	/**
	 * No range check is made, and any id outside 1 to 13 behaves as the default skin.
	 */
	public SkinType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Ids outside 1 to 13, including 0 and negatives, give "default". Keep this switch in step
	 * with getDisplayName when adding ids.
	 */
	public String getDrawableIdentifier() {
		String drawableIdentifier;
		switch (id) {
			case 1:
				drawableIdentifier = "premium_legacy";
				break;
			case 2:
				drawableIdentifier = "premium";
				break;
			case 3:
				drawableIdentifier = "christmas_santa_claus";
				break;
			case 4:
				drawableIdentifier = "sniper";
				break;
			case 5:
				drawableIdentifier = "medic";
				break;
			case 6:
				drawableIdentifier = "driver";
				break;
			case 7:
				drawableIdentifier = "farmer";
				break;
			case 8:
				drawableIdentifier = "helicopter";
				break;
			case 9:
				drawableIdentifier = "pilot";
				break;
			case 10:
				drawableIdentifier = "survivor";
				break;
			case 11:
				drawableIdentifier = "hero";
				break;
			case 12:
				drawableIdentifier = "bandit";
				break;
			case 13:
				drawableIdentifier = "zombie";
				break;
			default:
				drawableIdentifier = "default";
				break;
		}
		return drawableIdentifier;
	}

	/**
	 * Builds a resource name such as "marker_skin_sniper_" followed by the colour's identifier. A
	 * null groupColor throws NullPointerException.
	 */
	public String getDrawableIdentifier(GroupColor groupColor) {
		return "marker_skin_" + getDrawableIdentifier() + "_" + groupColor.getIdentifier();
	}

	/**
	 * Uses the same id cases as getDrawableIdentifier. Id 9 reads the helicopter pilot string
	 * although its drawable fragment is "pilot". Strings come from the application context, so it
	 * must already be available.
	 */
	public String getDisplayName() {
		String displayName;
		switch (id) {
			case 1:
				displayName = App.getContext().getString(R.string.marker_skin_premium_legacy);
				break;
			case 2:
				displayName = App.getContext().getString(R.string.marker_skin_premium);
				break;
			case 3:
				displayName = App.getContext().getString(R.string.marker_skin_christmas_santa_claus);
				break;
			case 4:
				displayName = App.getContext().getString(R.string.marker_skin_sniper);
				break;
			case 5:
				displayName = App.getContext().getString(R.string.marker_skin_medic);
				break;
			case 6:
				displayName = App.getContext().getString(R.string.marker_skin_driver);
				break;
			case 7:
				displayName = App.getContext().getString(R.string.marker_skin_farmer);
				break;
			case 8:
				displayName = App.getContext().getString(R.string.marker_skin_helicopter);
				break;
			case 9:
				displayName = App.getContext().getString(R.string.marker_skin_helicopter_pilot);
				break;
			case 10:
				displayName = App.getContext().getString(R.string.marker_skin_survivor);
				break;
			case 11:
				displayName = App.getContext().getString(R.string.marker_skin_hero);
				break;
			case 12:
				displayName = App.getContext().getString(R.string.marker_skin_bandit);
				break;
			case 13:
				displayName = App.getContext().getString(R.string.marker_skin_zombie);
				break;
			default:
				displayName = App.getContext().getString(R.string.marker_skin_default);
				break;
		}
		return displayName;
	}

	/**
	 * Only the id matters, and a subclass instance never equals a plain SkinType.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SkinType skinType = (SkinType) o;

		return id == skinType.id;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, consistent with equals.
		return id;
	}
}
