/*
 * Decides whether a logged message answers a pending transaction by trying parsers against it, and
 * announces a confirmed match by broadcast. execute checks its inputs and calls matchAny, which
 * walks transactions, then parsers, and stops at the first success. tryParser asks matches, which
 * checks action id, regex and then confirmMatch. confirmMatch stores the updated transaction in
 * matchedTransaction, and tryParser reads it for the broadcasts, so a match must pass through
 * confirmMatch first.
 */
package com.gallemex.sdk.parsers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.transactions.TransactionDataSource;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.NamedGroupPattern;

public class ParserExecutor {
	List<HoverParser> parsers;
	List<Transaction> transactions;
	private MessageLog messageLog;
	public HoverParser matchedParser;
	private Transaction matchedTransaction;
	Context context;

	public ParserExecutor(Transaction transaction, MessageLog messageLog, List<HoverParser> parsers, Context context) {
		this.context = context;
		this.messageLog = messageLog;
		this.parsers = parsers;
		// Arrays.asList gives a fixed-size list of one; a null transaction gives an empty list,
		// which execute treats as nothing to do.
		this.transactions = transaction != null ? Arrays.asList(transaction) : new ArrayList<Transaction>();
	}

	public final boolean execute() {
		try {
			// Null or empty messages, parsers or transactions return false without trying any
			// match; an exception is reported and also yields false.
			if (messageLog != null && parsers != null && parsers.size() != 0 && transactions != null && transactions.size() != 0)
				return matchAny(messageLog, transactions, parsers);
		} catch (Exception e) {
			ErrorTracker.reportException(context, e);
		}
		return false;
	}

	/**
	 * Tries each parser against each transaction.
	 *
	 * @return True on the first match.
	 */
	private boolean matchAny(MessageLog msgLog, List<Transaction> transactions, List<HoverParser> parsers) throws Exception {

		for (Transaction transaction : transactions) {
			for (HoverParser int_parser : parsers) {
				if (transaction != null && tryParser(msgLog, transaction, int_parser))
					return true;
			}
		}
		return false;
	}

	private boolean tryParser(MessageLog msgLog, Transaction transaction, HoverParser parser) {
		// Once a message is marked matched, every remaining parser is skipped and nothing further
		// is reported for it.
		if (msgLog.matched)
			return false;

		if (matches(msgLog, transaction, parser)) {
			ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_parser), context.getString(R.string.hsdk_analytics_matched),
					"transation_uuid=" + matchedTransaction.uuid + ", message=" + msgLog.msg,
					parser.serverId, true);
			Log.println(Log.INFO, "ParserExecutor",
					context.getString(R.string.hsdk_log_parser_match, parser.serverId, msgLog.msg));
			String packageName = SdkUtils.getPackageName(context);
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					matchedTransaction.addToIntent(parser.addToIntent(new Intent(packageName + ".TRANSACTION_UPDATE"))));
			context.sendBroadcast(buildBroadcast(new Intent(packageName + ".TRANSACTION_UPDATE"), packageName, matchedTransaction, parser));
			context.sendBroadcast(buildBroadcast(new Intent(packageName + ".CONFIRMED_TRANSACTION"), packageName, matchedTransaction, parser));
			return true;
		} else if (transaction.actionId.equals(parser.actionId))
			onMatchFailed(msgLog, transaction, parser);
		return false;
	}

	/**
	 * @return true if and only if parser matches the message for given transaction.
	 */
	protected boolean matches(MessageLog msgLog, Transaction transaction, HoverParser parser) {
		// A throwaway Transaction built from the message and parser must equal the pending one, so
		// a regex hit alone is not enough.
		if (transaction.actionId.equals(parser.actionId) && regexMatches(msgLog.msg, parser) &&
				confirmMatch(transaction, new Transaction(new MessageLog[]{msgLog}, parser))) {
			msgLog.setMatched(context);
			matchedParser = parser;
			return true;
		}
		return false;
	}

	protected static boolean regexMatches(String msg, HoverParser parser) {
		// find() accepts the pattern anywhere in the message, not only as a full match; a null
		// message or a null or empty regex never matches.
		return msg != null && parser.regex != null && !parser.regex.isEmpty() && NamedGroupPattern.compileExtended(parser.regex).matcher(msg).find();
	}

	protected final boolean confirmMatch(Transaction transaction, Transaction matchCandidate) {
		if (transaction.equals(matchCandidate)) {
			transaction.logMessages.put("Confirmed match, notifying.");
			// Kept for the broadcasts tryParser sends right after matches returns.
			matchedTransaction = new TransactionDataSource(context).updateFromMatch(transaction, matchCandidate);
			return true;
		}
		return false;
	}

	protected void onMatchFailed(MessageLog msgLog, Transaction transaction, HoverParser parser) {
		String message = context.getString(R.string.hsdk_log_failed_parser_match_err);
		transaction.logMessages.put("Failed match with parser " + parser.serverId);
	}

	private Intent buildBroadcast(Intent intent, String packageName, Transaction transaction, HoverParser parser) {
		transaction.addToIntent(intent);
		parser.addToIntent(intent);
		List<ResolveInfo> matchedReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Each receiver declared in the given package sets the explicit component, so with several
		// the last one listed is used; with none the intent stays implicit.
		for (ResolveInfo info : matchedReceivers) {
			if (info.activityInfo.applicationInfo.packageName.equals(packageName)) {
				intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
			}
		}
		return intent;
	}
}
