package com.gallemex.sdk.requests;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A dual-SIM session whose values may be longer than one USSD answer takes: each screen gets the
 * next chunk of the value, and the step is done once the last chunk is sent.
 */
final class ChunkedTextSender extends AccessibilityRequest {

    static final int CHUNK_LENGTH = 160;
    private int sent;

    ChunkedTextSender(ActionHandler handler, TransactionRequest state) {
        super(handler, state);
    }

    @Override
    void processEvent(AccessibilityEvent event, HoverAccessibilityService service) throws Exception {
        if (event == null || event.getSource() == null) return;
        NodeFinder helper = new NodeFinder(new AccessibilityNodeInfoCompat(event.getSource()));
        if (!messenger.matches(helper)) handleEvent(event, helper, service.getApplicationContext());
        helper.node.recycle();
    }

    @Override
    boolean runFallbackStep(NodeFinder finder, String stepValue, String param, Context c) {
        String text = param.isEmpty() ? stepValue : param;
        int end = Math.min(sent + CHUNK_LENGTH, text.length());
        if (!pasteText(finder.findScrollView(), finder.findNodeFromRoot(), text.substring(sent, end), c)) return false;
        if (end < text.length()) {
            // the step stays where it is for the next chunk
            sent = end;
            state.setIndex(state.getIndex() - 1);
        } else sent = 0;
        return true;
    }
}
