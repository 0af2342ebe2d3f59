package com.gallemex.sdk.sims;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One SIM as the last scan stored it (hsdk_sims). Its HNI is its MCC and MNC; a SIM that left its
 * slot keeps its row with slot -1 and is no longer present.
 */
public class SimInfo {

    public int subscriptionId, slotIdx = -1, state = -1, networkType;
    public boolean present, isRoaming;
    public String hni, networkHni, imsi, imei, mcc, mnc, iccid, operator, operatorName, countryIso,
            networkCode, networkName, networkCountry;

    public static List<SimInfo> loadAll(Context c) {
        List<SimInfo> sims = new SimInfoDao(c).getAll();
        for (SimInfo sim : sims) sim.derive();
        return sims;
    }

    public static SimInfo loadBySlot(int slotIdx, Context c) {
        SimInfo sim = new SimInfoDao(c).getBySlot(slotIdx);
        return sim == null ? null : sim.derive();
    }

    /** The SIMs in a slot whose operator is one of the HNIs (MCC+MNC, or an IMSI prefix). */
    public static List<SimInfo> loadPresentByHni(JSONArray hnis, Context c) {
        Set<SimInfo> found = new LinkedHashSet<>();
        SimInfoDao dao = new SimInfoDao(c);
        for (int i = 0; hnis != null && i < hnis.length(); i++) {
            String hni = hnis.optString(i);
            if (hni.length() < 3) continue;
            for (SimInfo sim : dao.findByMcc(hni.substring(0, 3), hni)) found.add(sim.derive());
        }
        return new ArrayList<>(found);
    }

    /** ICCIDs are compared without spaces or dashes and in upper case. */
    public static String normalizeIccid(String iccid) {
        return iccid == null ? null : iccid.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
    }

    private String mccMnc() {
        return (mcc == null ? "" : mcc) + (mnc == null ? "" : mnc);
    }

    private SimInfo derive() {
        hni = mccMnc();
        networkHni = networkCode;
        present = slotIdx != -1;
        return this;
    }

    /** True when the hint is empty, is the SIM's HNI, or starts its IMSI. */
    public boolean matchesOperator(String hint) {
        if (hint == null || hint.isEmpty()) return true;
        return hint.equals(mccMnc()) || imsi != null && imsi.startsWith(hint);
    }

    /** The action's HNI that this SIM answers to, else the one the system reports. */
    public String getInterpretedHni(JSONArray actionHnis) {
        for (int i = 0; actionHnis != null && i < actionHnis.length(); i++) {
            if (matchesOperator(actionHnis.optString(i))) return actionHnis.optString(i);
        }
        return getOSReportedHni();
    }

    public String getOSReportedHni() {
        return operator != null && !operator.isEmpty() ? operator : mccMnc();
    }

    public String getImsi() {
        return imsi;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getIccId() {
        return iccid;
    }

    @Override
    public String toString() {
        return operatorName + " (SIM " + (slotIdx + 1) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimInfo)) return false;
        SimInfo other = (SimInfo) o;
        return Objects.equals(normalizeIccid(iccid), normalizeIccid(other.iccid)) && subscriptionId == other.subscriptionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(normalizeIccid(iccid), subscriptionId);
    }
}
