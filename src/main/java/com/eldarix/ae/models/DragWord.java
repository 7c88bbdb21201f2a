package com.eldarix.ae.models;

/**
 * One word of a drag-words action, read from a line "position;word;primary[;secondary[;tertiary]]"
 * of the config's answers. Position 0 fits any placeholder; a selected position of 0 means the
 * word has not been dropped yet.
 */
public class DragWord {

    private String mWord;
    private int mPosition = 0;
    private int mSelectedPosition = 0;
    private int mPrimaryPoints = 0;
    private int mSecondaryPoints = 0;
    private int mTertiaryPoints = 0;

    public DragWord() {
    }

    public String getWord() {
        return mWord;
    }

    public void setWord(String word) {
        mWord = word;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public int getPrimaryPoints() {
        return mPrimaryPoints;
    }

    public void setPrimaryPoints(int points) {
        mPrimaryPoints = points;
    }

    public int getSecondaryPoints() {
        return mSecondaryPoints;
    }

    public void setSecondaryPoints(int points) {
        mSecondaryPoints = points;
    }

    public int getTertiaryPoints() {
        return mTertiaryPoints;
    }

    public void setTertiaryPoints(int points) {
        mTertiaryPoints = points;
    }
}
