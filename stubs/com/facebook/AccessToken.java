// Stand-in for the Facebook SDK's AccessToken: the token LoginManager issues for a registered test account.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    final String userId;

    public AccessToken(String accessToken, String userId) {
        this.token = accessToken;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Memory only in this stub; the SDK also caches and broadcasts the current token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
