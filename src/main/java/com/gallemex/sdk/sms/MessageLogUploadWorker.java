/*
 * Background job that sends every SMS log not yet marked uploaded to the message-log endpoint,
 * then marks them uploaded once the server answers. Network failures and a locked database ask
 * WorkManager to retry; other errors are reported and end the work as failed.
 */
package com.gallemex.sdk.sms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.ApiClient;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public final class MessageLogUploadWorker extends Worker {

    public MessageLogUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @WorkerThread
    @Override
    public final Result doWork() {
        try {
            MessageLogDao dao = new MessageLogDao(getApplicationContext());
            List<MessageLog> unlogged = dao.getUnuploadedLogs();

            if (unlogged.size() > 0) {
                // Only a reply that trims to exactly "true" marks the rows. Any other reply still
                // returns success and leaves them for the next run.
                if (ApiClient.postForString(getApplicationContext(), getApplicationContext().getString(R.string.hsdk_message_logs_endpoint), MessageLog.buildUploadPayload(unlogged, getApplicationContext())).trim().equals("true")) {
                    MessageLog.markUploaded(unlogged, dao);
                }
            }
            return Result.success();
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            ApiClient.reportRequestError(getApplicationContext(), e);
            return Result.retry();
        } catch (SQLiteDatabaseLockedException e) {
            return Result.retry();
        } catch (Exception e) {
            ErrorTracker.reportException(getApplicationContext(), e);
            return Result.failure();
        }
    }

    /**
     * Runs only once the network constraints from UpdateJobIntentService are met.
     */
    public static OneTimeWorkRequest createRequest() {
        return new OneTimeWorkRequest.Builder(MessageLogUploadWorker.class).setConstraints(UpdateJobIntentService.buildNetworkConstraints()).build();
    }
}
