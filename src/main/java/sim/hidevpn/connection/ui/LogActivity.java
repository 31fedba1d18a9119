/*
 * Shows the connection log from Log in a RecyclerView that is kept scrolled to the newest entry.
 * onResume replaces all rows with Log.getEntries(), and between resumes the LogAddedEvent and
 * LogRemovedEvent handlers apply single additions and removals on the main thread. The options
 * menu copies Log.dump() to the clipboard.
 */
package sim.hidevpn.connection.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.R;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.connection.adapter.LogAdapter;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.ClipboardHelper;

public class LogActivity
        extends BaseToolbarActivity {
    private LogAdapter logAdapter;

    private RecyclerView recyclerView;

    public static void start(Context context) {
        Intent intent = new Intent(context, LogActivity.class);

        context.startActivity(intent);
    }

    private void refreshLog() {
        logAdapter.setItems(Log.getEntries());
        // Scrolls to the last index, which holds the newest entry.
        recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);
        recyclerView = findViewById(R.id.recyclerView);
        logAdapter = new LogAdapter(this);
        recyclerView.setAdapter(logAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A null item animator turns off change animations, so rows added in quick succession
        // appear without animating.
        recyclerView.setItemAnimator(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Log.LogAddedEvent e) {
        logAdapter.addItem(e.entry);
        // Keeps the view on the newest entry after each addition.
        recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Log.LogRemovedEvent e) {
        logAdapter.removeItem(e.entry);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menuCopy:
                // copyToClipboard returns whether the copy worked; a failure gets a longer toast.
                if (ClipboardHelper.copyToClipboard(this, getString(R.string.connection_log),
                        Log.dump())) {
                    Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.failed_to_copy_to_clipboard, Toast
                            .LENGTH_LONG).show();
                }

                break;
            default:
                // Items not handled here go to the base class, and its answer is returned.
                result = super.onOptionsItemSelected(item);

                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds from the full log on each resume, so the list matches the log whenever the
        // activity comes back.
        refreshLog();
    }
}
