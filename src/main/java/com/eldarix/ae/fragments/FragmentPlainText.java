/*
 * Fills a message screen from the loaded action. onCreateView inflates the layout, binds the
 * inherited view fields, then shows the subject, the message and an optional portrait image, each
 * hidden part staying as the layout sets it when its value is empty. When the screen becomes
 * visible, the video is set up and resumes from a seek position left by FullscreenVideoActivity.
 * On pause, the video stops.
 */
package com.eldarix.ae.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eldarix.ae.FullscreenVideoActivity;
import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.FitToWidthVideoView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.WebTextView;

/**
 * Message screen for "staticmsg" and "mail" actions: optional top image or video, the subject,
 * the message as HTML or plain text, and the continue button (hidden for static messages).
 * Continue completes the action (FragmentMain.onClick).
 */
public class FragmentPlainText extends FragmentMainWithContinueButton {

    private TextView tvSubject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView already holds this layout when the base class's onCreateView runs, so keep this
        // line first.
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_plain_text, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The view fields must be bound before loadAction, which writes to tvSubject, webView,
        // imgTop and scrollContent.
        setupLayout();
        loadAction();

        return mView;
    }

    private void setupLayout() {
        imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
        videoTop = (FitToWidthVideoView) mView.findViewById(R.id.videoTop);
        videoProgressBar = (ProgressBar) mView.findViewById(R.id.progressBarVideo);
        scrollContent = (ScrollView) mView.findViewById(R.id.scrollContent);
        webView = (WebTextView) mView.findViewById(R.id.webView);
        tvSubject = (TextView) mView.findViewById(R.id.tvSubject);
    }

    private void loadAction() {
        // Must run first, since every line below reads mLoadedAction.
        super.setupAction();

        Logger.i("aetrace", "plain text action: " + mLoadedAction.getActionInfo());

        String subject = mLoadedAction.getSubjectOrEmptyString();

        // An empty subject leaves tvSubject with the visibility the layout gives it.
        if (subject.length() > 0) {
            tvSubject.setText(subject);
            tvSubject.setTextColor(ColorManager.getAppColor(AppColor.Text, this));
            tvSubject.setVisibility(View.VISIBLE);
        }

        webView.setupMessageFromAction(mLoadedAction, getActivity(), "left");

        // An empty image path leaves imgTop with the visibility the layout gives it.
        if (mLoadedAction.getActionConfig().getImagePortrait().length() > 0) {
            GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
            imgTop.setVisibility(View.VISIBLE);
        }

        // keep_scroll_in_bottom: the end of the message is shown first.
        if (mLoadedAction.getActionConfig().hasKeepScrollBottom()) {
            // Posting the scroll delays it until after layout, when the scroll view knows how tall
            // the message is; scrolling right away could stop short of the end.
            scrollContent.post(new Runnable() {
                @Override
                public void run() {
                    scrollContent.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onResumeAndViewIsVisible() {
        super.onResumeAndViewIsVisible();
        setupVideoParams(mLoadedAction);

        // Goes on from where the fullscreen player stopped, once.
        if (FullscreenVideoActivity.getSeek() >= 0) {
            // A negative value means no position is waiting to be restored.
            videoTop.seekTo(FullscreenVideoActivity.getSeek());
            // Resetting to -1 makes the check above fail on the next resume, so a later resume
            // does not jump back to this position.
            FullscreenVideoActivity.setSeek(-1);
        }
    }

    @Override
    public void onPauseAndViewIsVisible() {
        super.onPauseAndViewIsVisible();

        // The null check lets a pause pass without error when no video view is bound.
        if (videoTop != null) {
            videoTop.stopPlayback();
        }
    }
}
