/*
 * Background job that runs SMS parsing for one stored message: it reads message_id and parser_ids
 * from its input data, loads the message and parsers, and runs SmsParserExecutor. After a run that
 * throws nothing it queues the TransactionUpdate action and succeeds whether or not a parser
 * matched. Any exception is reported, and the work fails without queuing the update.
 */
package com.gallemex.sdk.parsers;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.sms.MessageLogDao;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.List;

public final class ParserWorker extends Worker {

    public ParserWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Build a one-time work request with the given input data.
     */
    public static OneTimeWorkRequest buildRequest(Data data) {
        return new OneTimeWorkRequest.Builder(ParserWorker.class).setInputData(data).build();
    }

    @Override
    public final Result doWork() {
        try {
            if (getInputData() != null) {
                MessageLogDao logDao = new MessageLogDao(getApplicationContext());
                // A missing message_id is passed on as -1.
                MessageLog msgLog = logDao.getLogById(getInputData().getLong("message_id", -1));
                int[] parserIds = getInputData().getIntArray("parser_ids");
                if (parserIds == null || parserIds.length <= 0)
                    throw new Exception("Parser Worker received intent with no Parser IDs.");

                List<HoverParser> parsers = HoverParser.load(parserIds, getApplicationContext());
                // A result of a single null entry counts the same as no parsers.
                if (parsers == null || parsers.size() == 0 || (parsers.size() == 1 && parsers.get(0) == null))
                    throw new Exception("Parser Worker received intent with no valid Parser IDs.");

                SmsParserExecutor pe = new SmsParserExecutor(msgLog, parsers, getApplicationContext());
                // The match result is not used here; matching updates happen inside execute.
                pe.execute();
            }
        } catch (Exception e) {
            ErrorTracker.reportException(getApplicationContext(), e);
            return Result.failure();
        }

        UpdateJobIntentService.enqueueAction("TransactionUpdate", getApplicationContext());

        return Result.success();
    }
}
