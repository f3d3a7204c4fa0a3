/*
 * Chat-style RecyclerView adapter for incidence messages. getItemViewType maps is_user true to 1
 * and false to 0. onCreateViewHolder inflates row_message_user or row_message_delikia for those
 * types, and onBindViewHolder casts the holder back by the same value before filling text and
 * date. The three methods must agree on these two values, or the cast in onBindViewHolder fails.
 */
package com.quasalix.vencafesa;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class IncidencesMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the views of a message the user wrote (view type 1).
     */
    public static class MessageUserViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView dateText;
        MessageUserViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message);
            dateText = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Holds the views of a message not written by the user (view type 0). It looks up the same ids
     * as the user holder, but in a different layout.
     */
    public static class MessageMvotViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;
        TextView dateText;

        MessageMvotViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message);
            dateText = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Held by reference; changes to the list need a notify call from the owner before they appear.
     */
    List<IncidenceMessage> messages;

    public IncidencesMessagesAdapter(List<IncidenceMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).is_user() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView dateText;
        // Reads the holder's own view type, which RecyclerView set from getItemViewType when the
        // holder was created, so each cast matches the layout that was inflated.
        if(holder.getItemViewType() == 1){
            MessageUserViewHolder messageHolder = (MessageUserViewHolder) holder;
            messageHolder.messageText.setText(messages.get(position).getText());
            dateText = messageHolder.dateText;
        }
        else{
            MessageMvotViewHolder messageHolder = (MessageMvotViewHolder) holder;
            messageHolder.messageText.setText(messages.get(position).getText());
            dateText = messageHolder.dateText;
        }
        // Both holder kinds have a date view, so the date is set once after the branch.
        dateText.setText(messages.get(position).getDateString());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 1 gets the non-user layout.
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_message_user, parent, false);

            return new MessageUserViewHolder(view);
        }
        else{
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_message_delikia, parent, false);

            return new MessageMvotViewHolder(view);
        }
    }
}
