package com.gallemex.sdk.requests;

import android.content.Context;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gallemex.sdk.utils.ErrorTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NodeFinder {
    AccessibilityNodeInfoCompat node;
    final int childCount;
    final String className;
    ArrayList<CharSequence> texts;

    private static String SCROLL_VIEW_CLASS;
    private static String LABEL_CLASS;
    private static String CONTAINER_CLASS;
    protected static String MATCH_TEXT_FIRST;
    protected static String MATCH_TEXT_SECOND;
    private static String EXCLUDED_TEXT_FIRST;
    protected static String EXCLUDED_TEXT_SECOND;
    private static String EXCLUDED_TEXT_THIRD;
    // Texts that mark a node as a candidate regardless of its class
    private static List<String> matchTexts;
    // Texts that disqualify a label node when searching from the end
    private static List<String> excludedTexts;

    static void initKeys() {
        encodedChars = new char[]{};
        cipherKey = -4223915125667169829L;
    }


    static {
        initKeys();
        SCROLL_VIEW_CLASS = decodeString(23, (char) 60922, 136).intern();
        LABEL_CLASS = decodeString(21, (char) 0, 159).intern();
        CONTAINER_CLASS = decodeString(23, (char) 9773, 180).intern();
        MATCH_TEXT_FIRST = decodeString(4, (char) 0, 203).intern();
        MATCH_TEXT_SECOND = decodeString(2, (char) 59000, 207).intern();
        EXCLUDED_TEXT_FIRST = decodeString(5, (char) 39024, 209).intern();
        EXCLUDED_TEXT_SECOND = decodeString(6, (char) 0, 214).intern();
        EXCLUDED_TEXT_THIRD = decodeString(4, (char) 0, 220).intern();
        matchTexts = Arrays.asList(MATCH_TEXT_FIRST, MATCH_TEXT_SECOND);
        excludedTexts = Arrays.asList(EXCLUDED_TEXT_FIRST, EXCLUDED_TEXT_SECOND, EXCLUDED_TEXT_THIRD);
    }

    NodeFinder(AccessibilityNodeInfoCompat node) throws NullPointerException {
        this.node = node;
        this.className = (String) node.getClassName();
        this.childCount = this.node.getChildCount();
        collectTexts(node);
    }

    protected void collectTexts(AccessibilityNodeInfoCompat nodeInfo) {
        this.texts = new ArrayList<>(1);

        toText: {
            if (node.getChildCount() > 0 && findByClassName(node, CONTAINER_CLASS) != null) {
                break toText;
            }

            if (collectAllText(node) == null) {
                return;
            }
        }

        texts.add(collectAllText(node));
    }

    final int indexOfChildWithText(int maxIndex, String text) {
        for (int i = 0; i <= (node.getChildCount() > maxIndex
                ? node.getChildCount() : maxIndex); i++) {
            try {
                if (textEquals(firstText(node.getChild(i)).toString(), text)) {
                    return i;
                }
            } catch (Exception ignored) {
            }
        }

        return -1;
    }

    final boolean childTextMatches(String index, String text) {
        if (text.isEmpty()) {
            return true;
        }

        if (isScrollableAt(Integer.parseInt(index)))
            return false;

        try {
            return textEquals(firstText(node.getChild(Integer.parseInt(index))).toString(), text);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean textEquals(String s, String s1) {
        return s.replaceAll(decodeString(2, (char) 21741, 0).intern(), "")
                .replaceAll(decodeString(15, (char) 0, 2).intern(), "")
                .equalsIgnoreCase(s1.replaceAll(decodeString(2, (char) 21741, 0).intern(), ""));
    }


    static CharSequence firstText(AccessibilityNodeInfoCompat curNode) {
        while (true) {
            if (curNode == null) return null;

            if (curNode.getText() != null) {
                return curNode.getText();
            }

            if (curNode.getChildCount() <= 0) {
                return curNode.getText();
            }

            curNode = curNode.getChild(0);
        }
    }

    String collectAllText(AccessibilityNodeInfoCompat node) {
        StringBuilder texts = new StringBuilder();
        if (node == null) return texts.toString();
        if (node.getText() != null) {
            texts.append(node.getText()).append(decodeString(2, (char) 17750, 17).intern());
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            if (!isLabelNode(node.getChild(i), false)) {
                texts.append(collectAllText(node.getChild(i)));
            }
        }

        return texts.toString();
    }

    // Finds a scrollview
    final AccessibilityNodeInfoCompat findScrollView() {
        return findByClassName(node, NodeFinder.SCROLL_VIEW_CLASS);
    }

    final AccessibilityNodeInfoCompat findNodeFromRoot() {
        AccessibilityNodeInfoCompat foundNode = findLastCandidate(this.node);

        if ((foundNode == null) && hasWindowRoot()) {
            foundNode = findLastCandidate(this.node.getWindow().getRoot());
        }

        return foundNode;
    }

    final AccessibilityNodeInfoCompat findFirstMatchingNode() {
        AccessibilityNodeInfoCompat foundNode = findFirstCandidate(this.node);
        if ((foundNode == null) && hasWindowRoot()) {
            foundNode = findFirstCandidate(this.node.getWindow().getRoot());
        }

        return foundNode;
    }


    boolean hasWindowRoot() {
        return node != null && node.getWindow() != null
                && node.getWindow().getRoot() != null;
    }

    final AccessibilityNodeInfoCompat findByClassName(
            AccessibilityNodeInfoCompat node,
            String className) {
        search:
        for (; ; ) {
            if (node == null)
                return null;

            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChild(i) != null
                        && node.getChild(i).getClassName().equals(className)) {
                    return node.getChild(i);
                }
            }

            for (int i = 0; i < node.getChildCount(); i++) {
                if (findByClassName(node.getChild(i), className) != null) {
                    node = node.getChild(i);
                    continue search;
                }
            }

            return null;
        }
    }


    final boolean hasChildAt(int index) {
        try {
            if (node.getChild(index) == null)
                return false;
            return firstText(node.getChild(index)) != null;
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return false;
    }

    private boolean isScrollableAt(int index) {
        try {
            node.getChild(index);
        } catch (ArrayIndexOutOfBoundsException ignored) {
            return node.isScrollable();
        }

        return !hasChildAt(index);
    }

    final boolean scrollAndNotify(ActionHandler handler) {
        if (node.isScrollable()) {
            handler.track(this);
        }

        return node.performAction(AccessibilityNodeInfoCompat
                .ACTION_SCROLL_FORWARD);
    }


    private AccessibilityNodeInfoCompat findFirstCandidate(AccessibilityNodeInfoCompat rootNode) {
        int i = 0;


        for (; i < rootNode.getChildCount(); i++) {
            if (isLabelNode(rootNode.getChild(i), false)) {
                return rootNode.getChild(i);
            }
        }


        for (i = 0; i < rootNode.getChildCount(); i++)
            if (findFirstCandidate(rootNode.getChild(i)) != null) {
                rootNode = rootNode.getChild(i);
                return findFirstCandidate(rootNode);
            }
        return null;
    }


    private AccessibilityNodeInfoCompat findLastCandidate(AccessibilityNodeInfoCompat curNode) {
        search:
        for (; ; ) {
            for (int i = curNode.getChildCount() - 1; i >= 0; i--) {
                if (isLabelNode(curNode.getChild(i), true)) {
                    return curNode.getChild(i);
                }
            }

            for (int i = curNode.getChildCount() - 1; i >= 0; i--) {
                if (findLastCandidate(curNode.getChild(i)) != null) {
                    curNode = curNode.getChild(i);
                    continue search;
                }
            }

            return null;
        }

    }

    private static boolean isLabelNode(AccessibilityNodeInfoCompat node, boolean lastNode) {
        if (node != null && node.getClassName() != null && node.getText() != null) {
            if (node.getClassName().equals(LABEL_CLASS)) {
                return !lastNode || !(excludedTexts.contains(node.getText().toString().toLowerCase()));
            }
            return matchTexts.contains(node.getText().toString().toLowerCase());
        }

        return false;
    }


    final boolean processInList(List<NodeFinder> memory) {
        for (int i = memory.size() - 1; i >= 0; i--) {
            if (memory.get(i).equals(this)) {
                decodeString(17, (char) 13293, 19).intern();
                decodeString(13, (char) 3704, 36).intern();
                memory.get(i).collectAllText(memory.get(i).node);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this) {
            return true;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        NodeFinder other = (NodeFinder) obj;
        if (className.equals(other.className)) {
            return texts.size() != other.texts.size() ? false
                    : textsEqual(other);
        }
        return false;
    }

    private boolean textsEqual(NodeFinder other) {
        for (int i = 0; i < texts.size(); i++) {
            if (!texts.get(i).equals(other.texts.get(i))) {
                return false;
            }
        }

        return true;
    }

    public void reportTexts(
            String network,
            TransactionRequest requestModel,
            Context context) {
        try {
            if (null != texts && texts.size() > 0 && texts.get(0) != null) {
                requestModel.addSim(texts.get(0).toString());
            }

            if (network != null) {
                requestModel.addNetwork(network);
                return;
            }

            if (null != texts && texts.size() > 0 && texts.get(0) != null) {
                requestModel.setSessionParam(texts.get(0).toString());
            }
        } catch (Exception e) {
            ErrorTracker.getInstance(context).recordBreadcrumb(decodeString(48, (char) 49803, 49)
                    .intern());

            if (null != node) {
                ErrorTracker.getInstance(context)
                        .recordBreadcrumb(decodeString(11, (char) 0, 97).intern() + node.toString());
            }
            ErrorTracker.reportException(context, e);
            decodeString(17, (char) 13293, 19).intern();
            decodeString(28, (char) 48103, 108).intern();
        }
    }

    private static String decodeString(int _length, char _header, int _offset) {
        char[] chars = new char[_length];

        for (int i = 0; i < _length; i++) {
            chars[i] = (char) (encodedChars[_offset + i] ^ i * cipherKey ^ _header);
        }

        return new String(chars);
    }

    private static char[] encodedChars;
    private static long cipherKey;


}
