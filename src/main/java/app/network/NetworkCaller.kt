/*
 * Builds and queues every API call, selecting the endpoint and its arguments by a numeric type
 * code. sendRequest appends the caller's strings to an endpoint constant and string-resource
 * fragments, then appends the device and app parameters built by buildQueryString. It wraps the
 * result in an AuthRequest carrying the stored auth token and a password body where one applies.
 * Results go to the same callback through SuccessListener and ErrorListener, which interpret the
 * response by the same type code. All instances share one static request queue.
 */
package app.network

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.net.callback.ApiCallback
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.facebook.AccessToken
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.SessionStore
import data.local.prefs.PreferenceStore
import java.net.URLEncoder

class NetworkCaller(private val context: Context) {

    companion object {
        /**
         * These types are sent with a retry policy that allows no retries, so a failed attempt is
         * never resent.
         */
        private val noRetryTypes = listOf(6, 9, 10, 5, 7)
        /**
         * This queue is static, so every NetworkCaller adds to the same queue; it is created
         * lazily on the first send.
         */
        private var requestQueue: RequestQueue? = null
    }

    private fun encode(text: String): String = URLEncoder.encode(text, "utf-8")

    /**
     * The number of strings each type needs is fixed: types 1, 2, 3, 5 and 6 read two, type 10
     * reads three, and types 11 and 12 read none. Passing fewer than that throws an index
     * exception.
     */
    fun sendRequest(type: Int, callback: ApiCallback, vararg strings: String) {
        var url = ""
        // The password goes in the request body, never in the URL.
        val body = HashMap<String, String>()
        when (type) {
            1 -> {
                // Types 1, 2 and 10 put strings[1] (or strings[2] for type 10) into the POST body
                // as "password".
                url = AppConfig.APICreateAuthUser + context.getString(R.string.network_call_str_email) + encode(strings[0])
                body["password"] = strings[1]
            }
            2 -> {
                url = AppConfig.APIValidateAuthUser + context.getString(R.string.network_call_str_email) + encode(strings[0])
                body["password"] = strings[1]
            }
            3 ->
                url = AppConfig.APICreateOrValidateUser + context.getString(R.string.network_call_str_email) + encode(strings[0]) + context.getString(R.string.network_call_str_access_token) + AccessToken.getCurrentAccessToken().token + context.getString(R.string.network_call_str_access_id) + encode(strings[1])
            4 ->
                url = AppConfig.APIDeviceCheck + context.getString(R.string.network_call_str_email) + encode(strings[0])
            5 ->
                url = AppConfig.APIUpdateTimestamp + context.getString(R.string.network_call_str_time_stamp_upd) + encode(strings[0]) + context.getString(R.string.network_call_str_time_stamp_sync) + encode(strings[1])
            // The strings[1] argument here, and strings[0] for type 7, are appended without
            // encode, so the caller's text reaches the URL as given.
            6 ->
                url = AppConfig.APIAddStripeCustomer + context.getString(R.string.network_call_str_stripe_token) + encode(strings[0]) + context.getString(R.string.network_call_str_p_id) + strings[1]
            7 ->
                url = AppConfig.APISync + context.getString(R.string.network_call_str_sync_object) + strings[0]
            8 ->
                url = AppConfig.APIPreferences + context.getString(R.string.network_call_str_preferences_object) + encode(strings[0])
            9 ->
                url = AppConfig.APIResetPassword + context.getString(R.string.network_call_str_email) + encode(strings[0])
            10 -> {
                url = AppConfig.APIResetPassword + context.getString(R.string.network_call_str_email) + encode(strings[0]) + context.getString(R.string.network_call_str_otp) + encode(strings[1])
                body["password"] = strings[2]
            }
            11 ->
                url = AppConfig.APIPurchases
            12 ->
                url = AppConfig.APICancelSubscription
            13 ->
                url = AppConfig.APIPhoneVerification + context.getString(R.string.network_call_str_phone_num) + encode(strings[0])
            14 ->
                url = AppConfig.APIPhoneVerification + context.getString(R.string.network_call_str_phone_num_code) + encode(strings[0])
        }
        // Each appended pair starts with "&", so the device parameters follow whatever the
        // endpoint and fragments already contain.
        url += buildQueryString(arrayListOf())
        // URLEncoder turns spaces into "+", so any spaces left at this point come from the
        // unencoded parts, such as the resource fragments or the raw type 6 and 7 arguments.
        url = url.replace(" ", "%20")
        // Only type 11 is sent as GET; every other type, including 12, is a POST.
        val isPost = type != 11
        // The token defaults to "", and AuthRequest then sends no "Bearer" header.
        val token = PreferenceStore(context).getString(AppConfig.PREF_AUTH_TOKEN, "")
        val request = AuthRequest(token, isPost, url, type, callback, if(isPost){ Request.Method.POST } else Request.Method.GET, url, SuccessListener(type, callback), ErrorListener(type, callback), body)
        if (noRetryTypes.contains(type)) {
            request.setRetryPolicy(DefaultRetryPolicy(0, 0, 1.0f))
        }
        // The application context is used so the shared queue does not hold on to the Context of
        // whichever caller created it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.applicationContext)
        requestQueue!!.add(request)
    }

    @SuppressLint("HardwareIds")
    fun buildQueryString(params: ArrayList<Pair<String, String>>): String {
        val deviceID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        params.add(Pair("src", encode(AppConfig.PLATFORM_IDENTIFIER)))
        params.add(Pair("app_id", encode(AppConfig.APP_ID.toString())))
        params.add(Pair("d_type", encode(context.resources.getString(AppConfig.DEVICE_TYPE_IDENTIFIER))))
        params.add(Pair("d_name", encode(Build.MODEL)))
        params.add(Pair("os_version", encode(Build.VERSION.SDK_INT.toString())))
        params.add(Pair("d_id", encode(deviceID)))
        params.add(Pair("app_v", encode("2021.03")))
        params.add(Pair("app_b", encode(14.toString())))

        //optional
        val email = SessionStore.getEmail(context)
        // The email pair is added only when the session holds a non-blank email, so signed-out
        // calls omit it.
        if(!email.isNullOrBlank()){
            params.add(Pair("email", encode(email)))
        }

        val sb = StringBuilder()
        // For example, the pairs (src, a) and (app_id, 7) produce "&src=a&app_id=7".
        for (i in params.indices) {
            val item = params[i]
            sb.append("&").append(item.first).append("=").append(item.second)
        }
        return sb.toString()
    }

}
