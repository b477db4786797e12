/*
 * Shows the about screen. Unless BookLibActivity.hideOffers is set, it fills the offers text view
 * with the offer info text, the current points balance and the ad-removal instructions; otherwise
 * it removes that view from the layout.
 */
package com.tortevik.reader.booklib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.youmi.android.appoffers.YoumiPointsManager;

public class AboutActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView offersView = (TextView)findViewById(R.id.about_app_wall);
		if(BookLibActivity.hideOffers){
			offersView.setVisibility(View.GONE);
		}else{
			String msg = "\n"+(getResources().getString(R.string.offer_info))+YoumiPointsManager.queryPoints(this);
			msg += "\n"+(getResources().getString(R.string.ad_remove_method));
			offersView.setText(msg);
			offersView.setVisibility(View.VISIBLE);
		}
	}
}
