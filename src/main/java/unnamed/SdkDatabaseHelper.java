package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SdkDatabaseHelper extends SQLiteOpenHelper {

    private static SdkDatabaseHelper INSTANCE = null;

    public static synchronized SdkDatabaseHelper getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new SdkDatabaseHelper(context.getApplicationContext());
        return INSTANCE;
    }

    private SdkDatabaseHelper(Context context) {
        super(context, decodeString("").intern(), null, 37);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table hsdk_actions(_id integer primary key autoincrement, server_id text not null, hni_list text not null, network_name text not null, name text not null, country_alpha2 text, transport_type text default 'ussd', root_code text, custom_steps text, responses_are_sms int, created_timestamp long default current_timestamp, updated_timestamp long default current_timestamp, UNIQUE (server_id) ON CONFLICT REPLACE)");
        db.execSQL("create table hsdk_parsers(_id integer primary key autoincrement, server_id integer not null, message_type text not null, response_number text not null, regex text not null, status text not null, status_meaning text, status_description text, action_id text not null, UNIQUE (server_id) ON CONFLICT REPLACE)");
        db.execSQL("create table transactions(_id integer primary key autoincrement, uuid text not null, sim_hni text not null, action_id text not null, environment integer default 0, input_extras text, request_timestamp long default current_timestamp, update_timestamp long, last_server_timestamp long, ussd_messages text, entered_values text, sms_hits text, sms_misses text, log_messages text, status text default 'pending', category text, user_message text, matched_parsers text, parsed_variables text )");
        db.execSQL("create table hsdk_sims(_id integer primary key autoincrement, slot_idx integer not null, sub_id integer not null, imei text, state integer default -1, imsi text not null, mcc text not null, mnc text, iccid text not null, operator text, operator_name text, country_iso text, is_roaming integer default 0 not null, network_code text, network_name text, network_country text, network_type integer, UNIQUE (iccid) ON CONFLICT REPLACE)");
        db.execSQL("create table hsdk_sms_log(_id integer primary key autoincrement, msg text not null, sender text not null, uuid text not null, received_at long default current_timestamp, uploaded integer default 0, matched integer default 0 )");
    }

    static void recreateActionTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS hsdk_actions");
        db.execSQL("DROP TABLE IF EXISTS hsdk_parsers");
        db.execSQL("create table hsdk_actions(_id integer primary key autoincrement, server_id text not null, hni_list text not null, network_name text not null, name text not null, country_alpha2 text, transport_type text default 'ussd', root_code text, custom_steps text, responses_are_sms int, created_timestamp long default current_timestamp, updated_timestamp long default current_timestamp, UNIQUE (server_id) ON CONFLICT REPLACE)");
        db.execSQL("create table hsdk_parsers(_id integer primary key autoincrement, server_id integer not null, message_type text not null, response_number text not null, regex text not null, status text not null, status_meaning text, status_description text, action_id text not null, UNIQUE (server_id) ON CONFLICT REPLACE)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS transactions");
        db.execSQL("DROP TABLE IF EXISTS operator_services");
        db.execSQL("DROP TABLE IF EXISTS hsdk_actions");
        db.execSQL("DROP TABLE IF EXISTS hsdk_parsers");
        db.execSQL("DROP TABLE IF EXISTS hsdk_sims");
        db.execSQL("DROP TABLE IF EXISTS hsdk_sms_log");
        onCreate(db);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    private static char cipherKeyA;
    private static char cipherKeyB;
    private static char cipherKeyC;
    private static char cipherKeyD;

    static {
        initCipherKeys();
    }

    // Decodes an obfuscated string two chars at a time; the first decoded char holds the length
    private static String decodeString(String input) {
        char[] inputChars = (input != null) ? input.toCharArray() : null;
        char[] outputBuffer = new char[inputChars.length];
        char[] blockBuffer = new char[2];

        for (int offset = 0; offset < inputChars.length; offset += 2) {
            blockBuffer[0] = inputChars[offset];
            blockBuffer[1] = inputChars[offset + 1];

            CipherRounds.decipher(blockBuffer, cipherKeyC, cipherKeyA, cipherKeyD, cipherKeyB);

            outputBuffer[offset] = blockBuffer[0];
            outputBuffer[offset + 1] = blockBuffer[1];
        }

        int strLen = outputBuffer[0];
        return new String(outputBuffer, 1, strLen);
    }

    static void initCipherKeys() {
        cipherKeyD = 0xF5B5;
        cipherKeyA = 0x7D68;
        cipherKeyB = 0xEF27;
        cipherKeyC = 0x8A53;
    }
}
