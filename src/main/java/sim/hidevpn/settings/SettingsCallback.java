/*
 * Receives the result of each forwarding-rule request: for add, edit and remove, either a success
 * method given the rule's address or a failure method; for loading, either the new list or a
 * failure.
 */
package sim.hidevpn.settings;

import java.util.List;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.settings.model.ForwardingRule;

public interface SettingsCallback extends RequestTag {
    void onRuleAdded(String address);
    void onLoadFailed();
    void onListUpdated(List<ForwardingRule> ports);
    void onAddFailed();
    void onRuleEdited(String address);
    void onEditFailed();
    void onRuleRemoved(String address);
    void onRemoveFailed();
}
