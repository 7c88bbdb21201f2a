/*
 * Builds the home-screen list cells for branches, choosing one of two layouts per item. A branch
 * with a non-empty image gets an image-only cell whose optional margin string is turned into pixel
 * margins relative to the device width. Any other branch gets a rounded, colour-filled cell with
 * its name and an icon. Background and text colours each fall back in the same order: the branch's
 * own value, then the branch's main colours, then the app-wide main colours.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.BranchItem;

import java.util.List;

/**
 * Adapter for BranchItem rows; the layout passed to the superclass is the image cell, but getView
 * picks the layout itself for each position.
 */
public class ArrayAdapterHomeBranches extends ArrayAdapterHome<BranchItem> {

    public ArrayAdapterHomeBranches(Context context, List<BranchItem> values) {
        super(context, R.layout.cell_home_image, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: every call below inflates a fresh view for whichever layout
        // the branch needs.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BranchItem branch = getItem(position);

        // A null or empty image string selects the coloured button cell in the else branch.
        if (branch.getImage() != null && branch.getImage().length() > 0) {
            convertView = inflater.inflate(R.layout.cell_home_image, parent, false);
            FitToWidthImageView imgBranch = (FitToWidthImageView) convertView.findViewById(R.id.imgBranch);


            // The image is loaded into the view through the ArrayAdapterHome helper using the
            // branch's image path.
            getImageForBackground(branch.getImage(), imgBranch);

            // The margin string is four space-separated values in the order top, right, bottom,
            // left, each an optional percentage of the device width.
            if (branch.getMargin() != null) {
                String[] margins = branch.getMargin().split(" ");

                // Any other number of parts leaves the layout's own margins untouched; a part that
                // is not a number makes Float.valueOf throw NumberFormatException.
                if (margins.length == 4) {
                    float top = Float.valueOf(margins[0].replace("%", ""));
                    float right = Float.valueOf(margins[1].replace("%", ""));
                    float bottom = Float.valueOf(margins[2].replace("%", ""));
                    float left = Float.valueOf(margins[3].replace("%", ""));

                    // Example: with "5% 10% 5% 10%" and a device width of 1080, factor is 10.8,
                    // giving top 54, right 108, bottom 54 and left 108 pixels.
                    float factor = (GlobalHelper.getDeviceWidth() / 100f);

                    top = top * factor;
                    right = right * factor;
                    bottom = bottom * factor;
                    left = left * factor;


                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgBranch.getLayoutParams();

                    // setMargins takes left, top, right, bottom, so the values are reordered here;
                    // the casts truncate fractions toward zero.
                    params.setMargins((int) left, (int) top, (int) right, (int) bottom);

                    imgBranch.setLayoutParams(params);
                }
            }

        } else {
            convertView = inflater.inflate(R.layout.cell_home_branch, parent, false);

            GradientDrawable shape = new GradientDrawable();
            // The corner radius is shared by all button cells and comes from the local settings.
            shape.setCornerRadius(AppData.getLocalSettings().getButtonRadius());

            String strBgColor = branch.getBackgroundColor();
            // Only a null colour triggers the fallback, so an empty string from the branch is
            // passed on to parseColor as it is.
            if (strBgColor == null && branch.getMainColors() != null) {
                strBgColor = branch.getMainColors().getItemColor();
            }
            if (strBgColor == null ) {
                strBgColor = AppData.getMainColors().getItemColor();
            }

            int backgroundColor = ColorManager.parseColor(strBgColor);
            shape.setColor(backgroundColor);

            RelativeLayout llayBranchContainer = (RelativeLayout) convertView.findViewById(R.id.rlayBranchContainer);
            llayBranchContainer.setBackgroundDrawable(shape);

            TextView tvBranchName = (TextView) convertView.findViewById(R.id.tvBranchName);
            tvBranchName.setText(branch.getName());

            // Text colour uses the same three-step fallback as the background colour above.
            String strTextColor = branch.getTextColor();
            if (strTextColor == null && branch.getMainColors() != null) {
                strTextColor = branch.getMainColors().getItemTextColor();
            }
            if (strTextColor == null ) {
                strTextColor = AppData.getMainColors().getItemTextColor();
            }
            int textColor = ColorManager.parseColor(strTextColor);
            tvBranchName.setTextColor(textColor);
            StyleHelper.setTextFontForTextView(tvBranchName, StyleHelper.AppStyle.AppStyleActionListItem);

            ImageView imgBranch = (ImageView) convertView.findViewById(R.id.imgBranch);

            // A branch icon path is loaded from storage or network; without one, the bundled
            // branch icon is decoded and set as the view's background.
            if (branch.getIcon() != null && branch.getIcon().length() > 0) {
                GlobalHelper.getImageFromPathForView(branch.getIcon(), imgBranch);
            } else {
                Resources res = getContext().getResources();

                Bitmap bitmap = GlobalHelper.decodeBitmapFromResource(res, R.drawable.icon_branch, imgBranch.getWidth(), imgBranch.getHeight());
                imgBranch.setBackground(new BitmapDrawable(bitmap));
            }

        }

        return convertView;
    }

}
