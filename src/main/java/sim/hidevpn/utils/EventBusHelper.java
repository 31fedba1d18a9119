/*
 * Routes app events through one private EventBus built with no-subscriber logging off, so posting
 * an event nobody listens for stays silent.
 */
package sim.hidevpn.utils;

public class EventBusHelper {
    private static org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).build();

    public static void register(Object subscriber) {
        // The check lets screens call register repeatedly while still being registered once.
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public static void post(Object event) {
        bus.post(event);
    }
}
