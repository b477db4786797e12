/*
 * Holds the title and icon views of one folder row, kept as the row view's tag.
 */
package com.tortevik.android.comm;

import android.widget.ImageView;
import android.widget.TextView;

final class FolderViewHolder
{
  TextView title;
  ImageView icon;

  private FolderAdapter adapter; 
  
  FolderViewHolder(FolderAdapter adapter) {
    this.adapter = adapter;
  }
}
