package com.eldarix.ae.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldarix.ae.R;
import com.eldarix.ae.helpers.Logger;
import com.eldarix.ae.models.AppData;

/**
 * Shows a web page inside the app: a branch's URL endpoint or a side-menu URL (setSelectedURL), or
 * a "web-page" action (its actionurl_mobile_en/fi by the app language). Reaching the action's
 * url_action_done_mobile_en/fi completes the action. Back goes back in the page history first.
 */
public class FragmentWebController extends FragmentMain {

    private static final String ARG_URL = "com.eldarix.ae.fragments.FragmentWebController.url";

    private String mSelectedURL;
    private String mDoneURL;
    private WebView mWebView;

    public FragmentWebController() {
    }

    /**
     * Called before the fragment is shown; the URL is also kept in the arguments.
     */
    public void setSelectedURL(String url) {
        mSelectedURL = url;

        Bundle args = getArguments();

        if (args == null && !isAdded()) {
            args = new Bundle();
            setArguments(args);
        }

        if (args != null) {
            args.putString(ARG_URL, url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (ViewGroup) inflater.inflate(R.layout.fragment_web_controller, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        setupAction();
        loadUrls();

        mWebView = (WebView) mView.findViewById(R.id.webViewPage);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new PageClient());

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mWebView.goBack();
                    }
                    return true;
                }
                return false;
            }
        });

        if (TextUtils.isEmpty(mSelectedURL)) {
            Logger.e("aetrace", "FragmentWebController: no URL to show");
        } else {
            Logger.i("aetrace", "FragmentWebController loading: " + mSelectedURL);
            mWebView.loadUrl(mSelectedURL);
        }

        return mView;
    }

    /**
     * The URL from setSelectedURL (or the arguments), else the action's URL in the app language;
     * the done URL of the same language.
     */
    private void loadUrls() {
        if (TextUtils.isEmpty(mSelectedURL) && getArguments() != null) {
            mSelectedURL = getArguments().getString(ARG_URL);
        }

        if (mLoadedAction != null) {
            boolean finnish = AppData.getApplicationSettings() != null && AppData.getApplicationSettings().getConfig() != null
                    && "fi".equalsIgnoreCase(AppData.getApplicationSettings().getConfig().getDefaultLang());

            String actionUrl = finnish ? mLoadedAction.getActionurlMobileFi() : mLoadedAction.getActionurlMobileEn();
            String otherUrl = finnish ? mLoadedAction.getActionurlMobileEn() : mLoadedAction.getActionurlMobileFi();
            String doneUrl = finnish ? mLoadedAction.getUrlActionDoneMobileFi() : mLoadedAction.getUrlActionDoneMobileEn();
            String otherDoneUrl = finnish ? mLoadedAction.getUrlActionDoneMobileEn() : mLoadedAction.getUrlActionDoneMobileFi();

            if (TextUtils.isEmpty(mSelectedURL)) {
                mSelectedURL = actionUrl.length() > 0 ? actionUrl : otherUrl;
            }

            mDoneURL = doneUrl.length() > 0 ? doneUrl : otherDoneUrl;
        }
    }

    /**
     * True (once) when the page reached the action's done URL; the action is then completed.
     */
    private boolean completeIfDone(String url) {
        if (TextUtils.isEmpty(mDoneURL) || url == null || !url.startsWith(mDoneURL)) {
            return false;
        }

        if (!mIsBlockNavigation) {
            Logger.i("aetrace", "web action done: " + url);
            mIsBlockNavigation = true;
            completeAction(null, false);
        }

        return true;
    }

    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links stay in this view; the done URL ends the action instead of loading.
            return completeIfDone(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!completeIfDone(url)) {
                showLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
        }
    }
}
