/*
 * Runs a multi-page login flow: a pager holds fragments, looked up by page index, for sign-in
 * (page 1), OTP sending (page 2) and OTP checking (page 3), and also offers Facebook login.
 * Fragments call back into the public validation, paging and messaging methods, and the activity
 * copies input between them as pages advance. Both login paths end in onLoginSuccess, which stores
 * the session and calls onBackPressed. That method reads the stored token: with a token the
 * activity finishes with RESULT_OK and an onboarding flag, and without one it moves back a page or
 * cancels from page 0.
 */
package com.zenlafen.gre.section_login.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.snackbar.Snackbar
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.CustomViews.NoSwipeViewPager
import com.zenlafen.gre.helpers.IntercomHelper
import com.zenlafen.gre.helpers.SessionStore
import app.net.callback.ApiCallback
import app.network.NetworkCaller
import app.pager.TabPagerAdapter
import app.login.verify.SendOtpFragment
import app.login.verify.SignInFragment
import app.login.verify.OtpVerifyFragment
import org.json.JSONException
import org.json.JSONObject
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Set in onLoginSuccess and read by onBackPressed, which returns it as the "showOnboarding"
     * extra.
     */
    private var onboardingRequested: Boolean = false
    lateinit var progressBar: ProgressBar
    /**
     * Assigned in setupViewPager, so any page lookup before onCreate has run would throw.
     */
    lateinit var adapter: TabPagerAdapter
    /**
     * Created in setupFacebookLogin; onActivityResult hands every result to it.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * With a minimum of 5, "abc12" is long enough and "ab12" is not.
     */
    val passwordMinLength = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because every later step finds its views by id.
        setContentView(R.layout.activity_login)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyle)
        setupViewPager()
        setupFacebookLogin()
        observeKeyboard()
    }

    fun showMessage(message: String, duration: Int) {
        // Failures here are caught inside hideKeyboard, so the snackbar is still shown when no
        // view has focus.
        hideKeyboard()
        Snackbar.make(findViewById<LinearLayout>(R.id.linearLayoutLogin), message, duration).show()
    }

    private fun observeKeyboard() {

        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener   {
            override fun onVisibilityChanged(isKeyboardOpen: Boolean) {
                val logo = findViewById<ImageView>(R.id.imageViewLogo)
                // INVISIBLE keeps the logo's space in the layout while the keyboard is open, so
                // the views around it don't move.
                logo.visibility = if (isKeyboardOpen)  {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }
        })
    }

    /**
     * Returns "" when the sign-in fragment is not registered yet or the cast fails.
     */
    private fun readSignInput(): String {
        var email: String = ""
        try {
            // Page 1 holds SignInFragment; a different fragment type at that index makes the cast
            // throw, which is caught below.
            val signInFrag = adapter.getRegisteredFragment(1) as SignInFragment?
            if (signInFrag != null) {
                email = signInFrag.getEmail()

            }
        } catch (ignore: Exception) {

        }
        return email
    }


    private fun setupFacebookLogin() {

        // The SDK sends login results to this manager only when onActivityResult passes them on.
        callbackManager = CallbackManager.Factory.create()

        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {

            }

            // A Facebook login only fetches the profile here; the app session is made later, from
            // the server's reply to the request sent below.
            override fun onSuccess(loginResult: LoginResult) {

                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken, object : GraphRequest.GraphJSONObjectCallback {
                        override fun onCompleted(jsonObject: JSONObject?, graphResponse: GraphResponse?) {
                            try {
                                // If the profile has no email or the object is null, this throws,
                                // the outer catch prints it, and no server request is sent.
                                val email: String = jsonObject!!.getString("email")
                                val networkCaller = NetworkCaller(this@LoginActivity)

                                val callback = object : ApiCallback {
                                    override fun onSuccess(response: String) {
                                        try {
                                            val obj = JSONObject(response)
                                            // optString turns a JSON boolean into text, so both
                                            // {"success":true} and {"success":"true"} pass, and a
                                            // missing field counts as "false".
                                            if (obj.optString("success", "false") == "true") {
                                                /*Get user details*/
                                                val userId = obj.optInt("user_id", -1)
                                                val token = obj.optString("token")
                                                val showOnboarding = obj.optBoolean("onboarding", false)

                                                onLoginSuccess(userId, email, token, showOnboarding)
                                            } else {
                                                Snackbar.make(findViewById<View>(R.id.rootView), obj.optString("error", AppConfig.defaultErrorMessage), Snackbar.LENGTH_LONG).show()
                                                // Logging out of Facebook on a rejected login means
                                                // the next attempt starts a fresh Facebook login.
                                                LoginManager.getInstance().logOut()
                                            }
                                        } catch (e: JSONException) {
                                            LoginManager.getInstance().logOut()
                                            e.printStackTrace()
                                        }
                                    }

                                    override fun onFailure(error: String) {
                                        // Clearing the not-touchable flag lets the window accept
                                        // touches again once the request has failed.
                                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                        progressBar.visibility = View.GONE
                                        Snackbar.make(findViewById<View>(R.id.rootView), error, Snackbar.LENGTH_LONG).show()
                                        LoginManager.getInstance().logOut()
                                    }

                                }

                                val userId: String = jsonObject.optString("id", "")
                                // Sends the Facebook email and the Facebook profile id; the answer
                                // comes back through the callback above.
                                networkCaller.sendRequest(3, callback, email, userId)

                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    })

                val bundle = Bundle()
                // Of these fields, only email and id are read in onCompleted.
                bundle.putString("fields", "id,name,email,gender")
                request.parameters = bundle
                request.executeAsync()
            }

            override fun onError(exception: FacebookException) {

            }
        })

    }

    private fun setupViewPager() {

        adapter = TabPagerAdapter(supportFragmentManager)
        // Keeps pages up to three steps from the current one alive instead of destroying them.
        findViewById<NoSwipeViewPager>(R.id.viewpager).offscreenPageLimit = 3
        findViewById<NoSwipeViewPager>(R.id.viewpager).adapter = adapter
    }


    fun isValidEmail(value: String): Boolean {
        val trimmed: String = value.trim()
        // The last '@' must precede the last '.', and only one '@' is allowed
        return trimmed.matches(AppConfig.allowedCharsEmail.toRegex()) && value.contains("@")
                && value.contains(".") && value.lastIndexOf('@') < value.lastIndexOf('.') &&
                value.indexOf('@', value.indexOf('@') + 1) < 0
    }

    fun isValidOtp(otp: String): Boolean {
        // "12345" passes, "1234" is too short and "12a45" has a letter; matches needs the whole
        // string to be digits.
        return (otp.length > 4 && otp.matches(("[0-9]*").toRegex()))
    }

    fun isValidPassword(password: String): Boolean {
        // A password must also match the allowed-character pattern and contain at least one digit
        // and at least one letter.
        return (password.matches(AppConfig.allowedCharsPassword.toRegex()) && password.length >= passwordMinLength
                && password.matches((".*" + "\\d+.*").toRegex())
                && password.matches((".*" + "[a-z,A-Z].*").toRegex())
                )
    }


    fun refreshVerifyFragment() {
        try {
            // Page 3 holds OtpVerifyFragment; if it is missing or of another type, nothing
            // happens.
            val verifyFrag = adapter.getRegisteredFragment(3) as OtpVerifyFragment?
            if (verifyFrag != null) {
                verifyFrag.hideAttemptsRemaining()
            }
        } catch (ex: Exception) {

        }
    }


    fun readSendOtpInput(): String {
        var userEmail = ""
        try {
            // Page 2 holds SendOtpFragment; returns "" when it can't be read.
            val sendOtpFrag = adapter.getRegisteredFragment(2) as SendOtpFragment?
            if (sendOtpFrag != null) {
                userEmail = sendOtpFrag.getEmail()

            }
        } catch (ignore: Exception) {

        }
        return userEmail
    }

    fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // currentFocus is null when no view has focus, so this throws; the error is printed
            // and the keyboard stays as it is.
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {

            e.printStackTrace()
        }

    }

    /**
     * From page 0, mode 0 puts SignInFragment into sign-in mode. From page 1, the entered email is
     * copied into SendOtpFragment before moving on. The pager never advances past the last page.
     */
    fun goNextPage(mode: Int) {
        // Each check reads the current page again, but only the final step changes it, so at most
        // one of the first two blocks runs.
        if (findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem == 0) {
            try {
                val signInFrag = adapter.getRegisteredFragment(1) as SignInFragment
                signInFrag.setSignInMode(mode == 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem == 1) {
            try {
                val sendOtpFrag = adapter.getRegisteredFragment(2) as SendOtpFragment
                // Copies the email typed on the sign-in page so the OTP page starts filled in.
                sendOtpFrag.setEmail(readSignInput())
            } catch (ignore: Exception) {

            }
        }
        // If adapter.count is 4, pages 0 to 2 advance and page 3 stays put.
        if (findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem < adapter.count - 1)
            findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem = findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem + 1
    }

    fun restartTheAuthFlow() {
        // Jumps straight to the first page; fragment contents and the stored session are left as
        // they are.
        findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem = 0
    }

    fun goPreviousPage() {
        // On page 0 the call does nothing.
        if (findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem > 0)
            findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem = findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem - 1
    }

    /**
     * Credentials are saved before onBackPressed runs, because onBackPressed finishes with
     * RESULT_OK only when the stored token is non-empty. The "showOnboarding" extra carries
     * isFromRegister. A userId of 42 registers "tmax_42", and a missing id registers "tmax_-1".
     */
    fun onLoginSuccess(userId: Int, email: String, token: String, isFromRegister: Boolean) {
        SessionStore.saveCredentials(email, token, this)
        // Kept in a field because onBackPressed, not this method, builds the result intent.
        onboardingRequested = isFromRegister
        // Reads the email back from SessionStore rather than using the argument.
        IntercomHelper.registerUser("tmax_" + userId, SessionStore.getEmail(applicationContext))

            onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needed for Facebook login: without it the callback registered in setupFacebookLogin is
        // never told the result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Casting a null currentFocus to View throws; the catch skips keyboard hiding and goes
            // on with navigation.
            imm.hideSoftInputFromWindow((currentFocus as View).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (ignore: Exception) {
        }
        // With no session on the first page, the caller gets RESULT_CANCELED.
        if(findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem == 0 && SessionStore.getToken(this) == "") {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }

        // Once logged in the screen closes, otherwise it steps back one page
        if(SessionStore.getToken(this) != "") {
            val returnIntent = Intent()
            // True when the server's login reply asked for onboarding; false when nothing has set
            // it.
            returnIntent.putExtra("showOnboarding", onboardingRequested)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }else {
            findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem = findViewById<NoSwipeViewPager>(R.id.viewpager).currentItem - 1
        }



    }
}
