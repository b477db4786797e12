/*
 * Preference whose dialog lets the user walk directories and stores the chosen path as a string
 * under the preference key. The start path comes from shared preferences, falling back to external
 * storage when mounted or "/" otherwise; showFolder fills the list, FolderItemClickListener moves
 * currentPath on taps, and a positive close commits currentPath and updates the summary. Dialog
 * views must be bound before showFolder runs, as it writes to them.
 */
package com.tortevik.android.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortevik.reader.booklib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectPreference extends DialogPreference {

	private ListView folderList;
	private TextView pathView;
	private List displayNames = null;
	List paths = null;
	private String rootPath = null;
	String currentPath = null;

	/**
	 * The currentPath set here is only a default; onCreateView replaces it with the stored value.
	 */
	public FolderSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String root;     
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			root=Environment.getExternalStorageDirectory().toString();
			rootPath=root;
			currentPath = root;
		}else{
			root = "/";
			currentPath = root;
			rootPath = "/";
        }
    }

	final void showFolder(String path) {

		pathView.setText(path);

		// Both lists are replaced on each call, and the click listener reads paths at the tapped
		// index, so they stay in step with the adapter built below.
		displayNames = new ArrayList();
		paths = new ArrayList();

		File root = new File(path);
		// listFiles gives null when the path is not a readable directory, leaving only the
		// markers; entries keep the order the file system returns.
		File[] files = root.listFiles();

		// Below the root, the first two entries are the markers "b1" (go to root) and "b2" (go to
		// parent, where there is one). displayNames and paths must stay index-aligned.
		if (!path.equals(rootPath)) {
			// return root directory
			displayNames.add("b1");
			paths.add(rootPath);

			// The file system's root has no parent entry.
			if (root.getParent() != null) {
				displayNames.add("b2");
				paths.add(root.getParent());
			}
		}

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					displayNames.add(file.getName());
					paths.add(file.getPath());
				}
			}
		}

		folderList.setAdapter(new FolderAdapter(getContext(), displayNames,
				paths));
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		pathView = (TextView) view.findViewById(R.id.local_path);
		folderList = (ListView) view.findViewById(R.id.folder_list);
		
		folderList.setOnItemClickListener(new FolderItemClickListener(this));

		showFolder(currentPath);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		currentPath = getPreferenceManager().getSharedPreferences().getString(
				getKey(), "");
		if ("".equals(currentPath)) {
			currentPath = rootPath; // returns home path
		}
		setSummary(currentPath);
		return super.onCreateView(parent);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult){
			SharedPreferences.Editor prefsEditor = getEditor();
			prefsEditor.putString(getKey(), currentPath);
			prefsEditor.commit();
			setSummary(currentPath);
		}
	}

}
