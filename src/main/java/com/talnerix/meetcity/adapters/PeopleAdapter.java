/*
 * Keeps a RecyclerView of nearby people sorted by distance and decides which people may enter it.
 * Callers set the viewer with setSender and the criteria with setFilters, then add, update, delete
 * or refilter people. Each of these passes through canAdd, which requires the person to be visible
 * and to pass the gender, status and age checks. The SortedList reports every insertion, move and
 * removal to the adapter through its callback. Rows show name, distance, a share-time label, a
 * coin count derived from age gap and distance, and an avatar, and the adapter also feeds full
 * avatar URLs to Glide's list preloader.
 */
package com.talnerix.meetcity.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideRequest;
import com.talnerix.meetcity.PeopleDetailActivity;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.Utils;
import com.talnerix.meetcity.model.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.RecyclerViewHolder> implements ListPreloader.PreloadModelProvider<String> {
    /**
     * Ordered ascending by distance; it is the only store of rows, and getItems exposes it
     * directly.
     */
    private SortedList<Person> data;
    private Person sender;
    /**
     * These filter values come from setFilters and hold zero until it is called.
     */
    private int lookingFor;
    private long meetStatus;
    private long ageMin;
    private long ageMax;
    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private LatLng startLocation;
    /**
     * Copied from the sender in setSender and used for coin counts; it stays 0 until then.
     */
    private int senderAge;
    /**
     * One shared Glide request, used directly to bind avatars and as clones for preloading.
     */
    private GlideRequest<Drawable> fullRequest;

    public PeopleAdapter(Context context, GlideRequest<Drawable> fullRequest) {
        this.context = context;
        this.activity = (Activity)context;
        this.inflater = LayoutInflater.from(context);
        this.fullRequest = fullRequest;

        // The callback is bound to this adapter and turns SortedList changes into adapter
        // notifications.
        data = new SortedList<Person>(Person.class, new SortedListAdapterCallback<Person>(this) {
            @Override
            public int compare(Person p1, Person p2) {
                // Nearer people sort first; for distances 0.4 and 1.2 the person at 0.4 comes
                // first.
                return Double.compare(p1.getDistanceDouble(), p2.getDistanceDouble());
            }
            @Override
            public boolean areContentsTheSame(Person oldItem, Person newItem) {
                // Decides whether a row must be rebound: a change in distance, name, age, photo
                // count or ready flag counts as changed content.
                return (oldItem.getDistanceDouble() == newItem.getDistanceDouble()) &
                       (oldItem.getName().equals(newItem.getName())) &
                       (oldItem.getAge() == newItem.getAge()) &
                       (oldItem.getPhotoAmount() == newItem.getPhotoAmount()) &
                       (oldItem.isReadytomeet() == newItem.isReadytomeet());
            }
            @Override
            public boolean areItemsTheSame(Person p1, Person p2) {
                // Identity is the user ID, and two people with null IDs are treated as the same
                // item.
                return p1.getUserId() == null ? p2.getUserId() == null : p1.getUserId().equals(p2.getUserId());
            }
        });
    }

    @Override
    public PeopleAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.people_item, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PeopleAdapter.RecyclerViewHolder holder, int position) {
        holder.bindTo(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns the live list, so changes made through it update the adapter too.
     */
    public SortedList<Person> getItems() {
        return data;
    }

    /**
     * Must run before people are added: with the zero defaults the age range is 0 to 0 and the age
     * must be positive, so the age check rejects everyone.
     */
    public void setFilters(int lookingFor, long ageMin, long ageMax, long meetStatus) {
        this.lookingFor = lookingFor;
        this.ageMin = ageMin;
        this.ageMax = ageMax;
        this.meetStatus = meetStatus;
    }

    /**
     * The sender must be non-null here; it supplies the age used for coins and the start location.
     */
    public void setSender(Person sender) {
        this.sender = sender;
        senderAge = sender.getAge();
        startLocation = sender.getLatLng();
    }

    public void clearItems() {
        data.clear();
    }

    /**
     * With no sender every person passes. Otherwise the wishes must match both ways; for example,
     * a guy looking for girls accepts a girl who looks for guys or for both, and rejects a girl
     * who looks only for girls. With LOOKING_BOTH, either gender passes if the person looks for
     * the sender's gender or for both. Any combination not listed returns false.
     */
    private boolean canAddByGender(Person person) {
        if (sender == null) return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_GUY && person.isGuy() && person.isLookingForGuy())
            return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_GUY && person.isGuy() && person.isLookingForBoth())
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_GIRL && person.isGirl() && person.isLookingForGirl())
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_GIRL && person.isGirl() && person.isLookingForBoth())
            return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_GIRL && person.isGirl() && person.isLookingForGuy())
            return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_GIRL && person.isGirl() && person.isLookingForBoth())
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_GUY && person.isGuy() && person.isLookingForGirl())
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_GUY && person.isGuy() && person.isLookingForBoth())
            return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_BOTH && (person.isGirl() && person.isLookingForGuy() || person.isGuy() && person.isLookingForGuy()))
            return true;

        if (sender.isGuy() && lookingFor == Person.LOOKING_BOTH && (person.isGirl() && person.isLookingForBoth() || person.isGuy() && person.isLookingForBoth()))
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_BOTH && (person.isGuy() && person.isLookingForGirl() || person.isGirl() && person.isLookingForGirl()))
            return true;

        if (sender.isGirl() && lookingFor == Person.LOOKING_BOTH && (person.isGirl() && person.isLookingForBoth() || person.isGuy() && person.isLookingForBoth()))
            return true;

        return false;
    }

    private boolean canAddByStatus(Person person) {
        // STATUS_ALL disables the status filter; any other value keeps only people ready to
        // meet.
        if (meetStatus == Person.STATUS_ALL) return true;

        return person.isReadyToMeet();
    }

    /**
     * Bounds are inclusive, and an age of 0 or below is rejected: with ageMin 18 and ageMax 30,
     * ages 18, 25 and 30 pass, while 31 and 0 do not.
     */
    private boolean canAddByAge(Person person) {
        if (person.getAge() > 0 && person.getAge() >= ageMin && person.getAge() <= ageMax)
            return true;
        else
            return false;
    }

    /**
     * Hidden people are rejected before any other check.
     */
    public boolean canAdd(Person person) {
        if (!person.isShowMe()) return false;

        if (canAddByGender(person) && canAddByStatus(person) && canAddByAge(person))
            return true;
        else
            return false;
    }

    /**
     * A linear scan by user ID that does not use the distance ordering; it returns -1 when no row
     * matches.
     */
    public int findIndex(Person item) {
        int min = 0;
        int max = data.size();

        for (int i = min; i < max; i++) {
            Person person = data.get(i);
            if (person.getUserId().equals(item.getUserId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * People who fail the filters are dropped silently; the SortedList inserts the rest at their
     * distance position.
     */
    public void addItem(Person person) {
        if (canAdd(person)) data.add(person);
    }

    /**
     * Only people already shown are touched. A shown person who still passes is replaced and
     * placed again by distance, one who now fails is removed, and one not shown is ignored even if
     * they would now pass.
     */
    public void updateItem(Person person) {
        int index = findIndex(person);

        if (index >= 0) {
            if (canAdd(person)) {
                data.updateItemAt(index, person);
            } else {
                data.removeItemAt(index);
            }
        }
    }

    public void delItem(Person person) {
        int index = findIndex(person);

        if (index != -1)
            data.removeItemAt(index);
    }

    /**
     * Rebuilds the list from scratch out of the given people, keeping only those that pass canAdd
     * under the current filters.
     */
    public void filterPersons(ArrayList<Person> items) {
        data.clear();

        for (Person person : items) {
            if (canAdd(person)) data.add(person);
        }
    }

    @Override
    public long getItemId(int position) {
        // Derives the ID from the user ID, so it follows the person rather than the row position.
        return data.get(position).getUserId().hashCode();
    }

    @NonNull
    @Override
    public List<String> getPreloadItems(int position) {
        // Gives Glide's preloader one URL per position, the same full avatar URL that bindTo
        // loads.
        return Collections.singletonList(data.get(position).getAvatarFullUrl());
    }

    @NonNull
    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(String url) {
        // Cloned so that the URL set for preloading does not change the shared request.
        return fullRequest.clone().load(url);
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivAvatar;
        ImageView ivStatus;
        TextView tvDistance;
        TextView tvCoins;
        View rlDistanceBg;
        RelativeLayout rlRoot;
        LinearLayout llLoader;
        LinearLayout llCoinsWrapper;
        TextView tvShareTime;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDistance = itemView.findViewById(R.id.tvDistance);
            tvCoins = itemView.findViewById(R.id.tvCoins);
            tvShareTime = itemView.findViewById(R.id.tvShareTime);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            llLoader = itemView.findViewById(R.id.llLoader);
            rlDistanceBg = itemView.findViewById(R.id.rlDistanceBg);
            rlRoot = itemView.findViewById(R.id.rlRoot);
            llCoinsWrapper = itemView.findViewById(R.id.llCoinsWrapper);
        }

        public void bindTo(Person person) {
            tvName.setText(person.getNameAge());

            double distance = person.getDistanceDouble();
            tvDistance.setText(Utils.formatDistance(distance));
            tvShareTime.setText(person.getTextByShareLocationTime());
            rlDistanceBg.setBackgroundResource(person.getBgByShareLocationTime());

            // Assistant rows show no coin count.
            if (person.isAssistant()) {
                llCoinsWrapper.setVisibility(View.GONE);
            } else {
                llCoinsWrapper.setVisibility(View.VISIBLE);
                // For example, a sender aged 30 and a person aged 26 give an age gap of 4, which
                // calcCoins combines with the distance.
                int ageDiff = Math.abs(senderAge - person.getAge());
                int coins = Utils.calcCoins(ageDiff, distance);
                tvCoins.setText(Integer.toString(coins));
            }

            if (!person.isReadyToMeet()) {
                ivStatus.setVisibility(View.GONE);
            } else {
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.person_online);
            }

            // An empty avatar URL shows the local placeholder and makes no network request; a
            // load still pending for the row's previous person is cancelled first.
            if (person.getAvatarUrl().isEmpty()) {
                Glide.with(context.getApplicationContext()).clear(ivAvatar);
                ivAvatar.setImageResource(R.drawable.noimage);
            } else {
                fullRequest
                        .load(person.getAvatarFullUrl())
                        .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                        .into(ivAvatar);
            }

            // A new listener is set on each bind, so it captures the person currently shown in the
            // row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's root view is animated as a shared element under the transition
                    // name taken from resources.
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                                                               rlRoot,
                                                                               context.getString(R.string.people_image_transition));

                    Intent intent = new Intent(context, PeopleDetailActivity.class);
                    intent.putExtra(Constants.PEOPLE_ID, person.getUserId());

                    // Stores the tapped row's adapter position under PEOPLE_LIST_POSITION before
                    // the detail screen opens.
                    Utils.setIntPreference(context, Constants.PEOPLE_LIST_POSITION, getAdapterPosition());

                    context.startActivity(intent, options.toBundle());
                }
            });
        }
    }
}
