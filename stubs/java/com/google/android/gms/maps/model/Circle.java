// Stand-in for Google Maps' Circle (Play services maps): a circle kept on its map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "Circle{center=" + options.center + ", radius=" + options.radius + "}";
    }
}
