// Stand-in for the Facebook server's accounts: those registered by LoginManager.registerTestAccount (tests only),
// by id, in registration order; a login signs in as the last one.
package com.facebook.internal;

import org.json.JSONObject;

import java.util.LinkedHashMap;

public final class TestAccounts {
    public static final LinkedHashMap<String, JSONObject> ACCOUNTS = new LinkedHashMap<>();
}
