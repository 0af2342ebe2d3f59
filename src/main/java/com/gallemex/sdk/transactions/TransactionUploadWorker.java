/*
 * Background job that uploads every unsynced transaction in one request to the transaction
 * endpoint, then records a server timestamp on each once the server accepts them. doWork builds
 * one JSON object per transaction with buildUploadObject and wraps them under "transactions". It
 * hands the result and the list to sendTransactions, which decides success or retry from the
 * response. A JSON error while building ends the work as failed; other errors are reported and
 * retried.
 */
package com.gallemex.sdk.transactions;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallemex.sdk.R;
import com.gallemex.sdk.utils.ApiClient;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionUploadWorker extends Worker {

    public TransactionUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @WorkerThread
    @Override
    public final Result doWork() {
        try {
            TransactionDataSource dataSource = new TransactionDataSource(getApplicationContext());
            List<Transaction> allTxns = dataSource.getUnsynced();
            if (allTxns.size() > 0) {
                JSONArray transactions = new JSONArray();
                for (int i = 0; i < allTxns.size(); i++) {
                    Transaction t = allTxns.get(i);
                    transactions.put(buildUploadObject(t, getApplicationContext()));
                }
                JSONObject payload = new JSONObject();
                payload.put("transactions", transactions);
                // The same list is passed on, so exactly the sent transactions are marked after a
                // successful reply.
                return sendTransactions(payload, allTxns);
            } else
                return Result.success();
        } catch (JSONException e) {
            ErrorTracker.reportException(getApplicationContext(), e);
            return Result.failure();
        } catch (Exception e) {
            ErrorTracker.reportException(getApplicationContext(), e);
            return Result.retry();
        }
    }

    private ListenableWorker.Result sendTransactions(JSONObject payload, List<Transaction> sentTxns) {
        try {
            JSONObject resp = ApiClient.postForJson(getApplicationContext(), getApplicationContext().getString(R.string.hsdk_transaction_endpoint), payload);
            // A reply without "created_or_updated" is retried and no transaction is marked, so all
            // of them are sent again next time.
            if (resp.has("created_or_updated")) {
                TransactionDataSource dataSource = new TransactionDataSource(getApplicationContext());
                for (Transaction t : sentTxns)
                    dataSource.updateServerTimestamp(t);
                return Result.success();
            } else {
                return Result.retry();
            }
        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(getApplicationContext(), e);
            return Result.retry();
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            ApiClient.reportRequestError(getApplicationContext(), e);
            return Result.retry();
        }
    }

    /**
     * Maps fields to the server's keys, such as actionId to "action_public_id" and smsHits to
     * "sms_hit_ids". Fields holding null are left out, as JSONObject.put removes a key given null.
     */
    private static JSONObject buildUploadObject(Transaction t, Context c) throws JSONException, NullPointerException {
        JSONObject data = new JSONObject();

        data.put("uuid", t.uuid);
        data.put("action_public_id", t.actionId);
        data.put("sim_hni", t.networkHni);
        data.put("device_id", SdkUtils.getDeviceId(c));
        data.put("environment", t.env);
        data.put("input_extras", t.input_extras);
        data.put("initiated_at", SdkUtils.formatTimestamp(t.reqTimestamp));
        data.put("confirmed_at", SdkUtils.formatTimestamp(t.updatedTimestamp));
        data.put("status", t.status);
        data.put("category", t.category);
        data.put("user_message", t.userMessage);
        data.put("ussd_messages", t.ussdMessages);
        data.put("values_entered", t.enteredValues);
        data.put("parsed_variables", t.parsed_variables);
        data.put("custom_parser_ids", t.matchedParsers);
        data.put("sms_hit_ids", t.smsHits);
        data.put("sms_miss_ids", t.smsMisses);

        JSONObject log = new JSONObject();
        // "log" is always present, with an "entries" array only when there are log messages.
        if (t.logMessages != null && t.logMessages.length() > 0)
            log.put("entries", t.logMessages);
        data.put("log", log);
        data.put("sdk_version", "1.6.5");
        return data;
    }

    /**
     * Runs only once the network constraints from UpdateJobIntentService are met.
     */
    public static OneTimeWorkRequest createRequest() {
        return new OneTimeWorkRequest.Builder(TransactionUploadWorker.class).setConstraints(UpdateJobIntentService.buildNetworkConstraints()).build();
    }
}
