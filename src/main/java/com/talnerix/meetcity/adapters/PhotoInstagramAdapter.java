/*
 * Shows a RecyclerView of photo URLs, each loaded with a logo placeholder and a cross-fade.
 * Tapping a photo opens the full-size viewer with the whole URL list and a start index.
 */
package com.talnerix.meetcity.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.PhotoBigActivity;
import com.talnerix.meetcity.R;

import java.util.ArrayList;

public class PhotoInstagramAdapter extends RecyclerView.Adapter<PhotoInstagramAdapter.RecyclerViewHolder> {
	private String TAG = PhotoInstagramAdapter.class.getSimpleName();

	Context context;
	LayoutInflater inflater;
	/**
	 * The same list is passed whole to the viewer on every click.
	 */
	ArrayList<String> items;

	public PhotoInstagramAdapter(Context context, ArrayList<String> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public PhotoInstagramAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.photo_instagram_item, parent, false);
		return new PhotoInstagramAdapter.RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PhotoInstagramAdapter.RecyclerViewHolder holder, final int position) {
		holder.bindTo(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class RecyclerViewHolder extends RecyclerView.ViewHolder {
		ImageView ivPhoto;

		public RecyclerViewHolder(View itemView) {
			super(itemView);
			ivPhoto = itemView.findViewById(R.id.ivPhoto);
		}

		public void bindTo(final String photoUrl) {
			// New options are built on each bind, and only the placeholder is set, so no crop
			// transform is applied here.
			RequestOptions glideOptions = new RequestOptions();
			glideOptions.placeholder(R.drawable.logo);

			Log.d(Constants.TAG, "bindTo: " + photoUrl);

			GlideApp.with(context.getApplicationContext())
				.load(photoUrl)
				.apply(glideOptions)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(ivPhoto);

			// Set on each bind so that the click reads the row's position at the time of the tap.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The start index is the position after the tapped one and wraps to 0 at the
					// end: in a list of 5, tapping position 2 sends 3 and tapping position 4 sends
					// 0.
					int startIndex = getAdapterPosition() + 1 < items.size() ? getAdapterPosition() + 1 : 0;
					Intent intent = new Intent(context, PhotoBigActivity.class);
					intent.putExtra(Constants.EXTRA_PERSON_PHOTO_NUM, startIndex);
					intent.putStringArrayListExtra(Constants.EXTRA_PERSON_PHOTOS, items);
					context.startActivity(intent);
				}
			});
		}
	}
}
