package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.ui.activities.LauncherActivity;
import com.belvodor.phwando.ui.activities.LoginActivity;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.QRViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTest {

    private static Class<?> nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : (Class<?>) classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in through LoginActivity with the account the device's picker gives back. */
    private LoginActivity signInThroughLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_sign_in).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, picker.intent.getAction());
        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "thoko@mail.example").putExtra("displayName", "Thoko Phiri");
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, account);
        return login;
    }

    @Test
    public void signingInStoresTheServersIdThenAStartGoesStraightToMain() throws Exception {
        assertEquals(LoginActivity.class, nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get()));

        LoginActivity login = signInThroughLogin();
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class, nextScreen(login));
        String stored = AppController.getInstance().getPrefManager().getUserId();
        assertEquals("Thoko Phiri", server.user(stored).getString("name"));
        assertEquals("thoko@mail.example", AppController.getInstance().getPrefManager().getEmail());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), AppController.getInstance().getPrefManager().getFirebaseId());

        assertEquals(MainActivity.class, nextScreen(Robolectric.buildActivity(LauncherActivity.class).setup().get()));
    }

    @Test
    public void aFailedRegistrationLeavesTheUserOnLogin() throws Exception {
        server.stop();
        try {
            LoginActivity login = signInThroughLogin();
            waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
            assertEquals(false, login.isFinishing());
            assertEquals("0", AppController.getInstance().getPrefManager().getUserId());
        } finally {
            server = null;
        }
    }

    @Test
    public void signingOutFromMainClearsTheUserAndOpensLogin() throws Exception {
        LoginActivity login = signInThroughLogin();
        waitFor(() -> login.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sign_out));
        waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class, nextScreen(main));
        assertEquals("0", AppController.getInstance().getPrefManager().getUserId());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void qrViewShowsOneQrPerTicket() throws Exception {
        JSONArray tickets = new JSONArray()
                .put(new JSONObject().put("title", "Flames Friendly Match").put("ticket_type", "Open stand").put("reference", "A1"))
                .put(new JSONObject().put("title", "Flames Friendly Match").put("ticket_type", "Covered stand").put("reference", "A2"));
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("response", tickets.toString());
        QRViewActivity qr = Robolectric.buildActivity(QRViewActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
        ViewGroup holder = qr.findViewById(R.id.qr_holder);
        assertEquals(2, holder.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView image = holder.getChildAt(i).findViewById(R.id.ticket_qr);
            waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
            assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
    }
}
