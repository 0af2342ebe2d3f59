/*
 * Holds the column list for the hsdk_actions table, which ActionStore uses as the projection for
 * every query it runs.
 */
package com.gallemex.sdk.actions;

public final class ActionColumns {
	public static final String[] COLUMNS = new String[] { "_id", "server_id", "name", "hni_list", "network_name",
			"transport_type", "root_code", "custom_steps", "responses_are_sms", "country_alpha2", "created_timestamp", "updated_timestamp" };
}
