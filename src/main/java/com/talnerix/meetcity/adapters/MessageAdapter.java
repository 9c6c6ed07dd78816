/*
 * Renders a chat as a ListView of Message objects, placing each message left or right depending on
 * whether its sender ID matches meID. getView recycles row views through a ViewHolder kept in the
 * view's tag. For each message it shows only one of the two photo views and one of the two time
 * labels. The photo URLs for both sides are set separately through setters and read each time a
 * row is bound, while addItem and clear change the list and refresh the view.
 */
package com.talnerix.meetcity.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.GlideApp;
import com.talnerix.meetcity.MyApplication;
import com.talnerix.meetcity.R;
import com.talnerix.meetcity.model.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private List<Message> items;
    private String meID;
    private String senderPhotoUrl;
    private String recipientPhotoUrl;
    private MyApplication app;

    public MessageAdapter(Context context, List<Message> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The context must be an Activity, because it is cast to reach the application object that
     * supplies the shared circle-crop Glide options.
     */
    public MessageAdapter(Context context, List<Message> items, String meID) {
        this.context = context;
        this.items = items;
        this.meID = meID;
        app = (MyApplication)((Activity) context).getApplication();
    }

    /**
     * Starts with an empty list that grows through addItem.
     */
    public MessageAdapter(Context context, String meID) {
        this.context = context;
        this.items = new ArrayList<>();
        this.meID = meID;
        app = (MyApplication)((Activity) context).getApplication();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses indexOf, so it returns the first index holding a message equal to the one at this
        // position.
        return items.indexOf(getItem(position));
    }

    /**
     * Appends at the end, so messages appear in the order they are added, then redraws the list.
     */
    public void addItem(Message message) {
        items.add(message);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        Message msg = items.get(position);

        Calendar createdTime = Calendar.getInstance();
        // Message times are in seconds; multiplying by 1000L keeps the product in long arithmetic.
        createdTime.setTimeInMillis(msg.getCreated() * 1000L);

        // Formats hour and minute in the device's default time zone, for example 14:05.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in its tag spares repeated findViewById calls.
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.message_list_item, null);
            holder = new ViewHolder();
            holder.tvBody = convertView.findViewById(R.id.tvBody);
            holder.ivPhotoSender = convertView.findViewById(R.id.ivPhotoSender);
            holder.ivPhotoRecipient = convertView.findViewById(R.id.ivPhotoRecipient);
            holder.llRow = convertView.findViewById(R.id.llRow);
            holder.tvTimeSender = convertView.findViewById(R.id.tvTimeSender);
            holder.tvTimeRecipient = convertView.findViewById(R.id.tvTimeRecipient);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.tvBody.setText(msg.getMessage());

        // if message to me
        if (!meID.equals(msg.getSenderID())) {
            // Each branch sets gravity, background, text colour and all four visibilities, because
            // a recycled row may last have shown a message from the other side.
            holder.llRow.setGravity(Gravity.LEFT);
            holder.tvBody.setBackgroundResource(R.drawable.message_bg_recipient);
            holder.tvBody.setTextColor(ContextCompat.getColor(context, R.color.chat_recipient_text));

            holder.ivPhotoSender.setVisibility(View.GONE);
            holder.ivPhotoRecipient.setVisibility(View.VISIBLE);
            holder.tvTimeRecipient.setVisibility(View.VISIBLE);
            holder.tvTimeSender.setVisibility(View.GONE);

            holder.tvTimeRecipient.setText(format.format(createdTime.getTime()));

            // Load recipient photo
            GlideApp.with(context.getApplicationContext())
                .load(recipientPhotoUrl)
                .apply(app.getGlideCircleCrop())
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(holder.ivPhotoRecipient);
        } else {
            holder.llRow.setGravity(Gravity.RIGHT);
            holder.tvBody.setBackgroundResource(R.drawable.message_bg);
            holder.tvBody.setTextColor(ContextCompat.getColor(context, R.color.white));

            holder.ivPhotoSender.setVisibility(View.VISIBLE);
            holder.ivPhotoRecipient.setVisibility(View.GONE);
            holder.tvTimeRecipient.setVisibility(View.GONE);
            holder.tvTimeSender.setVisibility(View.VISIBLE);

            holder.tvTimeSender.setText(format.format(createdTime.getTime()));

            // Load sender photo
            GlideApp.with(context.getApplicationContext())
                .load(senderPhotoUrl)
                .apply(app.getGlideCircleCrop())
                .thumbnail(Constants.THUMBNAIL_MULTIPLIER)
                .into(holder.ivPhotoSender);
        }
        return convertView;
    }

    /**
     * The URL is read only when rows are bound, so setting it does not redraw rows already on
     * screen.
     */
    public void setRecipientPhotoUrl(String url) {
        recipientPhotoUrl = url;
    }

    public void setSenderPhotoUrl(String url) {
        senderPhotoUrl = url;
    }

    /**
     * Empties the list in place, so a list passed to a constructor is cleared as well.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvBody;
        ImageView ivPhotoSender;
        ImageView ivPhotoRecipient;
        ImageView ivMessageBg;
        LinearLayout llRow;
        TextView tvTimeSender;
        TextView tvTimeRecipient;
    }
}
