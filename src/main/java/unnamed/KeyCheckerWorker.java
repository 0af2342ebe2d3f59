package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.ActionsUpdateWorker;
import com.gallemex.sdk.utils.ApiClient;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/** This <code>Worker</code> checks the API key against the token endpoint. */
public final class KeyCheckerWorker extends Worker {

    /** Standard <code>Worker</code> constructor. */
    public KeyCheckerWorker(Context c, WorkerParameters wp) {
        super(c, wp);
    }

    /**
     * Runs at most once a day, and only when the network constraints shared with the SDK's other
     * jobs are met.
     */
    public static PeriodicWorkRequest createPeriodicRequest() {
        return new PeriodicWorkRequest.Builder(KeyCheckerWorker.class,
                24, TimeUnit.HOURS)
                    .setConstraints(UpdateJobIntentService.buildNetworkConstraints())
                    .build();
    }

    /** Default OneTimeWorkRequest for the Worker. */
    public static OneTimeWorkRequest createOneTimeRequest() {
        return new OneTimeWorkRequest.Builder(KeyCheckerWorker.class)
                    .setConstraints(UpdateJobIntentService.buildNetworkConstraints())
                    .build();
    }

    @Override
    public Result doWork() {
        try {
            // The query values are joined into the URL as they are, without encoding.
            String endpoint = getApplicationContext().getString(R.string.hsdk_token_endpoint)
                    + "?package_name=" + SdkUtils.getPackageName(getApplicationContext())
                    + "&token=" + ApiClient.getInstance(getApplicationContext()).getToken();
            String apiResponse = ApiClient.get(getApplicationContext(), endpoint, DeviceInfo.buildDeviceInfo(getApplicationContext()));

            // An empty or unparsable body becomes an IOException, so it is retried like a network
            // error.
            JSONObject responseObj = parseJson(apiResponse);
            if (responseObj == null) {
                String errorMsg = getApplicationContext().getString(R.string.hsdk_log_api_key_network_err);
                throw new IOException(errorMsg);
            }

            // A missing "is_valid" or "validity_period_ms" throws JSONException. That is treated
            // as a bad response and is not retried.
            if (!responseObj.getBoolean("is_valid"))
            {
                PromptState.clearPrompted(getApplicationContext());
                // The failure is reported, then the result is still broadcast below
                reportFailure(getApplicationContext().getString(R.string.hsdk_log_error_not_authorized));
            } else if (responseObj.getBoolean("is_valid")) {
                Log.println(Log.INFO, "KeyCheckerWorker", getApplicationContext().getString(R.string.hsdk_log_api_key_success));
                // The server decides how long the stored validation lasts.
                PromptState.markPrompted(getApplicationContext(), responseObj.getInt("validity_period_ms"));
            }
        } catch (JSONException | NullPointerException e) { // bad response
            // A stored validation that has not yet expired is kept, so a failed check does not
            // revoke a key that was recently confirmed.
            if (PromptState.isExpired(getApplicationContext()))
                PromptState.clearPrompted(getApplicationContext());
            ErrorTracker.reportException(getApplicationContext(), e);
            return reportFailure(getApplicationContext().getString(R.string.hsdk_log_action_config_err));
        } catch (TimeoutException | ExecutionException | InterruptedException | IOException  e)  { // couldn't download
            if (PromptState.isExpired(getApplicationContext()))
                PromptState.clearPrompted(getApplicationContext());
            ApiClient.logError(getApplicationContext(), e);
            Log.println(Log.ERROR, "KeyCheckerWorker", getApplicationContext().getString(R.string.hsdk_log_api_key_network_err));
            // Download errors ask WorkManager to retry, while bad responses end in failure.
            return Result.retry();
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent keyCheckerSuccess = new Intent(keyCheckSuccessAction(getApplicationContext()));
            // "is_valid" comes from the stored prompt state after this run's update, not straight
            // from the response.
            keyCheckerSuccess.putExtra("is_valid", PromptState.shouldPrompt(getApplicationContext()));
        manager.sendBroadcast(keyCheckerSuccess);
        return Result.success();
    }

    /** Parses the response text, reporting and returning null on failure. */
    private JSONObject parseJson(String responseText) {
        try {
            // Null text throws NullPointerException, which is caught here and also gives null.
            return new JSONObject(responseText.trim());
        } catch (JSONException | NullPointerException e) {
            ErrorTracker.reportException(getApplicationContext(), e);
        }
        return null;
    }

    /**
     * Broadcasts the error on the download action and then the key-check result, so listeners on
     * either hear about it.
     */
    private Worker.Result reportFailure(String logTest) {
        Log.println(Log.ERROR, "KeyCheckerWorker", logTest);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());

        String downloadedAction = ActionsUpdateWorker.getActionsDownloadedAction(getApplicationContext());
        Intent failure = new Intent(downloadedAction);
        failure.putExtra("error", logTest);
        manager.sendBroadcast(failure);

        LocalBroadcastManager managerSuccess = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent keyCheckerSuccess = new Intent(keyCheckSuccessAction(getApplicationContext()));
        keyCheckerSuccess.putExtra("is_valid", PromptState.shouldPrompt(getApplicationContext()));
        managerSuccess.sendBroadcast(keyCheckerSuccess);
        return Result.failure();
    }

    /**
     * Get the "key check finished" <code>Intent</code> action <code>String</code> for use in your
     * app.
     *
     * @param context Interface to information about the global context
     * @return package name + ".key_check_success"
     */
    public static String keyCheckSuccessAction(Context context) {
        // For example, package "a.b" gives "a.b.key_check_success".
        return SdkUtils.getPackageName(context.getApplicationContext()) + ".key_check_success";
    }
}
