/*
 * Reads and writes device rows through the ContentResolver for the devices provider, converting
 * between Device objects and ContentValues. Top-level devices are stored with parent_guid 0, and
 * each destination is stored as its own row whose parent_guid is the owning device's GUID. Readers
 * rebuild Devices with DevicesLoader.getDeviceFromCursor and reattach children by GUID. Location
 * is stored as a Java-serialized blob and properties as a JSON string, and some lookups match on
 * that JSON text with LIKE. The bulk replacement methods pause the shared ContentChangePublisher
 * before deleting and resume it after inserting.
 */
package com.renrilin.crashplan.android.contentproviders.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.ContentChangePublisher;
import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.peer.SecurePeerLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicesManager {
    public static final String TAG = "DevicesManager";

    /**
     * Retrieve all the GUIDs associated with any device currently stored in the SQLite table
     */
    public static List<Long> getExistingGuids(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Only the GUID column is requested, so index 0 below is that column. GUIDs of child rows
        // are returned along with top-level ones.
        String[] columnsToReturn = {DevicesProviderContracts.Devices.GUID};
        Cursor cursor = cr.query(
                DevicesProviderContracts.Devices.CONTENT_URI,
                columnsToReturn,
                null,
                null,
                null
        );
        List<Long> existingDeviceGuids = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            do {
                existingDeviceGuids.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return existingDeviceGuids;
    }

    public static Device getDevice(Context context, long guid) {
        ContentResolver cr = context.getContentResolver();
        String[] columnsToReturn = null; // null = all columns
        // Matches the device's own row and every row whose parent is that device, so one query
        // fetches a device together with its destinations.
        String whereClause = "((" + DevicesProviderContracts.Devices.GUID + " = ?) OR (" + DevicesProviderContracts.Devices.PARENT_GUID + " = ?))";
        String[] whereValues = new String[] {String.valueOf(guid), String.valueOf(guid)};
        Cursor cursor = cr.query(
                DevicesProviderContracts.Devices.CONTENT_URI,
                columnsToReturn,
                whereClause,
                whereValues,
                null // sortOrder
        );
        List<Device> devices = new ArrayList<Device>();
        List<Device> targets = new ArrayList<Device>();

        // moveToNext from the cursor's starting position before the first row visits every row.
        while(cursor.moveToNext()) {
            Device tempDevice = DevicesLoader.getDeviceFromCursor(cursor);
            if (tempDevice.getParentGuid() == 0) {
                devices.add(tempDevice);
            } else {
                targets.add(tempDevice);
            }
        }
        cursor.close();

        for(Device target : targets) {
            for (Device device : devices) {
                if(target.getParentGuid() == device.getGuid()) {
                    device.addDestination(new Destination(target));
                }
            }
        }

        // When the GUID belongs to a child row, that row lands in targets and is returned by
        // itself, without its parent. Example: asking for 7 where row 7 has parent 3 returns that
        // row alone, while asking for 3 returns device 3 with row 7 as a destination. Null means
        // no row matched.
        if (devices.isEmpty() && !targets.isEmpty()) {
            return targets.get(0);
        }
        return !devices.isEmpty() ? devices.get(0) : null;
    }

    public static long getTargetGuidFromDestination(Context context, long deviceGuid, long destinationGuid) {
        ContentResolver cr = context.getContentResolver();
        String[] columnsToReturn = new String[]{DevicesProviderContracts.Devices.GUID, DevicesProviderContracts.Devices.PROPERTIES};
        // The LIKE pattern looks for the key and value text that JSONObject.toString writes in
        // serializeProperties. For example, destinationGuid 42 gives %"DESTGUID":"42"%.
        String destGuidFilter = "%\"DESTGUID\":\"" + destinationGuid + "\"%";
        String whereClause = DevicesProviderContracts.Devices.PARENT_GUID + " = ? AND " + DevicesProviderContracts.Devices.PROPERTIES + " LIKE ?";
        String[] whereValues = new String[] {String.valueOf(deviceGuid), destGuidFilter};
        Cursor cursor = cr.query(
                DevicesProviderContracts.Devices.CONTENT_URI,
                columnsToReturn,
                whereClause,
                whereValues,
                null // sortOrder
        );

        // Falls back to the destination GUID when no child row matches; if several rows match, the
        // last row read wins.
        long targetGuid = destinationGuid;
        while(cursor.moveToNext()) {
            targetGuid = cursor.getLong(cursor.getColumnIndex(DevicesProviderContracts.Devices.GUID));
        }
        cursor.close();
        return targetGuid;
    }

	public static List<Device> getAllDevices(Context context) {
		ContentResolver cr = context.getContentResolver();
		String[] columnsToReturn = null; // null = all columns
		Cursor cursor = cr.query(
				DevicesProviderContracts.Devices.CONTENT_URI,
				columnsToReturn,
				null, // whereClause
				null, // whereValues
				null // sortOrder
				);
		// Only top-level devices come back, with their children attached; child rows whose parent
		// is absent are dropped.
		List<Device> devices = DevicesLoader.getDevicesFromCursor(cursor);
		cursor.close();
		return devices;
	}

    public static List<Destination> getProviderDestinations(Context context, long providerGuid) {
        ContentResolver cr = context.getContentResolver();
        String[] columnsToReturn = null; // null = all columns
        String whereClause = DevicesProviderContracts.Devices.PROPERTIES + " LIKE ?";
        // Uses the same text match as getTargetGuidFromDestination, on the PROVAUTHGUID property.
        // Every matching row is returned as a Destination whether or not it has a parent.
        String[] whereValues = new String[]{"%\"PROVAUTHGUID\":\"" + providerGuid + "\"%"};
        Cursor cursor = cr.query(
                DevicesProviderContracts.Devices.CONTENT_URI,
                columnsToReturn,
                whereClause,
                whereValues,
                null // sortOrder
        );
        List<Destination> devices = new ArrayList<Destination>();
        if (cursor.moveToFirst()) {
            do {
                devices.add(new Destination(DevicesLoader.getDeviceFromCursor(cursor)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return devices;
    }

    /**
     * Inserts a single Device object into the ContentProvider.
     * If the device already exists, it will be skipped.
     * Any children of the inserted object will also be inserted.
     */
    public static int insertDevice(Context context, Device device) {
        List<Device> devices = new ArrayList<Device>();
        devices.add(device);
        return insertDevices(context, devices);
    }

	/**
	 * Inserts a list of Device objects into the ContentProvider. If a device
	 * already exists in the collection being insert, it will be skipped. Any
	 * children of the inserted objects will also be inserted.
	 */
	public static int insertDevices(Context context, List<Device> devices) {
		ContentResolver cr = context.getContentResolver();
		// Stored GUIDs are read once before the loop and not updated as rows are queued, so the
		// check covers only rows stored before this call.
		List<Long> existingDeviceGuids = DevicesManager.getExistingGuids(context);

		List<ContentValues> newRowData = new ArrayList<ContentValues>();
		for (Device device : devices) {
			// If there are no existing device rows -- or this device is NOT in the list of existing device guids
			if (!existingDeviceGuids.contains(device.getGuid())) {
                ContentValues deviceContentValues = getInsertValuesForDevice(device, device.getParentGuid());
				newRowData.add(deviceContentValues);

				// Children are stored with this device's GUID as their parent, whatever parent
				// GUID they carry themselves.
				for (Device target : device.getDestinations()) {
                    newRowData.add(getInsertValuesForDevice(target, device.getGuid()));
				}
			}
		}
		int insertedCount = 0;
		// bulkInsert is skipped when nothing is new, so the result is 0 for an empty or fully
		// stored list.
		if (newRowData.size() > 0) {
			insertedCount = cr.bulkInsert(DevicesProviderContracts.Devices.CONTENT_URI,
					newRowData.toArray(new ContentValues[newRowData.size()]));
            CPLog.d(TAG, String.format("Inserted %d device rows", insertedCount));
		}
		return insertedCount;
	}

	/**
	 * Replaces the whole table with the given devices and their destinations and returns the
	 * number of rows inserted. All rows are built first; then every row is deleted, including the
	 * authority row, and the new rows go in with one bulkInsert. An empty list leaves the table
	 * empty and returns 0.
	 */
	public static int setDevices(Context context, List<Device> devices) {
		ContentResolver cr = context.getContentResolver();

		List<ContentValues> newRowData = new ArrayList<ContentValues>();
        ContentChangePublisher publisher = ContentChangePublisher.getInstance(context);
        publisher.pause();

		for (Device device : devices) {
			ContentValues deviceContentValues = getInsertValuesForDevice(device, device.getParentGuid());
			newRowData.add(deviceContentValues);

			for (Device target : device.getDestinations()) {
                newRowData.add(getInsertValuesForDevice(target, device.getGuid()));
			}
		}

		// A null where clause deletes every row.
		int deletedCount = cr.delete(DevicesProviderContracts.Devices.CONTENT_URI, null, null);
        CPLog.d(TAG, String.format("Deleted %d device rows", deletedCount));

		int insertedCount = 0;
		if (newRowData.size() > 0) {
			insertedCount = cr.bulkInsert(DevicesProviderContracts.Devices.CONTENT_URI,
					newRowData.toArray(new ContentValues[newRowData.size()]));
            CPLog.d(TAG, String.format("Inserted %d device rows", insertedCount));
		}

        publisher.resume();
		return insertedCount;
	}

    /**
     * Replaces only the rows that belong to one provider. Rows whose properties name providerGuid
     * are deleted by GUID, then devicesToUpdate are inserted with their own parent GUIDs. Unlike
     * setDevices, the destinations of each device are not written here.
     */
    public static int setProviderDevices(Context context, List<Device> devicesToUpdate, long providerGuid) {
        ContentResolver cr = context.getContentResolver();

        List<ContentValues> newRowData = new ArrayList<ContentValues>();
        ContentChangePublisher publisher = ContentChangePublisher.getInstance(context);
        publisher.pause();

        List<Destination> existingDevices = getProviderDestinations(context, providerGuid);

        int deletedCount;
        if (existingDevices.size() > 0) {
            List<Long> deleteGuids = new ArrayList<Long>();
            for(Device device: existingDevices) {
                deleteGuids.add(device.getGuid());
            }
            // DBUtils.in supplies the where clause and argument values for deleting by the
            // collected GUIDs.
            DBUtils.SqlIn deleteIn = DBUtils.in(DevicesProviderContracts.Devices.GUID, deleteGuids);
            deletedCount = cr.delete(DevicesProviderContracts.Devices.CONTENT_URI, deleteIn.inClause, deleteIn.inValues);
            CPLog.d(TAG, String.format("Deleted %d provider device rows", deletedCount));
        } else {
            CPLog.d(TAG, String.format("Deleted 0 provider device rows"));
        }

        for (Device device : devicesToUpdate) {
            ContentValues deviceContentValues = getInsertValuesForDevice(device, device.getParentGuid());
            newRowData.add(deviceContentValues);
        }

        int insertedCount = 0;
        if (newRowData.size() > 0) {
            insertedCount = cr.bulkInsert(DevicesProviderContracts.Devices.CONTENT_URI,
                    newRowData.toArray(new ContentValues[newRowData.size()]));
            CPLog.d(TAG, String.format("Inserted %d provider device rows", insertedCount));
        }

        publisher.resume();
        return insertedCount;
    }

	/**
	 * Delete all devices and children; the authority is kept unless removeAuthority is set
	 */
    @SuppressWarnings("UnusedReturnValue")
    public static int clearDevices(Context context, boolean removeAuthority){
        ContentResolver cr = context.getContentResolver();
        String whereClause = "";
        // Keeps the authority row by deleting only rows whose is_cpc is 0. With removeAuthority
        // set, the clause stays empty and the delete has no condition.
        if (!removeAuthority) {
            whereClause = DevicesProviderContracts.Devices.IS_CPC + " = 0";
        }
        return cr.delete(DevicesProviderContracts.Devices.CONTENT_URI, whereClause, null);
    }

	/**
	 * Gets the authority object for this device (if available.)
	 */
	public static Device getAuthority(Context context){	
		ContentResolver cr = context.getContentResolver();
		String[] columnsToReturn = null; // null = all columns
		// The condition from DBUtils.asWhereClause on is_cpc takes the single argument "1".
		String whereClause = DBUtils.asWhereClause(DevicesProviderContracts.Devices.IS_CPC);
		String[] whereValues = {"1"}; // IS_CPC = 1
		Cursor cursor = cr.query(
				DevicesProviderContracts.Devices.CONTENT_URI,
				columnsToReturn,
				whereClause,
				whereValues,
				null // sortOrder
				);
		Device cpcAuthority = null;
		// Only the first matching row is read; the result is null when there is no authority row.
		if(cursor.moveToFirst()){
			cpcAuthority = DevicesLoader.getDeviceFromCursor(cursor);
		}
		cursor.close();
		return cpcAuthority;
	}

	/**
	 * Updates (i.e. replace) the authority with the given argument
	 * @param device
	 * SIDE EFFECT: Deletes the current CPC authority. 
	 */
    public static void setAuthority(Context context, Device device){
        ContentResolver cr = context.getContentResolver();
        String whereClause = DevicesProviderContracts.Devices.IS_CPC + " = ?";
        String[] whereValues = {"1"};
        // The old authority is deleted before the new row is inserted. Because the provider's
        // insert throws SQLException when it fails, a failed insert leaves no authority row.
        cr.delete(DevicesProviderContracts.Devices.CONTENT_URI, whereClause, whereValues);
        ContentValues newAuthority = getInsertValuesForDevice(device, device.getParentGuid());
        cr.insert(DevicesProviderContracts.Devices.CONTENT_URI, newAuthority);
    }

    /**
     * Builds one row for a device. A null parent GUID becomes 0, the marker for a top-level device
     * that readers check.
     */
    private static ContentValues getInsertValuesForDevice(Device device, Long parentGuid) {
        if (parentGuid == null) {
            parentGuid = 0L;
        }

        ContentValues rowData = new ContentValues();
        rowData.put(DevicesProviderContracts.Devices.GUID, device.getGuid());
        rowData.put(DevicesProviderContracts.Devices.LOCATION, serializeLocation(device.getLocation()));
        // getDeviceFromCursor reads this boolean back as an int greater than 0.
        rowData.put(DevicesProviderContracts.Devices.IS_CPC, device.isCpc());
        rowData.put(DevicesProviderContracts.Devices.LAST_BACKUP, device.getLastBackup());
        rowData.put(DevicesProviderContracts.Devices.NAME, device.getName());
        rowData.put(DevicesProviderContracts.Devices.PARENT_GUID, parentGuid);
        rowData.put(DevicesProviderContracts.Devices.PERCENT_COMPLETE, device.getPercentComplete());
        rowData.put(DevicesProviderContracts.Devices.USER_ID, device.getUserId());
        rowData.put(DevicesProviderContracts.Devices.PROPERTIES, serializeProperties(device.getProperties()));
        return rowData;
    }

	/**
	 * Java-serializes the location into a byte array for the location blob column. If
	 * serialization fails, the error is logged and null is returned.
	 */
	public static byte[] serializeLocation(SecurePeerLocation location) {
		byte[] serializedLocation = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(location);
			// Closing flushes the object stream into bos before its bytes are taken.
			out.close();
            serializedLocation = bos.toByteArray();
		} catch (IOException e) {
			CPLog.e(TAG, "Failed to serialize location!", e);
		}
		return serializedLocation;
	}

	/**
	 * Reverses serializeLocation, reading through C42WhitelistObjectInputStream. Any I/O or
	 * class-lookup failure is logged and null is returned.
	 */
	public static SecurePeerLocation deserializeLocation(byte[] serializedLocation) {
		SecurePeerLocation location = null;
		try {
			ObjectInputStream in = new C42WhitelistObjectInputStream(new ByteArrayInputStream(serializedLocation));
			location = (SecurePeerLocation) in.readObject();
			in.close();
		} catch (IOException ioex) {
			CPLog.e(TAG, "Unable to deserialize location for device", ioex);
		} catch (ClassNotFoundException cnfex) {
			CPLog.e(TAG, "Unable to deserialize location for device", cnfex);
		}
		return location;
	}

	/**
	 * Writes properties as one JSON object. Null or empty Properties give null, so the column is
	 * left null and deserializeProperties later returns null for it rather than an empty
	 * Properties.
	 */
	public static String serializeProperties(Properties properties) {
		String serializedProperties = null;
		if (properties != null && !properties.isEmpty()) {
			JSONObject obj = new JSONObject();
			Iterator<Object> iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				try {
					// A key that fails to serialize is logged and skipped, and the remaining keys
					// are still written.
					String nextKey = iter.next().toString();
					obj.put(nextKey, properties.getProperty(nextKey));
				} catch (JSONException e) {
					CPLog.e(TAG, "Unable to serialize property: " + e.getMessage());
				}
			}
			serializedProperties = obj.toString();
		}
		return serializedProperties;
	}

	/**
	 * Null input gives null. Otherwise every JSON name becomes a property; on any exception the
	 * error and the input are logged and the Properties filled so far is returned.
	 */
	public static Properties deserializeProperties(String serializedProperties) {
		Properties properties = null;
		if (serializedProperties != null) {
			properties = new Properties();
			try {
				JSONObject obj = new JSONObject(serializedProperties);
				for (int i = 0; i < obj.names().length(); i++) {
					final String name = obj.names().getString(i);
					properties.setProperty(name, obj.getString(name));
				}
			} catch (Exception e) {
				CPLog.e(TAG, "Unable to deserialize properties: ", e);
				CPLog.e(TAG, "serializedProperties:" + serializedProperties);
			}
		}
		return properties;
	}

	/**
	 * Debugging method to log all the current rows in the devices SQLite table
	 */
	public static void logDevices(Context context) {
		CPLog.d(TAG, "============ DEVICE LOG ============");
		ContentResolver cr = context.getContentResolver();
		String[] columnsToReturn = null; // null = all columns
		Cursor cursor = cr.query(DevicesProviderContracts.Devices.CONTENT_URI, columnsToReturn, null, // whereClause,
				null, // whereValues,
				null // sortOrder
				);
		// Every row, top-level or child, is logged separately, without nesting children under
		// parents.
		while (cursor.moveToNext()) {
			Device device = DevicesLoader.getDeviceFromCursor(cursor);
			CPLog.d(TAG, device.toString());
		}
		cursor.close();
	}
}
