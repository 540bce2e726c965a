/*
 * Opens the Intercom messenger through the SDK client whenever the view it is attached to is
 * clicked.
 */
package com.zenlafen.gre.section_user_profile.activities

import android.view.View
import io.intercom.android.sdk.Intercom

internal object ShowMessengerClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        Intercom.client().displayMessenger()
    }
}
