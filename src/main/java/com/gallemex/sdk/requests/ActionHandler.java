package com.gallemex.sdk.requests;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;

import java.util.ArrayList;
import java.util.List;

final public class ActionHandler {
    // Encoded text read by decrypt()
    private static char[] encodedChars = {};
    private static long charKey = 6604098590436856391L;
    final HoverAction action;
    private List<NodeFinder> requests;
    private static ActionHandler instance;
    AccessibilityRequest currentRequest;
    private HoverAccessibilityService accessibilityService;

    static synchronized ActionHandler getInstance(HoverAction action, Context c) {
        if (instance == null)
            instance = new ActionHandler(action, c);
        return instance;

    }

    /** Hands the running accessibility service to the current handler, if there is one. */
    static ActionHandler attachService(HoverAccessibilityService service) {
        if (instance == null)
            return null;
        instance.accessibilityService = service;
        return instance;
    }

    private ActionHandler(HoverAction action, Context c) {
        this.action = action;
        requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(c).registerReceiver(timerReceiver, new IntentFilter("com.gallemex.sdk.TIMER_EXPIRED"));
    }

    public final AccessibilityRequest createRequest(boolean dualSim, TransactionRequest state, Context c) {
        if (dualSim && action.transportType.equals(decrypt(4, '\ua698', 0).intern())) {
            currentRequest = new ChunkedTextSender(this, state);
        } else if (dualSim) {
            currentRequest = new DualSimRequest(this, state);
        } else {
            currentRequest = new DualSimUssdRequest(this, state, c);
        }
        return currentRequest;
    }

    final void track(NodeFinder req) {
        decrypt(20, '\0', 4).intern();
        decrypt(13, '\0', 24).intern();
        req.collectAllText(req.node);
        requests.add(req);
    }

    final void untrack(NodeFinder req) {
        decrypt(20, '\0', 4).intern();
        decrypt(13, '\ua79b', 37).intern();
        requests.remove(req);
    }

    final void execute(NodeFinder req, TransactionRequest state) {
        decrypt(20, '\0', 4).intern();
        decrypt(9, '\ube45', 68).intern();
        accessibilityService.handleKeyboard(req);
        decrypt(20, '\0', 4).intern();
        decrypt(18, '\udb4a', 50).intern();
        state.setIndex(0);
        requests = new ArrayList<>();
        try { state.setStage(TransactionRequest.STATE_CANCELLED); }
        catch (NullPointerException nullPtrEx) { ErrorTracker.reportException(accessibilityService, nullPtrEx); }
        if (accessibilityService != null) {
            accessibilityService.goBack();
        }
    }

    final boolean matches(NodeFinder req) {
        return req.processInList(requests);
    }

    final void showScreenBlocker(boolean skipResponse, String key, String startBlockMsg, Context c) {
        if (skipResponse && accessibilityService != null) {
            accessibilityService.goBack();
        }
        ScreenBlockerService.sendAction(c, key, startBlockMsg);
        cleanUp(c);
    }

    final void cleanUp(Context c) {
        resetClipboard(c);
        try { LocalBroadcastManager.getInstance(c).unregisterReceiver(timerReceiver); }
        catch (Exception e) { ErrorTracker.reportException(c, e); }
        if (accessibilityService != null) {
            accessibilityService.cleanUp();
        } else {
            decrypt(20, '\0', 4).intern();
            decrypt(55, '\ucd84', 77).intern();
        }
        requests = new ArrayList<>();
        currentRequest = null;
        instance = null;
    }

    /** Replaces the clipboard content when it carries the expected label. */
    private static void resetClipboard(Context c) {
        ClipboardManager clipboardManager = (ClipboardManager) c.getSystemService(decrypt(9, '\uf15a', 132).intern());
        if ((clipboardManager.getPrimaryClipDescription() != null)) {
            if ((clipboardManager.getPrimaryClipDescription().getLabel() != null && clipboardManager.getPrimaryClipDescription().getLabel().equals(decrypt(10, '\0', 141).intern()))) {
                decrypt(20, '\0', 4).intern();
                decrypt(17, '\uf731', 151).intern();
                clipboardManager.getPrimaryClipDescription().getLabel();
                ClipData clipData = ClipData.newPlainText(decrypt(5, '\u94cd', 168).intern(), decrypt(1, '\uc782', 173).intern());
                clipboardManager.setPrimaryClip(clipData);
            }
        }
    }

    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        // Encoded text read by decodeString()
        private static char[] timeoutChars = {};
        private static long timeoutKey = -2380984541927539484L;

        @Override
        public final void onReceive(Context c, Intent intent) {
            decodeString(20, '\ub6c0', 0).intern();
            c.getString(R.string.hsdk_accessibility_timeout);
            cleanUp(c);
        }

        private static String decodeString(int length, char mask, int offset) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (int) (timeoutChars[offset + i] ^ i * timeoutKey ^ mask);
            }
            return new String(chars);
        }
    };

    private static String decrypt(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * charKey ^ mask);
        }
        return new String(chars);
    }

}
