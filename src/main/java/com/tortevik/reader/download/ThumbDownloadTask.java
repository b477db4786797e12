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

import com.tortevik.download.DownloadException;
import com.tortevik.download.DownloadParams;
import com.tortevik.download.DownloadThread;
import com.tortevik.reader.data.PageBitmap;

/**
 * 小说缩略图下载线程。
 *
 */
public final class ThumbDownloadTask extends DownloadThread {
    private String thumbKey;
    private PageBitmap thumbStyle;

    public ThumbDownloadTask(DownloadParams params, String thumbKey, PageBitmap thumbStyle) {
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
        // A positive thumbStyle.x selects the masked path, and x is used as both corner radii.
        // index and line give the output width and height.
        if (thumbStyle.x > 0) {
            thumbA = Bitmap.createBitmap(thumbStyle.index, thumbStyle.line, Bitmap.Config.ARGB_8888);

            // 进行圆角
            Canvas canvasA = new Canvas(thumbA);
            Paint paintA = new Paint();
            Rect rect = new Rect(0, 0, thumbA.getWidth(), thumbA.getHeight());

            RectF rectF = new RectF(rect);
            // The round rect is drawn first as a mask. SRC_IN then keeps source pixels only where
            // the mask is opaque, so this order matters.
            canvasA.drawRoundRect(rectF, thumbStyle.x, thumbStyle.x, paintA);

            paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // 缩放后绘图
            float a = (float) thumbA.getWidth() / (float) rawThumb.getWidth();
            float b = (float) thumbA.getHeight() / (float) rawThumb.getHeight();
            Matrix matA = new Matrix();
            matA.postScale(a, b);
            canvasA.drawBitmap(rawThumb, matA, paintA);
        } else {
            thumbA = Bitmap.createScaledBitmap(rawThumb, thumbStyle.index, thumbStyle.line, true);
        }
        Bitmap thumbB = thumbA;
        // 加阴影
        if (thumbStyle.getBitmap() != null) {
            // The canvas grows by 2*y in each dimension, and the thumbnail is drawn at offset y.
            // Example: 100x150 with y=4 gives 108x158.
            thumbB = Bitmap.createBitmap((int) (thumbA.getWidth() + 2 * thumbStyle.y),
                    (int) (thumbA.getHeight() + 2 * thumbStyle.y), Bitmap.Config.ARGB_8888);
            Canvas canvasB = new Canvas(thumbB);
            Paint paintB = new Paint();
            canvasB.drawBitmap(thumbA, thumbStyle.y, thumbStyle.y, paintB);
            // The shared overlay bitmap is read only while locked. The finally releases the lock
            // even if drawing throws.
            thumbStyle.lock();
            try {
                float c = (float) thumbB.getWidth() / (float) thumbStyle.getBitmap().getWidth();
                float d = (float) thumbB.getHeight() / (float) thumbStyle.getBitmap().getHeight();
                Matrix matB = new Matrix();
                matB.postScale(c, d);
                // The overlay is stretched over the whole enlarged canvas, on top of the
                // thumbnail.
                canvasB.drawBitmap(thumbStyle.getBitmap(), matB, paintB);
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
