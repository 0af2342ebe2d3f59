package com.gallemex.sdk.utils;

import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventBuilderHelper;

final class ReleaseTagHelper implements EventBuilderHelper {
    @Override
    public final void helpBuildingEvent(final EventBuilder eventBuilder) {
        // Every built event gets the same release string as the tracker's app version.
        eventBuilder.withRelease("1.6.5");
    }
}
