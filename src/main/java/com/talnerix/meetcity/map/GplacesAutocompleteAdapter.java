/*
 * Feeds an autocomplete field with Place items filtered by name. original keeps a copy of the full
 * list, and places holds what the field currently shows; getCount, getItem and getView all read
 * places. The Filter from getFilter searches original off the UI thread, and publishResults swaps
 * the result into places before notifying the view. setOriginal replaces both lists when new data
 * arrives.
 */
package com.talnerix.meetcity.map;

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
import com.talnerix.meetcity.foursquare.FoursquareAPI;
import com.talnerix.meetcity.model.Place;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GplacesAutocompleteAdapter extends ArrayAdapter<Place> implements Filterable {

    ArrayList<String> resultList = new ArrayList<>();
    List<Place> places = new ArrayList<>();
    /**
     * Full copy that every search runs over, so widening a term again finds items that an earlier,
     * narrower term dropped.
     */
    List<Place> original = new ArrayList<>();

    GoogleMap map;
    Context ctx;
    int pinMeSize;
    int pinOtherHeight;
    int pinOtherWidth;
    FoursquareAPI.ApiInterface apiFoursquare;
    String foursquareLatLng;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyymmdd");

    public GplacesAutocompleteAdapter(Context ctx, int layoutID, List<Place> places, GoogleMap map) {
        // Only the layout ID reaches ArrayAdapter, so its own item storage stays empty; getCount
        // and getItem are overridden to serve places instead.
        super(ctx, layoutID);
        this.ctx = ctx;
        this.map = map;
        this.places = places;
        // places starts as the caller's list itself, while original is a separate copy.
        this.original = new ArrayList<>(places);
        pinMeSize = ctx.getResources().getInteger(R.integer.pinMeSize);
        pinOtherHeight = ctx.getResources().getInteger(R.integer.pinOtherHeight);
        pinOtherWidth = ctx.getResources().getInteger(R.integer.pinOtherWidth);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Place getItem(int position) {
        return places.get(position);
    }

    int index = 0;

    @Override
    public Filter getFilter() {
        Log.d(Constants.TAG, "getFilter");

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves places unchanged and reports count 0. The matches are a
                // new list, shown only in publishResults on the UI thread.
                if (constraint != null) {
                    List<Place> found = getItems(constraint.toString());
                    filterResults.values = found;
                    filterResults.count = found.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    // With a null constraint, values stays null, so the previous list remains in
                    // places.
                    places = (List<Place>) results.values;
                }

                // Count 0 covers both no matches and a null constraint; the view is then told its
                // data is invalid rather than changed.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a suggestion writes the place's name into the field.
                return ((Place) resultValue).getName();
            }

        };
    }

    /**
     * Case-insensitive substring match on the name. An empty term matches every item. The matches
     * go into a new list; places, which the list view reads, and the caller's list are untouched.
     */
    public List<Place> getItems(String searchTerm) {
        List<Place> found = new ArrayList<>();
        for (Place item : original) {
            // Both sides are lowercased with the default locale; for example, the term "caf"
            // matches "Café Central".
            if (item.getName().toLowerCase().contains(searchTerm.toLowerCase())) {
                found.add(item);
            }
        }
        return found;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a fresh row is inflated on every call.
        View row = inflater.inflate(R.layout.foursqure_item, parent, false);
        final TextView name = row.findViewById(R.id.tvName);
        TextView address = row.findViewById(R.id.tvAddress);

        // getItem reads places, so position indexes the filtered list, not original.
        String sName = getItem(position).getName();
        String sAddress = getItem(position).getAddress();
        name.setText(sName);
        address.setText(sAddress);

        return row;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setOriginal(List<Place> original) {
        // places takes the given list itself and original takes a copy, as in the constructor; any
        // previous filter result is discarded.
        this.places = original;
        this.original = new ArrayList<>(original);
        notifyDataSetChanged();
    }
}
