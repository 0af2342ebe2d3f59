/*
 * Transaction built from a mock run: id and uuid come from the request's stored transaction, and
 * the status is pending with category started. The message is the mock text, and parsed variables
 * come from the first USSD parser's named groups. save writes it over the stored record and
 * returns itself for chaining, and addToIntent exposes the fields as extras.
 */
package com.gallemex.sdk.mocks;

import android.content.Context;
import android.content.Intent;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.RegexUtils;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.transactions.TransactionDataSource;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MockTransaction extends Transaction {
	private final Transaction sourceTransaction;

	public MockTransaction(TransactionRequest req, HoverAction a, String msg, Context context) throws HoverConfigException, JSONException {
		sourceTransaction = req.getTransaction(context);

		this.id = sourceTransaction.id;
		this.uuid = sourceTransaction.uuid;
		// Stores the whole HNI array as JSON text, for example ["12345","67890"], not a single
		// HNI.
		this.networkHni = a.hnis.toString();
		this.actionId = a.id;

		this.status = "pending";
		this.category = "started";
		this.userMessage = msg;
		this.updatedTimestamp = SdkUtils.currentTimeMillis();
		this.smsHits = new JSONArray();
		this.smsMisses = new JSONArray();
		this.logMessages = new JSONArray();
		this.matchedParsers = new JSONArray();
		this.input_extras = req.mergedParams();
		this.parsed_variables = new JSONObject();

		List<HoverParser> parsers = HoverParser.loadUSSDForAction(a.id, context);

		if (parsers != null && parsers.size() != 0) {
			List<String> namedGroups = new java.util.ArrayList<>(RegexUtils.namedGroups(parsers.get(0).regex));

			// Each group gets the request value when it is non-empty, or "TEST" otherwise, so
			// every named group appears in parsed_variables.
			for (String g : namedGroups) {
				if (!req.getParam(g).isEmpty()) {
					parsed_variables.put(g, req.getParam(g));
				} else {
					parsed_variables.put(g, "TEST");
				}
			}
		}
	}

	public final MockTransaction save(Context context) {
		// Overwrites the stored transaction with this object's fields through updateFromMatch.
		// Returning this lets the constructor call chain into save.
		new TransactionDataSource(context).updateFromMatch(sourceTransaction, this);
		return this;
	}

	@Override
	public final Intent addToIntent(Intent intent) {
		intent.putExtra("_id", id);
		intent.putExtra("uuid", uuid);
		intent.putExtra("action_id", actionId);
		intent.putExtra("status", status);
		intent.putExtra("category", category);
		intent.putExtra("user_message", userMessage);
		intent.putExtra("environment", env);
		// Converted to maps by SdkUtils before being put in the intent. The SMS, log and parser
		// arrays are not added.
		intent.putExtra("input_extras", SdkUtils.jsonObjectToMap(input_extras));
		intent.putExtra("parsed_variables", SdkUtils.jsonObjectToMap(parsed_variables));
		intent.putExtra("update_timestamp", updatedTimestamp);
		return intent;
	}
}
