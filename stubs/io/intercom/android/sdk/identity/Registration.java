// Stand-in for the Intercom SDK (no chat service here): the identity a user is registered under.
package io.intercom.android.sdk.identity;

public class Registration {
    public String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
