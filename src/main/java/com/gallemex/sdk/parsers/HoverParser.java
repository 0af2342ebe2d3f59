/*
 * Holds one response parser: a regex, its expected sender and message type, a status and the
 * action it belongs to. Instances come from server JSON, from the USSD constructor, or from
 * database rows through ParserQuery, and saveAll writes them to hsdk_parsers. The static loaders
 * each build a where clause for ParserQuery.loadWhere, and addToIntent copies the matching fields
 * onto the broadcasts ParserExecutor sends.
 */
package com.gallemex.sdk.parsers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HoverParser {

	public int serverId;
	public String actionId, responseType, regex, senderNumber, status, statusMeaning, userMessage;

	public HoverParser() {
	}

	public HoverParser(String regex, String status, String statusMeaning, String statusDescription, String actionId) {
		// A server id of -1 marks a parser not loaded from the server; the type is fixed to ussd
		// and no sender number is set.
		this.serverId = -1;
		this.regex = regex;
		this.responseType = "ussd";
		this.status = status;
		this.statusMeaning = statusMeaning;
		this.userMessage = statusDescription;
		this.actionId = actionId;
	}

	public HoverParser(JSONObject jsonObject, String actionId) throws JSONException {
		this.serverId = jsonObject.getInt("id");
		this.regex = jsonObject.getString("regex");
		this.responseType = jsonObject.getString("message_type");
		this.senderNumber = jsonObject.getString("response_number");
		this.status = jsonObject.getString("status");
		this.statusMeaning = jsonObject.getString("status_meaning");
		// A missing description, or one whose text is "null", leaves userMessage null so that
		// generateUserMessage falls back to the raw result.
		if (jsonObject.has("status_description") && jsonObject.getString("status_description") != null && !jsonObject.getString("status_description").equals("null"))
			this.userMessage = jsonObject.getString("status_description");
		this.actionId = actionId;
	}

	public static List<HoverParser> loadBySender(String sender, Context context) {
		// Case-insensitive substring match on the sender: for Bank the clause becomes
		// UPPER(response_number) LIKE UPPER('%Bank%'), with quotes in the sender escaped.
		return new ParserQuery(context).loadWhere("UPPER(response_number) LIKE UPPER(" + DatabaseUtils.sqlEscapeString("%" + sender + "%") + ")");
	}

	public static HoverParser load(int parserId, Context context) {
		// loadWhere returns an empty list when no row matches or on error, and get(0) then throws
		// IndexOutOfBoundsException.
		return new ParserQuery(context).loadWhere("server_id = " + parserId).get(0);
	}

	public static List<HoverParser> load(int[] ids, Context context) {
		return new ParserQuery(context).loadWhere("server_id IN " + SdkUtils.formatIntArray(ids));
	}

	public static List<HoverParser> loadUSSDForAction(String actionId, Context context) {
		return new ParserQuery(context).loadWhere("action_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(actionId)) + " AND message_type = 'ussd'");
	}

	public static List<HoverParser> loadSMSForAction(String actionId, Context context) {
		return new ParserQuery(context).loadWhere("action_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(actionId)) + " AND message_type = 'sms'");
	}

	public static List<HoverParser> loadForAction(String actionId, Context context) {
		return new ParserQuery(context).loadWhere("action_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(actionId)));
	}

	public static List<HoverParser> query(String whereClause, Context context) {
		return new ParserQuery(context).loadWhere(whereClause);
	}

	public static String[] getPotentialActionIds(List<HoverParser> parsers) {
		List<String> actionIds = new ArrayList<>(parsers.size());
		for (int i = 0; i < parsers.size(); i++) {
			// Keeps the first occurrence of each action id in list order, so parsers for actions
			// a, b, a yield [a, b].
			if (!actionIds.contains(parsers.get(i).actionId))
				actionIds.add(parsers.get(i).actionId);
		}
		return actionIds.toArray(new String[0]);
	}

	/**
	 * Returns the same intent so the call can be chained, as ParserExecutor does with
	 * Transaction.addToIntent.
	 */
	public Intent addToIntent(Intent intent) {
		intent.putExtra("matched_parser_id", serverId);
		intent.putExtra("message_type", responseType);
		intent.putExtra("response_number", senderNumber);
		intent.putExtra("regex", regex);
		return intent;
	}

	public static String generateUserMessage(HoverParser parser, String result) {
		// The parser's own description wins only when it is non-empty; otherwise the caller's
		// result text is returned, including when parser is null.
		return parser != null && parser.userMessage != null && !parser.userMessage.isEmpty() ? parser.userMessage : result;
	}

	@Override
	public String toString() {
		return serverId + ": " + statusMeaning;
	}

	public static void saveAll(List<HoverParser> parsers, SQLiteDatabase db) {
		for (HoverParser parser : parsers) {
			ContentValues values = new ContentValues();
			values.put("server_id", parser.serverId);
			values.put("regex", parser.regex);
			values.put("message_type", parser.responseType);
			values.put("response_number", parser.senderNumber);
			values.put("status", parser.status);
			// Null status fields are left out of the insert rather than written as explicit
			// values.
			if (parser.statusMeaning != null)
				values.put("status_meaning", parser.statusMeaning);
			if (parser.userMessage != null)
				values.put("status_description", parser.userMessage);
			values.put("action_id", parser.actionId);
			// Each parser is inserted as a new row; no existing row with the same server_id is
			// checked or replaced.
			db.insert("hsdk_parsers", null, values);
		}
	}

}
