/*
 * Drives the settings preference screen. It loads the preferences, routes taps on five action
 * entries to other screens or to an update check, and keeps the summaries of the two list
 * preferences in step with their stored values. It shows a notice when certain settings change
 * while the connection is not DISCONNECTED. The event bus subscription and the shared-preference
 * listener are both registered in onResume and removed in onPause, so update results and
 * preference changes are handled only while the fragment is resumed.
 */
package sim.hidevpn.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.ui.LogActivity;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.update.UpdateManager;
import sim.hidevpn.update.dialog.UpdateDialog;
import sim.hidevpn.update.model.UpdateInfo;
import sim.hidevpn.utils.EventBusHelper;

public class SettingsFragment extends PreferenceFragmentCompat {
    private ListPreference autoConnectPreference;
    private ListPreference protocolPreference;
    /**
     * Keys outside the switch return false.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = true;
            String key = preference.getKey();
            switch (key) {
                case "sim.hidevpn.connection_log":
                    LogActivity.start(getActivity());
                    break;
                case "sim.hidevpn.port_forwarding":
                    ForwardingActivity.start(getActivity());
                    break;
                case "sim.hidevpn.endpoints":
                    EndpointsActivity.start(getActivity());
                    handled = false;
                    break;
                case "sim.hidevpn.check_for_updates":
                    Toast.makeText(getActivity(), R.string.checking_for_updates, Toast.LENGTH_SHORT).show();
                    // The stored skipped version code is set to 0 before the check is requested.
                    // The outcome comes back as one of the UpdateManager events handled below.
                    Settings.putInt("sim.hidevpn.skipped_version_code", 0);
                    App.getUpdates().checkForUpdate();
                    break;
                case "sim.hidevpn.about":
                    AboutActivity.start(getActivity());
                    break;
                default:
                    handled = false;
            }
            return handled;
        }
    };
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "sim.hidevpn.auto_connect":
                    updateAutoConnectSummary();
                    break;
                // The protocol entry may be absent from the screen, so its summary and notice are
                // handled only when protocolPreference was found.
                case "sim.hidevpn.android_2_protocol":
                    if (protocolPreference != null) {
                        updateProtocolSummary();
                        if (App.getConnection().getStatus() != ConnectionManager.ConnectionStatus.DISCONNECTED) {
                            showChangesAppliedDialog();
                        }
                    }
                    break;
                // These three keys have no summary to refresh. They only trigger the notice while
                // the connection is not DISCONNECTED.
                case "sim.hidevpn.use_udp":
                case "sim.hidevpn.use_antidpi":
                case "sim.hidevpn.enable_malware_protection":
                    if (App.getConnection().getStatus() != ConnectionManager.ConnectionStatus.DISCONNECTED) {
                        showChangesAppliedDialog();
                    }
                    break;
            }
        }
    };

    private void updateAutoConnectSummary() {
        // The stored value must be a numeric string that indexes the array. "0" (the default)
        // picks the first entry and "1" the second. A non-numeric value throws
        // NumberFormatException, and an index past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        int autoSelection = Integer.valueOf(Settings.getString("sim.hidevpn.auto_connect", "0"));
        autoConnectPreference.setSummary(getResources().getStringArray(R.array.list_auto_connect)[autoSelection]);
    }

    private void updateProtocolSummary() {
        // Same index rule as the auto-connect summary, applied to the protocol array.
        int protocolSelection = Integer.valueOf(Settings.getString("sim.hidevpn.android_2_protocol", "0"));
        protocolPreference.setSummary(getResources().getStringArray(R.array.list_protocols_andr2)[protocolSelection]);
    }

    private void showChangesAppliedDialog() {
        if (getActivity().isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.setting_will_be_applied)
                .setPositiveButton(android.R.string.ok, null).create();
        alertDialog.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);
        autoConnectPreference = (ListPreference) getPreferenceScreen().findPreference("sim.hidevpn.auto_connect");
        protocolPreference = (ListPreference) getPreferenceScreen().findPreference("sim.hidevpn.android_2_protocol");
        // the connection log entry may be absent from the preference screen
        Preference connectionLogPreference = findPreference("sim.hidevpn.connection_log");
        if (connectionLogPreference != null) {
            connectionLogPreference.setOnPreferenceClickListener(preferenceClickListener);
        }
        // The remaining four keys are looked up without a null check, so each must exist in the
        // preference XML or this throws NullPointerException.
        findPreference("sim.hidevpn.port_forwarding").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("sim.hidevpn.endpoints").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("sim.hidevpn.check_for_updates").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("sim.hidevpn.about").setOnPreferenceClickListener(preferenceClickListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateManager.NoUpdateEvent event) {
        Toast.makeText(getActivity(), R.string.unable_to_check_for_updates, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateManager.UpdateAvailableEvent updateAvailableEvent) {
        UpdateInfo update = updateAvailableEvent.update;
        if (update != null) {
            // Only a version code above 87 opens the dialog. 88 shows it, while 87 or lower gives
            // the latest-version toast. A null update is ignored with no message.
            if (update.versionCode > 87) {
                if (!getActivity().isFinishing()) {
                    UpdateDialog.show(getActivity(), update);
                }
            } else {
                Toast.makeText(getActivity(), R.string.latest_version_is_istalled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(this);
        // Summaries are refreshed on each resume because the change listener is registered only
        // after this point and misses changes made while paused.
        updateAutoConnectSummary();
        if (protocolPreference != null) {
            updateProtocolSummary();
        }
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
}
