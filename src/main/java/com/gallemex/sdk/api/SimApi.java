/*
 * SIM helpers: listing SIMs by slot, letting the user pick one, and pairing SIMs with actions
 * whose HNIs they match. Without the phone permission, loadSims returns an empty list and
 * chooseSim calls neither listener method; each case logs the missing permission.
 */
package com.gallemex.sdk.api;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.sims.SimInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SimApi {

	static boolean hasPresentSimForAction(String actionId, Context context) {
		HoverAction action = ActionApi.isReady(context) ? HoverAction.load(actionId, context) : null;
		// False when the SDK is not ready, the action id is unknown, or no present SIM matches the
		// action's HNIs.
		return action != null && SimInfo.loadPresentByHni(action.hnis, context).size() > 0;
	}

	static List<SimInfo> loadSims(Context context) {
		List<SimInfo> sims = new ArrayList<>();
		if (hasPhonePermission(context)) {
			// Probes slots 0 to 3 and keeps the ones that yield a SIM, so the list follows slot
			// order.
			for (int i = 0; i < 4; i++) {
				SimInfo s = SimInfo.loadBySlot(i, context);
				if (s != null) sims.add(s);
			}
		}
		return sims;
	}

	static void chooseSim(final List<SimInfo> sims, final Hover.SimChoiceListener listener, final Context context) {
		if (hasPhonePermission(context)) {
			// No SIMs reports a cancel, and a single SIM is chosen without showing the dialog.
			if (sims == null || sims.size() == 0) listener.onCanceled();
			else if (sims.size() == 1) listener.onSimChosen(sims.get(0));
			else {
				AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.HoverSystemMatchDialogTheme).setTitle(R.string.hsdk_choose_sim).setItems(simNames(sims), (dialog, which) -> {
					// which indexes the labels from simNames, built in the same order as sims, so
					// it selects the matching SIM.
					if (listener != null) listener.onSimChosen(sims.get(which));
				}).setOnCancelListener(dialog -> {
					if (listener != null) listener.onCanceled();
				}).setCancelable(true);
				b.create().show();
			}
		}
	}

	private static CharSequence[] simNames(List<SimInfo> sims) {
		CharSequence[] simNames = new CharSequence[sims.size()];
		int i = 0;
		for (SimInfo s : sims) {
			simNames[i] = s.toString();
			i++;
		}
		return simNames;
	}

	static HashMap<SimInfo, HoverAction> mapSimsToActions(List<HoverAction> actions, Context context) {
		HashMap<SimInfo, HoverAction> out = new HashMap<>();
		for (HoverAction a : actions) {
			for (SimInfo s : SimInfo.loadPresentByHni(a.hnis, context)) {
				// A SIM matched by several actions keeps the last one in list order, because later
				// puts overwrite.
				out.put(s, a);
			}
		}
		return out;
	}

	private static boolean hasPhonePermission(Context context) {
		if (new PermissionHelper(context).hasPhonePerm()) {
			return true;
		} else {
			Log.e("SimApi", context.getString(R.string.hsdk_return_missing_perms_err, context.getString(R.string.hsdk_perm_name_phone)));
			return false;
		}
	}
}
