/*
 * Lists subscription products in a RecyclerView under two headers, with mobile products first and
 * ultimate products second, and reports a tapped product to a SubscriptionListener. setProducts
 * rebuilds a flat list of Item rows, where viewType 0 marks a header and 1 a product.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all switch on that number to pick the
 * matching holder and cast. Products of any other type are left out.
 */
package sim.hidevpn.payment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.utils.PluralUtils;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private final SubscriptionListener listener;

    /**
     * Flat rows in display order; the list is created empty in the constructor and only
     * setProducts changes it.
     */
    private final List<Item> items;

    public SubscriptionAdapter(Context context, SubscriptionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = items.get(position);

        // The casts hold because onCreateViewHolder made this holder from the same viewType that
        // getItemViewType reported for this position.
        switch (item.viewType) {
            case 0:
                ((HeaderHolder) holder).bind((HeaderItem) item);
                break;
            case 1:
                ((ProductHolder) holder).bind(((ProductItem) item).product);
                break;
        }
    }

    public void setProducts(List<PaymentDetails> products) {
        // A null list keeps the current rows but still notifies the RecyclerView; a non-null list
        // replaces all rows.
        if (products != null) {
            items.clear();
            // Both headers are always added, even when no product has their type. Example: for
            // products typed mobile, ultimate, mobile, the rows are header, mobile, mobile,
            // header, ultimate, and an empty list gives just the two headers.
            items.add(new HeaderItem(R.string.mobile_subscription, R.string.mobile_subscription_description));

            for (PaymentDetails product : products) {
                if (product.type.equals("mobile")) {
                    items.add(new ProductItem(product));
                }
            }

            items.add(new HeaderItem(R.string.ultimate_subscription, R.string.ultimate_subscription_description));

            for (PaymentDetails product : products) {
                if (product.type.equals("ultimate")) {
                    items.add(new ProductItem(product));
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1; setProducts only creates rows of those
        // two types.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                holder = new HeaderHolder(inflater.inflate(R.layout.view_subscription_header, parent, false));
                break;
            case 1:
                holder = new ProductHolder(inflater.inflate(R.layout.view_subscription, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    public interface SubscriptionListener {
        void onProductSelected(PaymentDetails product);
    }

    /**
     * Base row; viewType is the number every switch uses, and each subclass constructor fixes it.
     */
    private abstract class Item {
        public final int viewType;

        public Item(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Header row holding string resource ids, which setText(int) resolves in HeaderHolder.
     */
    private class HeaderItem extends Item {
        public final int title;
        public final int subtitle;

        public HeaderItem(int title, int subtitle) {
            super(0);

            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private class ProductItem extends Item {
        public final PaymentDetails product;

        public ProductItem(PaymentDetails product) {
            super(1);

            this.product = product;
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;

        public HeaderHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.titleTextView);
            subtitle = itemView.findViewById(R.id.subtitleTextView);
        }

        public void bind(HeaderItem item) {
            title.setText(item.title);
            subtitle.setText(item.subtitle);
        }
    }

    class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name;
        private TextView bonus;
        private TextView price;

        public ProductHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            name = itemView.findViewById(R.id.nameTextView);
            bonus = itemView.findViewById(R.id.bonusTextView);
            price = itemView.findViewById(R.id.priceTextView);
        }

        public void bind(PaymentDetails product) {
            name.setText(product.name);

            // Bonus days show as " + " followed by a plural form that PluralUtils picks from three
            // day strings. Without a bonus the view is INVISIBLE rather than GONE, so it keeps its
            // place in the layout.
            if (product.bonusDays > 0) {
                bonus.setVisibility(View.VISIBLE);
                String value = " + " + PluralUtils.formatPlural(context, product.bonusDays, R.string.day, R.string.day23, R.string.days);
                bonus.setText(value);
            } else {
                bonus.setVisibility(View.INVISIBLE);
            }

            price.setText(product.price);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            // NO_POSITION means the row is no longer in the adapter, so the click is ignored;
            // clicks on header rows are ignored too.
            if (position != RecyclerView.NO_POSITION) {
                Item item = items.get(position);
                if (item.viewType == 1) {
                    listener.onProductSelected(((ProductItem) item).product);
                }
            }
        }
    }
}
