/*
 * Supplies rows for the folder-chooser list from two index-aligned lists: names, holding display
 * names or the markers "b1" and "b2", and paths, holding full paths. Each row is a folder_row
 * layout whose title and icon views are cached in a FolderViewHolder on the row tag, so recycled
 * rows skip the lookups. Markers get the go-to-root or go-to-parent text and icon; other rows show
 * the path's last segment with a folder or file icon.
 */
package com.tortevik.android.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortevik.reader.booklib.R;

import java.io.File;
import java.util.List;

public final class FolderAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List names;
	private List paths;
	private Context context;
	private Bitmap rootIcon;
	private Bitmap parentIcon;
	private Bitmap folderIcon;
	private Bitmap fileIcon;

	/**
	 * The four icons are decoded once here and shared by every row; names and paths must have
	 * equal length, since getCount uses names and getView indexes both.
	 */
	public FolderAdapter(Context context, List names, List paths) {
		inflater = LayoutInflater.from(context);
		this.names = names;
		this.paths = paths;
		this.context = context;
		rootIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.root_folder);
		parentIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.parent_folder);
		folderIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.folder);
		fileIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.file);

	}

	@Override
	public final int getCount() {
		return names.size();
	}

	@Override
	public final Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		FolderViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_row, null);
			viewHolder = new FolderViewHolder(this);
			viewHolder.title = (TextView) convertView.findViewById(R.id.text);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FolderViewHolder) convertView.getTag();
		}

		// Ordinary rows take their title from the path's final segment, not from names, and
		// isDirectory is checked on the file system at each bind.
		File file = new File(paths.get(position).toString());

		if (names.get(position).toString().equals("b1")) {
			viewHolder.title.setText(context
					.getString(R.string.goto_root_folder));
			viewHolder.icon.setImageBitmap(rootIcon);
		} else if (names.get(position).toString().equals("b2")) {
			viewHolder.title.setText(context
					.getString(R.string.goto_parent_folder));
			viewHolder.icon.setImageBitmap(parentIcon);
		} else {
			viewHolder.title.setText(file.getName());
			if (file.isDirectory()) {
				viewHolder.icon.setImageBitmap(folderIcon);
			} else {
				viewHolder.icon.setImageBitmap(fileIcon);
			}
		}

		return convertView;
	}
}
