/*
 * Deprecated holder for a user's name, ids, email and fcmToken, plus a static helper that returns
 * a JSON string for the current user. The two parts are independent: generateUserInfo reads no
 * instance, taking every value from the app-wide preference manager and the app version name, so
 * setting fields here never changes its output.
 */
package com.belvodor.phwando.model.user;

import android.util.Log;

import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UserInfo {
    private static String TAG = UserInfo.class.getSimpleName();
    private String name;
    private String userId;
    private String email;
    private String firebaseId;
    private String fcmToken;
    private String phwandoCashAccountId;

    public UserInfo() {
    }

    public UserInfo(String name, String email, String firebaseId, String fcmToken, String userId, String phwandoCashAccountId) {
        this.name = name;
        this.email = email;
        this.firebaseId = firebaseId;
        this.fcmToken = fcmToken;
        this.userId = userId;
        this.phwandoCashAccountId = phwandoCashAccountId;
    }

    /**
     * Puts each value under a snake_case key that differs from the field names, for example
     * email_address and userid, then returns the object's string form. Under org.json, a null
     * preference value removes its key instead of writing JSON null.
     */
    public static String generateUserInfo() {
        Log.i(TAG, "generateUserInfo()");
        String userInfo = AppConstants.DEFAULT;
        try {
            JSONObject userObject = new JSONObject();
            userObject.put("name", AppController.getInstance().getPrefManager().getName());
            userObject.put("email_address", AppController.getInstance().getPrefManager().getEmail());
            userObject.put("firebase_id", AppController.getInstance().getPrefManager().getFirebaseId());
            userObject.put("token", AppController.getInstance().getPrefManager().getFCMToken());
            userObject.put("userid", AppController.getInstance().getPrefManager().getUserId());
            userObject.put("version_name", AppController.getInstance().getAppVersionName());
            userObject.put("phwando_cash_account_id", AppController.getInstance().getPrefManager().getFirebaseId());

            // Assigned only after every put succeeds, so a failure part-way returns
            // AppConstants.DEFAULT rather than partial JSON.
            userInfo = userObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "generateUserInfo() JSON -> " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "generateUserInfo() -> " + e.toString());
        }
        return userInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirebaseId() {
        return firebaseId;
    }

    public void setFirebaseId(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getPhwandoCashAccountId() {
        return phwandoCashAccountId;
    }

    public void setPhwandoCashAccountId(String phwandoCashAccountId) {
        this.phwandoCashAccountId = phwandoCashAccountId;
    }
}
