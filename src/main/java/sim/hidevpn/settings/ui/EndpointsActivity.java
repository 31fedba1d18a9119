/*
 * Manages the stored endpoint list. Storage is read through App.getStorage(), each entry is
 * probed, and the adapter is refilled. Endpoints are added through the add dialog, through a data
 * URI on the launching intent, or through undo after a removal. Each path writes to storage and
 * then calls reloadEndpoints, the only method that gives the adapter a full list. Probe results
 * later patch single rows through onEvent.
 */
package sim.hidevpn.settings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.cache.UriCache;
import sim.hidevpn.cache.model.PrivateUri;
import sim.hidevpn.settings.adapter.EndpointAdapter;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.ByteCodec;
import sim.hidevpn.views.HeaderItemDecoration;

/**
 * Lists stored endpoints. Users can add them by hand or through an incoming data URI, and remove
 * them with undo. Per-endpoint results arrive later as UriCache.PrivateUriProbedEvent events.
 */
public class EndpointsActivity extends BaseToolbarActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndpointAdapter adapter;
    private CoordinatorLayout coordinatorLayout;
    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.addFloatingActionButton:
                    showAddDialog();
                    break;
            }
        }
    };
    private final EndpointAdapter.EndpointListener endpointListener = new EndpointAdapter.EndpointListener() {
        @Override
        public void onRemove(PrivateUri endpoint) {
            removeEndpoint(endpoint);
        }
    };
    /**
     * The spinner is turned off right after the probes are requested. Their results come back one
     * by one through onEvent, not to this callback.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadEndpoints(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, EndpointsActivity.class));
    }

    /**
     * Clears the intent's data so the URI is handled only once. It then decodes the endpoints and
     * asks the user to confirm before anything is stored.
     */
    private void handleDataUri(Uri data) {
        getIntent().setData(null);
        final String[] endpoints;
        try {
            // the last path segment carries an encoded, comma-separated list of endpoints
            endpoints = ByteCodec.decode(data.getLastPathSegment()
                    .replace('.', '/')
                    .replace('-', '%')
                    .replace('*', '+')
                    .replace('_', '=')).split(",");
        } catch (Exception e) {
            // Any decode failure ends here with only a snackbar. This includes a URI with no path
            // segment, where getLastPathSegment returns null and the first replace call throws.
            Snackbar.make(coordinatorLayout, R.string.unable_to_add_endpoints, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Checked after decoding and before the dialog is built, so no dialog is shown for an
        // activity that is finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.add_endpoint)
                .setMessage(TextUtils.join("\n", endpoints))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Endpoints are added in order. If one add throws, the ones before it
                            // stay stored, the loop stops, the reload is skipped and the failure
                            // snackbar shows. For example, with three endpoints where the second
                            // throws, only the first is kept, and it appears at the next reload.
                            for (String endpoint : endpoints) {
                                App.getStorage().addPrivateUri(endpoint);
                            }
                            reloadEndpoints(false);
                            Snackbar.make(coordinatorLayout, R.string.endpoints_added, Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Snackbar.make(coordinatorLayout, R.string.unable_to_add_endpoints, Snackbar.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).create();
        alertDialog.show();
    }

    /**
     * The endpoint is removed at once. Undo re-adds it from endpoint.url alone, through the
     * same add path as a new entry.
     */
    private void removeEndpoint(final PrivateUri endpoint) {
        App.getStorage().removeUri(endpoint);
        reloadEndpoints(false);

        // Undo is offered while the long snackbar is visible. Its button label is the undo string
        // uppercased in code.
        Snackbar.make(coordinatorLayout, R.string.endpoint_removed, Snackbar.LENGTH_LONG).setAction(getString(R.string.undo).toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getStorage().addPrivateUri(endpoint.url);
                reloadEndpoints(false);
            }
        }).show();
    }

    /**
     * Every stored endpoint is probed on each reload, and triggerDownload is true only from the
     * swipe refresh. The adapter gets the list at once, before any probe result arrives.
     */
    private void reloadEndpoints(boolean triggerDownload) {
        List<PrivateUri> endpoints = App.getStorage().getPrivateUris();
        for (PrivateUri endpoint : endpoints) {
            App.getStorage().probe(endpoint, triggerDownload);
        }
        adapter.setEndpoints(endpoints);
    }

    private void showAddDialog() {
        if (isFinishing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_endpoint_add, null);
        final EditText endpointEditText = dialogView.findViewById(R.id.endpointEditText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setTitle(R.string.add_endpoint)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String endpoint = endpointEditText.getText().toString().trim();
                        // The input is trimmed first, so a blank or whitespace-only entry is
                        // dropped with no message.
                        if (!TextUtils.isEmpty(endpoint)) {
                            App.getStorage().addPrivateUri(endpoint);
                            reloadEndpoints(false);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).create();
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endpoints);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new EndpointAdapter(this, endpointListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new HeaderItemDecoration(this));

        findViewById(R.id.addFloatingActionButton).setOnClickListener(addClickListener);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // A launch with data only prompts here. The list itself is filled by onResume, which runs
        // after onCreate.
        if (data != null) {
            handleDataUri(data);
        }
    }

    /**
     * Runs on the main thread, so the adapter can be touched directly. It passes only event.uri to
     * the adapter instead of reloading the whole list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UriCache.PrivateUriProbedEvent event) {
        adapter.updateEndpoint(event.uri);
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadEndpoints(false);
    }
}
