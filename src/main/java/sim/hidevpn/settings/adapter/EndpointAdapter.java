/*
 * Lists PrivateUri endpoints in a RecyclerView. Each row shows the endpoint's url, a status view
 * chosen from its state, and a remove button that reports the endpoint to an EndpointListener.
 * setEndpoints replaces the whole list, while updateEndpoint redraws one row found in the current
 * list. The two tinted icons are built once per adapter and shared by every row.
 */
package sim.hidevpn.settings.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.cache.model.PrivateUri;

public class EndpointAdapter extends RecyclerView.Adapter {
    // Vector drawable support for the status icons
    static {
        // Runs once when the class loads, before any adapter builds its icons, so vector drawables
        // referenced from resources can be inflated on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final LayoutInflater inflater;
    private final EndpointListener listener;
    private final Drawable closeIcon;
    private final Drawable checkIcon;

    /**
     * Null until setEndpoints is called; until then getItemCount reports 0 and binding is skipped.
     */
    private List<PrivateUri> endpoints;

    public EndpointAdapter(Context context, EndpointListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;

        closeIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_close);
        // Tinted once here; every row in the failure state shows this single drawable instance.
        android.support.v4.graphics.drawable.DrawableCompat.setTint(closeIcon, android.support.v4.content.ContextCompat.getColor(context, R.color.red));

        checkIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_check);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(checkIcon, android.support.v4.content.ContextCompat.getColor(context, R.color.green));
    }

    @Override public int getItemCount() {
        return endpoints == null ? 0 : endpoints.size();
    }

    public EndpointHolder createHolder(ViewGroup parent, int viewType) {
        return new EndpointHolder(inflater.inflate(R.layout.view_endpoint, parent, false));
    }

    public void setEndpoints(List<PrivateUri> endpoints) {
        // Only the reference is stored, so later changes the caller makes to the list appear only
        // after another notify call.
        this.endpoints = endpoints;
        notifyDataSetChanged();
    }

    public void updateEndpoint(PrivateUri endpoint) {
        if (endpoints != null) {
            // indexOf matches by equals, so the endpoint passed in has to equal an element of the
            // current list for its row to be found.
            int position = endpoints.indexOf(endpoint);
            notifyItemChanged(position);
        }
    }

    public void bindHolder(EndpointHolder holder, int position) {
        if (endpoints != null) {
            PrivateUri endpoint = endpoints.get(position);
            holder.bind(endpoint);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EndpointHolder) holder, position);
    }

    public interface EndpointListener {
        void onRemove(PrivateUri endpoint);
    }

    class EndpointHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View progressBar;
        private ImageView statusImage;
        private TextView endpointText;

        public EndpointHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            statusImage = itemView.findViewById(R.id.statusImageView);
            endpointText = itemView.findViewById(R.id.endpointTextView);

            View removeButton = itemView.findViewById(R.id.removeButton);
            // Both the whole row and the remove button route to onClick, which acts only on the
            // remove button's id.
            removeButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(PrivateUri endpoint) {
            endpointText.setText(endpoint.url);

            // STATE_NONE shows only the progress bar, STATE_FAILURE the red close icon, STATE_CONNECTED the green check. Any
            // other state changes neither view, so a recycled row keeps what its previous endpoint
            // showed.
            switch (endpoint.getState()) {
                case PrivateUri.STATE_NONE:
                    progressBar.setVisibility(View.VISIBLE);
                    statusImage.setVisibility(View.GONE);
                    break;
                case PrivateUri.STATE_FAILURE:
                    progressBar.setVisibility(View.GONE);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageDrawable(closeIcon);
                    break;
                case PrivateUri.STATE_CONNECTED:
                    progressBar.setVisibility(View.GONE);
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageDrawable(checkIcon);
                    break;
            }
        }

        @Override
        public void onClick(final View v) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the row is being removed or the data
            // changed since the last layout, so such clicks are dropped instead of reading a wrong
            // index.
            if (endpoints != null && position != RecyclerView.NO_POSITION) {
                switch (v.getId()) {
                    case R.id.removeButton:
                        PrivateUri endpoint = endpoints.get(position);
                        // The adapter leaves its own list unchanged, so the row stays until a new
                        // list is set or a change is notified.
                        listener.onRemove(endpoint);
                        break;
                }
            }
        }
    }
}
