/*
 * Runs one day-question action: it shows the action's text, optional image and video, an answer
 * control, and a hide button and/or skip button below it. A tap on an answer blocks further taps,
 * may fly point icons from the answer to the action-bar counters, and starts a background
 * completion task. That task reports back through dataFetched, which holds the result until every
 * icon animation and answer animation has finished. The hide button deducts points locally and on
 * the server, and hides some answer options. Icons are drawn in a separate full-screen overlay
 * window, which must be removed by hand.
 */
package com.eldarix.ae.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.FullscreenVideoActivity;
import com.eldarix.ae.R;
import com.eldarix.ae.helpers.AnswersControl;
import com.eldarix.ae.helpers.AnswersControlGrid;
import com.eldarix.ae.helpers.AnswersControlList;
import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ArcAnimation;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.CompleteActionHelper;
import com.eldarix.ae.helpers.ContinueButtonView;
import com.eldarix.ae.helpers.FitToWidthVideoView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.TimerControl;
import com.eldarix.ae.helpers.WebTextView;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AnswerListener;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.RestClient;

import java.util.Random;

@SuppressLint("SetJavaScriptEnabled")
public class FragmentDayQuestions extends FragmentCommonVideoParams implements AnswerListener,
        Animation.AnimationListener,
        View.OnClickListener, TimerControl.TimerExpiredListener, FetchedDataListener {
    /**
     * Either a grid or a list control, chosen in loadAction by the show2Buttons flag; all answer
     * taps arrive through AnswerTapped.
     */
    private AnswersControl mAnswersControl;
    /**
     * Set only by setupHideButton; subtractClicked uses it to grey the button out after a hide.
     */
    private Button hideButton;
    /**
     * Number of point-icon animations still running: each icon adds one and each onAnimationEnd
     * takes one off. dataFetched waits for it to reach zero.
     */
    private int startedAnimations=0;
    /**
     * Static reference to the fragment whose onCreateView ran last, or null before any has run.
     */
    private static FragmentDayQuestions instance;

    /**
     * Full-screen overlay window that holds the flying point icons, so they can cross the action
     * bar; it is added through WindowManager, not to this fragment's view.
     */
    private FrameLayout animationsContainer;
    /**
     * Lets only the first answer tap through. Set by a tap or by timer expiry; cleared by
     * loadAction and cancelNavigation.
     */
    private boolean mIsBlockNavigation=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first, because setupLayout looks its children up. setupLayout also
        // reads mLoadedAction through setupButtons, so mLoadedAction must already be set here,
        // before loadAction calls setupAction.
        mView = (ViewGroup)inflater.inflate(R.layout.fragment_dayquestions, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        instance = this;
        setupLayout();
        loadAction();
        setupScrollTop();
        return mView;
    }

    @Override
    public void onPauseAndViewIsVisible() {
        super.onPauseAndViewIsVisible();
        // Playback is stopped on pause; onResumeAndViewIsVisible sets the video up again.
        if(videoTop != null) videoTop.stopPlayback();
    }

    @Override
    public void onResumeAndViewIsVisible() {
        super.onResumeAndViewIsVisible();
        // Reapplies the action's video settings, then jumps to any position handed back by the
        // fullscreen player.
        setupVideoParams(mLoadedAction);
        setupSeek();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay window belongs to WindowManager and is not torn down with the fragment view,
        // so it is removed explicitly here.
        WindowManager mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.removeView(animationsContainer);
    }

    /**
     * Blends two colors channel by channel; ratio (0-255) is the weight of the second color.
     */
    int blendColor(int from, int to, int ratio) {
        // The ratio is clamped, so 300 acts as 255 (only the second color) and -5 acts as 0 (only
        // the first color).
        ratio = Math.min( 255, Math.max( 0, ratio ) );
        final int inv_ratio = 255 - ratio;
        // Each channel is a weighted sum divided by 256. Example with ratio 51 (inv_ratio 204):
        // red 255 blended into red 0 gives (255*204 + 0*51)/256 = 203.
        final int r = (Color.red(from) * inv_ratio + Color.red(to) * ratio) / 0x100;
        final int g = (Color.green(from) * inv_ratio + Color.green(to) * ratio) / 0x100;
        final int b = (Color.blue(from) * inv_ratio + Color.blue(to) * ratio) / 0x100;
        final int a = (Color.alpha(from) * inv_ratio + Color.alpha(to) * ratio) / 0x100;

        return Color.argb( a, r, g, b );
    }

    /**
     * Styles the hide button from the action's top-bar colors and labels it with the count and
     * cost of the hide. It disables the button when the chosen point pool cannot pay for it.
     */
    private void setupHideButton(Button view) {
        hideButton = view;
        view.setOnClickListener(this);

        int fgcolor = ColorManager.getAppColorFromAction(AppColor.TopBar, mLoadedAction);
        int bgcolor = ColorManager.getAppColor(AppColor.BackgroundColor, this);
        // The top-bar color keeps weight 204 and the background color gets 51 of 255.
        int newColor = blendColor(fgcolor, bgcolor, 51); // 20% opacity
        view.setBackgroundColor(newColor);

        view.setTextColor(ColorManager.getAppColorFromAction(AppColor.TopBarText, mLoadedAction));

        int pointsToSubtract = mLoadedAction.getActionConfig().getPointsToSubtract();
        int pointBalance = 0;
        // Any value other than "primary" selects the secondary pool; the same test chooses the
        // pool in subtractClicked.
        if (mLoadedAction.getActionConfig().getWhichPointsToSubtract().equals("primary")) {
            pointBalance = AppData.getLocalSettings().getPrimaryPoints();
        } else {
            pointBalance = AppData.getLocalSettings().getSecondaryPoints();
        }

        // Cost followed directly by the pool's short name; for example, a cost of 5 gives "5" plus
        // that short name with no space.
        String pointCaption = Integer.toString(mLoadedAction.getActionConfig().getPointsToSubtract());

        if (mLoadedAction.getActionConfig().getWhichPointsToSubtract().equals("primary")) {
            pointCaption += AppData.getPointConfig().getPrimaryPointsShortname();
        } else {
            pointCaption += AppData.getPointConfig().getSecondaryPointsShortname();
        }

        // Produces "<localized hide> <answersToHide> (-<cost><shortname>)", for example hide 2
        // (-5…).
        view.setText(String.format("%s %s (-%s)", LocalizationSystem.getLocalizedString("hide"),
                mLoadedAction.getActionConfig().getAnswersToHide(), pointCaption));
        // Disabled only when the cost is strictly greater than the balance; a balance equal to the
        // cost still allows the hide.
        if (pointsToSubtract > pointBalance) {
            view.setEnabled(false);
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(1.0f);
        }
    }

    /**
     * Side margins are 10dp when answers use the grid layout ("1") and 5dp for the list layout.
     */
    private int sideMargin() {
        if (mLoadedAction.getActionConfig().getShow2Buttons().equals("1")) return GlobalHelper.dipToDevicePixels(10);
        return GlobalHelper.dipToDevicePixels(5);
    }

    /**
     * Gives one button the full row width at a fixed 55dp height, with side margins from
     * sideMargin and a 5dp top margin.
     */
    public void setup1WideButton(View button) {
        LinearLayout.LayoutParams paramsOneLL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalHelper.dipToDevicePixels(55));
        paramsOneLL.leftMargin = sideMargin();
        paramsOneLL.rightMargin = sideMargin();
        paramsOneLL.bottomMargin = sideMargin();
        paramsOneLL.topMargin = GlobalHelper.dipToDevicePixels(5);
        button.setLayoutParams(paramsOneLL);
    }

    /**
     * Splits the row evenly: width 0 plus weight 1 on each button, and 2dp inner margins that
     * leave a 4dp gap between them.
     */
    public void setup2WideButtons(View leftButton, View rightButton) {
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
                0, GlobalHelper.dipToDevicePixels(55));
        paramsLeft.weight = 1;
        paramsLeft.rightMargin = GlobalHelper.dipToDevicePixels(2);
        paramsLeft.leftMargin = sideMargin();
        paramsLeft.bottomMargin = sideMargin();
        paramsLeft.topMargin = GlobalHelper.dipToDevicePixels(5);

        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
                0, GlobalHelper.dipToDevicePixels(55));
        paramsRight.weight = 1;
        paramsRight.leftMargin = GlobalHelper.dipToDevicePixels(2);
        paramsRight.rightMargin = sideMargin();
        paramsRight.bottomMargin = sideMargin();
        paramsRight.topMargin = GlobalHelper.dipToDevicePixels(5);

        leftButton.setLayoutParams(paramsLeft);
        rightButton.setLayoutParams(paramsRight);
    }

    private void setupButtons() {
        // This local variable shadows the field; the field is filled only inside setupHideButton.
        Button hideButton = (Button) mView.findViewById(R.id.btnAccept);
        Button skipButton = null;

        // With zero answers to hide, the button is removed from the layout and set to null, so the
        // sizing step below skips it.
        if (mLoadedAction.getActionConfig().getAnswersToHide() == 0) {
            hideButton.setVisibility(View.GONE);
            hideButton = null;
        } else {
            setupHideButton(hideButton);

            // Overrides the top-bar text color that setupHideButton just applied.
            hideButton.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText, mLoadedAction));
        }

        if (mLoadedAction.getActionConfig().hasSkipAction()) {
            // Hack to insert another button in same location
            LinearLayout llButtons = (LinearLayout) mView.findViewById(R.id.llButtons);
            // The skip button is appended to the same llButtons row as the hide button, so both
            // can share it.
            skipButton = ContinueButtonView.createSkipButton(this);
            skipButton.setTextColor(ColorManager.getAppColorFromAction(AppColor.ButtonText, mLoadedAction));
            llButtons.addView(skipButton);
        }

        // Sizes whichever buttons exist: two half-width buttons, one full-width button, or nothing
        // when neither exists.
        if (hideButton != null && skipButton != null) {
            // two wide buttons
            setup2WideButtons(hideButton, skipButton);
        } else if (hideButton != null) {
            // one wide hide button
            setup1WideButton(hideButton);
        } else if (skipButton != null) {
            // one wide skip button
            setup1WideButton(skipButton);
        }
    }

    /**
     * Binds the shared media views used by the superclass, replaces the overlay window, and builds
     * the buttons.
     */
    private void setupLayout(){
        imgTop = (ImageView) mView.findViewById(R.id.imgPlainImage);
        videoTop = (FitToWidthVideoView) mView.findViewById(R.id.videoTop);
        videoProgressBar = (ProgressBar) mView.findViewById(R.id.progressBarVideo);
        scrollContent = (ScrollView)mView.findViewById(R.id.scrollContent);
        webView = (WebTextView) mView.findViewById(R.id.webView);

        if (animationsContainer != null) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).removeView(animationsContainer);
        }
        animationsContainer = new FrameLayout(getActivity());
        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches and keys pass through to the activity
        // beneath the overlay; LAYOUT_IN_SCREEN puts its origin at the screen origin, so icon
        // margins can be raw screen coordinates.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // A translucent format leaves the overlay see-through except for the icons drawn in it.
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;
        WindowManager mWindowManager =  (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Every onCreateView adds one overlay window. The window of an earlier view is removed
        // above, and the last one is removed in onDestroy.
        mWindowManager.addView(animationsContainer, mWindowParams);

        setupButtons();
    }

    private AnswersControl getAnswersControl() {
        return mAnswersControl;
    }

    @SuppressLint("NewApi")
    private void loadAction() {
        // setupAction runs first; every later step here reads mLoadedAction or the views it
        // configures.
        setupAction();
        Logger.i("aetrace", "loading action " + mLoadedAction.getActionId());

        webView.setupMessageFromAction(mLoadedAction, getActivity(), "left");

        // The image view is shown only when a portrait image path is set; otherwise it keeps the
        // visibility from the layout.
        if (mLoadedAction.getActionConfig().getImagePortrait().length()>0) {
            GlobalHelper.getImageFromPathForView(mLoadedAction.getActionConfig().getImagePortrait(), imgTop);
            Logger.i("aetrace", "imgTop: " + mLoadedAction.getActionConfig().getImagePortrait());
            imgTop.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout llAc = (LinearLayout) mView.findViewById(R.id.llacAnswers);

        // The same show2Buttons flag also picks the button side margins in sideMargin.
        if (mLoadedAction.getActionConfig().getShow2Buttons().equals("1")) {
            AnswersControlGrid acg = (AnswersControlGrid) inflater.inflate(R.layout.answers_control_grid, null);
            mAnswersControl = acg;
        } else {
            AnswersControlList acl = (AnswersControlList) inflater.inflate(R.layout.answers_control_list, null);
            mAnswersControl = acl;
        }

        // Index 0 puts the answer control above any children llacAnswers already has.
        llAc.addView(getAnswersControl(), 0);
        getAnswersControl().setOnAnsweredListener(this);
        getAnswersControl().setAction(mLoadedAction, getActivity());

        // A freshly loaded action accepts taps again.
        mIsBlockNavigation=false;
    }

    private void setupScrollTop() {

    }

    public static FragmentDayQuestions getInstance() {
        return instance;
    }

    /**
     * Handles an answer tap. It plays the points sound and flies icons for a correct answer when
     * points are shown and backward counting is off. A wrong answer under backward counting lowers
     * points at once. In every case, the first tap starts the completion task.
     */
    @Override
    public void AnswerTapped(boolean isCorrectAnswer, int answerIndex, View answerView) {
        Logger.i("devtrace","loading action answer tapped"+mLoadedAction.getPlayActionId());
        if (!mIsBlockNavigation) {
            mIsBlockNavigation = true;
            if (!AppData.getLocalSettings().getIsHidePoints()) {

                if(isCorrectAnswer){

                    super.playSound(AppData.getApplicationSettings().getGameAssets().getMp3Points());

                    // With backward counting on, no icons fly even for a correct answer.
                    if (!mBranchForAction.isCountBackwardsEnabled()) {
                        // Zero points skip the animation for that pool, so a correct answer can
                        // start no animations at all.
                        if (mLoadedAction.getPrimaryPoints()!=0) {
                            animatePrimaryPoints(mLoadedAction.getPrimaryPoints(), answerView);
                        }

                        if (mLoadedAction.getSecondaryPoints()!=0) {
                            animateSecondaryPoints(mLoadedAction.getSecondaryPoints(), answerView);
                        }
                    }
                }
            }

            if (!isCorrectAnswer && mBranchForAction.isCountBackwardsEnabled() ) {
                // with backwards counting a wrong answer decreases the points right away
                decreaseBackwardPoints(mLoadedAction);
            }

            // The fragment is passed as the listener, so the task's result comes back through
            // dataFetched below.
            CompleteDayQuestionActionTask completeTask =
	                new CompleteDayQuestionActionTask(mBranchForAction, mLoadedAction, this, isCorrectAnswer, answerIndex);

            completeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Launches up to 15 primary-point icons from the answer view to the primary-points icon in the
     * action bar. It falls back to the view tagged "timer" when that icon is absent.
     */
    private void animatePrimaryPoints(int pointAmount, View answerView){
        Logger.i("aetrace","animating primary points");
        if(pointAmount==0)return;

        // Icons are capped at 15: 40 points start 15 icons and 3 points start 3.
        if(pointAmount>15){
            pointAmount=15;
        }

        int[] p1;
        p1 = new int[4];
        p1[0] = p1[1] = p1[2] = p1[3] = 0;

        // getLocationOnScreen writes only indices 0 (x) and 1 (y); the other two entries stay 0.
        answerView.getLocationOnScreen(p1);

        View points = getActivity().getActionBar().getCustomView().findViewById(R.id.imgPrimaryPoints);

        if (points == null) {
            // Points icon not shown, animate to the timer instead
            points = getActivity().getActionBar().getCustomView().findViewWithTag("timer");
        }

        int[] p2;
        p2 = new int[4];
        p2[0] = p2[1] = p2[2] = p2[3] = 0;

        points.getLocationOnScreen(p2);

        // Offset from the answer to the target; the arc runs from (0,0) to (dX,dY) relative to the
        // icon's start.
        float dX = (p2[0] - p1[0]), dY = (p2[1] - p1[1]);

        int h = points.getMeasuredHeight();
        int w = points.getMeasuredWidth();

        int bc1x = (int) (dX / 2);
        int bc1y = (int) (dY / 2);
        // The arc's control point is the midpoint plus a random offset in [-coeff/2, coeff/2). For
        // example, width 1080 gives coeffx 650 and an x offset from -325 to 324; height 1920 gives
        // coeffy 480 and -240 to 239.
        int coeffx = (int) (GlobalHelper.getDeviceWidth() / 1.66);
        int coeffy = GlobalHelper.getDeviceHeight() / 4;

        Random rand = new Random();
        // Cleared here and set again in onAnimationEnd once the counter reaches zero;
        // animateSecondaryPoints does not clear it.
        completeAnimationFinished=false;

        for (int i1 = 0; i1 < pointAmount; i1++) {
            startedAnimations++;
            ImageView img = new ImageView(getActivity());
            GlobalHelper.getImageFromPathForView(AppData.getPointConfig().getIconPrimaryPoints(), img);

            // Each icon has the target's measured size and starts at the answer's screen position
            // inside the overlay.
            FrameLayout.LayoutParams llayParams = new FrameLayout.LayoutParams(w, h);
            llayParams.leftMargin = p1[0];
            llayParams.topMargin = p1[1];
            img.setLayoutParams(llayParams);
            animationsContainer.addView(img);

            // The arc and the fade both last 2000ms, so each icon disappears as it reaches the
            // target; the set is not kept after it ends.
            AnimationSet s = new AnimationSet(false); //false means don't share interpolators
            ArcAnimation anim = new ArcAnimation(0, dX, 0, dY, bc1x - coeffx / 2 + rand.nextInt(coeffx), bc1y - coeffy / 2 + rand.nextInt(coeffy));
            anim.setDuration(2000);
            anim.setFillAfter(false);
            s.addAnimation(anim);

            AlphaAnimation myFadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            myFadeInAnimation.setDuration(2000);
            myFadeInAnimation.setFillAfter(false);
            s.addAnimation(myFadeInAnimation);

            // The listener sits on the set, so each icon reports exactly one end.
            s.setAnimationListener(this);
            img.startAnimation(s);
        }
    }

    /**
     * Same as animatePrimaryPoints but for secondary points, flying toward the bonus-points icon
     * or the timer.
     */
    private void animateSecondaryPoints(int pointAmount, View answerView){
        Logger.i("aetrace","animating secondary points");
        if(pointAmount==0)return;

        if(pointAmount>15){
            pointAmount=15;
        }

        View imgBonusP = getActivity().getActionBar().getCustomView().findViewById(R.id.imgBonusPoints);

        if (imgBonusP == null) {
            // Points icon not visible, animate to timer icon instead
            imgBonusP = getActivity().getActionBar().getCustomView().findViewWithTag("timer");
        }

        int[] p1 = new int[4];
        p1[0] = p1[1] = p1[2] = p1[3] = 0;
        answerView.getLocationOnScreen(p1);

        int[] p2 = new int[4];
        p2[0] = p2[1] = p2[2] = p2[3] = 0;
        imgBonusP.getLocationOnScreen(p2);


        float dX = (p2[0] - p1[0]), dY = (p2[1] - p1[1]);

        int h = imgBonusP.getMeasuredHeight();
        int w = imgBonusP.getMeasuredWidth();

        int bc1x = (int) (dX / 2);
        int bc1y = (int) (dY / 2);
        int coeffx = (int) (GlobalHelper.getDeviceWidth() / 1.66);
        int coeffy = GlobalHelper.getDeviceHeight() / 4;

        Random rand = new Random();

        for (int i1 = 0; i1 < pointAmount; i1++) {
            startedAnimations++;
            ImageView img = new ImageView(getActivity());
            GlobalHelper.getImageFromPathForView(AppData.getPointConfig().getIconSecondaryPoints(), img);

            FrameLayout.LayoutParams llayParams = new FrameLayout.LayoutParams(w, h);
            llayParams.leftMargin = p1[0];
            llayParams.topMargin = p1[1];
            img.setLayoutParams(llayParams);
            animationsContainer.addView(img);

            AnimationSet s = new AnimationSet(false); //false means don't share interpolators
            ArcAnimation anim = new ArcAnimation(0, dX, 0, dY, bc1x - coeffx / 2 + rand.nextInt(coeffx), bc1y - coeffy / 2 + rand.nextInt(coeffy));
            anim.setDuration(2000);
            anim.setFillAfter(false);
            s.addAnimation(anim);

            AlphaAnimation myFadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
            myFadeInAnimation.setDuration(2000);
            myFadeInAnimation.setFillAfter(false);
            s.addAnimation(myFadeInAnimation);

            s.setAnimationListener(this);
            img.startAnimation(s);
        }
    }

    @Override
    public void AnimationFinished() {
        //not needed
    }

    @Override
    public void onAnimationStart(Animation animation) {
        //not needed
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // When the last running icon ends, all icons are cleared from the overlay and completion
        // is marked as done.
        startedAnimations--;
        if(startedAnimations==0){
            animationsContainer.removeAllViews();
            completeAnimationFinished=true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        //not needed
    }

    @Override
    public void timerExpired(TimerControl timerControl) {
        // After the timer runs out, answer taps are ignored until cancelNavigation or a new
        // loadAction.
        mIsBlockNavigation=true;
    }

    /**
     * Polls every 100ms until no icon animation is running and the answer control has stopped
     * animating, then passes the result to the superclass. Any exception, including an interrupted
     * sleep, ends the method without passing it on.
     */
    @Override
    public void dataFetched(int params) {
        try {
            Logger.i("devtrace","loading action data fetched");
            // wait until point and answer animations have finished
            while(startedAnimations>0 || getAnswersControl().getIsAnimating()){
                Logger.i("aetrace", "FragmentDayQuestions waiting for animation to complete");
                Thread.sleep(100);
            }
            super.dataFetched(params);
        }catch (Exception e){
        }
    }

    /**
     * Sends the hide cost to the server as a negative string, for example "-5", with the pool name
     * and the play action id; the response is only logged.
     */
    public class SubtractTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... uri) {

			RestClient client = new RestClient();
			String response = client.manipulatePoints(mLoadedAction.getActionConfig().getWhichPointsToSubtract(), "-"+mLoadedAction.getActionConfig().getPointsToSubtract(), mLoadedAction.getPlayActionId());
			Logger.i("ae", "ae message: subtract"  + response);
            return null;

        }
    }

    /**
     * Expects exactly three strings in this order: user token, action id and date string; fewer
     * would throw on the array access.
     */
    public class SetExpireTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... uri) {
            String userToken = uri[0];
            String actionId = uri[1];
            String dateString= uri[2];

			RestClient client = new RestClient();
			String response = client.setTimer(userToken,actionId, dateString);
                    Logger.i("devtrace","setExpire:"+response);
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click routed to this fragment is treated as a hide request.
        subtractClicked();
    }

    private void subtractClicked() {
        Logger.i("aetrace", "substract clicked");

        // Does nothing while answers are animating or after options are already hidden, so
        // repeated clicks cannot charge twice.
        if(getAnswersControl().getIsAnimating() || getAnswersControl().getIsHiddenOptions()) return;

        // A negative configured count is treated as its absolute value.
        getAnswersControl().hideAnswers(Math.abs(mLoadedAction.getActionConfig().getAnswersToHide()));

        // Grey out the button so it's clear it won't work
        hideButton.setAlpha(0.4f);

        // The local balance drops immediately, and the server is updated afterwards by
        // SubtractTask.
        if (mLoadedAction.getActionConfig().getWhichPointsToSubtract().equals("primary")) {
            int newPrimaryPoints = AppData.getLocalSettings().getPrimaryPoints() - mLoadedAction.getActionConfig().getPointsToSubtract();
            AppData.getLocalSettings().setPrimaryPoints(newPrimaryPoints);
        }else{
            int newSecondaryPoints = AppData.getLocalSettings().getSecondaryPoints() - mLoadedAction.getActionConfig().getPointsToSubtract();
            AppData.getLocalSettings().setSecondaryPoints(newSecondaryPoints);
        }


        // Refreshes the point counters in the activity so they show the new balance.
        ActivityMain.getInstance().updatePoints();

        SubtractTask subTask = new SubtractTask();
        subTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-negative seek value is a position left by the fullscreen player; it is reset to -1 so
     * it is applied only once.
     */
    private void setupSeek() {
        if (FullscreenVideoActivity.getSeek()>=0) {
            Logger.i("aetrace", "resuming from fullscreen seek: "+FullscreenVideoActivity.getSeek());
            videoTop.seekTo(FullscreenVideoActivity.getSeek());
            FullscreenVideoActivity.setSeek(-1);
        }
    }

    @Override
    public void cancelNavigation(boolean showDialog) {
        // Make sure user is allowed to navigate (complete another action) again
        mIsBlockNavigation = false;
        // The block is cleared before calling the superclass, so taps are accepted again.
        super.cancelNavigation(showDialog);
    }

    /**
     * Completes a day-question action. It records whether the tapped answer was correct and stores
     * the answer index as a string, for example 2 becomes "2".
     */
    private static class CompleteDayQuestionActionTask extends CompleteActionHelper.CompleteActionTask {
        public CompleteDayQuestionActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, boolean isCorrectAnswer, int selectedAnswer) {
            super(branch, action, listener, null, false);

            mIsCorrectAnswer = isCorrectAnswer;
            mAnswer = String.valueOf(selectedAnswer); // which answer was tapped
        }
        @Override
        protected void updatePointsIfNecessary() {
            // A correct answer uses the base point increase. A wrong answer adds nothing and, when
            // the action's branch counts backwards, takes off at least 1 point: negative points of
            // 0 remove 1, and 3 remove 3.
            if (mIsCorrectAnswer) {
                // correct answer
                mShouldIncreasePoints = true;
                super.updatePointsIfNecessary();
            } else {
                // incorrect answer
                mShouldIncreasePoints = false;
                BranchItem branch = AppData.getBranchByActionId(mAction.getActionId());
                if (branch != null && branch.isCountBackwardsEnabled()) {
                    int pointsToSubtract = Math.max(1, mAction.getNegativePoints());
                    branch.decreaseBackwardPointsIfPossible(pointsToSubtract);
                }
            }
        }
    }

}
