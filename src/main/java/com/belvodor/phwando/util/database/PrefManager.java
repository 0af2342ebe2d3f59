/*
 * Wraps one SharedPreferences file that stores user details, filter choices and messaging
 * settings, each under a fixed string key. The constructor opens the file and keeps a single
 * editor that every setter reuses, and each setter commits at once. District and event-type
 * filters are saved as JSON array text and read back into lists. When the key is empty or the text
 * fails to parse, they fall back to built-in default lists. subscribeTopics reads the saved type
 * filter and turns it into Firebase Cloud Messaging topic subscriptions and unsubscriptions.
 */
package com.belvodor.phwando.util.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@Deprecated
public class PrefManager {
    // LogCat tag
    private static String TAG = PrefManager.class.getSimpleName();

    // Shared Preferences
    private SharedPreferences prefs;
    /**
     * Created once in the constructor and shared by the setters; only setFirstRun replaces it with
     * a fresh editor before writing.
     */
    private SharedPreferences.Editor editor;
    /**
     * Kept so subscribeTopics can resolve topic names from string resources.
     */
    private Context context;

    // Shared pref mode
    private int PRIVATE_MODE = 0;

    // Shared preferences file name
    public static final String PREF_NAME = "phwando";

    // All Shared Preference keys
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_FIRST_EVENT = "first_event";

    // Constructor
    public PrefManager(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE, and the file name is the same as PrefBackup.PREFS, the
        // file its backup helper is given.
        prefs = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = prefs.edit();
    }

    // District
    public ArrayList<String> getDistricts() {
        // An absent key and a stored empty string both give the default districts, but the "[]"
        // saved from an empty list does not, and yields an empty list.
        if(!prefs.getString("district", "").equals(""))
            return loadDistricts(prefs.getString("district", ""));
        else
            return getDefaultDistricts();
    }

    // District
    public void setDistricts(List<String> obj) {
        // A list such as [mzuzu, lilongwe] is saved as the text ["mzuzu","lilongwe"], which
        // loadDistricts parses back into a list.
        JSONArray array = new JSONArray(obj);
        editor.putString("district", array.toString()).commit();
    }

    // Event types
    public ArrayList<String> getTypes() {
        if(!prefs.getString("types", "").equals(""))
            return loadTypes(prefs.getString("types", ""));
        else
            return getDefaultTypes();
    }

    // Event types
    public void setTypes(List<String> obj) {
        JSONArray array = new JSONArray(obj);
        editor.putString("types", array.toString()).commit();
    }

    // User ID
    public String getUserId() {
        // Returns "0" when no user is stored, and clearUserPreferences writes the same "0" back,
        // so "0" marks the absence of a user.
        return prefs.getString("user_id", "0");
    }

    // User ID
    public void setUserId(String user_id) {
        editor.putString("user_id", user_id).commit();
    }

    // Events
    public String getEvents() {
        return prefs.getString("events", "");
    }

    // Events
    public void setEvents(String user_id) {
        editor.putString("events", user_id).commit();
    }

    // Images and Banners
    public boolean getImageLoad() {
        // Image loading and highlights both read as true until a setter stores false.
        return prefs.getBoolean("images", true);
    }

    // Images and Banners
    public void setImageLoad(boolean user_id) {
        editor.putBoolean("images", user_id).commit();
    }

    // Highlights
    public boolean getHighlights() {
        return prefs.getBoolean("highlights", true);
    }

    // Highlights
    public void setHighlights(boolean user_id) {
        editor.putBoolean("highlights", user_id).commit();
    }

    // FCM ID
    public String getFCMToken(){
        return prefs.getString("token", AppConstants.DEFAULT);
    }
    /**
     * Unlike most setters here, returns the result of commit, which is true only when the write
     * reached storage.
     */
    public boolean setFCMToken(String firebase_id){
        return editor.putString("token", firebase_id).commit();
    }

    // Email Address
    public String getEmail() {
        return prefs.getString("email_address", "");
    }

    // Email Address
    public void setEmail(String email) {
        editor.putString("email_address", email).commit();
    }

    // User Name
    public String getName() {
        return prefs.getString("name", "");
    }

    // User Name
    public void setName(String name) {
        editor.putString("name", name).commit();
    }

    // Firebase ID
    public String getFirebaseId() {
        return prefs.getString("firebase_id", "");
    }

    // Firebase ID
    public void setFirebaseId(String firebase_id) {
        editor.putString("firebase_id", firebase_id).commit();
    }

    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass holding nineteen district
     * names; each call makes a new list, so callers can change it.
     */
    private ArrayList<String> getDefaultDistricts() {
        ArrayList<String> filter = new ArrayList<String>() {{
            add("mzuzu");
            add("lilongwe");
            add("blantyre");
            add("zomba");
            add("mangochi");
            add("salima");
            add("nkhata bay");
            add("likoma");
            add("machinga");
            add("mulanje");
            add("kasungu");
            add("thyolo");
            add("balaka");
            add("mwanza");
            add("chikwawa");
            add("dowa");
            add("dedza");
            add("karonga");
            add("mchinji");
        }};
        return filter;
    }

    /**
     * The ids "1" to "7" select every event type by default, and subscribeTopics maps these ids to
     * messaging topics.
     */
    private ArrayList<String> getDefaultTypes() {
        ArrayList<String> filter = new ArrayList<String>() {{
            add("1");
            add("2");
            add("3");
            add("4");
            add("5");
            add("6");
            add("7");
        }};

        return filter;
    }

    /**
     * Parses JSON array text one element at a time and logs any exception. After an exception,
     * such as text that is not an array, the partly filled list is dropped and the default
     * districts are used instead.
     */
    private ArrayList<String> loadDistricts(String values){
        JSONArray array;
        ArrayList<String> list = new ArrayList<>();
        try{
            array  = new JSONArray(values);
            for(int i=0; i<array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e){
            list = getDefaultDistricts();
            Log.e(TAG, e.toString());
        } finally {
            // Returning from finally hands back whichever list was last assigned: the parsed one
            // or the defaults.
            return list;
        }
    }

    /**
     * Uses the same parsing and fallback as loadDistricts, but falls back to the seven default
     * type ids.
     */
    private ArrayList<String> loadTypes(String values){
        JSONArray array;
        ArrayList<String> list = new ArrayList<>();
        try{
            array  = new JSONArray(values);
            for(int i=0; i<array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e){
            list = getDefaultTypes();
            Log.e(TAG, e.toString());
        } finally {
            return list;
        }
    }

    /**
     * Returns 1 while nothing is stored, so an unset flag reads as a first run.
     */
    public int getFirstRun() {
        return prefs.getInt(KEY_FIRST_RUN, 1);
    }

    public void setFirstRun(int is_first_run) {
        // Takes a new editor from prefs and stores it in the shared field, so later setters also
        // write through this editor.
        editor = prefs.edit();
        editor.putInt(KEY_FIRST_RUN, is_first_run);
        editor.commit();
    }

    public int getFirstEvent() {
        return prefs.getInt(KEY_FIRST_EVENT, 1);
    }

    public void setFirstEvent(int is_first_run) {
        editor.putInt(KEY_FIRST_EVENT, is_first_run).commit();
    }

    /**
     * When the key is absent, returns the literal text "aes_key" rather than null or an empty
     * string.
     */
    public String getAESKey() {
        return prefs.getString("aes_key", "aes_key");
    }

    public boolean setAESKey(String firebase_id) {
        return editor.putString("aes_key", firebase_id).commit();
    }


    /**
     * Resets the user id, Firebase id, email and name to the same values their getters use as
     * defaults, logging each value as read back after its commit. Filters, flags and the FCM token
     * are left unchanged.
     */
    public void clearUserPreferences() {
        setUserId("0");
        Log.i(TAG, "user id -> " + getUserId());

        setFirebaseId("");
        Log.i(TAG, "firebase id -> " + getFirebaseId());

        setEmail("");
        Log.i(TAG, "email -> " + getEmail());

        setName("");
        Log.i(TAG, "name -> " + getName());
    }

    public String getTickets(){
        return prefs.getString("tickets", AppConstants.DEFAULT);
    }

    public boolean setTickets(String tickets){
        return editor.putString("tickets", tickets).commit();
    }
    /**
     * Always subscribes to "generic". For each type id it then subscribes to the matching topic
     * when the id is in the saved filter and unsubscribes when it is not, so subscriptions follow
     * the current result of getTypes.
     */
    public void subscribeTopics(){
        // When no types were ever saved, this returns all seven defaults, so every topic below
        // gets subscribed.
        ArrayList<String> mTypes =  getTypes();
        FirebaseMessaging.getInstance().subscribeToTopic("generic");

        // Id 1 maps to the religion topic, whose name comes from a string resource.
        if (mTypes.contains("1"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_religion));
        else if (!mTypes.contains("1"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_religion));

        // Id 2 maps to the entertainment topic.
        if (mTypes.contains("2"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_entertainment));
        else if (!mTypes.contains("2"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_entertainment));

        // Id 5 maps to the community topic.
        if (mTypes.contains("5"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_community));
        else if (!mTypes.contains("5"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_community));

        // Id 3 maps to sports and id 7 to shopping; these two checks appear twice more below and
        // give the same result each time.
        if (mTypes.contains("3"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_sports));
        else if (!mTypes.contains("3"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_sports));

        if (mTypes.contains("7"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_shopping));
        else if (!mTypes.contains("7"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_shopping));

        if (mTypes.contains("3"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_sports));
        else if (!mTypes.contains("3"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_sports));

        if (mTypes.contains("7"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_shopping));
        else if (!mTypes.contains("7"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_shopping));

        // Ids 4 and 6 use topic names written inline rather than taken from string resources.
        if (mTypes.contains("4"))
            FirebaseMessaging.getInstance().subscribeToTopic("kids_parents");
        else if (!mTypes.contains("4"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic("kids_parents");

        if (mTypes.contains("6"))
            FirebaseMessaging.getInstance().subscribeToTopic("arts_culture");
        else if (!mTypes.contains("6"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic("arts_culture");

        if (mTypes.contains("3"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_sports));
        else if (!mTypes.contains("3"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_sports));

        if (mTypes.contains("7"))
            FirebaseMessaging.getInstance().subscribeToTopic(context.getString(R.string.string_topic_shopping));
        else if (!mTypes.contains("7"))
            FirebaseMessaging.getInstance().unsubscribeFromTopic(context.getString(R.string.string_topic_shopping));

    }

}
