package com.gallemex.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.ActionsUpdateWorker;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.permissions.PermissionHelper;
import com.gallemex.sdk.permissions.PermissionUtils;
import com.gallemex.sdk.sims.ReflectionUtils;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.sms.MessageLogLookup;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.utils.ApiClient;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;
import com.gallemex.sdk.utils.UpdateJobIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import unnamed.PinCrypto;
import unnamed.PromptState;

/**
 * The main Hover API.
 * <p>
 * To start, call 'Hover.initialize(this)'.
 * @see HoverAction
 */
public class Hover {
    /**
     * Holds at most one pending download receiver. Each configure() unregisters it before a new
     * one is registered.
     */
    private BroadcastReceiver updateReceiver = null;

    /**
     * Created by the first initialize() call; later calls only reconfigure this same instance.
     */
    private static Hover instance;

    public final static String CUSTOM_CLASS_NAME = "customClassName";
    public final static String DEFAULT_PERM_ACTIVITY = "com.gallemex.sdk.permissions.PermissionActivity";

    public final static String BRAND_NAME = "app_name", BRAND_LOGO = "app_logo";

    /**
     * Initialize Hover. Must be called before doing any HoverActions.
     * <p>
     * Call this in the Activity.onCreate() for all Activities that will interact with the Hover SDK.
     *
     * @param context the calling context
     */
    public static void initialize(Context context) { initialize(context, null, null); }
    public static void initialize(Context context, DownloadListener listener) { initialize(context, null, listener); }
    public static void initialize(Context context, String key) { initialize(context, key, null); }
    /**
     * The listener is always wrapped, even when null, so download results are logged either way.
     * Only the first call runs the constructor's one-time setup.
     */
    public static void initialize(Context context, String key, DownloadListener listener) {
        DownloadListener downloadReceiver = new DownloadReceiver(listener);
        if (Hover.instance == null) Hover.instance = new Hover(key, downloadReceiver, context);
        else Hover.instance.configure(key, downloadReceiver, context);
    }

    /**
     * Order matters: error tracking starts before anything else can fail. PinCrypto is set up
     * before any work is queued, and configure() runs last so its update is queued after the
     * null-action update.
     */
    private Hover(String key, DownloadListener listener, Context context) {
        ErrorTracker.getInstance(context);
        if (!PromptState.isFlagSet(context))
            PromptState.setFlag(context);
        PinCrypto.setup(context);
        UpdateJobIntentService.enqueueAction(null, context);
        configure(key, listener, context);
    }

    /**
     * A null key leaves any previously saved key in place. The old receiver is dropped first, so a
     * repeated initialize() notifies only the newest listener.
     */
    private void configure(String key, DownloadListener listener, Context context) {
        final Context appContext = context.getApplicationContext();
        if (key != null) PromptState.saveString(context, key);
        try { if (updateReceiver != null) LocalBroadcastManager.getInstance(appContext).unregisterReceiver(updateReceiver); }
        catch (IllegalArgumentException ignored) { /* intentionally blank */ }
        // From initialize() the listener is a DownloadReceiver and never null, so exactly one of
        // these branches runs. Without internet the error is reported at once, but the update
        // below is still queued.
        if (listener != null && ApiClient.hasInternet(context)) registerUpdateReceiver(listener, appContext);
        else if (listener != null && !ApiClient.hasInternet(context)) listener.onError(context.getString(R.string.hsdk_internet_required));
        UpdateJobIntentService.enqueueAction("KeyActionUpdate", context);
        // SIM info is refreshed on every configure(), but only if phone permission is granted.
        Hover.updateSimInfo(context);
    }

    /**
     * One-shot receiver: it unregisters itself after the first download broadcast, whatever its
     * outcome.
     */
    private void registerUpdateReceiver(final DownloadListener listener, Context context) {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Success or failure is decided only by the presence of an "error" extra. Its
                // value is passed on unchanged.
                if (!intent.hasExtra("error")) {
                    List<HoverAction> actions = HoverAction.loadAll(context);
                    // A copy is made because DownloadListener.onSuccess takes an ArrayList.
                    ArrayList<HoverAction> validActions = new ArrayList<>(actions.size());
                    validActions.addAll(actions);
                    if (listener != null) listener.onSuccess(validActions);
                } else if (listener != null) listener.onError(intent.getStringExtra("error"));
                try { LocalBroadcastManager.getInstance(context).unregisterReceiver(this); }
                catch (IllegalArgumentException ignored) { /* intentionally blank */ }
            }
        };
        // Listens only for the action name from ActionsUpdateWorker.getDownloadedAction, on the
        // local broadcast bus.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter(ActionsUpdateWorker.getActionsDownloadedAction(context)));
    }

    /**
     * Set optional name and logo to customize messaging
     *
     * @param name -- Optional brand name
     * @param logoResId -- Optional brand logo
     * @param context the calling context
     */
    public static void setBranding(String name, int logoResId, Context context) {
        // Both values are stored in SDK preferences, so they persist until overwritten. A null
        // name is passed straight to SdkUtils.saveString.
        SdkUtils.saveString(BRAND_NAME, name, context);
        SdkUtils.saveInt(BRAND_LOGO, logoResId, context);
    }

    /**
     * Get the set brand name
     *
     * @param context the calling context
     * @return The name, or empty String
     */
    public static String getBrandName(Context context) { return SdkUtils.getPreferences(context).getString(BRAND_NAME, ""); }
    /**
     * Falls back to ic_runner_logo when no logo has been saved.
     */
    public static int getBrandLogo(Context context) { return SdkUtils.getPreferences(context).getInt(BRAND_LOGO, R.drawable.ic_runner_logo); }

    /**
     * Set the activity for Hover permission's return callback.
     *
     * @param className the class name to launch. If null, nothing is changed
     * @param context   the context
     */
    public static void setAfterPermissionReturnActivity(String className, Context context) {
        // A null class name is ignored and keeps the current setting. Any other value must pass
        // SdkUtils.isValidVersion, or IllegalArgumentException is thrown and nothing is saved.
        if (className != null) {
            if (SdkUtils.isValidVersion(className)) SdkUtils.saveString(CUSTOM_CLASS_NAME, className, context);
            else throw new IllegalArgumentException(context.getString(R.string.hsdk_return_bad_class_reference_format));
        }
    }

    /**
     * Get the user set activity for Hover permission's return callback.
     *
     * @param context - the context
     * @return the class name to launch
     */
    public static String getAfterPermissionReturnActivity(Context context) {
        // Falls back to DEFAULT_PERM_ACTIVITY when no custom class has been saved.
        return SdkUtils.getPreferences(context).getString(CUSTOM_CLASS_NAME, DEFAULT_PERM_ACTIVITY);
    }

    /**
     * Instruct the SDK to Update the state of the SIM info stored locally.
     *
     * @param context the calling context
     */
    public static void updateSimInfo(Context context) {
        Context appContext = context.getApplicationContext();
        PermissionHelper permissionHelper = new PermissionHelper(appContext);
        // Without phone permission no work is queued and nothing is reported.
        if (permissionHelper.hasPhonePerm()) WorkManager.getInstance(appContext).enqueue(ReflectionUtils.createSimUpdateRequest());
    }

    /**
     * Call this to download the latest action configs. Actions downloaded successfully will be returned otherwise an error
     * is reported.
     *
     * @param listener the calling listener
     * @param context the calling context
     */
    public static void updateActionConfigs(DownloadListener listener, Context context) {
        // Null keyId and keyIds are passed on to request the full update.
        Hover.updateActionConfigs(null, null, listener, context.getApplicationContext());
    }

    /**
     * Call this to download the latest action configs.
     *
     * @param keyId the server ID
     * @param keyIds list of actions of interest
     * @param listener the calling listener
     * @param context the calling context
     */
    public static void updateActionConfigs(String keyId, String[] keyIds, DownloadListener listener, Context context) {
        // Errors reach the caller's listener through DownloadReceiver, which logs them first.
        DownloadListener downloadReceiver = new DownloadReceiver(listener);
        if (ApiClient.hasInternet(context)) {
            // Before initialize(), the listener only gets the not-initialized error and no
            // receiver is registered.
            if (instance == null) downloadReceiver.onError(context.getString(R.string.hsdk_log_not_initialized_err, SdkUtils.getSdkName()));
            else instance.registerUpdateReceiver(downloadReceiver, context.getApplicationContext());
        } else downloadReceiver.onError(context.getString(R.string.hsdk_internet_required));
        // The update is queued in every case, even after an error was reported above. Downloaded
        // actions are still stored without the listener hearing about them.
        UpdateJobIntentService.enqueueKeyActionUpdate(keyId, keyIds, context.getApplicationContext());
    }

    /**
     * Returns the action identified by key
     *
     * @param key     action key
     * @param context the calling context
     * @return HoverAction
     * @link HoverAction#load(String, Context)
     * @see HoverAction
     */
    public static HoverAction getAction(String key, Context context) { return HoverAction.load(key, context); }

    /**
     * Returns all transactions requested from the app user
     *
     * @param context the calling context
     * @return List of all past transactions
     * @link TransactionApi#getAllTransactions(Context)
     */
    public static List<Transaction> getAllTransactions(Context context) { return TransactionApi.getAllTransactions(context); }

    /**
     * Returns all transactions associated with the app user
     *
     * @param uuid the UUID
     * @param context the calling context
     * @return List of all past transactions associated with the app user
     * @link TransactionApi#getTransactions(String, Context)
     */
    public static List<Transaction> getTransactions(String uuid, Context context) { return TransactionApi.getTransactions(uuid, context); }

    /**
     * Returns all transactions associated with an action id
     *
     * @param actionId the action key/id
     * @param context  the calling context
     * @return List of all past transactions associated with a specific action id
     * @link TransactionApi#getActionTransactions(String, Context)
     */
    public static List<Transaction> getTransactionsByActionId(String actionId, Context context) { return TransactionApi.getActionTransactions(actionId, context); }

    /**
     * Returns all transactions associated with an parser id
     *
     * @param id the parser id
     * @param context  the calling context
     * @return List of all past transactions associated with a specific parser id
     * @link TransactionApi#getParserTransactions(int, Context)
     */
    public static List<Transaction> getTransactionsByParserId(int id, Context context) { return TransactionApi.getParserTransactions(id, context); }

    /**
     * Returns a single transaction
     *
     * @param uuid    the UUID
     * @param context the calling context
     * @return specified transaction
     * @link TransactionApi#getTransaction(String, Context)
     */
    public static Transaction getTransaction(String uuid, Context context) { return TransactionApi.getTransaction(uuid, context); }

    /**
     * Get a list of all the available parsers
     *
     * @param context the calling context
     * @return list of all parsers
     */
    public static List<HoverParser> getAllParsers(Context context){ return ParserApi.getAllParsers(context); }

    /**
     * Get a list of parsers that belong to a specified action
     *
     * @param actionId the key for the action
     * @param context the calling context
     * @return list of all parsers that belong to a specified action
     */
    public static List<HoverParser> getParsersByActionId(String actionId, Context context) { return ParserApi.getParsersForAction(actionId, context); }

    /**
     * Get a specified parser
     *
     * @param id     the parser id
     * @param context the calling context
     * @return the specified parser
     */
    public static HoverParser getParser(int id, Context context) { return ParserApi.getParser(id, context); }

    /**
     * Returns the message for the given transaction UUID
     *
     * @param uuid the unique uuid associated with a particular transaction
     * @param context the calling context
     * @return the message log for the transaction
     */
    public static MessageLog getSMSMessageByUUID(String uuid, Context context) { return MessageLogLookup.findByUuid(uuid, context); }

    /**
     * Returns list of actions that Hover has on file
     *
     * @param actionIds list of action ids as listed in your Action configurations
     * @param context the calling context
     * @return List of available and valid actions
     */
    public static List<HoverAction> getValidActions(String[] actionIds, Context context) { return ActionApi.loadActions(actionIds, context); }

    /**
     * Returns list of available actions that are valid
     *
     * @param context the calling context
     * @return List of available and valid actions
     */
    public static List<HoverAction> getAllValidActions(Context context) { return ActionApi.loadAvailableActions(context); }

    /**
     * Returns list of sim info found on device
     *
     * @param context the calling context
     * @return list of sim info found on device
     */
    public static List<SimInfo> getPresentSims(Context context) { return SimApi.loadSims(context); }

    /**
     * Returns whether a SIM matching the given value is present
     * @param hniList -- The list of hnis
     * @param context -- calling context
     * @return true if the sim exists
     */
    public static boolean isActionSimPresent(String hniList, Context context) { return SimApi.hasPresentSimForAction(hniList, context); }

    /**
     * Request that the SDK let the user choose a SIM
     * @param sims --List Of available sims
     * @param listener -- notified of the choice
     * @param context -- calling context
     */
    public static void requestSimChoice(List<SimInfo> sims, SimChoiceListener listener, Context context) { SimApi.chooseSim(sims, listener, context); }

    /**
     * Get a boolean to ensure the SDK has all necessary permissions granted by user
     *
     * @param c the calling context
     * @return true false depending
     */
    public static boolean hasAllPerms(Context c) { return new PermissionHelper(c).hasAllPerms(); }

    /**
     * Check if accessibility is enabled
     * @param c the calling context
     * @return true if enabled
     */
    public static boolean isAccessibilityEnabled(Context c) { return PermissionUtils.isAccessibilityServiceEnabled(c); }

    /**
     * Check if overlay is enabled
     * @param c the calling context
     * @return true if enabled
     */
    public static boolean isOverlayEnabled(Context c) { return PermissionUtils.hasOverlayPermission(c); }

    /**
     * Registers a receiver for new SIM info and requests a SIM info update
     *
     * @param c the calling context
     */
    public static void updateActionConfigsForPresentSims(Context c) {
        // Registered on the given context for package name + ".NEW_SIM_INFO_ACTION", and
        // registered even without phone permission.
        final ImsiUpdateReceiver imsiUpdateReceiver = new ImsiUpdateReceiver(c);
        String msg = c.getPackageName() + ".NEW_SIM_INFO_ACTION";
        LocalBroadcastManager.getInstance(c).registerReceiver(imsiUpdateReceiver, new IntentFilter(msg));
        PermissionHelper permissionHelper = new PermissionHelper(c);
        // The SIM update that should trigger the broadcast is queued only when phone permission is
        // granted.
        if (permissionHelper.hasPhonePerm())  WorkManager.getInstance(c).enqueue(ReflectionUtils.createSimUpdateRequest());
    }

    /**
     * Request an transaction by actionId but give user a choice, if they have an action associated with multiple services
     *
     * @param actionIds List of action ids to pick from
     * @param listener The listener notified of the chosen action
     * @param ctx The calling context
     */
    public static void requestActionChoice(String[] actionIds, ActionChoiceListener listener, Context ctx) throws HoverConfigException {
        // When ActionApi is not ready, this returns without calling the listener or throwing.
        if (ActionApi.isReady(ctx)) {
            List<HoverAction> actions = null;
            if (ActionApi.isReady(ctx)) {
                actions = HoverAction.load(actionIds, ctx);
            }
            List<String> hnis = new ArrayList<>();
            // Every HNI must belong to only one action. For example, actions A ["x","y"] and B
            // ["y"] throw because "y" repeats.
            for (HoverAction ha : actions) {
                for (int i = 0; i < ha.hnis.length(); i++) {
                    try {
                        if (hnis.contains(ha.hnis.getString(i))) {
                            throw new HoverConfigException(ctx.getString(R.string.hsdk_return_invalid_action_list_err));
                        }
                        hnis.add(ha.hnis.getString(i));
                    } catch (JSONException je) {
                        Log.println(Log.ERROR, "SimApi", ctx.getString(R.string.hsdk_return_sim_not_present_err));
                        throw new HoverConfigException(ctx.getString(R.string.hsdk_log_action_config_err));
                    }
                }
            }

            // Having no HNIs is only logged; the action-count checks below still decide the
            // result.
            if (hnis.size() == 0) {
                Log.println(Log.ERROR, "SimApi", ctx.getString(R.string.hsdk_return_sim_not_present_err));
            }
            // Zero actions throws. A single action is returned directly, without checking whether
            // its SIM is present.
            if (actions.size() == 0) {
                throw new HoverConfigException(ctx.getString(R.string.hsdk_return_action_not_present_err));
            } else if (actions.size() == 1) {
                listener.onActionChosen(actions.get(0).id);
                return;
            }
            // With several actions, the choice depends on which present SIMs match them.
            HashMap<SimInfo, HoverAction> validSims = SimApi.mapSimsToActions(actions, ctx);

            // Exactly one matching SIM picks its action without asking the user.
            if (validSims.size() == 1) {
                HoverAction action = validSims.get(validSims.keySet().toArray()[0]);
                listener.onActionChosen(action.id);
                return;
            }
            // Any other count, including zero, is handed to SimApi.chooseSim.
            // ActionChoiceSimListener maps the chosen SIM back to an action id.
            SimApi.chooseSim(new ArrayList<>(validSims.keySet()), new ActionChoiceSimListener(listener, validSims), ctx);
        }
    }

    /**
     * Get all available actions
     *
     * @param c Activity context
     * @return All action configs
     */
    public static List<HoverAction> getAllActions(Context c) {
        return HoverAction.loadAll(c);
    }

    /**
     * Query for all possible actions based on string
     *
     * @param actionQuery The query
     * @param c    Context
     * @return List of all matching action configs
     */
    public static List<HoverAction> getActions(String actionQuery, Context c) {
        return HoverAction.query(actionQuery, c);
    }

    /**
     * Navigate the application to the phone's accessibility settings activity
     *
     * @param ctx context
     */
    public static void goToAccessibility(Context ctx) {

        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK lets this start from a non-Activity context. NO_HISTORY keeps the settings
        // screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(intent);
    }

    /**
     * Wrapper that logs download results before passing them on to the listener
     */
    private static class DownloadReceiver implements DownloadListener {

        /**
         * May be null. Results are then only logged.
         */
        private DownloadListener listener;

        public DownloadReceiver(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(ArrayList<HoverAction> actions) {
            // Expects a non-null list; size() is logged before forwarding.
            Log.println(Log.INFO, "Hover", "Updated " + actions.size() + " actions from server");
            if (listener != null) listener.onSuccess(actions);
        }

        @Override
        public void onError(String message) {
            Log.println(Log.WARN, "Hover", "Could not update actions. " + message);
            if (listener != null) listener.onError(message);
        }
    }

    /**
     * Interface for Downloads from Action Configs. onSuccess returns the updated list of actions, onError the error message.
     */
    public interface DownloadListener {
        void onSuccess(ArrayList<HoverAction> actions);

        void onError(String message);
    }

    /**
     * Interface for Action Choice implementations
     */
    public interface ActionChoiceListener {
        void onActionChosen(String actionId);

        void onCanceled();
    }

    /**
     * Interface for Sim Choice implementations
     */
    public interface SimChoiceListener {

        void onSimChosen(SimInfo simInfo);

        void onCanceled();
    }
}
