package com.gallemex.sdk.utils;

import io.sentry.event.Event;
import io.sentry.event.helper.ShouldSendEventCallback;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;
import io.sentry.event.interfaces.SentryInterface;
import io.sentry.event.interfaces.SentryStackTraceElement;

import java.util.Map;

/**
 * An event is sent only if some exception frame's module contains com.gallemex.sdk, so host-app
 * crashes are dropped.
 */
final class SdkEventFilter implements ShouldSendEventCallback {
    @Override
    public final boolean shouldSend(Event event) {
        for (Map.Entry<String, SentryInterface> entry : event.getSentryInterfaces().entrySet()) {
            if (entry.getValue() instanceof ExceptionInterface) {
                for (SentryException subException : ((ExceptionInterface) entry.getValue()).getExceptions()) {
                    for (SentryStackTraceElement traceLine : subException.getStackTraceInterface().getStackTrace()) {
                        if (traceLine.getModule().contains("com.gallemex.sdk")) return true;
                    }
                }
            }
        }
        // Events with no exception, such as plain messages, are never sent.
        return false;
    }
}
