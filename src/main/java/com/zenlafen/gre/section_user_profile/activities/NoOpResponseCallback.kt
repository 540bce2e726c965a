/*
 * Implements the API callback by discarding both the success response and any failure description.
 */
package com.zenlafen.gre.section_user_profile.activities

import app.net.callback.ApiCallback

internal class NoOpResponseCallback : ApiCallback {
    override fun onSuccess(response: String?) {
        // Ignore.
    }

    override fun onFailure(description: String?) {
        // Ignore.
    }
}
