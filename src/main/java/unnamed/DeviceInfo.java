package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    //Device request JSON key values
    static JSONObject buildDeviceInfo(Context ctx) {
        JSONObject deviceInfoJson = new JSONObject();
        try {
            deviceInfoJson.put("device_id", SdkUtils.getDeviceId(ctx));
            deviceInfoJson.put("family", Build.BRAND);
            deviceInfoJson.put("model", Build.PRODUCT);
            deviceInfoJson.put("model_id", Build.MODEL);
            deviceInfoJson.put("os_version", Build.VERSION.RELEASE);
            deviceInfoJson.put("os_build", Integer.toString(Build.VERSION.SDK_INT));
            deviceInfoJson.put("sdk_release", "1.6.5");
            deviceInfoJson.put("sim_info", buildSimInfo(ctx));

            PackageInfo pInfo = SdkUtils.getPackageInfo(ctx);
            if (pInfo != null) {
                deviceInfoJson.put("app_name", pInfo.packageName);
                deviceInfoJson.put("app_version_name", pInfo.versionName);
                deviceInfoJson.put("app_version_code", Integer.toString(pInfo.versionCode));
            }

            PermissionHelper permHelper = new PermissionHelper(ctx);
            int permFlags = !permHelper.hasPhonePerm() ? (1 << 0) : 0;
            if (permHelper.hasSmsPerm()) permFlags |= (1 << 1);
            if (permHelper.hasOverlayPerm()) permFlags |= (1 << 2);
            if (permHelper.hasAccessPerm()) permFlags |= (1 << 3);
            deviceInfoJson.put("permission_flags", permFlags);

            SharedPreferences sharedPrefs = SdkUtils.getPreferences(ctx);
            deviceInfoJson.put("log", sharedPrefs.getString("device_log", ""));

        } catch (NullPointerException | JSONException e) {
            ErrorTracker.reportException(ctx, e);
        }
        return deviceInfoJson;
    }

    //Append all SIMs info in a single string
    private static String buildSimInfo(Context c) {
        StringBuilder simInfos = new StringBuilder();
        for (SimInfo sim : SimInfo.loadAll(c)) {
            if (simInfos.length() != 0) simInfos.append(", ");
            simInfos.append(sim.getOSReportedHni());
        }
        return simInfos.toString();
    }
}
