/*
 * Runs as a WorkManager job that downloads the action list, stores it, and broadcasts the result
 * locally. doWork builds the request URL from the optional country and HNI input values, fetches a
 * JSONArray through ApiClient, parses it with HoverAction.parseActions and saves it with
 * HoverAction.saveActions. On success it broadcasts getActionsDownloadedAction with no extras. A
 * config error broadcasts the same action with an "error" extra and ends the work. Timeout and
 * execution errors only log and ask WorkManager to retry.
 */
package com.gallemex.sdk.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallemex.sdk.R;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.utils.ApiClient;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

public final class ActionsUpdateWorker extends Worker {

	/**
	 * Filled in by doWork with the parsed download.
	 */
	private ArrayList<HoverAction> actions;
	/**
	 * Holds the last failure text, which is recorded as a breadcrumb and, for config errors, sent
	 * in the broadcast.
	 */
	private String errorMessage = null;
	/**
	 * These keys name both the input Data entries and the query parameters added to the URL.
	 */
	public static String HNI_LIST_KEY = "hni_list", COUNTRY_KEY = "country_alpha2";

	public ActionsUpdateWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * Repeats every 24 hours, and only while the network constraints from UpdateJobIntentService
	 * hold.
	 */
	public static PeriodicWorkRequest createPeriodicRequest() {
		return new PeriodicWorkRequest.Builder(ActionsUpdateWorker.class, 24, TimeUnit.HOURS)
				.setConstraints(UpdateJobIntentService.buildNetworkConstraints())
				.build();
	}

	/**
	 * The data may carry COUNTRY_KEY as a string and HNI_LIST_KEY as a string array; either or
	 * both may be absent.
	 */
	public static OneTimeWorkRequest createOneTimeRequest(Data data) {
		return new OneTimeWorkRequest.Builder(ActionsUpdateWorker.class)
				.setConstraints(UpdateJobIntentService.buildNetworkConstraints())
				.setInputData(data)
				.build();
	}

	@Override
	public Result doWork() {
		try {
			Log.v(this.getClass().getSimpleName(), getApplicationContext().getString(R.string.hsdk_log_downloading_actions));
			String url = getApplicationContext().getString(R.string.hsdk_actions_endpoint);

			//put some parameters in the url.
			if (getInputData().getString(COUNTRY_KEY) != null || getInputData().getStringArray(HNI_LIST_KEY) != null)
				url = url + "?";

			// Example: with country "XX" and HNIs {"1","2"}, the URL becomes
			// endpoint?country_alpha2=XX&hni_list[]=1&hni_list[]=2&. With neither value, the
			// endpoint is used unchanged.
			if (getInputData().getString(COUNTRY_KEY) != null)
				url = url + COUNTRY_KEY + "=" + getInputData().getString(COUNTRY_KEY);

			if (getInputData().getString(COUNTRY_KEY) != null && getInputData().getStringArray(HNI_LIST_KEY) != null)
				url = url + "&";

			String[] nii = getInputData().getStringArray(HNI_LIST_KEY);

			// Each HNI is added as a repeated hni_list[] parameter, and each one is followed by
			// "&".
			if (getInputData().getStringArray(HNI_LIST_KEY) != null) {
				for (String s : nii)
					url = url + HNI_LIST_KEY + "[]=" + s + "&";
			}

			// An empty result makes parseActions throw HoverConfigException, which is handled
			// below as a config error rather than a retry.
			JSONArray downloaded = ApiClient.getActions(getApplicationContext(), url);
			actions = HoverAction.parseActions(downloaded, getApplicationContext());
			HoverAction.saveActions(actions, getApplicationContext());
			Log.i(this.getClass().getSimpleName(), getApplicationContext().getString(R.string.hsdk_log_action_download_success, actions.size()));

			// Listeners can tell success from a config error because only the error broadcast
			// carries the "error" extra.
			Intent intent = new Intent(getActionsDownloadedAction(getApplicationContext()));
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			return Result.success();

		} catch (NullPointerException | HoverConfigException e) {
			reportConfigError(e);
			return Result.failure();

		} catch (TimeoutException | ExecutionException | InterruptedException e) {
			errorMessage = getApplicationContext().getString(R.string.hsdk_log_action_download_err);
			ErrorTracker.getInstance(getApplicationContext()).recordBreadcrumb(errorMessage);
			ApiClient.logError(getApplicationContext(), e);
			return Result.retry();
		}
	}

	private void reportConfigError(Exception e) {
		errorMessage = getApplicationContext().getString(R.string.hsdk_log_action_config_err);
		ErrorTracker.getInstance(getApplicationContext()).recordBreadcrumb(errorMessage);
		ApiClient.logError(getApplicationContext(), e);

		Intent intent = new Intent(getActionsDownloadedAction(getApplicationContext()));
		intent.putExtra("error", errorMessage);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * The action string starts with the app's package name, so each host app's receivers use their
	 * own distinct action.
	 */
	public static String getActionsDownloadedAction(Context c) {
		return SdkUtils.getPackageName(c.getApplicationContext()) + ".ACTIONS_DOWNLOADED";
	}

}
