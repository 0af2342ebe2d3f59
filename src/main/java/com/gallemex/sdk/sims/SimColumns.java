package com.gallemex.sdk.sims;

/** The hsdk_sims columns that SimInfoDao reads. */
final class SimColumns {
    static final String[] COLUMNS = {"_id", "slot_idx", "sub_id", "imei", "state", "imsi", "mcc", "mnc", "iccid",
            "operator", "operator_name", "country_iso", "is_roaming", "network_code", "network_name",
            "network_country", "network_type"};
}
