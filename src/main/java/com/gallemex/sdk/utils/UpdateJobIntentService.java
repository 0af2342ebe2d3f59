package com.gallemex.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.WorkManager;

import com.gallemex.sdk.actions.ActionsUpdateWorker;
import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.sims.ReflectionUtils;
import com.gallemex.sdk.sms.MessageLogUploadWorker;
import com.gallemex.sdk.transactions.TransactionUploadWorker;

import unnamed.KeyCheckerWorker;

public final class UpdateJobIntentService extends JobIntentService {

    /**
     * Any action not matched in onHandleWork falls through to the default scheduling branch.
     */
    public static void enqueueAction(String className, Context c) {
        Intent workIntent = new Intent(className);
        enqueueIntent(workIntent, c);
    }

    public static void enqueueIntent(Intent workIntent, Context c) {
        // Every enqueue uses the same job ID, which JobIntentService requires to stay constant for
        // this service class.
        enqueueWork(c, UpdateJobIntentService.class, 40739, workIntent);
    }

    public static void enqueueKeyActionUpdate(String countryAlpha2, String[] hniList, Context c) {
        Intent mWorkIntent = new Intent("KeyActionUpdate");
        mWorkIntent.putExtra("alpha2", countryAlpha2);
        mWorkIntent.putExtra("hni_list", hniList);
        enqueueIntent(mWorkIntent, c);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        if(intent == null) {
            Log.println(Log.ERROR, "UpdateHelper", "no intent");
        } else if(intent.getAction() == null) {
            Log.println(Log.ERROR, "UpdateHelper", "no action");
        } else {
            String uniqueName;
            Data.Builder inputData;
            Data data;
            Intent i;
            switch(intent.getAction()) {
                case "KeyActionUpdate":
                    inputData = new Data.Builder();
                    // Extras are copied only when present, so a missing one leaves its key absent
                    // from the worker's input.
                    if(intent.getStringExtra("alpha2") != null) {
                        inputData.putString(ActionsUpdateWorker.COUNTRY_KEY, intent.getStringExtra("alpha2"));
                    }

                    if(intent.getStringArrayExtra("hni_list") != null) {
                        inputData.putStringArray(ActionsUpdateWorker.HNI_LIST_KEY, intent.getStringArrayExtra("hni_list"));
                    }

                    data = inputData.build();
                    uniqueName = "KeyActionUpdate";
                    // REPLACE cancels any pending run of this chain. The actions update starts
                    // only after the key check succeeds, and fails with it.
                    WorkManager.getInstance(this).beginUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, KeyCheckerWorker.createOneTimeRequest()).then(ActionsUpdateWorker.createOneTimeRequest(data)).enqueue();
                    break;
                case "TransactionUpdate":
                    uniqueName = "TransactionUpdate";
                    WorkManager.getInstance(this).beginUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, MessageLogUploadWorker.createRequest()).then(TransactionUploadWorker.createRequest()).enqueue();
                    break;
                case "PENDING_TRANSACTION_CREATED":
                    i = new Intent(SdkUtils.getPackageName(this) + ".PENDING_TRANSACTION_CREATED");
                    // All extras from the incoming intent are forwarded unchanged.
                    i.putExtras(intent);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    break;
                default:
                    WorkManager wm = WorkManager.getInstance(this);
                    // Not unique work, so each unmatched action enqueues another upload chain.
                    // Message logs upload before transactions.
                    wm.beginWith(MessageLogUploadWorker.createRequest()).then(TransactionUploadWorker.createRequest()).enqueue();
                    // Periodic multi-SIM work is scheduled only once phone permission is held. A
                    // later call can add it after permission is granted.
                    if(new PermissionHelper(this).hasPhonePerm()) {
                        wm.enqueueUniquePeriodicWork("MultiSimTeleMgr", ExistingPeriodicWorkPolicy.KEEP, ReflectionUtils.createPeriodicRequest());
                    }

                    // KEEP leaves an existing periodic schedule in place, so repeated calls don't
                    // restart its period.
                    wm.enqueueUniquePeriodicWork("KeyCheckerWorker", ExistingPeriodicWorkPolicy.KEEP, KeyCheckerWorker.createPeriodicRequest());
                    wm.enqueueUniquePeriodicWork("ActionsUpdateWorker", ExistingPeriodicWorkPolicy.KEEP, ActionsUpdateWorker.createPeriodicRequest());
            }
        }
    }

    public static Constraints buildNetworkConstraints() {
        return (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
