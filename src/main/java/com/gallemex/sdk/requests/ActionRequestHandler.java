package com.gallemex.sdk.requests;

import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.ParserExecutor;
import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.TimeoutTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActionRequestHandler {
	private int stepIndex;
	private HoverAction action;
	private Transaction transaction;
	private NodeFinder session;
	private AccessibilityRequest handler;
	HoverParser parser;
	private String smsSender;

	// Encoded string table and key used by decode(); must be initialised before the constants below
	private static final char[] encodedChars = new char[]{};
	private static final long decodeKey = -8053516727590836429L;

	private static final String targetText = decode(155, 10, '\0').intern();
	private static final String mmiErrorCode = decode(165, 19, '\0').intern();
	private static final String pinErrorCode = decode(184, 46, '\0').intern();

	ActionRequestHandler(int step, NodeFinder accessibilityNodeInfo, AccessibilityRequest requestHandler, HoverAction hoverAction, TransactionRequest request, Context context) throws HoverConfigException {
		stepIndex = step;
		handler = requestHandler;
		action = hoverAction;
		transaction = request.getTransaction(context);
		session = accessibilityNodeInfo;
		smsSender = session.collectAllText(session.node);
	}

	protected final boolean process(Context context) {

		try {
			if (matchesTarget(this.smsSender)) {
				AccessibilityRequest.clickNodeSafely(this.session.findFirstMatchingNode());
				return false;
			}

			boolean matched = checkUssdParsers(context);
			if (!matched) {
				matched = checkPinEntry(context);
			}

			if (matched) {
				ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_accessibility), this.parser.statusMeaning, this.smsSender, this.stepIndex, true);
				if (this.parser.statusMeaning.equals(decode(52, 6, '\0').intern())) {
					this.handler.failRequest(this.parser, this.session, context);
				} else {
					this.handler.finishRequest(this.parser, null, this.session, context);
				}
				return false;
			} else if (this.isWaitingForTimer()) {
				LocalBroadcastManager.getInstance(context).registerReceiver(this.handler.receiver, new IntentFilter("com.gallemex.sdk.TIMER_EXPIRED"));
				TimeoutTimer.getInstance().startTimer(6000, context.getString(R.string.hsdk_unknown_issue), context);
				return false;
			}
			return true;
		} catch (Exception e) {
			ErrorTracker.reportException(context, e);
		}
		return true;
	}

	private static boolean matchesTarget(String text) {
		text = text != null ? text.replaceAll(decode(138, 2, '\u9a30').intern(), "").replaceAll(decode(140, 2, '\0').intern(), "") : null;
		return text.equalsIgnoreCase(targetText);
	}

	private boolean checkUssdParsers(Context context) {
		List<HoverParser> parsers = new ArrayList<>();
		String id = this.action.id;
		if (id != null && !id.isEmpty()) {
			parsers = HoverParser.loadUSSDForAction(id, context);
		}
		return this.parseMessages(parsers, context);
	}

	private boolean checkPinEntry(Context context) {
		String step = this.action.getStepValue(this.stepIndex);
		if (isValidStep(this.stepIndex, step)) {
			HoverParser pinErrorParser = new HoverParser(pinErrorCode, decode(52, 6, '\0').intern(), context.getString(R.string.hsdk_wrong_pin), context.getString(R.string.hsdk_error_pin_reentry), this.action.id);

			if (parseMessages(Arrays.asList(new HoverParser[]{pinErrorParser}), context)) {
				return true;
			}
		}
		HoverParser mmiErrorParser = new HoverParser(mmiErrorCode, decode(52, 6, '\0').intern(), context.getString(R.string.hsdk_error_mmi_error), context.getString(R.string.hsdk_unknown_issue), this.action.id);

		return parseMessages(Arrays.asList(new HoverParser[]{mmiErrorParser}), context);
	}

	private boolean parseMessages(List<HoverParser> parsers, Context context) {
		ParserExecutor executor = new ParserExecutor(this.transaction, new MessageLog(this.smsSender), parsers, context);
		if (!executor.execute()) {
			return false;
		}
		this.parser = executor.matchedParser;
		return (executor.matchedParser.status.equals(decode(52, 6, '\0').intern()) || executor.matchedParser.status.equals(decode(58, 9, '\0').intern()));
	}

	private boolean isValidStep(int index, String step) {
		String prevStep = this.action.getStepValue(index - 1);
		String marker = decode(67, 3, '\u1f87').intern();
		boolean valid = false;
		if (index > 0 && index < this.action.steps.length()) {
			// Valid when the previous step carries the marker and the current one does not
			if ((step == null || !step.equals(marker)) && prevStep != null && prevStep.equals(marker)) {
				valid = true;
			}
		}
		return valid;
	}

	private boolean isWaitingForTimer() {
		String step = this.action.getStepValue(this.stepIndex);
		if (this.stepIndex >= this.action.steps.length() || step == null || step.equals(decode(93, 1, '\u5018').intern()) || this.session.findScrollView() != null) {
			return false;
		}
		return true;
	}

	// Decodes a string from the encoded table
	private static String decode(int offset, int length, char key) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}
}
