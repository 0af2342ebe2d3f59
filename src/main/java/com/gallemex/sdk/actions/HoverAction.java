/*
 * Represents one downloadable action: the dial code, the transport type, and a JSON array of steps
 * with optional parsers. Actions come from the server through the private JSON constructor and
 * parseActions, are saved by saveActions via ActionStore, and are read back through the static
 * load and query helpers. The step accessors read fields by the STEP_ key names, and
 * getRequiredParams lists the values a caller must supply before running the action. The parsers
 * list is set only by the JSON constructor, so an action loaded from the database has parsers set
 * to null.
 */
package com.gallemex.sdk.actions;

import android.content.Context;
import android.util.Log;

import com.gallemex.sdk.R;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.RegexUtils;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HoverAction {

	public static final int MAX_PIN_LENGTH = 10;
	public static final String STEP_VALUE = "value", STEP_DESCRIPT = "description",
			STEP_EXPECTED = "expected_text", STEP_IS_PARAM = "is_param",
			STEP_IS_NUM_SELECTOR = "convert_val_to_num";

	public static final String
			USSD = "ussd", STK = "stk", PUSH = "push", VARIABLE_LONGSTRING = "variable_longstring";
	public static final String PIN_KEY = "pin", DATA = "data";

	public String id, name, networkName, rootCode, country, transportType;
	public JSONArray hnis, steps;
	List<HoverParser> parsers;

	/**
	 * Collects the value name of each step flagged is_param, except the pin step. For
	 * variable_longstring actions it also adds the words RegexUtils finds in rootCode. Names
	 * repeated in both places are kept twice.
	 */
	public List<String> getRequiredParams() {
		List<String> required = new ArrayList<>();
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = steps.optJSONObject(i);
			if (step != null && Boolean.TRUE.equals(step.optBoolean(STEP_IS_PARAM)) && !step.optString(STEP_VALUE).equals(PIN_KEY))
				required.add(step.optString(STEP_VALUE));
		}
		if (transportType.equals(VARIABLE_LONGSTRING))
			required.addAll(RegexUtils.wordsIn(rootCode));
		return required;
	}

	public boolean isSTK() {
		return transportType.equals(STK);
	}

	public boolean isPush() {
		return transportType.equals(PUSH);
	}

	public JSONObject getStep(int i) {
		return steps.optJSONObject(i);
	}

	public String getStepValue(int i) {
		if (getStep(i) != null)
			return getStep(i).optString(STEP_VALUE);
		return null;
	}

	/**
	 * This returns null only when no step exists at i. For a step with no description, optString
	 * gives its empty default instead.
	 */
	public String getStepDescription(int i) {
		if (getStep(i) != null && getStep(i).optString(STEP_DESCRIPT) != null)
			return getStep(i).optString(STEP_DESCRIPT);
		return null;
	}

	/**
	 * Returns null when there is no step, or when the expected text is missing or empty.
	 */
	public String getStepText(int i) {
		if (getStep(i) != null && getStep(i).optString(STEP_EXPECTED) != null && !getStep(i).optString(STEP_EXPECTED).isEmpty())
			return getStep(i).optString(STEP_EXPECTED);
		return null;
	}

	/**
	 * optBoolean gives false for a missing or non-boolean key, so the result is true or false and
	 * never null.
	 */
	public Boolean getStepBool(int i, String key) {
		return getStep(i) != null && Boolean.TRUE.equals(getStep(i).optBoolean(key));
	}

	/**
	 * The strict getters throw on a step with no string value. That exception is reported and
	 * false is returned, even if a later step is the pin.
	 */
	public boolean requiresPin(Context c) {
		try {
			for (int i = 0; i < steps.length(); i++) {
				if (steps.getJSONObject(i).getString(STEP_VALUE).equals(PIN_KEY))
					return true;
			}
		} catch (Exception e) {
			ErrorTracker.reportException(c, e);
		}
		return false;
	}

	/**
	 * Accepts lengths 1 through 9. A 10-character pin fails because the bound is exclusive.
	 */
	public static boolean isSanePin(String pin) {
		return pin.length() > 0 && pin.length() < MAX_PIN_LENGTH;
	}

	public static HoverAction load(String actionId, Context context) {
		return new ActionStore(context).loadAction(actionId);
	}

	public static List<HoverAction> loadAll(Context context) {
		return new ActionStore(context).queryActions(null);
	}

	/**
	 * The argument is passed through as a raw WHERE clause.
	 */
	public static List<HoverAction> query(String currentActionIdsNotToCall, Context context) {
		return new ActionStore(context).queryActions(currentActionIdsNotToCall);
	}

	/**
	 * Matches every id at once with a single IN clause built by SdkUtils.formatSqlList.
	 */
	public static List<HoverAction> load(String[] actionIds, Context context) {
		return new ActionStore(context).queryActions("server_id IN " + SdkUtils.formatSqlList(actionIds));
	}

	/**
	 * An empty array counts as a config error. One malformed element aborts the whole batch, so no
	 * partial list is returned.
	 */
	static ArrayList<HoverAction> parseActions(JSONArray array, Context context) throws HoverConfigException {
		if (array.length() == 0)
			throw new HoverConfigException(context.getString(R.string.hsdk_log_missing_action_err));

		ArrayList<HoverAction> actions = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++)
				actions.add(new HoverAction(array.getJSONObject(i)));
		} catch (NullPointerException | JSONException e) {
			ErrorTracker.reportException(context, e);
			throw new HoverConfigException(context.getString(R.string.hsdk_log_action_config_err));
		}
		return actions;
	}

	/**
	 * The update time is saved once the store call returns. That call reports its own exceptions
	 * rather than throwing them.
	 */
	static void saveActions(ArrayList<HoverAction> actions, Context c) {
		new ActionStore(c).saveActions(actions);
		Log.i(HoverAction.class.getSimpleName(), "saved: " + actions.size() + " actions");
		SdkUtils.saveUpdateTime(SdkUtils.currentTimeMillis(), c);
	}

	public HoverAction() {}

	/**
	 * A missing required key throws JSONException, which parseActions turns into
	 * HoverConfigException. transport_type defaults to ussd. custom_steps and custom_parsers
	 * arrive as JSON-encoded strings, so each is parsed a second time. Every parser receives this
	 * action's id.
	 */
	private HoverAction(JSONObject json) throws JSONException {
		json.getString("name");
		json.getString("hni_list");
		id = json.getString("id");
		name = json.getString("name");
		hnis = json.getJSONArray("hni_list");
		networkName = json.getString("network_name");
		country = json.getString("country_alpha2");
		rootCode = json.getString("root_code");
		transportType = json.has("transport_type") ? json.getString("transport_type") : USSD;

		steps = new JSONArray(json.getString("custom_steps"));
		JSONArray parsesJson = new JSONArray(json.getString("custom_parsers"));
		this.parsers = new ArrayList<>(parsesJson.length());
		for (int i = 0; i < parsesJson.length(); i++) {
			parsers.add(new HoverParser(parsesJson.getJSONObject(i), id));
		}
	}
}
