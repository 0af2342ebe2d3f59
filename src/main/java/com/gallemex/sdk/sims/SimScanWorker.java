package com.gallemex.sdk.sims;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

/**
 * Scans the SIMs, stores them in hsdk_sims (a SIM no longer in a slot keeps its row, with slot -1)
 * and tells the SDK with the local broadcast ReflectionUtils.simActionName.
 */
public final class SimScanWorker extends Worker {

    public SimScanWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        List<SimInfo> present = ReflectionUtils.readSims(c);
        SimInfoDao dao = new SimInfoDao(c);
        for (SimInfo stored : dao.getAll()) {
            if (!present.contains(stored)) dao.clearSlot(stored);
        }
        for (SimInfo sim : present) dao.insert(sim);
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(ReflectionUtils.simActionName(c)));
        return Result.success();
    }
}
