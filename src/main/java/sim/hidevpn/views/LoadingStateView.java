/*
 * A frame that switches between a progress bar and a failure panel with a refresh button. Every
 * constructor inflates the content from one layout. Callers change state with setLoading and
 * showFailed, and they learn about refresh taps through the registered listener.
 */
package sim.hidevpn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import sim.hidevpn.R;

public class LoadingStateView extends FrameLayout {
  private View progressBar;
  private View failedLayout;
  private OnRefreshListener refreshListener;

  /**
   * Click handler for the refresh button; taps are dropped while no listener is set.
   */
  private final OnClickListener refreshClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (refreshListener != null) {
        refreshListener.onRefresh();
      }
    }
  };

  public LoadingStateView(Context context) {
    super(context);
    initViews(context);
  }

  public LoadingStateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context);
  }

  public LoadingStateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void initViews(Context context) {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // With attachToRoot true the content is added to this frame, so the lookups below search this
    // frame's children.
    View loadingStatusView = layoutInflater.inflate(R.layout.view_loading_status, this, true);
    progressBar = loadingStatusView.findViewById(R.id.loadingProgressBar);
    failedLayout = loadingStatusView.findViewById(R.id.loadFailedLayout);
    ((ImageView) loadingStatusView.findViewById(R.id.refreshButton)).setOnClickListener(refreshClickListener);
  }

  public void showFailed() {
    progressBar.setVisibility(GONE);
    failedLayout.setVisibility(VISIBLE);
  }

  /**
   * Always hides the failure panel, so setLoading(false) leaves both children hidden.
   */
  public void setLoading(boolean value) {
    progressBar.setVisibility(value ? VISIBLE : GONE);
    failedLayout.setVisibility(GONE);
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    refreshListener = listener;
  }

  public interface OnRefreshListener {
    public void onRefresh();
  }
}
