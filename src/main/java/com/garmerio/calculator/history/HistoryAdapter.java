/*
 * Shows calculator history in a RecyclerView, one row per HistoryEntry, with the text "expression
 * = result". When a row is tapped, it passes that row's entry to an ItemClickListener. The adapter
 * keeps the list it was given, so the row count and row contents follow that list.
 * onCreateViewHolder inflates a row and looks up its text view once. onBindViewHolder then sets
 * the text and attaches the click handler, and it skips both for null entries.
 */
package com.garmerio.calculator.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmerio.calculator.R;
import com.garmerio.calculator.model.HistoryEntry;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private Context context;
    private ItemClickListener listener;

    /**
     * Package-private and read on every count and bind; a null list makes getItemCount throw
     * NullPointerException.
     */
    List<HistoryEntry> items;

    public HistoryAdapter(Context context, List<HistoryEntry> data, ItemClickListener itemClickListener) {
        this.context = context;
        items = data;
        listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Passing parent gives the row its layout params, and false leaves attaching the row to
        // RecyclerView itself.
        View view = inflater.inflate(R.layout.history_row_layout, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {
        // A null entry gets no new text and no click handler.
        if (items.get(position) != null) {
            holder.contentText.setText(items.get(position).getDisplayText());
            holder.bind(items.get(position), position, listener);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView contentText;

        ViewHolder(View itemView) {
            super(itemView);
            // The lookup is done once per holder, so later binds of this recycled view reuse it.
            contentText = (TextView) itemView.findViewById(R.id.content);
        }

        /**
         * Setting a new click listener replaces the previous one, so a recycled row reports the
         * entry it was last bound to.
         */
        public void bind(final HistoryEntry entry, int position, final ItemClickListener listener) {

            //Binding element click
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener, taps are ignored.
                    if (listener != null) {
                        listener.onItemClick(entry);
                    }
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(HistoryEntry entry);
    }
}
