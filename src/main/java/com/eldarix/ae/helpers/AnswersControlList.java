/*
 * Builds a one-column list of answer rows, reacts to taps with a colored blink, and can dim wrong
 * answers. setupLayout appends one row per answer in order, so answer i's row is child i of this
 * layout, and both onClick and hideAnswers find views through getChildAt with an answer index.
 * onClick sets mIsAnimating to lock out further taps, and every blink it starts uses this control
 * as its animation listener. hideAnswers marks answers hidden on the model immediately and fades
 * their rows later, while setupLayout dims rows whose answers are already hidden.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.Answer;

import java.util.Random;

public class AnswersControlList extends AnswersControl implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Running rotation duration: it starts at 0 on a new instance, adds durationStep per answer
	 * and stops at durationMax; it is not reset inside setupLayout.
	 */
	private int duration = 0;
	private int durationStep = 400;
	private int durationMax = 1800;

	public AnswersControlList(Context context) {
		super(context);
	}

	public AnswersControlList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnswersControlList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void setupLayout() {

		LayoutInflater inflater = mActivity.getLayoutInflater();

		int[] durations = new int[mAnswers.size()];

		// Backwards, so the last row rotates shortest: three answers on a new instance give
		// durations 1200, 800 and 400 for indices 0, 1 and 2.
		for (int i = mAnswers.size() - 1; i >= 0; i--) {
			duration += durationStep;
			duration = duration > durationMax ? durationMax : duration;
			durations[i] = duration;
		}

		for (int i = 0; i < mAnswers.size(); i++) {

			inflater.inflate(R.layout.cell_answer, this);
			// The row just appended by inflate; its position matches i because rows are appended
			// in answer order.
			View rlayContent = getChildAt(getChildCount() - 1);

			// Get real display
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int width = size.x;

			int cellHeight = size.y / 6;

			// Full screen width, applied only to rows that show an image.
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			lineParams.setMargins(0, 0, 0, 0);
			TextView tvAnswer = (TextView) rlayContent.findViewById(R.id.tvAnswer);

			tvAnswer.setText(mAnswers.get(i).getText());

			if (mAnswers.get(i).mColor != null) {
				rlayContent.findViewById(R.id.rlayAnswerContent).setBackgroundColor(mAnswers.get(i).mColor);					
			}

			RelativeLayout cell = (RelativeLayout) rlayContent.findViewById(R.id.rlayAnswerContent); 
			FitToWidthImageView ivAnswer = ((FitToWidthImageView) rlayContent.findViewById(R.id.imgAnswer));

			// With an image, the row matches the parent width, the inner content gets the full
			// screen width, and the text is hidden in favor of the image.
			if (mAnswers.get(i).getImage() != null && mAnswers.get(i).getImage().length() > 0) {
				Logger.i("aetrace", "answer with image: " + mAnswers.get(i).getImage());
				rlayContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				cell.setLayoutParams(lineParams);
				getImageForBackground(mAnswers.get(i).getImage(), ivAnswer, mActivity);
				ivAnswer.setVisibility(View.VISIBLE);
				tvAnswer.setVisibility(View.GONE); 
			}

			tvAnswer.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText,mAction));
			StyleHelper.setTextFontForTextView(tvAnswer, StyleHelper.AppStyle.AppStyleButton);

			// The tag holds the answer index that onClick uses to look up mAnswers.
			rlayContent.setTag(i); 

			rlayContent.setOnClickListener(this);

			Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_answer);
			rotation.setDuration(durations[i]);
			rlayContent.startAnimation(rotation);

			// 0.4 is the alpha hideAnswers fades to, so hidden answers stay dimmed when the list
			// is rebuilt.
			if (mAnswers.get(i).getIsHidden()) {
				rlayContent.setAlpha(0.4F);
			} else {
				rlayContent.setAlpha(1.0F);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Ignores taps during a blink or when there are no answers.
		if (mIsAnimating == false && mAnswers.size() >= 1) {

			Answer selectedAnswer = mAnswers.get((Integer) v.getTag());
			boolean isCorrectAnswer = selectedAnswer.getIsCorrect();

			listener.AnswerTapped(isCorrectAnswer, selectedAnswer.getIndex(), v);

			// Locks further taps before the blinks start.
			mIsAnimating = true;

			if (isCorrectAnswer) {
				if (mAction.getActionConfig().getShowTheCorrectAnswer()) {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.AnswerRight,mAction));
				} else {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.Button,mAction));
				}
			} else {

				if (mAction.getActionConfig().getShowTheCorrectAnswer()) {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.AnswerWrong,mAction));
					for (int i = 0; i < mAnswers.size(); i++) {
						if (mAnswers.get(i).getIsCorrect()) {
							// Finds each correct answer's row by child index, which holds because
							// rows are appended in mAnswers order.
							animateView(getChildAt(i), ColorManager.getAppColorFromAction(AppColor.AnswerRight,mAction));
						}
					}
				} else {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.Button,mAction));
				}
			}
		}
	}

	/**
	 * Colors the inner rlayAnswerContent but blinks the whole row passed in, with this control as
	 * the animation's listener.
	 */
	private void animateView(View view, int color) {
		view.findViewById(R.id.rlayAnswerContent).setBackgroundColor(color);
		Animation animBlink = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.blink);
		animBlink.setAnimationListener(this);
		view.startAnimation(animBlink);
	}	

	@Override
	public void hideAnswers(int count) {
		
		// Runs once per control, since mIsHiddenOptions stays true.
		if (getIsHiddenOptions() == false) {
			mIsHiddenOptions = true;
			// Fade out randomly chosen wrong answers one after another
			int fadedAnswers = 0;
			int delay = 0;
			Random rand = new Random();
			
			// Keeps drawing random answers until count wrong, unhidden ones are faded, so at least
			// count such answers must exist for the loop to end.
			while (fadedAnswers < count) {

				Answer selectedAnswer = mAnswers.get(rand.nextInt(mAnswers.size()));
				final int answerIndex = mAnswers.indexOf(selectedAnswer);

				if (!selectedAnswer.getIsCorrect() && !selectedAnswer.getIsHidden()) {
					// Marked hidden at once so a repeated draw is skipped before the delayed fade
					// runs.
					selectedAnswer.setIsHidden(true);
					fadedAnswers++;
					// Each fade starts 1000 ms after the previous one and leaves the row at 0.4
					// alpha and no longer clickable.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.4f);
							fadeOutAnimation.setDuration(1000);
							fadeOutAnimation.setFillAfter(true);
							getChildAt(answerIndex).startAnimation(fadeOutAnimation);
							getChildAt(answerIndex).setClickable(false);
						}
					}, delay);
					delay += 1000;
				}
			}

			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.4f);
			fadeOutAnimation.setDuration(1000);
			fadeOutAnimation.setFillAfter(true);
		}
	}
}
