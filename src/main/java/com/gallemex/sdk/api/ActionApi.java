/*
 * Gives the lists of actions usable on this device: actions are loaded, either by HNI list or all
 * of them, and then kept only if a present SIM matches their HNIs. Both loaders return null, not
 * an empty list, unless isReady passes. isReady needs the phone permission and at least one
 * downloaded action, and it logs whichever one is missing.
 */
package com.gallemex.sdk.api;

import android.content.Context;
import android.util.Log;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

public final class ActionApi {
	static List<HoverAction> loadActions(String[] hniList, Context context) {
		return isReady(context) ? filterBySims(isReady(context) ? HoverAction.load(hniList, context) : null, context) : null;
	}

	private static List<HoverAction> filterBySims(List<HoverAction> actions, Context context) {
		List<HoverAction> simActions = new ArrayList<>();
		if (isReady(context))
			for (HoverAction a : actions) {
				// An action is kept when any present SIM matches any of its HNIs. An action that
				// matches no SIM is dropped.
				if (SimInfo.loadPresentByHni(a.hnis, context).size() > 0) {
					simActions.add(a);
				}
			}

		return simActions;
	}

	static List<HoverAction> loadAvailableActions(Context context) {
		return isReady(context) ? filterBySims(HoverAction.loadAll(context), context) : null;
	}

	static boolean isReady(Context context) {
		// Short-circuits, so the download check and its log line run only once the permission is
		// granted.
		return hasPhonePermission(context) && hasDownloadedActions(context);
	}

	private static boolean hasPhonePermission(Context context) {
		if (new PermissionHelper(context).hasPhonePerm()) {
			return true;
		} else {
			Log.e("ActionApi", context.getString(R.string.hsdk_return_missing_perms_err, context.getString(R.string.hsdk_perm_name_phone)));
			return false;
		}
	}

	private static boolean hasDownloadedActions(Context context) {
		if (HoverAction.loadAll(context).size() != 0) {
			return true;
		} else {
			Log.e("ActionApi", context.getString(R.string.hsdk_return_actions_download_err, SdkUtils.getSdkName()));
			return false;
		}
	}
}
