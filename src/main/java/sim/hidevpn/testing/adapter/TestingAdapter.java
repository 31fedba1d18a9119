/*
 * Binds a list of TestingItem rows to a RecyclerView. Each row's type field serves as the view
 * type and picks the holder: type 0 rows get a header layout, and type 1 rows get a clickable
 * action layout. A click on an action row looks up the item at the holder's current adapter
 * position and passes it, cast to ActionItem, to the listener set through
 * setOnActionClickListener. setItems replaces the list and refreshes every row, and until it is
 * called the adapter reports no rows.
 */
package sim.hidevpn.testing.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.testing.model.ActionItem;
import sim.hidevpn.testing.model.TestingItem;

public class TestingAdapter extends RecyclerView.Adapter {

    public interface OnActionClickListener {
        void onActionSelected(ActionItem item);
    }

    private final LayoutInflater inflater;
    private List<TestingItem> items;
    private OnActionClickListener itemClickListener;

    /**
     * Header rows only show the title and take no clicks.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.headerTextView);
        }

        public void bind(TestingItem item) {
            titleView.setText(item.title);
        }
    }

    class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;

        public ActionViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener, so the one listener set here serves every item
            // this holder is later rebound to.
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.textView);
        }

        public void bind(TestingItem item) {
            titleView.setText(item.title);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                int pos = getAdapterPosition();
                // The cast works because each type 1 row in the shown code is an ActionItem, whose
                // constructor sets type 1. With no listener set, a click does nothing.
                itemClickListener.onActionSelected((ActionItem)items.get(pos));
            }
        }
    }

    public TestingAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<TestingItem> items) {
        this.items = items;
        // The list is stored by reference, not copied, so later changes to it appear only after
        // another notify call.
        notifyDataSetChanged();
    }

    public void setOnActionClickListener(OnActionClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View types other than 0 and 1 leave the holder null, so getItemViewType must only
        // produce these two values.
        switch (viewType) {
            case 0:
                holder = new HeaderViewHolder(inflater.inflate(R.layout.view_testing_header_item, parent, false));
                break;
            case 1:
                holder = new ActionViewHolder(inflater.inflate(R.layout.view_testing_action_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TestingItem item = items.get(position);

        // Switching on the item's type matches the holder's class, because getItemViewType returns
        // this same field and the holder was created for it.
        switch (item.type) {
            case 0:
                ((HeaderViewHolder)viewHolder).bind(item);
                break;
            case 1:
                ((ActionViewHolder)viewHolder).bind(item);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems, counts as zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }
}
