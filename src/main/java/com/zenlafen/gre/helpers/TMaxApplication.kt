/*
 * Initialises the Intercom SDK with AppConfig credentials when the application process starts.
 */
package com.zenlafen.gre.helpers

import io.intercom.android.sdk.Intercom

class TMaxApplication: android.app.Application()
{
    override fun onCreate() {
        super.onCreate()

        Intercom.initialize(this, AppConfig.intercomApiKey, AppConfig.intercomAppId)
    }
}
