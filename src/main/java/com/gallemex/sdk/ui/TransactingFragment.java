/*
 * Loads the action and its extras, then advance walks a fixed chain of checks and shows the first
 * screen the chain calls for. The order is: a key check when PromptState.shouldPrompt returns
 * false, then permissions through a separate activity, then a screen when no matching SIM is
 * found, then a SIM chooser when several match and none is chosen, and finally the confirm screen,
 * the PIN screen or an immediate start. The key-check receiver, the SIM receiver, the permission
 * result and the SIM-choice callback each call advance again, so the chain reruns until one step
 * stops it. Only one of the four layouts is visible at a time, and the submitted flag keeps the
 * transaction service from being started twice.
 */
package com.gallemex.sdk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.Hover;
import com.gallemex.sdk.api.HoverParameters;
import com.gallemex.sdk.api.SessionActivity;
import com.gallemex.sdk.mocks.MockSimInfo;
import com.gallemex.sdk.permissions.PermissionActivity;
import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.sims.ReflectionUtils;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.KeyCheckerWorker;
import unnamed.PromptState;

/**
 * Screen shown before an action runs: checks the key, permissions and SIMs, then shows the params or the PIN entry
 */
public final class TransactingFragment extends Fragment implements Hover.SimChoiceListener {

    /**
     * Kept across onCreateView calls on the retained instance and reused instead of being inflated
     * again.
     */
    private View rootView;
    HoverAction action;
    private List<SimInfo> sims;

    /**
     * Set once the transaction service has been started; nothing in this class clears it.
     */
    private boolean submitted = false;
    private boolean testMode = false;
    /**
     * Backing list of the adapter, filled from the extras without action_id, pin or exact
     * duplicates.
     */
    private ArrayList<Param> params = new ArrayList<>();

    public TransactingFragment() {
    }

    /**
     * Copies the intent extras into the arguments so they survive re-creation; the style defaults
     * to the SDK theme and the env defaults to production.
     */
    public TransactingFragment(Intent intent) {
        Bundle args = new Bundle();
        args.putString("action_id", intent.getStringExtra("action_id"));
        args.putString("sim_hni", intent.getStringExtra("sim_hni"));
        args.putInt("dev_style", intent.getIntExtra("dev_style", R.style.HoverTheme));
        args.putInt("env", intent.getIntExtra("env", HoverParameters.PROD_ENV));
        args.putString("extras", intent.getStringExtra("extras"));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps rootView, params and sims across configuration changes.
        setRetainInstance(true);
        testMode = getArguments().getInt("env") == HoverParameters.TEST_ENV;
        WorkManager.getInstance(getActivity()).enqueue(ReflectionUtils.createSimUpdateRequest());
        // Inflation uses the style passed in dev_style.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), getArguments().getInt("dev_style")));
        rootView = rootView == null ? inflater.inflate(R.layout.transacting_fragment, container, false) : rootView;

        try {
            this.action = TransactionRequest.loadActionById(getArguments().getString("action_id"), getActivity());
            parseExtras();
            ((TextView) rootView.findViewById(R.id.action_name)).setText(action.name);
            ListView listview = rootView.findViewById(R.id.transaction_params);
            // The adapter is set only while the list shows no rows, so a reused view keeps its
            // existing adapter.
            if (listview.getCount() <= 0)
                listview.setAdapter(new ParamAdapter(getActivity(), R.layout.transacting_confirm_row, R.id.name, params));
            ((Button) rootView.findViewById(R.id.continueTransaction)).setText(action.requiresPin(getContext()) ? R.string.hsdk_enter_pin_generic : R.string.hsdk_continue);
            rootView.findViewById(R.id.continueTransaction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action.requiresPin(getContext()))
                        showPin();
                    else proceedWithAction();
                }
            });

            // Unregistering first keeps a repeated onCreateView from registering simReceiver
            // twice.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(simReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(simReceiver, new IntentFilter(ReflectionUtils.simActionName(getContext())));
            loadSims(getActivity());
        } catch (Exception e) {
            // Any failure in the block above, such as bad extras or an unknown action, ends the
            // session with the saved failure message.
            ErrorTracker.reportException(getActivity(), e);       // If it fails, log, fail informatively, and return
            ((SessionActivity)getActivity()).finishWithSavedFailure();
        }

        return rootView;
    }


    private void loadSims(Context context) {
        if (context == null)
            return;
        if (!testMode) {
            // An explicit sim_hni argument narrows the search to that one HNI; otherwise the
            // action's own HNI list is used.
            sims = SimInfo.loadPresentByHni(getArguments().getString("sim_hni") == null ? action.hnis : new JSONArray(Arrays.asList(getArguments().getString("sim_hni"))), context);
        } else
            sims = Collections.singletonList(new MockSimInfo(action));
    }

    @Override
    public void onResume() {
        super.onResume();
        // sims is still null if loading was skipped or failed in onCreateView.
        if (sims == null)
            loadSims(getActivity());
        advance();
    }

    private void advance() {
        try {
            PermissionHelper permHelper = new PermissionHelper(getActivity());
            if (rootView == null || getActivity() == null)
                return;
            else if (!PromptState.shouldPrompt(getActivity()))
                showKeyCheck();
            else if (!permHelper.hasAllPerms())
                startActivityForResult(new Intent(getActivity(), PermissionActivity.class), 0);
            else if (permHelper.hasPhonePerm() && sims.size() == 0)
                showBadSim();
            else if (permHelper.hasPhonePerm() && sims.size() > 1 && ((SessionActivity) getActivity()).getSlotIndex() == -1)
                Hover.requestSimChoice(sims, this, getActivity());
            else {
                // On a pro build, a pin already given in the extras skips both the confirm and the
                // PIN screens.
                if (SdkUtils.isProBuild() && hasPinExtra())
                    proceedWithAction();
                else showConfirm();
            }
        } catch (Exception e) { if (getContext() != null) ErrorTracker.reportException(getContext(), e); }
    }

    private void showKeyCheck() {
        ErrorTracker.getInstance(getActivity()).trackScreen(getString(R.string.hsdk_analytics_need_key_check));
        showLayout(R.id.key_check_layout, getString(R.string.hsdk_internet_required));
        ((SessionActivity)getActivity()).setFailureMessage(getString(R.string.hsdk_log_error_not_authorized));
        // The receiver is registered before the worker is queued, so its result broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authReceiver, new IntentFilter(KeyCheckerWorker.keyCheckSuccessAction(getActivity())));
        WorkManager.getInstance(getActivity()).enqueue(KeyCheckerWorker.createOneTimeRequest());
    }

    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unregistering at once means only one result is handled; the exception is ignored
                // in case the receiver is already gone.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authReceiver);
            } catch (Exception e) {}
            // A missing is_valid extra counts as false and ends the session.
            if (intent.getBooleanExtra("is_valid", false))
                advance();
            else ((SessionActivity) getActivity()).finishWithFailure(getString(R.string.hsdk_log_error_not_authorized));
        }
    };

    private void showBadSim() {
        // Nothing is shown in test mode, where sims always holds one mock SIM.
        if (!testMode && getActivity() != null) {
            ErrorTracker.getInstance(getActivity()).trackScreen(getString(R.string.hsdk_analytics_need_sim));
            WorkManager.getInstance(getActivity()).enqueue(ReflectionUtils.createSimUpdateRequest());
            ((SessionActivity) getActivity()).setFailureMessage(getString(R.string.hsdk_return_sim_not_present_err));
            ((TextView) rootView.findViewById(R.id.bad_sim_explain)).setText(getString(R.string.hsdk_wrong_sim_explain, action.networkName));
            showLayout(R.id.bad_sim_layout, getString(R.string.hsdk_wrong_sim));
        }
    }

    public void showConfirm() {
        ErrorTracker.getInstance(getActivity()).trackScreen(getString(R.string.hsdk_analytics_confirm_screen));
        // Runs before the layouts are chosen, so a SIM is stored even when no chooser was shown.
        if (getActivity() != null && ((SessionActivity) getActivity()).getSlotIndex() == -1)
            selectSim(sims.get(0)); // Default to first if none is chosen
        if (params.size() > 0)
            showLayout(R.id.confirm_layout, getString(R.string.hsdk_confirm));
        else {
            // With no params to confirm, the confirm screen is skipped.
            if (action.requiresPin(getContext()))
                showPin();
            else proceedWithAction();
            // The PIN screen's back button cancels the session; a detached fragment throws an NPE,
            // which is ignored.
            rootView.findViewById(R.id.pin_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ((SessionActivity) getActivity()).cancel(null);
                    } catch (NullPointerException e) {}
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK ends the session with the permission failure message.
        if (resultCode == Activity.RESULT_OK && getActivity() != null)
            advance();
        else if (getActivity() != null)
            ((SessionActivity)getActivity()).finishWithFailure(new PermissionHelper(getActivity()).getPermissionFailureMsg());
    }

    @Override
    public void onSimChosen(SimInfo simInfo) { selectSim(simInfo); advance(); }

    @Override
    public void onCanceled() { if (getActivity() != null) ((SessionActivity)getActivity()).cancel(null); }

    void showPin() {
        if (getActivity() != null) {
            ErrorTracker.getInstance(getActivity()).trackScreen(getString(R.string.hsdk_analytics_pin_screen));
            ((TextView)getActivity().findViewById(R.id.pin_text)).setText(getString(R.string.hsdk_enter_pin_generic));
            showLayout(R.id.pin_layout, null);
        }
    }

    void proceedWithAction() {
        // Showing and then hiding pin_layout leaves all four layouts hidden while the service
        // starts.
        showLayout(R.id.pin_layout, getString(R.string.hsdk_please_wait));
        rootView.findViewById(R.id.pin_layout).setVisibility(View.GONE);
        // The submitted flag stops a second click or broadcast from starting the service again.
        if (getActivity() != null && !submitted) {
            if (sims != null && sims.size() != 0 && sims.get(0) != null) {
                if (((SessionActivity)getActivity()).getSlotIndex() == -1)
                    selectSim(sims.get(0)); // Default to first if none is chosen
                submitted = true;
                ((SessionActivity)getActivity()).startTransactionService(null);
            } else advance();
        }
    }

    private void selectSim(SimInfo simInfo) {
        if (getActivity() != null)
            ((SessionActivity)getActivity()).setSlotIndex(simInfo);
        ((TextView)rootView.findViewById(R.id.action_sim)).setText(simInfo.toString());
    }

    private void showLayout(int layoutId, String title) {
        // Hiding all four layouts first keeps exactly one of them visible.
        rootView.findViewById(R.id.confirm_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.key_check_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.bad_sim_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.pin_layout).setVisibility(View.GONE);
        rootView.findViewById(layoutId).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Either receiver may never have been registered, so failures here are ignored.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authReceiver);
        } catch (Exception e) {}
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(simReceiver);
        } catch (Exception e) {}
    }

    /**
     * Malformed extras throw JSONException, which advance catches.
     */
    private boolean hasPinExtra() throws JSONException, NullPointerException {
        return getArguments() != null &&
                getArguments().getString("extras") != null &&
                new JSONObject(getArguments().getString("extras")).has("pin");
    }

    private void parseExtras() throws NullPointerException, JSONException {
        JSONObject extras = new JSONObject(getArguments().getString("extras"));
        Iterator<String> keys = extras.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is cast to String, so a non-string value throws ClassCastException, which
            // the catch in onCreateView handles.
            Param newParam = new Param(key, (String) extras.get(key));
            // action_id and pin are never listed, so the PIN never appears among the params.
            if (!key.equals("action_id") &&
                    !key.equals("pin") &&
                    !params.contains(newParam)){
                params.add(newParam);
            }
        }
    }

    final class Param {
        String name, value;

        Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override public boolean equals(Object obj) {
            // Two params are equal only when both name and value match.
            return obj instanceof Param && name.equals(((Param) obj).name) && value.equals(((Param) obj).value);
        }
    }

    final class ParamAdapter extends ArrayAdapter<Param> {
        private List<Param> params;

        ParamAdapter(Context context, int resource, int textViewResourceId, ArrayList<Param> params) {
            super(context, resource, textViewResourceId, params);
            this.params = params;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class first fills R.id.name from toString; the lines below replace it with
            // the real name and value.
            View view = super.getView(position, convertView, parent);
            if (params != null && params.get(position) != null) {
                ((TextView) view.findViewById(R.id.name)).setText(params.get(position).name);
                ((TextView) view.findViewById(R.id.value)).setText(params.get(position).value);
            }
            return view;
        }
    }

    private final BroadcastReceiver simReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each SIM update reloads the list and reruns the check chain, which can clear the
            // no-SIM screen.
            loadSims(context);
            advance();
        }
    };
}
