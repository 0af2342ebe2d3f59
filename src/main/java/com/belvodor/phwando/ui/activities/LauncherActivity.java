/*
 * Sends the user on at start-up: to LoginActivity when FirebaseAuth has no current user, otherwise
 * to MainActivity.
 */
package com.belvodor.phwando.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.belvodor.phwando.R;

public class LauncherActivity extends AppCompatActivity {

    private static String TAG = LauncherActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        Log.i(TAG, "onCreate()");

        Intent nextActivityIntent;

        if(FirebaseAuth.getInstance().getCurrentUser() == null){
            // not logged in
            nextActivityIntent = new Intent(LauncherActivity.this, LoginActivity.class);
        }
        else {
            // logged in
            nextActivityIntent = new Intent(LauncherActivity.this, MainActivity.class);
        }
        startActivity(nextActivityIntent);
        // Finishing right after starting the next screen means back from that screen does not land
        // here, and the sign-in check runs only when this activity is created.
        finish();
    }
}
