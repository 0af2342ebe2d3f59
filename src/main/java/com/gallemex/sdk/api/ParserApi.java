package com.gallemex.sdk.api;

import android.content.Context;
import android.util.Log;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;

/**
 * Every lookup returns null, not an empty list, when no actions are stored.
 */
public class ParserApi {

	/**
	 * Get a specified parser
	 *
	 * @param id     the parser id
	 * @param context the calling context
	 * @return the specified parser
	 */
	public static HoverParser getParser(int id, Context context) {
		// An unknown id is left to HoverParser.load; null here means only that no actions are
		// loaded.
		if (hasLoadedActions(context)) return HoverParser.load(id, context);
		else return null;
	}

	/**
	 * Get a list of all the available parsers
	 *
	 * @param context the calling context
	 * @return list of all parsers
	 */
	public static List<HoverParser> getAllParsers(Context context){
		// A null query asks HoverParser.query for every parser.
		if (hasLoadedActions(context)) return HoverParser.query(null, context);
		else return null;
	}

	/**
	 * Get a list of parsers that belong to a specified action
	 *
	 * @param action_id the key for the action
	 * @param context the calling context
	 * @return list of all parsers that belong to a specified action
	 */
	public static List<HoverParser> getParsersForAction(String action_id, Context context) {
		if (hasLoadedActions(context)) return HoverParser.loadForAction(action_id, context);
		else return null;
	}

	/**
	 * Get a list of SMS parsers that belong to a specified action
	 *
	 * @param action_id the key for the action
	 * @param context the calling context
	 * @return list of all parsers that belong to a specified action
	 */
	public static List<HoverParser> getSmsParsersForAction(String action_id, Context context) {
		if (hasLoadedActions(context)) return HoverParser.loadSMSForAction(action_id, context);
		else return null;
	}

	/**
	 * Get a list of USSD parsers that belong to a specified action
	 *
	 * @param action_id the key for the action
	 * @param context the calling context
	 * @return list of all parsers that belong to a specified action
	 */
	public static List<HoverParser> getUssdParsersForAction(String action_id, Context context) {
		if (hasLoadedActions(context)) return HoverParser.loadUSSDForAction(action_id, context);
		else return null;
	}

	/**
	 * Check if we have loaded any actions. Actions are required to return meaningful parsers.
	 *
	 * @param context the calling context
	 * @return false if no actions are loaded, true otherwise
	 */
	private static boolean hasLoadedActions(Context context) {
		// Loads all actions on each call just to test for emptiness. Each miss also logs an error.
		List<HoverAction> actions = HoverAction.loadAll(context);
		if (actions.size() == 0) {
			Log.println(Log.ERROR, "ParserApi", context.getString(R.string.hsdk_return_actions_download_err, SdkUtils.getSdkName()));
			return false;
		} else return true;
	}
}
