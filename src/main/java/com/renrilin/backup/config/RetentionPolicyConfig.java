/*
 * Holds the backup retention settings as annotated config items, each with a default value, and
 * turns them into a LimitVersionOverTimeRetentionPolicy. Listeners subscribe to seven of the eight
 * items under one event class, so a change to any of them, but not to lastModified, reaches the
 * listener the same way. getVersionRetentionPolicy reads the current values into a fresh policy on
 * each call, converting the backup frequency from milliseconds to minutes.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.event.IListener;

/**
 * All the different intervals used to configure the version policy
 */
public final class RetentionPolicyConfig implements IConfigComponent {
	
	private static final long serialVersionUID = -295060132243567103L;
	
	/**
	 * Milliseconds, unlike the other intervals: the default 1000 * 60 * 15 is 900000 ms.
	 */
	@ConfigId( "backupFrequency" )
	public ConfigItem<Long> backupFrequency = new ConfigItem<Long>(new Long(1000 * 60 * 15)); // 15 mins
	
	@ConfigId( "keepDeleted" )
	public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(new Boolean(true));
	
	/**
	 * Minutes; the default 60 * 24 * 7 is 10080, passed unchanged to the policy's keep-deleted
	 * interval.
	 */
	@ConfigId( "keepDeletedMinutes" )
	public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(new Integer(60 * 24 * 7)); // 7 days
	
	/**
	 * Epoch milliseconds, defaulting to the moment this object was built; it takes part in equals
	 * but gets no listener.
	 */
	@ConfigId( "lastModified" )
	public ConfigItem<Long> lastModified = new ConfigItem<Long>(new Long(System.currentTimeMillis()));
	
	@ConfigId( "versionLastNinetyDaysInterval" )
	public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(new Integer(60 * 24)); // 1 day
	
	/**
	 * Minutes, like the other version intervals, so the default is 15 minutes.
	 */
	@ConfigId( "versionLastWeekInterval" )
	public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(new Integer(15));
	
	@ConfigId( "versionLastYearInterval" )
	public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(new Integer(60 * 24 * 7)); // 7 days
	
	@ConfigId( "versionPrevYearsInterval" )
	public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(new Integer(60 * 24 * 30)); // 30 days
	
	/**
	 * Marker event types; of these, only RetentionPolicyModifiedEvent is used for registrations in
	 * this class.
	 */
	public interface Events {
		
		class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {}
		
		class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent {}
		
		class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent {}
		
		class BackupFrequencyModifiedEvent extends AConfigItemModifiedEvent {}
	}
	
	public RetentionPolicyConfig() {}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		// Two configs are equal only when all eight items match, lastModified included; any other
		// object falls back to the inherited equality.
		if (obj instanceof RetentionPolicyConfig) {
			RetentionPolicyConfig them = (RetentionPolicyConfig) obj;
			equal =
				lastModified.equals(them.lastModified) && backupFrequency.equals(them.backupFrequency)
					&& keepDeleted.equals(them.keepDeleted)
					&& keepDeletedMinutes.equals(them.keepDeletedMinutes)
					&& versionLastNinetyDaysInterval.equals(them.versionLastNinetyDaysInterval)
					&& versionLastWeekInterval.equals(them.versionLastWeekInterval)
					&& versionLastYearInterval.equals(them.versionLastYearInterval)
					&& versionPrevYearsInterval.equals(them.versionPrevYearsInterval);
		} else
			equal = super.equals(obj);
		
		return equal;
	}
	
	/**
	 * Every registration uses the same event class, so the listener is reached in the same way
	 * whichever of the seven settings changes.
	 */
	public void listenForRetentionPolicyChanges(IListener listener) {
		backupFrequency.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		versionLastNinetyDaysInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
		versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
	}
	
	/**
	 * Removes the listener from the same seven items that listenForRetentionPolicyChanges
	 * registers it on; pass the listener given there.
	 */
	public void stopListeningForRetentionPolicyChanges(IListener listener) {
		backupFrequency.removeListener(listener);
		keepDeleted.removeListener(listener);
		keepDeletedMinutes.removeListener(listener);
		versionLastWeekInterval.removeListener(listener);
		versionLastNinetyDaysInterval.removeListener(listener);
		versionLastYearInterval.removeListener(listener);
		versionPrevYearsInterval.removeListener(listener);
	}
	
	/**
	 * Creates a new version policy for the config
	 */
	public LimitVersionOverTimeRetentionPolicy getVersionRetentionPolicy() {
		// A new policy is built on each call and filled from the current values, so the caller
		// gets a snapshot of the settings at that moment.
		LimitVersionOverTimeRetentionPolicy policy = new LimitVersionOverTimeRetentionPolicy();
		policy.setLastModified(lastModified.getValue());
		// Convert backupFrequency to minutes instead of milliseconds
		policy.setBackupFrequency((int) (backupFrequency.getValue() / 60000));
		policy.setKeepDeleted(keepDeleted.getValue());
		policy.setKeepDeletedInterval(keepDeletedMinutes.getValue());
		policy.setLastWeekInterval(versionLastWeekInterval.getValue());
		policy.setLastNinetyDaysInterval(versionLastNinetyDaysInterval.getValue());
		policy.setLastYearInterval(versionLastYearInterval.getValue());
		policy.setPrevYearInterval(versionPrevYearsInterval.getValue());
		return policy;
	}
	
	/**
	 * Lists all eight items by name, after the simple class name and the hash code.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append(", backupFrequency=").append(backupFrequency);
		buffer.append(", keepDeleted=").append(keepDeleted);
		buffer.append(", keepDeletedMinutes=").append(keepDeletedMinutes);
		buffer.append(", lastModified=").append(lastModified);
		buffer.append(", versionLastNinetyDaysInterval=").append(versionLastNinetyDaysInterval);
		buffer.append(", versionLastWeekInterval=").append(versionLastWeekInterval);
		buffer.append(", versionLastYearInterval=").append(versionLastYearInterval);
		buffer.append(", versionPrevYearsInterval=").append(versionPrevYearsInterval);
		buffer.append(" ]");
		return buffer.toString();
	}
	
}
