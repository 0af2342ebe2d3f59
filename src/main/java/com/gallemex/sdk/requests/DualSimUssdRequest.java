package com.gallemex.sdk.requests;

import android.content.Context;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gallemex.sdk.R;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

final class DualSimUssdRequest extends AccessibilityRequest {

    // String table and key used by decodeString; must be set before the strings below are decoded
    private static char[] encodedChars = {};
    private static long decodeKey = -5767633803444493676L;

    private final SimInfo simInfo;

    private static String matchText = decodeString(185, 11, '\ud8e2').intern();
    private static String classNameSuffix = decodeString(196, 11, '\000').intern();
    private static String skipText = decodeString(207, 4, '\000').intern();
    private static String keywordText = decodeString(211, 13, '\000').intern();
    private static String classFragment = decodeString(224, 17, '\ud5b6').intern();
    private static final String simSlotId = decodeString(241, 19, '\ue9b2').intern();
    private static String inputClassSuffix = decodeString(260, 16, '\000').intern();
    private static String buttonClassSuffix = decodeString(276, 18, '\u79cb').intern();
    private static String secondaryText = decodeString(294, 15, '\000').intern();
    private static String tertiaryText = decodeString(309, 17, '\000').intern();

    private static final ArrayList<String> blockedClassNames = new ArrayList<>(Arrays.asList(new String[]{decodeString(32, 34, '\uf6f0').intern(), secondaryText, tertiaryText}));
    private static final ArrayList<String> blockedClassFragments = new ArrayList<>(Arrays.asList(new String[]{classFragment}));
    private static final ArrayList<String> targetClassSuffixes = new ArrayList<>(Arrays.asList(new String[]{inputClassSuffix, buttonClassSuffix}));

    DualSimUssdRequest(ActionHandler actionHandler, TransactionRequest state, Context context) {
        super(actionHandler, state);
        simInfo = SimInfo.loadBySlot(state.getSimSlot(), context);
    }

    @Override
    final void processEvent(AccessibilityEvent event, HoverAccessibilityService service) throws HoverConfigException, RemoteException, JSONException, IOException {
        Context context = service.getApplicationContext();
        decodeString(0, 11, '\ua004').intern();
        decodeString(11, 13, '\u72e4').intern();
        if (isRelevantEvent(event)) {
            AccessibilityNodeInfoCompat rootNode = event.getSource() != null ? new AccessibilityNodeInfoCompat(event.getSource()) : new AccessibilityNodeInfoCompat(service.getRootInActiveWindow());
            NodeFinder collector = new NodeFinder(rootNode);
            if (matchesNodeText(event, collector))
                processMatch(event, collector, context);
            else if (!shouldSkipNode(collector))
                handleEvent(event, collector, context);
            rootNode.recycle();
        }
    }

    private boolean isRelevantEvent(AccessibilityEvent event) {
        return isTargetWindowEvent(event) || isSelectionEvent(event) || isWhitelistedEvent(event) || matchesStep(event);
    }

    private static boolean isTargetWindowEvent(AccessibilityEvent event) {
        return (event.getClassName().toString().endsWith(decodeString(24, 8, '\000').intern()) && (event.getEventType() == 4096 || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) || event.getClassName().toString().equals(decodeString(32, 34, '\uf6f0').intern());
    }

    private static boolean isSelectionEvent(AccessibilityEvent event) {
        return ((event.getClassName().toString().endsWith(targetClassSuffixes.get(0)) || event.getClassName().toString().endsWith(targetClassSuffixes.get(1))) && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) || isSourceReady(event);
    }

    private static boolean isSourceReady(AccessibilityEvent event) {
        return event.getSource() != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && event.getClassName().toString().endsWith(classNameSuffix) && (event.getSource() != null && new NodeFinder(new AccessibilityNodeInfoCompat(event.getSource())).findScrollView() != null);
    }

    private boolean matchesStep(AccessibilityEvent event) {
        return (state.getIndex() == action.steps.length() || decodeString(66, 1, '\uf6b0').intern().equals(action.getStepValue(state.getIndex()))) && isWindowContentChange(event);
    }

    private static boolean isWhitelistedEvent(AccessibilityEvent event) {
        return (containsBlockedClass(event) || HoverAccessibilityService.eventClassNames.contains(event.getClassName().toString())) && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    }

    private static boolean containsBlockedClass(AccessibilityEvent event) {
        for (String blockedClass : blockedClassFragments)
            if (event != null && event.getClassName().toString().contains(blockedClass)) return true;
        return false;
    }

    private static boolean isWindowContentChange(AccessibilityEvent event) {
        return event.getClassName().toString().endsWith(classNameSuffix) && event.getSource() != null && event.getSource().getChildCount() == 4 && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
    }

    private boolean matchesNodeText(AccessibilityEvent event, NodeFinder collector) {
        return (state.getIndex() == 0) && !messenger.matches(collector) && (collector.collectAllText(collector.node).contains(skipText) || collector.collectAllText(collector.node).contains(keywordText) || event.getClassName().toString().equals(decodeString(32, 34, '\uf6f0').intern()) || matchesSimChild(event, collector));
    }

    private boolean matchesSimChild(AccessibilityEvent event, NodeFinder collector) {
        return isTargetWindowEvent(event) && collector.node.getChild(simInfo.slotIdx) != null && collector.collectAllText(collector.node.getChild(simInfo.slotIdx)) != null && simInfo.getOperatorName() != null && collector.node.getChildCount() <= 2 && !nodeTextMatchesStep(collector) && nodeMatchesOperator(collector);
    }

    private boolean nodeTextMatchesStep(NodeFinder collector) {
        return action.getStepText(state.getIndex()) != null && !action.getStepText(state.getIndex()).isEmpty() && collector.collectAllText(collector.node).toLowerCase().trim().contains(action.getStepText(state.getIndex()).toLowerCase());
    }

    private boolean nodeMatchesOperator(NodeFinder collector) {
        String countryCode = simInfo.getCountryIso() != null ? simInfo.getCountryIso().toLowerCase().trim() : "";
        String lowerCase = simInfo.getOperatorName().toLowerCase().replace(countryCode, "");
        return collector.collectAllText(collector.node.getChild(simInfo.slotIdx)).toLowerCase().trim().contains(lowerCase.trim());
    }

    private boolean shouldSkipNode(NodeFinder nodeCollector) {
        return !nodeCollector.hasWindowRoot() || messenger.matches(nodeCollector) || (state.getIndex() == action.steps.length() && nodeCollector.findNodeFromRoot() == null) || nodeCollector.collectAllText(nodeCollector.node).trim().toLowerCase().equals(matchText);
    }

    private boolean processMatch(AccessibilityEvent event, NodeFinder collector, Context context) {
        ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_accessibility), context.getString(R.string.hsdk_analytics_log_dual_sim), collector.toString(), 0, true);
        state.setStage(TransactionRequest.STATE_FAILED);
        state.addPending(decodeString(67, 32, '\000').intern());
        messenger.track(collector);
        ScreenBlockerService.showWaiting(-1, state, null, context);
        decodeString(0, 11, '\ua004').intern();
        decodeString(99, 40, '\000').intern();
        if (event.getClassName().toString().equals(decodeString(32, 34, '\uf6f0').intern()))
            collector.node = collector.node.getChild(1);
        return performSimClick(collector, String.valueOf(simInfo.slotIdx), context);
    }

    @Override
    protected final boolean runTextStep(NodeFinder nodeInfoDescriptor, String commandId, String expectedText, Context context) {
        decodeString(0, 11, '\ua004').intern();
        decodeString(139, 12, '\ubd0c').intern();
        if (nodeInfoDescriptor.childTextMatches(commandId, expectedText)) {
            if (state.getPollCount() < 10 && (!nodeInfoDescriptor.hasChildAt(Integer.parseInt(commandId)) || !nodeInfoDescriptor.childTextMatches(commandId, expectedText))) {
                recordFailure(nodeInfoDescriptor);
                return false;
            }
            return performSimClick(nodeInfoDescriptor, commandId, context);
        }
        if (runFallbackStep(nodeInfoDescriptor, commandId, expectedText, context))
            return true;
        decodeString(0, 11, '\ua004').intern();
        decodeString(151, 9, '\udcc8').intern();
        if (state.getRetryCount() > 10) {
            state.setRetryCount(0);
            recordFailure(nodeInfoDescriptor);
        } else if (messenger.matches(nodeInfoDescriptor))
            state.setRetryCount(state.getRetryCount() + 1);
        return false;
    }

    @Override
    final boolean runFallbackStep(NodeFinder nodeInfoDescriptor, String matchedChildId, String expectedText, Context context) {
        int childId = nodeInfoDescriptor.indexOfChildWithText(Integer.parseInt(matchedChildId), expectedText);
        if (childId == -1) {
            for (AccessibilityNodeInfoCompat child : nodeInfoDescriptor.node.findAccessibilityNodeInfosByText(expectedText))
                if (performClick(child)) return true;
            return false;
        }
        return clickChild(nodeInfoDescriptor, childId);
    }

    private void recordFailure(NodeFinder nodeInfoDescriptor) {
        state.setPollCount(state.getPollCount() + 1);
        if (state.getIndex() < 3)
            messenger.execute(nodeInfoDescriptor, state);
    }

    private boolean performSimClick(NodeFinder nodeInfoDescriptor, String simSlot, Context context) {
        state.setRetryCount(0);
        nodeInfoDescriptor.reportTexts(simSlot, state, context);
        boolean result = clickChild(nodeInfoDescriptor, Integer.parseInt(simSlot));

        decodeString(0, 11, '\ua004').intern();
        decodeString(160, 19, '\u8d93').intern();
        if (!result)
            ScreenBlockerService.sendAction(context, decodeString(179, 6, '\u024d').intern(), null);
        return result;
    }

    private static boolean clickChild(NodeFinder nodeInfoDescriptor, int index) {
        return performClick(nodeInfoDescriptor.node.getChild(index));
    }

    private static boolean performClick(AccessibilityNodeInfoCompat node) {
        return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
    }

    @Override
    protected final void finishRequest(HoverParser parser, AccessibilityEvent event, NodeFinder nodeInfoDescriptor, Context context) throws HoverConfigException, JSONException {
        if (event != null && (isWhitelistedEvent(event) || isWindowContentChange(event))) {
            ActionRequestHandler requestHandler = new ActionRequestHandler(action.steps.length(), nodeInfoDescriptor, this, action, state, context);
            requestHandler.process(context);
            super.finishRequest(requestHandler.parser, event, nodeInfoDescriptor, context);
        }
    }

    // Decodes an entry of the obfuscated string table
    private static String decodeString(int offset, int length, char c) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++)
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ c);
        return new String(chars);
    }

}
