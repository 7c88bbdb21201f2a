/*
 * Builds a two-column grid of answer buttons, reacts to taps with a colored blink, and can dim
 * wrong answers. setupLayout reads mAnswers and records each answer's half-cell in answerMap,
 * which onClick and hideAnswers later use to find the view for an Answer. A tap is ignored while
 * mIsAnimating is set; onClick sets it, and each blink's end clears it again through
 * onAnimationEnd, which also tells the listener. hideAnswers marks answers hidden on the model at
 * once and fades their views later, and setupLayout dims answers already marked hidden, so a
 * rebuilt grid keeps the same look.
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

public class AnswersControlGrid extends AnswersControl implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Running rotation duration for setupLayout: it grows by durationStep per answer and is capped
	 * at durationMax; it starts at 0 on a new instance and is not reset inside setupLayout.
	 */
	private int duration = 0;
	private int durationStep = 400;
	private int durationMax = 1800;

	public AnswersControlGrid(Context context) {
		super(context);
	}

	public AnswersControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnswersControlGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void setupLayout() {

		LayoutInflater inflater = mActivity.getLayoutInflater();

		// This is used for animating the cells to appear in a "random" order
		int[] durations = new int[mAnswers.size()];

		// Walks backwards so the last answer gets the shortest rotation; with five answers on a
		// new instance durations[4]=400, [3]=800, [2]=1200, [1]=1600, and [0] would be 2000 but is
		// capped to 1800, so the cells settle from last to first.
		for (int i = mAnswers.size() - 1; i >= 0; i--) {
			duration += durationStep;
			duration = duration > durationMax ? durationMax : duration;
			durations[i] = duration;
		}

		// Each inflated cell_two_answer row holds two answers, i on the left and i+1 on the right;
		// with an odd count the last row's right half is left as inflated.
		for (int i = 0; i < mAnswers.size(); i += 2) {
			
			inflater.inflate(R.layout.cell_two_answer, this);
			// Inflating with this as root appends the row, so the new row is the last child.
			View cell = getChildAt(getChildCount() - 1);

			// Get real display
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			// Half screen width, used for cells that show an image
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearParams.setMargins(0, 0, 0, 0);
			Logger.i("aetrace","setting layoutparams to: " + width + " x WRAP_CONTENT");
			
			RelativeLayout cellLeft = (RelativeLayout) cell.findViewById(R.id.rlayAnswerContentLeft);
			// Kept so onClick and hideAnswers can reach this view from its Answer.
			answerMap.put(mAnswers.get(i), cellLeft);

			if (mAnswers.get(i).mColor != null)
				cellLeft.setBackgroundColor(mAnswers.get(i).mColor);

			TextView tvAnswerLeft = (TextView) cellLeft.findViewById(R.id.tvAnswerLeft);
			FitToWidthImageView ivLeft = ((FitToWidthImageView) cellLeft.findViewById(R.id.imgAnswerLeft));

			tvAnswerLeft.setText(mAnswers.get(i).getText());

			tvAnswerLeft.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText,mAction));

			StyleHelper.setTextFontForTextView(tvAnswerLeft, StyleHelper.AppStyle.AppStyleButton);

			Logger.i("aetrace", "image found: " + mAnswers.get(i).getImage());
			
			//If image is present, use layout params for fill_parent and width=screenwidth/2
			if (mAnswers.get(i).getImage() != null && mAnswers.get(i).getImage().length() > 0) {
				// Only the left answer decides the row's size: with an image the row spans the
				// parent width and the image half gets half the screen width.
				cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				cellLeft.setLayoutParams(linearParams);
				getImageForBackground(mAnswers.get(i).getImage(), ivLeft, mActivity);
				ivLeft.setVisibility(View.VISIBLE);
				tvAnswerLeft.setVisibility(View.GONE);
			//If image is not present then ajust the line height to half screenwidth
			} else {
				// On a 1080-pixel-wide screen this makes the row 1080 by 540; the right answer's
				// image check does not change the row size.
				cell.setLayoutParams(new LinearLayout.LayoutParams(width, width / 2));
			}
			// The tag is the answer's index in mAnswers, which onClick casts back to Integer to
			// look the answer up.
			cellLeft.setTag(i);
			cellLeft.setOnClickListener(this);

			// 0.4 is the alpha hideAnswers fades to, so answers hidden before a rebuild stay
			// dimmed.
			if (mAnswers.get(i).getIsHidden()) {
				cellLeft.setAlpha(0.4F);
			} else {
				cellLeft.setAlpha(1.0F);
			}

			Animation rotationLeft = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_answer);
			rotationLeft.setDuration(durations[i]);
			// The rotations have no listener, so their ends do not clear mIsAnimating.
			cellLeft.startAnimation(rotationLeft);

			// Guard for odd counts, where the last row has no right answer.
			if (i + 1 <mAnswers.size()) {

				RelativeLayout cellRight = (RelativeLayout) cell.findViewById(R.id.rlayAnswerContentRight);
				answerMap.put(mAnswers.get(i + 1), cellRight);

				if (mAnswers.get(i + 1).mColor != null)
					cellRight.setBackgroundColor(mAnswers.get(i + 1).mColor);

				TextView tvAnswerRight = (TextView) cellRight.findViewById(R.id.tvAnswerRight);
				FitToWidthImageView ivRight = ((FitToWidthImageView) cellRight.findViewById(R.id.imgAnswerRight));
				tvAnswerRight.setText(mAnswers.get(i + 1).getText());
				tvAnswerRight.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText,mAction));
				StyleHelper.setTextFontForTextView(tvAnswerRight, StyleHelper.AppStyle.AppStyleButton);
							
				//If image is present, use layout params for width=screenwidth/2
				if (mAnswers.get(i + 1).getImage() != null && mAnswers.get(i + 1).getImage().length() > 0) {
					// Reuses the same half-width params as the left half.
					cellRight.setLayoutParams(linearParams);
					getImageForBackground(mAnswers.get(i + 1).getImage(), ivRight, mActivity);
					ivRight.setVisibility(View.VISIBLE);
					tvAnswerRight.setVisibility(View.GONE);
				} 
				Logger.i("aetrace", "image found: " + mAnswers.get(i + 1).getImage());
				cellRight.setTag(i + 1);
				cellRight.setOnClickListener(this);

				if (mAnswers.get(i + 1).getIsHidden()) {
					cellRight.setAlpha(0.4F);
				} else {
					cellRight.setAlpha(1.0F);
				}

				Animation rotationRight = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_answer);
				rotationRight.setDuration(durations[i + 1]);
				cellRight.startAnimation(rotationRight);
			}
		}
	}

	@Override
	public void onClick(View v) {

		Logger.i("aetrace", "click on acg, mIsAnimating: " + mIsAnimating + " mAnswers.size(): " + mAnswers.size());

		// Taps are dropped while a blink is running and when there are no answers.
		if (mIsAnimating == false && mAnswers.size() >= 1) {

			Answer selectedAnswer = mAnswers.get((Integer) v.getTag());
			boolean isCorrectAnswer = selectedAnswer.getIsCorrect();

			// The listener hears of the tap before any blink starts.
			listener.AnswerTapped(isCorrectAnswer, selectedAnswer.getIndex(), v);

			// Set before the blinks so further taps are ignored until onAnimationEnd clears it.
			mIsAnimating = true;

			// A correct answer blinks in the right-answer color only when the action's config asks
			// to show the correct answer; otherwise the plain button color is used, so the tap
			// gives no hint.
			if (isCorrectAnswer) {
				if (mAction.getActionConfig().getShowTheCorrectAnswer()) {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.AnswerRight,mAction));
				} else {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.Button,mAction));
				}
			} else {

				if (mAction.getActionConfig().getShowTheCorrectAnswer()) {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.AnswerWrong,mAction));
					// Also blinks every correct answer's view found through answerMap; each of
					// these blinks has this class as listener, so onAnimationEnd runs once per
					// blinking view.
					for (int i = 0; i < mAnswers.size(); i++) {
						if (mAnswers.get(i).getIsCorrect()) {
							animateView(answerMap.get(mAnswers.get(i)), ColorManager.getAppColorFromAction(AppColor.AnswerRight,mAction));
						}
					}
				} else {
					animateView(v, ColorManager.getAppColorFromAction(AppColor.Button,mAction));
				}
			}
		}
	}

	/**
	 * Sets the final background color first, then runs the blink whose end is reported to
	 * onAnimationEnd.
	 */
	private void animateView(View view, int color) {
		view.setBackgroundColor(color);
		Animation animBlink = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.blink);
		animBlink.setAnimationListener(this);
		view.startAnimation(animBlink);
	}

	@Override
	public void hideAnswers(int count) {
		Logger.i("aetrace", "AnswersControlGrid: hideAnswers()");
		// Runs at most once per control, since mIsHiddenOptions stays true afterwards.
		if (getIsHiddenOptions() == false) {
			mIsHiddenOptions = true;
			// Fade out randomly chosen wrong answers one after another
			int fadedAnswers = 0;
			int delay = 0;
			Random rand = new Random();
			
			// Draws random indices until count answers are faded; only answers that are wrong and
			// not yet hidden count, so callers need at least count such answers for the loop to
			// end.
			while (fadedAnswers < count) {

				final Answer selectedAnswer = mAnswers.get(rand.nextInt(mAnswers.size()));
				final int answerIndex = mAnswers.indexOf(selectedAnswer);
				Logger.i("aetrace", "selected answer: " + answerIndex);

				if (!selectedAnswer.getIsCorrect() && !selectedAnswer.getIsHidden()) {
					Logger.i("aetrace", "hiding answer " + answerIndex + " / is correct: " + selectedAnswer.getIsCorrect());
					// Marked hidden right away so a later draw of the same answer is skipped, even
					// though its fade has not run yet.
					selectedAnswer.setIsHidden(true);
					fadedAnswers++;
					// Fades are staggered 1000 ms apart: with count 2 the first starts at once and
					// the second after one second.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.4f);
							fadeOutAnimation.setDuration(1000);
							// setFillAfter keeps the view at 0.4 alpha after the fade, and
							// setClickable(false) then stops further taps on it.
							fadeOutAnimation.setFillAfter(true);
							answerMap.get(selectedAnswer).startAnimation(fadeOutAnimation);
							answerMap.get(selectedAnswer).setClickable(false);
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

	/**
	 * Reports the end of a blink to the listener and unlocks taps again.
	 */
	@Override
	public void onAnimationEnd(Animation animation) { 
		listener.AnimationFinished();
		mIsAnimating = false;
	}
	
}
