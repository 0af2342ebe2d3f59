/*
 * Describes a SIM built from an action instead of the device: it is marked present and takes the
 * action's first HNI and network name. The other fields get fixed values.
 */
package com.gallemex.sdk.mocks;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.sims.SimInfo;

import org.json.JSONException;

public final class MockSimInfo extends SimInfo {

	public MockSimInfo(HoverAction a) {
		this.subscriptionId = -99;
		this.slotIdx = -2;

		try {
			this.hni = a.hnis.getString(0);
			this.networkHni = a.hnis.getString(0);
		} catch (JSONException | NullPointerException e) {
			this.hni = "12345";
			this.networkHni = "12345";
		}

		this.imsi = "0000";
		this.networkName = a.networkName;
		this.countryIso = "n/a";
		this.present = true;
	}
}
