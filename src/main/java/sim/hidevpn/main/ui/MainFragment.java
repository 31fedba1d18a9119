/*
 * Shows the main screen: the remaining account time, the current location and IP, the chosen
 * server country, and a connect/disconnect button. Each section has a refresh method that reads
 * the shared ConnectionManager and sets text and visibility, and onResume runs all of them.
 * ConnectionManager events delivered on the main thread then refresh only the affected section.
 * Clicks either act on the connection directly, open dialogs (IP choice, port forwarding,
 * country-change warning), or ask MainActivity to switch drawer items.
 */
package sim.hidevpn.main.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.connection.model.Profile;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.connection.model.TrafficInfo;
import sim.hidevpn.main.adapter.IpListAdapter;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.ui.NetworkTrackingFragment;
import sim.hidevpn.utils.TimeFormat;

public class MainFragment extends NetworkTrackingFragment {
	private ConnectionManager connection;
	private LayoutInflater inflater;
	/**
	 * Built once per created view and reused each time the port-forwarding dialog opens.
	 */
	private IpListAdapter ipAdapter;

	// UI stuff.
	private View timeProgress;
	private TextView timeHeader;
	private TextView timeText;
	private Button purchaseButton;
	private View addHourLayout;
	private Button addHourButton;
	private Button earnHoursButton;
	private View locationLayout;
	private View locationProgress;
	private TextView locationCountry;
	private TextView ipText;
	private View selectIpButton;
	private View forwardingButton;
	private View selectedCountryLayout;
	private View selectedCountryProgress;
	private ImageView selectedCountryImage;
	private TextView selectedCountryText;
	private TextView selectedServerText;
	private Button connectButton;

	/**
	 * Records whether the last full time refresh chose the day format (remaining time of 86400
	 * seconds or more), so updateTimeText can tell when the format has to switch.
	 */
	private boolean showDays;

	/**
	 * For automatic selection, describes the fastest country as "country name, profile label",
	 * using that country's fastest profile when its selected profile is itself AUTO. For a fixed
	 * country, returns the selected profile's label unless it is AUTO. In every other case it
	 * returns null, which hides the server line.
	 */
	private String describeServer(ServerLocation serverLocation) {
		if (serverLocation.status == ServerLocation.Status.AUTO) {
			ServerLocation location = App.getConnection().findFastestCountry();
			if (location != null) {
				Profile profile = location.getSelected();
				if (profile.equals(Profile.AUTO)) {
					profile = location.getFastest();
				}
				if (profile != null) {
					return String.format("%s, %s", location.getDisplayName(getActivity()), profile.label);
				}
			}
		} else {
			Profile profile = serverLocation.getSelected();
			if (!profile.equals(Profile.AUTO)) {
				return profile.label;
			}
		}
		return null;
	}

	public static MainFragment newInstance() {
		return new MainFragment();
	}

	/**
	 * While the time is unknown only the progress bar shows. Otherwise the remaining time picks
	 * one of three states. For example, 90000 seconds shows the time with no buttons, 3600 shows
	 * the time plus the add-hour area, and 0 shows "time is out" with the purchase button and the
	 * add-hour area.
	 */
	private void refreshTimeViews() {
		if (connection.isTimeUnknown()) {
			timeProgress.setVisibility(View.VISIBLE);
			timeHeader.setVisibility(View.INVISIBLE);
			timeText.setVisibility(View.INVISIBLE);
			purchaseButton.setVisibility(View.GONE);
			addHourLayout.setVisibility(View.GONE);
		} else {
			timeProgress.setVisibility(View.GONE);
			timeHeader.setVisibility(View.VISIBLE);
			int remainingSeconds = connection.getRemainingSeconds();
			// showDays is set before updateTimeText runs below. That makes the check there see no
			// change, so it does not call back into this method unless the remaining time crosses
			// the one-day boundary between the two reads.
			showDays = remainingSeconds >= 86400;
			if (remainingSeconds >= 86400) {
				timeHeader.setText(R.string.time);
				timeText.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.GONE);
				addHourLayout.setVisibility(View.GONE);
			} else if (remainingSeconds > 0) {
				timeHeader.setText(R.string.time);
				timeText.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.GONE);
				addHourLayout.setVisibility(View.VISIBLE);
			} else {
				timeHeader.setText(R.string.time_is_out);
				timeText.setVisibility(View.INVISIBLE);
				purchaseButton.setVisibility(View.VISIBLE);
				addHourLayout.setVisibility(View.VISIBLE);
			}
			int extraSeconds = connection.getExtraSeconds();
			addHourButton.setText("+1/" + extraSeconds);
			// With extra seconds available the add-hour button is offered; with none, the
			// earn-hours button takes its place.
			if (extraSeconds > 0) {
				addHourButton.setVisibility(View.VISIBLE);
				earnHoursButton.setVisibility(View.GONE);
			} else {
				addHourButton.setVisibility(View.GONE);
				earnHoursButton.setVisibility(View.VISIBLE);
			}
			updateTimeText();
		}
	}

	/**
	 * Called on every time tick, so usually only the text changes. At one day or more the text is
	 * formatted as days, which needs an attached activity for resources; below that it is
	 * formatted as a clock duration.
	 */
	private void updateTimeText() {
		int remainingSeconds = connection.getRemainingSeconds();
		// Switching between day and clock display needs the full layout refresh.
		if (remainingSeconds >= 86400 != showDays) {
			refreshTimeViews();
		}
		if (remainingSeconds >= 86400) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				String formatDays = TimeFormat.formatDays(activity, remainingSeconds);
				timeText.setText(formatDays);
			}
		} else {
			String time = TimeFormat.formatDuration(remainingSeconds);
			timeText.setText(time);
		}
	}

	/**
	 * Reloads the connection data, then rebuilds the time section from the reloaded values.
	 */
	private void addHour() {
		connection.reload();
		refreshTimeViews();
	}

	private void updateLocation() {
		// While authentication is pending, the location block is hidden behind a progress bar.
		if (connection.isAuthPending()) {
			locationProgress.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.INVISIBLE);
		} else {
			locationProgress.setVisibility(View.GONE);
			locationLayout.setVisibility(View.VISIBLE);
			String countryCode = connection.getCountryCode();
			String city = connection.getCity();
			String ip = connection.getCurrentIp();
			if (city != null && city.length() > 0) {
				// A non-empty city is added after the country name as "Country, city".
				locationCountry.setText(String.format("%s, %s", ServerLocation.getCountryName(countryCode), city));
			} else {
				locationCountry.setText(ServerLocation.getCountryName(countryCode));
			}
			ipText.setText("IP: " + ip);
			ArrayList<String> hosts = connection.getHosts();
			// The IP chooser is offered only when there is more than one host to switch between.
			if (hosts != null && hosts.size() > 1) {
				selectIpButton.setVisibility(View.VISIBLE);
			} else {
				selectIpButton.setVisibility(View.GONE);
			}
			ArrayList<TrafficInfo> forwardings = connection.getForwardings();
			if (forwardings != null && forwardings.size() > 0) {
				forwardingButton.setVisibility(View.VISIBLE);
			} else {
				forwardingButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rows are disabled by the adapter and the item listener is null, so the dialog only lists the
	 * forwardings.
	 */
	private void showForwarding() {
		if (!getActivity().isFinishing()) {
			ipAdapter.setIps(connection.getForwardings());

			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.port_forwarding)
					.setAdapter(ipAdapter, null)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
		}
	}

	private void showIpChooser() {
		if (!getActivity().isFinishing()) {
			String selected = connection.getCurrentIp();
			final ArrayList<String> hosts = connection.getHosts();
			// With no host list, the chooser button is hidden instead of a dialog being shown.
			if (hosts == null) {
				selectIpButton.setVisibility(View.GONE);
			} else {
				CharSequence[] ips = new CharSequence[hosts.size()];
				// If the current IP is not among the hosts, -1 leaves every choice unchecked.
				int selectedItem = -1;
				for (int i = 0; i < hosts.size(); i++) {
					String ip = hosts.get(i);
					if (ip.equals(selected)) {
						selectedItem = i;
					}
					ips[i] = ip;
				}
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.select_ip)
						.setSingleChoiceItems(ips, selectedItem, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Picking a host loads its profile and refreshes the location
								// before the dialog closes.
								applySelectedIp(hosts.get(which));
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			}
		}
	}

	private void chooseCountry() {
		// The warning appears only while the user still allows it and the connection is not fully
		// disconnected; otherwise it goes straight to the country-selection drawer item.
		boolean showWarning = Settings.getBoolean("sim.hidevpn.is_able_to_show_country_change_dialog", true);
		showWarning = showWarning && connection.getStatus() != ConnectionManager.ConnectionStatus.DISCONNECTED;
		if (showWarning) {
			showCountryWarning();
		} else {
			((MainActivity) getActivity()).selectItem(2);
		}
	}

	private void showCountryWarning() {
		if (!getActivity().isFinishing()) {
			View layout = inflater.inflate(R.layout.dialog_change_country_warning, null);

			final CheckBox checkBox = layout.findViewById(R.id.checkBoxDoNotShowAgain);

			new AlertDialog.Builder(getActivity())
					.setView(layout)
					.setTitle(R.string.warning)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity) getActivity()).selectItem(2);
								}
							}).setNegativeButton(R.string.cancel, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// The dismiss listener runs however the dialog closes (OK, cancel or
						// back), so the "do not show again" box is saved in every case.
						@Override
						public void onDismiss(DialogInterface dialog) {
							Settings.putBoolean("sim.hidevpn.is_able_to_show_country_change_dialog", !checkBox.isChecked());
						}
					}).create().show();
		}
	}

	private void updateSelectedCountry() {
		// A null server list means the servers are not loaded yet, so a progress bar replaces the
		// country block.
		if (App.getConnection().getServers() == null) {
			selectedCountryLayout.setVisibility(View.INVISIBLE);
			selectedCountryProgress.setVisibility(View.VISIBLE);
		} else {
			selectedCountryLayout.setVisibility(View.VISIBLE);
			selectedCountryProgress.setVisibility(View.INVISIBLE);
			ServerLocation selectedCountry = connection.getSelectedCountry();
			Bitmap flag = selectedCountry.getFlag(getActivity());
			selectedCountryImage.setImageBitmap(flag);
			selectedCountryText.setText(selectedCountry.getDisplayName(getActivity()));
			String description = describeServer(selectedCountry);
			if (description == null) {
				selectedServerText.setVisibility(View.GONE);
			} else {
				selectedServerText.setVisibility(View.VISIBLE);
				selectedServerText.setText(description);
			}
		}
	}

	/**
	 * Sets the label and tint for each connection status. Disconnecting hides the IP and
	 * forwarding buttons, while disconnected and connected both refresh the location. Enabling is
	 * decided separately, so events that change only availability can update it alone.
	 */
	private void updateConnectButton() {
		AppCompatButton button = (AppCompatButton) connectButton;
		switch (connection.getStatus()) {
			case DISCONNECTED:
				connectButton.setText(R.string.connect);
				button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.blue_button_color));
				updateLocation();
				break;
			case DISCONNECTING:
				forwardingButton.setVisibility(View.GONE);
				selectIpButton.setVisibility(View.GONE);
				connectButton.setText(R.string.disconnecting);
				button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.gray_button_color));
				break;
			case CONNECTING:
				connectButton.setText(R.string.cancel);
				button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.gray_button_color));
				break;
			case CONNECTED:
				connectButton.setText(R.string.disconnect);
				button.setSupportBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.gray_button_color));
				updateLocation();
				break;
		}
		updateConnectEnabled();
	}

	private void updateConnectEnabled() {
		switch (connection.getStatus()) {
			case DISCONNECTED:
				// When disconnected, connecting is allowed only if the manager reports AVAILABLE.
				// The button is blocked while disconnecting and enabled while connecting or
				// connected, where it acts as cancel or disconnect.
				connectButton.setEnabled(connection.getAvailability() == ConnectionManager.AvailabilityState.AVAILABLE);
				break;
			case DISCONNECTING:
				connectButton.setEnabled(false);
				break;
			default:
				connectButton.setEnabled(true);
				break;
		}
	}

	private void applySelectedIp(String ip) {
		connection.fetchProfile(ip);
		updateLocation();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves every clickable view and dispatches on the view id. The purchase
			// and earn-hours buttons switch MainActivity's drawer to identifiers 3 and 4.
			switch (v.getId()) {
				case R.id.selectedCountryLayout:
					chooseCountry();
					break;
				case R.id.connectButton:
					// The same button starts the connector service when disconnected and stops it
					// in any other status.
					if (connection.getStatus() == ConnectionManager.ConnectionStatus.DISCONNECTED) {
						ConnectorService.start(getActivity());
					} else {
						ConnectorService.stop(getActivity());
					}
					break;
				case R.id.timeTextView:
					connection.stop();
					refreshTimeViews();
					break;
				case R.id.purchaseButton:
					((MainActivity) getActivity()).selectItem(3);
					break;
				case R.id.addHourButton:
					addHour();
					break;
				case R.id.earnHoursButton:
					((MainActivity) getActivity()).selectItem(4);
					break;
				case R.id.locationLayout:
					// Clearing the session and then refreshing the location redraws the location
					// block from the cleared state.
					connection.clearSession();
					updateLocation();
					break;
				case R.id.forwardingButton:
					showForwarding();
					break;
				case R.id.selectIpButton:
					showIpChooser();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept for the country-warning dialog and handed to the IP adapter to
		// inflate its rows.
		this.inflater = inflater;

		getActivity().setTitle(R.string.app_name);
		connection = App.getConnection();
		ipAdapter = new IpListAdapter(inflater);

		View layout = inflater.inflate(R.layout.fragment_main, container, false);

		timeProgress = layout.findViewById(R.id.timeProgressBar);
		timeHeader = layout.findViewById(R.id.timeHeaderTextView);
		timeText = layout.findViewById(R.id.timeTextView);
		timeText.setOnClickListener(clickListener);
		purchaseButton = layout.findViewById(R.id.purchaseButton);
		purchaseButton.setOnClickListener(clickListener);
		addHourLayout = layout.findViewById(R.id.addHourLayout);
		addHourButton = layout.findViewById(R.id.addHourButton);
		addHourButton.setOnClickListener(clickListener);
		earnHoursButton = layout.findViewById(R.id.earnHoursButton);
		earnHoursButton.setOnClickListener(clickListener);
		locationLayout = layout.findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(clickListener);
		locationProgress = layout.findViewById(R.id.locationProgressBar);
		locationCountry = layout.findViewById(R.id.locationCountryTextView);
		ipText = layout.findViewById(R.id.ipTextView);
		selectIpButton = layout.findViewById(R.id.selectIpButton);
		selectIpButton.setOnClickListener(clickListener);
		forwardingButton = layout.findViewById(R.id.forwardingButton);
		forwardingButton.setOnClickListener(clickListener);
		selectedCountryLayout = layout.findViewById(R.id.selectedCountryLayout);
		selectedCountryLayout.setOnClickListener(clickListener);
		selectedCountryProgress = layout.findViewById(R.id.selectedCountryProgressBar);
		selectedCountryImage = layout.findViewById(R.id.selectedCountryImageView);
		selectedCountryText = layout.findViewById(R.id.selectedCountryTextView);
		selectedServerText = layout.findViewById(R.id.selectedServerTextView);
		connectButton = layout.findViewById(R.id.connectButton);
		connectButton.setOnClickListener(clickListener);

		return layout;
	}

	/**
	 * Each subscriber refreshes only the section its event affects, so the screen stays in step
	 * with the connection without a full rebuild.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.AvailabilityEvent event) {
		updateConnectEnabled();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.ConnectionStatusEvent event) {
		updateConnectButton();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.ForwardingsUpdatedEvent event) {
		updateLocation();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.AuthChangedEvent event) {
		updateLocation();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.TrafficEvent event) {
		refreshTimeViews();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.TimeTickEvent event) {
		updateTimeText();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.CountrySelectedEvent event) {
		updateSelectedCountry();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ConnectionManager.TimeExpiredEvent event) {
		refreshTimeViews();
	}

	@Override
	public void onResume() {
		// Every section is rebuilt here from the connection's current state when the fragment
		// becomes visible.
		super.onResume();
		connection.stop();
		refreshTimeViews();
		updateLocation();
		updateSelectedCountry();
		updateConnectButton();
		updateConnectEnabled();
	}
}
