/*
 * Sends analytics through the Adobe Mobile SDK. initialize binds the SDK to the application
 * context and sets the user identifier stored in SystemPreferences. Every tracking call attaches
 * default context data: the default locale's language and whether the session token is non-empty.
 * Process events are sent as actions named after the process, while pages are sent as states under
 * a "MobileApp/" prefix. The static pause and resume methods switch lifecycle data collection off
 * and on.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorvovex.docsafe.services.preferences.SystemPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.util.Ln;

@Singleton
public class SiteCatalystHelper {
    @Inject
    private Application application;

    @Inject
    private SystemPreferences systemPreferences;

    @Inject
    private SessionProvider sessionProvider;

    /**
     * The action name is the context value itself, e.g. trackProcessStarted("upload") sends action
     * "upload" with language, isLoggedIn, process "upload" and event "started". Keys are put after
     * the defaults, so a key named like a default would replace it.
     */
    private void sendTrackingData(final String contextDataKey,
                                  final String contextDataValue,
                                  final String key,
                                  final String value) {
        final Map<String, Object> contextData = defaultContextData();
        contextData.put(contextDataKey, contextDataValue);
        contextData.put(key, value);
        com.adobe.mobile.Analytics.trackAction(contextDataValue, contextData);
    }

    public static void pauseTracking() {
        com.adobe.mobile.Config.pauseCollectingLifecycleData();
    }

    public static void resumeTracking() {
        com.adobe.mobile.Config.collectLifecycleData();
    }

    private Map<String, Object> defaultContextData() {
        // A new map is built on each call, so no tracking call shares or changes another call's
        // context data.
        final Map<String, Object> contextData = new HashMap<>();
        contextData.put("language", Locale.getDefault().getLanguage());
        contextData.put("isLoggedIn", !sessionProvider.isTokenEmpty());
        return contextData;
    }

    public final void initialize() {
        com.adobe.mobile.Config.setContext(application);
        com.adobe.mobile.Config.setDebugLogging(true);

        com.adobe.mobile.Config.setUserIdentifier(systemPreferences.getSiteCatalystUserId());

        Ln.i("Initialized SiteCatalyst agent (debug: %s)", com.adobe.mobile.Config.getDebugLogging());
    }

    public final void trackProcessStarted(final String process) {
        sendTrackingData("process", process, "event", "started");
    }

    public final void trackProcessConfirmed(final String process) {
        sendTrackingData("process", process, "event", "confirmed");
    }

    public final void trackProcessSelected(final String process) {
        sendTrackingData("process", process, "event", "selected");
    }

    public final void trackProcessDeselected(final String process) {
        sendTrackingData("process", process, "event", "deselected");
    }

    public final void trackProcessFailed(final String process) {
        sendTrackingData("process", process, "event", "failed");
    }

    public final void trackPage(final String page) {
        // e.g. trackPage("Inbox") records the state "MobileApp/Inbox" with only the default
        // context data.
        com.adobe.mobile.Analytics.trackState("MobileApp/" + page, defaultContextData());
    }
}
