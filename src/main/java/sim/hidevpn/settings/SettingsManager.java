package sim.hidevpn.settings;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import sim.hidevpn.App;
import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.settings.model.ForwardingRule;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.Resource;

/**
 * Holds the port-forwarding rules and turns each API callback into a bus event. Mutations start
 * only from the loaded state and switch to loading, so further requests are ignored until a
 * callback arrives.
 */
public class SettingsManager {
    private Resource<List<ForwardingRule>> settingsList = new Resource<>();

    private final SettingsCallback callback = new SettingsCallback() {
        @Override
        public void onReload() {
            // Marked failed before posting so that the next reload(false) fetches again.
            settingsList.setFailed();
            EventBusHelper.post(new ReloadEvent());
        }

        @Override
        public void onEndpointSelected(String endpoint) {
            // The address is matched against each rule's inPort.
            ForwardingRule port = findItem(endpoint);
            if (port != null) {
                if (settingsList.isLoading()) {
                    settingsList.setLoaded();
                }
                EventBusHelper.post(new SelectedEvent());
            } else {
                // Unknown item: the local list is stale, fetch it again
                reload(true);
            }
        }

        @Override
        public void onListUpdated(List<ForwardingRule> ports) {
            // The list reference is replaced as a whole, not merged.
            settingsList.value = ports;
            settingsList.setLoaded();
            EventBusHelper.post(new ListUpdatedEvent());
        }

        @Override
        public void onClear() {
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new ClearEvent());
        }

        @Override
        public void onRemoved(String address) {
            ForwardingRule forwardingRule = findItem(address);
            // The list is fetched again: the server changed the rule, or, for an unknown address,
            // the local list is stale. Only a known rule posts the event.
            reload(true);
            if (forwardingRule != null) {
                EventBusHelper.post(new RemovedEvent());
            }
        }

        @Override
        public void onReset() {
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new ResetEvent());
        }

        @Override
        public void onUpdated(String address) {
            ForwardingRule forwardingRule = findItem(address);
            // The list is fetched again: the server changed the rule, or, for an unknown address,
            // the local list is stale. Only a known rule posts the event.
            reload(true);
            if (forwardingRule != null) {
                EventBusHelper.post(new UpdatedEvent());
            }
        }

        @Override
        public void onFailure() {
            // Failure still leaves loading, so later mutations are not blocked.
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new FailureEvent());
        }
    };

    public SettingsManager() {
        // Registered here so the auth events below reach this object.
        EventBusHelper.register(this);
    }

    /**
     * Returns the first rule with a matching inPort. With no list yet it returns null, which the
     * callbacks treat as unknown and answer with a forced reload.
     */
    private ForwardingRule findItem(String address) {
        if (settingsList.value != null) {
            for (ForwardingRule forwardingRule : settingsList.value) {
                if (forwardingRule.inPort.equals(address)) return forwardingRule;
            }
        }
        return null;
    }

    public Resource<List<ForwardingRule>> getSettings() {
        return settingsList;
    }

    public void deleteEndpoint(String address) {
        // Ignored while loading, failed or empty.
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().deletePortForwarding(address, callback);
        }
    }

    public void addEndpoint(String inPort, String outPort) {
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().addPortForwarding(inPort, outPort, callback);
        }
    }

    public void reload(boolean force) {
        // Without force, a fetch starts only when the resource is empty or failed; a loaded list
        // is kept.
        if (force || settingsList.isEmpty() || settingsList.isFailed()) {
            settingsList.setLoading();
            App.getApiClient().loadPortForwardings(callback);
        }
    }

    public void enableEndpoint(String address) {
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().enablePortForwarding(address, callback);
        }
    }

    /**
     * Each auth change resets the list alike; none of them starts a fetch here.
     */
    @Subscribe
    public void onEvent(AuthManager.TokenReceived event) {
        settingsList.reset();
    }

    @Subscribe
    public void onEvent(AuthManager.LogoutEvent event) {
        settingsList.reset();
    }

    @Subscribe
    public void onEvent(AuthManager.LoginSucceeded event) {
        settingsList.reset();
    }

    public static class SelectedEvent {}
    public static class ClearEvent {}
    public static class ResetEvent {}
    public static class RemovedEvent {}
    public static class UpdatedEvent {}
    public static class FailureEvent {}
    public static class ReloadEvent {}
    public static class ListUpdatedEvent {}
}
