/*
 * Feeds a list view with TrafficInfo entries, one row per entry showing its toString text in the
 * forwarding_ip_view layout. setIps swaps in a new list and asks attached views to redraw, and
 * every row is reported disabled so it shows but cannot be picked.
 */
package sim.hidevpn.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.connection.model.TrafficInfo;

public class IpListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;

	private List<TrafficInfo> ips;

	public IpListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public TrafficInfo getEntry(int position) {
		return ips.get(position);
	}

	/**
	 * Keeps the caller's list reference rather than a copy, then notifies observers so the list
	 * view re-reads the count and rows.
	 */
	public void setIps(List<TrafficInfo> ips) {
		this.ips = ips;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Before setIps is first called the list is null, so the adapter reports zero rows instead
		// of failing.
		return ips == null ? 0 : ips.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = inflater.inflate(R.layout.forwarding_ip_view, parent, false);
		((TextView) v.findViewById(R.id.text)).setText(ips.get(position).toString());
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes all rows non-clickable.
		return false;
	}
}
