/*
 * Alert dialog that offers to open the app's store page through a market: URI. The positive button
 * opens a details URI built from the app's own package name; the negative button only closes the
 * dialog. show() first asks the package manager whether any activity handles a market: search
 * intent; if none does, it logs and the dialog is not shown.
 */
package com.renrilin.crashplan.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.util.CPLog;

import java.util.List;

public class UpdateAvailableDialog extends AlertDialog {
    private static final String TAG = "UpdateAvailableDialog";
    /**
     * The same context passed to super, kept for strings, starting activities and querying the
     * package manager.
     */
    private Context context;

    public UpdateAvailableDialog(Context context) {
        super(context);

        this.context = context;
        setupDialog();
    }

    private void setupDialog() {
        setTitle(R.string.update_available_title);
        setMessage(context.getString(R.string.update_available_message));

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.update_available_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The id comes from the running app's package name, so the link targets this app.
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent);
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
    }

    @Override
    public void show() {
        // With no handler for the market: scheme there is nothing the positive button could open,
        // so the dialog is skipped.
        if (!hasMarket()) {
            CPLog.d(TAG, "Unable to show update app dialog, no market found on device!");
            return;
        }

        super.show();
    }

    private boolean hasMarket() {
        PackageManager packageManager = context.getPackageManager();
        // A search URI with an empty query, used only as a probe for any handler of the scheme.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="));

        List<ResolveInfo> marketActivityList = packageManager.queryIntentActivities(marketIntent, 0);
        // True when at least one activity resolves the probe; flags of 0 apply no extra filtering.
        return marketActivityList.size() > 0 ? true : false;
    }
}
