/*
 * Reacts to the scraper spinner: the selected scraper gets the activity as its listener, and only
 * a different one becomes the current scraper. If it already holds results, the sort spinner and
 * categories are refilled from them; otherwise its download starts and dialog 1 is shown.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.widget.AdapterView;

import com.tortevik.reader.data.Scraper;

final class ScraperSpinnerListener implements AdapterView.OnItemSelectedListener {

	private ScraperSelectActivity activity;

	ScraperSpinnerListener(ScraperSelectActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.scraper_spinner){
			Scraper other = (Scraper)parent.getSelectedItem();
			other.setListener(activity);
			if(!other.equals(activity.scraper)){	
				activity.scraper = other;
				if(activity.scraper.hasResult()){
					activity.populateSortSpinner();
					activity.loadCategories();
				}else{
					activity.scraper.startDownload();
					activity.showDialog(1);
				}
			}
		}
	}
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
