/*
 * Shows the backup destinations of one device and opens the archive browser for the destination
 * the user taps. The device is chosen by the "DeviceGuid" long extra on the host activity's
 * intent, which DevicesList.launchDestinations puts there. initLoader asks the activity's support
 * LoaderManager for a devices loader, which onCreateLoader gets from the peer service.
 * onLoadFinished finds the matching device in the cursor and rebuilds the rows. Each row's click
 * goes to browseDestination, which either starts BrowseArchiveActivity or hands the intent to the
 * host activity's private-password dialog.
 */
package com.renrilin.crashplan.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.BrowseArchiveActivity;
import com.renrilin.crashplan.android.activity.DestinationsListAsFragments;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesLoader;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DestinationsList extends RefreshDevicesFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_destinations_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setTypeface(getActivity(), R.id.destinations_header, Utils.getCpa(this).heavyTypeface);

    }

    /**
     * Uses loader id -3 with an empty Bundle. LoaderManager.initLoader reuses a live loader with
     * the same id instead of creating another, so a second call redelivers the last cursor rather
     * than starting a fresh load.
     */
    public void initLoader(){
        Bundle args = new Bundle();
        getSupportActivity().getSupportLoaderManager().initLoader(-3, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return getHandler().getPeerService().createDevicesLoader(loaderId,args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        cursor.moveToFirst();
        // A missing extra gives 0L. If no device has guid 0, selectedDevice stays null and
        // showDestinationsList returns without touching the views.
        long selectedGuid = getActivity().getIntent().getLongExtra("DeviceGuid",0L);

        Device selectedDevice = null;
        List<Device> devices = DevicesLoader.getDevicesFromCursor(cursor);
        // Takes the first device whose guid matches; any later device with the same guid is
        // ignored.
        for (Device device: devices) {
            if (device.getGuid() == selectedGuid) {
                selectedDevice = device;
                break;
            }
        }

        showDestinationsList(selectedDevice);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void showDestinationsList(final Device device) {
        CPLog.d(TAG, "Entering showDestinationsList()");

        // Returns early when the fragment has no activity or no device matched, so rows drawn by
        // an earlier load stay on screen.
        if (getActivity() == null || device == null) {
            return;
        }
        LinearLayout destinationsLayout = (LinearLayout) Utils.findView(getActivity(), R.id.destinations_wrapper);
        // Clears the wrapper so each finished load replaces the old rows instead of adding to
        // them.
        destinationsLayout.removeAllViews();

        final List<Destination> destinations = device.getDestinations();
        for (final Destination destination : destinations) {

            View destinationRow = View.inflate(getActivity(), R.layout.destinations_row, null);

            String lastBackupAgo = destination.getLastBackup();
            CPLog.d(TAG,"Last Backup to parse: " + lastBackupAgo);

            SimpleDateFormat sdf = Device.getDateFormat();
            // This default stays when parsing throws, for example on a null string or one that
            // doesn't fit Device.getDateFormat(); any exception is swallowed.
            String lastBackupString = "Last backup unknown";
            try {
                Date date = sdf.parse(lastBackupAgo);
                // The elapsed time is now minus the parsed backup time, so a backup 90,000 ms ago
                // passes 90000 to Time.getElapsedTimeString, and the result is wrapped as "Last
                // backup ... ago".
                long milliSinceLast = System.currentTimeMillis()- date.getTime();
                lastBackupString = "Last backup " + Time.getElapsedTimeString(milliSinceLast, true) + " ago";
            } catch (Exception e) {
            }

            // A null percentage shows as "0%"; any other value is shown as given with "%" appended
            // below, so "42" becomes "42%".
            String s = destination.getPercentComplete() == null ? "0": destination.getPercentComplete();

            Typeface lightTypeface = Utils.getCpa(this).lightTypeface;
            Typeface boldTypeface = Utils.getCpa(this).boldTypeface;
            Utils.setTypeface(destinationRow, R.id.destination_name, boldTypeface).setText(destination.getName());
            Utils.setTypeface(destinationRow, R.id.destination_percentage, lightTypeface).setText(s + "%");
            Utils.setTypeface(destinationRow, R.id.destination_info, lightTypeface).setText(lastBackupString);


            destinationsLayout.addView(destinationRow);
            // Inflates a divider straight into the wrapper after each row, so rows and lines
            // alternate.
            View.inflate(getActivity(), R.layout.horizontal_line, destinationsLayout);

            destinationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the device and destination captured for this row, so every row opens
                    // its own destination.
                    browseDestination(device, destination, v.getContext());
                }
            });
        }
    }

    private void browseDestination(Device device, Destination destination, Context ctx) {

        Intent browseIntent = new Intent(ctx, BrowseArchiveActivity.class);
        long guid = destination.getDestinationGuid();
        // no destination guid set: use the destination's own guid
        if (guid == 0L) {
            guid = destination.getGuid();
        }
        // Points the browser at the archive root, FileId.ROOT_ID, of this device under the guid
        // picked above.
        UniqueNode node = new UniqueNode(device.getGuid(), FileId.ROOT_ID,
                guid);
        browseIntent.putExtra("EXTRA_UNIQUE_NODE", node);
        browseIntent.putExtra("EXTRA_DEVICE_NAME", device.getName());
        browseIntent.putExtra("EXTRA_DESTINATION_NAME", destination.getName());

        // When a data key must be entered first, the intent is not started here but passed to the
        // host's password dialog. The cast requires the host activity to be
        // DestinationsListAsFragments, or it throws ClassCastException.
        if (Utils.requiresDataKeyEntry(getActivity(), device.getGuid())) {
            DestinationsListAsFragments dlf = (DestinationsListAsFragments) getActivity();
            dlf.launchPrivatePasswordDialog(device, browseIntent);
        } else {
            startActivity(browseIntent);
        }
    }

}
