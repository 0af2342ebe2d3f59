package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Authentication, a sign-in service that is not served here. A Google
 * credential signs its account in; the user is kept in SharedPreferences until signOut().
 */
public class FirebaseAuth {

    private static final String PREFS = "firebase_auth_standin";
    private static FirebaseAuth instance;
    private final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One instance for the default FirebaseApp. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", ""), prefs.getString("name", ""));
    }

    /** The user's id is derived from the account's e-mail, so the same account keeps its id. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = UUID.nameUUIDFromBytes(credential.email.getBytes()).toString().replace("-", "").substring(0, 28);
        prefs.edit().putString("uid", uid).putString("email", credential.email).putString("name", credential.name).apply();
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }

    public void signOut() {
        prefs.edit().clear().apply();
    }
}
