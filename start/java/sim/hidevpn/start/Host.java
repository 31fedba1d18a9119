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
    private final Map<String, Service> latest = new HashMap<>();
    /** Called with each activity the host starts, e.g. to print or save it. */
    public java.util.function.Consumer<Activity> onScreen = a -> { };
    private Object answered;
    /** What the app asked other apps to show (links, shares), in order: this host has none of them. */
    public final List<Intent> outside = new ArrayList<>();
    /** The user's answer to the system's VPN consent dialog. */
    public boolean allowVpn = true;

    public Host(ApiServer server) {
        this.server = server;
        newProcess();
        shortCacheDir();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-" + server.getPort());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // no store app on this device: binding to its billing service fails, as bindService does for a service nobody has
        Shadows.shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM, while each test
     * gets a new App: drop the managers, the event bus and the connection log of the last one, as
     * a new process would.
     * Tests call it for a restart of the app's process (its files stay).
     */
    public void newProcess() {
        try {
            for (java.lang.reflect.Field field : sim.hidevpn.App.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getName().equals("context")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            java.lang.reflect.Field log = sim.hidevpn.connection.log.Log.class.getDeclaredField("entries");
            log.setAccessible(true);
            log.set(null, new java.util.concurrent.ConcurrentLinkedQueue<>());
            java.lang.reflect.Field bus = sim.hidevpn.utils.EventBusHelper.class.getDeclaredField("bus");
            bus.setAccessible(true);
            bus.set(null, org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sim.hidevpn.utils.EventBusHelper.register(app);
    }

    /**
     * A device keeps the app's cache in /data/data/<package>/cache; Robolectric's folder is longer
     * than a unix socket's path may be (108 bytes, the OpenVPN management socket lives there).
     */
    private void shortCacheDir() {
        try {
            File cache = java.nio.file.Files.createTempDirectory("app").toFile();
            cache.deleteOnExit();
            org.robolectric.util.ReflectionHelpers.setField(app.getBaseContext(), "mCacheDir", cache);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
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
        ActivityController<? extends Activity> c;
        // A device runs an activity's create to resume in one go, before any reply to what onCreate
        // sent can come in; Robolectric's steps take longer than the stand-in server's answer.
        synchronized (server) {
            c = Robolectric.buildActivity(activityClass(intent), intent).setup();
        }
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
                deliverResult(c.get());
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
        for (String name : new ArrayList<>(services.keySet())) {
            // the system ends a service that stopped itself, after the starts sent to it before
            if (Shadows.shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                if (answerVpnConsent(intent)) {
                    changed = true;
                    continue;
                }
                System.out.println("Host: no activity for " + intent);
                outside.add(intent);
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
                if (c.get() == top && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(c.get(), "mResumed")) {
                    c.start().resume().visible();
                }
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system hands the result a finished activity set to the activity below it that started it for a result. */
    private void deliverResult(Activity finished) {
        int i = 0;
        while (activities.get(i).get() != finished) {
            i++;
        }
        Object request;
        try {
            // the request code the app's start gave (-1: a plain startActivity, no result)
            request = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                    org.robolectric.shadow.api.Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
                    "getTargetAndRequestCodeForIntent", org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, finished.getIntent()));
        } catch (RuntimeException launchedByHost) {
            return;
        }
        if (i > 0 && org.robolectric.util.ReflectionHelpers.<Integer>getField(request, "requestCode") >= 0) {
            org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(finished);
            Shadows.shadowOf(activities.get(i - 1).get()).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /**
     * The system's VPN consent dialog (the intent VpnService.prepare gives): the user answers it
     * with allowVpn, and the system remembers an allowed app.
     */
    private boolean answerVpnConsent(Intent intent) {
        Intent consent = android.net.VpnService.prepare(app);
        Activity top = current();
        if (consent == null || !intent.filterEquals(consent) || top == null) {
            return false;
        }
        if (allowVpn) {
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        }
        Shadows.shadowOf(top).receiveResult(intent, allowVpn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /** The latest service of the class that the app started (it may have stopped since), or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) latest.get(type.getName());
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
            latest.put(name, s.get());
        }
        s.withIntent(intent).startCommand(0, 1);
    }

    /** The device's clock moves on by millis: what the app scheduled in that time runs, then idle(). */
    public void passTime(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * Waits until the condition holds or the time runs out, true if it held. The device's clock
     * moves on with the wait, as it does while a user waits: what the app scheduled runs.
     */
    public boolean runUntil(long millis, BooleanSupplier condition) {
        long now = System.currentTimeMillis();
        long end = now + millis;
        idle();
        while (!condition.getAsBoolean()) {
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            long before = now;
            now = System.currentTimeMillis();
            passTime(now - before);
        }
        return true;
    }

    /** The texts of the visible TextViews (buttons included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The user taps what shows the text under the view (its nearest clickable parent). */
    public void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user opens the app from the launcher: true once its main screen shows the time left (signed in). */
    public boolean startApp() {
        launch(new Intent(Intent.ACTION_MAIN, null, app, sim.hidevpn.ui.StarterActivity.class));
        return runUntil(60000, this::timeShown);
    }

    /** True while the main screen shows the time left with a valid token: the server answered its requests. */
    public boolean timeShown() {
        View time = current() instanceof sim.hidevpn.main.ui.MainActivity ? current().findViewById(sim.hidevpn.R.id.timeTextView) : null;
        return time != null && time.isShown() && sim.hidevpn.App.getAuth().hasValidToken();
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
