/*
 * Shows the signed-in user's received date invites, likes and profile visits in four lists: one
 * for each kind and a merged one. On each resume, unless a load is running, loadDates starts a
 * chain of one-shot Firebase reads (dates, then likes, then visits), each filtered by recipientID
 * equal to meID. Each step builds row maps, fills its own list and appends to itemsAll; the visits
 * step then sorts and shows the merged list and hides the loader. updateCollapsible shows only the
 * list whose id matches and sets the header and main badge from stored counts, while
 * toggleOtherHeaders opens and closes the category menu.
 */
package com.talnerix.meetcity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.talnerix.meetcity.adapters.HistoryAdapter;
import com.talnerix.meetcity.model.Invite;
import com.talnerix.meetcity.model.Like;
import com.talnerix.meetcity.model.Visit;
import com.talnerix.meetcity.notifications.LocalNotificationListener;
import com.talnerix.meetcity.notifications.LocalNotificationReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HistoryActivity extends AppCompatActivity implements LocalNotificationListener {

    /**
     * Firebase user id of the signed-in user, used as the recipientID filter in all three queries.
     */
    private String meID;
    /**
     * Counts that updateCollapsible shows on the main badge; each is set only after its load step
     * finds children, so an empty category keeps its previous value, which is 0 at start.
     */
    private int amountAll = 0, amountLikes = 0, amountDates = 0, amountVisits = 0;
    /**
     * Merged rows of all three kinds; loadDates clears it and each step appends to it, so it holds
     * a full set only once loadVisits has run. rvAll's adapter is given this same list.
     */
    private ArrayList<Map<String, String>> itemsAll = new ArrayList<Map<String, String>>();
    /**
     * True while a loadDates chain runs, so that a resume does not start a second one appending to
     * the same itemsAll.
     */
    private boolean isLoading = false;
    /**
     * The activity itself, kept so the anonymous listeners can pass it as the Context or Activity.
     */
    private Activity activity = this;
    /**
     * The four lists that updateCollapsible switches between; filled in onCreate after binding,
     * since the bound fields are null before that.
     */
    private RecyclerView[] collapsible;
    /**
     * Receives local notification broadcasts while the activity is resumed and forwards them to
     * onLocalNotificationUpdate.
     */
    private LocalNotificationReceiver notificationReceiver;

    @BindView(R.id.rvVisitors) RecyclerView rvVisitors;
    @BindView(R.id.rvLikes) RecyclerView rvLikes;
    @BindView(R.id.rvAll) RecyclerView rvAll;
    @BindView(R.id.rvDates) RecyclerView rvDates;
    @BindView(R.id.rlAll) RelativeLayout rlAll;
    @BindView(R.id.rlVisitors) RelativeLayout rlVisitors;
    @BindView(R.id.rlLikes) RelativeLayout rlLikes;
    @BindView(R.id.rlDates) RelativeLayout rlDates;
    @BindView(R.id.tvBadgeAll) TextView tvBadgeAll;
    @BindView(R.id.tvBadgeDates) TextView tvBadgeDates;
    @BindView(R.id.tvBadgeLikes) TextView tvBadgeLikes;
    @BindView(R.id.tvBadgeVisitors) TextView tvBadgeVisitors;
    @BindView(R.id.tvMainHeader) TextView tvMainHeader;
    @BindView(R.id.llLoader) LinearLayout llLoader;
    @BindView(R.id.llOtherHeaders) LinearLayout llOtherHeaders;
    @BindView(R.id.svItems) ScrollView svItems;
    @BindView(R.id.ivArrowDown) ImageView ivArrowDown;
    @BindView(R.id.ivArrowUp) ImageView ivArrowUp;

    /**
     * Orders rows newest first by parsing each "created" value as a long: compare("100", "200")
     * returns a positive result, so the row created at 200 sorts ahead. Every row must hold a
     * "created" string that parses as a long, or the sort throws.
     */
    public class CreatedComparator implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> left, Map<String, String> right) {
            Long leftCreated = Long.valueOf(left.get("created"));
            Long rightCreated = Long.valueOf(right.get("created"));
            return rightCreated.compareTo(leftCreated);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // setContentView; together with the fullscreen flag it removes the title and status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        // Built after ButterKnife.bind so the array holds the bound views rather than nulls.
        collapsible = new RecyclerView[]{rvVisitors, rvAll, rvLikes, rvDates};
        // Starts on the merged list; all counts are still 0 here, so the badge shows 0 until the
        // loads finish.
        updateCollapsible(rvAll);
        meID = Utils.getFirebaseUserId();
        Log.d(Constants.TAG, "meID: " + meID);

        Utils.analyticsSendScreen((MyApplication) getApplication(), "History");

        notificationReceiver = new LocalNotificationReceiver();
        // The receiver calls back into this activity; it is registered on resume and unregistered
        // on pause.
        notificationReceiver.addUpdateListener((LocalNotificationListener) activity);
    }

    /**
     * Called by the receiver for each local broadcast; shows the notification over this screen.
     */
    public void onLocalNotificationUpdate(Intent intent) {
        Utils.showNotificationWithoutClick(intent, activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply custom fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void close(View v) { finish(); }

    /**
     * Hides every list but the one whose id matches visible, then sets the header text and the
     * main badge to that category's stored count, so the top badge follows the category on screen.
     */
    private void updateCollapsible(RecyclerView visible) {
        for (int i = 0; i < collapsible.length; i++) {
            RecyclerView item = collapsible[i];
            if (item.getId() == visible.getId())
                item.setVisibility(View.VISIBLE);
            else
                item.setVisibility(View.GONE);
        }

        if (visible.getId() == rvAll.getId()) {
            tvMainHeader.setText("All history");
            tvBadgeAll.setText(String.valueOf(amountAll));
        } else if (visible.getId() == rvDates.getId()) {
            tvMainHeader.setText("Dates");
            tvBadgeAll.setText(String.valueOf(amountDates));
        } else if (visible.getId() == rvLikes.getId()) {
            tvMainHeader.setText("Likes");
            tvBadgeAll.setText(String.valueOf(amountLikes));
        } else if (visible.getId() == rvVisitors.getId()) {
            tvMainHeader.setText("Visitors");
            tvBadgeAll.setText(String.valueOf(amountVisits));
        }
    }

    /**
     * Handles taps on the category headers; a tap on the all header changes no list but, like the
     * others, still flips the header menu.
     */
    public void toggleView(View v) {
        if (v.getId() == rlAll.getId()) {
            /* nothing to do */
        } else if (v.getId() == rlDates.getId()) {
            updateCollapsible(rvDates);
        } else if (v.getId() == rlLikes.getId()) {
            updateCollapsible(rvLikes);
        } else if (v.getId() == rlVisitors.getId()) {
            updateCollapsible(rvVisitors);
        }
        toggleOtherHeaders();
    }

    /**
     * Flips the header menu between shown and hidden; the down arrow shows while the menu is
     * hidden and the up arrow while it is shown.
     */
    public void toggleOtherHeaders() {
        if (llOtherHeaders.getVisibility() == View.VISIBLE) {
            llOtherHeaders.setVisibility(View.GONE);
            ivArrowDown.setVisibility(View.VISIBLE);
            ivArrowUp.setVisibility(View.GONE);
        } else {
            llOtherHeaders.setVisibility(View.VISIBLE);
            ivArrowDown.setVisibility(View.GONE);
            ivArrowUp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the merged list, flips the header menu and scrolls the items back to the top.
     */
    public void showAll(View v) {
        updateCollapsible(rvAll);
        toggleOtherHeaders();
        svItems.fullScroll(View.FOCUS_UP);
    }

    /**
     * First step of the load chain; sets isLoading so onResume starts no other chain until
     * loadVisits finishes or a step is cancelled.
     */
    public void loadDates() {
        isLoading = true;
        Query invitesRef = Utils.getDB().child(Constants.FIREBASE_INVITES_DB).orderByChild("recipientID").equalTo(meID);
        // This value listener removes itself after its first callback, so each step reads its data
        // only once.
        invitesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(Constants.TAG, "loadDates hasChildren: " + dataSnapshot.hasChildren());
                Log.d(Constants.TAG, "loadDates getChildrenCount: " + dataSnapshot.getChildrenCount());
                // Clearing here, and not in the later steps, lets likes and visits append to the
                // same list.
                itemsAll.clear();
                ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
                Map<String, String> item;
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Invite invite = child.getValue(Invite.class);
                        // Age is appended only when positive: a sender aged 25 gives "Name, 25",
                        // while an age of 0 or less gives just the name.
                        int senderAge = Utils.personAgeFromTimestamp(invite.getSenderBirthday());
                        String info = invite.getSenderName() + ((senderAge > 0) ? ", " + senderAge : "");
                        item = new HashMap<>();
                        item.put("nameAge", info);
                        item.put("photo", invite.getSenderPhoto());
                        item.put("created", String.valueOf(invite.getCreated()));
                        item.put("title", "Date at " + invite.getPlaceName());
                        item.put("senderID", invite.getSenderID());
                        items.add(item);
                    }
                    // The badge, count and adapter for this kind change only when there are
                    // children; with none, the list keeps its earlier adapter and count.
                    tvBadgeDates.setText(String.valueOf(items.size()));
                    Collections.sort(items, new CreatedComparator());
                    rvDates.setAdapter(new HistoryAdapter(activity, items));
                    rvDates.setHasFixedSize(true);
                    rvDates.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.VERTICAL, false));
                    amountDates = items.size();
                }
                itemsAll.addAll(items);
                // The next step starts only after this data is in itemsAll, which keeps the append
                // order and lets the final sort see all three kinds.
                loadLikes();
                invitesRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read ends the chain here, so the loader is not hidden by this pass
                // and the next resume may start over.
                isLoading = false;
            }
        });
    }

    public void loadLikes() {
        Query likesRef = Utils.getDB().child(Constants.FIREBASE_LIKES_DB).orderByChild("recipientID").equalTo(meID);
        likesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(Constants.TAG, "loadLikes hasChildren: " + dataSnapshot.hasChildren());
                Log.d(Constants.TAG, "loadLikes getChildrenCount: " + dataSnapshot.getChildrenCount());
                ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
                Map<String, String> item;
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // A Like with missing data can throw here; the catch skips only that
                        // child, so the other likes still load.
                        try {
                            Like like = child.getValue(Like.class);
                            int senderAge = Utils.personAgeFromTimestamp(like.getSenderBirthday());
                            String info = like.getSenderName() + ((senderAge > 0) ? ", " + senderAge : "");
                            item = new HashMap<>();
                            item.put("nameAge", info);
                            item.put("photo", like.getSenderPhoto());
                            item.put("created", String.valueOf(like.getCreated()));
                            item.put("title", "liked your profile");
                            item.put("senderID", like.getSenderID());
                            items.add(item);
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    tvBadgeLikes.setText(String.valueOf(items.size()));
                    Collections.sort(items, new CreatedComparator());
                    rvLikes.setAdapter(new HistoryAdapter(activity, items));
                    rvLikes.setHasFixedSize(true);
                    rvLikes.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.VERTICAL, false));
                    amountLikes = items.size();
                }
                itemsAll.addAll(items);
                loadVisits();
                likesRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                isLoading = false;
            }
        });
    }

    public void loadVisits() {
        Query visitsRef = Utils.getDB().child(Constants.FIREBASE_VISITS_DB).orderByChild("recipientID").equalTo(meID);
        visitsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(Constants.TAG, "loadVisits hasChildren: " + dataSnapshot.hasChildren());
                Log.d(Constants.TAG, "loadVisits getChildrenCount: " + dataSnapshot.getChildrenCount());
                ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();
                Map<String, String> item;
                if (dataSnapshot.hasChildren()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Visit visit = child.getValue(Visit.class);
                        int senderAge = Utils.personAgeFromTimestamp(visit.getSenderBirthday());
                        String info = visit.getSenderName() + ((senderAge > 0) ? ", " + senderAge : "");
                        item = new HashMap<>();
                        item.put("nameAge", info);
                        item.put("photo", visit.getSenderPhoto());
                        // Visits use the last visit time as their sort key, so a repeat visitor is
                        // placed by their latest visit.
                        item.put("created", String.valueOf(visit.getLastVisit()));
                        item.put("title", "visited your profile");
                        item.put("senderID", visit.getSenderID());
                        items.add(item);
                    }
                    tvBadgeVisitors.setText(String.valueOf(items.size()));
                    Collections.sort(items, new CreatedComparator());
                    rvVisitors.setAdapter(new HistoryAdapter(activity, items));
                    rvVisitors.setHasFixedSize(true);
                    rvVisitors.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.VERTICAL, false));
                    amountVisits = items.size();
                }
                itemsAll.addAll(items);
                // Sorts the merged list once all three kinds are in. With 2 invites, 3 likes and 1
                // visit, itemsAll holds 6 rows, newest first, and the all badge shows 6.
                Collections.sort(itemsAll, new CreatedComparator());
                tvBadgeAll.setText(String.valueOf(itemsAll.size()));
                rvAll.setAdapter(new HistoryAdapter(activity, itemsAll));
                rvAll.setHasFixedSize(true);
                rvAll.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.VERTICAL, false));
                // The loader is hidden only here, at the end of a complete chain.
                llLoader.setVisibility(View.GONE);
                amountAll = itemsAll.size();
                // Clearing the flag lets the next resume start a fresh load.
                isLoading = false;
                visitsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                isLoading = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter notification = new IntentFilter(Constants.NOTIFICATION_LOCAL_BROADCAST);
        // Paired with the unregister in onPause, so broadcasts reach the activity only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, notification);
        // Reloads on every resume unless a load still runs; each pass builds new adapters and
        // resets itemsAll.
        if (!isLoading) loadDates();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
        super.onPause();
    }
}
