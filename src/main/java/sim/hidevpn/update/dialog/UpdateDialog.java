/*
 * Shows a dialog offering an available update, with its version and its HTML changelog, and three
 * choices. Skipping saves the update's version code in Settings under a fixed key, the store
 * button opens the app's store page, and manual update opens update.url in a viewing activity;
 * each choice dismisses the dialog once its action succeeds.
 */
package sim.hidevpn.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import sim.hidevpn.R;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.update.model.UpdateInfo;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.utils.ListTagHandler;

public class UpdateDialog {

    public static void show(final Context context, final UpdateInfo update) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_updates_available, null);

        TextView textWouldYouLikeToUpdate = dialogView.findViewById(R.id.textWouldYouLikeToUpdate);
        // The second format argument is a fixed string, not a value taken from UpdateInfo.
        textWouldYouLikeToUpdate.setText(context.getString(R.string.would_you_like_to_update, update.versionName, "5.1"));

        TextView tvChangeLog = dialogView.findViewById(R.id.changelogTextView);
        // The changelog is parsed as HTML, and ListTagHandler receives the tags that Html.fromHtml
        // does not handle itself.
        tvChangeLog.setText(Html.fromHtml(update.changelog, null, ListTagHandler.getInstance()));

        final Button skipThisVersionButton = dialogView.findViewById(R.id.skipThisVersionButton);
        final Button updateWithGoogleButton = dialogView.findViewById(R.id.updateWithGoogleButton);
        final Button manualUpdateButton = dialogView.findViewById(R.id.manualUpdateButton);

        // The dialog is created before the listeners are attached so that each click handler can
        // dismiss it.
        final Dialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();

        skipThisVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.putInt("sim.hidevpn.skipped_version_code", update.versionCode);
                dialog.dismiss();
            }
        });

        updateWithGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openAppPage(context);
                dialog.dismiss();
            }
        });

        manualUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity can open the URL, startActivity throws; the dialog then stays
                // open and a toast points the user to the store instead.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url)));
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(context, "Manually updating failed, try to update from Google Play", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

}
