/*
 * Shows FAQ questions in a RecyclerView and reports taps to a listener. setFaqs swaps in a list
 * and redraws every row, and a null list shows no rows. Each row holder registers itself as its
 * view's click handler and maps a click back to the current list by adapter position.
 */
package sim.hidevpn.help.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.help.model.Faq;

public class FaqAdapter extends RecyclerView.Adapter {

	private final LayoutInflater inflater;
	private final OnFaqClickListener listener;
	private List<Faq> faqs;

	public FaqAdapter(LayoutInflater inflater, OnFaqClickListener listener) {
		this.inflater = inflater;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// A null list, before setFaqs is first called, counts as zero rows.
		return faqs == null ? 0 : faqs.size();
	}

	public FaqViewHolder createHolder(ViewGroup parent, int type) {
		return new FaqViewHolder(inflater.inflate(R.layout.view_faq_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((FaqViewHolder) holder, position);
    }

	public void setFaqs(List<Faq> faqs) {
		this.faqs = faqs;
		// Redraws all rows, since the new list may differ at any position.
		notifyDataSetChanged();
	}

	public void bindHolder(FaqViewHolder holder, int position) {
		if (faqs != null)
			holder.bind(faqs.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		return createHolder(parent, type);
	}

	public interface OnFaqClickListener {
		void onFaqSelected(Faq faq);
	}

	class FaqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView titleView;

		public FaqViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			titleView = view.findViewById(R.id.textView);
		}

		/**
		 * Only the question is shown; a click passes the whole Faq, answer included, to the
		 * listener.
		 */
		private void bind(Faq faq) {
			titleView.setText(faq.question);
		}

		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();
			// A position of NO_POSITION or a missing list ends the click without calling the listener.
			if (faqs == null || position == RecyclerView.NO_POSITION)
				return;
			listener.onFaqSelected(faqs.get(position));
		}
	}
}
