/*
 * Looks up a stored SMS log by its uuid, returning null when no row matches.
 */
package com.gallemex.sdk.sms;

import android.content.Context;

import androidx.annotation.NonNull;

public final class MessageLogLookup {

    public static MessageLog findByUuid(@NonNull String uuid, @NonNull Context context) {
        MessageLogDao dao = new MessageLogDao(context);
        return dao.getLogByUuid(uuid);
    }
}
