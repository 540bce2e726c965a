// Stand-in for the Intercom SDK (no chat service here): keeps the registered user, its attributes and the
// logged events, and records each time the messenger is opened.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    private static Intercom client;
    public String userId;
    public final Map<String, Object> attributes = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    public int messengerOpened;

    public static void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static Intercom client() {
        return client;
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        // The metadata is dropped here and only the name is kept, unlike the Intercom SDK, which
        // sends it with the event.
        events.add(name);
    }

    public void updateUser(UserAttributes userAttributes) {
        attributes.putAll(userAttributes.attributes);
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.userId;
    }

    public void displayMessenger() {
        messengerOpened++;
    }
}
