package com.belvodor.phwando.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppController;
import com.github.sumimakito.awesomeqr.AwesomeQRCode;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows each ticket of the bundle's "response" (a JSON array of ticket objects) as its QR, built
 * as TicketsActivity builds a paid ticket's QR: the ticket with the device id, AES-encrypted.
 */
public class QRViewActivity extends AppCompatActivity {

    private static final String TAG = QRViewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_view);
        setSupportActionBar(findViewById(R.id.toolbar_qr));
        getSupportActionBar().setTitle(R.string.string_display_ticket);

        String key = AppController.getInstance().getAESKey();
        if (key.equals("")) key = AppController.getInstance().getPrefManager().getAESKey();
        if (key.equals("aes_key")) {
            showMessage(getString(R.string.string_no_encryption_key_returned));
            return;
        }
        TicketsActivity.setEncryptionKey(key);

        ViewGroup holder = findViewById(R.id.qr_holder);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        try {
            JSONArray tickets = new JSONArray(getIntent().getBundleExtra("bundle").getString("response"));
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.getJSONObject(i);
                View row = getLayoutInflater().inflate(R.layout.dialog_qr_ticket, holder, false);
                ((TextView) row.findViewById(R.id.event_ticket_type)).setText(ticket.getString("title") + "\n" + ticket.getString("ticket_type"));
                final ImageView qr = row.findViewById(R.id.ticket_qr);
                holder.addView(row);
                String payload = ticket.put("imei", AppController.getInstance().getDeviceImei()).toString();
                new AwesomeQRCode.Renderer().contents(TicketsActivity.encrypt(payload)).size(500).margin(20)
                        .logoScale(0.3f).dotScale(1).logo(logo)
                        .renderAsync(new AwesomeQRCode.Callback() {
                            @Override
                            public void onRendered(AwesomeQRCode.Renderer renderer, final Bitmap bitmap) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        qr.setImageBitmap(bitmap);
                                    }
                                });
                            }

                            @Override
                            public void onError(AwesomeQRCode.Renderer renderer, Exception e) {
                                Log.e(TAG, "onCreate() qr -> " + e);
                                showMessage(getString(R.string.string_qr_code_no_generate));
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate() -> " + e);
            showMessage(getString(R.string.string_qr_code_no_generate));
        }
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(R.id.qr_coordinator), message, Snackbar.LENGTH_LONG).show();
    }
}
