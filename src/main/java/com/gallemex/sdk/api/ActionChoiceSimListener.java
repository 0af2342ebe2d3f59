/*
 * Adapts an action-choice listener to a SIM-choice prompt: the chosen SIM is looked up in a
 * SIM-to-action map and that action's id is reported. A cancel passes straight through.
 */
package com.gallemex.sdk.api;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.sims.SimInfo;

import java.util.HashMap;

final class ActionChoiceSimListener implements Hover.SimChoiceListener {
	private HashMap simActionMap;
	private Hover.ActionChoiceListener listener;

	ActionChoiceSimListener(Hover.ActionChoiceListener ac, HashMap map) {
		listener = ac;
		simActionMap = map;
	}

	@Override
	public final void onSimChosen(SimInfo s) {
		// Precondition: the chosen SIM must be a key of the map, or get returns null and reading
		// id throws.
		listener.onActionChosen(((HoverAction) simActionMap.get(s)).id);
	}

	@Override
	public final void onCanceled() {
		listener.onCanceled();
	}
}
