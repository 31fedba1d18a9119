/*
 * Receives the outcome of an update check: no update, or an available one.
 */
package sim.hidevpn.update;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.update.model.UpdateInfo;

public interface UpdateListener extends RequestTag {

    void onNoUpdate();

    void onUpdateAvailable(UpdateInfo updateInfo);
}
