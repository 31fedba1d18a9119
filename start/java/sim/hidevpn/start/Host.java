package sim.hidevpn.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sim.hidevpn.settings.ui.EndpointsActivity;
import sim.hidevpn.utils.ByteCodec;
import stubs.server.ApiServer;

/**
 * Plays the host's part for the start and the tests: the device's ANDROID_ID and network, the
 * user who adds the stand-in server as a private endpoint and grants the phone state, and the
 * system that runs the activities and services the app starts. Nothing else.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ApiServer server;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Called with each activity the host starts, e.g. to print or save it. */
    public java.util.function.Consumer<Activity> onScreen = a -> { };
    private Object answered;

    public Host(ApiServer server) {
        this.server = server;
        newProcess();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-" + server.getPort());
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM, while each test
     * gets a new App: drop the managers and the event bus of the last one, as a new process would.
     */
    private void newProcess() {
        try {
            for (java.lang.reflect.Field field : sim.hidevpn.App.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getName().equals("context")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            java.lang.reflect.Field bus = sim.hidevpn.utils.EventBusHelper.class.getDeclaredField("bus");
            bus.setAccessible(true);
            bus.set(null, org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sim.hidevpn.utils.EventBusHelper.register(app);
    }

    /** Stops the stand-in server. */
    public void close() {
        server.stop();
    }

    /** Starts the stand-in server and adds it as a private endpoint through the endpoints link. */
    public static Host start() throws Exception {
        ApiServer server = new ApiServer();
        server.start(0);
        Host host = new Host(server);
        host.addEndpoint(server.getUrl());
        return host;
    }

    /** A user opens the endpoints link and confirms the dialog. */
    public void addEndpoint(String url) {
        String segment = ByteCodec.encode(url).replace('/', '.').replace('+', '*').replace('=', '_');
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app://endpoints/" + segment), app, EndpointsActivity.class);
        launch(intent);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finish(current());
    }

    /** 0: no network, else ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; the system then broadcasts the change. */
    public void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public Activity launch(Intent intent) {
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (clearTask) {
                c.get().finish();
                c.pause().stop().destroy();
                activities.remove(c);
            } else if (!c.get().isFinishing()) {
                c.pause().stop();
            }
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(c);
        onScreen.accept(c.get());
        return c.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> activityClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top activity that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    public void finish(Activity activity) {
        activity.finish();
        idle();
    }

    /** Runs the main looper and what the app asked the system to start, once. */
    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                activities.remove(c);
                changed = true;
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = intent.getComponent() == null ? null
                    : services.remove(intent.getComponent().getClassName());
            if (s != null) {
                s.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("Host: no activity for " + intent);
                continue;
            }
            ComponentName component = intent.getComponent();
            if (component.getPackageName().equals(app.getPackageName())) {
                launch(intent);
                changed = true;
            }
        }
        Activity top = current();
        if (top != null && Shadows.shadowOf(top).getLastRequestedPermission() != null
                && Shadows.shadowOf(top).getLastRequestedPermission() != answered) {
            // the user grants what the screen asks for
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = Shadows.shadowOf(top).getLastRequestedPermission();
            Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            changed = true;
        }
        if (changed) {
            top = current();
            for (ActivityController<? extends Activity> c : activities) {
                if (c.get() == top && !c.get().hasWindowFocus()) {
                    c.start().resume().visible();
                }
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("Host: no service for " + intent);
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null || s.get() == null) {
            s = Robolectric.buildService(activityClass(intent), intent).create();
            services.put(name, s);
        }
        s.withIntent(intent).startCommand(0, 1);
    }

    /** Idles until the condition holds or the time runs out; true if it held. */
    public boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible TextViews (buttons included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the activity's window to the file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
