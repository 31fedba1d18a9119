package sim.hidevpn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import sim.hidevpn.R;
import sim.hidevpn.settings.ui.EndpointsActivity;
import sim.hidevpn.settings.ui.SettingsActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.utils.ByteCodec;

@RunWith(RobolectricTestRunner.class)
public class EndpointsTest {
    private Host host;
    private Activity screen;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void close() {
        host.close();
    }

    private void open() {
        screen = host.launch(new Intent(host.app, EndpointsActivity.class));
    }

    private View list() {
        return screen.findViewById(R.id.recyclerView);
    }

    /** Waits until the endpoint's row shows the probe icon (R.drawable.ic_check or ic_close). */
    private boolean shows(String url, int icon) {
        return host.runUntil(10000, () -> {
            RecyclerView list = (RecyclerView) list();
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView status = list.getChildAt(i).findViewById(R.id.statusImageView);
                if (Host.texts(list.getChildAt(i)).contains(url) && status.getVisibility() == View.VISIBLE) {
                    return Shadows.shadowOf(status.getDrawable()).getCreatedFromResId() == icon;
                }
            }
            return false;
        });
    }

    /**
     * Binds an ephemeral port and closes the socket when the try block ends, so the URL points at
     * a port with no listener. This gives an endpoint whose probe fails.
     */
    private static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
     * read by reflection and called as a pull gesture would call it.
     */
    private void refresh() {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(screen.findViewById(R.id.swipeRefreshLayout), "mListener")
                .onRefresh();
    }

    /** Types the text into the add dialog and confirms it. */
    private void add(String text) {
        screen.findViewById(R.id.addFloatingActionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.endpointEditText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsEachEndpointsProbe() throws Exception {
        String dead = closedPort();
        open();
        assertTrue(shows(host.server.getUrl(), R.drawable.ic_check));
        // The input has spaces around it, but the row is later matched by the bare URL, which
        // shows that input is trimmed before it is stored.
        add("  " + dead + " ");
        assertTrue(shows(dead, R.drawable.ic_close));
        assertTrue(shows(host.server.getUrl(), R.drawable.ic_check));
        // A blank entry adds nothing, so the count stays at 2: the server's row and the dead one.
        add("   ");
        host.idle();
        assertEquals(2, ((RecyclerView) list()).getAdapter().getItemCount());
    }

    @Test
    public void refreshProbesAgain() throws Exception {
        String url = host.server.getUrl();
        open();
        assertTrue(shows(url, R.drawable.ic_check));
        host.server.stop();
        // With the server stopped, the refresh probes again and the same row flips from ic_check
        // to ic_close.
        refresh();
        assertTrue(shows(url, R.drawable.ic_close));
    }

    @Test
    public void removeCanBeUndone() {
        String url = host.server.getUrl();
        open();
        assertTrue(shows(url, R.drawable.ic_check));
        // findViewById returns the first removeButton in the list, which here belongs to the only
        // row.
        list().findViewById(R.id.removeButton).performClick();
        host.idle();
        assertFalse(Host.texts(list()).contains(url));
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.endpoint_removed)));
        // UNDO is searched in the whole window because the removal notice sits outside the
        // RecyclerView.
        host.click(screen.getWindow().getDecorView(), "UNDO");
        assertTrue(shows(url, R.drawable.ic_check));
    }

    @Test
    public void linkImportsEndpoints() throws Exception {
        String dead = closedPort();
        String call = host.server.getUrl() + "/call";
        // The link segment is ByteCodec output with '/', '+' and '=' mapped to '.', '*' and '_',
        // the same mapping Host.addEndpoint uses. The two URLs are joined by a comma, and the
        // dialog lists them one per line.
        String segment = ByteCodec.encode(dead + "," + call).replace('/', '.').replace('+', '*').replace('=', '_');
        screen = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://endpoints/" + segment), host.app, EndpointsActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(dead + "\n" + call));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(dead, R.drawable.ic_close));
        assertTrue(shows(call, R.drawable.ic_check));
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.endpoints_added)));

        // A segment that does not decode leaves the list as it is and shows the
        // unable_to_add_endpoints message instead of a dialog.
        screen = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://endpoints/not!base64"), host.app, EndpointsActivity.class));
        host.idle();
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.unable_to_add_endpoints)));
    }

    @Test
    public void listSurvivesARestart() {
        // The clock moves on first, then static state is dropped as a new process would drop it,
        // while files remain. The list must therefore come back from storage.
        host.passTime(5000);
        host.newProcess();
        // through Settings: as a process's first screen, the new ConnectionManager cancels its probe
        Activity settings = host.launch(new Intent(host.app, SettingsActivity.class));
        SettingsTest.preference(settings, "endpoints").performClick();
        host.idle();
        screen = host.current();
        assertTrue(shows(host.server.getUrl(), R.drawable.ic_check));
    }
}
