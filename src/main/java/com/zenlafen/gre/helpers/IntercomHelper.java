/*
 * Sends user identity, custom attributes and events to the Intercom SDK client through static
 * calls that share no state. Every event carries the map from timestampData, which stamps the
 * current time as text in GMT. registerUser identifies the user before it sends attributes and its
 * event, so what follows is tied to that user. The other setters each send a single custom
 * attribute in one updateUser call.
 */
package com.zenlafen.gre.helpers;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class IntercomHelper {

    public static void logAppOpened() {
        Intercom.client().logEvent("app_opened", timestampData());
    }

    public static void updateGoal(int qpdGoal) {
        UserAttributes userAttributes = new UserAttributes.Builder()
                .withCustomAttribute("qpd_goal", qpdGoal)
                .build();

        Intercom.client().updateUser(userAttributes);
    }

    /**
     * A new formatter is built on each call, so no instance is shared between threads. The pattern
     * gives a 24-hour "yyyy-MM-dd HH:mm:ss" string in GMT whatever the device's time zone.
     */
    public static Map<String, Object> timestampData() {
        Map<String, Object> data = new HashMap<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        data.put("datetime", sdf.format(new Date()));
        return data;
    }

    public static void logPackageInfoViewed() {
        Intercom.client().logEvent("package_info_viewed_gre", timestampData());
    }

    /**
     * Registration comes first so that the following attribute update and event are recorded
     * against this user ID; email, product and platform then go in one update.
     */
    public static void registerUser(String userId, String email) {

        Intercom.client().registerIdentifiedUser(Registration.create().withUserId(userId));

        UserAttributes userAttributes = new UserAttributes.Builder()
                .withEmail(email)
                .withCustomAttribute("product", "gre")
                .withCustomAttribute("platform", "android")
                .build();
        Intercom.client().updateUser(userAttributes);
        Intercom.client().logEvent("user-registered-intercom", timestampData());
    }

    public static void setLastFcAnswered(String lastFcPosition) {

        UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttribute("last_fc_answered", lastFcPosition).build();

        Intercom.client().updateUser(userAttributes);
    }

    public static void setLastMcAnswered(String lastMcPosition) {
        UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttribute("last_mc_answered", lastMcPosition).build();

        Intercom.client().updateUser(userAttributes);
    }

    public static void setPaidUser(boolean isPaidUser) {
        UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttribute("paid_user_gre", isPaidUser).build();
        Intercom.client().updateUser(userAttributes);
    }
}
