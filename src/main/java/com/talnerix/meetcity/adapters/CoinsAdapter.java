/*
 * Shows a list of Coin records in a RecyclerView, one coins_history_item row per entry, with
 * description, coin amount, balance and a relative date. The adapter keeps the caller's list
 * reference and reads it on every bind. Changes to that list appear only after the caller notifies
 * the adapter.
 */
package com.talnerix.meetcity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnerix.meetcity.R;
import com.talnerix.meetcity.model.Coin;

import java.util.List;

public class CoinsAdapter extends RecyclerView.Adapter<CoinsAdapter.RecyclerViewHolder>{

    private Context context;
    private List<Coin> items;
    LayoutInflater inflater;

    /**
     * Looks up the row's text views once per inflated row, so binding does not search the view
     * tree again.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription, tvCoins, tvBalance, tvDate;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvCoins = itemView.findViewById(R.id.tvCoins);
            tvBalance = itemView.findViewById(R.id.tvBalance);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }

    public CoinsAdapter(Context context, List<Coin> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.coins_history_item, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Coin coin = items.get(position);
        long now = System.currentTimeMillis();
        // created is multiplied by 1000, treating it as seconds since the epoch and converting it
        // to milliseconds. DAY_IN_MILLIS as the minimum resolution means the text is given in
        // days, never hours or minutes.
        CharSequence date = DateUtils.getRelativeTimeSpanString(coin.getCreated() * 1000L, now, DateUtils.DAY_IN_MILLIS);
        holder.tvDescription.setText(coin.getDescription());
        holder.tvCoins.setText(String.valueOf(coin.getCoins()));

        // Zero or negative balances hide the view.
        if (coin.getBalance() > 0) {
            // Visibility is set in both branches because rows are recycled; a balance hidden for
            // an earlier row would otherwise stay hidden.
            holder.tvBalance.setVisibility(View.VISIBLE);
            holder.tvBalance.setText(String.valueOf(coin.getBalance()));
        }
        else {
            holder.tvBalance.setVisibility(View.GONE);
        }

        Resources resources = context.getResources();

        // Positive amounts are black, and zero or negative amounts are red; for example, 50 is
        // black while 0 and -50 are red. Both branches set a colour so recycled rows do not keep
        // the previous colour.
        if (coin.getCoins() > 0) {
            holder.tvCoins.setTextColor(resources.getColor(R.color.black));
        }
        else {
            holder.tvCoins.setTextColor(resources.getColor(R.color.red));
        }

        holder.tvDate.setText(date);
    }
}
