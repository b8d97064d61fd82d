/*
 * Shows the destinations of one device in a DestinationsList fragment hosted by the
 * CPFragmentActivity base. onCreate wires the fragment and sets the title from the launching
 * intent. The list's loader starts only in onPeerServiceReady, after the base class has bound the
 * peer service, and the refresh item uses that same binder.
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
import com.renrilin.crashplan.android.fragments.DestinationsList;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crashplan.android.validate.DataKeyValidator;

public class DestinationsListAsFragments extends CPFragmentActivity implements
    CPFragment.CPFilesListHandler {

    /**
     * Intent extra keys; of these, only the device name is read here, and it becomes the title.
     */
    public static final String EXTRAS_DEVICE_GUID = "DeviceGuid";
    public static final String EXTRAS_DEVICE_NAME = "DeviceName";

    DestinationsList dl;
    DataKeyValidator keyValidator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Load up the  destinations data * */
        dl = (DestinationsList) Utils.findFragment(this, R.id.destinations_list_fragment);
        dl.setHandler(this);

        // getExtras() is null when the intent has no extras, so this activity must be launched
        // with an extras bundle.
        String title = getIntent().getExtras().getString(EXTRAS_DEVICE_NAME);
        setTitleBarText(title);
	}

	@Override
	CPResInfo getLayoutAndMenuResourceIds() {
		return new CPResInfo(R.layout.activity_destinations_list,
                             Utils.typedList(R.menu.computer_list_menu));
	}

    /**
     * Put code for handling over menu item selection here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // getPeerService() stays null until the base class's service connection delivers
                // the binder, so a refresh tapped before that passes null to the fragment.
                dl.refresh(getPeerService());
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    int getListFragmentId() {
        return R.id.destinations_list_fragment;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored: every dialog requested here is the same cancelable, indeterminate
        // loading spinner.
        ProgressDialog pm = new ProgressDialog(this);
        pm.setIndeterminate(true);
        pm.setCancelable(true);
        pm.setMessage(getString(R.string.loading));
        return pm;
    }

    @Override
    public void onPeerServiceReady() {
        super.onPeerServiceReady();
        // The loader needs the bound peer service, so it starts here rather than in onCreate.
        dl.initLoader();
    }

    /**
     * Shows the data key dialog for device d and gives it a command that starts nextIntent; the
     * dialog decides when that command runs.
     */
    public void launchPrivatePasswordDialog(final Device d, final Intent nextIntent) {
        DatakeyDialog keyDlg = new DatakeyDialog(this, d, new DatakeyDialog.ValidatedCommand() {
            @Override
            public void execute() {
                startActivity(nextIntent);
            }
        });

        keyDlg.show();
    }
}
