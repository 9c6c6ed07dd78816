/*
 * Wraps blocking network calls and one-shot Firebase Realtime Database deletions as RxJava
 * Observables. The connectivity check and the Places search are built with fromCallable, so their
 * work runs on whatever scheduler the caller subscribes on, and each emits one value. The five
 * delete methods share one pattern: query a table for records whose named child field equals a
 * given value, remove each match by its key, then detach the listener after the first snapshot.
 * Those Observables report only database cancellation, through onError; they emit no item and no
 * completion.
 */
package com.talnerix.meetcity.utils;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.GeoApiContext;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.Utils;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.Message;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.model.Visit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.talnerix.meetcity.Constants.TAG;

public class RxUtils {

    /**
     * Emits a pair: whether the check answered 204, and the elapsed milliseconds, which are
     * measured even when the request fails.
     */
    public static Observable<Pair<Boolean, Integer>> getObservableIsInternetAvailable() {
        return Observable.fromCallable(new Callable<Pair<Boolean, Integer>>() {
            @Override
            public Pair<Boolean, Integer> call() {
                boolean networkAvailable = false;
                long pingTime = 0;
                long startTime = System.currentTimeMillis();
                // Subscribe on a background scheduler. On the main thread, Android throws
                // NetworkOnMainThreadException, which the catch below swallows, so the result
                // reads as offline.
                try {
                    //Request Google's connectivity check endpoint, which answers 204 when online
                    URL url = new URL("http://clients3.google.com/generate_204");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Each timeout is 5 s, so an unreachable network can hold the call for about
                    // 10 s before it reports false.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestMethod("HEAD");
                    // getInputStream throws for error responses such as 404 or 500, so those land
                    // in the catch as well and leave networkAvailable false.
                    InputStream inputStream = urlConnection.getInputStream();
                    int responseCode = urlConnection.getResponseCode();
                    inputStream.close();
                    urlConnection.disconnect();
                    // Only an exact 204 counts as online; any other success code, such as 200,
                    // reads as offline.
                    networkAvailable = responseCode == 204;
                } catch (Exception e) {
                    //Do nothing
                }
                // Example: a refused connection after 120 ms yields (false, 120).
                pingTime = (int) (System.currentTimeMillis() - startTime);
                Log.d(TAG, "getObservableIsInternetAvailable: " + pingTime);
                return new Pair<>(networkAvailable, (int) pingTime);
            }
        });
    }

    /**
     * Fetches the first page with an empty token, then follows page tokens until the token comes
     * back empty or the count reaches maxResults.
     */
    public static Observable<List<Place>> getObservableGPlacesSearch(final LatLng centerLatLng, final int maxResults) {
        return Observable.fromCallable(new Callable<List<Place>>() {
            @Override
            public List<Place> call() {
                // A new GeoApiContext is built for every subscription and shared by all page
                // requests of that run.
                final GeoApiContext context = new GeoApiContext.Builder().apiKey(Constants.GOOGLE_DIRECTION_API_KEY).build();
                List<Place> places = new ArrayList<>();
                Pair<List<Place>, String> pairGPlacesAndToken = Utils.fetchGPlaces(context, centerLatLng, "", maxResults);

                // Results from each page are appended in order, so the first page's places come
                // first.
                if (!pairGPlacesAndToken.first.isEmpty()) {
                    places.addAll(pairGPlacesAndToken.first);
                }
                String pageToken = pairGPlacesAndToken.second;

                // A maxResults of -1 means no limit
                if (!pageToken.isEmpty() && (maxResults == -1 || places.size() < maxResults)) {
                    // The limit is checked only after a whole page is added, so the result can
                    // exceed maxResults and is not trimmed. Example: maxResults 30 with 20-result
                    // pages gives 20, then 40, then a break, returning 40 places.
                    while (!pageToken.isEmpty()) {
                        pairGPlacesAndToken = Utils.fetchGPlaces(context, centerLatLng, pageToken, maxResults);
                        Log.d(TAG, "getObservableGPlacesSearch loop: " + pairGPlacesAndToken.first);
                        if (!pairGPlacesAndToken.first.isEmpty()) {
                            places.addAll(pairGPlacesAndToken.first);
                        }
                        pageToken = pairGPlacesAndToken.second;

                        if (maxResults != -1 && places.size() >= maxResults) {
                            break;
                        }
                    }
                }
                Log.d(TAG, "getObservableGPlacesSearch: " + places.size());
                return places;
            }
        });
    }

    /**
     * field names the child to match and recipientUserID is the value compared against it, so any
     * field of a ban record can be matched, not only a recipient id.
     */
    public static Observable<Void> deleteBan(String field, String recipientUserID) {
        final String childField = field;
        final String childValue = recipientUserID;
        final String table = Constants.FIREBASE_BANS_TABLE;

        // Observable.create runs subscribe on each subscription, so subscribing twice issues the
        // query and the deletions twice.
        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(final ObservableEmitter<Void> emitter) throws Exception {
                // orderByChild with equalTo selects every ban whose chosen child equals the value;
                // no match gives an empty snapshot and nothing is deleted.
                Query query = Utils.getDB().child(table).orderByChild(childField).equalTo(childValue);
                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (DataSnapshot banSnapshot : snapshot.getChildren()) {
                                Ban ban = banSnapshot.getValue(Ban.class);
                                Log.d(TAG, "deleteBan: " + banSnapshot.getRef().getKey());
                                Log.d(TAG, "deleteBan: " + ban.getSenderName() + " -> " + ban.getRecipientName());
                                // Each match is deleted by its own key with a separate removeValue
                                // write, whose result is not observed.
                                Utils.getDB().child(table).child(banSnapshot.getRef().getKey()).removeValue();
                            }
                        }
                        // Detaching after the first snapshot makes the query a one-time read, so
                        // bans written later for the same value are not deleted by this
                        // subscription.
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // This is the only signal the Observable ever sends: a cancellation, such
                        // as a permission denial, becomes a FirebaseException carrying the
                        // database message.
                        emitter.onError(new FirebaseException(databaseError.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Same query-and-delete pattern over the likes table; each match is deserialized as a Like
     * only to log its sender and recipient names.
     */
    public static Observable<Void> deleteLike(String field, String recipientUserID) {
        final String childField = field;
        final String childValue = recipientUserID;
        final String table = Constants.FIREBASE_LIKES_DB;

        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(final ObservableEmitter<Void> emitter) throws Exception {
                Query query = Utils.getDB().child(table).orderByChild(childField).equalTo(childValue);
                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (DataSnapshot likeSnapshot : snapshot.getChildren()) {
                                Like like = likeSnapshot.getValue(Like.class);
                                Log.d(TAG, "deleteLike: " + likeSnapshot.getRef().getKey());
                                Log.d(TAG, "deleteLike: " + like.getSenderName() + " -> " + like.getRecipientName());
                                Utils.getDB().child(table).child(likeSnapshot.getRef().getKey()).removeValue();
                            }
                        }
                        // Removed after the first snapshot for the same one-time behavior as the
                        // other delete methods.
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        emitter.onError(new FirebaseException(databaseError.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Same pattern over the visits table, matching the named field against the given value and
     * logging sender and recipient names before removal.
     */
    public static Observable<Void> deleteVisit(String field, String recipientUserID) {
        final String childField = field;
        final String childValue = recipientUserID;
        final String table = Constants.FIREBASE_VISITS_DB;

        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(final ObservableEmitter<Void> emitter) throws Exception {
                Query query = Utils.getDB().child(table).orderByChild(childField).equalTo(childValue);
                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (DataSnapshot visitSnapshot : snapshot.getChildren()) {
                                Visit visit = visitSnapshot.getValue(Visit.class);
                                Log.d(TAG, "deleteVisit: " + visitSnapshot.getRef().getKey());
                                Log.d(TAG, "deleteVisit: " + visit.getSenderName() + " -> " + visit.getRecipientName());
                                Utils.getDB().child(table).child(visitSnapshot.getRef().getKey()).removeValue();
                            }
                        }
                        // Detached after the first snapshot, like the other delete methods, so
                        // visits recorded later are left alone.
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        emitter.onError(new FirebaseException(databaseError.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Same pattern over the coins table; only the recipient id is logged per match, since the coin
     * record is read just for that.
     */
    public static Observable<Void> deleteCoin(String field, String recipientUserID) {
        final String childField = field;
        final String childValue = recipientUserID;
        final String table = Constants.FIREBASE_COINS_TABLE;

        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(final ObservableEmitter<Void> emitter) throws Exception {
                Query query = Utils.getDB().child(table).orderByChild(childField).equalTo(childValue);
                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (DataSnapshot coinSnapshot : snapshot.getChildren()) {
                                Coin coin = coinSnapshot.getValue(Coin.class);
                                Log.d(TAG, "deleteCoin: " + coinSnapshot.getRef().getKey());
                                Log.d(TAG, "deleteCoin: " + coin.getRecipientId());
                                Utils.getDB().child(table).child(coinSnapshot.getRef().getKey()).removeValue();
                            }
                        }
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        emitter.onError(new FirebaseException(databaseError.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Same pattern as deleteBan, applied to the messages table.
     */
    public static Observable<Void> deleteMessage(String field, String recipientUserID) {
        final String childField = field;
        final String childValue = recipientUserID;
        final String table = Constants.FIREBASE_MESSAGES_DB;

        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(final ObservableEmitter<Void> emitter) throws Exception {
                Query query = Utils.getDB().child(table).orderByChild(childField).equalTo(childValue);
                query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getChildrenCount() > 0) {
                            for (DataSnapshot messageSnapshot : snapshot.getChildren()) {
                                Message message = messageSnapshot.getValue(Message.class);
                                Log.d(TAG, "deleteMessage: " + messageSnapshot.getRef().getKey());
                                // Unlike the other tables, messages are logged by sender and
                                // recipient ids rather than names.
                                Log.d(TAG, "deleteMessage: " + message.getSenderID() + " -> " + message.getRecipientID());
                                Utils.getDB().child(table).child(messageSnapshot.getRef().getKey()).removeValue();
                            }
                        }
                        query.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // As in deleteBan, this onError is the subscriber's only signal; success
                        // ends silently.
                        emitter.onError(new FirebaseException(databaseError.getMessage()));
                    }
                });
            }
        });
    }
}
