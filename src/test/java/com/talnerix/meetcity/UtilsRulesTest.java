/*
 * Robolectric checks of rules in Utils and nearby helpers that the screen flows depend on, each
 * starting from Fixtures.reset. Some call plain helpers and compare numbers: invite price,
 * distance in metres and miles, and age from a birthday in seconds. Others write through Utils and
 * read the database back with Fixtures.read, as for invite index keys and visits. Two more drive
 * place-suggestion adapters and wait for their asynchronous results.
 */
package com.talnerix.meetcity;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.talnerix.meetcity.foursquare.FoursquareAPI;
import com.talnerix.meetcity.foursquare.FoursquareAutocompleteAdapter;
import com.talnerix.meetcity.foursquare.FoursquareResponse;
import com.talnerix.meetcity.map.GplacesAutocompleteAdapter;
import com.talnerix.meetcity.model.Ban;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Place;
import com.talnerix.meetcity.model.Visit;
import com.talnerix.meetcity.utils.RxUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The rules of Utils the jobs rest on: invite price, distances, age, invite index keys, preference defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    @Test
    public void invitePriceGrowsWithAgeGapAndDistance() {
        // Only these points are fixed: (4, 4.9) costs 0, a 5 in either argument alone costs 5, and
        // (12, 7.5) costs 15.
        assertEquals(0, Utils.calcCoins(4, 4.9));
        assertEquals(5, Utils.calcCoins(5, 0));
        assertEquals(5, Utils.calcCoins(0, 5.0));
        assertEquals(15, Utils.calcCoins(12, 7.5));
    }

    @Test
    public void distanceIsInMilesAndInMetres() {
        float lat = (float) Fixtures.LAT, lng = (float) Fixtures.LNG;
        // A 0.1-degree step north is about 11.12 km, since one degree of latitude is about 111.2
        // km; the float coordinates account for the 30 m tolerance.
        int metres = Utils.calcDistanceInMeters(lat, lng, lat + 0.1f, lng);
        assertEquals(11120, metres, 30);
        // calcDistance gives the same distance in miles of 1609.344 metres each.
        assertEquals(metres / 1609.344, Utils.calcDistance(lat, lng, lat + 0.1f, lng), 0.01);
        assertEquals(0, Utils.calcDistanceInMeters(lat, lng, lat, lng));
    }

    @Test
    public void ageCountsWholeYearsFromBirthday() {
        Calendar birthday = Calendar.getInstance();
        // One day past the 30th birthday counts as 30, and moving to one day before it gives 29,
        // so age counts only completed years.
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(30, Utils.personAgeFromTimestamp(birthday.getTimeInMillis() / 1000));
        birthday.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(29, Utils.personAgeFromTimestamp(birthday.getTimeInMillis() / 1000));
        // Zero and negative timestamps both give age 0.
        assertEquals(0, Utils.personAgeFromTimestamp(0));
        assertEquals(0, Utils.personAgeFromTimestamp(-1));
    }

    @Test
    public void saveInviteWritesIndexKeysOfItsState() {
        // The invite expires an hour after the current true time; a new invite gets index keys
        // r1_10 and s1_10, which become r1_30 and s1_30 after STATE_DATING_BEGIN.
        Invite invite = new Invite("i1", "s1", "r1", Utils.getTrueTimeInSeconds() + 3600);
        Utils.saveInvite(Fixtures.context(), invite);
        Map<?, ?> stored = (Map<?, ?>) read("invites/i1").getValue();
        assertEquals("r1_10", stored.get("recipientIndex"));
        assertEquals("s1_10", stored.get("senderIndex"));

        invite.setState(Invite.STATE_DATING_BEGIN);
        Utils.saveInvite(Fixtures.context(), invite);
        // An exact-match query on recipientIndex for r1_30 finds the invite, so each save rewrites
        // both keys to the current state.
        DataSnapshot found = read(Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").equalTo("r1_30"));
        assertEquals(1, found.getChildrenCount());
        assertEquals("s1_30", ((Map<?, ?>) found.getChildren().iterator().next().getValue()).get("senderIndex"));
    }

    @Test
    public void absentPreferencesGiveTheDefaultsCallersRelyOn() {
        Context context = Fixtures.context();
        // Nothing is stored after reset, so each getter returns its fallback: an empty string, 0,
        // 0f and false.
        assertEquals("", Utils.getStringPreference(context, Constants.EXTRA_INVITE_ID));
        assertEquals(0L, Utils.getLongPreference(context, Constants.APP_CLOSED_TIMESTAMP));
        assertEquals(0f, Utils.getFloatPreference(context, Constants.EXTRA_SEND_INVITE_LAST_LAT), 0f);
        assertFalse(Utils.getBooleanPreference(context, Constants.IS_SHOW_ASSISTANT));
    }

    @Test
    public void foursquareErrorReplyGivesNoResultAndEmptiesTheShownSuggestions() throws Exception {
        // A reply with meta code 429 still parses, but isResult reports no result.
        assertFalse(new Gson().fromJson("{\"meta\":{\"code\":429}}", FoursquareResponse.class).isResult());

        // The web stand-in answers a search sent to it with an HTTP error.
        Field client = FoursquareAPI.class.getDeclaredField("retrofit");
        // The private static retrofit field is replaced with a client whose base URL is localhost;
        // finally sets it back to null so the next user of FoursquareAPI does not inherit it.
        client.setAccessible(true);
        client.set(null, new Retrofit.Builder().baseUrl("https://localhost/v2/")
                .addConverterFactory(GsonConverterFactory.create()).build());
        try {
            FoursquareAutocompleteAdapter adapter = new FoursquareAutocompleteAdapter(Fixtures.context(),
                    R.layout.foursqure_item, null, null, Fixtures.LAT + "," + Fixtures.LNG);
            ListView dropdown = new ListView(Fixtures.context());
            dropdown.setAdapter(adapter);
            adapter.getPlaces().add(new Place("Cafe Louvre", 4.5f, "Narodni 22", Place.SOURCE_FOURSQUARE));
            adapter.notifyDataSetChanged();
            // The ListView is laid out by hand so that it creates its row views; its child count
            // then shows how many suggestions are on screen.
            layout(dropdown);
            assertEquals(1, dropdown.getChildCount());

            // After the failed search the adapter empties its places, and the next layout shows no
            // rows.
            adapter.getItems("cafe");
            Fixtures.await(() -> adapter.getPlaces().isEmpty());
            layout(dropdown);
            assertEquals(0, dropdown.getChildCount());
        } finally {
            client.set(null, null);
        }
    }

    @Test
    public void placeFilterShowsMatchesAndLeavesTheCallersList() throws Exception {
        List<Place> places = new ArrayList<>(Arrays.asList(
                new Place("Cafe Louvre", 4.5f, "Narodni 22", Place.SOURCE_GPLACES),
                new Place("Lokal", 4.2f, "Dlouha 33", Place.SOURCE_GPLACES)));
        // The filter runs asynchronously, so the test waits for the count to reach 1; the caller's
        // list still holds both places, so filtering does not remove items from it.
        GplacesAutocompleteAdapter adapter = new GplacesAutocompleteAdapter(Fixtures.context(), R.layout.foursqure_item, places, null);
        adapter.getFilter().filter("cafe");
        Fixtures.await(() -> adapter.getCount() == 1);
        assertEquals("Cafe Louvre", adapter.getItem(0).getName());
        assertEquals(2, places.size());
    }

    @Test
    public void bansAndDemoPeopleWithTheSameIdAreOneInASet() {
        // Two equal bans and two equal demo Person objects reduce to 2 set entries, so each type's
        // equals and hashCode must agree for these equal pairs.
        HashSet<Object> set = new HashSet<>(Arrays.asList(new Ban("b1", "s1", "r1"), new Ban("b1", "s1", "r1"),
                new Person("demo1", "Eva", Person.GENDER_GIRL, 0, 0, new LatLng(Fixtures.LAT, Fixtures.LNG)),
                new Person("demo1", "Eva", Person.GENDER_GIRL, 0, 0, new LatLng(Fixtures.LAT, Fixtures.LNG))));
        assertEquals(2, set.size());
    }

    @Test
    public void deleteMessageLeavesVisits() {
        Utils.saveVisit(new Visit("v1", "bob", "anna"));
        // Deleting messages by senderID bob must leave alone a visit that also names bob; the
        // record at visits/v1 must still exist.
        RxUtils.deleteMessage("senderID", "bob").subscribe();
        Fixtures.idle();
        assertNotNull(read("visits/v1").getValue());
    }

    /**
     * A fixed exact size of 1080 by 1920; the ListView needs a non-zero size to create its rows.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
