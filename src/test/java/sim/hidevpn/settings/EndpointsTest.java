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

    private View root() {
        return screen.getWindow().getDecorView();
    }

    /** The probe icon of the endpoint's row: R.drawable.ic_check, ic_close, or 0 while probing. */
    private int state(String url) {
        RecyclerView list = (RecyclerView) list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(url)) {
                ImageView icon = row.findViewById(R.id.statusImageView);
                return icon.getVisibility() != View.VISIBLE ? 0
                        : Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError(url + " not in " + Host.texts(list));
    }

    private boolean shows(String url, int icon) {
        return host.runUntil(10000, () -> Host.texts(list()).contains(url) && state(url) == icon);
    }

    private static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void refresh() {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(screen.findViewById(R.id.swipeRefreshLayout), "mListener")
                .onRefresh();
    }

    @Test
    public void listShowsEachEndpointsProbe() throws Exception {
        String dead = closedPort();
        open();
        assertTrue(shows(host.server.getUrl(), R.drawable.ic_check));

        screen.findViewById(R.id.addFloatingActionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.endpointEditText)).setText("  " + dead + " ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(dead, R.drawable.ic_close));
        assertTrue(shows(host.server.getUrl(), R.drawable.ic_check));

        screen.findViewById(R.id.addFloatingActionButton).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.endpointEditText)).setText("   ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(2, ((RecyclerView) list()).getAdapter().getItemCount());
    }

    @Test
    public void refreshProbesAgain() throws Exception {
        String url = host.server.getUrl();
        open();
        assertTrue(shows(url, R.drawable.ic_check));
        host.server.stop();
        refresh();
        assertTrue(shows(url, R.drawable.ic_close));
        host.server.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        refresh();
        assertTrue(shows(url, R.drawable.ic_check));
    }

    @Test
    public void removeCanBeUndone() {
        String url = host.server.getUrl();
        open();
        assertTrue(shows(url, R.drawable.ic_check));
        list().findViewById(R.id.removeButton).performClick();
        host.idle();
        assertFalse(Host.texts(list()).contains(url));
        assertTrue(Host.texts(root()).contains(screen.getString(R.string.endpoint_removed)));
        host.click(root(), "UNDO");
        assertTrue(shows(url, R.drawable.ic_check));
    }

    @Test
    public void linkImportsEndpoints() throws Exception {
        String dead = closedPort();
        String call = host.server.getUrl() + "/call";
        String segment = ByteCodec.encode(dead + "," + call).replace('/', '.').replace('+', '*').replace('=', '_');
        screen = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://endpoints/" + segment), host.app, EndpointsActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(dead + "\n" + call));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(dead, R.drawable.ic_close));
        assertTrue(shows(call, R.drawable.ic_check));
        assertTrue(Host.texts(root()).contains(screen.getString(R.string.endpoints_added)));

        screen = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("app://endpoints/not!base64"), host.app, EndpointsActivity.class));
        host.idle();
        assertTrue(Host.texts(root()).contains(screen.getString(R.string.unable_to_add_endpoints)));
    }

    @Test
    public void listSurvivesARestart() {
        String url = host.server.getUrl();
        host.passTime(5000);
        host.newProcess();
        open();
        assertTrue(shows(url, R.drawable.ic_check));
    }
}
