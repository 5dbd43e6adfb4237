/*
 * Handles a received broadcast by creating an Airpush instance with an app id, key and true when
 * the SDK level parsed from Build.VERSION.SDK exceeds 3.
 */
package com.valsavan.connect.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int buildVersion = Integer.parseInt(Build.VERSION.SDK);

		if (buildVersion > 3){
			new Airpush(context,"YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", true);
		}
	}
}
