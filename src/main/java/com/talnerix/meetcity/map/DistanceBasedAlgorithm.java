package com.talnerix.meetcity.map;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Clusters items by their distance on screen: each cluster takes the first free item and every
 * free item within MAX_DISTANCE_DP of it at the current zoom. Items are kept in a set, so adding
 * the same item twice keeps one copy.
 */
public class DistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    private static final int MAX_DISTANCE_DP = 100;
    /**
     * The world is 256 dp wide at zoom 0; the projection maps it to 0..1.
     */
    private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

    private final Set<T> items = new LinkedHashSet<>();

    public DistanceBasedAlgorithm() {
    }

    /**
     * Every method locks this object, so items cannot change while clusters are built.
     */
    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    @Override
    public synchronized void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    @Override
    public synchronized void clearItems() {
        items.clear();
    }

    @Override
    public synchronized void removeItem(T item) {
        items.remove(item);
    }

    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
        // Threshold in projection units: 100 dp over a world 256 * 2^zoom dp wide. At zoom 10 that
        // is 100 / 1024 / 256, about 0.00038. Zoom is truncated, so 10.9 counts as 10.
        double maxDistance = MAX_DISTANCE_DP / Math.pow(2, (int) zoom) / 256;
        Set<Cluster<T>> clusters = new HashSet<>();
        // Works on a copy so the stored items stay untouched. Insertion order decides which item
        // seeds each cluster.
        List<T> free = new ArrayList<>(items);
        while (!free.isEmpty()) {
            T first = free.remove(0);
            Point center = PROJECTION.toPoint(first.getPosition());
            // The cluster sits at the seed's position, not the average of its members.
            StaticCluster<T> cluster = new StaticCluster<>(first.getPosition());
            cluster.add(first);
            for (Iterator<T> it = free.iterator(); it.hasNext(); ) {
                T item = it.next();
                Point point = PROJECTION.toPoint(item.getPosition());
                // Distance is measured from the seed only, so two members can lie up to twice the
                // threshold apart.
                if (Math.hypot(point.x - center.x, point.y - center.y) <= maxDistance) {
                    cluster.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public synchronized Collection<T> getItems() {
        return new ArrayList<>(items);
    }
}
