/*
 * Lists the hsdk_sms_log columns that MessageLogDao selects in every query.
 */
package com.gallemex.sdk.sms;

public final class MessageLogColumns {

    public static final String[] COLUMNS = new String[]{
            "_id",
            "msg",
            "sender",
            "uuid",
            "received_at",
            "uploaded",
            "matched"
    };
}
