package com.gallemex.sdk.requests;

import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gallemex.sdk.R;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

class DualSimRequest extends AccessibilityRequest {
    // Encoded text read by decrypt(), set up by initEncodedStrings()
    private static long charKey;
    private static char[] encodedChars;
    // Screen texts that mark a dialog as a SIM choice even when its class name differs
    private String excludedText1 = decrypt(0, 9, '\0').intern();
    private String excludedText2 = decrypt(9, 8, '\0').intern();
    private String excludedText3 = decrypt(17, 10, '\0').intern();
    private String excludedText4 = decrypt(27, 4, '\ua5f4').intern();
    private String excludedText5 = decrypt(31, 25, '\0').intern();
    private String dialogClassName = decrypt(56, 37, '\0').intern();
    private String listClassName = decrypt(93, 23, '\0').intern();

    static {
        initEncodedStrings();
        decrypt(227, 10, '\uc03a').intern();
    }

    DualSimRequest(ActionHandler handler, TransactionRequest viewCaller) {
        super(handler, viewCaller);
    }

    @Override
    final void processEvent(AccessibilityEvent event, HoverAccessibilityService service) throws HoverConfigException, IOException, JSONException, RuntimeException {
        Context context = service.getApplicationContext();
        decrypt(116, 13, '\0').intern();
        if (event != null && event.getSource() != null) {
            NodeFinder finder = new NodeFinder(new AccessibilityNodeInfoCompat(event.getSource()));
            if (isCandidate(event, finder)) {
                ErrorTracker.getInstance(context).sendEvent(context.getString(R.string.hsdk_analytics_accessibility), context.getString(R.string.hsdk_analytics_log_dual_sim), finder.toString(), 0, true);
                messenger.track(finder);
                ScreenBlockerService.showWaiting(-1, state, null, context);
                int slot = state.getSimSlot();
                finder.reportTexts(String.valueOf(slot), state, context);
                boolean manufacturerMatches = Build.MANUFACTURER.toLowerCase().equals(decrypt(129, 7, '\u3940').intern());
                boolean oldSdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
                // Child position of the SIM entry in the list
                int index = slot == 2 || (manufacturerMatches && oldSdk) ? slot - 1 : slot;
                decrypt(136, 40, '\0').intern();
                decrypt(176, 19, '\0').intern();
                finder.findByClassName(finder.node, listClassName).getChild(index).performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            } else handleEvent(event, finder, context);
            finder.node.recycle();
        }
    }

    private boolean isCandidate(AccessibilityEvent event, NodeFinder finder) {
        if (state.getIndex() == 0 && !messenger.matches(finder)
                && finder.findByClassName(finder.node, listClassName) != null) {
            if (!event.getClassName().toString().equals(dialogClassName)) {
                if (!finder.collectAllText(finder.node).toLowerCase().contains(excludedText1)
                        && !finder.collectAllText(finder.node).toLowerCase().contains(excludedText2)
                        && !finder.collectAllText(finder.node).toLowerCase().contains(excludedText3)
                        && !finder.collectAllText(finder.node).toLowerCase().contains(excludedText4)
                        && !finder.collectAllText(finder.node).toLowerCase().contains(excludedText5)) {
                    if (finder.findScrollView() != null) {
                        return false;
                    }
                    if (finder.findNodeFromRoot() != null) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void handleStep(int step, AccessibilityEvent event, NodeFinder root, HoverParser parser, Context context) throws HoverConfigException, JSONException, NullPointerException, IOException {
        ActionRequestHandler handler = new ActionRequestHandler(step, root, this, action, state, context);
        if (handler.process(context)) {
            super.handleStep(step, event, root, handler.parser, context);
        }
    }

    @Override
    final boolean runFallbackStep(NodeFinder root, String customResponse, String regex, Context context) {
        String allNodeTexts = root.collectAllText(root.node);
        Pattern patt = Pattern.compile(decrypt(195, 32, '\u1cc0').intern(), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher match = patt.matcher(allNodeTexts);
        while (match.find()) {
            if (match.group(2) != null
                    && match.group(2).toLowerCase().matches(regex.toLowerCase())) {
                return runTextStep(root, match.group(1), regex, context);
            }
        }
        return false;
    }

    private static String decrypt(int offset, int length, char mask) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * charKey ^ mask);
        }
        return new String(chars);
    }

    static void initEncodedStrings() {
        encodedChars = new char[]{};
        charKey = -1164362712093344744L;
    }
}
