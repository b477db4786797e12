package com.tortevik.android.comm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * The cover decoration of the book wall: rounded corners and an overlay frame around the picture.
 */
public final class BitmapUtils {
	public static int dipToPx(Resources resources, float dip) {
		return (int) (dip * resources.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Returns a copy of bitmap with its corners rounded by radius.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, float radius) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		canvas.drawRoundRect(new RectF(0, 0, result.getWidth(), result.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * Draws bitmap with a margin of border on each side and stretches frame over the whole.
	 */
	public static Bitmap overlay(Bitmap bitmap, Bitmap frame, float border) {
		Bitmap result = Bitmap.createBitmap((int) (bitmap.getWidth() + 2 * border),
				(int) (bitmap.getHeight() + 2 * border), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, border, border, paint);
		Matrix matrix = new Matrix();
		matrix.postScale((float) result.getWidth() / frame.getWidth(), (float) result.getHeight() / frame.getHeight());
		canvas.drawBitmap(frame, matrix, paint);
		return result;
	}
}
