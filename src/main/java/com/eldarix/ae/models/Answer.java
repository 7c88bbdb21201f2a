package com.eldarix.ae.models;

/**
 * One choice of a question, built from the action's config (not from JSON). Used as a map key by
 * the answer controls, so equality stays identity.
 */
public class Answer {

    /**
     * Background colour of the choice, or null for the default.
     */
    public Integer mColor;

    private String mText;
    private String mImage;
    private boolean mIsCorrect;
    private int mIndex;
    private boolean mIsHidden = false;

    /**
     * @param index the choice's position in the config before any shuffling; it is what the
     *              server gets as the tapped answer
     */
    public Answer(String text, String image, Integer color, boolean isCorrect, int index) {
        mText = text;
        mImage = image;
        mColor = color;
        mIsCorrect = isCorrect;
        mIndex = index;
    }

    public String getText() {
        return mText;
    }

    /**
     * Asset name or URL of the choice's image; null or empty when it has none.
     */
    public String getImage() {
        return mImage;
    }

    public boolean getIsCorrect() {
        return mIsCorrect;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean getIsHidden() {
        return mIsHidden;
    }

    public void setIsHidden(boolean isHidden) {
        mIsHidden = isHidden;
    }
}
