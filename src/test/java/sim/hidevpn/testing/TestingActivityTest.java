/*
 * Opens the testing screen, scrolls its list, and checks that tapping the "TicketActivity" row
 * opens TicketActivity.
 */
package sim.hidevpn.testing;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.hidevpn.R;
import sim.hidevpn.help.ui.TicketActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.testing.ui.TestingActivity;

/** The testing screen: a row calls the method it names, which opens that row's screen. */
@RunWith(RobolectricTestRunner.class)
public class TestingActivityTest {

    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void rowOpensItsScreen() throws Exception {
        host = Host.start();
        Activity testing = host.launch(new Intent(host.app, TestingActivity.class));
        RecyclerView list = testing.findViewById(R.id.recyclerView);
        // The RecyclerView only creates views for rows on screen, and Host.click only finds
        // visible views, so the list scrolls to bring that row into view first.
        list.scrollToPosition(14);
        host.idle();
        host.click(list, "TicketActivity");
        assertTrue(host.current() instanceof TicketActivity);
    }
}
