/*
 * Lists purchasable coin packages (CoinRate) and keeps one of them highlighted as the selection.
 * Tapping a row stores its position in selected and rebinds every row, so only that row's wrapper
 * stays pressed. Tapping the row's buy button also selects it and hands the rate to the hosting
 * activity through OnProductClick. getSelected gives the caller the current choice. Because
 * selected starts at 0, the first package counts as chosen before any tap.
 */
package com.talnerix.meetcity.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerix.meetcity.R;
import com.talnerix.meetcity.model.CoinRate;

import java.util.List;

public class CoinsRateAdapter extends RecyclerView.Adapter<CoinsRateAdapter.RecyclerViewHolder>{

    /**
     * The buy handler casts this to OnProductClick without a check, so the activity must implement
     * that interface or the first buy tap throws ClassCastException.
     */
    private Activity activity;
    private List<CoinRate> items;
    LayoutInflater inflater;
    /**
     * Index into items of the highlighted package; the click handlers set it, while
     * onBindViewHolder and getSelected read it.
     */
    int selected = 0;

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvDescription, tvCoins, tvPrice;
        ImageView ivCoins;
        Button btnBuy;
        RelativeLayout rlWrapper;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvCoins = itemView.findViewById(R.id.tvCoins);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            btnBuy = itemView.findViewById(R.id.btnBuy);
            rlWrapper = itemView.findViewById(R.id.rlWrapper);
            ivCoins = itemView.findViewById(R.id.ivCoins);
        }
    }

    public CoinsRateAdapter(Activity activity, List<CoinRate> items) {
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.coin_rate_item, parent, false);
        final RecyclerViewHolder viewHolder = new RecyclerViewHolder(view);
        // Listeners are attached once per created holder and read the holder's adapter position at
        // tap time, so a recycled row always reports the item it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) during a layout change, which would
                // make getSelected throw; such a tap is ignored.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Pressing the wrapper gives immediate feedback. notifyDataSetChanged then rebinds
                // all rows, and onBindViewHolder clears the pressed state on the previously
                // selected row.
                viewHolder.rlWrapper.setPressed(true);
                selected = viewHolder.getAdapterPosition();
                notifyDataSetChanged();
            }
        });

        viewHolder.btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                selected = viewHolder.getAdapterPosition();
                // Reads the rate at the tapped row's position, not the earlier selection, because
                // selected was just overwritten.
                CoinRate rate = items.get(selected);
                ((OnProductClick) activity).onProductClick(rate);
            }
        });

        return viewHolder;
    }

    public interface OnProductClick {
        public void onProductClick(CoinRate rate);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        CoinRate coinRate = items.get(position);
        holder.tvCoins.setText(String.valueOf(coinRate.getTitle()));
        holder.tvDescription.setText(coinRate.getDescription());
        holder.tvPrice.setText(String.valueOf(coinRate.getPrice()));

        // Both branches set the pressed state because a recycled holder keeps the state of the row
        // it showed before.
        if (position == selected) {
            holder.rlWrapper.setPressed(true);
        }
        else {
            holder.rlWrapper.setPressed(false);
        }

        // Ids "1", "2" and "3" choose the 100, 500 and 1000 coin icons; any other id leaves
        // whatever image the layout or recycled view already had.
        switch (coinRate.getId()) {
            case "1":
                holder.ivCoins.setImageResource(R.drawable.meetcoins_100_icon);
                break;
            case "2":
                holder.ivCoins.setImageResource(R.drawable.meetcoins_500_icon);
                break;
            case "3":
                holder.ivCoins.setImageResource(R.drawable.meetcoins_1000_icon);
                break;
        }
    }

    /**
     * Returns the item at selected; with an empty list, items.get throws
     * IndexOutOfBoundsException.
     */
    public CoinRate getSelected() {
        return items.get(selected);
    }
}
