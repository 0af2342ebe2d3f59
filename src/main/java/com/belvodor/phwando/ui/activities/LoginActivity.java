package com.belvodor.phwando.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.util.database.PrefManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user in with a Google account and Firebase, registers the user with the server and
 * keeps the id it gives, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int RC_SIGN_IN = 9001;

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progress = findViewById(R.id.progress_sign_in);
        findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(AppController.getInstance().getGoogleSignInClient().getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!task.isSuccessful()) {
            Log.e(TAG, "onActivityResult() -> " + task.getException());
            showError();
            return;
        }
        progress.setVisibility(View.VISIBLE);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(task.getResult().getIdToken(), null))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> result) {
                        if (result.isSuccessful()) registerUser(result.getResult().getUser());
                        else showError();
                    }
                });
    }

    /** The server answers [status, message, user id]; only then is the user kept. */
    private void registerUser(final FirebaseUser user) {
        StringRequest request = new StringRequest(Request.Method.POST, AppController.getInstance().getURL("URL_REGISTER_USER"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray reply = new JSONArray(response);
                            if (!reply.getString(1).contains("success")) throw new IllegalStateException(reply.getString(1));
                            PrefManager prefs = AppController.getInstance().getPrefManager();
                            prefs.setUserId(reply.getString(2));
                            prefs.setName(user.getDisplayName());
                            prefs.setEmail(user.getEmail());
                            prefs.setFirebaseId(user.getUid());
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } catch (Exception e) {
                            Log.e(TAG, "registerUser() -> " + e);
                            signOutWithError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "registerUser() -> " + error);
                        signOutWithError();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("firebase_id", user.getUid());
                params.put("name", user.getDisplayName());
                params.put("email_address", user.getEmail());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }

    private void signOutWithError() {
        FirebaseAuth.getInstance().signOut();
        showError();
    }

    private void showError() {
        progress.setVisibility(View.GONE);
        Snackbar.make(findViewById(R.id.login_coordinator), R.string.string_sign_in_failed, Snackbar.LENGTH_LONG).show();
    }
}
