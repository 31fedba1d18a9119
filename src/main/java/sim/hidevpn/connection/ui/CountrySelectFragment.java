/*
 * Lists the server locations returned by App.getConnection().getServers() and lets the user pick
 * one. refreshView switches between a progress bar and the list depending on whether that list is
 * null, and calls CountryAdapter.reload. reload sorts the list in place with the comparator chosen
 * by sortType and counts the AUTO or AVAILABLE entries. Rows past that count sit below a purchase
 * header and are drawn faded and disabled. A tap selects the location and switches MainActivity to
 * item 0, while a long press or the row's server button opens a dialog for choosing one of the
 * location's profiles. Pull-to-refresh, onResume and ServersUpdatedEvent all end in refreshView.
 */
package sim.hidevpn.connection.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.log.ServerNameComparator;
import sim.hidevpn.connection.log.ServerPingComparator;
import sim.hidevpn.connection.model.Profile;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.ui.NetworkTrackingFragment;

public class CountrySelectFragment
        extends NetworkTrackingFragment {
    private CountryAdapter adapter;

    private ListView listView;

    private View progressBar;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Index into the sort dialog's items: 0 sorts by ServerPingComparator and 1 by
     * ServerNameComparator. It is read from and written to Settings.
     */
    private int sortType;

    private final SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Requests a server load, then redraws from whatever getServers returns at
                    // this moment; a later ServersUpdatedEvent redraws again.
                    App.getConnection().loadServers();
                    refreshView();
                }
            };

    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem shifts positions past the locked header, so the tapped row maps to
                    // the right entry. Only available rows are enabled, so no tap arrives for the
                    // header or for locked rows.
                    ServerLocation server = (ServerLocation) adapter.getItem(position);
                    App.getConnection().selectCountry(server);
                    ((MainActivity) getActivity()).selectItem(0);
                }
            };

    private final View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the purchase button is handled: createLockedHeader attaches this listener to
            // it, and it switches MainActivity to item 3.
            switch (v.getId()) {
                case R.id.purchaseButton:
                    ((MainActivity) getActivity()).selectItem(3);

                    break;
            }
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long
                        id) {
                    ServerLocation server = (ServerLocation) adapter.getItem(position);

                    // Returning true consumes the long press; single-profile locations return
                    // false and get no dialog.
                    if (server.hasMultipleProfiles()) {
                        showServerSelectionDialog(server);
                        return true;
                    }

                    return false;
                }
            };

    /**
     * A null list from getServers means nothing is loaded yet, so the list and refresh layout are
     * hidden and the progress bar is shown unless a pull-to-refresh is still running. Otherwise
     * the refresh spinner is stopped, the list is shown and the adapter re-sorts and recounts.
     */
    private void refreshView() {
        if (App.getConnection().getServers() == null) {
            swipeRefreshLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

            if (!swipeRefreshLayout.isRefreshing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            adapter.reload();
        }

        // Makes onCreateOptionsMenu run again, so the sort item's enabled state follows whether
        // servers are loaded.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void showP2PNotAllowedDialog() {
        // No dialog is shown once the activity is finishing, because a dialog needs a live
        // activity window.
        if (getActivity().isFinishing()) {
            return;
        }

        new AlertDialog.Builder(getActivity()).setTitle(R.string.warning).setMessage(R.string
                .p2p_not_allowed_for_this_country).setPositiveButton(android.R.string.ok, null).create().show();
    }

    public static Fragment newInstance() {
        return new CountrySelectFragment();
    }

    /**
     * Shows the location's profiles in a single-choice dialog and preselects the one whose label
     * equals the current selection's label. Auto profiles appear under the localized auto string
     * instead of their own label.
     */
    private void showServerSelectionDialog(final ServerLocation server) {
        if (!getActivity().isFinishing()) {
            String selectedLabel = server.getSelected().label;
            final List<Profile> profiles = server.profiles;
            CharSequence[] profileLabels = new CharSequence[profiles.size()];
            // Stays -1, which leaves no item checked, when no label matches; if several labels
            // match, the last one wins.
            final int[] checkedItem = new int[]{-1};

            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);

                if (profile.label.equals(selectedLabel)) {
                    checkedItem[0] = i;
                }

                profileLabels[i] = profile.isAuto() ? getContext().getString(R.string.auto) : profile.label;
            }

            new AlertDialog.Builder(getActivity()).setTitle(R.string.server_selection).setSingleChoiceItems(profileLabels,
                    checkedItem[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog index goes straight into profiles because the labels were
                            // built in the same order. The location is selected first, then the
                            // profile within it.
                            App.getConnection().selectCountry(server);
                            App.getConnection().selectServer(profiles.get(which));

                            ((MainActivity) getActivity()).selectItem(0);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    private void showSortDialog() {
        if (getActivity().isFinishing()) {
            return;
        }

        // The item order must match the sortType values, since the chosen index is stored as-is: 0
        // is priority (ping comparator) and 1 is name.
        String[] items = {getString(R.string.priority), getString(R.string.name)};

        new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_by).setSingleChoiceItems(items, sortType, new DialogInterface
                .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSortType(which);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void setSortType(int type) {
        // Choosing the current type again does nothing; a new type is persisted and the list is
        // re-sorted at once.
        if (sortType != type) {
            sortType = type;
            Settings.putInt("sim.hidevpn.country_sort_type", sortType);
            adapter.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.country_selection);
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_select_country, container, false);
        listView = rootView.findViewById(R.id.listView);
        adapter = new CountryAdapter(getActivity());
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        progressBar = rootView.findViewById(R.id.progressBar);
        // Set here, before the first adapter reload, which runs from onResume once the view
        // exists; defaults to 0.
        sortType = Settings.getInt("sim.hidevpn.country_sort_type", 0);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.select_country, menu);

        // The sort item is enabled only once servers are loaded; a disabled icon is dimmed to
        // alpha 76 of 255, about 30 percent.
        boolean enabled = App.getConnection().getServers() != null;
        MenuItem item = menu.findItem(R.id.menuSort);
        item.setEnabled(enabled);

        // Any exception from fetching or dimming the icon is swallowed, so the menu is still
        // built.
        try {
            item.getIcon().setAlpha(enabled ? 255 : 76);
        } catch (Exception e) {
            // ignore
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSort:
                showSortDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ServersUpdatedEvent e) {
        // Runs on the main thread because it touches views.
        refreshView();
        adapter.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Rows are laid out by position: 0 to availableCount - 1 are available entries, availableCount
     * is the locked header when there is one, and later rows are locked entries shifted down by
     * one. With 5 entries of which 3 are available, getCount is 6, row 3 is the header, and rows 4
     * and 5 show entries 3 and 4. Rows are styled by position and not by each entry's status, so
     * the sorted order must put AUTO and AVAILABLE entries first for the styling to match.
     */
    public class CountryAdapter
            extends BaseAdapter {
        private final Context context;

        private final LayoutInflater inflater;

        private List<ServerLocation> countries;

        /**
         * True when at least one entry is neither AUTO nor AVAILABLE; it adds one row to getCount.
         */
        private boolean hasLockedHeader;

        /**
         * Number of AUTO or AVAILABLE entries, counted in reload; it is also the header's row
         * position.
         */
        private int availableCount;

        public CountryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        // Skips the locked header row that follows the available countries.
        private int toDataIndex(int position) {
            // Only positions strictly greater than availableCount shift, so the header position
            // itself maps to the first locked entry. With availableCount 3, position 3 gives index
            // 3 and position 4 also gives index 3.
            return hasLockedHeader && position > availableCount ? position - 1 : position;
        }

        private View createLockedHeader(ViewGroup parent) {
            View view = inflater.inflate(R.layout.view_country_locked_header, parent, false);
            Button button = view.findViewById(R.id.purchaseButton);
            button.setOnClickListener(purchaseClickListener);

            return view;
        }

        /**
         * Inflates a new row on every call without reusing convertView; locked rows draw the flag
         * and name at alpha 76 of 255.
         */
        private View createCountryView(ViewGroup parent, final ServerLocation server,
                                       boolean locked) {
            View view = inflater.inflate(R.layout.view_country, parent, false);

            ImageView flagImageView = view.findViewById(R.id.imageFlag);
            flagImageView.setImageBitmap(server.getFlag(getActivity()));
            flagImageView.getDrawable().setAlpha(locked ? 76 : 255);

            TextView nameTextView = view.findViewById(R.id.nameTextView);
            nameTextView.setTextColor(nameTextView.getTextColors().withAlpha(locked ? 76 : 255));
            nameTextView.setText(server.getDisplayName(context));

            View serverButton = view.findViewById(R.id.buttonServer);

            if (serverButton != null) {
                // INVISIBLE keeps the button's space in the row, unlike GONE. The click handler
                // checks the profile count again before opening the dialog.
                serverButton.setVisibility(server.hasMultipleProfiles() ? View.VISIBLE :
                        View.INVISIBLE);
                serverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!server.hasMultipleProfiles()) {
                            return;
                        }

                        showServerSelectionDialog(server);
                    }
                });
            }

            View p2pNotAllowedButton = view.findViewById(R.id.buttonP2PNotAllowed);
            // The P2P warning button shows only for locations whose p2pAllowed is false, and
            // tapping it explains the restriction in a dialog.
            p2pNotAllowedButton.setVisibility(server.p2pAllowed ? View.GONE : View.VISIBLE);
            p2pNotAllowedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showP2PNotAllowedDialog();
                }
            });

            return view;
        }

        public void reload() {
            // The sort below works in place on the list object that getServers returned.
            countries = App.getConnection().getServers();

            // With no list, hasLockedHeader is cleared and getCount returns 0, so the ListView
            // shows no rows.
            if (countries == null) {
                hasLockedHeader = false;
                notifyDataSetChanged();

                return;
            }

            // Any sortType other than 0 or 1 leaves the order unchanged.
            switch (sortType) {
                case 0:
                    Collections.sort(countries, ServerPingComparator.getInstance());
                    break;
                case 1:
                    Collections.sort(countries, ServerNameComparator.getInstance());
                    break;
            }

            availableCount = 0;

            for (int i = 0; i < countries.size(); i++) {
                ServerLocation server = countries.get(i);

                if (server.status == ServerLocation.Status.AUTO || server.status ==
                        ServerLocation.Status.AVAILABLE) {
                    availableCount++;
                }
            }

            // If every entry is available there is no header: getCount equals availableCount and
            // getView only ever takes its first branch.
            hasLockedHeader = availableCount < countries.size();
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            // Adds one row for the header when there is one; returns 0 before any list is loaded.
            return countries == null ? 0 : (hasLockedHeader ? countries.size() + 1 : countries
                    .size());
        }

        @Override
        public Object getItem(int position) {
            return countries.get(toDataIndex(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With availableCount 3, rows 0 to 2 are enabled available rows, row 3 is the purchase
            // header, and rows 4 onward are faded locked rows.
            return position < availableCount ? createCountryView(parent, countries
                    .get(toDataIndex(position)), false) :
                    position == availableCount ? createLockedHeader(parent) :
                    createCountryView(parent, countries.get(toDataIndex(position)), true);
        }

        @Override
        public boolean isEnabled(int i) {
            // Only available rows are clickable; the header's purchase button takes its clicks
            // through its own listener.
            return i < availableCount;
        }
    }
}
