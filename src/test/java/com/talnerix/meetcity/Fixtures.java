package com.talnerix.meetcity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Photo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: a clean world, users in the database stand-in, the device's position,
 * and waiting for the main looper and the background threads the app starts.
 */
final class Fixtures {

    /** Prague, where the web stand-in's places are. */
    static final double LAT = 50.0870, LNG = 14.4208;

    private Fixtures() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Empty database, nobody signed in, no preferences, clicks accepted. */
    static void reset() {
        // ButterKnife drops clicks until the post of the last click runs: a test ending just after a click leaves it so.
        try {
            // The flag is static, so a value left false by the last test carries over to this one.
            // A renamed or removed field fails every test here rather than letting clicks be
            // dropped without notice.
            Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            debounce.setAccessible(true);
            debounce.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A task of the previous test may still wait for an image: each test gets its own background
        // thread for AsyncTasks.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        FirebaseDatabase.clearForTests();
        FirebaseAuth.getInstance().signOut();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().clear().commit();
    }

    /** Signs in as the Firebase stand-in does for a Facebook account; returns the uid. */
    static String signIn(String facebookId) {
        FirebaseAuth.getInstance().signInWithCredential(
                FacebookAuthProvider.getCredential("EAAB-stand-in:" + facebookId));
        // Sign-in completes through the main looper, so the uid is only there after this idle.
        idle();
        return Utils.getFirebaseUserId();
    }

    /** A user with one photo, near (lat, lng), age years old, saved under users/uid. */
    static Person person(String uid, String name, int gender, int age, double lat, double lng) {
        Person person = new Person(uid, name);
        person.setGender(gender);
        // Going back age plus half a year keeps the computed age away from a birthday boundary.
        // For example, 27 gives 27.5 × 365.25 × 86400 ≈ 867,834,000 s before now.
        person.setBirthday(System.currentTimeMillis() / 1000 - (long) ((age + 0.5) * 365.25 * 24 * 3600));
        person.setLat((float) lat);
        person.setLng((float) lng);
        person.setUpdatedLatLng(System.currentTimeMillis() / 1000);
        ArrayList<Photo> photos = new ArrayList<>();
        // There are always six photo entries, and only the first one names a file of its own.
        photos.add(new Photo(uid + "_1.jpg"));
        for (int i = 1; i < 6; i++) {
            photos.add(new Photo("empty.jpg"));
        }
        person.setPhotos(photos);
        Utils.savePerson(person);
        // The save is applied by the idle, so callers can read the record straight after.
        idle();
        return person;
    }

    /** The device's position, as the location providers report it. */
    static void location(double lat, double lng) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both providers report the same fix, so the app gets this position whichever one it
        // listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** What a single read of the path or query gives. */
    static DataSnapshot read(String path) {
        return read(Utils.getDB().child(path));
    }

    static DataSnapshot read(Query query) {
        // A one-slot array, because the anonymous listener can only capture effectively final
        // locals.
        DataSnapshot[] result = new DataSnapshot[1];
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener runs on the main looper during this idle. If it was cancelled or never
        // called back, the result is null.
        idle();
        return result[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background threads time (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock because background threads run in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // The condition is checked before the deadline, so one met on the last pass still
            // counts.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
