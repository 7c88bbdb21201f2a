// Part of the stand-in for Google Places (play-services-places): an autocomplete answer for one place of the
// place list. The primary text is the place's name, the secondary text its address (less the name when the
// address starts with it), and the full text both joined by ", ". Matches are ranges of the full text.
package com.google.android.gms.location.places.internal;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePredictionEntity implements AutocompletePrediction {

    private static final String SEPARATOR = ", ";

    private final PlaceEntity mPlace;
    private final String mPrimary;
    private final String mSecondary;
    private final List<int[]> mMatches;

    AutocompletePredictionEntity(PlaceEntity place, String primary, String secondary, List<int[]> matches) {
        mPlace = place;
        mPrimary = primary;
        mSecondary = secondary;
        mMatches = new ArrayList<int[]>(matches);
    }

    static String fullText(String primary, String secondary) {
        return secondary.length() == 0 ? primary : primary + SEPARATOR + secondary;
    }

    public PlaceEntity getPlace() {
        return mPlace;
    }

    @Override
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimary, 0, matchStyle);
    }

    @Override
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(mSecondary, mPrimary.length() + SEPARATOR.length(), matchStyle);
    }

    @Override
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(fullText(mPrimary, mSecondary), 0, matchStyle);
    }

    /** The text, which starts at offset in the full text, with each match inside it styled. */
    private CharSequence styled(String text, int offset, CharacterStyle matchStyle) {
        if (matchStyle == null) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        for (int[] match : mMatches) {
            int start = Math.max(match[0] - offset, 0);
            int end = Math.min(match[1] - offset, text.length());
            if (start < end) {
                spannable.setSpan(CharacterStyle.wrap(matchStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    @Override
    public AutocompletePrediction freeze() {
        // Immutable already: the buffer's release does not touch it.
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public String toString() {
        return fullText(mPrimary, mSecondary);
    }
}
