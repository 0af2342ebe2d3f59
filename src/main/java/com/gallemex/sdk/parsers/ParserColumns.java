/*
 * Projection that ParserQuery.loadWhere reads from each hsdk_parsers row.
 */
package com.gallemex.sdk.parsers;

public final class ParserColumns {
    public static final String[] columns = {"_id", "server_id", "message_type", "response_number",
            "regex", "status", "status_meaning", "status_description", "action_id"};
}
