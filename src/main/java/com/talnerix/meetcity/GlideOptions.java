package com.talnerix.meetcity;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options of the generated Glide API (GlideRequests keeps its defaults as these).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
