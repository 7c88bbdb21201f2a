/*
 * Shows a full-screen login form that clears the must-login flag and the active branch and action,
 * then applies app colors, a logo, a background image and optional links from the auth config.
 * Tapping login checks that both fields are filled, shows the progress bar, disables the button
 * and runs loginRunnable on a new thread. That thread waits for any pending logout thread, sends
 * the credentials through RestClient and parses the JSON reply. An error reply shows a dialog that
 * re-enables the button; any other reply refreshes branches and opens ActivityMain. The static
 * logout method stores its thread in a shared static field, which the next login joins first.
 */
package com.eldarix.ae;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldarix.ae.helpers.AppColor;
import com.eldarix.ae.helpers.ColorManager;
import com.eldarix.ae.helpers.FitToWidthImageView;
import com.eldarix.ae.helpers.GlobalHelper;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.AuthConfigItem;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.RestClient;
import com.eldarix.ae.models.ServerData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LoginActivity extends Activity {
    private RelativeLayout rlLogin;
    private EditText edit_username;
    private EditText edit_password;
    private Button btnLogin;
    private FitToWidthImageView imgBackground;
    private ImageView imgTop;
    private AuthConfigItem authConfig;
    private ProgressBar progressBar;
    private TextView weblink1;
    private TextView weblink2;
    private TextView weblink3;
    private TextView line1;
    private TextView line2;
    private TextView line3;
    private static Thread loginAndLogoutThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local settings are reset before the form appears: the must-login flag is cleared and the
        // active branch and action id are set to null.
        AppData.getLocalSettings().setMustLogin(false);

        AppData.getLocalSettings().setActivatedBranch(null);
        AppData.getLocalSettings().setActivatedActionId(null);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // authConfig must be assigned before setupLinks runs, because setupLinks reads its links
        // without a null check.
        authConfig = AppData.getApplicationSettings().getAuthConfig();

        // setupLayout binds every view field, so it must run first; the two calls after it use
        // those fields and would hit null without it.
        setupLayout();
        setupLogoButtonsAndColors();
        setupLinks();
    }

    private void setupLayout() {


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rlLogin = (RelativeLayout) findViewById(R.id.rlLogin);


        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_username.setHint(LocalizationSystem.getLocalizedString("login_username",""));
        edit_password = (EditText) findViewById(R.id.edit_password);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        imgTop = (ImageView) findViewById(R.id.imgTop);
        imgBackground = (FitToWidthImageView) findViewById(R.id.imgBackground);

        line1 = (TextView) findViewById(R.id.line1);
        line2 = (TextView) findViewById(R.id.line2);
        line3 = (TextView) findViewById(R.id.line3);

        weblink1 = (TextView) findViewById(R.id.weblink1);
        weblink2 = (TextView) findViewById(R.id.weblink2);
        weblink3 = (TextView) findViewById(R.id.weblink3);
    }

    /**
     * View.setBackground on the login button needs API 16, which is Jelly Bean.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupLogoButtonsAndColors() {

        rlLogin.setBackgroundColor(ColorManager.getAppColor(AppColor.BackgroundColor, null));
        btnLogin.setBackground(GlobalHelper.getButtonBackgroundFromAction(null));
        btnLogin.setTextColor(ColorManager.getAppColor(AppColor.ButtonText, null));

        line1.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, null));
        line2.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, null));
        line3.setBackgroundColor(ColorManager.getAppColor(AppColor.Button, null));

        // The configured logo takes precedence; only when it is the empty string is the locally
        // stored login top image used instead.
        if(!AppData.getApplicationSettings().getConfig().getLogo().equals("")){
            GlobalHelper.getImageFromPathForView(AppData.getApplicationSettings().getConfig().getLogo(), imgTop);
        }  else{
            GlobalHelper.getImageFromPathForView(AppData.getLocalSettings().getLoginTopImage(), imgTop);
        }

        // The background image is loaded only for a non-empty path; otherwise the image view keeps
        // whatever the layout gives it.
        if(!AppData.getLocalSettings().getLoginBackground().equals("")){
            GlobalHelper.getImageFromPathForView(AppData.getLocalSettings().getLoginBackground(), imgBackground);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("aetrace", "logging in...");
                doLogin();
            }
        });
    }

    /**
     * Renders the string as HTML so anchor tags become clickable through LinkMovementMethod. A
     * null or empty string leaves the view untouched, so its visibility stays as set by the
     * layout.
     */
    private void setupLink(TextView text,String string){

        if(string != null && !string.equals("")){
            text.setText(Html.fromHtml(string));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setVisibility(View.VISIBLE);
            text.setLinkTextColor(ColorManager.parseColor("#0000EE"));
        }
    }

    private void setupLinks() {
        Logger.w("aetrace", "reg link: " + authConfig.getLink_registration());
        Logger.w("aetrace", "pass link: " + authConfig.getLink_password_recovery());
        Logger.w("aetrace", "priv link: " + authConfig.getLink_privacy());

        // The slots are fixed: weblink1 is password recovery, weblink2 is registration and
        // weblink3 is privacy, an order different from the log lines above.
        setupLink(weblink1, authConfig.getLink_password_recovery());
        setupLink(weblink2, authConfig.getLink_registration());
        setupLink(weblink3, authConfig.getLink_privacy());
    }


    /**
     * Runs on the background thread started by doLogin, since Android rejects network calls on the
     * main thread.
     */
    Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {

            // Wait for a pending logout to finish before logging in again
            try {
                if(loginAndLogoutThread != null){
                    loginAndLogoutThread.join();
                }

            } catch (InterruptedException e) {
                Logger.e("aetrace",e.getLocalizedMessage());
            }
            // Only logoutAndShowLoginActivityFrom sets this field, so clearing it keeps a later
            // login from joining the same finished thread again.
            loginAndLogoutThread = null;
            RestClient restClient = new RestClient();
            // The login type defaults to "thirdparty" and becomes "email" only when the auth
            // config enables email login.
            String type = "thirdparty";

            if(AppData.getApplicationSettings().getAuthConfig().isLoginEmail()){
                type = "email";
            }

            String response = restClient.loginWithCredentials(edit_username.getText().toString(), edit_password.getText().toString(), type);
            Logger.i("aetrace", "response from login: " + response);

            JsonParser parser = new JsonParser();
            JsonObject object = (JsonObject) parser.parse(response);

            // A reply that has an "error" key counts as failure whatever its value; any other JSON
            // object counts as success.
            if(object.has("error")){
                showErrorLoginDialog();
            } else{
                // The branch refresh is called on this background thread, before ActivityMain is
                // started.
                ServerData.refreshBranches();

                // Views may only be changed on the UI thread, so hiding the progress bar is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

                // On success the button is never re-enabled, because navigate finishes this
                // activity.
                navigate();
            }
        }
    };

    private void doLogin() {

        // If either field is empty, a toast is shown and no thread or request is started.
        if(edit_username.getText().toString().equals("") || edit_password.getText().toString().equals("")){
            Toast.makeText(this, "Please provide both username and password",Toast.LENGTH_SHORT).show();
        } else{
            progressBar.setVisibility(View.VISIBLE);
            btnLogin.setEnabled(false);
            // The button stays disabled until this login fails, so one login thread runs at a time.
            new Thread(loginRunnable).start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts ActivityMain and finishes this activity, so pressing back from the main screen does
     * not return to the login form.
     */
    private synchronized void navigate() {
        Intent intent = new Intent(LoginActivity.this, ActivityMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called from the login thread. The dialog is built there, but showing it, hiding the progress
     * bar and re-enabling the button are posted to the UI thread so the user can retry. The dialog
     * cannot be cancelled, and its Close button only dismisses it.
     */
    private void showErrorLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage("Login error")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = builder.create();

                alert.show();
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
            }
        });
    }

    /**
     * Starts a logout thread that clears the active branch and action, calls logoutUser and then
     * ServerData.loginUser(false), printing and swallowing any exception from the last call. The
     * thread goes into the static field so the next login waits for it. Navigation does not wait
     * for the logout to finish.
     */
    public static void logoutAndShowLoginActivityFrom(Activity activity) {

        loginAndLogoutThread = new Thread(new Runnable() {
            public void run() {
                AppData.getLocalSettings().setActivatedBranch(null);
                AppData.getLocalSettings().setActivatedActionId(null);
                RestClient restClient = new RestClient();
                String response = restClient.logoutUser();
                Logger.i("aetrace", "user logged out:" + response);
                try {
                    ServerData.loginUser(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        loginAndLogoutThread.start();


        // With a null activity the logout thread still runs, but no screen change happens.
        if (activity != null) {

            if (activity instanceof ActivityMain) {
                // Prevent application from logging out on ActivityMain's onDestroy
                ((ActivityMain) activity).logoutOnDestroy = false;
            }

            // Opens the login screen and finishes the calling activity, which takes it off the
            // back stack.
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
