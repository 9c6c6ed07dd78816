package com.talnerix.meetcity;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.talnerix.meetcity.model.Invite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        assertEquals(0, Utils.calcCoins(4, 4.9));
        assertEquals(5, Utils.calcCoins(5, 0));
        assertEquals(5, Utils.calcCoins(0, 5.0));
        assertEquals(15, Utils.calcCoins(12, 7.5));
    }

    @Test
    public void distanceIsInMilesAndInMetres() {
        float lat = (float) Fixtures.LAT, lng = (float) Fixtures.LNG;
        int metres = Utils.calcDistanceInMeters(lat, lng, lat + 0.1f, lng);
        assertEquals(11120, metres, 30);
        assertEquals(metres / 1609.344, Utils.calcDistance(lat, lng, lat + 0.1f, lng), 0.01);
        assertEquals(0, Utils.calcDistanceInMeters(lat, lng, lat, lng));
    }

    @Test
    public void ageCountsWholeYearsFromBirthday() {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(30, Utils.personAgeFromTimestamp(birthday.getTimeInMillis() / 1000));
        birthday.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(29, Utils.personAgeFromTimestamp(birthday.getTimeInMillis() / 1000));
        assertEquals(0, Utils.personAgeFromTimestamp(0));
        assertEquals(0, Utils.personAgeFromTimestamp(-1));
    }

    @Test
    public void saveInviteWritesIndexKeysOfItsState() {
        Invite invite = new Invite("i1", "s1", "r1", Utils.getTrueTimeInSeconds() + 3600);
        Utils.saveInvite(Fixtures.context(), invite);
        Map<?, ?> stored = (Map<?, ?>) read("invites/i1").getValue();
        assertEquals("r1_10", stored.get("recipientIndex"));
        assertEquals("s1_10", stored.get("senderIndex"));

        invite.setState(Invite.STATE_DATING_BEGIN);
        Utils.saveInvite(Fixtures.context(), invite);
        DataSnapshot found = read(Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientIndex").equalTo("r1_30"));
        assertEquals(1, found.getChildrenCount());
        assertEquals("s1_30", ((Map<?, ?>) found.getChildren().iterator().next().getValue()).get("senderIndex"));
    }

    @Test
    public void absentPreferencesGiveTheDefaultsCallersRelyOn() {
        Context context = Fixtures.context();
        assertEquals("", Utils.getStringPreference(context, Constants.EXTRA_INVITE_ID));
        assertEquals(0L, Utils.getLongPreference(context, Constants.APP_CLOSED_TIMESTAMP));
        assertEquals(0f, Utils.getFloatPreference(context, Constants.EXTRA_SEND_INVITE_LAST_LAT), 0f);
        assertFalse(Utils.getBooleanPreference(context, Constants.IS_SHOW_ASSISTANT));
    }
}
