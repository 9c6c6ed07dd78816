/*
 * Binds Foursquare tip items to foursquare_venue_dialog_item rows, showing the user's name, the
 * tip text and the user's photo, which Glide loads. A single RequestOptions object is configured
 * in the constructor with a logo placeholder and a circle crop, and every row's image request
 * applies it.
 */
package com.talnerix.meetcity.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.foursquare.FoursquareVenueDetail;

import java.util.List;

public class FoursquareCommentAdapter extends RecyclerView.Adapter<FoursquareCommentAdapter.RecyclerViewHolder>{

    Context context;
    List<FoursquareVenueDetail.Tips.Groups.Items> comments;
    LayoutInflater inflater;
    /**
     * Shared by every row's image load; the constructor applies the placeholder and the
     * circle-crop transform to it.
     */
    RequestOptions glideOptions = new RequestOptions();

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;
        TextView tvName, tvText;

        /**
         * Caches the row's photo and text views once per inflated row.
         */
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvText = itemView.findViewById(R.id.tvText);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
            
        }
    }
    
    public FoursquareCommentAdapter(Context context, List<FoursquareVenueDetail.Tips.Groups.Items> comments) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.comments = comments;
        this.glideOptions.placeholder(R.drawable.logo);
        this.glideOptions.transform(new CircleCrop());
    }
    
    @Override
    public FoursquareCommentAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.foursquare_venue_dialog_item, parent, false);
        return new FoursquareCommentAdapter.RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FoursquareCommentAdapter.RecyclerViewHolder holder, int position) {
        // The same list element is read three times per bind; the list must not shrink between
        // notify calls, or get(position) throws.
        holder.tvName.setText(comments.get(position).getUser());
        holder.tvText.setText(comments.get(position).getText());

        // Loading with the application context ties the request to the app's lifecycle rather than
        // an activity's. Calling into() on a recycled ImageView replaces any earlier request on
        // it, so a late photo from a previous row does not appear.
        Glide.with(context.getApplicationContext())
                .load(comments.get(position).getUserPhoto())
                .apply(glideOptions)
                .into(holder.ivPhoto);
    }

    
    @Override
    public int getItemCount() {
        return comments.size();
    }
}
