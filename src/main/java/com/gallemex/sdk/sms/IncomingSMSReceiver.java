/*
 * Receives SMS broadcasts and decodes each message. For senders that some parser is registered
 * for, it stores the message and schedules parsing when a recent pending transaction exists.
 * onReceive picks a decoding path from the intent action and platform level. For each message it
 * looks up parsers by sender and asks Transaction for pending transactions tied to those parsers.
 * When one exists, it inserts a row through MessageLogDao and enqueues a ParserWorker carrying the
 * parser ids and the new row id, reporting any exception through ErrorTracker instead of throwing
 * it out of the receiver.
 */
package com.gallemex.sdk.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import androidx.work.Data;
import androidx.work.WorkManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.ParserWorker;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.utils.ErrorTracker;

import java.util.List;

public final class IncomingSMSReceiver extends BroadcastReceiver {

	/**
	 * {@inheritDoc}
	 */
	@Override public final void onReceive(final Context context, final Intent intent) {
		try {

			SmsMessage[] incomingSMS;

			// Only the SMS_RECEIVED action is decoded: the platform helper is used from KitKat on
			// and the raw "pdus" extra below that. Any other action yields null, so nothing is
			// processed.
			if (intent.getAction() != null && intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				incomingSMS = getSmsMessages(intent);
			else if (intent.getAction() != null && intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
				incomingSMS = getSmsMessagesFromPdus(intent);
			else
				incomingSMS = null;

			if (incomingSMS != null && incomingSMS.length > 0) {

				for (SmsMessage smsMessage : incomingSMS) {

					// A null entry gives an empty sender, which is looked up and logged but has no body.
					String sender = smsMessage != null ? smsMessage.getDisplayOriginatingAddress() : "";

					List<HoverParser> senderMatches = HoverParser.loadBySender(sender, context);

					Log.println(Log.INFO, "IncomingSMSReceiver", context.getString(R.string.hsdk_log_sms_received, sender, smsMessage));

					// The body is read only when at least one parser matched and the entry
					// decoded; a null entry stops here after being logged.
					if (senderMatches.size() > 0 && smsMessage != null) {

						String messageBody = smsMessage.getDisplayMessageBody();
						Log.println(Log.INFO, "IncomingSMSReceiver", context.getString(R.string.hsdk_log_sms_sender_match));
						int[] parserIds = new int[senderMatches.size()];
						for (int i = 0; i < senderMatches.size(); i++) {
							HoverParser parser = senderMatches.get(i);
							parserIds[i] = parser.serverId;
						}
						List<Transaction> matches = Transaction.getRecentPending(senderMatches, context);
						// Nothing is stored or scheduled unless a pending transaction exists. The
						// worker gets the inserted row id, which SQLiteDatabase.insert returns as
						// -1 if the insert fails.
						if (matches.size() > 0) {
							long smsId = new MessageLogDao(context).insertLog(messageBody, sender, smsMessage.getTimestampMillis());
							WorkManager.getInstance(context).enqueue(
									ParserWorker.buildRequest(new Data.Builder().putIntArray("parser_ids", parserIds).putLong("message_id", smsId).build()));
						}
					}
				}
			}

		} catch (Exception e) {
			// An exception on one message ends the loop, so later messages in the same broadcast
			// are skipped.
			ErrorTracker.reportException(context, e);
		}
	}

	/**
	 * Falls back to reading the PDUs by hand when the platform helper throws on the intent.
	 */
	private static SmsMessage[] getSmsMessages(Intent intent) {
		SmsMessage[] messages;
		try {
			messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		} catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
			messages = getSmsMessagesFromPdus(intent);
		}
		return messages;
	}


	private static SmsMessage[] getSmsMessagesFromPdus(Intent intent) {
		Object[] msgPdus = (Object[]) intent.getSerializableExtra("pdus");
		// Without a "pdus" extra the result is null, which onReceive treats as no messages.
		if (msgPdus == null) return null;
		byte[][] msgSet = new byte[msgPdus.length][];
		// An element that is not a byte array throws ClassCastException, which is caught in
		// onReceive.
		for (int i = 0; i < msgPdus.length; i++) msgSet[i] = (byte[]) msgPdus[i];

		byte[][] pduObjs = new byte[msgSet.length][];
		SmsMessage[] messages = new SmsMessage[msgSet.length];

		for (int i = 0; i < msgSet.length; i++) {
			pduObjs[i] = (byte[]) msgSet[i];
			messages[i] = SmsMessage.createFromPdu(pduObjs[i]);
		}
		return messages;
	}
}
