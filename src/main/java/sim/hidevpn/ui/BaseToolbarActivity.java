/*
 * Wraps subclass screens in a shared frame with a toolbar and a progress bar that mirrors
 * ConnectionManager's state. onCreate installs the frame and makes the toolbar the action bar with
 * an up arrow, which finishes the screen. Subclasses then call setContentView, which inflates
 * their layout into the frame's root container. The bar is synced from App.getConnection() on each
 * resume and then kept current by connection events.
 */
package sim.hidevpn.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.main.views.ToolbarProgressbar;

public class BaseToolbarActivity extends NetworkAwareActivity {

    protected Toolbar toolbar;
    private ToolbarProgressbar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is called directly because this class's own setContentView only inflates into
        // R.id.root, which does not exist until the frame is set.
        super.setContentView(R.layout.activity_base_toolbar);
        progressBar = findViewById(R.id.toolbarProgressbar);
        toolbar = progressBar.getToolbar();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.StateEvent stateEvent) {
        progressBar.updateProgress(stateEvent.progress, stateEvent.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStatusEvent statusEvent) {
        progressBar.applyConnectionState(statusEvent.status);
    }

    // Subclass layouts are inflated into the root container below the toolbar
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup root = findViewById(R.id.root);
        // Passing root as the parent attaches the inflated layout to it, so nothing else needs
        // adding.
        getLayoutInflater().inflate(layoutResID, root);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the up arrow is handled. Other items return false without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectionManager manager = App.getConnection();
        // The state is read directly here because events posted while paused were not delivered.
        progressBar.applyConnectionState(manager.getStatus());
        progressBar.updateProgress(manager.getProgress(), manager.getStatusText());
    }
}
