package com.gallemex.sdk.api;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.requests.TransactionSequenceService;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.ui.TransactingFragment;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import unnamed.PinCrypto;

/**
 * Activity that handles the lifecycle of Hover USSD sessions. This is an internal
 * Activity not meant for anything other than initiating and orchestrating transactions.
 */
public class SessionActivity extends AppCompatActivity {
    /**
     * pin holds the plain digits only until checkPin encrypts them. failureMessage stays null
     * until setFailureMessage is called.
     */
    private String failureMessage, pin = "";
    /**
     * -1 means no SIM slot chosen; the slot extra is then left out of the service intent.
     */
    private int slotIndex = -1;
    /**
     * Set once the transaction service starts. After that, back presses are ignored and a repeated
     * START intent falls through to finishWithError.
     */
    private boolean confirmed = false;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle b) {
        // Error tracking starts before super.onCreate so failures during restore are reported.
        ErrorTracker.getInstance(this);
        super.onCreate(b);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handleIntent(i);
    }

    private void handleIntent(Intent i) {
        try {
            // Any null or unrecognised action ends the session with the saved failure message, or
            // the network error if none was saved.
            if (i.getAction() != null && i.getAction().equals(SdkUtils.getPackageName(this) + ".START_HOVER_REQUEST") && !confirmed)
                startRequest(i);
            else if (i.getAction() != null && i.getAction().equals(SdkUtils.getPackageName(this) + ".HOVER_REQUEST_SUCCESS")) {
                Log.println(Log.VERBOSE, "HoverActivity", getString(R.string.hsdk_log_request_success));
                Intent resultIntent = new Intent(i);
                // Request state is cleared before returning so the next session starts fresh.
                TransactionRequest.reset();
                setResult(RESULT_OK, resultIntent);
                finish();
            } else finishWithError(failureMessage, i);
        } catch (Exception e) {
            ErrorTracker.reportException(this, e);
            finishWithError("Something went wrong.", getIntent());
        }
    }

    private void startRequest(Intent i) {
        try {
            getTheme().applyStyle(i.getIntExtra("dev_style", R.style.HoverTheme), true);
            TransactionRequest.loadActionById(i.getStringExtra("action_id"), this);
            TransactionRequest.showEnvToast(i.getIntExtra("env", HoverParameters.PROD_ENV), this);
            showTransactionFragment(i);
        } catch (HoverConfigException e) {
            finishWithError(getString(R.string.hsdk_log_missing_action_err, SdkUtils.getSdkName()), getIntent());
        }
    }

    private void showTransactionFragment(Intent i) {
        try {
            setContentView(R.layout.transacting_activity);
            fragment = new TransactingFragment(i);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.transacting_fragment, fragment);
            transaction.commit();
        } catch (RuntimeException e) {
            ErrorTracker.reportException(this, e);
        }
    }

    public final void setSlotIndex(SimInfo simInfo) { slotIndex = simInfo.slotIdx; }

    public final int getSlotIndex() { return slotIndex; }

    public void enterNumber(View v) {
        findViewById(R.id.confirm).setEnabled(true);

        // At most 10 digits; each accepted digit adds one dot view.
        if (pin.length() < HoverAction.MAX_PIN_LENGTH) {
            pin += ((TextView) v).getText();
            View.inflate(this, R.layout.transacting_pin_dot, findViewById(R.id.dots));
        } else Toast.makeText(this, "Too long", Toast.LENGTH_SHORT).show();
    }

    /**
     * One dot is removed per digit. Once the PIN is empty, confirm is disabled and all dots are
     * cleared.
     */
    public void removeNumber(View v) {
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            ((ViewGroup) findViewById(R.id.dots)).removeViewAt(0);
        }
        if (pin.length() == 0) {
            pin = "";
            findViewById(R.id.confirm).setEnabled(false);
            ((ViewGroup) findViewById(R.id.dots)).removeAllViews();
        }
    }

    public void checkPin(View v) {
        // A PIN failing HoverAction.isSanePin is silently ignored and the button stays enabled.
        if (HoverAction.isSanePin(pin)) {
            v.setEnabled(false);
            String encrypted = PinCrypto.encryptPin(pin, this);
            // The plain PIN is cleared right after encryption; only the encrypted form leaves this
            // Activity.
            pin = "";
            startTransactionService(encrypted);
        }
    }

    public final void startTransactionService(String encryptedPin) {
        Log.println(Log.VERBOSE, "HoverActivity", getString(R.string.hsdk_log_confirmed_deets));
        confirmed = true;
        findViewById(R.id.continueTransaction).setEnabled(false);

        Intent service = new Intent(this, TransactionSequenceService.class);
        service.setAction("start");
        // Optional extras go in first. putExtras then copies the launch intent, whose values win
        // on any key clash.
        if (slotIndex != -1) service.putExtra("slot_idx", slotIndex);
        if (encryptedPin != null) service.putExtra("encrypted_pin", encryptedPin);
        service.putExtras(getIntent());
        startService(service);
    }

    public final void setFailureMessage(String msg) { failureMessage = msg; }

    public void backToConfirm(View v) { if (fragment != null) ((TransactingFragment) fragment).showConfirm(); }

    public void cancel(View v) { finishWithError(getString(R.string.hsdk_return_user_cancelled), getIntent()); }

    public final void finishWithSavedFailure() {
        finishWithError(failureMessage, getIntent());
    }

    public final void finishWithFailure(String failureMessage) { finishWithError(failureMessage, getIntent()); }

    private void finishWithError(String error, Intent i) {
        Log.println(Log.ERROR, "HoverActivity", "Failure: " + error);
        // A null error is replaced with the network error string so the caller always gets an
        // "error" extra.
        i.putExtra("error", error != null ? error : getString(R.string.hsdk_error_network));
        Intent resultIntent = new Intent(i);
        TransactionRequest.reset();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Once confirmed, back does nothing. Before that, a saved failure is reported; otherwise it
        // ends as a user cancel.
        if (!confirmed) {
            if (failureMessage == null || failureMessage.isEmpty()) cancel(null);
            else finishWithError(failureMessage, getIntent());
        }
    }
}
