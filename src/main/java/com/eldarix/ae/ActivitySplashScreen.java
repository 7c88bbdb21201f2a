/*
 * Second launch screen: on its first resume it creates an ad view, starts a licensing check, and
 * on a background thread decides when to leave. Leaving goes to a Branch link action if one
 * applies, else LoginActivity when registration is required, else ActivityMain. When cached data
 * can be used and forced loading is off, it processes data offline, logs in, and leaves either on
 * the next draw of the loader image or after 100 ms. navigateAfterDrawing is shared by the draw
 * listener and the delayed runnable so the one that comes first does the navigation.
 */
package com.eldarix.ae;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.eldarix.ae.ads.AdsHelper;
import com.eldarix.ae.branch_io.BranchIoHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.TopCropImage;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.ServerData;

public class ActivitySplashScreen extends Activity {
    /**
     * Set by ActivityInit just before this screen starts; when true the login checks are skipped
     * and the app navigates at once.
     */
    public static boolean isFirstAppRun = false;
    TopCropImage imageView;
    private View mAdView = null;
    boolean navigateAfterDrawing = false;
    /**
     * Handed to the loader image below; it navigates only while navigateAfterDrawing is set and
     * then clears it so later draws do nothing.
     */
    private ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            Logger.i("ae.ui","OnDraw");
            if(navigateAfterDrawing) {
                navigate();
                navigateAfterDrawing = false;
            }
        }
    };

    /**
     * onResume runs on every return to this screen, so this keeps the ad, licensing and login work
     * to one run per instance.
     */
    private boolean didLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i("aetrace.SplashScreen","onCreate");

        super.onCreate(savedInstanceState);
        AppData.setCurrentActivity(this);
        setContentView(R.layout.activity_splashscreen);

        imageView = (TopCropImage) findViewById(R.id.loadImage);
        imageView.mDrawListener = drawListener;
        imageView.setOffset(0.5f, 0.0f);
    }


    @Override
    protected void onResume() {

        Logger.i("aetrace.SplashScreen","onResume");

        super.onResume();
        if(!didLogin) {
            didLogin = true;
            mAdView =  AdsHelper.createAdsView(this);
            // Check user licensing status
            new ServerData.CheckLicensingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Runs on a plain new thread, so navigate and the login calls happen off the UI
            // thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Offline enable - skip login if data is loaded
                    if (isFirstAppRun) {
                        navigate();
                    }
                    else if (ActivityMain.getInstance() != null && AppData.getLocalSettings().getBranches()!=null) {
                        // Main activity already running
                        navigate();
                    }
                    else {
                        try {
                            // Offline start needs forced loading off and branches, assets and game
                            // assets all present; any exception here, such as missing settings,
                            // shows an error and closes the app.
                            if(AppData.getApplicationSettings().getConfig().getForce_load_on_startup() == false &&
                                    AppData.getLocalSettings().getBranches() != null && AppData.getLocalSettings().getAssets() != null && AppData.getApplicationSettings().getGameAssets() != null)  {


                                // Set before the offline processing and login so a draw that
                                // happens meanwhile can already navigate.
                                navigateAfterDrawing = true;

                                ServerData.processServerInfoOffline();
                                ServerData.loginUser(true);

                                // Fallback for when no draw arrives: after 100 ms it navigates if
                                // the draw listener has not done so already.
                                imageView.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if(navigateAfterDrawing) {
                                            navigate();
                                        }
                                        navigateAfterDrawing = false;
                                    }

                                }, 100);
                            } else {
                                // With forced loading on or cached data missing, login runs in
                                // online mode and navigation follows directly.
                                ServerData.loginUser(false);
                                navigate();
                            }
                        } catch (Exception e) {
                            Logger.e("aetrace","",e);
                            GlobalHelper.showErrorAndCloseTheApp(ActivitySplashScreen.this, e);
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsHelper.destroyView(mAdView);
    }
	
    /**
     * synchronized because the login thread, the draw listener and the delayed runnable can all
     * call it; once finish() has run, later calls find isFinishing() true and do nothing.
     */
    private synchronized void navigate() {
        if(!isFinishing()) {
            // A true result means the Branch helper handled the navigation itself, so the home
            // action is skipped.
            if (!BranchIoHelper.navigateToLinkAction(this)) {
                Logger.d("aetrace.SplashScreen","navigate() home action");
                // No BranchIO link action, continue with home action
                Intent intent;
                // A start_without_registration value of "0" means login is required; without an
                // auth config the app goes straight to ActivityMain.
                if(AppData.getApplicationSettings().getAuthConfig() != null &&
                        AppData.getApplicationSettings().getAuthConfig().getStart_without_registration().equals("0")) {
                    Logger.i("aetrace.SplashScreen","login is required, redirecting to LoginActivity...");
                    intent = new Intent(ActivitySplashScreen.this, LoginActivity.class);
                }else {
                    Logger.i("aetrace.SplashScreen","No login required, redirecting to ActivityMain...");
                    intent = new Intent(ActivitySplashScreen.this, ActivityMain.class);
                }
                startActivity(intent);
                ActivitySplashScreen.this.finish();
            }
        }
    }

    @Override
	public void onBackPressed() {
		finish();
	}

}
