/*
 * Sends a Volley string request whose form body is the supplied map and attaches the token under a
 * header named "Bearer". The header is added only when the token is non-null and non-empty.
 */
package app.network

import app.net.callback.ApiCallback
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class AuthRequest(private val token: String?, isPost: Boolean, concatUrl: String, type: Int, private val callback: ApiCallback, method: Int, url: String, successListener: Response.Listener<String>, errorListener: Response.ErrorListener, private val body: Map<String, String>) : StringRequest(method, url, successListener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {

        val headers = HashMap<String, String>()
        if (!token.isNullOrEmpty()) {
            headers["Bearer"] = token!!
        }
      return headers
    }

    override fun getParams(): Map<String, String> = body
}
