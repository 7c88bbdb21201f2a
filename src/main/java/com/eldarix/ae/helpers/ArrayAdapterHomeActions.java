/*
 * Turns ActionItem objects into home-menu rows of two kinds. An item with a menu image gets an
 * image row whose ImageView is sized from the asset's stored dimensions before the image is loaded
 * with a progress bar. Any other item gets a text row with a rounded, colored background and an
 * optional icon.
 */
package com.eldarix.ae.helpers;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldarix.ae.R;
import com.eldarix.ae.models.ActionItem;
import com.eldarix.ae.models.AppData;
import com.eldarix.ae.models.AssetInfo;

import java.util.List;

public class ArrayAdapterHomeActions extends ArrayAdapterHome<ActionItem> {
	
	/**
	 * Progress bar of the most recently built image row; each such getView call replaces it.
	 */
	private ProgressBar imgProgressBar;
	
	public ArrayAdapterHomeActions(Context context, List<ActionItem> values) {
		super(context, R.layout.cell_home_image, values);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;

		ActionItem action = getItem(position);

		// A non-empty menu image file name selects the image row.
		if (action.getImageMenu().length() > 0) {
			rowView = inflater.inflate(R.layout.cell_home_image, parent, false);
			imgProgressBar = (ProgressBar) rowView.findViewById(R.id.progressBarImage);
			imgProgressBar.setVisibility(View.VISIBLE);
			final FitToWidthImageView imgItem = (FitToWidthImageView) rowView.findViewById(R.id.imgBranch);
			
			// during init state, we'll make the image view to scale to proper size
			
			Logger.i("aetrace","will get image with progress bar...");
			
			// Looks up stored size info for the image file; without a match the ImageView keeps
			// its inflated size.
			AssetInfo assetInfo = AppData.getLocalSettings().getAssets().findAssetByFileName(action.getImageMenu());

			if (assetInfo != null) {
				Logger.i("aetrace","found asset matching name: " + action.getImageMenu()+ " width: " + assetInfo.getWidth()+" height: " + assetInfo.getHeight() + " and setting params...");
			
				// Scales the asset to the device width: a 1080 by 540 asset on a 720-wide device
				// gives aspect 0.667 and a 720 by 360 view, while a zero asset width leaves aspect
				// at 0 and the height at 0.
				int w = GlobalHelper.getDeviceWidth();
				float aspect = 0;
				
				if(assetInfo.getWidth() != 0){
					aspect = (float) w / assetInfo.getWidth(); 
				} else {
					Logger.e("aetrace","Asset has zero width!");
				}
				
				
				int h = (int) (assetInfo.getHeight() * aspect);
				
				imgItem.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			}
			
			getImageForBackground(action.getImageMenu(), imgItem,imgProgressBar);
		} else {

			rowView = inflater.inflate(R.layout.cell_home_branch, parent, false);	
			TextView tvName = (TextView) rowView.findViewById(R.id.tvBranchName);
			
			tvName.setText(action.getSubjectOrEmptyString());
			StyleHelper.setTextFontForTextView(tvName,StyleHelper.AppStyle.AppStyleMainMenuItem);
			
			// Both colors come from this item's own action through ColorManager.
			int textColor = ColorManager.getAppColorFromAction(AppColor.ButtonText,action);
			
			int backgroundColor = ColorManager.getAppColorFromAction(AppColor.Button,action);
			GradientDrawable shape =  new GradientDrawable();
			// Rounded background using the app-wide button radius.
			shape.setCornerRadius(AppData.getLocalSettings().getButtonRadius());
			shape.setColor(backgroundColor);

			RelativeLayout rlayBG = (RelativeLayout)rowView.findViewById(R.id.rlayBranchContainer);
			
			rlayBG.setBackgroundDrawable(shape); 
		    
			tvName.setTextColor(textColor);
			
			ImageView imgBranch = (ImageView) rowView.findViewById(R.id.imgBranch);
			
			// The icon is loaded only when the item names one.
			if (action.getIcon().length()>0) {
				GlobalHelper.getImageFromPathForView(action.getIcon(), imgBranch,null);
			}
		}

		return rowView;
	}
}
