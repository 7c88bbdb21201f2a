// Stand-in for Google Places' com.google.android.gms.location.places.AutocompletePrediction
// (play-services-places): one autocomplete answer. Each text getter marks the parts that match the typed
// text with a copy of the given style (none when the style is null).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    CharSequence getFullText(CharacterStyle matchStyle);
}
