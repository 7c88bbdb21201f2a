package com.eldarix.ae.models;

import com.eldarix.ae.helpers.GlobalHelper;

/**
 * Sounds the app plays, as asset file names ("" or missing = none). JSON keys read (from
 * gameconfig.game_assets): mp3_points, mp3_open_branch.
 */
public class GameAssets {

    private String mp3_points;
    private String mp3_open_branch;

    public GameAssets() {
    }

    /**
     * Played when points are earned.
     */
    public String getMp3Points() {
        return GlobalHelper.getStringOrEmpty(mp3_points);
    }

    /**
     * Played when a branch is opened from the main page.
     */
    public String getMp3OpenBranch() {
        return GlobalHelper.getStringOrEmpty(mp3_open_branch);
    }
}
