package com.gallemex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.permissions.PermissionHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {

    private static final String UPDATE_TIME_KEY = "update_time";

    public static void saveString(String key, String value, Context c) {
        SharedPreferences.Editor prefs = getPreferences(c).edit();
        prefs.putString(key, value);
        prefs.commit();
    }

    public static void saveInt(String key, int value, Context c) {
        SharedPreferences.Editor prefs = getPreferences(c).edit();
        prefs.putInt(key, value);
        prefs.commit();
    }

    public static void saveUpdateTime(long timestamp, Context c) {
        SharedPreferences.Editor prefs = getPreferences(c).edit();
        prefs.putLong(UPDATE_TIME_KEY, timestamp);
        prefs.commit();
    }

    private static boolean isLetterBounded(String s) {
        return Character.isLetter(s.charAt(0)) && Character.isLetter(s.charAt(s.length() - 1));
    }

    public static String getDeviceId(Context c) {
        try {
            if (new PermissionHelper(c).hasPhonePerm()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        TelephonyManager telephonyManager = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
                        String telephonyId = telephonyManager.getDeviceId();
                        if (telephonyId != null) return telephonyId;
                    } catch (Exception e) {
                        // Fall back to the Android ID below
                    }
                }
                return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (SecurityException e) {
            ErrorTracker.reportException(c, e);
        }
        return c.getString(R.string.hsdk_unknown_device_id);
    }

    public static PackageInfo getPackageInfo(Context c) {
        PackageInfo packageInfo;
        try {
            packageInfo = c.getPackageManager().getPackageInfo(getPackageName(c), 0);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorTracker.reportException(c, e);
        }
        return null;
    }

    public static String getPackageName(Context c) {
        String packageName;
        try {
            packageName = c.getApplicationContext().getPackageName();
        } catch (NullPointerException e) {
            ErrorTracker.reportException(c, e);
            return "fail";
        }
        return packageName;
    }

    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timestamp));
    }

    public static long currentTimeMillis() {
        return new Date().getTime();
    }

    public static String formatSqlList(String[] array) {
        StringBuilder list = new StringBuilder();
        list.append("(");
        for (int i = 0; i < array.length; i++) {
            list.append("'").append(array[i]).append("'");
            if (i < array.length - 1) {
                list.append(",");
            }
        }
        list.append(")");

        return list.toString();
    }

    public static String formatIntArray(int[] array) {
        return Arrays.toString(array).replace("[", "(").replace("]", ")");
    }

    public static String[] jsonArrayToStrings(JSONArray json) {
        if (json == null) return null;

        String[] strings = new String[json.length()];
        for (int i = 0; i < json.length(); i++) {
            try {
                strings[i] = json.optString(i);
            } catch (NullPointerException e) {
                ErrorTracker.noop();
            }
        }
        return strings;
    }

    public static HashMap<String, String> jsonObjectToMap(JSONObject json) {
        if (json == null) return null;

        HashMap<String, String> map = new HashMap<>(json.length());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    public static JSONObject mergeJson(JSONObject initialJson, JSONObject mergingJson) {
        try {
            JSONObject result;

            if (initialJson == null) result = new JSONObject();
            else result = new JSONObject(initialJson.toString());

            if(mergingJson == null) return result;

            if (mergingJson.length() == 0 || mergingJson.names() == null)
                return result;

            for (int index = 0; index < (mergingJson.names().length()); index++) {
                result.put(mergingJson.names().opt(index).toString(), mergingJson.opt(mergingJson.names().optString(index)));
            }

            return result;
        } catch (JSONException | NullPointerException e) {
            ErrorTracker.noop();
            return new JSONObject();
        }
    }

    // Only the first two arrays are concatenated
    public static String concatJsonArrays(JSONArray... jsons) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < 2; i++) {
            JSONArray json = jsons[i];
            if(json == null) json = new JSONArray();
            for (int j = 0; j < json.length(); j++) {
                try {
                    result.put(json.get(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    public static String getAppName(Context c) {
        if (c == null) return "Hover";
        ApplicationInfo applicationInfo = c.getApplicationContext().getApplicationInfo();
        if (applicationInfo == null) return "Hover";
        return c.getApplicationContext().getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    public static boolean isValidVersion(String version) {
        char[] chars = version.toCharArray();
        int periods = 0;

        for (int i = 0; i < chars.length - 1; i++) {
            if (periods >= 2) return (isLetterBounded(version));

            if (String.valueOf(chars[i]).equals(".")) periods++;
        }

        if(periods < 2) return false;
        else return isLetterBounded(version);
    }

    public static boolean containsLiteral(String string, String substring) {
        return Pattern.compile(Pattern.quote(substring), Pattern.CASE_INSENSITIVE).matcher(string).find();
    }

    public static boolean isProBuild() {
        return "normal".equals("pro");
    }

    public static String getSdkName() { return "Hover";}

    /* Preferences file named after the app's package plus an encoded suffix */
    public static SharedPreferences getPreferences(Context c) { return c.getSharedPreferences(getPackageName(c)+xorDecode(0, 9, '\u0000').intern(), Context.MODE_PRIVATE); }

    // These values are for obfuscation, not for real security.
    private static char[] encodedChars = {'_', '\u9e8d', '\u3da5', '\udcd9', '\u7bf1', '\u1a0b', '\ub92d', '\u5827', '\uf743'};
    private static long xorKey = -7569137374048575771L;

    private static String xorDecode(int start, int length, char initialKey) {
        char[] chars = new char[length];
        long key = xorKey;
        for (int i = 0; i < length ; i++)
            chars[i] = (char)((long)(int)encodedChars[start + i] ^ (i * key) ^ initialKey);
        return new String(chars);
    }
}
