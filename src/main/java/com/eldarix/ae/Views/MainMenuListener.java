package com.eldarix.ae.Views;

import android.view.View;

import com.eldarix.ae.models.MainMenuItem;

import java.util.ArrayList;

/**
 * interface for listening to menu item open events
 */
public interface MainMenuListener {
    /**
     * Receives the item to open, its view and the list of selected items.
     */
    boolean openMenuItem(MainMenuItem item, View view, ArrayList<MainMenuItem> selectedItems);
}
