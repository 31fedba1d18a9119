/*
 * Runs update checks through the API client and rebroadcasts each result on the event bus.
 * checkForUpdate clears the stored update before every request, so getUpdate returns null until a
 * new result arrives; the private listener stores an available update and posts
 * UpdateAvailableEvent, or posts NoUpdateEvent.
 */
package sim.hidevpn.update;

import sim.hidevpn.App;
import sim.hidevpn.update.model.UpdateInfo;
import sim.hidevpn.utils.EventBusHelper;

public class UpdateManager {

    private UpdateInfo update;

    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onUpdateAvailable(UpdateInfo update) {
            UpdateManager.this.update = update;
            EventBusHelper.post(new UpdateAvailableEvent(UpdateManager.this.update));
        }

        @Override
        public void onNoUpdate() {
            EventBusHelper.post(new NoUpdateEvent());
        }
    };

    public UpdateInfo getUpdate() {
        return update;
    }

    public void checkForUpdate() {
        update = null;
        App.getApiClient().checkForUpdates(listener);
    }

    public static class NoUpdateEvent {
    }

    public static class UpdateAvailableEvent {
        public final UpdateInfo update;

        public UpdateAvailableEvent(UpdateInfo update) {
            this.update = update;
        }
    }

}
