/*
 * Bitmap cache that evicts least recently used entries and is sized in kilobytes rather than entry
 * count.
 */
package com.talnerix.meetcity;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class PhotoCache extends LruCache<String, Bitmap> {

    public PhotoCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // A 409,600-byte bitmap counts as 400, so maxSize is a kilobyte budget.
        return value.getByteCount() / 1024;
    }
}
