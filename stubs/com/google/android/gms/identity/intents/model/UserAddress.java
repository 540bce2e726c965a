// Stand-in for Google Play services' UserAddress: the app reads nothing from it.
package com.google.android.gms.identity.intents.model;

public final class UserAddress {
    private UserAddress() {
    }
}
