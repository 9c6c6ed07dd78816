/*
 * Shows a RecyclerView list of history entries, each a map of string fields, with a name, a title
 * followed by a relative time, and a circular photo. onBindViewHolder fills each row and gives it
 * one shared click listener. The row's holder is stored as the view's tag, so the listener can
 * find the entry at the row's current position and open the detail screen for that entry's
 * "senderID".
 */
package com.talnerix.meetcity.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.PeopleDetailActivity;
import com.talnerix.meetcity.R;

import java.util.ArrayList;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RecyclerViewHolder> {
	Context context;
	LayoutInflater inflater;
	ArrayList<Map<String, String>> items;
	RequestOptions glideOptions;

	public HistoryAdapter(Context context, ArrayList<Map<String, String>> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);

		// Built once and reused for every row: the logo shows while a photo loads, and the result
		// is cropped to a circle.
		glideOptions = new RequestOptions();
		glideOptions.placeholder(R.drawable.logo);
		glideOptions.transform(new CircleCrop());
	}

	@Override
	public HistoryAdapter.RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.activity_history_item, parent, false);
		return new HistoryAdapter.RecyclerViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final HistoryAdapter.RecyclerViewHolder holder, int position) {
		final Map<String, String> item = items.get(position);

		// "created" holds seconds, so it is scaled to milliseconds; for example "90" becomes
		// 90000. A missing or non-numeric value makes Long.valueOf throw NumberFormatException.
		long timestamp = Long.valueOf(item.get("created")) * 1000;
		String timeAgo = DateUtils.getRelativeTimeSpanString(timestamp).toString();

		holder.tvName.setText(item.get("nameAge"));
		// The result is the title, a space, then a span relative to now such as "5 minutes ago".
		holder.tvState.setText(String.format("%s %s", item.get("title"), timeAgo));

		GlideApp.with(context)
			.load(item.get("photo"))
			.apply(glideOptions)
			.into(holder.ivPhoto);

		holder.rlWrapper.setOnClickListener(clickListener);
		// The tag ties the view to its holder, so the shared listener reads the position at click
		// time rather than a position captured at bind time.
		holder.rlWrapper.setTag(holder);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class RecyclerViewHolder extends RecyclerView.ViewHolder {
		ImageView ivPhoto;
		TextView tvName;
		TextView tvState;
		RelativeLayout rlWrapper;

		public RecyclerViewHolder(View view) {
			super(view);

			ivPhoto = view.findViewById(R.id.ivPhoto);
			tvName = view.findViewById(R.id.tvName);
			tvState = view.findViewById(R.id.tvState);
			rlWrapper = view.findViewById(R.id.rlWrapper);
		}
	}

	/**
	 * One listener instance serves all rows and depends on the tag set in onBindViewHolder.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecyclerViewHolder viewHolder = (RecyclerViewHolder)v.getTag();
			int position = viewHolder.getPosition();
			Map<String, String> item = items.get(position);

			Intent intent = new Intent(context, PeopleDetailActivity.class);
			intent.putExtra(Constants.PEOPLE_ID, item.get("senderID"));
			context.startActivity(intent);
		}
	};
}
