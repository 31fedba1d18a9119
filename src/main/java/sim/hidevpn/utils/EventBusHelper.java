package sim.hidevpn.utils;

public class EventBusHelper {
    /**
     * A single instance, built at class load and shared by every caller.
     */
    private static org.greenrobot.eventbus.c bus = org.greenrobot.eventbus.c.a().a(false).a();

    public static void register(Object subscriber) {
        if (!bus.b(subscriber)) {
            bus.a(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        bus.c(subscriber);
    }

    public static void post(Object event) {
        bus.d(event);
    }
}
