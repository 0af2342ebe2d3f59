/*
 * Runs a transaction without dialling. onStartCommand takes the pending request from the
 * TransactionRequest singleton, registers a local timer-expiry receiver, starts a MockStepTimer,
 * shows the waiting screen, and records every step's parameter at once. The timer redraws the
 * screen and, when it finishes, saves a MockTransaction and schedules StopServiceRunnable, which
 * broadcasts updateIntent and stops the service. The package-private fields are the state those
 * two classes read. If expiry arrives first, the receiver cancels the timer, reports failure and
 * stops the service.
 */
package com.gallemex.sdk.mocks;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MockRequestService extends Service {
	HoverAction action;
	TransactionRequest requestManager;
	Intent updateIntent;
	int stepCount;
	private CountDownTimer timer;
	/**
	 * Created once in the constructor so the same instance is registered here and unregistered
	 * both here and in MockStepTimer.
	 */
	final BroadcastReceiver timeoutReceiver;

	public MockRequestService() {
		super();
		this.stepCount = 0;

		//Stops the service when the timer expires
		this.timeoutReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (MockRequestService.this.timer != null)
					MockRequestService.this.timer.cancel();
				try {
					LocalBroadcastManager.getInstance(context).unregisterReceiver(MockRequestService.this.timeoutReceiver);
				} catch (Exception e) {
					ErrorTracker.reportException(context, e);
				}

				ScreenBlockerService.sendAction(context, "failed", context.getString(R.string.hsdk_log_timeout_err));
				MockRequestService.this.stopSelf();
			}
		};
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {

		try {
			updateIntent = new Intent(getPackageName() + ".TRANSACTION_UPDATE");
			updateIntent.putExtra("request_timestamp", SdkUtils.currentTimeMillis());
			requestManager = TransactionRequest.getInstance();
			action = requestManager.getAction(this);
			LocalBroadcastManager.getInstance(this).registerReceiver(timeoutReceiver, new IntentFilter("com.gallemex.sdk.TIMER_EXPIRED"));
			// Three seconds per step, matching the timer's 3000 ms tick, so a 4-step action runs
			// for 12000 ms.
			timer = new MockStepTimer(this, action.steps.length() * 3000).start();
			ScreenBlockerService.showWaiting(-1, requestManager, null, this);
			runMockSteps();
		} catch (Exception e) {
			// Failures are only reported, and the service stays started.
			ErrorTracker.reportException(this, e);
		}

		return Service.START_STICKY;
	}

	private void runMockSteps() {
		ErrorTracker.getInstance(this).sendEvent(getString(R.string.hsdk_analytics_session), getString(R.string.hsdk_analytics_mocking), "action_id=" + requestManager.getActionId(), 0, true);
		requestManager.addPending("Initiating request, mocking service");

		try {
			// Starts at the request's current index and advances it, so the index ends equal to
			// the step count.
			while (requestManager.getIndex() < action.steps.length()) {
				JSONObject step = action.steps.getJSONObject(requestManager.getIndex());
				String variable = step.getString("value");

				// Each step's "value" names a request parameter. Only non-empty ones are copied
				// into updateIntent and logged as network entries.
				if (!requestManager.getParam(variable).isEmpty()) {
					updateIntent.putExtra(variable, requestManager.getParam(variable));
					requestManager.addNetwork("{ " + variable + ": " + requestManager.getParam(variable) + " } ");
				}

				requestManager.setIndex(requestManager.getIndex() + 1);
			}

			// This text is what MockStepTimer later sends as the success message.
			requestManager.setSessionParam("Finished. Mocked " + action.steps.length() + " steps");
			requestManager.setStage(TransactionRequest.STATE_INIT);
		} catch (JSONException e) {
			// A step without a "value" string ends the loop there and leaves the later steps
			// unrecorded.
			requestManager.addPending("Exception while mocking steps");
			ErrorTracker.reportException(this, e);
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}
}
