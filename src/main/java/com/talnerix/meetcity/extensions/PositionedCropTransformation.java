/*
 * Glide bitmap transformation that scales a source to cover the requested size and shifts it so
 * the anchor point decides what is cut off, then draws it into a pooled bitmap. The anchor values
 * also feed the disk cache key, equals and hashCode, so two instances with the same anchor share
 * cached results.
 */
package com.talnerix.meetcity.extensions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

/**
 * Scales the image to fill the target like centerCrop, but keeps the part given by the anchor:
 * xPercentage 0 = left, 0.5 = centre, 1 = right; yPercentage 0 = top, 1 = bottom.
 */
public class PositionedCropTransformation extends BitmapTransformation {

    /**
     * Prefix of the cache key and hash input; changing it makes earlier disk cache entries stop
     * matching.
     */
    private static final String ID = "com.talnerix.meetcity.extensions.PositionedCropTransformation";

    private final float xPercentage;
    private final float yPercentage;

    public PositionedCropTransformation(float xPercentage, float yPercentage) {
        this.xPercentage = xPercentage;
        this.yPercentage = yPercentage;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // At the same size no scaling or cropping is needed, and returning the input tells Glide
        // no new bitmap was made.
        if (width == outWidth && height == outHeight) {
            return toTransform;
        }
        // The larger ratio makes the image cover both sides: 200x100 into 100x100 gives max(0.5,
        // 1) = 1.
        float scale = Math.max((float) outWidth / width, (float) outHeight / height);
        // The overflow is multiplied by the anchor: width 200 at scale 1 into 100 with xPercentage
        // 0.5 gives dx = -50, trimming 50 px from each side; 0 keeps the left edge and 1 keeps the
        // right edge.
        float dx = (outWidth - width * scale) * xPercentage;
        float dy = (outHeight - height * scale) * yPercentage;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Adding 0.5 and then casting truncates toward zero, so a dx of 10.6 becomes 11 but a dx
        // of -50 becomes -49.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        // Some bitmaps report a null config, so ARGB_8888 is used in that case.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        // Copies whether the source has alpha onto the pooled bitmap, which may be a reused one.
        TransformationUtils.setAlpha(toTransform, result);
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Both anchors go into the key, so each anchor gets its own disk cache entry.
        messageDigest.update((ID + xPercentage + "," + yPercentage).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PositionedCropTransformation)) {
            return false;
        }
        PositionedCropTransformation other = (PositionedCropTransformation) o;
        // Must agree with hashCode and the disk key, because Glide compares transformations this
        // way when building memory cache keys.
        return other.xPercentage == xPercentage && other.yPercentage == yPercentage;
    }

    @Override
    public int hashCode() {
        return (ID + xPercentage + "," + yPercentage).hashCode();
    }
}
