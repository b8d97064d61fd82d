/*
 * Carries an event type, a target GUID and an optional message, and flattens them into a Parcel so
 * the event can travel inside a Bundle; the parcel constructor reads the fields back in the order
 * writeToParcel wrote them.
 */
package com.renrilin.crashplan.android.event;

import android.os.Parcel;
import android.os.Parcelable;

public class CPEvent implements Parcelable {
	
	CPEventType event;
	long guid = 0;
	String msg;
	
	private CPEvent( Parcel in )
	{
		// Must read in the same order as writeToParcel: type name, then GUID, then message.
		event = CPEventType.valueOf(in.readString());
		guid = in.readLong();
		msg = in.readString();
	}
	
	public CPEvent( CPEventType event )
	{
		this.event = event;
	}
	
	public CPEvent( CPEventType event, long targetGuid )
	{
		this.event = event;
		this.guid = targetGuid;
	}
	
	public CPEventType getEvent()
	{
		return event;
	}
	
	public long getTargetGuid()
	{
		return guid;
	}
	
	/**
	 * Optional human-friendly message
	 */
	public String getMessage()
	{
		return msg;
	}
	
	
	public void setMessage(String msg)
	{
		this.msg = msg;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The enum goes out by name, so valueOf on the reading side needs a constant with exactly
		// that name.
		out.writeString(event.name());
		out.writeLong(guid);
		out.writeString(msg);
	}
	
	public static final Parcelable.Creator<CPEvent> CREATOR = new Parcelable.Creator<CPEvent>() {
		public CPEvent createFromParcel(Parcel in) {
			return new CPEvent(in);
		}
		public CPEvent[] newArray(int size) {
			return new CPEvent[size];
		}
	};
	
}
