/*
 * Shows advertisers in a RecyclerView, each as an icon and a name, and reports a tapped advertiser
 * to an AdvertiserListener. setItems replaces the list and redraws every row. onCreateViewHolder
 * and onBindViewHolder hand off to createHolder and bindHolder. Each holder reads items when it is
 * clicked, so it sees the list that was set last.
 */
package sim.hidevpn.payment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.payment.model.Advertiser;

public class AdvertiserAdapter extends RecyclerView.Adapter {
    /**
     * Null until setItems is called; getItemCount reports 0 for null, so no row is bound before
     * then.
     */
    private List<Advertiser> items;

    private final Context context;
    private final LayoutInflater inflater;
    private final AdvertiserListener listener;

    public AdvertiserAdapter(Context context, AdvertiserListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.listener = listener;
    }

    @Override public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public AdvertiserHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates view_advertiser without attaching it, because RecyclerView attaches holder
        // views itself.
        return new AdvertiserHolder(inflater.inflate(R.layout.view_advertiser, parent, false));
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AdvertiserHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setItems(List<Advertiser> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void bindHolder(AdvertiserHolder holder, int position) {
        // The cast in onBindViewHolder holds because createHolder only makes AdvertiserHolder
        // instances.
        holder.bind(items.get(position));
    }

    public interface AdvertiserListener {
        void onAdvertiserSelected(Advertiser advertiser);
    }

    class AdvertiserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView name;

        public AdvertiserHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            icon = itemView.findViewById(R.id.iconImageView);
            name = itemView.findViewById(R.id.nameTextView);
        }

        private void bind(Advertiser advertiser) {
            // The advertiser builds its own icon bitmap from the adapter's context.
            icon.setImageBitmap(advertiser.getIcon(context));
            name.setText(advertiser.name);
        }

        @Override
        public void onClick(View v) {
            // The position is looked up at click time, so it refers to the current list rather
            // than the list at bind time.
            int position = getAdapterPosition();
            Advertiser advertiser = items.get(position);
            listener.onAdvertiserSelected(advertiser);
        }
    }
}
