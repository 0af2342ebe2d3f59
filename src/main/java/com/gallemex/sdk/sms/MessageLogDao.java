/*
 * Reads and writes the hsdk_sms_log table through the database opened by DatabaseAccess. Every
 * method calls openDatabase before touching the db field. Rows are written by insertLog with both
 * flags at 0 and later set to 1 by setFlag. They are read back as MessageLog objects, and the list
 * readers go through readLogs, which closes each cursor.
 */
package com.gallemex.sdk.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.DatabaseAccess;

public final class MessageLogDao extends DatabaseAccess {

    private final String[] columns = MessageLogColumns.COLUMNS;

    public MessageLogDao(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. The random uuid is what later
     * lets MessageLog.setMatched persist its flag.
     */
    public final long insertLog(String msg, String sender, long receivedTime) {
        openDatabase();
        SQLiteDatabase db = this.db;
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        values.put("sender", sender);
        values.put("uuid", UUID.randomUUID().toString());
        values.put("received_at", receivedTime);
        values.put("uploaded", 0);
        values.put("matched", 0);

        return db.insert("hsdk_sms_log", null, values);
    }

    public final List<MessageLog> getUnuploadedLogs() {
        openDatabase();
        Cursor cursor = this.db.query("hsdk_sms_log", this.columns, "uploaded = 0", null, null, null, null);
        return readLogs(cursor);
    }

    /**
     * Keeps unmatched rows from the same sender, other than the anchor row, received no earlier
     * than the anchor and within the last 15 minutes. For an anchor at 10:00 queried at 10:10, the
     * later bound of 10:00 applies. A null sender is bound as the text "null".
     */
    public final List<MessageLog> getUnmatchedLogs(int anchorId, String anchorSender, Long anchorReceivedTime) {
        openDatabase();
        Cursor cursor = this.db.query("hsdk_sms_log", this.columns,
                "matched = 0" +
                        " AND _id != " + anchorId +
                        " AND received_at >= " + anchorReceivedTime +
                        " AND received_at >= " + (SdkUtils.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * 15) +
                        " AND sender = ?", new String[]{String.valueOf(anchorSender)}, null, null, null);
        return readLogs(cursor);
    }

    private static List<MessageLog> readLogs(Cursor cursor) {
        List<MessageLog> logs = new ArrayList<>();
        // An empty cursor gives an empty list, since moveToFirst leaves it after the last row.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            logs.add(new MessageLog(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return logs;
    }

    public final MessageLog getLogById(long logId) {
        openDatabase();
        Cursor cursor = this.db.query("hsdk_sms_log", this.columns, "_id = " + String.valueOf(logId), null, null, null, null);
        cursor.moveToFirst();
        MessageLog message = null;
        // Returns null when no row has that id.
        if (!cursor.isAfterLast()) {
            message = new MessageLog(cursor);
        }
        cursor.close();
        return message;
    }

    final MessageLog getLogByUuid(String messageUuid) {
        openDatabase();
        Cursor cursor = this.db.query("hsdk_sms_log", this.columns, "uuid = ?", new String[]{String.valueOf(messageUuid)}, null, null, null);
        cursor.moveToFirst();
        MessageLog message = null;
        if (!cursor.isAfterLast()) {
            message = new MessageLog(cursor);
        }
        cursor.close();
        return message;
    }

    public final void setFlag(MessageLog message, String flagName) {
        openDatabase();
        ContentValues update = new ContentValues();
        // Sets the named column to 1 for the row whose _id equals message.id; a MessageLog built
        // from text alone has id 0.
        update.put(flagName, 1);

        db.update("hsdk_sms_log", update, "_id = " + message.id, null);
    }
}
