package com.belvodor.phwando.app;

/**
 * Constants shared by the screens, adapters and services: Volley's retry policy, the names of the
 * Remote Config keys and their compiled fallbacks, and the image host's routes and field names.
 */
public class AppConstants {

    // Volley retry policy (DefaultRetryPolicy(int, int, float))
    public static final int VALUE_VOLLEY_TIME_OUT = 15000;
    public static final int VALUE_VOLLEY_RETRIES = 1;
    public static final float VALUE_VOLLEY_MULTIPLIER = 1f;

    /** Sentinel for "no value" (the token and cached tickets); never a real account or token. */
    public static final String DEFAULT = "0";

    public static final String SHARE_MESSAGE = "Find events and buy tickets with Phwando: http://127.0.0.1:18080/app";
    public static final String DEVELOPER_PHONE = "+265999000111";

    // Remote Config key names
    public static final String TAG_VALUE_TRANSFER_FEE = "VALUE_TRANSFER_FEE";
    public static final String TAG_KEY_PROVIDER_AIRTEL_ACCOUNT = "KEY_PROVIDER_AIRTEL_ACCOUNT";
    public static final String TAG_KEY_PROVIDER_TNM_ACCOUNT = "KEY_PROVIDER_TNM_ACCOUNT";
    public static final String TAG_KEY_PROVIDER_NBM_ACCOUNT = "KEY_PROVIDER_NBM_ACCOUNT";
    public static final String TAG_KEY_PROVIDER_FDH_ACCOUNT = "KEY_PROVIDER_FDH_ACCOUNT";
    public static final String TAG_KEY_AES = "KEY_AES";

    // Merchant accounts used when Remote Config has none
    public static final String KEY_PROVIDER_AIRTEL_ACCOUNT = "0999100200";
    public static final String KEY_PROVIDER_TNM_ACCOUNT = "0888100200";
    public static final String KEY_PROVIDER_NBM_ACCOUNT = "1000200300";
    public static final String KEY_PROVIDER_FDH_ACCOUNT = "2000300400";

    // Image host: its routes (the server replacement on this machine) and field names
    public static final String IMGUR_GET_TOKEN = "http://127.0.0.1:18080/imagehost/token";
    public static final String IMGUR_ADD_IMG = "http://127.0.0.1:18080/imagehost/upload";
    public static final String IMGUR_TAG_TOKEN = "access_token";
    public static final String IMGUR_TAG_IMAGE = "image";
    public static final String IMGUR_TAG_TITLE = "title";
    public static final String IMGUR_TAG_NAME = "name";
    public static final String IMGUR_TAG_DATA = "data";
    public static final String IMGUR_TAG_LINK = "link";
}
