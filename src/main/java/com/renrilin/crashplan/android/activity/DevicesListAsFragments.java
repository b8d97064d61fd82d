/*
 * Home activity that lists the user's devices in a DevicesList fragment, built on the
 * CPFragmentActivity base lifecycle. When the launching intent carries LOG_OUT, it only forwards
 * to the login screen, optionally with an error code, and finishes. Otherwise onCreate wires the
 * list, and its loader starts in onPeerServiceReady once the peer service is bound. Leaving with
 * back first asks the peer service to cancel all downloads.
 */
package com.renrilin.crashplan.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItem;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.fragments.CPFragment;
import com.renrilin.crashplan.android.fragments.DatakeyDialog;
import com.renrilin.crashplan.android.fragments.DevicesList;
import com.renrilin.crashplan.android.fragments.UpdateAvailableDialog;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crashplan.android.validate.DataKeyValidator;

public class DevicesListAsFragments extends CPFragmentActivity implements CPFragment.CPFilesListHandler {

    /**
     * Intent extras: LOG_OUT and DISPLAY_ERROR send the user to login, and EXTRA_UPDATE_AVAILABLE
     * shows the update dialog.
     */
    public static final String EXTRA_UPDATE_AVAILABLE = "EXTRA_UPDATE_AVAILABLE";
    public static final String LOG_OUT = "LOG_OUT";
    public static final String DISPLAY_ERROR = "DISPLAY_ERROR";
    /**
     * Dialog id that makes onCreateDialog show the verifying message instead of the loading one.
     */
    private static final int VERIFYING_DIALOG = 98;

    DevicesList dl;
    DataKeyValidator keyValidator;

    @Override
    public void onCreateStart() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a log out request, hand over to the login activity, passing along
        // any error to display.
        if(getIntent().hasExtra(LOG_OUT)) {
            // On this path dl is never assigned; the login screen takes over and this activity
            // finishes. Any error travels as display_login_error_code.
            Intent logout = new Intent(this, LoginActivity.class);
            if(getIntent().hasExtra(DISPLAY_ERROR))
                logout.putExtra("display_login_error_code",getIntent().getStringExtra(DISPLAY_ERROR));
            startActivity(logout);
            finish();
        } else {
            /** Load up the devicesData data * */
            dl = (DevicesList) Utils.findFragment(this, R.id.devices_list_fragment);
            dl.setHandler(this);

            setTitleBarText(R.string.home);
        }

        // This check sits outside the if/else, so the update dialog is shown even on the log out
        // path.
        if(getIntent().hasExtra(EXTRA_UPDATE_AVAILABLE))
            (new UpdateAvailableDialog(this)).show();
    }

    @Override
    public void onStart() {
        // Only delegates: the base onStart either runs the full log out when reauthorization is
        // forced, or binds the peer service and registers the receiver.
        super.onStart();
    }

    /**
     * Put code for handling over menu item selection here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Passes null to the fragment if the peer service is not bound yet.
                dl.refresh(getPeerService());
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    CPResInfo getLayoutAndMenuResourceIds() {
        return new CPResInfo(R.layout.activity_devices_list,
                             Utils.typedList(R.menu.computer_list_menu));
    }

    @Override
    int getListFragmentId() {
        return R.id.devices_list_fragment;
    }

    public void launchPrivatePasswordDialog(final Device d, final Intent nextIntent) {
        DatakeyDialog keyDlg = new DatakeyDialog(this, d, new DatakeyDialog.ValidatedCommand() {
            @Override
            public void execute() {
                startActivity(nextIntent);
            }
        });

        keyDlg.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pm;
        switch (id) {
            // Both branches build the same cancelable, indeterminate spinner; only the message
            // differs.
            case VERIFYING_DIALOG:
                pm = new ProgressDialog(this);
                pm.setIndeterminate(true);
                pm.setCancelable(true);
                pm.setMessage(getString(R.string.verifying));
                break;

            default:
                pm = new ProgressDialog(this);
                pm.setIndeterminate(true);
                pm.setCancelable(true);
                pm.setMessage(getString(R.string.loading));
                break;
        }

        return pm;
    }


    @Override
    public void onPeerServiceReady() {
        super.onPeerServiceReady();
        // The loader needs the bound peer service, so it starts here rather than in onCreate.
        dl.initLoader();
    }

    @Override
    public void onBackPressed() {
        // cancel all downloads if user wants to exit crashplan
        if(getPeerService() != null) {
            getPeerService().cancelAllDownloads();
        }
        super.onBackPressed();
    }
}
