/*
 * Callback for answer taps, reporting correctness, index and tapped view, and for the end of an
 * animation.
 */
package com.eldarix.ae.models;

import android.view.View;

public interface AnswerListener {

	void AnswerTapped(boolean correct, int index, View textview);
	void AnimationFinished();
}
