/*
 * Holds one logged SMS, built either from a database row or from bare message text, and turns
 * lists of them into the upload payload. MessageLogUploadWorker uses buildUploadPayload and
 * markUploaded. setMatched writes the matched flag only for logs that came from the database.
 */
package com.gallemex.sdk.sms;

import android.content.Context;
import android.database.Cursor;

import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageLog {
    public String msg;
    public String sender;
    public String uuid;
    public Long receivedTime;
    public int id;
    public boolean matched = false;

    /**
     * Reads columns by name, so column order in the query does not matter; the matched flag is not
     * read and stays false.
     */
    public MessageLog(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        this.msg = cursor.getString(cursor.getColumnIndex("msg"));
        this.sender = cursor.getString(cursor.getColumnIndex("sender"));
        this.receivedTime = cursor.getLong(cursor.getColumnIndex("received_at"));
    }

    /**
     * Not persisted: uuid and sender stay null and id stays 0.
     */
    public MessageLog(String msg) {
        uuid = null;
        this.msg = msg;
        receivedTime = SdkUtils.currentTimeMillis();
    }

    private JSONObject toJson(Context c) {
        JSONObject data = new JSONObject();
        try {
            data.put("msg", msg);
            data.put("sender", sender);
            data.put("uuid", uuid);
            data.put("received_at", SdkUtils.formatTimestamp(receivedTime));
        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(c, e);
        }

        return data;
    }

    /**
     * Produces {"device_id": ..., "sms_log": [...]} with one entry per message, in list order.
     */
    static JSONObject buildUploadPayload(List<MessageLog> messages, Context context) throws JSONException, NullPointerException {
        JSONArray messagesArray = new JSONArray();
        for (MessageLog message : messages) messagesArray.put(message.toJson(context));
        JSONObject data = new JSONObject();
        data.put("device_id", SdkUtils.getDeviceId(context));
        data.put("sms_log", messagesArray);
        return data;
    }

    static void markUploaded(List<MessageLog> messages, MessageLogDao dao) {
        for (MessageLog message : messages) dao.setFlag(message, "uploaded");
    }

    public void setMatched(Context c) {
        matched = true;
        // insertLog always sets a uuid, so a null uuid means the log was never stored and has no
        // row to update.
        if (uuid != null)
            new MessageLogDao(c).setFlag(this, "matched");
    }
}
