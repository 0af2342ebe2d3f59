/*
 * On any broadcast, builds HNI prefixes from the IMSIs of the SIMs found in slots and queues an
 * action update for them. Any failure is only logged.
 */
package com.gallemex.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallemex.sdk.R;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.List;

final class ImsiUpdateReceiver extends BroadcastReceiver {
	private Context context;

	ImsiUpdateReceiver(Context c) {
		context = c;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			List<SimInfo> sims = SimApi.loadSims(this.context);
			// Two slots per SIM: the first half holds 5-character prefixes and the second half
			// 6-character ones, so two SIMs give length 4. An IMSI of six characters or fewer goes
			// whole into the first half and leaves its second-half slot null.
			String[] hniList = new String[(sims.size() * 2)];
			for (int sx = 0; sx < sims.size(); sx++) {
				if (sims.get(sx).getImsi().length() > 6) {
					hniList[sx] = sims.get(sx).getImsi().substring(0, 5);
					hniList[sims.size() + sx] = sims.get(sx).getImsi().substring(0, 6);
				} else
					hniList[sx] = sims.get(sx).getImsi();
			}
			UpdateJobIntentService.enqueueKeyActionUpdate(null, hniList, this.context);
		} catch (Exception e) {
			Log.e("ActionApi", this.context.getString(R.string.hsdk_return_no_read_phone_state_permission_err), e);
		}
	}
}
