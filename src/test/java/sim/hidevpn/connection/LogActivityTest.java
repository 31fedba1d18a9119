/*
 * Checks that LogActivity lists the connection log live and can copy it. After connecting, the
 * test opens the log and disconnects through the widget tap intent. It then waits for the new
 * lines to show, copies through the menu and inspects the clipboard text.
 */
package sim.hidevpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import sim.hidevpn.R;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.connection.ui.LogActivity;

/** The connection log: it lists the entries as they come and copies them to the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest extends ConnectionTestBase {

    @Test
    public void listsEntriesAsTheyComeAndCopiesThem() throws Exception {
        start();
        connect();
        LogActivity.start(main);
        host.idle();
        LogActivity log = (LogActivity) host.current();
        RecyclerView rows = log.findViewById(R.id.recyclerView);
        // The list starts with one row per log entry already present.
        assertEquals(Log.getEntries().size(), rows.getAdapter().getItemCount());
        // a widget tap disconnects while the log is open: its lines come in
        int before = rows.getAdapter().getItemCount();
        ConnectorService.getWidgetTapIntent(host.app).send();
        // The wait ends when the process-finished line is logged once and the list has caught up
        // with the log.
        assertTrue(until(() -> logged("OpenVPN process finished") == 1
                && rows.getAdapter().getItemCount() == Log.getEntries().size()));
        assertTrue(rows.getAdapter().getItemCount() > before);

        Shadows.shadowOf(log).clickMenuItem(R.id.menuCopy);
        assertEquals(log.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Each copied line has a prefix before "| ". The first line's message, read after that
        // mark, starts with Running on.
        assertTrue(copied.startsWith("Running on ", copied.indexOf("| ") + 2));
        assertTrue(copied.contains("| Initialization Sequence Completed\n"));
        assertTrue(copied.contains("| OpenVPN process finished\n"));
    }
}
