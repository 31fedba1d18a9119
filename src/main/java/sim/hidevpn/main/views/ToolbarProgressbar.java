/*
 * Wraps a toolbar and a smooth progress bar, inflated from one layout, into a single view that
 * shows a connection's progress and state. Each constructor runs init, which inflates the layout
 * into this frame and caches both children. updateProgress and applyConnectionState then act only
 * on those cached views.
 */
package sim.hidevpn.main.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager;

public class ToolbarProgressbar extends FrameLayout {
    private Toolbar toolbar;
    private SmoothProgressBar progressBar;

    public ToolbarProgressbar(Context context) {
        super(context);
        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToolbarProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated layout to this FrameLayout; the findViewById calls below depend on
        // it, since they search this view's children.
        inflater.inflate(R.layout.toolbar_actionbar, this);

        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.connectionProgressBar);
    }

    /**
     * A progress of -1 leaves the progress as it is. The subtitle is always replaced, and null
     * clears it.
     */
    public void updateProgress(int progress, String subtitle) {
        if (progress != -1) {
            progressBar.setProgress(progress);
        }
        toolbar.setSubtitle(subtitle);
    }

    /**
     * Sets the subtitle, background colour and progress bar visibility for each status. CONNECTING
     * leaves the subtitle as it is, so a subtitle set through updateProgress stays. The bar is
     * determinate while connecting only when App.isIcsOrLater is true, and always indeterminate
     * while disconnecting.
     */
    public void applyConnectionState(ConnectionManager.ConnectionStatus status) {
        switch (status) {
            case CONNECTED:
                toolbar.setSubtitle(R.string.connected);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
                progressBar.setVisibility(View.GONE);
                break;
            case CONNECTING:
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                progressBar.setIndeterminate(!App.isIcsOrLater);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTING:
                toolbar.setSubtitle(R.string.wait_please);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTED:
                toolbar.setSubtitle(null);
                toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns the toolbar cached in init; every constructor calls init, so it is set once
     * construction ends.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
