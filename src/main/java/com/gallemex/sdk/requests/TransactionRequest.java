/*
 * Builds and holds one process-wide transaction request. fromIntent parses Intent extras into a
 * request, checks the action id, environment, SIM and required parameters, and stores the result
 * in a static instance only if every check passes. getInstance returns that instance or a default,
 * and reset clears it. startTransaction records the new transaction's id and uuid, and
 * getTransaction and writeExtras need that id before they can find the transaction. writeExtras
 * copies the stage, ids, lists and transaction back into a result Intent.
 */
package com.gallemex.sdk.requests;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.gallemex.sdk.R;
import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.api.HoverConfigException;
import com.gallemex.sdk.api.HoverParameters;
import com.gallemex.sdk.mocks.MockSimInfo;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.transactions.TransactionDataSource;
import com.gallemex.sdk.transactions.Transaction;
import com.gallemex.sdk.utils.ErrorTracker;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Holds the state of the current transaction request, read from and written back to an Intent. */
public final class TransactionRequest {
    /**
     * Set by fromIntent and cleared by reset. getInstance and getMaxTimeout build a default object
     * when this is null, but they do not store it here.
     */
    private static TransactionRequest instance;

    /**
     * decodeKey and encodedChars are filled by initDecoder. This must happen before any call to
     * decode, including the ones that set the static keys below.
     */
    private static long decodeKey;
    private static char[] encodedChars;

    private static String logTag;
    private static String sessionParamKey;
    private static String stageKey;
    public static String labelKey;

    /**
     * Marks a default-built request. Because -2 is below every STATE value, isPending and isOk
     * both return false for it.
     */
    public static int ENV_UNSET = -2;
    /**
     * Only STATE_NONE lets errorMessage decide isOk. Every stage from STATE_ACTIVE upward,
     * including DONE, FAILED and CANCELLED, counts as pending.
     */
    public static int STATE_NONE = -1, STATE_INIT = 0, STATE_ACTIVE = 1, STATE_DONE = 2, STATE_FAILED = 3, STATE_CANCELLED = 4;
    /**
     * Fallback for maxTimeout when the Intent carries no value for it.
     */
    public static int DEFAULT_TIMEOUT = 30000;

    static {
        initDecoder();
        logTag = decode('\0', 12, 272).intern();
        sessionParamKey = decode('\ud881', 16, 284).intern();
        stageKey = decode('\u6238', 13, 300).intern();
        labelKey = decode('\uc02c', 13, 313).intern();
    }

    private JSONObject params;
    private JSONObject defaults;

    private String actionId;
    private String uuid = "", sessionParam = "";
    /**
     * All three lists start empty and grow only through the add methods. writeExtras writes
     * simList and networkList into the Intent as string arrays.
     */
    private JSONArray simList = new JSONArray(), networkList = new JSONArray(), pendingList = new JSONArray();

    private int env;
    private int themeRes;
    private int stage = ENV_UNSET;
    private int index = -1;
    private String errorMessage;

    private String checkpoint;
    private String phoneNumber;

    /**
     * The parsing constructor uses the same 10000 when the extra is absent. maxTimeout stays 0 on
     * a default-built request.
     */
    private int timeout = 10000;
    private int maxTimeout;
    private int retryCount = 0, pollCount = 0;

    private boolean verbose;
    private String extra;
    /**
     * A value of -1 means no transaction has been started yet, and getTransaction refuses to look
     * one up.
     */
    private Long transactionId = -1l;

    private boolean finished;
    /**
     * Stays -1 when the Intent has no slot extra. loadSim passes this value to SimInfo.loadBySlot
     * outside the test environment.
     */
    private int simSlot = -1;

    /**
     * The default object carries a non-null error message, but its stage of ENV_UNSET already
     * makes isOk false.
     */
    private TransactionRequest(){
        errorMessage = decode('\u034d', 17, 0).intern();
    }

    /**
     * Any JSONException or NullPointerException raised while parsing params or defaults
     * propagates, and fromIntent catches it.
     */
    private TransactionRequest(Intent i) throws JSONException {
        this.stage = STATE_ACTIVE;
        this.index = 0;
        this.finished = false;
        this.params = new JSONObject(i.getStringExtra(decode('\0', 6, 17).intern()));
        this.defaults = new JSONObject(i.getStringExtra(decode('\u236f', 14, 23).intern()));
        this.actionId = i.getStringExtra(decode('\udd4b', 9, 37).intern());
        this.env = i.getIntExtra(decode('\0', 3, 46).intern(), 0);
        this.simSlot = i.getIntExtra(decode('\u6ea1', 8, 49).intern(), -1);
        this.themeRes = i.getIntExtra(decode('\ud83f', 9, 57).intern(), R.style.HoverTheme);
        this.checkpoint = i.getStringExtra(decode('\0', 10, 66).intern());
        this.phoneNumber = i.getStringExtra(decode('\u233c', 14, 76).intern());
        this.verbose = i.getBooleanExtra(decode('\u9993', 9, 90).intern(), false);
        this.timeout = i.getIntExtra(decode('\0', 10, 99).intern(), 10000);
        this.maxTimeout = i.getIntExtra(decode('\0', 16, 109).intern(), DEFAULT_TIMEOUT);
        // The extra is read twice, and an absent value becomes an empty string rather than null.
        this.extra = i.getStringExtra(decode('\0', 13, 125).intern()) != null ? i.getStringExtra(decode('\0', 13, 125).intern()) : "";
    }

    /**
     * A default object is stored first, so a failed parse or failed check leaves that default
     * (stage ENV_UNSET) as the instance. The SIM check receives a null SIM here and so never
     * throws. Only a request that passes all checks replaces the instance.
     */
    static TransactionRequest fromIntent(Intent data, Context c) {
        instance = new TransactionRequest();
        try {
            TransactionRequest tr = new TransactionRequest(data);
            HoverAction a = loadAction(tr.actionId, tr.env, c);
            checkSim(a, null, tr.env, c);
            checkParams(a, tr.params, c);
            instance = tr;
        } catch (JSONException | NullPointerException | HoverConfigException e) {
            return instance;
        }
        return instance;
    }

    public static TransactionRequest getInstance() {
        if (instance != null)
            return instance;
        return new TransactionRequest();
    }

    /**
     * Runs the same three checks as fromIntent, but with a caller-supplied SIM identifier, and
     * lets every failure reach the caller.
     */
    public static void validateRequest(String a, String s, int e, JSONObject p, Context c) throws HoverConfigException {
        HoverAction action = loadAction(a, e, c);
        checkSim(action, s, e, c);
        checkParams(action, p, c);
    }

    /**
     * A null id, an action that does not load, and an environment other than 0, 1 or 2 each throw
     * their own error. The action is loaded before the environment is checked.
     */
    private static HoverAction loadAction(String a, int e, Context c) throws HoverConfigException {
        if (a != null) {
            HoverAction action = HoverAction.load(a, c);
            if (action == null) throw new HoverConfigException(c.getString(R.string.hsdk_log_missing_action_err, SdkUtils.getSdkName()));

            // Only environments 0, 1 (debug) and 2 (test) are valid
            else if (e != 0 && e != 2 && e != 1)
                throw new HoverConfigException(c.getString(R.string.hsdk_log_invalid_env_err));

            return action;
        } else throw new HoverConfigException(c.getString(R.string.hsdk_log_missing_action_id_err));

    }

    /**
     * Returns at the first hnis entry equal to s. For example, with hnis ["a","b"] and s "b" it
     * returns at i = 1, while s "c" throws with the whole list in the message. A null s is never
     * checked.
     */
    private static void checkSim(HoverAction action, String s, int env, Context c) throws HoverConfigException {
        // The test environment skips the SIM check
        if (env != HoverParameters.TEST_ENV && s != null){
            for (int i = 0; i<action.hnis.length(); i++) {
                if (action.hnis.optString(i).equals(s)) return;
            }

            throw new HoverConfigException(c.getString(R.string.hsdk_log_invalid_sim_err, s, action.hnis.toString()));
        }
    }

    /**
     * Any exception from getRequiredParams becomes a configuration error. Only the first required
     * key that is absent or empty is reported.
     */
    private static void checkParams(HoverAction action, JSONObject params, Context c) throws HoverConfigException {
        List<String> keys;
        try { keys = action.getRequiredParams(); } catch (Exception e) { throw new HoverConfigException(c.getString(R.string.hsdk_log_action_config_err)); }

        for (int i = 0; i < keys.size(); i++) {
            if (!params.has(keys.get(i)) || params.optString(keys.get(i)).isEmpty()) {
                throw new HoverConfigException(c.getString(R.string.hsdk_log_missing_param_err, keys.get(i)));
            }
        }
    }

    /**
     * Extras are written in order, so if getTransaction throws because no transaction was started,
     * the extras already put stay in the Intent and only the transaction data is skipped.
     */
    public final void writeExtras(Transaction t, Intent i, Context c) {
        try {
            i.putExtra(stageKey, this.stage);
            i.putExtra(decode('\udd4b', 9, 37).intern(), this.actionId);
            i.putExtra(decode('\u6ea1', 8, 49).intern(), this.simSlot);
            i.putExtra(sessionParamKey, this.sessionParam);
            i.putExtra(decode('\u0991', 13, 138).intern(), SdkUtils.jsonArrayToStrings(this.simList));
            i.putExtra(decode('\u927e', 16, 151).intern(), SdkUtils.jsonArrayToStrings(this.networkList));
            if (t == null) t = getTransaction(c);
            if (t != null) {
                t.addToIntent(i);
            }
        } catch (ClassCastException| HoverConfigException e) { decode('\0', 31, 167).intern(); }
    }

    /**
     * After this call, each getInstance call returns a new default object until fromIntent runs
     * again.
     */
    public static void reset() {
        decode('\u84c1', 9, 198).intern();
        instance = null;
    }

    public final boolean isPending() {
        if (stage < STATE_ACTIVE) return false;
        return true;
    }

    public final int getStage() {
        return stage;
    }

    public final void setStage(int s){
        stage = s;
    }

    /**
     * STATE_INIT gives true. STATE_NONE gives true only when errorMessage is null. Every other
     * stage, such as ACTIVE or ENV_UNSET, gives false.
     */
    public final boolean isOk() {
        if (stage == STATE_INIT) return true;
        if (stage != STATE_NONE) return false;
        return errorMessage == null;
    }

    public final int getIndex(){
        return index;
    }

    public final void setIndex(int i){
        index = i;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void markFinished(){
        finished = true;
    }

    public final int getThemeRes() {
        return themeRes;
    }

    public final String getCheckpoint() {
        return checkpoint;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final boolean isVerbose(){
        return verbose;
    }

    /**
     * With no stored instance, the fresh default object is used, so this returns 0 rather than
     * DEFAULT_TIMEOUT.
     */
    public static int getMaxTimeout() {
        TransactionRequest temp = instance!= null ? instance:  new TransactionRequest();
        return temp.maxTimeout;
    }

    public final int getEnv() {
        return env;
    }

    public final boolean isTestEnv() {
        return env == HoverParameters.TEST_ENV;
    }

    public final boolean isDebugEnv(){
        return env == HoverParameters.DEBUG_ENV;
    }

    /**
     * Any other environment value, such as 0, shows no toast.
     */
    public static void showEnvToast(int e, Context c){
        if (e == HoverParameters.DEBUG_ENV) {
            Toast.makeText(c, c.getString(R.string.hsdk_debug_env), Toast.LENGTH_LONG).show();
        }else if (e == HoverParameters.TEST_ENV){
            Toast.makeText(c, c.getString(R.string.hsdk_test_env), Toast.LENGTH_LONG).show();
        }
    }

    public final JSONObject getParams(){
        return params;
    }

    /**
     * Combines params with defaults through SdkUtils, then removes one fixed key when the result
     * has it.
     */
    public final JSONObject mergedParams() {
        JSONObject json = SdkUtils.mergeJson(params, defaults);
        if (json.has(decode('\0', 3, 207).intern())) {
            json.remove(decode('\0', 3, 207).intern());
        }
        return json;
    }

    /**
     * org.json optString returns an empty string for an absent key, so this never returns null for
     * missing entries.
     */
    public final String getParam(String key){
        return params.optString(key);
    }

    public final int getSimSlot(){
        return simSlot;
    }

    /**
     * The test environment builds a mock SIM from the action instead of reading a real slot.
     */
    public final SimInfo loadSim(Context context) throws HoverConfigException {
        return isTestEnv() ? new MockSimInfo(loadActionById(actionId, context)) : SimInfo.loadBySlot(simSlot, context);
    }

    final String getExtra(){
        return extra;
    }

    public final String getSessionParam() {
        return sessionParam;
    }

    public final void setSessionParam(String sessionParam) {
        this.sessionParam = sessionParam;
    }

    public final JSONArray getSimList(){
        return simList;
    }

    public final JSONArray getNetworkList(){
        return networkList;
    }

    public final JSONArray getPendingList() {
        return pendingList;
    }

    public final void addSim(String s){
        simList.put(s);
    }

    public final void addNetwork(String n){
        networkList.put(n);
    }

    public final void addPending(String p) {
        pendingList.put(p);
    }

    final int getRetryCount() {
        return retryCount;
    }

    final void setRetryCount(int r){
        retryCount = r;
    }

    final int getPollCount() {
        return pollCount;
    }

    final void setPollCount(int p){
        pollCount = p;
    }

    /**
     * Logs the message, then moves to STATE_NONE. The request then stops being pending, and isOk
     * depends on whether the message is null.
     */
    public final void setError(String errorMessage){
        Log.println(Log.ERROR, logTag, decode('\u8ee7', 23, 210).intern() + errorMessage);
        this.errorMessage = errorMessage;
        this.stage = STATE_NONE;
    }

    public final String getActionId() {
        return actionId;
    }

    public final HoverAction getAction(Context context) throws HoverConfigException {
        return loadActionById(actionId, context);
    }

    /**
     * Unlike loadAction, this does not reject a null id up front and does not check the
     * environment.
     */
    public static HoverAction loadActionById(String actionId, Context context) throws HoverConfigException {
        HoverAction a = HoverAction.load(actionId, context);
        if (a == null) throw new HoverConfigException(context.getString(R.string.hsdk_log_missing_action_err, SdkUtils.getSdkName()));
        return a;
    }

    /**
     * Inserts a Transaction built from the merged params, then keeps its id and uuid so later
     * calls to getTransaction and writeExtras can reach it. An analytics event carrying the uuid
     * is then sent.
     */
    final Transaction startTransaction(HoverAction a, SimInfo s, Context c) {
        Transaction t = new TransactionDataSource(c).insert(new Transaction(a, s, env, mergedParams()));
        transactionId = t.id;
        uuid = t.uuid;
        ErrorTracker.getInstance(c).sendEvent(c.getString(R.string.hsdk_analytics_session), c.getString(R.string.hsdk_analytics_initializing), decode('\ud72f', 17, 233).intern() + t.uuid, 0, true);
        return t;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Every lookup reads from a new TransactionDataSource using the id stored by startTransaction.
     */
    public final Transaction getTransaction(Context c) throws HoverConfigException {
        if (transactionId == -1) {
            throw new HoverConfigException(decode('\0', 22, 250).intern());
        }
        return new TransactionDataSource(c).getById(transactionId);
    }

    // Decodes a string stored in encodedChars, XORed with its position times decodeKey and with the given key
    private static String decode(char key, int length, int offset) {
        // The long result of the XOR is cast to int and then to char, so only its low 16 bits
        // remain in each character.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Called first in the static initializer, ahead of every static decode call.
     */
    static void initDecoder() {
        encodedChars = new char[]{};
        decodeKey = 1974512844788421562L;
    }
}
