/*
 * Paces a mock run: each 3000 ms tick redraws the waiting screen with the service's step count. On
 * finish it reports success, saves the mock transaction into updateIntent, and schedules the
 * service stop.
 */
package com.gallemex.sdk.mocks;

import android.os.CountDownTimer;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;

final class MockStepTimer extends CountDownTimer {
	private MockRequestService service;

	MockStepTimer(MockRequestService s, long timeLength) {
		super(timeLength, 3000L);
		service = s;
	}

	@Override
	public final void onTick(long mills) {
		ScreenBlockerService.showWaiting(service.stepCount, service.requestManager, "Mocking steps", service);

		// A tick with 600 ms or less left does not advance the count.
		if (mills > 600L) service.stepCount++;
	}

	@Override
	public final void onFinish() {
		service.requestManager.getSessionParam();
		try {
			// Unregistered first, so a later expiry broadcast cannot report failure for a run that
			// already succeeded.
			LocalBroadcastManager.getInstance(service).unregisterReceiver(service.timeoutReceiver);
		} catch (Exception e) {
			ErrorTracker.reportException(service, e);
		}

		service.requestManager.addPending("Mock stepping finished, informing blocker");
		ScreenBlockerService.sendAction(service, "succeeded", service.requestManager.getSessionParam());

		try {
			MockTransaction t = new MockTransaction(service.requestManager, service.action, new MockMessageBuilder(service.action).buildMessage(service.requestManager.getParams(), service), service).save(service);
			t.addToIntent(service.updateIntent);
			Handler handler = new Handler();
			// The 3000 ms delay keeps the success screen up before the update broadcast and the
			// stop.
			handler.postDelayed(new StopServiceRunnable(service), 3000L);
		} catch (Exception e) {
			ErrorTracker.reportException(service, e);
		}
	}
}
