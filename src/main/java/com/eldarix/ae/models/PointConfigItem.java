/*
 * Holds icon and short-name strings for the primary, secondary and tertiary point types, read only
 * through getters and never set inside the class.
 */
package com.eldarix.ae.models;

public class PointConfigItem {

	private String icon_primary_points;
	private String primary_points_shortname;
	private String icon_secondary_points;
	private String secondary_points_shortname;
	/**
	 * The tertiary type has an icon field but no short-name field, unlike the primary and
	 * secondary types.
	 */
	private String icon_tertiary_points;

	public String getIconPrimaryPoints() {
		return icon_primary_points;
	}

	public String getPrimaryPointsShortname() {
		return primary_points_shortname;
	}

	public String getIconSecondaryPoints() {
		return icon_secondary_points;
	}

	public String getSecondaryPointsShortname() {
		return secondary_points_shortname;
	}

	public String getIconTertiaryPoints() {
		return icon_tertiary_points;
	}

}
