/*
 * Describes a reading theme: a background image source plus text and background colours with
 * fallbacks. The source is either a drawable resource id written as a decimal string or an image
 * file path, chosen by isResource. toDrawable gives the full background, while toBitmap builds a
 * 50dp square preview with rounded corners and an overlay, filling it with the background colour
 * when no image can be decoded.
 */
package com.tortevik.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tortevik.android.comm.BitmapUtils;
import com.tortevik.reader.booklib.R;

import java.io.File;

public final class ReaderTheme {

	private Integer id;
	private boolean isResource;
	/**
	 * Decimal drawable id when isResource is true, otherwise a file path; null or blank means no
	 * image.
	 */
	private String source;
	private Integer backgroundColor, foregroundColor;

	public ReaderTheme(Integer id, boolean isResource, String source,
			Integer backgroundColor, Integer foregroundColor) {
		this.id = id;
		this.isResource = isResource;
		this.source = source;
		this.backgroundColor = backgroundColor;
		this.foregroundColor = foregroundColor;
	}

	public final Drawable toDrawable(Resources resources) {
		// A blank source yields no drawable, so the caller keeps its own background.
		if (source == null || "".equals(source.trim()))
			return null;
		if (isResource) {
			// A source that is not a decimal number makes Integer.valueOf throw
			// NumberFormatException.
			return resources.getDrawable(Integer.valueOf(source));
		} else {
			return new BitmapDrawable(resources, source);
		}
	}
	
	public final Integer getId() {
		return id;
	}
	
	public final Bitmap toBitmap(Resources resources) {
		Bitmap originalImage = null;
		if (source != null && !"".equals(source.trim())) {
			if (isResource) {
				originalImage = BitmapFactory.decodeResource(resources, Integer.valueOf(source));
			} else {
				File file = new File(source);
				if (file.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Read only the image bounds first to compute the sample size
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(source, options);
					// Example: with 50dp at 100 px, a 1000 by 600 px image gives ratios 10 and 6.
					int widthRatio = (int) Math.ceil(options.outWidth / BitmapUtils.dipToPx(resources, 50.0F));
					int heightRatio = (int) Math.ceil(options.outHeight / BitmapUtils.dipToPx(resources, 50.0F));

					// The larger ratio becomes the sample size, so 10 in the example and a 100 by
					// 60 px decode; images already within 50dp are decoded at full size.
					if (heightRatio > 1 || widthRatio > 1) {
						if (heightRatio > widthRatio) {
							options.inSampleSize = heightRatio;
						} else {
							options.inSampleSize = widthRatio;
						}
					}
					options.inJustDecodeBounds = false;
					originalImage = BitmapFactory.decodeFile(source, options);
				}
			}
		}
		// Scaled to exactly 50dp square whatever the aspect, so a 100 by 60 image is stretched
		// vertically.
		if (originalImage != null)
			originalImage = Bitmap.createScaledBitmap(originalImage, BitmapUtils.dipToPx(resources, 50.0F),
					BitmapUtils.dipToPx(resources, 50.0F), true);
		else {
			// A blank source, a missing file or a failed decode all give a plain square in the
			// background colour.
			originalImage = Bitmap.createBitmap(BitmapUtils.dipToPx(resources, 50.0F), BitmapUtils.dipToPx(resources, 50.0F), Bitmap.Config.ARGB_8888);
			Canvas bimgCanvas = new Canvas(originalImage);
			bimgCanvas.drawColor(getBackgroundColor());
		}
		Bitmap cover = BitmapUtils.roundCorners(originalImage, BitmapUtils.dipToPx(resources, 4.0F));
		
		// The overlay drawable is laid over the rounded preview with a zero offset.
		return BitmapUtils.overlay(cover, BitmapFactory.decodeResource(resources, R.drawable.wall_nfoverlay), BitmapUtils.dipToPx(resources, 0.0F));
	}

	public final Integer getBackgroundColor() {
		// Dark grey when none was given.
		return backgroundColor == null ? Color.DKGRAY : backgroundColor;
	}

	public final Integer getForegroundColor() {
		// Black when none was given.
		return foregroundColor == null ? Color.BLACK : foregroundColor;
	}

}
