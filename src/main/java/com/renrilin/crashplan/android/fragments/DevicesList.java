/*
 * Lists the user's devices, leaving out blocked, CPC and provider-authority ones, and adds a row
 * for files downloaded to the phone with their count, size and an update badge. initLoader starts
 * the devices loader through the host activity's support LoaderManager. onLoadFinished filters the
 * cursor's devices and passes them to showDeviceList, which empties both wrappers, redraws them,
 * then refreshes the totals and the badge. Tapping a device first checks the license for
 * enterprise orgs. It then opens DestinationsListAsFragments when the device has several
 * destinations, or BrowseArchiveActivity for its only one. onResume refreshes the totals again
 * once the peer service exists.
 */
package com.renrilin.crashplan.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatra.common.OrgType;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.BrowseArchiveActivity;
import com.renrilin.crashplan.android.activity.DestinationsListAsFragments;
import com.renrilin.crashplan.android.activity.DevicesListAsFragments;
import com.renrilin.crashplan.android.activity.DownloadedFilesAsFragments;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesLoader;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.License;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.DownloadTotals;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DevicesList extends RefreshDevicesFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Holds the devices drawn by the last showDeviceList call; it is cleared and refilled on every
     * call.
     */
    private List<Device> currentDevicesList = new ArrayList<Device>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_devices_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The peer service can still be null at resume, and setDownloadTotals uses it without
        // checking, so the refresh is skipped until it exists.
        if (getHandler().getPeerService() != null) {
            setDownloadTotals();
        }
    }

    /**
     * A count of zero or less hides the badge. A count of 3 shows R.string.update formatted with
     * 3, and a tap opens DownloadedFilesAsFragments with "updateAll" set to true. The badge lives
     * in the downloaded-files row, so nothing happens if that row hasn't been added yet.
     */
    private void placeBadge() {
        Button badge = (Button) Utils.findView(getActivity(), R.id.computer_downloadedfiles_count_button);
        int count = getHandler().getPeerService().getUpdatesAvailableCount();
        CPLog.d(TAG, "Current update count being applied to badge: " + count);
        if (badge != null) {
            if (count <= 0) {
                badge.setVisibility(View.GONE);
            } else {
                badge.setVisibility(View.VISIBLE);
                String updateMessage = getString(R.string.update, count);
                badge.setText(updateMessage);
                badge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(), DownloadedFilesAsFragments.class);
                        i.putExtra("updateAll", true);
                        startActivity(i);
                    }
                });
            }
        }
    }

    public void initLoader() {
        Bundle args = new Bundle();
        // Uses loader id -2, which differs from the -3 used by DestinationsList. initLoader reuses
        // a live loader with the same id.
        getSupportActivity().getSupportLoaderManager().initLoader(-2, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return getHandler().getPeerService().createDevicesLoader(loaderId, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // blocked, CPC and provider authority devices are not listed
        List<Device> devicesToRemove = new ArrayList<Device>();
        List<Device> devices = DevicesLoader.getDevicesFromCursor(cursor);
        for (Device device : devices) {
            if (device.isBlocked() || device.isCpc() || device.isProviderAuthority()) {
                devicesToRemove.add(device);
            }
        }
        // The removal happens after the loop because removing from the list inside the for-each
        // would throw ConcurrentModificationException.
        devices.removeAll(devicesToRemove);

        // Skips drawing into an activity that is already finishing.
        if (!getActivity().isFinishing()) {
          showDeviceList(devices);
       }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Empties both the downloaded and devices wrappers so every load redraws from scratch.
     * showDeviceList adds the downloaded row back each time.
     */
    private void removeAllViews() {
        for (int i : Utils.typedList(R.id.downloaded_wrapper,
                R.id.devices_wrapper)) {
            LinearLayout layout = ((LinearLayout) Utils.findView(getActivity(),
                    i));
            layout.removeAllViews();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setTypeface(getActivity(), R.id.devices_header, Utils.getCpa(this).heavyTypeface);
        Utils.setTypeface(getActivity(), R.id.download_header, Utils.getCpa(this).heavyTypeface);
    }

    private void showDeviceList(final List<Device> devices) {
        CPLog.d(TAG, "Entering showDeviceList()");

        if (getActivity() == null) {
            return;
        }

        currentDevicesList.clear();

        removeAllViews();
        // When Utils.truthy rejects the list, a single NO_DEVICES text is shown instead of rows.
        // The downloaded row, totals and badge are still added afterwards.
        if (!Utils.truthy(devices)) {
            LinearLayout devicesLayout = (LinearLayout) Utils.findView(getActivity(), R.id.devices_wrapper);
            TextView emptyDeviceList = new TextView(getActivity());
            emptyDeviceList.setText(getString(R.string.NO_DEVICES));
            emptyDeviceList.setTypeface(Utils.getCpa(this).lightTypeface);
            devicesLayout.addView(emptyDeviceList);
        } else
            for (final Device d : devices) {
                currentDevicesList.add(d);
                View deviceView = View.inflate(getActivity(), R.layout.devices_row, null);
                TextView deviceName = (TextView) deviceView.findViewById(R.id.computer_name);
                deviceName.setTypeface(Utils.getCpa(this).boldTypeface);
                deviceName.setText(d.getName());
                SimpleDateFormat sdf = Device.getDateFormat();

                String lastBackupString = "";
                String percentComplete = "";

                // Chooses the text by destination count. With more than one destination it shows,
                // for example, "3 Destinations" and the arrow, with no percentage. With exactly
                // one it shows that destination's percentage and last-backup text. With none, both
                // texts stay empty.
                if (d.getDestinations().size() > 1) {
                    lastBackupString = d.getDestinations().size() + " Destinations";
                    Utils.findView(deviceView, R.id.device_arrow).setVisibility(View.VISIBLE);
                } else if (!d.getDestinations().isEmpty()) {
                    Destination destination = d.getDestinations().get(0);
                    String lastBackupAgo = destination.getLastBackup();
                    CPLog.d(TAG,"Last Backup to parse: " + lastBackupAgo);

                    // Gives "0%" for a null value, so "42" becomes "42%".
                    percentComplete = destination.getPercentComplete() == null ? "0%" : destination.getPercentComplete() + "%";

                    // This default is replaced only when the date parses; any parse exception is
                    // swallowed.
                    lastBackupString = "Last backup unknown";
                    try {
                        Date date = sdf.parse(lastBackupAgo);
                        long milliSinceLast = System.currentTimeMillis()- date.getTime();
                        Time.getElapsedTimeString(milliSinceLast, true);
                        lastBackupString = "Last backup " + Time.getElapsedTimeString(milliSinceLast, true) + " ago";

                    } catch (Exception e) {
                    }
                }

                Utils.setTypeface(deviceView, R.id.computer_percentage, Utils.getCpa(this).lightTypeface).setText(percentComplete);
                Utils.setTypeface(deviceView, R.id.computer_info, Utils.getCpa(this).lightTypeface).setText(lastBackupString);

                LinearLayout devicesLayout = (LinearLayout) Utils.findView(getActivity(), R.id.devices_wrapper);
                devicesLayout.addView(deviceView);
                // Adds a divider after each device row, directly into the wrapper.
                View.inflate(getActivity(), R.layout.horizontal_line, devicesLayout);

                deviceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enterprise orgs need a license authorized for AppConfig's required
                        // permission. Without one, a toast is shown and nothing opens. Other org
                        // types skip this check.
                        if (AppConfig.getInstance().getOrgType() == OrgType.ENTERPRISE) {
                            License license = Utils.getCpa(DevicesList.this).getLicense();
                            if (license == null || !license.isAuthorized(AppConfig.getInstance().getRequiredPermission())) {
                                Toaster.l(getActivity(),getString(R.string.invalid_license));
                                return;
                            }
                        }
                        // Follows the same count split as the row text, so tapping a device with
                        // no destinations does nothing.
                        if (d.getDestinations().size() > 1) {
                            launchDestinations(d);
                        } else if (!d.getDestinations().isEmpty()) {
                            browseDevice(d, v.getContext());
                        }
                    }
                });

        }

        // Builds the downloaded-files row after the device rows on every redraw, because
        // removeAllViews emptied its wrapper.
        View downloadedView = View.inflate(getActivity(), R.layout.devices_downloadedfiles_row, null);
        Utils.setTypeface(downloadedView, R.id.computer_downloadedfiles_name, Utils.getCpa(this).boldTypeface);
        Utils.setTypeface(downloadedView, R.id.computer_downloadedfiles_info, Utils.getCpa(this).lightTypeface);
        ((LinearLayout) Utils.findView(getActivity(), R.id.downloaded_wrapper)).addView(downloadedView);

        downloadedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), DownloadedFilesAsFragments.class);
                startActivity(i);
            }
        });

        // Both calls must follow adding downloadedView, because they look up views inside that row
        // by id through the activity.
        setDownloadTotals();
        placeBadge();

        Utils.displayHeaderWorkingSpinner(getActivity(), false);
    }

    /**
     * Fills the downloaded row's texts from the peer service's totals, for example "12 Files" and
     * the formatted byte size followed by " Stored locally". Any NullPointerException while
     * setting them is swallowed, and the texts stay as they were.
     */
    private void setDownloadTotals() {
        DownloadTotals totals = getHandler().getPeerService().getDownloadTotals();
        long totalSize = totals.totalDownloadedBytesOnDisk;
        long totalCount = totals.totalDownloadedFilesOnDisk;

        try {
            TextView downloadedName = ((TextView) Utils.findView(getActivity(), R.id.computer_downloadedfiles_name));
            TextView downloadedInfo = ((TextView) Utils.findView(getActivity(), R.id.computer_downloadedfiles_info));
            downloadedName.setText(totalCount + " Files");
            downloadedInfo.setText(Utils.formatDownloadBytes(totalSize) + " Stored locally");
            downloadedName.invalidate();
            downloadedInfo.invalidate();
        } catch (NullPointerException e) {
        }
    }

    private void launchDestinations(Device device) {
        Intent i = new Intent(getActivity(), DestinationsListAsFragments.class);
        // DestinationsList reads "DeviceGuid" in onLoadFinished to pick which device's
        // destinations it shows.
        i.putExtra("DeviceGuid", device.getGuid());
        i.putExtra("DeviceName", device.getName());
        startActivity(i);
    }

    private void browseDevice(Device device, Context ctx) {
        // Uses only the first destination; the click handler calls this method only when the
        // device has exactly one.
        Destination destination = (device.getDestinations().get(0));
        long guid = destination.getDestinationGuid();
        // no destination guid set: use the destination's own guid
        if (guid == 0L) {
            guid = destination.getGuid();
        }

        Intent browseIntent = new Intent(ctx, BrowseArchiveActivity.class);
        UniqueNode node = new UniqueNode(device.getGuid(), FileId.ROOT_ID,guid);
        browseIntent.putExtra("EXTRA_UNIQUE_NODE", node);
        browseIntent.putExtra("EXTRA_DEVICE_NAME", device.getName());
        browseIntent.putExtra("EXTRA_DESTINATION_NAME", destination.getName());

        // As in DestinationsList, a required data key sends the intent to the host's password
        // dialog instead of starting it. The cast requires the host activity to be
        // DevicesListAsFragments.
        if (Utils.requiresDataKeyEntry(getActivity(), device.getGuid())) {
            DevicesListAsFragments dfl = (DevicesListAsFragments) getActivity();
            dfl.launchPrivatePasswordDialog(device, browseIntent);
        } else {
            startActivity(browseIntent);
        }
    }



}
