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
        public void onLoadFailed() {
            // Marked failed before posting so that the next reload(false) fetches again.
            settingsList.setFailed();
            EventBusHelper.post(new LoadFailedEvent());
        }

        @Override
        public void onRuleAdded(String address) {
            // The address is matched against each rule's inPort.
            ForwardingRule forwardingRule = findItem(address);
            if (forwardingRule != null) {
                if (settingsList.isLoading()) {
                    settingsList.setLoaded();
                }
                EventBusHelper.post(new RuleAddedEvent());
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
        public void onAddFailed() {
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new AddFailedEvent());
        }

        @Override
        public void onRuleEdited(String address) {
            ForwardingRule forwardingRule = findItem(address);
            // The list is fetched again: the server changed the rule, or, for an unknown address,
            // the local list is stale. Only a known rule posts the event.
            reload(true);
            if (forwardingRule != null) {
                EventBusHelper.post(new RuleEditedEvent());
            }
        }

        @Override
        public void onEditFailed() {
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new EditFailedEvent());
        }

        @Override
        public void onRuleRemoved(String address) {
            ForwardingRule forwardingRule = findItem(address);
            // The list is fetched again: the server changed the rule, or, for an unknown address,
            // the local list is stale. Only a known rule posts the event.
            reload(true);
            if (forwardingRule != null) {
                EventBusHelper.post(new RuleRemovedEvent());
            }
        }

        @Override
        public void onRemoveFailed() {
            // Failure still leaves loading, so later mutations are not blocked.
            if (settingsList.isLoading()) {
                settingsList.setLoaded();
            }
            EventBusHelper.post(new RemoveFailedEvent());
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

    public void addRule(String outPort) {
        // Ignored while loading, failed or empty.
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().addPortForwarding(outPort, callback);
        }
    }

    public void editRule(String inPort, String outPort) {
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().editPortForwarding(inPort, outPort, callback);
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

    public void removeRule(String inPort) {
        if (settingsList.isLoaded()) {
            settingsList.setLoading();
            App.getApiClient().removePortForwarding(inPort, callback);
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

    public static class RuleAddedEvent {}
    public static class AddFailedEvent {}
    public static class EditFailedEvent {}
    public static class RuleEditedEvent {}
    public static class RuleRemovedEvent {}
    public static class RemoveFailedEvent {}
    public static class LoadFailedEvent {}
    public static class ListUpdatedEvent {}
}
