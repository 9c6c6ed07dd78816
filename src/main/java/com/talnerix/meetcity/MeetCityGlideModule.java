package com.talnerix.meetcity;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; GlideApp, GlideRequests, GlideRequest and GlideOptions are its API.
 */
@GlideModule
public final class MeetCityGlideModule extends AppGlideModule {
}
