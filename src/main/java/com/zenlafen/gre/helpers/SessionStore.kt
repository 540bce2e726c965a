package com.zenlafen.gre.helpers

import android.content.Context
import app.net.callback.ApiCallback
import app.network.NetworkCaller
import data.local.prefs.PreferenceStore

object SessionStore
{
    //Function to save email and token
    fun saveCredentials(email: String, token: String, context: Context)
    {
        // Email and token are stored under separate keys. Each call overwrites the previous
        // values.
        var pm = PreferenceStore(context)
        pm.putString(AppConfig.emailKey, email)
        pm.putString(AppConfig.tokenKey, token)
    }

    //Function to register the device, sending the saved email
    fun registerDevice(context: Context, checkCompleteListener: (Boolean, String) -> Unit)
    {
        var caller = NetworkCaller(context)
        // Sends the email saved by saveCredentials. The !! throws if getEmail returns null.
        caller.sendRequest(4, AuthCallback(checkCompleteListener), getEmail(context)!!)
    }

    //Get the email from saved preference
    fun getEmail(context: Context): String? {return PreferenceStore(context).getString(AppConfig.emailKey, "")}

    //Fetch cached json from preferencestore
    fun getCachedResponse(context: Context): String
    {
        // Defaults to "{}" so that callers parsing the result as a JSON object get an empty object
        // when nothing is cached.
        return PreferenceStore(context).getString(AppConfig.deviceResponseKey, "{}")!!
    }

    //Get the token from saved preference
    fun getToken(context: Context): String?
    {
        return PreferenceStore(context).getString(AppConfig.tokenKey, "")
    }

    //Function to save the response
    @JvmStatic
    fun saveResponse(context: Context, response: String){PreferenceStore(context).putString(AppConfig.deviceResponseKey, response)}

    //Network callback object
    class AuthCallback: ApiCallback
    {
        private val checkCompleteListener: (Boolean, String) -> Unit
        constructor(checkCompleteListener: (Boolean, String) -> Unit)
        {
            this.checkCompleteListener = checkCompleteListener
        }

        override fun onSuccess(response: String)
        {
            checkCompleteListener(true, response)
        }

        // The error text is dropped, and the listener receives AppConfig.defaultErrorMessageBlock
        // instead. The Boolean tells success from failure.
        override fun onFailure(error: String)
        {
            checkCompleteListener(false, AppConfig.defaultErrorMessageBlock)
        }
    }

}
