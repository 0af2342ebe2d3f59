package com.gallemex.sdk.requests;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.utils.ErrorTracker;

import java.util.Arrays;
import java.util.Collection;

/**
 * Receives the USSD and SIM dialogs' events while a session runs and hands them to the session's
 * request (ActionHandler creates it on the first event).
 */
public class HoverAccessibilityService extends AccessibilityService {

    /** The dialog classes whose window changes a session reacts to. */
    static final Collection<String> eventClassNames = Arrays.asList("android.app.AlertDialog", "android.app.ProgressDialog");

    private ActionHandler handler;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        handler = ActionHandler.attachService(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        handler = ActionHandler.attachService(this);
        if (handler == null) return;
        try {
            if (handler.currentRequest == null) {
                int present = 0;
                for (SimInfo sim : SimInfo.loadAll(this)) if (sim.present) present++;
                handler.createRequest(present > 1, TransactionRequest.getInstance(), this);
            }
            handler.currentRequest.processEvent(event, this);
        } catch (Exception e) {
            ErrorTracker.reportException(this, e);
        }
    }

    /** Closes the dialog that the session gives up on. */
    void handleKeyboard(NodeFinder helper) {
        AccessibilityRequest.clickNodeSafely(helper.findFirstMatchingNode());
    }

    void goBack() {
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    void cleanUp() {
        handler = null;
    }

    @Override
    public void onInterrupt() {
    }
}
