package com.gallemex.sdk.sims;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the SIMs of a single- or multi-SIM phone. The per-subscription telephony calls differ
 * between Android releases and makers, so they are looked up by reflection and a missing one
 * gives null. The scan itself runs in SimScanWorker.
 */
public final class ReflectionUtils {

    public static OneTimeWorkRequest createSimUpdateRequest() {
        return new OneTimeWorkRequest.Builder(SimScanWorker.class).build();
    }

    public static PeriodicWorkRequest createPeriodicRequest() {
        return new PeriodicWorkRequest.Builder(SimScanWorker.class, 24, TimeUnit.HOURS).build();
    }

    /** The local broadcast sent when a scan has stored the SIMs. */
    public static String simActionName(Context c) {
        return c.getApplicationContext().getPackageName() + ".NEW_SIM_INFO_ACTION";
    }

    static List<SimInfo> readSims(Context c) {
        List<SimInfo> sims = new ArrayList<>();
        SubscriptionManager subscriptions = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelephonyManager telephony = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        @SuppressWarnings("unchecked")
        List<SubscriptionInfo> infos = (List<SubscriptionInfo>) call(subscriptions, "getActiveSubscriptionInfoList");
        if (infos == null) return sims;
        for (SubscriptionInfo info : infos) {
            Object perSim = call(telephony, "createForSubscriptionId", info.getSubscriptionId());
            TelephonyManager tm = perSim instanceof TelephonyManager ? (TelephonyManager) perSim : telephony;
            SimInfo sim = new SimInfo();
            sim.slotIdx = info.getSimSlotIndex();
            sim.subscriptionId = info.getSubscriptionId();
            sim.iccid = info.getIccId();
            sim.operatorName = String.valueOf(info.getCarrierName());
            sim.countryIso = info.getCountryIso();
            sim.mcc = String.format("%03d", info.getMcc());
            sim.mnc = String.format("%02d", info.getMnc());
            sim.operator = tm.getSimOperator();
            sim.state = tm.getSimState();
            sim.networkCode = tm.getNetworkOperator();
            sim.networkName = tm.getNetworkOperatorName();
            sim.networkCountry = tm.getNetworkCountryIso();
            sim.isRoaming = tm.isNetworkRoaming();
            Object networkType = call(tm, "getNetworkType");
            sim.networkType = networkType instanceof Integer ? (Integer) networkType : 0;
            Object imsi = call(tm, "getSubscriberId");
            sim.imsi = imsi != null ? (String) imsi : sim.mcc + sim.mnc;
            Object imei = call(tm, "getDeviceId", sim.slotIdx);
            sim.imei = imei != null ? (String) imei : null;
            sims.add(sim);
        }
        return sims;
    }

    /** Calls the named public method with int arguments; null when it is missing or refused. */
    private static Object call(Object target, String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, values);
        } catch (Exception e) {
            return null;
        }
    }
}
