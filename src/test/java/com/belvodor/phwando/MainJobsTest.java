package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.services.firebase.PhwandoMessaging;
import com.belvodor.phwando.ui.activities.AddEventActivity;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.WebViewActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MainJobsTest extends AppTest {

    private MainActivity main() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static void pressPositive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void feedbackIsPostedWithTheUserAndDateAndItsAnswerShown() throws Exception {
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        idle();
        ((EditText) main.findViewById(R.id.txtFeedback)).setText("More events in Zomba please");
        main.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> main.getString(R.string.string_feedback_success).equals(snackbar(main)));
        Map<String, String> sent = server.received("/users/feedback").get(0);
        assertEquals(userId, sent.get("userid"));
        assertEquals("More events in Zomba please", sent.get("feedback"));
        assertTrue(sent.get("datenow").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        idle();
        main.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> main.getString(R.string.string_feedback_fail).equals(snackbar(main)));
    }

    @Test
    public void userInfoQrHoldsTheUserEncryptedWithTheSettingsKey() throws Exception {
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_user_info));
        waitFor(() -> dialog() != null && ((ImageView) dialog().findViewById(R.id.ticket_qr)).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.ticket_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("phwando-local-qr-key".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        JSONObject user = new JSONObject(new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8));
        assertEquals(userId, user.getString("userid"));
        assertEquals("chikondi@mail.example", user.getString("email_address"));
    }

    @Test
    public void aboutShareEmailAndFacebookBuildTheirIntents() throws Exception {
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        assertTrue(message(dialog()).contains("Logged in as: chikondi@mail.example"));
        dialog().dismiss();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:18080/app"));
        waitFor(() -> server.user(userId).getInt("share_count") == 1);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
        Intent mail = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.phwando_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_facebook));
        assertEquals(Uri.parse("http://127.0.0.1:18080/pages/facebook"), started(main, Intent.ACTION_VIEW).getData());
    }

    @Test
    public void termsAreForcedOnFirstRunAndPolicyAndTermsOpenTheirPages() throws Exception {
        MainActivity main = main();
        assertTrue(message(dialog()).startsWith("Welcome to Phwando"));
        pressPositive();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("URL_TERMS_OF_SERVICE", terms.getBundleExtra("bundle").getString("url_tag"));
        assertEquals(0, AppController.getInstance().getPrefManager().getFirstRun());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacy_policy));
        pressPositive();
        assertEquals("URL_PRIVACY_POLICY", shadowOf(main).getNextStartedActivity().getBundleExtra("bundle").getString("url_tag"));
    }

    @Test
    public void startUpReportsTheDeviceAndTokenAndCreatesTheNotificationChannel() throws Exception {
        ShadowBuild.setDevice("TECNO-KC8"); // a phone that the device names database knows
        ShadowBuild.setModel("TECNO KC8");
        ShadowBuild.setManufacturer("TECNO");
        installPlayServices();
        signIn();
        AppController.getInstance().getPrefManager().setFCMToken("fcm-token-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.user(userId).has("model") && server.user(userId).has("version_name")
                && server.user(userId).has("operator") && server.user(userId).has("token"));
        JSONObject user = server.user(userId);
        assertEquals("8.2.11", user.getString("version_name"));
        assertEquals("fcm-token-1", user.getString("token"));
        assertEquals(Arrays.asList("TECNO", "TECNO KC8", "SPARK 4", "Chikondi Banda"), Arrays.asList(
                user.getString("manufacturer"), user.getString("model"), user.getString("device_name"), user.getString("name")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(PhwandoMessaging.TAG));
    }

    private static void choose(AddEventActivity add, int spinner, int position) {
        ((Spinner) add.findViewById(spinner)).setSelection(position);
    }

    private static void type(AddEventActivity add, int field, String text) {
        ((EditText) add.findViewById(field)).setText(text);
    }

    @Test
    public void aSharedPosterAndAValidFormAddTheEventWithItsPosterLink() throws Exception {
        signIn();
        Uri poster = Uri.parse("content://media/external/images/1");
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(poster, new ByteArrayInputStream(png.toByteArray()));
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, poster)).setup().get();
        waitFor(() -> ((Spinner) add.findViewById(R.id.spinner_event_type)).getCount() == 8
                && ((Spinner) add.findViewById(R.id.spinner_organisers)).getCount() == 4
                && ((Spinner) add.findViewById(R.id.spinner_locations)).getCount() == 5);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(add);
        add.onPrepareOptionsMenu(menu);
        int items = menu.size();
        add.onPrepareOptionsMenu(menu); // the overflow opened again
        assertEquals(items, menu.size());

        add.validateEvent(null);
        assertEquals(add.getString(R.string.string_choose_location), snackbar(add));
        choose(add, R.id.spinner_locations, 2);
        choose(add, R.id.spinner_organisers, 1);
        choose(add, R.id.spinner_event_type, 5);
        type(add, R.id.input_title, "x".repeat(51));
        add.validateEvent(null);
        assertEquals(add.getString(R.string.string_check_event_title_length), snackbar(add));
        type(add, R.id.input_title, "Zomba Plateau Fun Run");
        add.validateEvent(null);
        assertEquals(add.getString(R.string.string_enter_price), snackbar(add));
        type(add, R.id.input_price, "1500");
        type(add, R.id.input_start_date, "2027-03-06");
        type(add, R.id.input_end_date, "2027-03-06");
        type(add, R.id.input_start_time, "07:00");
        add.validateEvent(null);
        assertEquals(add.getString(R.string.string_choose_end_time), snackbar(add));
        type(add, R.id.input_end_time, "11:00");
        type(add, R.id.input_description, "");
        add.validateEvent(null);
        assertEquals(add.getString(R.string.string_check_event_description), snackbar(add));
        type(add, R.id.input_description, "A 10 km run on the plateau.");
        add.validateEvent(null);

        waitFor(() -> server.events().size() == 6 && server.events().get(5).has("media_link"));
        JSONObject added = server.events().get(5);
        assertEquals("Zomba Plateau Fun Run", added.getString("title"));
        assertEquals("2", added.getString("location_id"));
        String link = added.getString("media_link");
        assertTrue(link.startsWith("http://127.0.0.1:18080/images/"));
        assertTrue(server.images.containsKey(link.substring(link.lastIndexOf('/') + 1)));
        List<Map<String, String>> posted = server.received("/events/add");
        assertEquals("chikondi@mail.example", posted.get(0).get("email_address"));
    }
}
