package com.belvodor.phwando;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.belvodor.phwando.app.AppController;
import com.google.android.gms.common.GoogleSignatureVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Base of the job tests: the server replacement runs on the settings' port, back in its seeded
 * state for every test, and the user is signed in as the server's user. All share one Robolectric
 * sandbox (the server is started once), with real drawing so that the QR codes can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.GoogleSigned.class)
public abstract class AppTest {

    /** The device's part: Google's signature check passes on a package that a test installs. */
    @Implements(GoogleSignatureVerifier.class)
    public static class GoogleSigned {
        @Implementation
        protected static boolean zzb(android.content.pm.PackageInfo info, boolean googleOnly) {
            return true;
        }
    }

    /** Installs Google Play services and the Play Store, as a phone that has them. */
    protected static void installPlayServices() {
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            info.versionCode = 230000000;
            info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("00")};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    protected static StandInServer server;
    protected String userId;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = StandInServer.start();
        else server.reset();
        userId = null;
    }

    /** Each test's application initialises Firebase anew. */
    @After
    public void clearFirebase() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** Registers a user on the server and keeps it as LoginActivity does. */
    protected String signIn() throws Exception {
        org.json.JSONArray reply = new org.json.JSONArray(post("/users/register", "firebase_id=uid-1&name=Chikondi%20Banda&email_address=chikondi%40mail.example"));
        userId = reply.getString(2);
        AppController.getInstance().getPrefManager().setUserId(userId);
        AppController.getInstance().getPrefManager().setName("Chikondi Banda");
        AppController.getInstance().getPrefManager().setEmail("chikondi@mail.example");
        return userId;
    }

    /** A call to the server replacement made by the test itself, as another client would. */
    protected static String post(String path, String form) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + StandInServer.PORT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Runs the main looper until the condition holds (Volley answers there), at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Exception ignored) {
                // not there yet
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }

    /** The text of the Snackbar the screen shows, or null. */
    protected static String snackbar(android.app.Activity activity) {
        idle();
        android.view.View text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((android.widget.TextView) text).getText().toString();
    }

    private static android.view.View find(android.view.View view, int id) {
        if (view.getId() == id) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the list out so that its rows are views, and gives the row views. */
    protected static java.util.List<android.view.View> rows(androidx.recyclerview.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(40000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        java.util.List<android.view.View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The texts of one view id in each row of the list. */
    protected static java.util.List<String> texts(androidx.recyclerview.widget.RecyclerView list, int id) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.view.View row : rows(list)) texts.add(((android.widget.TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * The app's dialog shown last, with its message text. Without Play services, Google's own
     * dialog (a platform AlertDialog) may show after it, as on a device.
     */
    protected static androidx.appcompat.app.AlertDialog dialog() {
        idle();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof androidx.appcompat.app.AlertDialog) return (androidx.appcompat.app.AlertDialog) shown.get(i);
        return null;
    }

    protected static String message(android.app.Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The next Intent the screen started with this action, skipping others (permission requests). */
    protected static android.content.Intent started(android.app.Activity activity, String action) {
        for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    protected static void grant(String... permissions) {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static void idle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
