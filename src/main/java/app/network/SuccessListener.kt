/*
 * Decides whether an HTTP success counts as success for the callback. Types 4, 5 and 10 pass the
 * raw body straight to onSuccess. Every other type must return JSON with "success" set to true;
 * otherwise the "error" field, or the default message, goes to onFailure.
 */
package app.network

import app.net.callback.ApiCallback
import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject
import com.zenlafen.gre.helpers.AppConfig

class SuccessListener(private val type: Int, private val callback: ApiCallback) : Response.Listener<String> {

    override fun onResponse(response: String){
        when(type) {
            4 -> callback.onSuccess(response)
            5 -> callback.onSuccess(response)
            10 -> callback.onSuccess(response)
            else -> {
                try {
                    val jsonResponse = JSONObject(response)
                    // A missing "success" key counts as false, so such a response goes to
                    // onFailure.
                    if (jsonResponse.optBoolean("success" ,false)) {
                        // On success the callback receives the original string, not the parsed
                        // object, so it must parse the JSON again itself.
                        callback.onSuccess(response)
                    } else {
                        callback.onFailure(jsonResponse.optString("error", AppConfig.DEFAULT_ERROR_MESSAGE))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    callback.onFailure(AppConfig.DEFAULT_ERROR_MESSAGE)
                }
            }
        }
    }
}
