/*
 * Opens one of three fixed pages in a WebView, picked by the "url_tag" string in the launching
 * intent's "bundle" extra, with the action bar title taken from that bundle's "title". Each tag
 * maps to the address that AppController.getURL returns, or to a built-in address when that result
 * is empty. initWebView sets up the view and then loads the page, so the load happens inside
 * onCreate. Any failure there, such as an unknown or missing tag or a missing bundle, is caught
 * and logged, and the view stays blank.
 */
package com.belvodor.phwando.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppController;

public class WebViewActivity extends AppCompatActivity {

    private static String TAG = WebViewActivity.class.getSimpleName();

    private WebView webView;
    /**
     * Set first by loadURL from the intent, then replaced by savedInstanceState in onCreate when
     * the activity is recreated.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        try {

            // Inside the try, so a theme without an action bar only causes a log entry.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            initWebView();

            if (savedInstanceState == null) {
                Log.e(TAG, "Null Bundle");
            } else {
                bundle = savedInstanceState;
            }
        } catch (Exception ex) {
            Log.e(TAG, "onCreate(): " + ex.toString());
        }

    }

    private void initWebView() {
        webView = findViewById(R.id.web_policy);

        // set chrome client
        webView.setWebChromeClient(new MyWebChromeClient(this));
        // set web view client
        webView.setWebViewClient(new WebViewClient());
        // Cache
        webView.clearCache(true);
        // Cache, including disk files because of the true argument, and back history are cleared
        // before any load, so each opening fetches the page again.
        webView.clearHistory();
        // Extras
        webView.setHorizontalScrollBarEnabled(false);
        // Loading comes last, so the chrome and view clients set above are in place for the first
        // page.
        loadURL();
    }

    private void loadURL() {
        // init bundle with the intent passed url
        bundle = getIntent().getBundleExtra("bundle");
        // get the url TAG
        String urlTag = bundle.getString("url_tag");
        // set title
        getSupportActionBar().setTitle(bundle.getString("title"));
        // A missing "url_tag" makes urlTag null, and switching on a null string throws a
        // NullPointerException that onCreate catches.
        switch (urlTag) {
            // Each case calls getURL with its own key and uses the built-in address only when the
            // result equals the empty string.
            case "URL_PRIVACY_POLICY":
                // load privacy policy page
                webView.loadUrl(
                        AppController.getInstance()
                                .getURL("URL_PRIVACY_POLICY")
                                .equals("") ?
                                        "https://links.example/privacy-policy" :
                                        AppController.getInstance()
                                                .getURL("URL_PRIVACY_POLICY")
                );
                break;
            case "URL_TICKETS_HELP":
                // load tickets help page
                webView.loadUrl(AppController.getInstance()
                                .getURL("URL_TICKETS_HELP")
                                .equals("") ?
                                        "https://docs.example/app/tickets_help.html"
                                        : AppController.getInstance()
                                                .getURL("URL_TICKETS_HELP")
                );
                break;
            case "URL_TERMS_OF_SERVICE":
                // load terms of service page
                webView.loadUrl(AppController.getInstance()
                                .getURL("URL_TERMS_OF_SERVICE")
                                .equals("") ?
                                        "https://links.example/terms-of-service"
                                        : AppController.getInstance()
                                                .getURL("URL_TERMS_OF_SERVICE")
                );
                break;
            default:
                // Thrown up through initWebView to the catch in onCreate, which logs it and leaves
                // the page blank.
                throw new IllegalArgumentException("URL not implemented : TAG -> " + urlTag);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the activity; super still runs for every item and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the activity context but overrides nothing, so it behaves like a plain
     * WebChromeClient.
     */
    private class MyWebChromeClient extends WebChromeClient {
        Context context;

        MyWebChromeClient(Context context) {
            this.context = context;
        }
    }
}
