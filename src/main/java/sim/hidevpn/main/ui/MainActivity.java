/*
 * Hosts the app's navigation drawer and swaps the main content fragment according to the drawer
 * item chosen. onCreate builds the drawer, selects the main item on a fresh start, and then runs
 * the auto-update check and the rate-our-app check. Back presses, successful results from certain
 * started activities, and selectItem calls from fragments all move the selection through the
 * drawer, whose click listener does the actual fragment replacement or activity launch. Update
 * results arrive as an event on the main thread and may open an update dialog.
 */
package sim.hidevpn.main.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.ui.AccountFragment;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.ui.CountrySelectFragment;
import sim.hidevpn.help.ui.HelpFragment;
import sim.hidevpn.payment.ui.AdvertiserFragment;
import sim.hidevpn.payment.ui.PaymentMethodFragment;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.settings.ui.SettingsActivity;
import sim.hidevpn.testing.ui.TestingActivity;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.update.UpdateManager;
import sim.hidevpn.update.dialog.UpdateDialog;
import sim.hidevpn.update.model.UpdateInfo;
import sim.hidevpn.utils.LinkOpener;

public class MainActivity extends BaseToolbarActivity {
	private Drawer drawer;

	public static void start(Context context) {
		context.startActivity(new Intent(context, MainActivity.class));
	}

	private Drawable loadIcon(int icon) {
		// Vector icons are inflated with the activity theme so theme attributes in the drawable
		// resolve.
		return VectorDrawableCompat.create(getResources(), icon, getTheme());
	}

	/**
	 * showCount is how many times the user has already declined: 0 shows a "later" button and 1
	 * shows "no thanks". Declining stores showCount + 1, and rating stores 2. checkRateDialog only
	 * shows the dialog while the count is 1 or less, so two declines or one rating stops it for
	 * good.
	 */
	private void showRateDialog(final int showCount) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.rate_our_app)
					.setMessage(R.string.rate_message)
					.setPositiveButton(R.string.rate,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									LinkOpener.openAppPage(MainActivity.this);
									Settings.putInt("sim.hidevpn.rate_dialog_show_count", 2);
								}
							}).setNegativeButton(showCount == 0 ? R.string.later : R.string.no_thanks,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Settings.putInt("sim.hidevpn.rate_dialog_show_count", showCount + 1);
						}
					}).create().show();
		}
	}

	private void showUnsupportedDialog() {
		// The dialog appears only when App.isHoneycomb is set.
		if (App.isHoneycomb) {
			if (!isFinishing()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.error)
						.setMessage(R.string.not_support)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
			}
		}
	}

	private void checkAutoUpdate() {
		// Auto-update is on unless the setting was turned off, and a check starts only when no
		// update is already known, so repeated launches do not repeat the request.
		if (Settings.getBoolean("sim.hidevpn.autoupdate", true)) {
			if (App.getUpdates().getUpdate() == null) {
				App.getUpdates().checkForUpdate();
			}
		}
	}

	/**
	 * The dialog needs all of the following: it has been declined no more than once, there have
	 * been at least 3 successful connections, the connection is currently CONNECTED, and at least
	 * a week has passed since the stored timestamp.
	 */
	private void checkRateDialog() {
		int showCount = Settings.getInt("sim.hidevpn.rate_dialog_show_count", 0);
		if (showCount <= 1) {
			int successCount = Settings.getInt("sim.hidevpn.success_connect_count", 0);
			if (successCount >= 3) {
				ConnectionManager.ConnectionStatus status = App.getConnection().getStatus();
				if (status == ConnectionManager.ConnectionStatus.CONNECTED) {
					long first = Settings.getLong("sim.hidevpn.first_launch_timestamp", -1L);
					long now = System.currentTimeMillis();
					// The timestamp is written the first time the earlier conditions all hold, and
					// the week is counted from then. For example, if it is stored on day 0, the
					// dialog can first appear on a check made on day 7 or later.
					if (first == -1L) {
						Settings.putLong("sim.hidevpn.first_launch_timestamp", now);
					} else {
						long offset = now - first;
						if (offset >= DateUtils.WEEK_IN_MILLIS) {
							// The success counter is reset when the dialog is shown, so another
							// prompt needs 3 more successful connections as well as the other
							// conditions.
							Settings.putInt("sim.hidevpn.success_connect_count", 0);
							showRateDialog(showCount);
						}
					}
				}
			}
		}
	}

	/**
	 * The int is passed to the drawer as an item identifier. MainFragment passes 2, 3 and 4, which
	 * match the country, purchase and free-hours items built in onCreate.
	 */
	public void selectItem(int position) {
		drawer.setSelection(position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// A successful result for any of these three request codes sends the user back to the
			// main item.
			switch (requestCode) {
				case 6512:
				case 9578:
				case 54781:
					drawer.setSelection(0L);
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then returns to the main item, and only leaves the
		// activity from the main item.
		if (drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else if (drawer.getCurrentSelection() != 0L) {
			drawer.setSelection(0L);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showUnsupportedDialog();

		setContentView(R.layout.activity_fragment_presenter);

		// Identifiers 0 to 6 and 8 are the keys that onItemClick switches on. Settings and share
		// are not selectable, so tapping them runs their action while the current selection and
		// fragment stay as they are.
		drawer = new DrawerBuilder()
				.withActivity(this)
				.withToolbar(toolbar)
				.withTranslucentStatusBar(false)
				.addDrawerItems(new PrimaryDrawerItem().withName(R.string.main).withIcon(loadIcon(R.drawable.ic_home)).withIdentifier(0L),
					new PrimaryDrawerItem().withName(R.string.account).withIcon(loadIcon(R.drawable.ic_account)).withIdentifier(1L),
					new PrimaryDrawerItem().withName(R.string.country_selection).withIcon(loadIcon(R.drawable.ic_map_marker)).withIdentifier(2L),
					new PrimaryDrawerItem().withName(R.string.purchase).withIcon(loadIcon(R.drawable.ic_currency_usd)).withIdentifier(3L),
					new PrimaryDrawerItem().withName(R.string.get_free_hours).withIcon(loadIcon(R.drawable.ic_plus)).withIdentifier(4L),
					new DividerDrawerItem(),
					new SecondaryDrawerItem().withName(R.string.settings).withIcon(loadIcon(R.drawable.ic_settings)).withIdentifier(5L).withSelectable(false),
					new SecondaryDrawerItem().withName(R.string.help).withIcon(loadIcon(R.drawable.ic_help_circle)).withIdentifier(6L))
				.addStickyDrawerItems(new PrimaryDrawerItem().withName(R.string.share).withIcon(loadIcon(R.drawable.ic_share_variant)).withIdentifier(8L).withSelectable(false))
				.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
					public void showFragment(Fragment fragment) {
						getSupportFragmentManager().beginTransaction().replace(R.id.contentPlaceholder, fragment).commit();
					}

					@Override
					public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
						if (drawerItem != null) {
							// A null item is ignored. Each identifier either replaces the content
							// fragment or starts another activity, or for share opens the share
							// action.
							switch ((int) drawerItem.getIdentifier()) {
								case 0:
									showFragment(MainFragment.newInstance());
									break;
								case 1:
									showFragment(AccountFragment.newInstance());
									break;
								case 2:
									showFragment(CountrySelectFragment.newInstance());
									break;
								case 3:
									showFragment(PaymentMethodFragment.newInstance());
									break;
								case 4:
									showFragment(AdvertiserFragment.newInstance());
									break;
								case 5:
									SettingsActivity.start(MainActivity.this);
									break;
								case 6:
									showFragment(HelpFragment.newInstance());
									break;
								case 7:
									TestingActivity.start(MainActivity.this);
									break;
								case 8:
									LinkOpener.shareLink(MainActivity.this);
									break;
							}
						}
						// Returning false leaves the drawer's own click handling in place,
						// including closing the drawer.
						return false;
					}
				})
				.withSavedInstance(savedInstanceState)
				.build();

		// On a fresh start, selecting identifier 0 goes through the click listener and shows
		// MainFragment. On recreation, the drawer restores its selection from the saved bundle
		// instead.
		if (savedInstanceState == null) {
			drawer.setSelection(0L);
		}

		checkAutoUpdate();
		checkRateDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The drawer writes its selection into the bundle before the activity state is saved,
		// which lets withSavedInstance restore it.
		super.onSaveInstanceState(drawer.saveInstanceState(outState));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatesDetailsEvent(UpdateManager.UpdateAvailableEvent event) {
		UpdateInfo update = event.update;
		// An update dialog opens only if the offered versionCode is above 87, differs from any
		// stored skipped version (which defaults to -1), and the activity is not finishing.
		boolean isNewerVersion = update.versionCode > 87;
		boolean isNotSkipped = update.versionCode != Settings.getInt("sim.hidevpn.skipped_version_code", -1);
		if ((isNewerVersion && isNotSkipped) && !isFinishing()) {
			UpdateDialog.show(this, update);
		}
	}
}
