/*
 * Checks through the package manager that exactly one receiver of this package answers the
 * boot-completed broadcast, that it is BootReceiver, and that it can be built reflectively and
 * handle that broadcast without throwing.
 */
package com.valsavan.connect.ar;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootCompletedRunsTheManifestsBootReceiver() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// setPackage limits the lookup to receivers declared by this app's own manifest.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(boot, 0);

		assertEquals(1, receivers.size());
		assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// Built from the resolved class name through its no-argument constructor, as the system
		// builds receivers; a class without that constructor fails here.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(context, boot);
	}
}
