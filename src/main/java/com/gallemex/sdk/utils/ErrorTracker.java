package com.gallemex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gallemex.sdk.R;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.BreadcrumbBuilder;

/**
 * Process-wide reporter that pairs an analytics tracker with an error client. It is built once on
 * first use and never rebuilt.
 */
public final class ErrorTracker {

    private static ErrorTracker instance = null;
    private final GoogleAnalytics analytics;
    private Tracker tracker;
    private SentryClient sentryClient;
    private static String sentryKey = "YOUR_SENTRY_KEY";

    /**
     * Synchronized so that concurrent first calls create only one instance. The first caller's
     * context configures it.
     */
    public synchronized static ErrorTracker getInstance(Context c) {
        if (instance == null)
            instance = new ErrorTracker(c);
        return instance;
    }

    private ErrorTracker(Context c) {
        analytics = GoogleAnalytics.getInstance(c.getApplicationContext());
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.hsdk_event_tracker);
            tracker.setAppVersion("1.6.5");
        }

        // The client factory gets the application context, so the long-lived client does not hold
        // on to a short-lived caller context.
        sentryClient = SentryClientFactory.sentryClient(c.getString(R.string.hsdk_sentry_url, sentryKey, "1.6.5"), new AndroidSentryClientFactory(c.getApplicationContext()));
        sentryClient.addTag("app_name", SdkUtils.getPackageName(c));
        // If package info is missing, only the version tags are left off and events are still
        // sent.
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(SdkUtils.getPackageName(c), 0);
            sentryClient.addTag("app_version", info.versionName);
            sentryClient.addTag("app_version_code", info.versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {}
        // Every event gets the release tag, and only events that pass the SDK stack filter are
        // sent.
        sentryClient.addBuilderHelper(new ReleaseTagHelper());
        sentryClient.addShouldSendEventCallback(new SdkEventFilter());
    }

    /**
     * A null context drops the report silently rather than throwing from an error path.
     */
    public static void reportException(Context c, Throwable e) {
        if (c != null) getInstance(c).sentryClient.sendException(e);
    }

    public static void reportMessage(Context c, String message) {
        if (c != null) getInstance(c).sentryClient.sendMessage(message);
    }

    public void recordBreadcrumb(String message) {
        sentryClient.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage(message).build());
    }

    public void sendEvent(String category, String action, String label, int value, boolean nonInteraction) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).setNonInteraction(nonInteraction).build());
    }

    /**
     * The event is marked non-interaction, and its label is reused as the breadcrumb message.
     */
    public void sendEventWithBreadcrumb(String category, String action, String label, int value) {
        sendEvent(category, action, label, value, true);
        sentryClient.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage(label).build());
    }

    public void trackScreen(String screen) {
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Empty on purpose. It is called where a caught exception is deliberately ignored.
     */
    public static void noop() {}
}
