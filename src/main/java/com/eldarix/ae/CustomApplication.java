/*
 * Sets up process-wide state at start-up: it keeps the application context and a weak
 * self-reference in statics, installs a crash-logging default exception handler, and starts the
 * analytics, Facebook, beacon, push and Branch SDKs from AppData settings. Deep links and push
 * payloads are parked in the static fields deepLinkUrl and pushParameters. handleDeepLink or
 * handlePushMessageCommands later act on them and clear them once consumed. OneSignal callbacks
 * arrive through the two handler interfaces: an opened notification only stores its parameters,
 * while a received one runs its onopen commands on the main activity's UI thread when the app is
 * in the foreground.
 */
package com.eldarix.ae;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import com.eldarix.ae.appsflyer.AppsFlyerHelper;
import com.eldarix.ae.branch_io.BranchIoHelper;
import com.eldarix.ae.estimote.EstimoteHelper;
import com.eldarix.ae.fragments.FragmentMain;
import com.eldarix.ae.helpers.ErrorsHandler;
import com.eldarix.ae.helpers.ForegroundCheckTask;
import com.eldarix.ae.helpers.JsonParseHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.MainMenuItem;
import com.eldarix.ae.models.PushParameters;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * This class is basically the main class of the application, and its a good place to configure
 * various stuff which can be globally accessed. There's a static method to get the application context
 * as that's needed in quite many spots.
 *
 * This is also the place to call helper methods which are used for configuring various features such as
 * Google analytics tracking etc.
 */

public class CustomApplication extends MultiDexApplication implements OneSignal.NotificationOpenedHandler,OneSignal.NotificationReceivedHandler {

    /**
     * Set in onCreate and returned by getAppContext, so any static caller that runs before
     * onCreate sees null.
     */
    private static Context context;
    public static Uri deepLinkUrl;
    private static Tracker tracker;
    public static PushParameters pushParameters;
    /**
     * Held weakly so the static field does not pin the Application; setupFacebook checks get()
     * before using it.
     */
    private static WeakReference<CustomApplication> app;
    /**
     * Request code handed to FacebookSdk.sdkInitialize in onCreate.
     */
    public static int FACEBOOK_RQ=10123;

    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(R.style.AppTheme);
        // Assigned before the setup calls below because setupFacebook dereferences app.
        app = new WeakReference<>(this);
        context = getApplicationContext();
        Fabric.with(this, new Crashlytics());
        // The configured log level is applied before the first Logger call below, so that message
        // already obeys it.
        AppData.getLocalSettings().updateLogLevel();
        Logger.i("aetrace","starting application:com.eldarix.proficienttrader - 1.5(Mon Dec 10 11:55:50 UTC 2018)");

        // Captures the previous default handler so the new one can hand off to it after logging;
        // when there was none, the process exits with status 2.
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        // Establish new exception handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread th, Throwable ex) {
                        // Display logs...
                        Logger.e("exception:", ex.getLocalizedMessage(), ex);
                        // Delegate to the original handler when there is one.
                        if (oldHandler != null) {
                            oldHandler.uncaughtException(th, ex);
                        } else {
                            System.exit(2);
                        }

                    }
                });


        setupFlurry();

        setupGoogleAnalyticsIfNecessary();
        // Must precede setupFacebook, which reads FacebookSdk.getApplicationId and only sets the
        // id from settings while none is set.
        FacebookSdk.sdkInitialize(getAppContext(),FACEBOOK_RQ);
        setupFacebook();
        setupEstimote();

        // Runs whether or not setupEstimote found an id and token.
        EstimoteHelper.registerBeaconManager(getAppContext());

        // Push start-up is gated on the OneSignal id; GcmIntentService.sendNotification skips its
        // own handling under the same check, so only one of the two push paths acts.
        if(hasOneSignalAppId()){
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(this)
                    .setNotificationReceivedHandler(this)
                    .init();
            // OneSignal shows nothing for notifications that arrive in the foreground;
            // notificationReceived runs their onopen commands instead.
            OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.None);
        }

        logAvailableMemory();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        BranchIoHelper.init(this);

    }

    /**
     * True only when an access token exists and has not expired.
     */
    public static boolean isFacebookTokenValid(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return !(accessToken == null || accessToken.isExpired());
    }
    
    /**
     * Applies the configured Facebook app id only when settings, config and id are all present and
     * the SDK has no id yet, so later calls keep the first id; app events are activated only in
     * that case.
     */
    public static void setupFacebook(){
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        if(AppData.getApplicationSettings() != null && AppData.getApplicationSettings().getConfig() != null &&  AppData.getApplicationSettings().getConfig().getFbAppId() != null &&  FacebookSdk.getApplicationId() == null){
            FacebookSdk.setApplicationId(AppData.getApplicationSettings().getConfig().getFbAppId());
            if(app.get() != null){
                AppEventsLogger.activateApp(app.get());
            }
        }
    }

    /**
     * Registers the Twitter kit only when both the consumer key and the secret are configured.
     */
    public static void setupTwitter(){
        if(AppData.getApplicationSettings() != null && AppData.getApplicationSettings().getConfig() != null
                && AppData.getApplicationSettings().getConfig().getTwitterConsumerKey() != null
                && AppData.getApplicationSettings().getConfig().getTwitterSecretKey() != null){
            TwitterAuthConfig authConfig =  new TwitterAuthConfig(AppData.getApplicationSettings().getConfig().getTwitterConsumerKey(), AppData.getApplicationSettings().getConfig().getTwitterSecretKey());

            Fabric.with(getAppContext(), new Twitter(authConfig));
        }
    }

    /**
     * Runs setupFlurry first; the second init only runs when no session is active and the config
     * reports Flurry as not set.
     */
    public static void setupFlurryAfterLogin(){
        setupFlurry();

        if(!FlurryAgent.isSessionActive() && AppData.getApplicationSettings()!=null && !AppData.getApplicationSettings().getConfig().isFlurrySet()){
            FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
        }
    }

    /**
     * Skipped while a Flurry session is active or settings are not loaded, so repeated calls do
     * not re-initialise it.
     */
    public static void setupFlurry(){
        if (!FlurryAgent.isSessionActive() && AppData.getApplicationSettings()!=null && AppData.getApplicationSettings().getConfig().isFlurrySet()) {
            // init Flurry

            FlurryAgent.init(context, AppData.getApplicationSettings().getConfig().getFlurry());
        }
    }

    /**
     * Initialises Estimote only when both the app id and the token are non-null.
     */
    public static void setupEstimote(){
        if(AppData.getApplicationSettings() != null){
            String appId = AppData.getApplicationSettings().getConfig().estimote_app_id;
            String apptoken = AppData.getApplicationSettings().getConfig().estimote_token;

            if(appId != null && apptoken != null){
                EstimoteHelper.initialize(getAppContext(), appId, apptoken);
            }
        }
    }

    public static void setupAppsFlyer(){
        if(AppData.getApplicationSettings() != null){
            // The keys are passed on unchecked, so null values reach AppsFlyerHelper.setup.
            String appsflyerKey = AppData.getApplicationSettings().getConfig().appsflyer_key;
            String appsflyerappid = AppData.getApplicationSettings().getConfig().appsflyer_appid;
            AppsFlyerHelper.setup(appsflyerKey,appsflyerappid);
        }
    }


    /** Creates the tracker only once; later calls do nothing while a tracker exists. */
    public static void setupGoogleAnalyticsIfNecessary() {
        // Needs loaded settings; a null or empty tracking id leaves tracker null, which makes
        // sendGAViewScreenEvent do nothing and lets a later call try again.
        if (tracker == null && AppData.getApplicationSettings() != null) {
            String gooTracking = AppData.getApplicationSettings().getConfig().getGoogleTracking();
            if (gooTracking != null && gooTracking.length()>0) {
                Logger.i("aetrace", "GATR tracker: " + tracker + " appSettings: " + AppData.getApplicationSettings() + " gooTracking: " + AppData.getApplicationSettings().getConfig().getGoogleTracking());
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(getAppContext());
                // Queued hits are dispatched every 300 seconds.
                analytics.setLocalDispatchPeriod(300);

                tracker = analytics.newTracker(gooTracking);
                tracker.enableExceptionReporting(false);
                tracker.enableAutoActivityTracking(true);
                tracker.enableAdvertisingIdCollection(true);
                // Sends an initial screen view before any screen name has been set.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                Logger.i("aetrace", "GATR tracker initialized OK");
            }
        }
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Does nothing until a tracker exists; the name stays set on the tracker, so later hits carry
     * it too.
     */
    public static void sendGAViewScreenEvent(String screenName) {
        if (tracker != null) {
            Logger.i("aetrace", "GATR setting screen to: " + screenName + " and sending view screen event...");
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private void logAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Divides byte counts by 1048576 (1024 × 1024) and truncates to whole megabytes, e.g.
        // 1,610,612,736 bytes gives 1536.
        long availableMegs = mi.availMem / 1048576L;
        long totalMegs = mi.totalMem / 1048576L;

        Logger.w("aetrace", "Available memory: %d/%d", availableMegs, totalMegs);
    }

    public static void handleDeepLink(){
        Logger.i("aetrace","handleDeepLink:" + deepLinkUrl);
        if (deepLinkUrl == null && pushParameters == null) {
            return;
        }

        // Push parameters take priority over a deep link; deepLinkUrl is left untouched for a
        // later call.
        if(pushParameters != null){

            handlePushMessageCommands(pushParameters.onopen);
            return;
        }

        String action_id = deepLinkUrl.getQueryParameter("action_id");
        String menuId = deepLinkUrl.getQueryParameter("menuid");
        String action = deepLinkUrl.getHost();

        // Without a current fragment attached to an activity, the link is kept so a later call can
        // still handle it.
        if (ActivityMain.getInstance() == null || ActivityMain.getInstance().getCurrentFragment() == null
            || ActivityMain.getInstance().getCurrentFragment().getActivity() == null) {
            return;
        }

        // A link without action_id is reported and then dropped.
        if (TextUtils.isEmpty(action_id)) {
            ErrorsHandler.showError("Deeplink error", "action_id is missing (" + deepLinkUrl + ")", false);
            deepLinkUrl = null;
            return;
        }

        Fragment fragment = ActivityMain.getInstance().getCurrentFragment();
        // Cleared before dispatch so the same link is not handled twice.
        deepLinkUrl = null;

        MainMenuItem menuItem = null;
        // A menuid becomes a submit-form-content item configured with the link's action_id.
        if (menuId != null) {
            menuItem = new MainMenuItem(menuId);
            menuItem.setAction("submit-form-content");
            menuItem.setAction_config(action_id);
        }

        // Only a FragmentMain acts on the link; for any other fragment it is dropped, since
        // deepLinkUrl is already null.
        if (fragment instanceof FragmentMain) {
            FragmentMain frag = (FragmentMain) fragment;
            // When the requested action is already open, the action is completed or the menu item
            // opened in place; otherwise the action is opened and the follow-up is queued on the
            // new fragment.
            if (frag.getActionId().equals(action_id)) {
                if ("complete".equals(action)) {
                    frag.completeAction(null, false);
                } else if (menuItem != null) {
                    frag.openMenuItem(menuItem, null, null);
                }
            } else {
                MainMenuItem item = new MainMenuItem();
                item.setAction("open-action");
                item.setAction_config(action_id);

                FragmentMain newFragment = frag.openActionFromMenu(item, null);

                ArrayList<MainMenuItem> menuItems = new ArrayList<>();
                if ("complete".equals(action)) {
                    MainMenuItem completeItem = new MainMenuItem();
                    completeItem.setAction("complete-action");
                    menuItems.add(completeItem);
                } else if (menuItem != null) {
                    menuItems.add(menuItem);
                }

                if (newFragment != null) {
                    // The follow-up items are handed to the new fragment as its mExecuteOnOpen
                    // list; when openActionFromMenu returns null, they are dropped.
                    newFragment.mExecuteOnOpen = menuItems;
                }
            }
        }
    }

    /**
     * Reads the "parameters" extra and parses it into pushParameters; when parsing fails,
     * pushParameters keeps its previous value.
     */
    static void setPushParametersFromBundle(Bundle bundle) {
        if (bundle == null || bundle.getString("parameters") == null) {
            return;
        }

        String parameters = bundle.getString("parameters");
        Logger.i("aetrace.push", "setPushParametersFromBundle:" + parameters);
        try {
            //deserialize it
            parameters = JsonParseHelper.getGson().fromJson("\"" + parameters + "\"", String.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            pushParameters = JsonParseHelper.getGson().fromJson(parameters, PushParameters.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handlePushMessageCommands(ArrayList<MainMenuItem> onopen) {
        // Cleared first so handleDeepLink does not replay the same parameters; the items open only
        // when onopen is non-null and a FragmentMain is current.
        pushParameters = null;

        if(onopen != null){
            FragmentMain main = ActivityMain.getCurrentFragmentMain();
            if(main != null){
                main.openMenuItems(onopen, null);
            }
        }
    }

    /**
     * Reports whether the embedded OneSignal app id string is non-empty; onCreate and
     * GcmIntentService both branch on it.
     */
    public static boolean hasOneSignalAppId(){
        String appId = "YOUR_ONESIGNAL_APP_ID";
        return appId.length() > 0;
    }


    @Override
    public void notificationOpened(OSNotificationOpenResult openResult) {
        // Only stores the payload; handleDeepLink acts on pushParameters when it is next called.
        org.json.JSONObject data = openResult.notification.payload.additionalData;

        try {
            if(data != null){
                pushParameters = JsonParseHelper.getGson().fromJson(data.toString(), PushParameters.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notificationReceived(OSNotification openResult) {
        org.json.JSONObject data = openResult.payload.additionalData;

        boolean foreground = false;

        try {
            // Blocks this callback until ForegroundCheckTask finishes; on interruption or failure,
            // foreground stays false and nothing runs.
            foreground = (boolean)new ForegroundCheckTask().execute(this).get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.e("aetrace","",e);
        }

        // Pushes that arrive in the background, or that carry no payload, are ignored here.
        if (foreground && data != null) {
            PushParameters params = null;
            try {
                params = JsonParseHelper.getGson().fromJson(data.toString(), PushParameters.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(ActivityMain.getInstance() != null && params != null && params.onopen != null){
                final PushParameters fPushParams = params;
                // Posted to the UI thread because handlePushMessageCommands opens menu items on
                // the current fragment.
                ActivityMain.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomApplication.handlePushMessageCommands(fPushParams.onopen);
                    }
                });
            }
        }
    }
}
