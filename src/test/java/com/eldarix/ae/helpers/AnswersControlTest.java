/*
 * Builds answer controls in a bare activity from small action configs and checks four things. They
 * are which answer is marked right, what a tap reports to the AnswerListener, that the grid
 * ignores a tap during its animations, and how wrong answers are hidden. Application settings are
 * reset to empty styles and config before each action is applied.
 */
package com.eldarix.ae.helpers;

import android.app.Activity;
import android.view.View;

import com.eldarix.ae.R;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.Answer;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ApplicationSettings;
import com.eldarix.ae.models.AnswerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A question's answers: which one is right, what a tap reports, and hiding wrong ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnswersControlTest {

    /**
     * A bare activity hosts the controls, and JUnit creates a fresh test instance, and so a fresh
     * activity, for each test.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private AnswersControlList control(String config) {
        return control(new AnswersControlList(mActivity), config);
    }

    private <T extends AnswersControl> T control(T control, String config) {
        // The settings are static, so resetting them on each call keeps values from carrying over
        // between controls.
        AppData.setApplicationSettings(JsonParseHelper.getGson().fromJson("{styles:{},config:{}}", ApplicationSettings.class));
        ActionItem action = JsonParseHelper.getGson().fromJson(
                "{action_id:'q',type:'dayquestion',action_config:" + config + "}", ActionItem.class);
        control.setAction(action, mActivity);
        return control;
    }

    /**
     * Writes each answer as its index, its text and a plus when it is right, for example "1Red
     * 3Blue+".
     */
    private static String describe(ArrayList<Answer> answers) {
        StringBuilder sb = new StringBuilder();
        for (Answer answer : answers) {
            sb.append(answer.getIndex()).append(answer.getText()).append(answer.getIsCorrect() ? "+ " : " ");
        }
        return sb.toString().trim();
    }

    @Test
    public void theRightAnswerIsNamedByPositionOrByText() {
        // empty choices are left out; the others keep their place in the config
        assertEquals("1Red 3Blue+", describe(control("{choice1:'Red',choice3:'Blue',correct_answer:'3'}").mAnswers));
        // The lowercase name "blue" still picks the answer "Blue", so a text name matches
        // regardless of case.
        assertEquals("1Red 2Blue+", describe(control("{choice1:'Red',choice2:'Blue',correct_answer:'blue'}").mAnswers));
    }

    @Test
    public void aTapReportsTheConfigPositionAfterShuffling() {
        AnswersControlList control = control("{choice1:'A',choice2:'B',choice3:'C',choice4:'D',choice5:'E',"
                + "correct_answer:'4',show_options_randomly:'1'}");
        final int[] tapped = new int[2];
        control.setOnAnsweredListener(new AnswerListener() {
            @Override
            public void AnswerTapped(boolean correct, int index, View textview) {
                tapped[0] = correct ? 1 : 0;
                tapped[1] = index;
            }

            @Override
            public void AnimationFinished() {
            }
        });
        assertEquals(5, control.getChildCount());
        for (int i = 0; i < 5; i++) {
            Answer answer = control.mAnswers.get(i);
            // Whatever the order, each answer's text still matches its config position: index 1 is
            // A, and so on up to 5 for E.
            assertEquals("ABCDE".charAt(answer.getIndex() - 1), answer.getText().charAt(0));
            if (answer.getIndex() == 4) {
                // Clicks the child at the shuffled position that holds answer 4.
                control.getChildAt(i).performClick();
            }
        }
        assertEquals(1, tapped[0]);
        // The listener receives "right" and the config index 4, not the child's shuffled position.
        assertEquals(4, tapped[1]);
    }

    @Test
    public void theGridTakesNoOtherTapUntilTheBlinkOfATapHasEnded() {
        // The grid is inflated from its layout and set as the content, so its animations run in a
        // window.
        AnswersControlGrid grid = (AnswersControlGrid) mActivity.getLayoutInflater().inflate(R.layout.answers_control_grid, null);
        mActivity.setContentView(grid);
        final int[] taps = new int[1];
        grid.setOnAnsweredListener(new AnswerListener() {
            @Override
            public void AnswerTapped(boolean correct, int index, View textview) {
                taps[0]++;
            }

            @Override
            public void AnimationFinished() {
            }
        });
        control(grid, "{choice1:'A',choice2:'B',choice3:'C',choice4:'D',correct_answer:'2'}");
        // frames 15 ms apart: a tap at 300 ms, while the cells still spin in (400 to 1600 ms), and
        // another at 450 ms, while its blink still runs
        ShadowChoreographer.setPaused(true);
        for (int time = 0; time < 2000; time += 15) {
            if (time == 300 || time == 450) {
                // The tap at 300 ms goes to the first answer and the tap at 450 ms to the second.
                grid.answerMap.get(grid.mAnswers.get(time == 300 ? 0 : 1)).performClick();
            }
            ShadowLooper.idleMainLooper(15, TimeUnit.MILLISECONDS);
        }
        // Only one of the two timed taps reached the listener.
        assertEquals("taps taken", 1, taps[0]);
        // By the end of the 2000 ms loop the blink is over, so a further tap counts.
        grid.answerMap.get(grid.mAnswers.get(1)).performClick();
        assertEquals("taps taken after the blink", 2, taps[0]);
    }

    @Test
    public void hidingTakesOnlyWrongAnswersAndOnlyOnce() {
        AnswersControlList control = control("{choice1:'A',choice2:'B',choice3:'C',choice4:'D',correct_answer:'2'}");
        // Asking to hide 2 marks the options as hidden, and the later request to hide 1 must add
        // nothing.
        control.hideAnswers(2);
        assertTrue(control.getIsHiddenOptions());
        control.hideAnswers(1);
        int hidden = 0;
        for (Answer answer : control.mAnswers) {
            if (answer.getIsHidden()) {
                hidden++;
                assertFalse(answer.getIsCorrect());
            }
        }
        // Exactly two answers are hidden after both calls, and the right answer B stays visible.
        assertEquals(2, hidden);
    }
}
