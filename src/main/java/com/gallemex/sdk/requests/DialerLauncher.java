package com.gallemex.sdk.requests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.parsers.RegexUtils;
import com.gallemex.sdk.sims.SimInfo;

/**
 * Dials an action's USSD root code on the SIM with the given ICCID. For variable_longstring
 * actions each word of the root code is first replaced by the request's value of that name.
 */
final class DialerLauncher {

    private final Context context;

    DialerLauncher(Context c) {
        context = c;
    }

    @SuppressLint("MissingPermission")
    void dial(HoverAction action, String iccid, TransactionRequest session) {
        String code = action.rootCode;
        if (HoverAction.VARIABLE_LONGSTRING.equals(action.transportType)) {
            for (String word : RegexUtils.wordsIn(action.rootCode)) code = code.replace(word, session.getParam(word));
        }
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(code)));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // A SIM's phone account is named by its ICCID on most phones.
        for (PhoneAccountHandle handle : telecom.getCallCapablePhoneAccounts()) {
            if (SimInfo.normalizeIccid(iccid) != null && SimInfo.normalizeIccid(iccid).equals(SimInfo.normalizeIccid(handle.getId())))
                call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        }
        context.startActivity(call);
    }
}
