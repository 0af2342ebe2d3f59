package com.gallemex.sdk.requests;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

abstract class AccessibilityRequest {

    final ActionHandler messenger;
    final HoverAction action;
    final TransactionRequest state;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        private final char[] textTable = {};

        @Override
        public final void onReceive(Context context, Intent intent) {
            decodeText(false, "", new int[]{}).intern();
            context.getString(R.string.hsdk_accessibility_timeout);
            failRequest(new HoverParser("", decodeString(89, '\0', 6).intern(), context.getString(R.string
                    .hsdk_log_timeout), intent.getStringExtra(TransactionRequest.labelKey),
                    AccessibilityRequest.this.action.id), null, context);
        }

        // Decodes an obfuscated string from the text table using offset, length, key and rotation.
        private String decodeText(boolean reversed, String flags, int[] params) {
            byte[] flagBytes = null;
            if (flags != null) {
                try {
                    flagBytes = flags.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            int offset = params[0];
            int length = params[1];
            int key = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(textTable, offset, chars, 0, length);
            if (flagBytes != null) {
                char[] decoded = new char[length];
                char previous = '\0';
                for (int i = 0; i < length; i++) {
                    if (flagBytes[i] == 1) {
                        decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
                chars = decoded;
            }
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                int rest = length - rotation;
                System.arraycopy(copy, 0, chars, rest, rotation);
                System.arraycopy(copy, rotation, chars, 0, rest);
            }
            if (reversed) {
                char[] reversedChars = new char[length];
                for (int i = 0; i < length; i++) {
                    reversedChars[i] = chars[length - i - 1];
                }
                chars = reversedChars;
            }
            if (key > 0) {
                for (int i = 0; i < length; i++) {
                    chars[i] -= params[2];
                }
            }
            return new String(chars);
        }
    };

    AccessibilityRequest(ActionHandler reqManager, TransactionRequest transactionState) {
        state = transactionState;
        messenger = reqManager;
        action = reqManager.action;
    }

    abstract void processEvent(AccessibilityEvent event, HoverAccessibilityService service)
            throws Exception;

    void handleEvent(AccessibilityEvent event, NodeFinder finder, Context c) throws
            HoverConfigException, JSONException, NullPointerException, IOException {
        final int index = state.getIndex();
        messenger.track(finder);
        state.setStage(TransactionRequest.STATE_FAILED);
        ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_accessibility),
                c.getString(R.string.hsdk_analytics_reacting), finder.node.toString(), index, true);
        handleStep(index, event, finder, null, c);
    }

    protected void handleStep(int index, AccessibilityEvent event, NodeFinder finder,
                              HoverParser parser, Context c) throws HoverConfigException,
            JSONException, NullPointerException, IOException {
        ScreenBlockerService.showWaiting(index, state, action.getStepDescription(index), c);
        if (index < action.steps.length())
            runAction(finder, action.getStepValue(index), index, c);
        else
            finishRequest(parser, event, finder, c);
    }

    void runAction(NodeFinder finder, String stepValue, int index, Context c) throws
            JSONException, NullPointerException {
        boolean success;
        state.addPending(decodeString(0, '\0', 16).intern() + stepValue);
        if (stepValue.equals(decodeString(16, '\0', 3).intern())) {
            success = enterPin(finder, index, c);
        } else if (!state.getParam(stepValue).isEmpty()
                && action.getStepBool(index, decodeString(19, '\udb24', 18).intern())) {
            success = runFallbackStep(finder, stepValue, state.getParam(stepValue), c);
        } else if (action.getStepBool(index, decodeString(19, '\udb24', 18).intern())) {
            success = runFallbackStep(finder, action.getStepText(index), stepValue, c);
        } else if (!state.getParam(stepValue).isEmpty()) {
            success = runText(finder, state.getParam(stepValue), c);
        } else if (stepValue.equals(decodeString(37, '\u5627', 1).intern())) {
            success = clickNodeSafely(finder.findNodeFromRoot());
        } else if (!stepValue.equals(decodeString(38, '\u8e96', 2).intern())) {
            success = runTextStep(finder, stepValue, action.getStepText(index), c);
        } else {
            success = false;
        }

        if (success)
            state.setIndex(state.getIndex() + 1);
        else {
            state.setStage(TransactionRequest.STATE_CANCELLED);
            ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_accessibility),
                    c.getString(R.string.hsdk_analytics_execution_failed, action.id,
                            finder.collectAllText(finder.node)), finder.node.toString(), index,
                    true);
        }
        decodeString(40, '\0', 21).intern();
        decodeString(61, '\u1b4b', 23).intern();
    }

    private boolean enterPin(NodeFinder finder, int index, Context c) throws NullPointerException {
        boolean entered = false;
        if (SdkUtils.isProBuild() && !state.getParam(action.getStepValue(index)).isEmpty()) {
            finder.reportTexts(decodeString(84, '\0', 5).intern(), state, c);
            entered = pasteText(finder.findScrollView(), finder.findNodeFromRoot(),
                    state.getParam(action.getStepValue(index)), c);
        } else {
            int maxAttempts = 5;
            int tryCount = 0;
            do {
                tryCount++;
                if (tryCount >= maxAttempts && state.getExtra().isEmpty()) {
                    ErrorTracker.reportMessage(c, c.getString(R.string.hsdk_analytics_pin_find_err));
                    failRequest(new HoverParser("", decodeString(89, '\0', 6).intern(), c.getString(R.string.hsdk_log_pin_problem), c.getString(R.string.hsdk_return_pin_find_err), action.id), finder, c);
                    return false;
                }
                if (!state.getExtra().isEmpty()) {
                    String pass = unnamed.PinCrypto.decrypt(state.getExtra(), c);
                    if (pass != null && !pass.isEmpty()) {
                        finder.reportTexts(decodeString(84, '\0', 5).intern(), state, c);
                        entered = pasteText(finder.findScrollView(), finder.findNodeFromRoot(), pass, c);
                    } else {
                        ErrorTracker.reportMessage(c, c.getString(R.string.hsdk_analytics_pin_decrypt_err));
                        failRequest(new HoverParser("", decodeString(89, '\0', 6).intern(), c.getString(R.string.hsdk_log_pin_problem), c.getString(R.string.hsdk_log_pin_decrypt_err), action.id), finder, c);
                        return false;
                    }
                    tryCount = maxAttempts;
                } else {
                    SystemClock.sleep(1000);
                }
            } while (state.getExtra().isEmpty() && tryCount < maxAttempts);
        }
        return entered;
    }

    protected boolean runTextStep(NodeFinder finder, String stepValue, String stepText, Context c) throws NullPointerException {
        return runText(finder, stepValue, c);
    }

    private boolean runText(NodeFinder finder, String input, Context c) throws NullPointerException {
        finder.reportTexts(input, state, c);
        return pasteText(finder.findScrollView(), finder.findNodeFromRoot(), input, c);
    }

    static boolean pasteText(AccessibilityNodeInfoCompat scrollable, AccessibilityNodeInfoCompat node, String text, Context c) throws NullPointerException {
        if ((scrollable.getActions() & AccessibilityNodeInfoCompat.ACTION_SET_TEXT) == AccessibilityNodeInfoCompat.ACTION_SET_TEXT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle arguments = new Bundle();
            arguments.putCharSequence(decodeString(128, '\u0f6f', 37).intern(), text);
            decodeString(40, '\0', 21).intern();
            decodeString(114, '\ub239', 14).intern();
            scrollable.performAction(AccessibilityNodeInfoCompat.ACTION_SET_TEXT, arguments);
            return clickNode(node);
        } else {
            ClipboardManager clip = (ClipboardManager) c.getSystemService(decodeString(95, '\uec70', 9).intern());
            ClipData clipData = ClipData.newPlainText(decodeString(104, '\u6054', 10).intern(), text);
            clip.addPrimaryClipChangedListener(new ClipChangeListener(clip, text, scrollable, node));
            clip.setPrimaryClip(clipData);
            return true;
        }
    }

    static boolean clickNodeSafely(AccessibilityNodeInfoCompat node) {
        return clickNode(node);
    }

    static boolean clickNode(AccessibilityNodeInfoCompat node) {
        return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
    }

    void finishRequest(HoverParser parser, AccessibilityEvent event, NodeFinder finder, Context c) throws HoverConfigException, JSONException {
        ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_accessibility), c.getString(R.string.hsdk_analytics_finished), finder.toString(), 0, true);
        decodeString(40, '\0', 21).intern();
        decodeString(165, '\u7633', 13).intern();
        state.setStage(TransactionRequest.STATE_INIT);
        try {
            LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
        } catch (Exception e) {
            ErrorTracker.reportException(c, e);
        }

        if (finder != null) {
            finder.reportTexts(null, state, c);
            clickNodeSafely(finder.findFirstMatchingNode());
        }
        messenger.showScreenBlocker(true, decodeString(178, '\u2dd4', 9).intern(), HoverParser.generateUserMessage(parser, finder.collectAllText(finder.node)), c);
    }

    final void failRequest(HoverParser parser, NodeFinder finder, Context c) {
        ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_accessibility), c.getString(R.string.hsdk_analytics_failure), parser.statusMeaning, 0, true);
        Log.println(Log.ERROR, decodeString(40, '\0', 21).intern(), decodeString(187, '\0', 15).intern() + parser.statusMeaning);
        state.setStage(TransactionRequest.STATE_NONE);
        try {
            LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
        } catch (Exception e) {
            ErrorTracker.reportException(c, e);
        }
        if (finder != null) {
            finder.reportTexts(null, state, c);
            clickNodeSafely(finder.findFirstMatchingNode());
        }
        messenger.showScreenBlocker(finder != null, decodeString(89, '\0', 6).intern(), parser.userMessage, c);
    }

    final void finishBySms(Intent data, Context c) {
        ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_accessibility), c.getString(R.string.hsdk_analytics_finished_by_sms), data.getStringExtra(decodeString(202, '\u4b6f', 8).intern()), 0, true);

        decodeString(40, '\0', 21).intern();
        decodeString(210, '\0', 28).intern();
        data.getStringExtra(decodeString(202, '\u4b6f', 8).intern());
        state.setSessionParam(data.getStringExtra(decodeString(238, '\0', 12).intern()));
        state.setStage(data.getStringExtra(decodeString(250, '\u0b45', 6).intern()).equals(decodeString(89, '\0', 6).intern()) ? TransactionRequest.STATE_NONE : TransactionRequest.STATE_INIT);
        messenger.showScreenBlocker(true, data.getStringExtra(decodeString(250, '\u0b45', 6).intern()), data.getStringExtra(decodeString(238, '\0', 12).intern()), c);
    }

    abstract boolean runFallbackStep(NodeFinder finder, String stepValue, String param, Context c);

    // Decodes an obfuscated string from the character table.
    static String decodeString(int offset, char key, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (charTable[offset + i] ^ i * keyMask ^ key);
        }
        return new String(chars);
    }


    private static long keyMask = -741336301767236997L; private static char[] charTable = {};
}
