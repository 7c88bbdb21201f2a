package com.eldarix.ae.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldarix.ae.models.ActionConfigItem;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.Answer;
import com.eldarix.ae.models.AnswerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Base of the question answer controls. Builds the answers from the action's choices; the
 * subclasses lay them out, animate taps and hide wrong answers.
 */
public abstract class AnswersControl extends LinearLayout implements Animation.AnimationListener {

    /** Number of choices an action config holds (choice1..choice5). */
    private static final int MAX_CHOICES = 5;

    protected Activity mActivity;
    protected ActionItem mAction;
    protected ArrayList<Answer> mAnswers = new ArrayList<Answer>();
    protected HashMap<Answer, View> answerMap = new HashMap<Answer, View>();
    protected AnswerListener listener;

    /** Polled from a worker thread while the completion waits for animations. */
    protected volatile boolean mIsAnimating = false;
    protected boolean mIsHiddenOptions = false;

    public AnswersControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AnswersControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public AnswersControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void setOnAnsweredListener(AnswerListener answerListener) {
        listener = answerListener;
    }

    /**
     * Builds the answers from choice1..choice5 (text, image, colour) and lays them out. Choices
     * with neither text nor image are left out. correct_answer names the right choice by its
     * position (1..5) or, when it is not such a number, by its text (case ignored). Each answer
     * keeps its 1-based position in the config, which is what the server gets as the tapped
     * answer, even when the order is shuffled.
     */
    public void setAction(ActionItem action, Activity activity) {
        mAction = action;
        mActivity = activity;

        mAnswers.clear();
        answerMap.clear();
        mIsHiddenOptions = false;

        ActionConfigItem config = action.getActionConfig();
        String correctAnswer = config.getCorrectAnswer().trim();
        // A number 1..5 names the choice by position; anything else is the text of the choice.
        boolean byPosition = correctAnswer.matches("[1-" + MAX_CHOICES + "]");

        for (int i = 0; i < MAX_CHOICES; i++) {
            String text = GlobalHelper.getStringOrEmpty(config.getChoice(i));
            String image = GlobalHelper.getStringOrEmpty(config.getChoiceImg(i));

            if (text.trim().isEmpty() && image.trim().isEmpty()) {
                continue;
            }

            int position = i + 1;
            boolean isCorrect;
            if (byPosition) {
                isCorrect = GlobalHelper.toInt(correctAnswer) == position;
            } else {
                isCorrect = !text.trim().isEmpty() && correctAnswer.equalsIgnoreCase(text.trim());
            }

            Integer color = ColorManager.parseColorOrNull(config.getColor(i));
            mAnswers.add(new Answer(text, image, color, isCorrect, position));
        }

        if (config.getShowOptionsRandomly()) {
            Collections.shuffle(mAnswers);
        }

        Logger.i("aetrace", "AnswersControl: " + mAnswers.size() + " answers, correct: " + correctAnswer);

        removeAllViews();
        setupLayout();
    }

    public boolean getIsAnimating() {
        return mIsAnimating;
    }

    public boolean getIsHiddenOptions() {
        return mIsHiddenOptions;
    }

    /**
     * Adds one view per answer to this control.
     */
    protected abstract void setupLayout();

    /**
     * Fades out count wrong answers.
     */
    public abstract void hideAnswers(int count);

    protected void getImageForBackground(String imageFile, ImageView imgView, Activity activity) {
        GlobalHelper.getImageFromPathForView(imageFile, imgView);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * The tap animation has ended: the listener may go on and taps are taken again.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.AnimationFinished();
        }
        mIsAnimating = false;
    }
}
