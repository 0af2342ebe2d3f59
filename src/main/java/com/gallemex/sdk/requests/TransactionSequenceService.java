package com.gallemex.sdk.requests;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.api.SessionActivity;
import com.gallemex.sdk.mocks.MockRequestService;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.transactions.TransactionDataSource;
import com.gallemex.sdk.ui.ScreenBlockerService;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.TimeoutTimer;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import android.util.Log;

import unnamed.CipherRounds;
import unnamed.PromptState;

public final class TransactionSequenceService extends Service {

    private static char[] cipherKey = {};
    private static long cipherSeed = 6083435387886948390L;

    private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) { startRequest(); }
    };

    private final BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        private static final char KEY_A = '\u2bac';
        private static final char SEED = '\ub5bb';
        private static final char KEY_C = '\uc1a4';
        private static final char KEY_B = '\u2aac';

        @Override
        public final void onReceive(Context context, Intent intent) {
            decode("").intern();
            decode("").intern();
            TransactionSequenceService.this.session.setError(TransactionSequenceService.this.getString(R.string.hsdk_log_timeout_err));
            TransactionSequenceService.this.finishRequest();
        }

        // Deciphers the string two chars at a time; the first decoded char holds the length.
        private String decode(String s) {
            char[] input = s != null ? s.toCharArray() : null;
            char[] output = new char[input.length];
            char[] pair = new char[2];
            for (int i = 0; i < input.length; i += 2) {
                pair[0] = input[i];
                pair[1] = input[i + 1];
                CipherRounds.decipher(pair, SEED, KEY_A, KEY_B, KEY_C);
                output[i] = pair[0];
                output[i + 1] = pair[1];
            }
            return new String(output, 1, output[0]);
        }
    };

    private Transaction transaction;
    private SimInfo simInfo;
    TransactionRequest session;
    private HoverAction action;
    private AbstractCountdown hoverState = null;
    private CountDownTimer timeoutTimer;
    private boolean started = false;
    private boolean finishing = false;
    private IBinder binder;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        binder = new ServiceBinder();
        if (intent == null) return START_STICKY;
        try {
            if (intent.getAction() == null) return START_STICKY;
            String intentAction = intent.getAction();
            if (intentAction.equals(decrypt(0, 5, '\u63d9').intern())) {
                session = TransactionRequest.fromIntent(intent, this);
                if (!PromptState.shouldPrompt(this)) {
                    abortRequest(getString(R.string.hsdk_log_invalid_intent_err));
                    return START_STICKY;
                }
                SimInfo sim = session.getSimSlot() != -1 ? session.loadSim(this) : null;
                if (sim == null && !session.isTestEnv()) {
                    abortRequest(getString(R.string.hsdk_return_sim_not_present_err));
                    return START_STICKY;
                }
                if (session.getStage() == TransactionRequest.ENV_UNSET) {
                    abortRequest(getString(R.string.hsdk_log_invalid_intent_err));
                    return START_STICKY;
                }
                action = session.getAction(this);
                transaction = session.startTransaction(action, simInfo = session.loadSim(this), this);
                if (session.isDebugEnv()) {
                    startRequest();
                } else {
                    getApplicationContext().registerReceiver(startReceiver, new IntentFilter(decrypt(45, 29, '\0').intern()));
                }
                ScreenBlockerService.showProgress(action.steps.length(),
                        session.getEnv(), session.getThemeRes(),
                        session.getCheckpoint(), session.getPhoneNumber(), getApplicationContext());
                TimeoutTimer.getInstance().startTimer(session.getTimeout(), null, this);
                LocalBroadcastManager.getInstance(this).registerReceiver(timeoutReceiver, new IntentFilter(""));
                ScreenBlockerService.showError(session, session.getPhoneNumber(), getApplicationContext());

                if (timeoutTimer != null) timeoutTimer.cancel();
                timeoutTimer = new CountDownTimer(3000, 3000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        if (!TransactionSequenceService.this.session.isFinished())
                            TransactionSequenceService.this.startRequest();
                    }
                }.start();
                ErrorTracker.getInstance(this).sendEvent(getString(R.string.hsdk_analytics_session), getString(R.string.hsdk_analytics_initializing), decrypt(35, 10, '\u2220').intern() + session.getActionId(), 0, true);
            } else if (intentAction.equals(decrypt(5, 11, '\0').intern())) {
                finishRequest();
            } else {
                throw new HoverConfigException(getString(R.string.hsdk_log_invalid_intent_err));
            }
        } catch (Exception e) {
            ErrorTracker.reportException(this, e);
            decrypt(16, 19, '\0').intern();
            e.getMessage();
            try {
                unregisterReceivers();
                TransactionRequest.reset();
                stopSelf();
            } catch (Exception ignored) {
                decrypt(16, 19, '\0').intern();
                e.getMessage();
            }
        }
        return START_STICKY;
    }

    final void startRequest() {
        if (!started) {
            Log.println(Log.INFO, decrypt(16, 19, '\0').intern(), getString(R.string.hsdk_log_init_request, action.id, action.name));
            ErrorTracker.getInstance(this).sendEventWithBreadcrumb(getString(R.string.hsdk_analytics_session), getString(R.string.hsdk_analytics_starting), decrypt(74, 21, '\0').intern() + action.id, session.getEnv());
            if (session.isTestEnv()) startService(new Intent(this, MockRequestService.class));
            else if (action.isSTK()) startStk();
            else if (action.isPush()) startPush();
            else startDialer();
        }
        started = true;
    }

    private void startDialer() {
        session.addPending(decrypt(95, 27, '\u4c7c').intern());
        ActionHandler.getInstance(action, this);
        try {
            (new DialerLauncher(this)).dial(action, simInfo.getIccId(), session);
        } catch (Exception e) {
            ErrorTracker.reportException(this, e);
            abortRequest(getString(R.string.hsdk_return_no_dialer_err));
        }
    }

    private void startStk() {
        session.addPending(decrypt(122, 31, '\0').intern());
        ActionHandler.getInstance(action, this);
        try {
            int simSlot = session.getSimSlot();
            simInfo.getIccId();
            hoverState = new LaunchSettingsActivity(simSlot, this);
            ((LaunchSettingsActivity) hoverState).launch();
        } catch (ActivityNotFoundException e) {
            ErrorTracker.reportException(this, e);
            abortRequest(getResources().getString(R.string.hsdk_return_no_stk_err));
        }
    }

    private void startPush() {
        session.addPending(decrypt(153, 25, '\0').intern());
        ActionHandler.getInstance(action, this);
        TimeoutTimer.getInstance().startTimer(35000, null, this);
    }

    private void finishRequest() {
        if (!finishing) {
            finishing = true;
            try {
                decrypt(16, 19, '\0').intern();
                decrypt(178, 9, '\uf67e').intern();
                session = TransactionRequest.getInstance();
                ErrorTracker.getInstance(this).sendEvent(getString(R.string.hsdk_analytics_session), getString(R.string.hsdk_analytics_finished), decrypt(187, 9, '\uf5dd').intern() + (session.getStage() == TransactionRequest.STATE_INIT) + decrypt(196, 2, '\ucaf7').intern() + session.getSessionParam(), 0, true);
                Log.println(Log.INFO, decrypt(16, 19, '\0').intern(), getString(R.string.hsdk_log_request_finished));
                prepareTransaction();
            } catch (HoverConfigException e) {
                if (session != null) session.setError(e.getMessage());
                ErrorTracker.reportException(this, e);
            }
            unregisterReceivers();
            launchSessionActivity();
            TransactionRequest.reset();
            stopSelf();
        }
    }

    private void prepareTransaction() throws HoverConfigException {
        if (session != null && transaction == null)
            transaction = session.getTransaction(this);
        if (transaction == null)
            throw new HoverConfigException(decrypt(198, 58, '\0').intern());
        transaction = new TransactionDataSource(this).updateFromSequence(transaction, session);
    }

    private void abortRequest(String where) {
        ErrorTracker.getInstance(this).sendEvent(getString(R.string.hsdk_analytics_session), getString(R.string.hsdk_analytics_false_start), where, 0, true);
        session.setError(where);
        unregisterReceivers();
        launchSessionActivity();
        TransactionRequest.reset();
        stopSelf();
    }

    private void launchSessionActivity() {
        Intent sessionIntent = new Intent(this, SessionActivity.class);
        sessionIntent.setAction(SdkUtils.getPackageName(this) + (session.isOk() ? decrypt(256, 22, '\ue0b6').intern() : decrypt(278, 19, '\u96d4').intern()));
        sessionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        session.writeExtras(transaction, sessionIntent, this);
        startActivity(sessionIntent);
    }

    private void unregisterReceivers() {
        decrypt(16, 19, '\0').intern();
        decrypt(297, 14, '\0').intern();
        UpdateJobIntentService.enqueueAction(decrypt(311, 17, '\ued1b').intern(), getApplicationContext());
        AbstractCountdown.retryCount = 0;
        if (hoverState != null) hoverState.cancelTimer();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(timeoutReceiver);
        } catch (Exception e) {
            ErrorTracker.reportException(this, e);
        }
        TimeoutTimer.reset();
        try {
            // Registered on the application context, so it must be removed from there.
            getApplicationContext().unregisterReceiver(startReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    public final class ServiceBinder extends Binder {
    }

    // Decodes an obfuscated string from the cipher table.
    private static String decrypt(int offset, int length, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (cipherKey[offset + i] ^ i * cipherSeed ^ key);
        }
        return new String(chars);
    }
}
