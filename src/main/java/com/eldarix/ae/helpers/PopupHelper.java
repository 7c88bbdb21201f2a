package com.eldarix.ae.helpers;

import android.app.FragmentManager;

import com.eldarix.ae.ActivityMain;
import com.eldarix.ae.fragments.FragmentMain;

/**
 * Shows one action fragment as a popup over ActivityMain's pages (under its action bar) and
 * closes it again. Only one popup is open at a time.
 */
public class PopupHelper {

    private static final String TAG = "aetrace.PopupHelper";
    private static final String POPUP_FRAGMENT_TAG = "POPUP_FRAGMENT";

    private static FragmentMain sPopupFragment;

    /**
     * Opens fragment as the popup, closing an open one first.
     */
    public static void openPopup(FragmentMain fragment) {
        ActivityMain activity = ActivityMain.getInstance();
        if (activity == null || fragment == null) {
            Logger.e(TAG, "cannot open popup: no main activity or fragment");
            return;
        }

        closePopup();

        fragment.getParams().isPopup = true;
        sPopupFragment = fragment;

        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, POPUP_FRAGMENT_TAG)
                .commitAllowingStateLoss();
        activity.setHasPopup(true);
        Logger.i(TAG, "popup opened: " + fragment.getActionId());
    }

    /**
     * Removes the open popup; does nothing when there is none.
     */
    public static void closePopup() {
        FragmentMain fragment = sPopupFragment;
        sPopupFragment = null;

        ActivityMain activity = ActivityMain.getInstance();
        if (activity == null) {
            return;
        }
        activity.setHasPopup(false);

        if (fragment != null) {
            FragmentManager manager = activity.getFragmentManager();
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            Logger.i(TAG, "popup closed: " + fragment.getActionId());
        }
    }

    /**
     * The open popup, or null.
     */
    public static FragmentMain getPopupFragment() {
        return sPopupFragment;
    }
}
