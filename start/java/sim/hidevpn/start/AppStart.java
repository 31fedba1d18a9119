/*
 * Starts the app from the launcher's StarterActivity with Host and follows it to MainActivity,
 * printing each screen and saving it as a PNG. The onScreen hook reports every activity the host
 * launches. Once the main screen's country and time views show text, the final state is captured
 * as well and the server stops.
 */
package sim.hidevpn.start;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sim.hidevpn.R;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.ui.StarterActivity;

/**
 * The start: the stand-in API server and the app under Robolectric, from the launcher's
 * StarterActivity to MainActivity. For each screen it prints the activity, its title and its
 * visible texts, and writes target/screens/NN-Activity.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * A counter numbers the screenshot files in launch order, one per show call.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Host host = Host.start();
        System.out.println("Stand-in API server: " + host.server.getUrl());
        // Consumer cannot throw checked exceptions, so failures from show are wrapped in
        // IllegalStateException.
        host.onScreen = a -> {
            try {
                show(a);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        host.launch(new Intent(Intent.ACTION_MAIN, null, host.app, StarterActivity.class));
        // This waits up to 60 s for MainActivity with the three text views non-empty. The result
        // is not checked, so the last screen is captured even after a timeout.
        host.runUntil(60000, () -> host.current() instanceof MainActivity
                && shows(host.current(), R.id.locationCountryTextView)
                && shows(host.current(), R.id.selectedCountryTextView) && shows(host.current(), R.id.timeTextView));
        // The launch-time capture happens before data arrives, so the main screen is shown again
        // with its texts filled in.
        show(host.current());
        host.close();
    }

    private static boolean shows(Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        return view != null && !Host.texts(view).isEmpty();
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " \"" + activity.getTitle() + "\"");
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        // With the counter at 3 and MainActivity, the format gives
        // target/screens/03-MainActivity.png.
        File png = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        Host.screenshot(activity, png);
        System.out.println("   (" + png + ")");
    }
}
