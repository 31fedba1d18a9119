/*
 * Sets up the divider decoration with the app's list divider drawable and treats views carrying
 * the header text view id as headers.
 */
package sim.hidevpn.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import sim.hidevpn.R;

public class HeaderItemDecoration extends DividerItemDecoration {
  public HeaderItemDecoration(Context context) {
    super(ContextCompat.getDrawable(context, R.drawable.list_divider), R.id.headerTextView);
  }
}
