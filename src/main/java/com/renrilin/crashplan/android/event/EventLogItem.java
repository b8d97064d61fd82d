/*
 * Plain holder for one logged message and the time it was logged.
 */
package com.renrilin.crashplan.android.event;

import java.util.Date;

public class EventLogItem {
	public Date timestamp;
	public String message;
}
