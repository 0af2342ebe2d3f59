/*
 * Stores downloaded actions in the hsdk_actions table and rebuilds HoverAction objects from its
 * rows. saveActions writes each action and then all their parsers in one transaction. If anything
 * throws, setTransactionSuccessful is skipped, so endTransaction rolls the writes back and the
 * error is only reported. loadAction and queryActions both map rows through actionFromCursor,
 * which turns the stored JSON text columns back into JSONArrays; insertAction does the reverse
 * when writing.
 */
package com.gallemex.sdk.actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallemex.sdk.R;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.utils.ErrorTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.DatabaseAccess;

final class ActionStore extends DatabaseAccess {

	private final String[] columns;

	ActionStore(Context c) {
		super(c);
		columns = ActionColumns.COLUMNS;
	}

	final void saveActions(ArrayList<HoverAction> actions) {
		openDatabase();
		db.beginTransaction();
		closeDatabase();
		try {
			// Parsers are gathered across all actions so HoverParser.saveAll runs once, inside the
			// same transaction as the action rows.
			List<HoverParser> parsers = new ArrayList<>();
			for (HoverAction action : actions) {
				insertAction(action, db);
				parsers.addAll(action.parsers);
			}
			HoverParser.saveAll(parsers, db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ErrorTracker.reportException(context, e);
		} finally {
			db.endTransaction();
		}
	}

	public final HoverAction loadAction(String serverId) {
		openDatabase();
		// The action's id is stored in the server_id column, so callers look it up by the id the
		// server assigned.
		Cursor c = db.query("hsdk_actions", columns, "server_id = ?", new String[] { String.valueOf(serverId) }, null, null, null);
		c.moveToFirst();
		HoverAction action = null;
		// If no row matches, the cursor starts past the end and null is returned.
		if (!c.isAfterLast())
			action = actionFromCursor(c);
		c.close();
		return action;
	}

	/**
	 * The query is a raw SQL WHERE clause without bind arguments, and null selects all rows. An
	 * exception is reported, and whatever was collected up to that point is returned, so the list
	 * may be empty.
	 */
	public final List<HoverAction> queryActions(String query) {
		List<HoverAction> actions = new ArrayList<>();
		try {
			openDatabase();
			Cursor c = db.query("hsdk_actions", columns, query, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				HoverAction action = actionFromCursor(c);
				actions.add(action);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			ErrorTracker.reportException(context, e);
		}
		return actions;
	}

	private HoverAction actionFromCursor(Cursor c) {
		HoverAction a = new HoverAction();
		// The local _id and the timestamp columns are never read, so a rebuilt action has no
		// parsers and no timestamps.
		a.id = c.getString(c.getColumnIndex("server_id"));
		a.name = c.getString(c.getColumnIndex("name"));
		a.networkName = c.getString(c.getColumnIndex("network_name"));
		a.transportType = c.getString(c.getColumnIndex("transport_type"));
		a.rootCode = c.getString(c.getColumnIndex("root_code"));
		a.country = c.getString(c.getColumnIndex("country_alpha2"));

		// hni_list is parsed first, so if it fails, steps also stays null and the action is still
		// returned.
		try {
			a.hnis = new JSONArray(c.getString(c.getColumnIndex("hni_list")));
			a.steps = new JSONArray(c.getString(c.getColumnIndex("custom_steps")));

		} catch (Exception e) {
			ErrorTracker.reportException(context, e);
			context.getString(R.string.hsdk_log_action_config_err);
		}
		return a;
	}

	/**
	 * Only the columns put below are written; responses_are_sms and both timestamps are left to
	 * the table's defaults.
	 */
	private void insertAction(HoverAction action, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("server_id", action.id);
		cv.put("name", action.name);
		cv.put("hni_list", action.hnis.toString());
		cv.put("network_name", action.networkName);
		cv.put("transport_type", action.transportType);
		cv.put("root_code", action.rootCode);
		cv.put("custom_steps", action.steps.toString());
		cv.put("country_alpha2", action.country);
		db.insert("hsdk_actions", null, cv);
	}
}
