// Stand-in for Google Maps' Marker (Play services maps): a marker kept in its map's list; the map finds a tapped
// marker through getScreenFrame (the stand-in's own hook: where the icon lies on screen).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

public final class Marker {
    private static final int DEFAULT_WIDTH_DP = 24;
    private static final int DEFAULT_HEIGHT_DP = 40;

    private final List<Marker> markers;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float zIndex;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.markers = markers;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        markers.remove(this);
    }

    /** Screen box of the icon whose anchor lies at the given screen point; markers with a higher zIndex get the tap. */
    public RectF getScreenFrame(Context context, Point anchor) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = icon == null ? null : icon.bitmap(context);
        float w = bitmap == null ? DEFAULT_WIDTH_DP * density : bitmap.getWidth();
        float h = bitmap == null ? DEFAULT_HEIGHT_DP * density : bitmap.getHeight();
        float left = anchor.x - anchorU * w;
        float top = anchor.y - anchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    public float getZIndex() {
        return zIndex;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", tag=" + tag + "}";
    }
}
