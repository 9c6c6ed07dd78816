/*
 * Shows Google place reviews in gplaces_dialog_item rows: author name, star rating, optional text,
 * and a circle-cropped profile photo. The constructor casts the given Context to Activity to reach
 * MyApplication. MyApplication's getGlideCircleCrop supplies the image options every row uses. The
 * adapter therefore needs an Activity whose application class is MyApplication.
 */
package com.talnerix.meetcity.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.google.maps.model.PlaceDetails;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.R;

import java.util.List;

public class GPlaceReviewAdapter extends RecyclerView.Adapter<GPlaceReviewAdapter.RecyclerViewHolder>{

    private Context context;
    private List<PlaceDetails.Review> items;
    private LayoutInflater inflater;
    private MyApplication app;
    private RequestOptions glideOptions = new RequestOptions();

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;
        TextView tvName, tvText, tvPhoto;
        RatingBar rbRating;
        
        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvText = itemView.findViewById(R.id.tvText);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
            rbRating = itemView.findViewById(R.id.rbRating);
            
        }
    }
    
    public GPlaceReviewAdapter(Context context, List<PlaceDetails.Review> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        // Throws ClassCastException if context is not an Activity or if its application is not a
        // MyApplication.
        this.app = (MyApplication) ((Activity) context).getApplication();
    }
    
    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gplaces_dialog_item, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        holder.tvName.setText(items.get(position).authorName);
        // The rating is set on every bind, so a recycled row never keeps the previous review's
        // stars.
        holder.rbRating.setRating(items.get(position).rating);

        // Null and empty text both hide the text view. Visibility is set in both branches because
        // recycled rows keep their previous setting.
        if (items.get(position).text != null && !items.get(position).text.isEmpty()) {
            holder.tvText.setVisibility(View.VISIBLE);
            holder.tvText.setText(items.get(position).text);
        }
        else {
            holder.tvText.setVisibility(View.GONE);
        }


        // thumbnail(Constants.THUMBNAIL_MULTIPLIER) first loads the same photo scaled down by that
        // multiplier and shows it while the full-size image loads; the circle crop comes from the
        // application rather than a per-adapter option.
        GlideApp.with(context.getApplicationContext())
                .load(items.get(position).profilePhotoUrl)
                .apply(app.getGlideCircleCrop())
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(holder.ivPhoto);
    }

    
    @Override
    public int getItemCount() {
        return items.size();
    }
}
