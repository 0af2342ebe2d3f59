/*
 * Delivers the finished run's updateIntent and ends the mock service. It aims the intent at a
 * receiver in this package when one is declared, sends it twice, and then stops the service.
 */
package com.gallemex.sdk.mocks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

final class StopServiceRunnable implements Runnable {
	private MockRequestService service;

	StopServiceRunnable(MockRequestService s) {
		service = s;
	}

	@Override
	public final void run() {
		Intent i = service.updateIntent;
		List<ResolveInfo> receivers = service.getPackageManager().queryBroadcastReceivers(i, 0);

		for (ResolveInfo resolveInfo : receivers) {
			// If several receivers in this package match, the last one found wins. If none match,
			// the intent stays implicit.
			if (resolveInfo.activityInfo.applicationInfo.packageName.equals(service.getPackageName()))
				i.setComponent(new ComponentName(service.getPackageName(), resolveInfo.activityInfo.name));
		}

		service.sendBroadcast(i);
		// Setting the action does not clear a component set above, so the second send stays
		// explicit.
		i.setAction(service.getPackageName() + ".TRANSACTION_UPDATE");
		service.sendBroadcast(i);
		service.stopSelf();
	}
}
