/*
 * Turns rows of the devices content provider into Device objects. A DevicesLoader is a
 * CursorLoader bound to the devices content URI with a fixed column list. The two static helpers
 * do the row mapping: getDeviceFromCursor decodes one row, including the serialized location blob
 * and the JSON properties through DevicesManager. getDevicesFromCursor walks a whole cursor and
 * nests child rows under their parent devices. DevicesManager reuses both helpers for its own
 * queries.
 */
package com.renrilin.crashplan.android.contentproviders.devices;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.peer.SecurePeerLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DevicesLoader extends CursorLoader {
	public static final String TAG = "DevicesLoader";

    /**
     * Columns the loader asks for. getDeviceFromCursor looks each column up by name, so the order
     * here does not matter.
     */
    private static final String[] DEVICE_COLUMNS = {
            BaseColumns._ID,
            DevicesProviderContracts.Devices.LOCATION,
            DevicesProviderContracts.Devices.PARENT_GUID,
            DevicesProviderContracts.Devices.IS_CPC,
            DevicesProviderContracts.Devices.LAST_BACKUP,
            DevicesProviderContracts.Devices.NAME,
            DevicesProviderContracts.Devices.PERCENT_COMPLETE,
            DevicesProviderContracts.Devices.USER_ID,
            DevicesProviderContracts.Devices.PROPERTIES
    };

    static final String SORT_ORDER = DevicesProviderContracts.Devices.GUID + " ASC";

    public DevicesLoader(Context context) {
		super(context);
		setUri(DevicesProviderContracts.Devices.CONTENT_URI);
		setProjection(DEVICE_COLUMNS);
		// Selection, selection arguments and sort order are all null, so the loader asks for every
		// row with no requested ordering.
		setSelection(null);
		setSelectionArgs(null);
		setSortOrder(null);
	}

	/**
	 * Static helper method to get a list of Device objects from a Cursor.
	 * Rows with a parent GUID are attached to their parent device as destinations.
	 */
	public static List<Device> getDevicesFromCursor(Cursor cursor) {
		// Top-level devices go into devices and child rows into targets. The two lists are joined
		// only after the whole cursor has been read.
		List<Device> devices = new ArrayList<Device>();
		List<Device> targets = new ArrayList<Device>();
		Device tempDevice;
		if (cursor.moveToFirst()) {
			do {
				tempDevice = getDeviceFromCursor(cursor);
				// A parent GUID of 0 marks a top-level device; getInsertValuesForDevice in
				// DevicesManager writes 0 when no parent is given.
				if (tempDevice.getParentGuid() == 0) {
					devices.add(tempDevice);
				} else {
					targets.add(tempDevice);
				}
			} while (cursor.moveToNext());
		}
		// The second pass attaches each child to every top-level device with a matching GUID, so a
		// child row may come before or after its parent. Example: rows A (guid 5, parent 0), B
		// (parent 5) and C (parent 9) yield [A] with B as a destination. C has no parent in the
		// list and is left out.
		for (Iterator<Device> iterator = targets.iterator(); iterator.hasNext();) {
			Device target = iterator.next();
			for (Iterator<Device> it = devices.iterator(); it.hasNext();) {
				tempDevice = it.next();
				if (target.getParentGuid() == tempDevice.getGuid()) {
					if (!tempDevice.getDestinations().contains(target)) {
						tempDevice.addDestination(new Destination(target));
					}
				}
			}
		}
		// The cursor is left open at its last row, and the caller closes it.
		return devices;
	}

	/**
	 * Static helper method for creating a Device object from a Cursor
	 */
	public static Device getDeviceFromCursor(Cursor cursor) {
		// Any positive is_cpc value counts as true.
		boolean isCpc = cursor.getInt(cursor.getColumnIndex(DevicesProviderContracts.Devices.IS_CPC)) > 0 ? true : false;
		long parentGuid = cursor.getLong(cursor.getColumnIndex(DevicesProviderContracts.Devices.PARENT_GUID));
		String lastBackup = cursor.getString(cursor.getColumnIndex(DevicesProviderContracts.Devices.LAST_BACKUP));
		String name = cursor.getString(cursor.getColumnIndex(DevicesProviderContracts.Devices.NAME));
		String percentComplete = cursor.getString(cursor.getColumnIndex(DevicesProviderContracts.Devices.PERCENT_COMPLETE));
		int userId = cursor.getInt(cursor.getColumnIndex(DevicesProviderContracts.Devices.USER_ID));
		// The location column holds the Java-serialized bytes written by
		// DevicesManager.serializeLocation. If they cannot be read back, the Device gets a null
		// location.
		byte[] serializedLocation = cursor.getBlob(cursor.getColumnIndex(DevicesProviderContracts.Devices.LOCATION));
		SecurePeerLocation location = DevicesManager.deserializeLocation(serializedLocation);
		String serializedProperties = cursor.getString(cursor.getColumnIndex(DevicesProviderContracts.Devices.PROPERTIES));
		Properties properties = DevicesManager.deserializeProperties(serializedProperties);
		
		Device device = new Device(percentComplete, lastBackup, location, parentGuid, name, userId, isCpc, properties);
		return device;
	}

}
