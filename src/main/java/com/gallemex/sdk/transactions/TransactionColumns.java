/*
 * Fixed list of column names passed as the projection to both queries in TransactionDataSource, so
 * that fromCursor can look up each field by name.
 */
package com.gallemex.sdk.transactions;

public final class TransactionColumns {
    public static final String[] columns = {
            "_id",
            "uuid",
            "sim_hni",
            "action_id",
            "environment",
            "input_extras",
            "request_timestamp",
            "update_timestamp",
            "last_server_timestamp",
            "ussd_messages",
            "entered_values",
            "sms_hits",
            "parsed_variables",
            "sms_misses",
            "log_messages",
            "status",
            "category",
            "user_message",
            "matched_parsers"
    };
}
