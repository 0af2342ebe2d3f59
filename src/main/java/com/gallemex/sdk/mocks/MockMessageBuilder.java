/*
 * Builds a sample USSD reply from the regex of an action's first USSD parser. Named groups are
 * filled with request values or fixed values, leftover groups are dropped, and regex syntax is
 * stripped. With no parser, a fixed placeholder text is returned.
 */
package com.gallemex.sdk.mocks;

import android.content.Context;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.RegexUtils;

import java.util.List;

import org.json.JSONObject;

final class MockMessageBuilder {

	private String message;
	private final HoverAction action;

	public MockMessageBuilder(HoverAction a) {
		action = a;
	}

	final String buildMessage(JSONObject params, Context context) {
		message = "The final USSD message will appear here";
		List<HoverParser> parsers = HoverParser.loadUSSDForAction(action.id, context);

		if (parsers != null && parsers.size() != 0) {
			message = parsers.get(0).regex;
			List<String> namedGroups = new java.util.ArrayList<>(RegexUtils.namedGroups(message));

			for (String g : namedGroups) {
				// Each replacement consumes the first remaining occurrence of a group, so a later
				// check on the same name only acts on a repeat of that group.
				if (!params.optString(g).isEmpty()) {
					replaceVariable(g, params.optString(g));
				}

				if (g.equals("confirmCode")) {
					replaceVariable(g, "TEST");
				}

				if (g.equals("balance")) {
					replaceVariable(g, "00.00");
				}

				// For these keys, a key that is present with an empty value replaces the group
				// with empty text.
				if (g.equals("amount") && params.has("amount")) {
					replaceVariable(g, params.optString("amount"));
				}
				if (g.equals("recipientNumber") && params.has("recipientNumber")) {
					replaceVariable(g, params.optString("recipientNumber"));
				}
				if (g.equals("businessNumber") && params.has("businessNumber")) {
					replaceVariable(g, params.optString("businessNumber"));
				}

				if (g.equals("accountNumber") && params.has("accountNumber")) {
					replaceVariable(g, params.optString("accountNumber"));
				}
			} //end of looping through all named groups

			// Leftover groups must go first, while their (?< markers still identify them. After
			// that, * [ ] + are removed, \s becomes a space, \. becomes a dot, and any remaining (
			// ? : ) are dropped.
			message = message.replaceAll("\\(\\?<[a-zA-Z][a-zA-Z0-9]*>.+?\\)", "");     //remove remaining named groups such as (?<balance>...)
			message = message.replaceAll("\\*", "");
			message = message.replaceAll("\\[", "");
			message = message.replaceAll("\\]", "");
			message = message.replaceAll("\\+", "");
			message = message.replaceAll("\\\\s", " ");
			message = message.replaceAll("\\\\\\.", ".");

			message = message.replaceAll("[\\(\\?\\:\\)]", "");
		}
		return message;
	}

	private void replaceVariable(String groupName, String valueName) {
		// .+?\) stops at the first closing parenthesis, so a group whose pattern has inner
		// parentheses is cut there.
		message = message.replaceFirst("\\(\\?<" + groupName + ">.+?\\)", valueName);
	}
}
