// Stand-in for Google Pay's CardInfo: the app reads nothing from it.
package com.google.android.gms.wallet;

public final class CardInfo {
    private CardInfo() {
    }
}
