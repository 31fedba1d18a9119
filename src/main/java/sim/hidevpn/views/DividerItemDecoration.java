/*
 * Draws a drawable divider between the child views of a RecyclerView laid out by a
 * LinearLayoutManager, in either orientation, and reserves room for it through item offsets.
 * onDraw paints a divider at the leading edge of visible children, skipping the child that follows
 * a view whose id matches the header id. getItemOffsets shifts every item past adapter position 0
 * by the divider's intrinsic size. A null drawable turns both off.
 */
package sim.hidevpn.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;
  /**
   * View id that marks a header; View.NO_ID disables header handling because both header checks
   * require a real id.
   */
  private int headerViewId;
  private boolean drawFirstDivider = false;
  private boolean drawLastDivider = false;

  public DividerItemDecoration(Drawable divider, int headerViewId) {
    this.divider = divider;
    this.headerViewId = headerViewId;
  }

  /**
   * Throws IllegalStateException for any other layout manager, so onDraw and getItemOffsets fail
   * instead of guessing an orientation.
   */
  private int getOrientation(RecyclerView parent) {
    if (parent.getLayoutManager() instanceof LinearLayoutManager) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
      return layoutManager.getOrientation();
    }
    throw new IllegalStateException(
        "DividerItemDecoration can only be used with a LinearLayoutManager.");
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (divider == null) {
      super.onDraw(c, parent, state);
      return;
    }

    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    int dividerWidth = 0;
    int dividerHeight = 0;
    final int orientation = getOrientation(parent);
    int childCount = parent.getChildCount();
    // Only the cross-axis bounds are fixed here: the divider spans the padded width (vertical) or
    // padded height (horizontal). The along-axis bounds are set per child in the loop.
    if (orientation == LinearLayoutManager.VERTICAL) {
      dividerHeight = divider.getIntrinsicHeight();
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
    } else {  // horizontal
      dividerWidth = divider.getIntrinsicWidth();
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
    }

    // Example: children [header, A, B] with the loop starting at 1. A is skipped because the
    // header precedes it, and B gets a divider from B.top - topMargin, extending down by the
    // intrinsic height.
    View firstView = parent.getChildAt(0);
    boolean hasHeader = firstView != null && headerViewId != View.NO_ID
        && firstView.getId() == headerViewId;

    // Index 0 is skipped unless drawFirstDivider is set, so by default no divider is drawn before
    // the first visible child.
    for (int i = (drawFirstDivider ? 0 : 1); i < childCount; i++) {
      View child = parent.getChildAt(i);
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      if (hasHeader) {
        hasHeader = false;
        continue;
      }

      if (orientation == LinearLayoutManager.VERTICAL) {
        top = child.getTop() - params.topMargin;
        bottom = top + dividerHeight;
      } else {  // horizontal
        left = child.getLeft() - params.leftMargin;
        right = left + dividerWidth;
      }

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);

      // Checked after drawing, so a header still gets a divider on its leading side but the child
      // after it gets none.
      if (child.getId() == headerViewId && headerViewId != View.NO_ID) {
        hasHeader = true;
      }
    }

    // Draws one extra divider just past the trailing margin of the last visible child.
    if (drawLastDivider && childCount > 0) {
      View child = parent.getChildAt(childCount - 1);
      RecyclerView.LayoutParams params =
          (RecyclerView.LayoutParams) child.getLayoutParams();

      if (orientation == LinearLayoutManager.VERTICAL) {
        top = child.getBottom() + params.bottomMargin;
        bottom = top + dividerHeight;
      } else {  // horizontal
        left = child.getRight() + params.rightMargin;
        right = left + dividerWidth;
      }

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    if (divider == null) {
      return;
    }
    // Adapter position 0, and NO_POSITION (-1) for a view no longer bound to the adapter, get no
    // offset.
    if (parent.getChildAdapterPosition(view) < 1) {
      return;
    }

    if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
      // Space is reserved on the leading side only; the other edges keep what super set.
      outRect.top = divider.getIntrinsicHeight();
    } else {  // horizontal
      outRect.left = divider.getIntrinsicWidth();
    }
  }
}
