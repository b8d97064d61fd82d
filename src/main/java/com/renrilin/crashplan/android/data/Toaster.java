/*
 * Shows a toast centered on the screen, with s and l as shorthands for the short and long display
 * lengths.
 */
package com.renrilin.crashplan.android.data;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toaster {
	public static void s(Context context, String displayMsg) {
		makeToast(context, displayMsg, Toast.LENGTH_SHORT);
	}

	public static void l(Context context, String displayMsg) {
		makeToast(context, displayMsg, Toast.LENGTH_LONG);
	}
	
	public static void makeToast(Context context, String displayMsg, int displayLength) {
		Toast toast = Toast.makeText(context, displayMsg, displayLength);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
