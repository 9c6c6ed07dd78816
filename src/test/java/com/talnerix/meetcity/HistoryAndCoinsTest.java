/*
 * Runs the history screen, the coins ledger and the coins purchase screen under Robolectric
 * against the database that Fixtures empties before each test. setUp signs in and saves the
 * signed-in user's profile; like, visit and invite then write records received by that user
 * through Utils. Each test builds an activity, forces a 1080x1920 layout so its RecyclerViews
 * create rows, and reads the row texts back through rows. Purchase tests check the toasts, the
 * stored coins transactions and the coin total on the user record; the first buy in
 * coinsLedgerAndPurchase fails, and the one made after IabHelper.setNextPurchasePaidForTest
 * succeeds.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.talnerix.meetcity.adapters.CoinsAdapter;
import com.talnerix.meetcity.model.Coin;
import com.talnerix.meetcity.model.CoinsTransaction;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.Person;
import com.talnerix.meetcity.model.Visit;
import com.talnerix.meetcity.utils.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talnerix.meetcity.Fixtures.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 (history) and 22 (coins ledger and purchase). */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndCoinsTest {

    /**
     * Uid returned by the sign-in. Every record the helpers write names it as recipient, and
     * coinsTotal reads the user record stored under it.
     */
    private String me;
    /**
     * Profile saved under the signed-in uid; its name is copied into each received record as the
     * recipient name.
     */
    private Person anna;

    @Before
    public void setUp() {
        // Must run first, so no database rows, signed-in user or preferences from an earlier test
        // reach this one.
        Fixtures.reset();
        me = Fixtures.signIn("100000000000001");
        // Saving the profile under me is what gives coinsTotal a record to read later.
        anna = Fixtures.person(me, "Anna Berg", Person.GENDER_GIRL, 27, Fixtures.LAT, Fixtures.LNG);
    }

    /**
     * Writes a visit, a date invite, two likes and a second visit with a second between each, then
     * expects every list newest first: Carl's visit, Bob's like, Carl's like, Bob's date, Dan's
     * visit.
     */
    @Test
    public void historyListsDatesLikesAndVisitsNewestFirst() throws Exception {
        Person bob = Fixtures.person("bob", "Bob", Person.GENDER_GUY, 30, Fixtures.LAT, Fixtures.LNG);
        Person carl = Fixtures.person("carl", "Carl", Person.GENDER_GUY, 33, Fixtures.LAT, Fixtures.LNG);
        Person dan = Fixtures.person("dan", "Dan", Person.GENDER_GUY, 0, Fixtures.LAT, Fixtures.LNG);
        // A zero birthday makes the row show the name alone, "Dan" rather than "Dan, 0", as
        // danVisited expects.
        dan.setBirthday(0);
        Utils.savePerson(dan);
        visit(dan);
        // The one-second gaps give each record its own time, so the newest-first order is fixed
        // rather than a tie.
        Thread.sleep(1000);
        invite(bob, "Cafe Louvre");
        Thread.sleep(1000);
        like(carl);
        Thread.sleep(1000);
        like(bob);
        Thread.sleep(1000);
        visit(carl);
        // Robolectric's clock starts in 1970; the rows' "... ago" is read against now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        // visible() attaches the views to a window. The idle and layout that follow let the
        // database listeners fill the lists and the RecyclerViews bind their rows.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(Fixtures.context(), HistoryActivity.class)).setup().visible().get();
        Fixtures.idle();
        layout(history);

        String carlVisited = "Carl, 33 | visited your profile 0 minutes ago";
        String danVisited = "Dan | visited your profile 0 minutes ago";
        String bobLiked = "Bob, 30 | liked your profile 0 minutes ago";
        String carlLiked = "Carl, 33 | liked your profile 0 minutes ago";
        String bobDate = "Bob, 30 | Date at Cafe Louvre 0 minutes ago";
        assertEquals(View.GONE, history.findViewById(R.id.llLoader).getVisibility());
        assertEquals("All history", text(history, R.id.tvMainHeader));
        // The All badge is the sum of the other three: 1 date + 2 likes + 2 visitors = 5.
        assertEquals(Arrays.asList("5", "1", "2", "2"), Arrays.asList(text(history, R.id.tvBadgeAll), text(history,
                R.id.tvBadgeDates), text(history, R.id.tvBadgeLikes), text(history, R.id.tvBadgeVisitors)));
        assertEquals(Arrays.asList(carlVisited, bobLiked, carlLiked, bobDate, danVisited),
                history(history, R.id.rvAll));

        // Each switch shows only the chosen list, and the All badge then shows that list's count,
        // e.g. "Likes 2".
        open(history, R.id.rlLikes);
        assertEquals("Likes 2", text(history, R.id.tvMainHeader) + " " + text(history, R.id.tvBadgeAll));
        assertEquals(View.GONE, history.findViewById(R.id.rvAll).getVisibility());
        assertEquals(Arrays.asList(bobLiked, carlLiked), history(history, R.id.rvLikes));
        open(history, R.id.rlVisitors);
        assertEquals("Visitors 2", text(history, R.id.tvMainHeader) + " " + text(history, R.id.tvBadgeAll));
        assertEquals(Arrays.asList(carlVisited, danVisited), history(history, R.id.rvVisitors));
        open(history, R.id.rlDates);
        assertEquals("Dates 1", text(history, R.id.tvMainHeader) + " " + text(history, R.id.tvBadgeAll));
        assertEquals(Arrays.asList(bobDate), history(history, R.id.rvDates));

        // rlAll opens the header list; tapping its first entry brings back "All history", which
        // the next assertion checks.
        history.findViewById(R.id.rlAll).performClick();
        ((ViewGroup) history.findViewById(R.id.llOtherHeaders)).getChildAt(0).performClick();
        layout(history);
        assertEquals("All history 5", text(history, R.id.tvMainHeader) + " " + text(history, R.id.tvBadgeAll));
        ((RecyclerView) history.findViewById(R.id.rvAll)).getChildAt(3).findViewById(R.id.rlWrapper).performClick();
        // Row index 3 of the All list is bobDate, so the tap is expected to open Bob's profile
        // with "bob" as PEOPLE_ID.
        Intent person = shadowOf(history).getNextStartedActivity();
        assertEquals(PeopleDetailActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("bob", person.getStringExtra(Constants.PEOPLE_ID));
    }

    /**
     * With nothing received the loader still hides and the badges read "0". The All list has an
     * adapter with no rows, while the Likes list is expected to have no adapter at all.
     */
    @Test
    public void historyWithNothingReceivedShowsZeroCounts() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(Fixtures.context(), HistoryActivity.class)).setup().visible().get();
        Fixtures.idle();
        layout(history);

        assertEquals(View.GONE, history.findViewById(R.id.llLoader).getVisibility());
        assertEquals("0", text(history, R.id.tvBadgeAll));
        assertEquals("0", text(history, R.id.tvBadgeLikes));
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.rvAll)).getAdapter().getItemCount());
        assertNull(((RecyclerView) history.findViewById(R.id.rvLikes)).getAdapter());
    }

    @Test
    public void pushWhileHistoryIsInFrontShowsABanner() {
        // Built without visible(); the banner is still looked up through the activity's view tree.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(Fixtures.context(), HistoryActivity.class)).setup().get();
        Fixtures.idle();

        // As the messaging service hands on a push while the app is in front.
        Intent push = new Intent(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // The extras carry the fields of a push; the banner is expected to join title and body
        // with a newline.
        push.putExtra(Constants.EXTRA_NOTIFICATION_TITLE, "MeetCity");
        push.putExtra(Constants.EXTRA_NOTIFICATION_BODY, "Bob likes you");
        push.putExtra(Constants.EXTRA_NOTIFICATION_MSG_TYPE, "MeetCity.Messaging.like");
        push.putExtra(Constants.EXTRA_NOTIFICATION_SENDER_ID, "bob");
        // LocalBroadcastManager hands the intent to receivers on the main looper, so the idle
        // below is needed before the banner exists.
        LocalBroadcastManager.getInstance(Fixtures.context()).sendBroadcast(push);
        Fixtures.idle();
        TextView banner = history.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("MeetCity\nBob likes you", banner.getText().toString());
    }

    @Test
    public void coinsLedgerAndPurchase() throws Exception {
        // Registration gives the 200-coin "Welcome bonus" row.
        Utils.setRegistrationCoins(me, Fixtures.context().getString(R.string.coins_registration));
        // Keeps the two ledger entries a second apart, so the newest-first order is fixed.
        Thread.sleep(1000);
        // An invite costing 10 coins taken from the registration total: 200 - 10 = 190, the
        // balance the newer row shows.
        Utils.setPersonCoins(me, Constants.REGISTRATION_COINS, 10,
                Fixtures.context().getString(R.string.coins_invite, "Bob, 30"));

        ActivityController<CoinsHistoryActivity> ledger = Robolectric.buildActivity(CoinsHistoryActivity.class,
                new Intent(Fixtures.context(), CoinsHistoryActivity.class)).setup().visible();
        Fixtures.idle();
        layout(ledger.get());
        // Each row is description | coins | balance, newest first.
        assertEquals(Arrays.asList("Invite to Bob, 30 | -10 | 190", "Welcome bonus | 200 | 200"),
                rows(ledger.get(), R.id.rcCoins, R.id.tvDescription, R.id.tvCoins, R.id.tvBalance));

        // The fab starts the purchase screen; the test builds that screen itself from the recorded
        // intent.
        ledger.get().findViewById(R.id.fab).performClick();
        Intent buy = shadowOf(ledger.get()).getNextStartedActivity();
        assertEquals(CoinsPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        // Pausing the ledger, as starting another activity would, lets the later resume show how
        // the ledger refreshes.
        ledger.pause();
        ActivityController<CoinsPurchaseActivity> purchase = Robolectric.buildActivity(CoinsPurchaseActivity.class, buy)
                .setup().visible();
        Fixtures.idle();
        layout(purchase.get());
        // Three products, each shown as coins | description | price.
        assertEquals(Arrays.asList("100 coins | 100 MeetCity coins | $0.99", "500 coins | 500 MeetCity coins | $3.99",
                "1000 coins | 1000 MeetCity coins | $6.99"),
                rows(purchase.get(), R.id.rvItems, R.id.tvCoins, R.id.tvDescription, R.id.tvPrice));

        // Row 1 is the 500-coin product. Without a paid purchase prepared, the buy fails: the
        // toast starts with "Error purchasing", one transaction is stored with state 4 and sku
        // "2", and the total stays at 190.
        buyRow(purchase.get(), 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        // The table holds exactly one transaction at this point, so its first child is the failed
        // one.
        CoinsTransaction failed = read(Utils.getDB().child(Constants.FIREBASE_COINS_TRANSACTIONS_TABLE))
                .getChildren().iterator().next().getValue(CoinsTransaction.class);
        assertEquals(4, failed.getState());
        assertEquals("2", failed.getSku());
        assertEquals(190, coinsTotal());

        // Separates the second transaction in time from the failed one, so the table lists them as
        // [4, 3].
        Thread.sleep(1000);
        IabHelper.setNextPurchasePaidForTest();
        buyRow(purchase.get(), 1);
        assertEquals("We added 500 coins to your account!", ShadowToast.getTextOfLatestToast());
        List<Integer> states = new ArrayList<>();
        // Only the state-3 transaction is expected to carry a payment id starting with "GPA.".
        for (DataSnapshot s : read(Utils.getDB().child(Constants.FIREBASE_COINS_TRANSACTIONS_TABLE)).getChildren()) {
            CoinsTransaction t = s.getValue(CoinsTransaction.class);
            states.add(t.getState());
            if (t.getState() == 3) assertTrue(t.getAndroidTransactionId().startsWith("GPA."));
        }
        assertEquals(Arrays.asList(4, 3), states);
        // 190 + 500 = 690 once the paid purchase is recorded.
        assertEquals(690, coinsTotal());

        // The purchase screen is torn down before the ledger resumes, as after Back.
        purchase.pause().stop().destroy();
        ledger.resume();
        Fixtures.idle();
        layout(ledger.get());
        // The resumed ledger shows the purchase on top with balance 690.
        assertEquals(Arrays.asList("Purchase 500 coins | 500 | 690", "Invite to Bob, 30 | -10 | 190",
                "Welcome bonus | 200 | 200"),
                rows(ledger.get(), R.id.rcCoins, R.id.tvDescription, R.id.tvCoins, R.id.tvBalance));
        // Resuming must not add the list divider a second time: one decoration after a pause and a
        // resume.
        assertEquals(1, ((RecyclerView) ledger.get().findViewById(R.id.rcCoins)).getItemDecorationCount());
    }

    @Test
    public void purchaseRefusedOfflineAndContinueBuysTheSelectedProduct() {
        ConnectivityManager cm = (ConnectivityManager) Fixtures.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second screen.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network: the screen shows llNoInternet and disables Continue.
        shadowOf(cm).setActiveNetworkInfo(null);
        CoinsPurchaseActivity offline = Robolectric.buildActivity(CoinsPurchaseActivity.class).setup().visible().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.llNoInternet).getVisibility());
        assertFalse(offline.findViewById(R.id.btnContinue).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(online);

        CoinsPurchaseActivity purchase = Robolectric.buildActivity(CoinsPurchaseActivity.class).setup().visible().get();
        Fixtures.idle();
        layout(purchase);
        ((RecyclerView) purchase.findViewById(R.id.rvItems)).getChildAt(2).performClick();
        // Row 2 is the 1000-coin product; Continue buys the selected row. No paid purchase is
        // prepared, so the stored transaction has sku "3" and state 4.
        purchase.findViewById(R.id.btnContinue).performClick();
        Fixtures.idle();
        CoinsTransaction transaction = read(Utils.getDB().child(Constants.FIREBASE_COINS_TRANSACTIONS_TABLE))
                .getChildren().iterator().next().getValue(CoinsTransaction.class);
        assertEquals("3", transaction.getSku());
        assertEquals(4, transaction.getState());
    }

    @Test
    public void coinsRowShowsBalanceOnlyWhenPositiveAndSpendingInRed() {
        // A spend with balance 0 and a credit with balance 200, bound straight through the adapter
        // without an activity.
        Coin spent = new Coin(me, -10, 0, "Invite to Bob, 30");
        Coin bonus = new Coin(me, 200, 200, "Welcome bonus");
        CoinsAdapter adapter = new CoinsAdapter(Fixtures.context(), Arrays.asList(spent, bonus));
        // The FrameLayout serves only as the parent the row layout is inflated against.
        CoinsAdapter.RecyclerViewHolder row = adapter.onCreateViewHolder(new FrameLayout(Fixtures.context()), 0);
        TextView balance = row.itemView.findViewById(R.id.tvBalance);
        TextView coins = row.itemView.findViewById(R.id.tvCoins);

        // Balance 0 hides the balance view, and the negative amount is drawn red.
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, balance.getVisibility());
        assertEquals(Fixtures.context().getResources().getColor(R.color.red), coins.getCurrentTextColor());
        // The same holder rebound to the bonus: balance 200 shows and the amount is black again,
        // so binding must reset both.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, balance.getVisibility());
        assertEquals("200", balance.getText().toString());
        assertEquals(Fixtures.context().getResources().getColor(R.color.black), coins.getCurrentTextColor());
    }

    // The records as PeopleDetailActivity and InviteSendActivity write them, received by Anna.

    private void like(Person from) {
        // Sender first, recipient second; the sender fields are copied from the profile so the row
        // can show "Bob, 30".
        Like like = new Like(from.getUserId(), me);
        like.setSenderName(from.getName());
        like.setSenderBirthday(from.getBirthday());
        like.setSenderPhoto(from.getAvatarFullUrl());
        like.setRecipientName(anna.getName());
        Utils.saveLike(like);
    }

    private void visit(Person from) {
        // A fresh push key serves as the visit id, so two visits from the same person stay
        // separate records.
        Visit visit = new Visit(Utils.getDB().push().getKey(), from.getUserId(), me);
        visit.setSenderName(from.getName());
        visit.setSenderBirthday(from.getBirthday());
        visit.setSenderPhoto(from.getAvatarFullUrl());
        visit.setRecipientName(anna.getName());
        Utils.saveVisit(visit);
    }

    /**
     * The date is scheduled an hour after now, in seconds; the row reads "Date at" plus the place
     * name.
     */
    private void invite(Person from, String place) {
        Invite invite = new Invite(Utils.getDB().push().getKey(), from.getUserId(), me,
                System.currentTimeMillis() / 1000 + 3600);
        invite.setPlaceName(place);
        invite.setSenderName(from.getName());
        invite.setSenderBirthday(from.getBirthday());
        invite.setSenderPhoto(from.getAvatarFullUrl());
        invite.setRecipientName(anna.getName());
        Utils.saveInvite(Fixtures.context(), invite);
    }

    /**
     * row indexes the shown children of the list, so the screen must be laid out first.
     */
    private void buyRow(Activity purchase, int row) {
        ((RecyclerView) purchase.findViewById(R.id.rvItems)).getChildAt(row).findViewById(R.id.btnBuy).performClick();
        Fixtures.idle();
    }

    /**
     * Reads the stored user record, not the screen, so it checks what the purchase actually wrote.
     */
    private int coinsTotal() {
        return read(Utils.getDB().child(Constants.FIREBASE_USERS_DB).child(me)).getValue(Person.class).getCoinsTotal();
    }

    /**
     * RecyclerView creates child rows only on layout; without this, getChildAt finds nothing.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Opens the headers and taps one, as the user switches lists. */
    private static void open(Activity history, int header) {
        // Header taps toggle the header list, so each switch opens it first and then taps the
        // wanted header.
        history.findViewById(R.id.rlAll).performClick();
        history.findViewById(header).performClick();
        layout(history);
    }

    /**
     * A history row as name | state text, e.g. "Bob, 30 | liked your profile 0 minutes ago".
     */
    private static List<String> history(Activity activity, int list) {
        return rows(activity, list, R.id.tvName, R.id.tvState);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the given views in each shown row, joined by " | ". */
    private static List<String> rows(Activity activity, int list, int... ids) {
        // Only rows laid out on screen are read, so a list longer than 1920 pixels would come back
        // cut short.
        RecyclerView rv = activity.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : ids) {
                TextView view = rv.getChildAt(i).findViewById(id);
                // A hidden view is read as "-", so an assertion also checks visibility, as the
                // ledger's balance column does.
                row.append(row.length() > 0 ? " | " : "")
                        .append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
