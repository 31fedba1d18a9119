package sim.hidevpn.settings;

import java.util.List;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.settings.model.ForwardingRule;

/**
 * Every API result arrives through one of these, and SettingsManager posts a separate event class
 * for each.
 */
public interface SettingsCallback extends RequestTag {
    void onEndpointSelected(String address);
    void onReload();
    void onListUpdated(List<ForwardingRule> ports);
    void onClear();
    void onRemoved(String address);
    void onReset();
    void onUpdated(String address);
    void onFailure();
}
