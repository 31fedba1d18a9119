/*
 * Shows the port forwarding rules held by App.getSettings() and lets the user add, edit and remove
 * them. refreshView is the single place that maps the settings state (empty, loading, loaded or
 * failed) onto the list, the loading view and the options menu. It runs after each user action, on
 * most settings events and on each resume. Tapping a rule starts a contextual action mode, whose
 * Edit and Remove items open dialogs for the rule kept in selectedRule. Results of add, edit and
 * remove come back as SettingsManager events, and each of these redraws the screen and shows a
 * toast.
 */
package sim.hidevpn.settings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.settings.SettingsManager;
import sim.hidevpn.settings.adapter.PortForwardingAdapter;
import sim.hidevpn.settings.model.ForwardingRule;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.Resource;
import sim.hidevpn.views.HeaderItemDecoration;
import sim.hidevpn.views.LoadingStateView;

public class ForwardingActivity extends BaseToolbarActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private PortForwardingAdapter adapter;
    private LoadingStateView loadingStateView;
    /**
     * Non-null only while the contextual mode is showing. It is set in onPortSelected and cleared
     * in onDestroyActionMode, and both back handling and new selections check it.
     */
    private ActionMode actionMode;
    /**
     * The rule that the open action mode acts on. It is not cleared when the mode ends, only
     * overwritten by the next selection.
     */
    private ForwardingRule selectedRule;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ForwardingActivity.class));
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.port_forwarding_contextual, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so its items stay as
            // inflated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.menuEdit:
                    showRuleDialog(selectedRule);
                    handled = true;
                    // The dialog receives selectedRule before the mode ends. Ending the mode then
                    // clears the list selection through onDestroyActionMode.
                    mode.finish();
                    break;
                case R.id.menuRemove:
                    confirmRemoveRule(selectedRule);
                    handled = true;
                    mode.finish();
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode here lets the next tap on a rule start a fresh mode. Without it,
            // onPortSelected would ignore every later tap.
            actionMode = null;
            adapter.clearSelection();
        }
    };
    private final PortForwardingAdapter.PortForwardingListener ruleClickListener = new PortForwardingAdapter.PortForwardingListener() {
        @Override
        public void onPortSelected(ForwardingRule rule, int position) {
            // Taps while a mode is open are ignored, so the selection cannot change under the Edit
            // or Remove items.
            if (actionMode == null) {
                adapter.setSelectedPosition(position);

                selectedRule = rule;
                actionMode = startSupportActionMode(actionModeCallback);
                // The title uses the rule's toString, the same text the remove confirmation shows.
                actionMode.setTitle(selectedRule.toString());
            }
        }
    };

    /**
     * The swipe path and the retry path both pass true to reload, while onResume passes false.
     * refreshView then draws whatever state the settings report at that moment.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getSettings().reload(true);
            refreshView();
        }
    };

    private LoadingStateView.OnRefreshListener retryListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            App.getSettings().reload(true);
            refreshView();
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes an open action mode, and only leaves the screen when no mode is open.
        if (actionMode != null) {
            actionMode.finish();
        } else {
            super.onBackPressed();
        }
    }

    private void showRuleDialog(final ForwardingRule rule) {
        if (isFinishing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_port_forwarding_edit, null);
        final EditText input = dialogView.findViewById(R.id.txt);
        if (rule != null) {
            // When editing, the field starts with the rule's outPort and the cursor at its end.
            input.setText(rule.outPort);
            input.setSelection(rule.outPort.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setView(dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String port = input.getText().toString().trim();
                // portNumber stays 0 when parsing fails, so empty or non-numeric text falls into
                // the range check below. For example, "", "abc" and "99999999999" (too large for
                // an int) all give 0 and the out-of-range toast. "-1" and "70000" fail the bounds,
                // and "8080" passes.
                int portNumber = 0;
                try {
                    portNumber = Integer.valueOf(port);
                } catch (NumberFormatException e) {
                    // ignore
                }

                if (portNumber < 1 || portNumber > 65535) {
                    Toast.makeText(ForwardingActivity.this, R.string.port_out_of_range, Toast.LENGTH_SHORT).show();
                } else {
                    // With an existing rule, its inPort goes along with the entered port. Otherwise
                    // only the port is passed.
                    if (rule != null) {
                        App.getSettings().editRule(rule.inPort, port);
                    } else {
                        // no rule given: create a new forwarding rule
                        App.getSettings().addRule(port);
                    }
                    // The screen is redrawn right away with the current state. The outcome of the
                    // add or edit arrives through the event handlers below, which redraw again.
                    refreshView();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).create();
        alertDialog.show();
    }

    /**
     * Asks for confirmation with the rule's text in the message. Yes passes rule.inPort to settings
     * and redraws, and No only dismisses.
     */
    private void confirmRemoveRule(final ForwardingRule rule) {
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(String.format(getString(R.string.remove_port_forwarding_warning), rule.toString()))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getSettings().removeRule(rule.inPort);
                        refreshView();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Reads the current Resource state and updates the views to match. It never starts a load
     * itself.
     */
    private void refreshView() {
        Resource<List<ForwardingRule>> settingsState = App.getSettings().getSettings();
        switch (settingsState.getState()) {
            case EMPTY:
            case LOADING:
                // The list and the loading view swap only when no swipe refresh is running, so two
                // progress indicators never show together.
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setVisibility(View.GONE);
                    loadingStateView.setLoading(true);
                }
                break;
            case LOADED:
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setVisibility(View.VISIBLE);

                loadingStateView.setLoading(false);
                // Only this branch hands rules to the adapter, so the list keeps its previous
                // contents while loading or after a failure.
                adapter.setPorts(settingsState.value);
                break;
            case FAILED:
                // On failure the swipe layout's visibility is left as it was, so a list shown
                // earlier can stay visible.
                loadingStateView.showFailed();
                swipeRefreshLayout.setRefreshing(false);
                break;
        }

        // Rebuilding the menu re-runs onCreateOptionsMenu, which enables New only once the
        // settings are loaded.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_forwarding);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new PortForwardingAdapter(this, ruleClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new HeaderItemDecoration(this));
        loadingStateView = findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(retryListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.port_forwarding, menu);
        boolean hasSettings = App.getSettings().getSettings().isLoaded();
        MenuItem newMenuItem = menu.findItem(R.id.menuNew);
        newMenuItem.setEnabled(hasSettings);
        // 255 * 0.3 is 76.5 and the cast gives 76, so a disabled New icon is drawn at about 30
        // percent opacity. An item with no icon throws here and is skipped.
        try {
            // dim the icon while the item is disabled
            newMenuItem.getIcon().setAlpha(hasSettings ? 255 : (int) (255 * 0.3));
        } catch (Exception e) {
            // ignored
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.RuleAddedEvent event) {
        refreshView();
        Toast.makeText(this, R.string.new_port_forwarding_success, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.AddFailedEvent event) {
        refreshView();
        Toast.makeText(this, R.string.new_port_forwarding_failed, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.RuleEditedEvent event) {
        refreshView();
        Toast.makeText(this, R.string.edit_port_forwarding_success, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.EditFailedEvent event) {
        refreshView();
        Toast.makeText(this, R.string.edit_port_forwarding_failed, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.ListUpdatedEvent event) {
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.LoadFailedEvent reloadEvent) {
        loadingStateView.showFailed();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.RuleRemovedEvent updatedEvent) {
        refreshView();
        Toast.makeText(this, R.string.remove_port_forwarding_success, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsManager.RemoveFailedEvent failureEvent) {
        refreshView();
        Toast.makeText(this, R.string.remove_port_forwarding_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menuNew:
                showRuleDialog(null);
                handled = true;
                break;
        }
        // Items other than New go to the base activity's handling.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reload is requested on every resume, and the current state is then drawn at once.
        // onCreate leaves the first draw to this method.
        App.getSettings().reload(false);

        refreshView();
    }
}
