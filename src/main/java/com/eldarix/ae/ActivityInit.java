/*
 * First screen on launch: each onResume stores push parameters and any legacy "open" or "complete"
 * deep link, then either starts a Branch session or runs checkServerConfig. checkServerConfig
 * stops with a fatal dialog when no server config exists, otherwise runs initApp once per
 * instance. initApp needs a network unless offline mode is allowed, then by build flavor creates
 * test data and jumps to ActivityMain, fetches a new user from the server (answered in
 * dataFetched), or goes straight to the splash screen. Error dialogs offer a retry that calls
 * initApp again, and cancelling them ends the process.
 */
package com.eldarix.ae;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.eldarix.ae.branch_io.BranchIoHelper;
import com.eldarix.ae.helpers.DebugHelper;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.helpers.TopCropImage;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.FetchType;
import com.eldarix.ae.models.FetchedDataListener;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.ServerData;

public class ActivityInit extends Activity implements FetchedDataListener {

    private TopCropImage imageView;
    /**
     * Guards checkServerConfig so repeated onResume calls, for example after onNewIntent, start
     * initApp only once; it is never reset, while the retry buttons call initApp directly.
     */
    private boolean mStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppData.setCurrentActivity(this);
        setContentView(R.layout.activity_init);

        DebugHelper.logFonts();
        DebugHelper.logCertificate(this);

        imageView = (TopCropImage) findViewById(R.id.loadImage);
        imageView.setOffset(0.5f, 0.0f);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // onResume gets called after this to handle the intent
        setIntent(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        Logger.i("aetrace.ActivityInit","onResume()");

        // getBundleExtra returns null when the launch did not come from a push, and that null is
        // passed on as is.
        Bundle message = getIntent().getBundleExtra("PUSH_MESSAGE_PARAMS");
        CustomApplication.setPushParametersFromBundle(message);

        // if not branchIO action check for deep link (legacy function)
        if (getIntent() == null || getIntent().getData() == null
                || (getIntent().getExtras()!=null && getIntent().getExtras().get("branch_intent") != null)) {

            // If activity was started with Branch IO deep linking
            // the deepLinkUrl is not set and the data is left as is

        } else {
            Uri deepLinkUrl = getIntent().getData();
            // The URI host is used as the command, so a link whose host is "complete" is accepted
            // while any other host leaves the intent data untouched.
            String command = deepLinkUrl.getHost();

            if ("open".equals(command) || "complete".equals(command)) {

                // Kept in a static field for later screens to act on.
                CustomApplication.deepLinkUrl = deepLinkUrl;

                // Clear the data uri so the link is handled only once
                getIntent().setData(null);

            }
        }

        // Initialize branch.io session if available,
        // otherwise check the server configuration directly
        if(BranchIoHelper.hasBranchIo()) {
            // On this path checkServerConfig is not called from here.
            BranchIoHelper.initSession(this);
        }
        else {
            checkServerConfig();
        }

    }


    /**
     * checkServerConfig
     * Shows an error if the server configuration is missing, otherwise starts the app once
     */
    public void checkServerConfig() {

        Logger.i("aetrace.ActivityInit","checkServerConfig()");

        if (AppData.getServerConfig() == null) {
            // Popup error dialog and exit the app
            new AlertDialog.Builder(this)
                    .setTitle("Configuration error")
                    .setMessage("Error reading configuration file")
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(-1);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

        } else {

            if(AppData.getServerConfig().getServerURL().contains("http://")){
            }

            if(!mStarted) {
                mStarted = true;
                initApp();
            }
        }
    }


    protected void initApp() {

        // Blocks only when both the network is down and offline mode is off.
        if (!GlobalHelper.isNetworkAvailable() && !AppData.allowOfflineMode()) {

            new AlertDialog.Builder(ActivityInit.this)
                    .setTitle(LocalizationSystem.getLocalizedString("no_internet"))
                    .setMessage(LocalizationSystem.getLocalizedString("connection_lost"))
                    .setPositiveButton(LocalizationSystem.getLocalizedString("retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry runs the whole check again, so a still-missing network simply
                            // shows a new dialog.
                            initApp();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog with back or an outside tap ends the process
                            // instead of leaving a blank screen.
                            System.exit(-1);
                        }
                    }).show();

        } else {

            // With FLAVOR "flavorproficienttrader" as in BuildConfig, neither test branch matches
            // and the final else runs.
            if(BuildConfig.FLAVOR.equals("apptestaction")){
                // Navigation happens only when test data creation reports success; otherwise this
                // screen stays as it is.
                if(AppData.createTestApplication(this)){
                    Intent intent = new Intent(this, ActivityMain.class);
                    startActivity(intent);
                    this.finish();
                }
            } else if(BuildConfig.FLAVOR.equals("apptestcreateuser")){
                // Unlike the branch above, its result is ignored and ActivityMain is always
                // opened.
                AppData.createTestApplication2(this);
                Intent intent = new Intent(this, ActivityMain.class);
                startActivity(intent);
                this.finish();
            } else {
                // Either a missing user id or missing application settings forces a fresh
                // CreateUser fetch, with this activity as listener for dataFetched.
                if (AppData.getLocalSettings().getUserId() == null || AppData.getApplicationSettings() == null) {
                    imageView.setImageResource(R.drawable.img_loader);
                    // No initialized user yet
                    Logger.d("aetrace.ActivityInit","initApp() ServerData.fetch()");
                    ServerData.fetch(this, this, FetchType.CreateUser);
                } else {
                    Logger.d("aetrace.ActivityInit","initApp() startNextActivity()");
                    // false because a user already exists, so this is not the first run.
                    startNextActivity(false);
                }
            }
        }
    }


    @Override
    public void dataFetched(final int errorCode) {

        // Zero means success and marks this as the first run; the failure dialog is built through
        // runOnUiThread, so this callback need not arrive on the UI thread.
        if (errorCode == 0) {
            startNextActivity(true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ActivityInit.this)
                            .setTitle("Configuration error")
                            .setMessage(LocalizationSystem.getLocalizedString("Please try again later"))
                            .setPositiveButton(LocalizationSystem.getLocalizedString("retry"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retrying repeats the network check and the fetch from the
                                    // start.
                                    initApp();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    System.exit(-1);
                                }
                            }).show();
                }
            });
        }
    }


    /**
     * This screen has no action animation, so both hooks are left empty.
     */
    @Override
    public void startCompleteActionAnimation(View sender) {

    }


    @Override
    public void stopCompleteActionAnimation() {
    }


    @Override
    public boolean waitForAdsToFinish() {
        // false: the fetch result is handled without waiting for any ads.
        return false;
    }


    public void startNextActivity(boolean isFirstAppRun){
    	// Skipped once finishing, so a second call cannot open a second splash screen.
    	if (!isFinishing()) {

    	    // Set before startActivity because the splash screen reads this static on its own
    	    // thread.
    	    ActivitySplashScreen.isFirstAppRun = isFirstAppRun;
            Intent intent = new Intent(ActivityInit.this, ActivitySplashScreen.class);
            startActivity(intent);
            // Zero for both animations swaps screens with no transition.
            overridePendingTransition(0, 0);
            ActivityInit.this.finish();
        }
    }

    
    @Override
	public void onBackPressed() {
		finish();
	}

}
