/*
 * Lists forwarding rules in a RecyclerView, showing each rule's inPort and outPort and
 * highlighting at most one selected row. A row tap reports the rule and its position to a
 * PortForwardingListener. The adapter never changes the selection on a tap; the caller decides
 * whether to call setSelectedPosition or clearSelection. Selection is stored as a position rather
 * than a rule, so it is not adjusted when setPorts replaces the list.
 */
package sim.hidevpn.settings.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.settings.model.ForwardingRule;

public class PortForwardingAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    private final PortForwardingListener listener;
    private final int highlightColor;
    /**
     * Index of the highlighted row, or NO_POSITION for none, which is also the starting value.
     */
    private int selectedPosition;

    private List<ForwardingRule> ports;

    public PortForwardingAdapter(Context context, PortForwardingListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        highlightColor = android.support.v4.content.ContextCompat.getColor(context, R.color.gray_button_pressed);
        selectedPosition = RecyclerView.NO_POSITION;
    }

    @Override public int getItemCount() {
        return ports == null ? 0 : ports.size();
    }

    public PortForwardingHolder createHolder(ViewGroup parent, int viewType) {
        return new PortForwardingHolder(inflater.inflate(R.layout.view_port_forwarding, parent, false));
    }

    // Refreshes both the previously and the newly selected rows
    public void setSelectedPosition(int position) {
        // Example: moving from row 2 to row 5 notifies row 2 so it rebinds without the highlight,
        // then row 5 so it rebinds with it. NO_POSITION on either side is skipped.
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    public void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    public void setPorts(List<ForwardingRule> ports) {
        this.ports = ports;
        notifyDataSetChanged();
    }

    public void bindHolder(PortForwardingHolder holder, int position) {
        if (ports != null) {
            ForwardingRule port = ports.get(position);
            // The position is passed so bind can compare it with selectedPosition.
            holder.bind(port, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PortForwardingHolder) holder, position);
    }

    public interface PortForwardingListener {
        void onPortSelected(ForwardingRule port, int position);
    }

    class PortForwardingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View row;
        private TextView inPortText;
        private TextView outPortText;

        public PortForwardingHolder(View row) {
            super(row);
            this.row = row;
            inPortText = row.findViewById(R.id.inPortTextView);
            outPortText = row.findViewById(R.id.outPortTextView);
            row.setOnClickListener(this);
        }

        public void bind(ForwardingRule port, int position) {
            inPortText.setText(port.inPort);
            outPortText.setText(port.outPort);
            // Transparent must be set explicitly, because a reused holder
            // would otherwise keep a previous row's highlight.
            row.setBackgroundColor(selectedPosition == position ? highlightColor : Color.TRANSPARENT);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks that arrive while the row has no adapter position, such as during a removal
            // animation, are ignored.
            if (ports != null && position != RecyclerView.NO_POSITION) {
                ForwardingRule port = ports.get(position);
                listener.onPortSelected(port, position);
            }
        }
    }
}
