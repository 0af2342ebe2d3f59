package com.gallemex.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.StyleRes;

import com.gallemex.sdk.R;
import com.gallemex.sdk.requests.TransactionRequest;
import com.gallemex.sdk.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects all parameters necessary to perform a HoverAction and can then in turn return an Intent to initialize the SDK's
 * default USSD handling.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class HoverParameters {
    /**
     * Passed to the session as the "env" extra and to TransactionRequest.validateRequest. PROD_ENV
     * is the Builder default.
     */
    public static final int PROD_ENV = 0;
    public static final int DEBUG_ENV = 1;
    public static final int TEST_ENV = 2;

    /**
     * Private constructor for HoverParameters.
     *
     * Not accessible outside of this class; use Builder instead.
     *
     * @param builder HoverParameters.Builder object, presumably from a Builder() call
     */
    private HoverParameters(Builder builder) {
        // Validation only: no fields are kept. The object exists so that build() and buildIntent()
        // fail early.
        try {
            // Android API levels below 18 are rejected before the request itself is checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                throw new HoverConfigException(builder.appContext.getString(R.string.hsdk_log_android_version_err));
            TransactionRequest.validateRequest(builder.actionId, builder.simHni, builder.environment, builder.extras, builder.appContext);
            Log.println(Log.VERBOSE, "HoverParameters", builder.appContext.getString(R.string.hsdk_log_request_valid));
        } catch (HoverConfigException e) {
            // Wrapped so callers of build() and buildIntent() get an unchecked exception carrying
            // the config error text.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Builds up a set of parameters to send to a USSD Intent.
     *
     *     Use the setter methods and finish by calling the buildIntent method.
     *     All setters except the constructor are optional.
     */
    public static class Builder {
        /**
         * Defaults: timeout of 10000 ms, production environment, HoverTheme, and
         * TransactionRequest.DEFAULT_TIMEOUT for the final message.
         */
        private int theme = R.style.HoverTheme, environment = PROD_ENV, timeoutMs = 10000, finalMsgDisplayTime = TransactionRequest.DEFAULT_TIMEOUT;
        private String
                actionId = null,
                simHni = null,
                header = null,
                processingMessage = null;
        private boolean showUserStepDescriptions = false;

        /**
         * Both start empty and are sent as JSON strings. Putting the same key twice keeps the last
         * value.
         */
        private JSONObject extras, privateExtras;

        /**
         * callingContext decides whether NEW_TASK is needed. appContext is used for strings and as
         * the Intent's package context.
         */
        private final Context callingContext, appContext;

        /**
         * Instantiate a new Builder to build a set of parameters to send over Intent.
         *
         * @param context the calling context. USSD will be initiated from within this app.
         *                Throws IllegalArgumentException if null.
         */
        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Context must not be null");
            callingContext = context;
            appContext = context.getApplicationContext();
            extras = new JSONObject();
            privateExtras = new JSONObject();
        }

        /**
         * Set the USSD Action to run.
         *
         * Required. HoverParameters will throw an exception if an Action is not properly associated
         * with the application.
         *
         * @param a USSD Action id
         * @return the Builder, with the added argument set
         */
        public Builder request(String a) {
            actionId = a;
            return this;
        }

        /**
         * Optional, additional key-value pairs to pass into your Action.
         *
         * Developers can put any number of parameters in with this .extra() method.
         *
         * @param k key
         * @param v value
         * @return the Builder, with the added argument set
         */
        public Builder extra(String k, String v) {
            // A JSONException is logged and swallowed, so the builder chain continues without that
            // pair.
            try {
                extras.put(k, v);
            } catch (JSONException e) {
                Log.println(Log.ERROR, "HoverParameters", appContext.getString(R.string.hsdk_return_key_pair_err));
            }
            return this;
        }

        /**
         * Optional, additional PRIVATE key-value pairs to pass into your Action.
         *
         * Developers can put any number of parameters in with this .private_extra() method.
         * They are kept apart from the trivial extras.
         *
         * @param k key
         * @param v value
         * @return the Builder, with the added argument set
         */
        public Builder private_extra(String k, String v) {
            try {
                privateExtras.put(k, v);
            } catch (JSONException e) {
                Log.println(Log.ERROR, "HoverParameters", appContext.getString(R.string.hsdk_return_key_pair_err));
            }
            return this;
        }

        /**
         * Specific which sim to use, if the multiple available sims are relevant to the Action.
         *
         * @param s Sim HNI (mobile network code + mobile country code)
         * @return the Builder, with the added argument set
         */
        public Builder setSim(String s) {
            simHni = s;
            return this;
        }

        /**
         * Set to Prod, Debug or Test.
         *
         * PROD_ENV is default.
         *
         * @param e USSD environment
         * @return the Builder, with the added argument set
         */
        public Builder setEnvironment(int e) {
            environment = e;
            return this;
        }

        /**
         * Set a header to be displayed during the request.
         *
         * @param h the initial header
         * @return the Builder, with the added argument set
         */
        public Builder setHeader(String h) {
            header = h;
            return this;
        }

        /**
         * Set a message to show before the first step is completed.
         *
         * @param m the message to display
         * @return the Builder, with the added argument set
         */
        public Builder initialProcessingMessage(String m) {
            processingMessage = m;
            return this;
        }

        /**
         * Set to show user the description of the steps they navigate during the USSD session.
         * Default is set to false.
         *
         * @param displaySteps whether to show steps to user
         * @return the Builder, with the added argument set
         */
        public Builder showUserStepDescriptions(boolean displaySteps) {
            showUserStepDescriptions = displaySteps;
            return this;
        }

        /**
         * Set how long to show final response for success.
         *
         * @param m milliseconds
         * @return the Builder, with the added argument set
         */
        public Builder finalMsgDisplayTime(int m) {
            finalMsgDisplayTime = m;
            return this;
        }

        /**
         * Set a timeout for the request. Useful when you have a slow or unreliable USSD network.
         * Default is 10000 milliseconds.
         *
         * @param t milliseconds
         * @return the Builder, with the added argument set
         */
        public Builder timeout(int t) {
            timeoutMs = t;
            return this;
        }

        /**
         * @deprecated Use the finalMsgDisplayTime setting instead.
         *
         * Set whether the final response message will be displayed to the user upon success
         *
         * @param b whether or not to hide the final message displayed to the user
         * @return the Builder, with the added argument set
         */
        @Deprecated public Builder hideFinalUssd(boolean b) {
            // true sets the display time to 0. false keeps whatever time is already set.
            return finalMsgDisplayTime(b?0:finalMsgDisplayTime);
        }

        /**
         * Set a custom style for the Action.
         *
         * Developers who do not want to use Hover's default overlay can change the theme to match their apps.
         * Please see the HoverTheme attributes to see what can be customized.
         *
         * @param s a unique style
         * @return the Builder, with the added argument set
         */
        public Builder style(@StyleRes int s) {
            theme = s;
            return this;
        }

        /**
         * Generate a HoverParameters object containing all of the previously set values.
         *
         * @return HoverParameters based on all previously set parameters
         */
        public HoverParameters build() {
            return new HoverParameters(this);
        }

        /**
         * Convert all of the set parameters to an Intent, suitable for launching the SDK.
         *
         * @return an Intent ready for starting the SDK's internal SessionActivity
         */
        public Intent buildIntent() {
            // The instance is discarded; it is created only so invalid parameters throw before any
            // Intent is made.
            new HoverParameters(this);
            Intent i = new Intent(appContext, SessionActivity.class);
            // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(callingContext instanceof Activity))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This action name must match the one SessionActivity.handleIntent checks. Any other
            // action ends the session with an error.
            i.setAction(SdkUtils.getPackageName(appContext) + ".START_HOVER_REQUEST");
            i.putExtra("action_id", actionId)
                    .putExtra("sim_hni", simHni)
                    .putExtra("env", environment)
                    .putExtra("dev_style", theme)
                    .putExtra("final_msg_length", finalMsgDisplayTime)
                    .putExtra("timeout_ms", timeoutMs)
                    .putExtra("header_msg", header)
                    .putExtra("processing_msg", processingMessage)
                    .putExtra("show_desc", showUserStepDescriptions)
                    .putExtra("extras", extras.toString())
                    .putExtra("private_extras", privateExtras.toString());
            return i;
        }
    }
}
