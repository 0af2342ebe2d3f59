/*
 * Reads and writes rows of the transactions table through the inherited db handle and maps each
 * row to a Transaction. Every write ends by re-reading the row by _id through getFirst, so callers
 * get back the row as stored, or a blank Transaction if it cannot be read. insert also queues a
 * PENDING_TRANSACTION_CREATED intent for UpdateJobIntentService. The
 * update_timestamp/last_server_timestamp pair tracks syncing: updates move update_timestamp,
 * updateServerTimestamp copies it across, and getUnsynced selects rows where the two differ.
 * openDatabase is called before each database use.
 */
package com.gallemex.sdk.transactions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.gallemex.sdk.R;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DatabaseAccess;

public final class TransactionDataSource extends DatabaseAccess {
    /**
     * Query projection, shared by reference with TransactionColumns.columns rather than copied.
     */
    private final String[] columns;

    public TransactionDataSource(Context c) {
        super(c);
        columns = TransactionColumns.columns;
    }

    /**
     * matchedParsers and input_extras are serialised with toString, so both must be non-null on
     * the incoming Transaction. The row is then re-read, so the returned object carries the
     * generated _id.
     */
    public final Transaction insert(Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put("uuid", transaction.uuid);
        values.put("sim_hni", transaction.networkHni);
        values.put("action_id", transaction.actionId);
        values.put("status", transaction.status);
        values.put("category", transaction.category);
        values.put("user_message", transaction.userMessage);
        values.put("matched_parsers", transaction.matchedParsers.toString());
        values.put("environment", transaction.env);
        values.put("input_extras", transaction.input_extras.toString());
        // A null timestamp is left out of the row instead of being written, so the column takes
        // whatever the table gives it.
        if (transaction.reqTimestamp != null)
            values.put("request_timestamp", transaction.reqTimestamp);
        if (transaction.updatedTimestamp != null)
            values.put("update_timestamp", transaction.updatedTimestamp);
        if (transaction.serverTimestamp != null)
            values.put("last_server_timestamp", transaction.serverTimestamp);

        openDatabase();
        // SQLiteDatabase.insert returns -1 on failure; getFirst then finds no "_id = -1" row and
        // hands back a blank Transaction, which is still logged and enqueued below.
        long insertId = db.insert("transactions", null, values);
        Transaction t = getFirst("_id = " + insertId);
        Log.i("Transaction created", "uuid: " + t.uuid);
        Log.e("TransactionDataSource", "send broadcast to: " + SdkUtils.getPackageName(context));
        // The new row's extras travel in the intent to UpdateJobIntentService, which runs the work
        // as a queued job.
        Intent intent = new Intent("PENDING_TRANSACTION_CREATED");
        t.addToIntent(intent);
        UpdateJobIntentService.enqueueIntent(intent, context.getApplicationContext());
        return t;
    }

    public final Transaction getById(long id) {
        return getFirst("_id = " + id);
    }

    /**
     * Never returns null: with no matching row, a fresh Transaction is returned and the miss is
     * only reported to ErrorTracker.
     */
    public final Transaction getFirst(String whereClause) {
        openDatabase();

        Transaction transaction = new Transaction();
        Cursor cursor = db.query("transactions", columns, whereClause, null, null, null, null);

        // On an empty cursor moveToFirst leaves it after the last row, which is what the
        // isAfterLast check detects.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            transaction = fromCursor(cursor);
        else {
            ErrorTracker.reportMessage(context, "Failed to load cursor from DB after save");
            context.getString(R.string.hsdk_log_didnt_load_cursor);
        }
        cursor.close();

        return transaction;
    }

    public final List<Transaction> getAll(String whereClause) {
        openDatabase();
        List<Transaction> transactions = new ArrayList<>();
        // Newest request first; returns an empty list when nothing matches.
        Cursor cursor = db.query("transactions", columns, whereClause, null, null, null, "request_timestamp DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Transaction transaction = fromCursor(cursor);
            transactions.add(transaction);
            cursor.moveToNext();
        }
        cursor.close();

        return transactions;
    }

    public final List<Transaction> getUnsynced() {
        // Under SQL comparison rules, a row where either timestamp is NULL yields NULL here and is
        // not returned.
        return getAll("update_timestamp != last_server_timestamp");
    }

    /**
     * Replaces status, category and user_message with the match's values. The JSON fields are
     * combined from both objects through SdkUtils: log_messages, matched_parsers and sms_hits are
     * concatenated, and parsed_variables is merged. The match's update_timestamp is taken, so the
     * row shows as unsynced until updateServerTimestamp runs.
     */
    public final Transaction updateFromMatch(Transaction t, Transaction match) {
        Log.e("TransactionDataSource", "updating transaction from match");

        ContentValues values = new ContentValues();
        values.put("log_messages", SdkUtils.concatJsonArrays(t.logMessages, match.logMessages));
        values.put("status", match.status);
        values.put("category", match.category);
        values.put("user_message", match.userMessage);
        values.put("matched_parsers", SdkUtils.concatJsonArrays(t.matchedParsers, match.matchedParsers));
        values.put("parsed_variables", SdkUtils.mergeJson(t.parsed_variables, match.parsed_variables).toString());
        values.put("sms_hits", SdkUtils.concatJsonArrays(t.smsHits, match.smsHits));
        values.put("update_timestamp", match.updatedTimestamp);

        return updateById(t.id, values);
    }

    /**
     * Stores the request's lists as JSON text and stamps the current time, so the row becomes
     * unsynced.
     */
    public final Transaction updateFromSequence(Transaction originalTransaction, TransactionRequest req) {
        ContentValues values = new ContentValues();
        values.put("ussd_messages", req.getSimList().toString());
        values.put("entered_values", req.getNetworkList().toString());
        values.put("log_messages", SdkUtils.concatJsonArrays(originalTransaction.logMessages, req.getPendingList()));
        values.put("update_timestamp", SdkUtils.currentTimeMillis());
        return updateById(originalTransaction.id, values);
    }

    /**
     * Only sms_misses is rewritten, from the in-memory array; other columns keep their stored
     * values.
     */
    public final Transaction updateSmsMisses(Transaction t) {
        ContentValues values = new ContentValues();
        values.put("sms_misses", t.smsMisses.toString());
        values.put("update_timestamp", SdkUtils.currentTimeMillis());
        return updateById(t.id, values);
    }

    /**
     * Copying update_timestamp into last_server_timestamp makes the two equal, which drops the row
     * from getUnsynced.
     */
    public final void updateServerTimestamp(Transaction t) {
        ContentValues values = new ContentValues();
        values.put("last_server_timestamp", t.updatedTimestamp);
        updateById(t.id, values);
    }

    /**
     * Writes the given columns only, then re-reads the whole row so the caller sees the merged
     * stored state.
     */
    private Transaction updateById(long id, ContentValues values) {
        openDatabase();
        db.update("transactions", values, "_id = " + id, null);
        return getFirst("_id = " + id);
    }

    /**
     * Each of the three try blocks fails on its own, so a bad input_extras value does not stop the
     * arrays or parsed_variables from loading. Failures are reported, not thrown.
     */
    private Transaction fromCursor(Cursor cursor) {
        Transaction transaction = new Transaction();

        transaction.id = cursor.getInt(cursor.getColumnIndex("_id"));
        transaction.networkHni = cursor.getString(cursor.getColumnIndex("sim_hni"));
        transaction.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        transaction.actionId = cursor.getString(cursor.getColumnIndex("action_id"));
        transaction.status = cursor.getString(cursor.getColumnIndex("status"));
        transaction.category = cursor.getString(cursor.getColumnIndex("category"));
        transaction.userMessage = cursor.getString(cursor.getColumnIndex("user_message"));
        transaction.env = cursor.getInt(cursor.getColumnIndex("environment"));
        transaction.reqTimestamp = cursor.getLong(cursor.getColumnIndex("request_timestamp"));
        transaction.updatedTimestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        transaction.serverTimestamp = cursor.getLong(cursor.getColumnIndex("last_server_timestamp"));

        // On a parse failure input_extras keeps whatever value a new Transaction starts with.
        try {
            transaction.input_extras = new JSONObject(cursor.getString(cursor.getColumnIndex("input_extras")));
        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(context, e);
        }

        try {
            // Every array starts empty, so a NULL or empty column, or an exception partway
            // through, leaves empty arrays rather than nulls for the fields not yet parsed.
            transaction.ussdMessages = new JSONArray();
            transaction.enteredValues = new JSONArray();
            transaction.smsHits = new JSONArray();
            transaction.smsMisses = new JSONArray();
            transaction.logMessages = new JSONArray();
            if (cursor.getString(cursor.getColumnIndex("ussd_messages")) != null && !cursor.getString(cursor.getColumnIndex("ussd_messages")).isEmpty())
                transaction.ussdMessages = new JSONArray(cursor.getString(cursor.getColumnIndex("ussd_messages")));
            if (cursor.getString(cursor.getColumnIndex("entered_values")) != null && !cursor.getString(cursor.getColumnIndex("entered_values")).isEmpty())
                transaction.enteredValues = new JSONArray(cursor.getString(cursor.getColumnIndex("entered_values")));
            if (cursor.getString(cursor.getColumnIndex("sms_hits")) != null && !cursor.getString(cursor.getColumnIndex("sms_hits")).isEmpty())
                transaction.smsHits = new JSONArray(cursor.getString(cursor.getColumnIndex("sms_hits")));
            if (cursor.getString(cursor.getColumnIndex("sms_misses")) != null && !cursor.getString(cursor.getColumnIndex("sms_misses")).isEmpty())
                transaction.smsMisses = new JSONArray(cursor.getString(cursor.getColumnIndex("sms_misses")));
            if (cursor.getString(cursor.getColumnIndex("log_messages")) != null && !cursor.getString(cursor.getColumnIndex("log_messages")).isEmpty())
                transaction.logMessages = new JSONArray(cursor.getString(cursor.getColumnIndex("log_messages")));
            // matched_parsers is parsed with no null or empty check, unlike the columns above. Any
            // failure falls into the same catch block.
            transaction.matchedParsers = new JSONArray(cursor.getString(cursor.getColumnIndex("matched_parsers")));
        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(context, e);
        }

        try {
            String parsedVars = cursor.getString(cursor.getColumnIndex("parsed_variables"));
            // A NULL parsed_variables column leaves the field as a new Transaction sets it.
            if (parsedVars != null)
                transaction.parsed_variables = new JSONObject(parsedVars);
        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(context, e);
        }

        return transaction;
    }
}
