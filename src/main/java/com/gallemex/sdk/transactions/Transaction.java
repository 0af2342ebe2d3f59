/*
 * Models a transaction record and compares the two kinds of it. One kind is created when an action
 * is started on a SIM and carries input_extras; the other is built from a sequence of SMS logs
 * read by a parser and carries parsed_variables. equals checks action id, time window, amount,
 * recipient and two account extras between them, appending the reason for each mismatch to the
 * receiving transaction's logMessages. getRecentPending supplies candidate pending transactions to
 * IncomingSMSReceiver, and addToIntent copies fields into an Intent.
 */
package com.gallemex.sdk.transactions;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import com.gallemex.sdk.actions.HoverAction;
import com.gallemex.sdk.parsers.HoverParser;
import com.gallemex.sdk.parsers.RegexUtils;
import com.gallemex.sdk.sims.SimInfo;
import com.gallemex.sdk.sms.MessageLog;
import com.gallemex.sdk.utils.SdkUtils;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction {
    public static final String PENDING = "pending";
    public static final String SUCCEEDED = "succeeded";
    public static final String FAILED = "failed";

    public long id;
    public String uuid, actionId, networkHni, status, category, userMessage;
    public int env = 0;
    public Long serverTimestamp = -1L, reqTimestamp, updatedTimestamp;
    public JSONArray smsHits, smsMisses, logMessages, matchedParsers, ussdMessages, enteredValues;
    public JSONObject input_extras, parsed_variables;


    public Transaction() {
    }

    /**
     * Starts a pending transaction with a fresh uuid and empty log arrays; request and update
     * times start equal.
     */
    public Transaction(HoverAction action, SimInfo sim, int enviroment, JSONObject extras) {
        uuid = UUID.randomUUID().toString();
        networkHni = sim.getInterpretedHni(action.hnis);
        actionId = action.id;
        reqTimestamp = SdkUtils.currentTimeMillis();
        updatedTimestamp = reqTimestamp;
        status = PENDING;
        env = enviroment;
        input_extras = extras;
        matchedParsers = new JSONArray();
        smsHits = new JSONArray();
        smsMisses = new JSONArray();
        logMessages = new JSONArray();
    }

    /**
     * Builds a transaction from the joined text of msgSuite. Status defaults to SUCCEEDED and
     * category to PENDING when the parser gives none, and the user message falls back to the
     * joined text; reqTimestamp and networkHni stay null.
     */
    public Transaction(MessageLog[] msgSuite, HoverParser parser) {
        uuid = UUID.randomUUID().toString();
        actionId = parser.actionId;
        updatedTimestamp = SdkUtils.currentTimeMillis();
        // joinMessages also fills smsHits, the only place this constructor sets it.
        String msgsConcatenated = joinMessages(msgSuite);
        smsMisses = new JSONArray();
        logMessages = new JSONArray();
        parsed_variables = RegexUtils.toJsonObject(msgsConcatenated, parser.regex);
        status = parser.status != null ? parser.status : SUCCEEDED;
        category = parser.statusMeaning != null ? parser.statusMeaning : PENDING;
        userMessage = parser.userMessage != null && !parser.userMessage.isEmpty() ? parser.userMessage : msgsConcatenated;
        matchedParsers = new JSONArray();
        // Negative server ids are left out of matchedParsers.
        if (parser.serverId >= 0)
            matchedParsers.put(parser.serverId);

    }

    /**
     * Joins messages with no separator, so "Paid 50" and " to X" give "Paid 50 to X". Only logs
     * with a uuid, that is stored ones, are listed in smsHits.
     */
    private String joinMessages(MessageLog[] lastMessages) {
        smsHits = new JSONArray();
        String parsingMsg = "";
        for (int i = 0; i < lastMessages.length; i++) {
            parsingMsg += lastMessages[i].msg;
            if (lastMessages[i].uuid != null)
                smsHits.put(lastMessages[i].uuid);
        }
        return parsingMsg;
    }

    public Intent addToIntent(Intent intent) {
        intent.putExtra("uuid", uuid);
        intent.putExtra("action_id", actionId);
        intent.putExtra("status", status);
        intent.putExtra("category", category);
        intent.putExtra("user_message", userMessage);
        intent.putExtra("environment", env);
        intent.putExtra("sim_hni", networkHni);
        intent.putExtra("request_timestamp", reqTimestamp);
        intent.putExtra("update_timestamp", updatedTimestamp);
        intent.putExtra("input_extras", SdkUtils.jsonObjectToMap(input_extras));
        intent.putExtra("parsed_variables", SdkUtils.jsonObjectToMap(parsed_variables));
        // The user message goes out under both "user_message" and "response_message", and USSD
        // messages under two keys when there are any.
        intent.putExtra("response_message", userMessage);
        if (ussdMessages != null && ussdMessages.length() > 0) {
            intent.putExtra("ussd_messages", SdkUtils.jsonArrayToStrings(ussdMessages));
            intent.putExtra("session_messages", SdkUtils.jsonArrayToStrings(ussdMessages));
        }
        return intent;
    }

    /**
     * Returns pending transactions requested within the last 43200000 ms (12 hours). They are
     * limited to the parsers' action ids when formatSqlList returns a list, and otherwise to any
     * action.
     */
    public static List<Transaction> getRecentPending(List<HoverParser> parsers, Context c) {
        TransactionDataSource dataSource = new TransactionDataSource(c);
        String actionIds = SdkUtils.formatSqlList(HoverParser.getPotentialActionIds(parsers));
        return dataSource.getAll(new StringBuilder()
                .append("request_timestamp >= " + (SdkUtils.currentTimeMillis() - 43200000L)).append(" AND (status = '" + PENDING + "')")
                .append(actionIds != null ? " AND action_id IN " + actionIds : "").toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof Transaction)) return false;

        Transaction otherT = (Transaction) obj;
        // Log entries are added to this transaction even when a later check fails the comparison.
        if (otherT.actionId.equals(actionId)) logMessages.put("Found message with regex match");

        // Checks stop at the first false, and each check after the action id passes when either
        // side lacks the value.
        return otherT.actionId.equals(actionId) && timestampsMatch(otherT) &&
                amountMatches(otherT) && recipientMatches(otherT) &&
                extraMatches("businessNumber", otherT) && extraMatches("accountNumber", otherT);
    }

    private boolean timestampsMatch(Transaction otherT) {
        // Compares this request time with the other's update time; if this has no request time,
        // the other's request time is compared with this update time. A null on either side
        // passes, while a request at 0 against an update at 43200001 fails.
        Number thisT = reqTimestamp != null ? reqTimestamp : otherT.reqTimestamp,
                suppliedT = reqTimestamp != null ? otherT.updatedTimestamp : updatedTimestamp;
        if (thisT != null && suppliedT != null && Math.abs(suppliedT.longValue() - thisT.longValue()) > 43200000L) {
            logMessages.put("Message timestamp not within acceptable range");
            return false;
        } else
            return true;
    }

    private boolean amountMatches(Transaction otherT) {
        try {
            // Both amounts lose whitespace, hyphens, plus signs, commas, letters and trailing dots
            // before parsing, so "KES 1,500." gives 1500.0. Text that still cannot be parsed
            // counts as a match.
            boolean match = !hasExtra("amount") || !otherT.hasParsedVariable("amount") ||
                    Double.valueOf(input_extras.optString("amount").replaceAll("[\\s\\-]", "").replaceAll("[\\,\\s\\+a-zA-Z]", "").replaceAll("[\\.]+$", "")).
                            equals(Double.parseDouble(otherT.parsed_variables.optString("amount").replaceAll("[\\s\\-]", "").replaceAll("[\\,\\s\\+a-zA-Z]", "").replaceAll("[\\.]+$", "")));
            if (!match) logMessages.put("Message amount did not match");
            return match;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private boolean recipientMatches(Transaction otherT) {
        boolean match = !hasExtra("recipientNumber") || !otherT.hasParsedVariable("recipientNumber") || phoneNumbersMatch(otherT);
        if (!match) logMessages.put("Message recipient did not match");
        return match;
    }

    private boolean phoneNumbersMatch(Transaction otherT) {
        String targetPhone = input_extras.optString("recipientNumber").replaceAll("[\\s\\-]", "").replaceAll("[\\.\\-\\,\\s\\+\\(\\)\\[\\]]", "");
        // A number longer than ten characters after stripping gets a leading "+", so "+254
        // 712-345-678" becomes "+254712345678" before PhoneNumberUtils.compare.
        if (targetPhone.length() > 10) targetPhone = "+" + targetPhone;

        String suppliedPhone = otherT.parsed_variables.optString("recipientNumber").replaceAll("[\\s\\-]", "").replaceAll("[\\.\\-\\,\\s\\+\\(\\)\\[\\]]", "");
        if (suppliedPhone.length() > 10) suppliedPhone = "+" + suppliedPhone;

        return PhoneNumberUtils.compare(targetPhone, suppliedPhone);
    }

    private boolean extraMatches(String key, Transaction otherT) {
        boolean match = !hasExtra(key) || !otherT.hasParsedVariable(key) ||
                input_extras.optString(key).replaceAll("[\\s\\-]", "").equals(otherT.parsed_variables.optString(key).replaceAll("[\\s\\-]", ""));
        if (!match)
            logMessages.put("Message extra " + key + " did not match");
        return match;
    }

    private boolean hasExtra(String key) {
        // optString gives an empty string for a missing key, which counts as absent.
        return input_extras.optString(key) != null && !input_extras.optString(key).isEmpty();
    }

    private boolean hasParsedVariable(String key) {
        return parsed_variables.optString(key) != null && !parsed_variables.optString(key).isEmpty();
    }


    @Override
    public String toString() {
        return id + ": " + status + " | uuid: " + uuid;
    }
}
