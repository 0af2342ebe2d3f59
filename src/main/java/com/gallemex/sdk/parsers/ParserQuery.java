/*
 * Reads parser rows from hsdk_parsers and turns each into a HoverParser, serving the static
 * loaders on HoverParser.
 */
package com.gallemex.sdk.parsers;

import android.content.Context;
import android.database.Cursor;

import com.gallemex.sdk.utils.ErrorTracker;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseAccess;

public final class ParserQuery extends DatabaseAccess {

    public ParserQuery(Context context) {
        super(context);
    }

    public final List<HoverParser> loadWhere(String conditions) {
        List<HoverParser> parsers = new ArrayList<>();
        try {
            openDatabase();
            // The condition string is used as the raw selection with no bound arguments; a null
            // condition selects all rows.
            Cursor cursor = db.query("hsdk_parsers", ParserColumns.columns, conditions, null, null, null, null);
            cursor.moveToFirst();

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            while (!cursor.isAfterLast()) {
                HoverParser parser = new HoverParser();
                parser.serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
                parser.regex = cursor.getString(cursor.getColumnIndex("regex"));
                parser.responseType = cursor.getString(cursor.getColumnIndex("message_type"));
                parser.senderNumber = cursor.getString(cursor.getColumnIndex("response_number"));
                parser.status = cursor.getString(cursor.getColumnIndex("status"));
                parser.statusMeaning = cursor.getString(cursor.getColumnIndex("status_meaning"));
                parser.userMessage = cursor.getString(cursor.getColumnIndex("status_description"));
                parser.actionId = cursor.getString(cursor.getColumnIndex("action_id"));
                parsers.add(parser);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            // Errors are reported, not thrown, so callers get an empty or partial list instead.
            ErrorTracker.reportException(context, e);
        }
        return parsers;
    }
}
