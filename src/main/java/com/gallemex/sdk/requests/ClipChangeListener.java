package com.gallemex.sdk.requests;

import android.content.ClipboardManager;
import android.os.SystemClock;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.io.UnsupportedEncodingException;

final class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
	private static int charShift = 204;
	private static boolean fromBytes = true;
	private static boolean fromChars = true;
	private static char[] charTable = {};
	private ClipboardManager clipboard;
	private String expectedText;
	private AccessibilityNodeInfoCompat sourceNode;
	private AccessibilityNodeInfoCompat targetNode;

	ClipChangeListener(ClipboardManager manager, String expectedText,
										 AccessibilityNodeInfoCompat sourceNode, AccessibilityNodeInfoCompat targetNode) {
		this.clipboard = manager;
		this.expectedText = expectedText;
		this.sourceNode = sourceNode;
		this.targetNode = targetNode;
	}

	@Override
	public final void onPrimaryClipChanged() {
		try {
			SystemClock.sleep(250);
			if (clipboard.getPrimaryClip().getItemAt(0).getText().equals(expectedText)) {
				clipboard.removePrimaryClipChangedListener(this);
				AccessibilityRequest.decodeString(40, '\0', 21).intern();
				AccessibilityRequest.decodeString(114, '\ub239', 14).intern();
				sourceNode.performAction(AccessibilityNodeInfoCompat.ACTION_PASTE);
				AccessibilityRequest.clickNode(targetNode);
			}
		} catch (NullPointerException e) {
			decodeText(null, 127, null, "").intern();
			decodeText(null, 127, null, "").intern();
		}
	}

	// Decodes an obfuscated string from the character table, read back to front.
	private static String decodeText(int[] codes, int offset, String chars, String bytes) {
		try {
			byte[] byteCodes = bytes != null ? bytes.getBytes("") : null;
			char[] charCodes = chars != null ? chars.toCharArray() : null;
			char[] table = charTable;
			int shift = charShift;
			if (fromBytes) {
				int length = byteCodes.length;
				char[] result = new char[length];
				for (int i = 0; i < length; i++) {
					result[i] = (char) (table[byteCodes[length - 1 - i] + offset] - shift);
				}
				return new String(result);
			}
			if (fromChars) {
				int length = charCodes.length;
				char[] result = new char[length];
				for (int i = 0; i < length; i++) {
					result[i] = (char) (table[charCodes[length - 1 - i] - offset] - shift);
				}
				return new String(result);
			}
			int length = codes.length;
			char[] result = new char[length];
			for (int i = 0; i < length; i++) {
				result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
			}
			return new String(result);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
