/*
 * Builds form controls with Robolectric from JSON items that leave out optional members. A slider
 * with no step must read back any progress value as its variable, and a calendar whose today style
 * has only a background colour must be built without throwing.
 */
package com.eldarix.ae.Views;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.eldarix.ae.Views.CalendarView.AECalendarView;
import com.eldarix.ae.Views.SeekBar.AESeekBarHelper;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.models.ArticleViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Form controls built from items that leave out optional members: a slider without a step and a calendar whose
 * today style has no text colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormControlsTest {

    private static ArticleViewItem item(String json) {
        // Single quotes become double quotes, so JSON can be written inline without escapes; the
        // same Gson the app uses parses it.
        return JsonParseHelper.getGson().fromJson(json.replace('\'', '"'), ArticleViewItem.class);
    }

    @Test
    public void aSliderWithoutAStepTakesEveryValue() {
        ArticleViewItem slider = item("{'type':'slider','variable':'v','min_value':'0','max_value':'100','value':'30'}");
        ViewGroup frame = (ViewGroup) AESeekBarHelper.createSeekBar(slider, slider.getFinalStyle(),
                RuntimeEnvironment.getApplication(), null);
        // The helper returns a frame, and the SeekBar is its first child.
        SeekBar bar = (SeekBar) frame.getChildAt(0);
        bar.setProgress(37);
        // Progress 37 reads back as "37", so with no step every integer from 0 to 100 is a value.
        assertEquals("37", ((AEViewWithVariable) bar).getVariableData(slider));
    }

    @Test
    public void aCalendarWhoseTodayStyleHasOnlyABackgroundIsBuilt() {
        ArticleViewItem calendar = item("{'type':'calendar','variable':'d','today_style':{'background-color':'#ffcc00'}}");
        // The test passes as long as the constructor throws nothing.
        new AECalendarView(RuntimeEnvironment.getApplication(), calendar, null);
    }
}
