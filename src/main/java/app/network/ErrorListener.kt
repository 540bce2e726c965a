/*
 * Turns a Volley failure into one message string for the callback. Type 5 forwards the raw
 * response body, or "err" when no body can be read. Every other type extracts the JSON "error"
 * field when it can, and falls back to the default message or the raw body otherwise.
 */
package app.network

import app.net.callback.ApiCallback
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zenlafen.gre.helpers.AppConfig
import java.nio.charset.Charset
import org.json.JSONObject

class ErrorListener(private val type: Int, private val callback: ApiCallback) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        when(type) {
            5 ->{
                try{
                    // Any missing piece throws here and lands in the catch: a null error, a null
                    // networkResponse or null data.
                    callback.onFailure(String(error!!.networkResponse.data, Charset.forName("UTF-8")))
                }catch(e:Exception){
                    callback.onFailure("err")
                }
            }
            else -> {
                var errorMsg = AppConfig.DEFAULT_ERROR_MESSAGE
                // Without a response body the message stays at the default; with one, the whole
                // body is decoded as UTF-8.
                error?.networkResponse?.data?.let { b ->
                    errorMsg = String(b, Charset.forName("UTF-8"))
                }
                try {
                    // An empty body and the default message both go out as the default message, so
                    // JSON parsing is skipped for them.
                    if (errorMsg == "" || errorMsg == AppConfig.DEFAULT_ERROR_MESSAGE) {
                        callback.onFailure(AppConfig.DEFAULT_ERROR_MESSAGE)
                    } else {
                        callback.onFailure(JSONObject(errorMsg).optString("error", AppConfig.DEFAULT_ERROR_MESSAGE))
                    }
                } catch (e: Exception) {
                    // A body that is not JSON (for example an HTML error page) is passed through
                    // unchanged.
                    callback.onFailure(errorMsg)
                }
            }
        }

    }
}
