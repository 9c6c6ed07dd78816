// Stand-in for Google Maps' Polyline (Play services maps): a line kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> polylines;

    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.options = options;
        this.polylines = polylines;
    }

    public void remove() {
        polylines.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{points=" + options.points.size() + "}";
    }
}
