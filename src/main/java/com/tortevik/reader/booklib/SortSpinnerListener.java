/*
 * Stores the sort choice as the BROWSE_SORT extra on the activity's own intent, mapping the
 * selected spinner item through the current scraper's getChapters() map to a String.
 */
package com.tortevik.reader.booklib;

import android.view.View;
import android.widget.AdapterView;

final class SortSpinnerListener implements AdapterView.OnItemSelectedListener {
	private ScraperSelectActivity activity;

	SortSpinnerListener(ScraperSelectActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.sort_spinner){
			activity.getIntent().putExtra("BROWSE_SORT",
					(String)(activity.scraper.getChapters().get(parent.getSelectedItem())));
			
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
