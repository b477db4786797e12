package com.tortevik.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * One image per theme; the list is read once in the constructor and not reloaded.
 */
public final class ThemeAdapter extends BaseAdapter {

  private List themes;
  private Context context;

  public ThemeAdapter(Context context) {
    ThemeDao themeDao = ThemeDao.getInstance();
    themes = themeDao.findAllThemes();
    this.context = context;
  }

  @Override
  public final int getCount() {
    return themes.size();
  }

  @Override
  public final Object getItem(int position) {
    return themes.get(position);
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Views are built only when none is offered for reuse; each is given this position's image.
    if (convertView == null) {
      ImageView imageView = new ImageView(context);
      convertView = imageView;
      imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }
    // Every element of themes must be a ReaderTheme, or this cast fails.
    ReaderTheme theme = (ReaderTheme) themes.get(position);
    ((ImageView) convertView).setImageBitmap(theme.toBitmap(context.getResources()));
    return convertView;
  }

}
