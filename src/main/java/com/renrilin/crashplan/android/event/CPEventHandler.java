/*
 * Turns onEvent calls into messages on this Handler's looper: each event is packed into a Bundle
 * under "event", unpacked in handleMessage, and passed to the subclass's handleEvent on that
 * thread.
 */
package com.renrilin.crashplan.android.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class CPEventHandler extends Handler implements CPEventListener {

	public void onEvent( CPEvent event ) 
	{
		Message msg = this.obtainMessage();
		Bundle bundle= new Bundle();  
		bundle.putParcelable("event", event);
	    msg.setData(bundle);
	    msg.sendToTarget();
	}

	public void handleMessage(Message msg)
	{
		Bundle bundle = msg.getData();
		if( bundle == null ) throw new RuntimeException("Event message has not data!");
		CPEvent event = bundle.getParcelable("event");
		if( event == null ) throw new RuntimeException("Event message sent without specifying an event!");
		handleEvent(event);
	}
	
	public abstract void handleEvent( CPEvent event );
}
