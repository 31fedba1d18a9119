package sim.hidevpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import sim.hidevpn.App;
import sim.hidevpn.R;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    @Test
    public void showsMessageAndNetworkButton() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        StarterActivity activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.messageTextView);
        assertEquals(activity.getString(R.string.wait_inet), message.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.networkSettingsButton).getVisibility());
    }
}
