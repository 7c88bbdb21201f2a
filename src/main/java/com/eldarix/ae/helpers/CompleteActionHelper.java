/*
 * Sends user input and action results to the server on background threads, then refreshes or
 * completes the action and updates app state. The refresh tasks share RefreshActionCommonTask:
 * onPreExecute notifies the listener, disables the sender view and starts an animation; the
 * subclass's doInBackground waits for pending uploads and calls RestClient; onPostExecute prunes
 * swipe models, reports the response and re-enables the view. CompleteActionTask first runs an
 * optional social-network login and polls until it ends. It then runs the beforeComplete hook,
 * local point updates, the branch-listing decision and the server completion call, and reports
 * through FetchedDataListener.dataFetched with 0 or a negative code. Subclasses change only the
 * answer, pre-complete uploads and point rules, while shared state lives in AppData local settings
 * and model singletons.
 */
package com.eldarix.ae.helpers;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.View;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.Views.SwipePage.SwipePageModel;
import com.eldarix.ae.Views.SwipeStack.SwipeStackModel;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.fragments.FragmentMainPage;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.ActionResponse;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.RefreshActionFlags;
import com.eldarix.ae.models.RefreshActionListener;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * Holds only static nested task classes and has no state of its own.
 */
public class CompleteActionHelper {

    /**
     * This is to update all the changed variables and refresh the action
     *
     */

    public static class SendFilesAndUpdateVariablesTask extends RefreshActionCommonTask {

        /**
         * Variable names mapped to values, passed unchanged to RestClient.updateVariables.
         */
        private LinkedHashMap<String,String> mVariables;

        /**
         * Flags must be non-null because onPreExecute, startAnimation and updateData all read
         * them.
         */
        public SendFilesAndUpdateVariablesTask(View sender, @NonNull RefreshActionFlags flags, RefreshActionListener listener, LinkedHashMap<String, String> variables, FileUploadManager uploadManager) {
            super(sender, flags, listener,uploadManager);
            mVariables =  variables;
        }

        @Override
        protected ActionResponse doInBackground(Void... voids) {
            // The variable update is sent only after waitForFilesToUpload returns; a null manager
            // means there is nothing to wait for.
            if (mUploadManager != null){
                mUploadManager.waitForFilesToUpload();
            }

            RestClient restClient = new RestClient();
            // The server's response goes on to onPostExecute and then updateData.
            return restClient.updateVariables(mVariables,mFlags);
        }
    }

    /**
     * this refreshes the action as is and updates data in the current page.
     *
     */

    public static class RefreshActionTask extends RefreshActionCommonTask {

        /**
         * Written in onPreExecute on the UI thread and read in doInBackground; AsyncTask runs
         * onPreExecute before doInBackground, so the read sees it.
         */
        ActionResponse cachedResponse = null;

        public RefreshActionTask(View sender, @NonNull RefreshActionFlags flags, RefreshActionListener listener, FileUploadManager uploadManager) {
            super(sender,flags,listener,uploadManager);
        }

        @Override
        protected void onPreExecute(){

            // The cache is checked only for dynamic content when no forced refresh was asked for;
            // a miss sets update_cache on the caller's flags object so doInBackground stores the
            // fresh response.
            if (mFlags.use_dynamic_content && !mFlags.update_cache){
                cachedResponse = RefreshActionCache.getInstance().getActionResponseFromParams(mFlags);
                if (cachedResponse != null){
                    // all is set
                } else{
                    mFlags.update_cache = true;
                }
            }

            // On a cache hit the base onPreExecute is skipped, so there is no
            // refreshActionStarted, no disabling of the view and no animation, though
            // onPostExecute still runs.
            if (cachedResponse == null) {
                super.onPreExecute();
            }
        }

        @Override
        protected ActionResponse doInBackground(Void... voids) {

            // A cache hit returns without waiting for uploads or touching the network.
            if (cachedResponse != null){
                return cachedResponse;
            }

            if (mUploadManager != null){
                mUploadManager.waitForFilesToUpload();
            }

            // The request time is stamped on the same flags object that is passed to refreshAction
            // and used as the cache key.
            mFlags.request_time = System.currentTimeMillis();

            RestClient restClient = new RestClient();
            ActionResponse ar = restClient.refreshAction(mFlags);

            // Runs when the caller asked for it or when onPreExecute recorded a cache miss.
            if (mFlags.update_cache){
                RefreshActionCache.getInstance().setActionResponseForParams(ar,mFlags);
            }

            // Images are fetched on this background thread before returning, so onPostExecute
            // receives the response only after the download call finishes.
            if (mFlags.downloadScrollableImages){
                AssetsManager.downloadScrollableImages(ar);
            }

            return ar;
        }
    }


    /**
     * This is the CommonTask task to handle asynchronous refresh action response fetching behavior.
     * The main idea is to fetch the response in the background and update the place we want
     */

    private static abstract class RefreshActionCommonTask extends AsyncTask<Void, Void, ActionResponse> {

        /**
         * Shared with subclasses, which read and modify it during the task.
         */
        @NonNull
        RefreshActionFlags mFlags;
        /**
         * Cleared after afterRefreshAction so the finished task no longer holds the listener.
         */
        RefreshActionListener mListener = null;
        private View mSenderView;
        FileUploadManager mUploadManager;


        /**
         * Package-private, so only the nested subclasses construct it.
         */
        RefreshActionCommonTask(View sender, @NonNull RefreshActionFlags flags, RefreshActionListener listener, FileUploadManager uploadManager) {
            mListener = listener;
            mFlags = flags;
            mSenderView = sender;
            mUploadManager = uploadManager;
        }

        /**
         * Runs on the UI thread: listener notified first, then the sender disabled so it cannot
         * start a second request, then the animation.
         */
        @Override
        protected void onPreExecute(){
            if (mListener != null) {
                mListener.refreshActionStarted(mFlags);
            }

            if(mSenderView != null){
                mSenderView.setEnabled(false);
            }

            startAnimation();
        }

        /**
         * updateData runs first, and it calls refreshActionCompleted; only then is the view
         * re-enabled and afterRefreshAction called. The result may be null.
         */
        @Override
        protected void onPostExecute(ActionResponse result) {
            updateData(result);

            if(mSenderView != null){
                mSenderView.setEnabled(true);
            }

            if (mListener != null){
                mListener.afterRefreshAction();
                mListener = null;
            }
        }

        /**
         * A next_page_id of 0 or below means no next page is loading; for example 3 skips the
         * animation.
         */
        void startAnimation(){
            //Only start animation if not loading next page in SwipePage
            if (mFlags.next_page_id <= 0 && mListener != null) {
                mListener.startRefreshActionAnimation(mFlags);
            }
        }

        /**
         * The tests differ: with next_page_id of -1 the animation starts (-1 is 0 or below), but
         * ServerData is not updated because that needs exactly 0.
         */
        void updateData(ActionResponse actionResponse){
            // A non-null firstSwipeId drops that entry from the swipe stack before the listener
            // sees the response.
            if (mFlags.firstSwipeId != null){
                SwipeStackModel.getInstance().removeOldItem(mFlags.firstSwipeId);
            }

            // Removes the page item identified by container_id and swipeId.
            if (mFlags.isRemoveItem){
                SwipePageModel.getInstance().removeOldItem(mFlags.container_id, mFlags.swipeId);
            }

            if (mListener != null) {
                mListener.refreshActionCompleted(actionResponse,mFlags);
            }

            if (actionResponse != null && mFlags.next_page_id == 0) {
                ServerData.updateAction(actionResponse.action);
            }
        }
    }


    /**
     *
     * This sends text data for the action.
     *
     */

    public static class SendTextDataAndCompleteActionTask extends CompleteActionTask {

        /**
         * Same as the full constructor with updateLanguage set to false.
         */
        public SendTextDataAndCompleteActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, String text) {
            this(branch,action,listener,text,false);
        }

        /**
         * The text becomes the answer sent to completeAction; updateLanguage true forces branch
         * listing and fetches the user language after a successful completion.
         */
        public SendTextDataAndCompleteActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, String text, boolean updateLanguage) {
            super(branch, action, listener,null,false);
            super.mAnswer = text;
            super.mUpdateLanguage = updateLanguage;
        }
    }


    /**
     *
     * This sends binary data for the action.
     *
     */

    public static class SendDataAndCompleteActionTask extends CompleteActionTask {
        /**
         * Content URI whose data is sent as the action's first variable.
         */
        private Uri mFileUri;

        public SendDataAndCompleteActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, Uri dataUri) {
            super(branch, action, listener,null,false);
            mFileUri = dataUri;
        }

        /**
         * The upload runs on a new thread that is started and not awaited, so the ad wait and the
         * completion request go ahead alongside it.
         */
        @Override
        protected void beforeComplete() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RestClient restClient = new RestClient();
                    restClient.updateVariableWithData(mAction.getActionConfig().getVariable1(), mFileUri);
                }
            }).start();

            super.beforeComplete();
        }
    }

    /**
     * This updates variables, waits for the file uploads and completes the action.
     *
     */

    public static class SendFilesAndDataAndCompleteActionTask extends CompleteActionTask {

        private LinkedHashMap<String,String> mVariables;
        FileUploadManager mUploadManager;
        /**
         * A separate flags instance holding only tabId and playActionId, used just for
         * updateVariables.
         */
        RefreshActionFlags mFlags = new RefreshActionFlags();

        public SendFilesAndDataAndCompleteActionTask(BranchItem branch, ActionItem action, String tabId, FetchedDataListener listener, LinkedHashMap<String, String> vars, FileUploadManager uploadManager, View sender, boolean forceListBranches) {
            super(branch, action, listener,sender,forceListBranches);
            mVariables = vars;
            mFlags.tabId = tabId;
            mFlags.playActionId = action.getPlayActionId();
            mUploadManager = uploadManager;
        }

        /**
         * Called from doInBackground, so the variable update and upload wait block the background
         * thread. The animation may be started again later in doInBackground's non-aggressive
         * path.
         */
        @Override
        protected void beforeComplete() {

            startCompleteActionAnimation();

            // A null or empty map sends no update request.
            if (mVariables != null && mVariables.size() > 0) {
                RestClient restClient = new RestClient();
                restClient.updateVariables(mVariables,mFlags);
            }

            if (mUploadManager != null){
                mUploadManager.waitForFilesToUpload();
            }

            super.beforeComplete();
        }
    }

    /**
     *
     * This handles the basic task of completing the action, doing whatever is supposed to be done
     * and showing the next user facing page.
     *
     */

    public static class CompleteActionTask extends AsyncTask<Void, Void, Void> implements SocialNetworkSessionObserver {

        /**
         * Gates updatePointsIfNecessary; the numbers subclass sets it per answer.
         */
        protected boolean mShouldIncreasePoints  = true;
        protected boolean mIsCorrectAnswer       = false;
        /**
         * Sent as the answer in completeAction; empty unless a subclass sets it.
         */
        protected String mAnswer                 = "";
        protected ActionItem mAction;
        /**
         * Weak, so the task does not keep the listener alive; each use checks get() for null.
         */
        WeakReference<FetchedDataListener> mListener;
        /**
         * Read once from the branch at construction.
         */
        boolean mIsInAggressiveBranch;
        BranchItem mBranch;
        boolean mUpdateLanguage = false;
        private View mSender;
        private boolean mForceListBranches;


        /**
         * Set by beforeComplete from the ad wait and passed on to completeAction.
         */
        private boolean mAdWasShown         = false;
        /**
         * Volatile because onLoginComplete writes it while doInBackground polls it; it starts true
         * so no login means no wait.
         */
        private volatile boolean mFacebookLoginCompleted = true;
        private boolean mFacebookLoginFailed = false;

        /**
         * Runs on the caller's thread and records the branch and action id as activated before the
         * task executes. The branch and action must be non-null, since both are dereferenced here.
         */
        public CompleteActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, View sender, boolean forceListBranches) {
            mBranch                         = branch;
            mAction                         = action;
            mSender                         = sender;
            mListener                       = new WeakReference<>(listener);
            mIsInAggressiveBranch           = mBranch.isAgressiveLoading();
            mForceListBranches              = forceListBranches;

            AppData.getLocalSettings().setActivatedBranch(branch);
            AppData.getLocalSettings().setActivatedActionId(action.getActionId());
        }

        void startCompleteActionAnimation(){
            if (mListener.get() != null)
                mListener.get().startCompleteActionAnimation(mSender);
        }

        //Plugins should override this to do some pre-complete calculations
        protected void beforeComplete() {
            // Blocks until the listener reports ads are finished; subclasses call this last.
            if (mListener.get() != null) {
                mAdWasShown = mListener.get().waitForAdsToFinish();
            }
        }

        // Adds the action's points to the locally stored totals
        protected void updatePointsIfNecessary() {
            // Adds each of the three point kinds to the stored total, e.g. stored primary 10 plus
            // action primary 5 gives 15.
            if (mShouldIncreasePoints) {
                AppData.getLocalSettings().setPrimaryPoints(AppData.getLocalSettings().getPrimaryPoints() + mAction.getPrimaryPoints());
                AppData.getLocalSettings().setSecondaryPoints(AppData.getLocalSettings().getSecondaryPoints() + mAction.getSecondaryPoints());
                AppData.getLocalSettings().setTertiaryPoints(AppData.getLocalSettings().getTertiaryPoints() + mAction.getTertiaryPoints());
            }
        }

        /**
         * True for a language change, a config override, an unknown next branch, or an aggressive
         * branch that will show the main menu.
         */
        private boolean shouldListBranches() {
            return mUpdateLanguage || mAction.getActionConfig().getForceListbranches() || FragmentMain.hasUnknownNextBranch(mBranch, mAction) ||
                    ((mIsInAggressiveBranch && FragmentMain.willShowMainMenu(mBranch,mAction)));
        }

        /**
         * Resets both flags on each call; only when the config asks for it does completion become
         * false and login start, with this task as observer.
         */
        private void doFacebookLogin() {
            mFacebookLoginCompleted = true;
            mFacebookLoginFailed = false;
            if (mAction.getActionConfig().getDo_fb_connect()) {
                mFacebookLoginCompleted = false;
                ActivityMain.getInstance().loginWithFacebook(this,null);
            }
        }

        /**
         * A no-argument overload, separate from AsyncTask's varargs doInBackground, which calls it
         * after login succeeds.
         */
        private void doInBackground(){

            beforeComplete();

            // In an aggressive branch the points and the finished action are recorded locally
            // before the server is contacted.
            if (mIsInAggressiveBranch) {
                updatePointsIfNecessary();
                FragmentMain.finishAggressiveAction(mBranch, mAction.getActionId());
            }

            boolean listBranches = mForceListBranches || shouldListBranches();
            boolean resetMainMenu = AppData.getApplicationSettings().getConfig().getForceMainMenuRefresh() || (FragmentMain.getNextBranchId(mBranch, mAction) != null);

            // If listing is wanted and no reset is needed, the main menu is told to list branches
            // later and listBranches becomes false here. If a reset is needed, the flag is cleared
            // and listBranches stays true, so refreshBranches runs after completion.
            if (listBranches){
                AppData.getLocalSettings().shouldListBranchesOnMainMenu = !resetMainMenu;
                listBranches = resetMainMenu;
            }

            if (mIsInAggressiveBranch && AppData.getLocalSettings().getActivatedActionId() != null && !mUpdateLanguage && !listBranches) {
                // In an aggressive branch the next view is shown without waiting for the server,
                // unless a different language is chosen or branches have to be listed.
                AppData.getLocalSettings().shouldListBranchesOnMainMenu = true;
                // The next view is shown first; the server call then ignores offline errors and
                // its result is not checked.
                showNextView();
                completeActionAndUpdate(false, true);
            } else {
                startCompleteActionAnimation();
                // Branch and point data come from the completion response only when
                // refreshBranches will not reload them.
                boolean setAppDataFromResponse = !listBranches;
                boolean ok = completeActionAndUpdate(setAppDataFromResponse, false);
                if (!ok){
                    // -1 marks a failed completion call, -2 a failed login, and 0 success.
                    cancelCompleteAction(-1);
                } else {
                    // Branch activation, language and branch refresh happen before showNextView so
                    // the next view sees the updated data.
                    activateBranchIfNecessary();
                    updateLanguageIfNecessary();
                    if (listBranches){
                        ServerData.refreshBranches();
                    }
                    showNextView();
                }
            }
        }

        @Override
        public void onSendingToken(){
        }

        @Override
        public void onLoginComplete(int errorCode){
            // Login counts as failed only when the code equals ERROR.
            mFacebookLoginFailed = errorCode == SocialNetworkSessionObserver.ERROR;
            mFacebookLoginCompleted = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            doFacebookLogin();
            // Polls every 100 ms until onLoginComplete sets the flag; an interruption is printed
            // and polling resumes.
            while (!mFacebookLoginCompleted){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!mFacebookLoginFailed){
                doInBackground();
            } else{
                cancelCompleteAction(-2);
            }
            // The outcome reaches the listener through dataFetched, not through onPostExecute.
            return null;
        }

        /**
         * A null response means failure; branches and points are taken from the response only when
         * asked.
         */
        private boolean completeActionAndUpdate(boolean updateFromResponse, boolean ignoreOfflineErrors) {
            RestClient restClient = new RestClient();
            String response = restClient.completeAction(mAction.getToken(), mAction.getPlayActionId(), mAnswer, updateFromResponse, mAdWasShown, ignoreOfflineErrors);

            if (response == null){
                return false;
            }

            if (updateFromResponse) {
                ServerData.updateBranchesFromResponse(response);
                ServerData.updatePointsFromResponse(response);
            }

            return true;
        }

        private void updateLanguageIfNecessary() {
            if (mUpdateLanguage) {
                RestClient restClient = new RestClient();
                String languageResponse = restClient.fetchUserVariable("user_language");
                ServerData.updateLanguageFromResponse(languageResponse);
            }
        }

        private void activateBranchIfNecessary() {
            // A branch already in AppData is activated on the thread pool; an unknown branch is
            // activated on this thread, so it finishes before showNextView.
            String nextBranchId = FragmentMain.getNextBranchId(mBranch, mAction);

            if (nextBranchId != null) {
                if (AppData.getBranchWithId(nextBranchId) != null){
                    //Activate async if branch is known
                    FragmentMainPage.ActivateBranchTask activateBranchTask = new FragmentMainPage.ActivateBranchTask(nextBranchId);
                    activateBranchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    //If branch is unknown, activate it synchronously
                    RestClient restClient = new RestClient();
                    restClient.activateBranch(nextBranchId);
                }
            }
        }

        /**
         * Code 0 tells the listener to show the next page; if the listener has been collected,
         * nothing happens.
         */
        private void showNextView() {
            FetchedDataListener fetchedDataListener = mListener.get();
            if (fetchedDataListener != null) {
                fetchedDataListener.dataFetched(0);
            }
        }

        private void cancelCompleteAction(int errorCode) {
            FetchedDataListener fetchedDataListener = mListener.get();
            if (fetchedDataListener != null) {
                fetchedDataListener.dataFetched(errorCode);
            }
        }
    }

    /**
     * This updates the numbersgame
     *
     */

    public static class CompleteNumbersActionTask extends CompleteActionTask {

        public CompleteNumbersActionTask(BranchItem branch, ActionItem action, FetchedDataListener listener, boolean isCorrectAnswer) {
            super(branch, action, listener,null,false);
            mIsCorrectAnswer    = isCorrectAnswer;
            // The answer is sent as "1" for correct and "0" for wrong.
            mAnswer = isCorrectAnswer ? "1" : "0";
        }

        //Takes away points, branch can decide whether to allow it
        @Override
        protected void updatePointsIfNecessary() {
            // Called only on the aggressive-branch path. A wrong answer adds nothing and, if the
            // branch allows counting backwards, subtracts at least 1, e.g. 0 negative points
            // subtracts 1 and 4 subtracts 4.
            if (!mIsCorrectAnswer) {
                mShouldIncreasePoints   = false;
                BranchItem branch       = AppData.getBranchByActionId(mAction.getActionId());
                if (branch != null && branch.isCountBackwardsEnabled()) {
                    int pointsToSubtract = Math.max(1, mAction.getNegativePoints());
                    branch.decreaseBackwardPointsIfPossible(pointsToSubtract);
                }

            } else {
                // Reset to true each time because an earlier wrong answer may have cleared it.
                mShouldIncreasePoints = true;
                super.updatePointsIfNecessary();
            }
        }
    }
}
