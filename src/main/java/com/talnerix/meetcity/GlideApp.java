package com.talnerix.meetcity;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the generated Glide API: the request managers are GlideRequests, built by
 * com.bumptech.glide.GeneratedAppGlideModuleImpl.
 */
public final class GlideApp {
    /**
     * Only static access; no instances are made.
     */
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // This cast holds because the factory in GeneratedAppGlideModuleImpl builds every
        // RequestManager as a GlideRequests.
        return (GlideRequests) Glide.with(context);
    }
}
