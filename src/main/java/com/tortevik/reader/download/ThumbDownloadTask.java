package com.tortevik.reader.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.tortevik.android.comm.BitmapUtils;
import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.reader.data.ThumbSpec;

/**
 * 小说缩略图下载线程。
 *
 */
public final class ThumbDownloadTask extends DownloadThread {
    private String thumbKey;
    private ThumbSpec thumbStyle;

    public ThumbDownloadTask(DownloadParams params, String thumbKey, ThumbSpec thumbStyle) {
        super(params);
        this.thumbKey = thumbKey;
        this.thumbStyle = thumbStyle;
    }

    /**
     * 对从网上下载下来的缩略图进行二次加工，将其变成适合浏览器展示的样式，包括缩放、圆角、阴影、蒙板等各种功能。
     *
     * @param rawThumb 下载下来的缩略图
     * @return 加工后的缩略图bitmap对象
     */
    private Bitmap decorateBitmap(Bitmap rawThumb) {
        Bitmap thumbA;
        // A positive thumbStyle.cornerRadius selects the masked path, and is used as both corner
        // radii. width and height give the output size.
        if (thumbStyle.cornerRadius > 0) {
            thumbA = Bitmap.createBitmap(thumbStyle.width, thumbStyle.height, Bitmap.Config.ARGB_8888);

            // 进行圆角
            Canvas canvasA = new Canvas(thumbA);
            Paint paintA = new Paint();
            Rect rect = new Rect(0, 0, thumbA.getWidth(), thumbA.getHeight());

            RectF rectF = new RectF(rect);
            // The round rect is drawn first as a mask. SRC_IN then keeps source pixels only where
            // the mask is opaque, so this order matters.
            canvasA.drawRoundRect(rectF, thumbStyle.cornerRadius, thumbStyle.cornerRadius, paintA);

            paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // 缩放后绘图
            float scaleX = (float) thumbA.getWidth() / (float) rawThumb.getWidth();
            float scaleY = (float) thumbA.getHeight() / (float) rawThumb.getHeight();
            Matrix matA = new Matrix();
            matA.postScale(scaleX, scaleY);
            canvasA.drawBitmap(rawThumb, matA, paintA);
        } else {
            thumbA = Bitmap.createScaledBitmap(rawThumb, thumbStyle.width, thumbStyle.height, true);
        }
        Bitmap thumbB = thumbA;
        // 加阴影
        if (thumbStyle.getBitmap() != null) {
            // The canvas grows by 2*shadow in each dimension, and the thumbnail is drawn at offset
            // shadow. Example: 100x150 with shadow=4 gives 108x158.
            // The overlay is stretched over the whole enlarged canvas, on top of the thumbnail.
            // The shared overlay bitmap is read only while locked. The finally releases the lock
            // even if drawing throws.
            thumbStyle.lock();
            try {
                thumbB = BitmapUtils.overlay(thumbA, thumbStyle.getBitmap(), thumbStyle.shadow);
            } finally {
                thumbStyle.unlock();
            }
            // thumbA is freed only when a new bitmap replaced it. Otherwise it is the return
            // value.
            if (thumbA != null && !thumbA.isRecycled()) {
                thumbA.recycle();
            }
        }
        // The downloaded bitmap is recycled here, so callers must not use rawThumb afterwards,
        // unless scaling to its own size handed it back as the result.
        if (rawThumb != thumbB && !rawThumb.isRecycled()) {
            rawThumb.recycle();
        }
        return thumbB;
    }

    @Override
    public final void run() {
        super.run();
        try {
            Bitmap rawThumb = downloader.loadBitmap(thumbKey);
            Bitmap result = null;
            // A null download skips decoration and completes with a null result.
            if (rawThumb != null && !Thread.currentThread()
                    .isInterrupted()) {
                result = decorateBitmap(rawThumb);
            }
            if (Thread.currentThread()
                    .isInterrupted()) {
                if (result != null && !result.isRecycled()) {
                    result.recycle();
                }
            }
            notifyComplete(thumbKey, result);
        } catch (DownloadException ex) {
            notifyFailed(thumbKey, ex.getErrorCode());
        } catch (Exception e) {
            Log.e("DownloadBookThumb.run", e.getMessage(), e);
            notifyFailed(thumbKey, 105);
        }
    }
}
