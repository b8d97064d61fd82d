package com.renrilin.crashplan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.fragments.CPListFragment;
import com.renrilin.crashplan.android.fragments.DatakeyDialog;
import com.renrilin.crashplan.android.fragments.DownloadedFilesList;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Lists downloaded files. On entry it can prompt for data keys device by device and then ask the
 * peer service to update all downloads.
 */
public class DownloadedFilesAsFragments extends CPFragmentActivity implements CPListFragment.CPFilesListHandler {

    public static String UPDATE_ALL_ON_ENTRY = "UPDATE_ALL";
    public static String EXTRAS_IDENTITY = "EXTRAS_IDENTITY";

    private boolean updateAllOnEntry = false;
    private boolean updateAllFlagChecked = false;


    @Override
    public void onCreateStart() {

        // The updateAll logic is quite simple --- if we haven't checked for
        // an updateAll outstanding AND the updateAll flag is active, then
        // tell the activity.
        if(!updateAllFlagChecked) {
            if(getIntent().getBooleanExtra("updateAll",false)) {
                updateAllOnEntry = true;
            }
            updateAllFlagChecked = true;
        }
    };

    private DownloadedFilesList dfl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dfl = (DownloadedFilesList) Utils.findFragment(this, R.id.downloads_fragment);
        dfl.setHandler(this);

        setTitleBarText("Downloaded Files");
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Put our little activity identity value into our context
        // so the Intent(s) can identify which activity is in play.
        outState.putBoolean(EXTRAS_IDENTITY, true);
        super.onSaveInstanceState(outState);
    }

	@Override
	CPResInfo getLayoutAndMenuResourceIds() {
		return new CPResInfo(R.layout.activity_downloaded_files,
                             Utils.typedList(R.menu.downloaded_files_menu));
	}

    @Override
    int getListFragmentId() {
        return R.id.downloads_fragment;
    }

    @Override
    public void onPeerServiceReady() {
        // No super call is needed; the base implementation does nothing.
        dfl.initLoader();

        // Handle update all outstanding downloads
        if(updateAllOnEntry) updateAllDownloads();
    }

    /**
     * Marshall all the devices that have downloaded files and ask the user to re-enter
     * the datakey where one is required.
     */
    public void updateAllDownloads() {

        // Get ALL the distinct guids from the downloads table.
        Set<DestinationUsage> guids = QueryHelper.queryAllDevicesWithDownloadedFiles(getContentResolver());

        // Pick out the devices that actually warrant a data key validation.
        List<Device> gas = DevicesManager.getAllDevices(this);
        List<Device> devicesToValidate = new ArrayList<Device>();

        Device tmpDevice;
        for(DestinationUsage ru : guids) {
            for (int i = 0; i < gas.size(); i++) {
                tmpDevice = gas.get(i);
                if(ru.deviceGuid == tmpDevice.getGuid()){
                    // Only devices that need key entry get a dialog. All downloads are still
                    // updated at the end.
                    if (Utils.requiresDataKeyEntry(this, ru.deviceGuid)) {
                        devicesToValidate.add(tmpDevice);
                    }
                }
            }
        }

        // With an empty list, the downloads are updated immediately without any dialog.
        validatedUpdateAll(devicesToValidate.iterator());
    }


    /**
     * Marshalls through a passed in list of devices and presents them all to the
     * user to get their data keys validated. Once all have been presented, all
     * downloads are updated.
     *
     * @param iter
     */
    public void validatedUpdateAll(final Iterator<Device> iter) {
        // Each dialog's dismissal shows the next one, so prompts appear one at a time in iterator
        // order. Dismissal fires whether or not the key was accepted, so the update always runs
        // once every device has been shown.
        if (!iter.hasNext()) {
            // Send message to the peer service and call it a day.
            getPeerService().updateAllDownloads();
            updateAllOnEntry = false;

        } else {
            Device device = iter.next();

            DatakeyDialog validatedDialog = new DatakeyDialog(this, device);
            validatedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    validatedUpdateAll(iter);
                }
            });
            validatedDialog.show();
        }
    }

    @Override
    protected List<String> getInterestingActions() {
        // Actions we want to listen for
        return Arrays.asList(
                "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SERVICE_ERROR"
        );
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        String intentAction = intent.getAction();
        // Only registered actions arrive here. Of those, only the RESTORE_FAILED error code shows
        // a toast; other codes are ignored.
        if (intentAction.equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SERVICE_ERROR")) {
            String errorCode = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_CODE");
            if (errorCode != null && errorCode.equals(ServiceError.RESTORE_FAILED.toString())) {
                String errorMsg = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_MESSAGE");
                if (errorMsg == null) {
                    // Falls back to the bundled message when the broadcast carries none.
                    errorMsg = getString(R.string.RESTORE_FAILED);
                }
                Toaster.s(this, errorMsg);
            }
        }
    }
}
