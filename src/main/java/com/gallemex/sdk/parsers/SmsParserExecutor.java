/*
 * Matches an incoming SMS against parsers for recently pending transactions, requiring the sender
 * to equal the parser's number. When the message alone fails, it is joined with earlier unmatched
 * messages from the same sender to catch replies split over several SMS. Each failed attempt for
 * the transaction's action is recorded as a miss, stored and, for recent requests, broadcast.
 */
package com.gallemex.sdk.parsers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.sms.MessageLogDao;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.transactions.TransactionDataSource;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;

public final class SmsParserExecutor extends ParserExecutor {

    public SmsParserExecutor(MessageLog msgLog, List<HoverParser> parsers, Context context) {
        super(null, msgLog, parsers, context);
        // The null transaction given to super is replaced by the pending transactions for these
        // parsers, so matchAny walks those instead.
        this.transactions = Transaction.getRecentPending(this.parsers, context);
    }

    @Override
    protected final boolean matches(MessageLog msgLog, Transaction transaction, HoverParser parser) {

        // The sender must equal the parser's number exactly, unlike the substring lookup in
        // loadBySender.
        if (transaction.actionId.equals(parser.actionId) && senderMatches(msgLog.sender, parser)) {
            if (regexMatches(msgLog.msg, parser) && confirmMatch(transaction, new Transaction(new MessageLog[]{msgLog}, parser))) {
                msgLog.setMatched(context);
                return true;
            }
            // Reached when sender and action agree but the single message did not confirm.
            return matchAgainstHistory(msgLog, transaction, parser);
        }
        return false;
    }

    private static boolean senderMatches(String sender, HoverParser parser) {
        // Exact, case-sensitive comparison; tryParser still records a miss when only the sender
        // differs, as long as the action matches.
        return parser.senderNumber.equals(sender);
    }

    private boolean matchAgainstHistory(MessageLog msgLog, Transaction transaction, HoverParser parser) {
        MessageLogDao logDao = new MessageLogDao(context);
        List<MessageLog> unmatchedLogs = logDao.getUnmatchedLogs(msgLog.id, msgLog.sender, transaction.reqTimestamp);
        for (MessageLog unmatchedLog : unmatchedLogs) {
            // Each unmatched log is tried in front of the current text first, then after it, and
            // the first confirmed pair is marked matched: for example "Balance is " followed by
            // "100.00".
            if (regexMatches(unmatchedLog.msg + msgLog.msg, parser) && confirmMatch(transaction, new Transaction(new MessageLog[]{unmatchedLog, msgLog}, parser))) {
                return markBothMatched(unmatchedLog, msgLog, context);
            } else if (regexMatches(msgLog.msg + unmatchedLog.msg, parser) && confirmMatch(transaction, new Transaction(new MessageLog[]{msgLog, unmatchedLog}, parser))) {
                return markBothMatched(msgLog, unmatchedLog, context);
            }
        }
        return false;
    }

    private static boolean markBothMatched(MessageLog msg0, MessageLog msg1, Context context) {
        msg0.setMatched(context);
        msg1.setMatched(context);
        return true;
    }

    @Override
    protected final void onMatchFailed(MessageLog msgLog, Transaction transaction, HoverParser parser) {
        super.onMatchFailed(msgLog, transaction, parser);
        ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_parser), context.getString(R.string.hsdk_analytics_failure),
                "transation_uuid=" + transaction.uuid + ", sender=" + msgLog.sender + ", message=" + msgLog.msg,
                0, true);

        Log.println(Log.INFO, "SMSParserExecutor",
                context.getString(R.string.hsdk_log_sms_miss_warn));
        transaction.smsMisses.put(msgLog.uuid);
        // Only misses received within 15 * 60 * 1000 = 900000 ms of the request are broadcast: a
        // reply 10 minutes later (600000) is, one 20 minutes later is not.
        if (msgLog.receivedTime - transaction.reqTimestamp < 15 * 60 * 1000)
            try {
                Intent miss = new Intent(SdkUtils.getPackageName(context) + ".SMS_MISS");
                miss.putExtra("msg", msgLog.msg);
                miss.putExtra("sender", msgLog.sender);
                miss.putExtra("transaction_uuid", transaction.uuid);
                miss.putExtra("action_id", transaction.actionId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(miss);
            } catch (NullPointerException e) {
            }
        // The miss list is persisted whether or not the broadcast was sent.
        new TransactionDataSource(context).updateSmsMisses(transaction);
    }
}
