/*
 * Shows log entries in a RecyclerView, one row per LogEntry, colored by its level. The list is
 * either replaced wholesale through setItems, which redraws every row, or changed one entry at a
 * time through addItem and removeItem, which tell the RecyclerView exactly which position moved.
 * Rows are inflated from view_log_item and filled by LogViewHolder.bind.
 */
package sim.hidevpn.connection.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

import sim.hidevpn.R;
import sim.hidevpn.connection.model.LogEntry;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Not final because setItems swaps in the caller's own list, so changes the caller later makes
     * to that list are not announced to the view.
     */
    private LinkedList<LogEntry> items;

    public LogAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new LinkedList<>();
    }

    public void setItems(LinkedList<LogEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(LogEntry item) {
        items.add(item);
        // The new entry is appended, so its position is the last index, e.g. 4 after the fifth
        // add.
        notifyItemInserted(items.size() - 1);
    }

    public void removeItem(LogEntry item) {
        // indexOf matches with equals, which LogEntry does not override, so only the same instance
        // is found; an entry not in the list is ignored.
        int index = items.indexOf(item);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = inflater.inflate(R.layout.view_log_item, parentViewGroup, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LogViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // Guards against setItems(null), which then reads as an empty list.
        return items == null ? 0 : items.size();
    }

    class LogViewHolder extends RecyclerView.ViewHolder {
        private TextView text;

        public LogViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.textView);
        }

        public void bind(LogEntry logEntry) {
            // Level 1 is a warning and 2 an error, the same values Log writes; any other level
            // gets white at alpha 0xB3.
            switch (logEntry.level) {
                case 1:
                    text.setTextColor(Color.YELLOW);
                    break;

                case 2:
                    text.setTextColor(Color.RED);
                    break;

                default:
                    text.setTextColor(0xB3FFFFFF);
            }
            text.setText(logEntry.toString());
        }
    }
}
