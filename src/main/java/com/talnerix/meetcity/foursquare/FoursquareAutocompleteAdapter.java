/*
 * Feeds an autocomplete text field with venue suggestions fetched from the web API as the user
 * types. The Filter's performFiltering passes the typed text to getItems, which starts an
 * asynchronous search and returns the shared places list at once. The Retrofit callback later
 * clears and refills that same list and calls notifyDataSetChanged. getCount, getItem and getView
 * read only places, so that list is the state the filter, the callback and the row views share,
 * and each new search cancels the previous call held in lastCall.
 */
package com.talnerix.meetcity.foursquare;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.model.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FoursquareAutocompleteAdapter extends ArrayAdapter<Place> implements Filterable {
    ArrayList<String> resultList = new ArrayList<>();
    List<Place> places = new ArrayList<Place>();
    /**
     * Formats today's date as the v parameter: eight digits of year, month and day.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    FoursquareAPI.ApiInterface apiFoursquare;

    int index = 0;
    Context ctx;
    GoogleMap map;
    int pinMeSize;
    int pinOtherWidth;
    int pinOtherHeight;
    /**
     * Passed unchanged as the ll parameter of every search.
     */
    String ll;
    /**
     * Holds the search started most recently, so the next search can cancel it.
     */
    Call<FoursquareResponse> lastCall;

    public FoursquareAutocompleteAdapter(Context context, int resource, List<Place> items, GoogleMap map, String ll) {
        // Rows are served from places, so ArrayAdapter's own storage stays empty.
        super(context, resource);
        this.ctx = context;
        this.map = map;
        this.ll = ll;
        pinMeSize = context.getResources().getInteger(R.integer.pinMeSize);
        pinOtherHeight = context.getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = context.getResources().getInteger(R.integer.pinOtherWidth);
        // Builds a service from the shared client, one per adapter instance.
        apiFoursquare = FoursquareAPI.getClient().create(FoursquareAPI.ApiInterface.class);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Place getItem(int position) {
        return places.get(position);
    }

    @Override
    public Filter getFilter() {
        Log.d(Constants.TAG, "getFilter");
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // With null text nothing is searched, and the empty result has count 0, which
                // publishResults handles as invalidated.
                if (constraint != null){
                    // getItems returns places itself, so this assignment keeps the same list, and
                    // count is its size at this moment, before the asynchronous reply has arrived.
                    places = getItems(constraint.toString());
                    //Assign the data to the FilterResults
                    filterResults.values = places;
                    filterResults.count = places.size();
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A positive count refreshes the dropdown, while zero or null results invalidate
                // it. The search callback also notifies on its own once rows arrive.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Place) resultValue).getName();
            }
        };
    }

    public  List<Place> getItems(String name){
        String date = df.format(new Date());

        // sortByDistance is sent as 1, the radius and result limit come from Constants, and name
        // is the raw typed text.
        Call<FoursquareResponse> call = apiFoursquare.searchVenues(
                FoursquareAPI.CLIENT_ID,
                FoursquareAPI.CLIENT_SECRET,
                ll,
                Constants.FOURSQUARE_RADIUS_WIDER_SEARCH,
                name,
                1,
                Constants.FOURSQUARE_SEARCH_LIMIT,
                date);

        Log.d(Constants.TAG, "getItems: " + name);
        // Only the newest search may fill the list: an older one still in flight is cancelled.
        if (lastCall != null) lastCall.cancel();
        lastCall = call;
        call.enqueue(new Callback<FoursquareResponse>() {
            @Override
            public void onResponse(Call<FoursquareResponse> call, Response<FoursquareResponse> response) {
                // Clears before checking success, so an HTTP error leaves the list empty instead
                // of showing stale rows; either way the view is told.
                places.clear();
                // On a non-2xx reply Retrofit leaves the body null; it is dereferenced only inside
                // the success branch.
                FoursquareResponse foursquareResponse = response.body();
                Log.d(Constants.TAG, "getItems onResponse: " + foursquareResponse);
                if (response.isSuccessful()) {
                    List<FoursquareVenue> venues = foursquareResponse.getVenues();
                    for (FoursquareVenue item : venues) {
                        // Each venue becomes a Place tagged with this source, carrying its rating,
                        // joined address, coordinates, name-with-distance label and venue id.
                        Place place = new Place(item.name, item.getRating(), item.getAddress(), Place.SOURCE_FOURSQUARE);
                        place.setLat(item.location.lat);
                        place.setLng(item.location.lng);
                        place.setNameDistance(item.getNameDistance());
                        place.setFoursquareID(item.id);
                        places.add(place);
                    }
                    notifyDataSetChanged();
                } else {
                    Log.d(Constants.TAG, "getItems onResponse not isSuccessful");
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<FoursquareResponse> call, Throwable t) {
                Log.e(Constants.TAG, "onFailure");
                Log.e(Constants.TAG, t.toString());
            }
        });
        // Returned before the callback runs, so the caller sees the list as it is now; rows appear
        // later through notifyDataSetChanged.
        return places;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row from foursqure_item on each call and fills its two text views from
        // the Place at this position.
        convertView = inflater.inflate(R.layout.foursqure_item, parent, false);
        TextView tvName = convertView.findViewById(R.id.tvName);
        TextView tvAddress = convertView.findViewById(R.id.tvAddress);

        String name = getItem(position).getName();
        String address = getItem(position).getAddress();
        Log.d(Constants.TAG, "FoursquareAutocompleteAdapter getView: "+name);
        tvName.setText(name);
        tvAddress.setText(address);

        return convertView;

    }

    /**
     * Returns the live list the adapter draws from, not a copy.
     */
    public List<Place> getPlaces(){
        return  places;
    }
}
