// Stand-in for Play services' FusedLocationProviderClient (location): answers from Android's LocationManager in tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The task is already complete, holding the newest last-known fix of any provider; Play
     * services completes it later from the fused provider.
     */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        source.trySetResult(FusedLocationProviderApi.lastLocation(context));
        return source.getTask();
    }

    public Task<LocationAvailability> getLocationAvailability() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean available = false;
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && manager.isProviderEnabled(provider)) available = true;
        }
        TaskCompletionSource<LocationAvailability> source = new TaskCompletionSource<>();
        source.trySetResult(new LocationAvailability(available));
        return source.getTask();
    }
}
