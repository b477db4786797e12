/*
 * Turns a tap on a folder-list row into navigation: the row's entry in the preference's paths list
 * becomes currentPath and the list is rebuilt; taps on non-directories do nothing.
 */
package com.tortevik.android.comm;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FolderItemClickListener implements AdapterView.OnItemClickListener {

	private FolderSelectPreference preference = null;

	FolderItemClickListener(FolderSelectPreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		File file = new File((String) preference.paths.get(position));
		if (file.isDirectory()) {
			preference.currentPath = (String) preference.paths.get(position);
			preference.showFolder((String) preference.paths.get(position));
		}
	}
}
