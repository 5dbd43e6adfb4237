// Stand-in for the Airpush ad SDK, an ad service that is not rebuilt here: it only lets the
// app's calls compile and run, and shows no ads.
package com.airpush.android;

import android.content.Context;

public class Airpush {

	public Airpush(Context context, String appId, String apiKey, boolean testMode) {
	}
}
