/*
 * Appends timestamped messages to an in-memory list; getLoggedEvents returns that same list
 * object, so callers see later additions and can change it.
 */
package com.renrilin.crashplan.android.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLog {
	List<EventLogItem> logItems = new ArrayList<EventLogItem>();
	
	public void logEvent( String msg )
	{
		EventLogItem logItem = new EventLogItem();
		logItem.timestamp = new Date();
		logItem.message = msg;
		logItems.add(logItem);
	}
	
	public List<EventLogItem> getLoggedEvents()
	{
		return logItems;
	}
}
