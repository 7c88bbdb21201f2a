/*
 * Supplies the side-menu rows, each showing an icon, a localised title and the app's side-menu
 * text colour and font. At construction it drops any item that points to a branch id that AppData
 * cannot resolve, so every row shown either has no branch or a valid one.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.LocalizationSystem;
import com.eldarix.ae.models.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterMenus extends ArrayAdapter<MenuItem> {

    public ArrayAdapterMenus(Context context, List<MenuItem> values) {
        // The adapter works on its own copy, so the remove calls below never change the caller's
        // list.
        super(context, R.layout.cell_menu, new ArrayList<MenuItem>(values));

        // The loop runs over the caller's list, not the adapter's copy being shrunk, so removing
        // items cannot disturb the iteration.
        for (MenuItem menuItem : values) {
            // Items with no branch id are kept; only a non-empty id with no matching branch is
            // removed.
            if (!TextUtils.isEmpty( menuItem.getBranchId() )) {
                if (AppData.getBranchWithId( menuItem.getBranchId() ) == null) {
                    Logger.e("aetrace", "invalid branch in side menu");
                    remove(menuItem);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menu = this.getItem(position);

        // Recycled rows are reused and only inflated when the list has none to give.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_menu, parent, false);
        }

        ImageView imgMenu = (ImageView)convertView.findViewById(R.id.imgMenu);
        GlobalHelper.getImageFromPathForView(menu.getIcon(), imgMenu);

        TextView tvMenu = (TextView)convertView.findViewById(R.id.tvMenu);
        // The stored title is used as a key for LocalizationSystem, not shown directly.
        tvMenu.setText(LocalizationSystem.getLocalizedString(menu.getTitle()));
        tvMenu.setTextColor(ColorManager.parseColor(AppData.getMainColors().getSideMenuTextColor()));

        StyleHelper.setTextFontForTextView(tvMenu, StyleHelper.AppStyle.AppStyleSideMenuItem);

        return convertView;
    }

}
