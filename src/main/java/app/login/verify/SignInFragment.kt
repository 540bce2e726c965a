/*
 * Runs one login screen that handles both email sign-in and sign-up, with the mode chosen by
 * setSignInMode. onCreateView stores the widgets in lateinit fields, starts in sign-up mode, and
 * sets up debounced Rx validators that show check or warning icons. It also routes both the button
 * and the keyboard Go action into attemptSignIn. attemptSignIn checks the input through the host
 * LoginActivity, sends a NetworkCaller request and parses the JSON reply back into calls on that
 * activity. showProgress locks the button before a request, resetSignInState unlocks it on every
 * outcome, and onDestroyView drops the validation subscriptions.
 */
package app.login.verify

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import app.net.callback.ApiCallback
import app.network.NetworkCaller

import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.CustomViews.PhoneVerificationDialog
import com.zenlafen.gre.helpers.font.EditText.EditTextMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700
import com.zenlafen.gre.section_login.activities.LoginActivity
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class SignInFragment : Fragment() {

    /**
     * False means sign-up. This flag picks the request type, the button label, whether the
     * forgot-password link and terms row are shown, and the verification flag stored after
     * success.
     */
    private var isSignInWithEmail = false
    private lateinit var txtSignInOrSignUpWithEmail: TextView
    private lateinit var btnSignInWithEmail: CardView
    private lateinit var progressBar: ProgressBar
    private lateinit var etPassword: EditText
    private lateinit var txtForgotPassword: TextView
    private lateinit var layoutTermsOfServices: LinearLayout
    /**
     * Only the invalid-password message gets this duration; every other showMessage call here
     * passes 0.
     */
    private val passwordErrorDuration = 5000

    /**
     * Undoes showProgress. Every branch of attemptSignIn and both callbacks call it, so the button
     * cannot stay locked after a request ends.
     */
    private fun resetSignInState() {
        btnSignInWithEmail.isClickable = true
        txtSignInOrSignUpWithEmail.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    private var viewCache = HashMap<Int, View?>()
    /**
     * Holds both validation subscriptions so onDestroyView can dispose them together.
     */
    private val validations = CompositeDisposable()

    /**
     * Used as the onNext handler for the email stream, so each debounced text value arrives
     * through invoke.
     */
    private inner class EmailValidator(private val view: View) : (String) -> Unit {
        override fun invoke(email: String) = validate(email)

        internal fun validate(email: String) {
            val loginActivity = activity as LoginActivity

            // Short input hides the icon instead of showing a warning while the user is still
            // typing; longer input gets a check or an exclamation mark.
            if (email.length < loginActivity.passwordMinLength) {
                view.findViewById<ImageView>(R.id.validationEmailIV).visibility = View.GONE
            } else if (loginActivity.isValidEmail(email)) {
                val valid = view.findViewById<ImageView>(R.id.validationEmailIV)
                valid.visibility = View.VISIBLE
                valid.setImageResource(R.drawable.categories_ic_action_completed)
            } else {
                val valid = view.findViewById<ImageView>(R.id.validationEmailIV)
                valid.visibility = View.VISIBLE
                valid.setImageResource(R.drawable.ic_exclamation_solid_bg)
            }
        }
    }

    /**
     * Besides the password icon, this validator shows or hides the forgot-password link, but only
     * in sign-in mode; in sign-up mode it leaves the link alone.
     */
    private inner class PasswordValidator(private val view: View) : (String) -> Unit {
        override fun invoke(password: String) = validate(password)

        internal fun validate(password: String) {
            val loginActivity = activity as LoginActivity

            // If the minimum were 6, typing "abc" lands here: the icon is hidden and, in sign-in
            // mode, the forgot link is shown. Once a full-length password is entered, the link
            // hides whether it is valid or not.
            if (password.length < loginActivity.passwordMinLength) {
                if (isSignInWithEmail) txtForgotPassword.visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.validationPasswordIV).visibility = View.GONE
            } else if (loginActivity.isValidPassword(password)) {
                if (isSignInWithEmail) txtForgotPassword.visibility = View.GONE
                val valid = view.findViewById<ImageView>(R.id.validationPasswordIV)
                valid.visibility = View.VISIBLE
                valid.setImageResource(R.drawable.categories_ic_action_completed)
            } else {
                if (isSignInWithEmail) txtForgotPassword.visibility = View.GONE
                val valid = view.findViewById<ImageView>(R.id.validationPasswordIV)
                valid.visibility = View.VISIBLE
                valid.setImageResource(R.drawable.ic_exclamation_solid_bg)
            }
        }
    }

    // Validates the email and password fields once typing pauses
    private fun bindValidation(view: View) {
        // Each stream waits for one second without further edits before emitting. textChanges also
        // emits the current text on subscribe, so both validators first run on the initial field
        // contents.
        val debounceMs = 1000
        val emailObservable = RxTextView.textChanges(view.findViewById<EditTextMuseo500>(R.id.et_email))
            .debounce(debounceMs.toLong(), TimeUnit.MILLISECONDS)
            .map { charSequence -> charSequence.toString() }
            .observeOn(AndroidSchedulers.mainThread())
        val passwordObservable = RxTextView.textChanges(view.findViewById<EditTextMuseo500>(R.id.et_pswd))
            .debounce(debounceMs.toLong(), TimeUnit.MILLISECONDS)
            .map { charSequence -> charSequence.toString() }
            .observeOn(AndroidSchedulers.mainThread())
        validations.add(emailObservable.subscribeBy(
            object : (Throwable) -> Unit {
                override fun invoke(p1: Throwable) {}
            },
            object : () -> Unit {
                override fun invoke(): Unit = Unit
            },
            EmailValidator(view)))
        validations.add(passwordObservable.subscribeBy(
            object : (Throwable) -> Unit {
                override fun invoke(p1: Throwable) {}
            },
            object : () -> Unit {
                override fun invoke(): Unit = Unit
            },
            PasswordValidator(view)))
    }

    private fun attemptSignIn(email: String, password: String) {
        val loginActivity = activity as LoginActivity
        // Both checks must pass before any network call; otherwise the else branch reports one
        // problem and unlocks the button.
        if (loginActivity.isValidEmail(email) && loginActivity.isValidPassword(password)) {
            val networkCaller = NetworkCaller(context!!)
            // 2 signs in (APIValidateAuthUser), 1 signs up (APICreateAuthUser)
            networkCaller.sendRequest(
                if (isSignInWithEmail) 2 else 1,
                object : ApiCallback {
                    override fun onSuccess(apiResponse: String) {
                        // Runs before parsing, so the button is usable again on success, on a
                        // server error and on malformed JSON alike. A fragment detached meanwhile
                        // has no activity to report to.
                        resetSignInState()
                        if (activity == null) return
                        try {
                            val jsonObject = JSONObject(apiResponse)
                            // A reply with no success flag counts as a failure, and a missing
                            // error text falls back to the no-internet message.
                            if (jsonObject.optBoolean("success", false)) {
                                (activity as LoginActivity).onLoginSuccess(
                                    jsonObject.optInt("user_id", -1),
                                    email,
                                    jsonObject.optString("token"),
                                    !isSignInWithEmail
                                )
                                // A sign-up always stores that verification is required; a sign-in
                                // uses the server's flag and treats a missing one as false.
                                val verificationRequired = if (isSignInWithEmail)
                                    jsonObject.optBoolean(AppConfig.verificationRequiredKey, false)
                                else true
                                PhoneVerificationDialog.setVerificationRequired(context!!, verificationRequired)
                            } else {
                                (activity as LoginActivity).showMessage(
                                    jsonObject.optString("error", AppConfig.defaultErrorMessageNoInternet),
                                    0)
                            }
                        } catch (e: JSONException) {
                            (activity as LoginActivity).showMessage(AppConfig.defaultErrorMessageNoInternet, 0)
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(errorMsg: String) {
                        // Exceptions from the reset or the message call, such as the cast when the
                        // fragment is no longer attached, are swallowed.
                        try {
                            resetSignInState()
                            (activity as LoginActivity).showMessage(errorMsg, 0)
                        } catch (ignored: Exception) {
                        }
                    }
                }, email, password)
        } else {
            resetSignInState()
            // When both fields are invalid, only the email message is shown.
            if (loginActivity.isValidEmail(email)) {
                loginActivity.showMessage(AppConfig.invalidPasswordKeyboardInputErrorMessage, passwordErrorDuration)
            } else {
                loginActivity.showMessage(AppConfig.invalidEmailKeyboardInputErrorMessage, 0)
            }
        }
    }

    /**
     * Called from the button listener before attemptSignIn. Hiding the label and making the button
     * unclickable prevents duplicate requests while one is pending.
     */
    private fun showProgress() {
        (activity as LoginActivity).hideKeyboard()
        btnSignInWithEmail.isClickable = false
        txtSignInOrSignUpWithEmail.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Reads the live view, so this throws if called when the fragment has no view. The text is
     * trimmed the same way as in the sign-in click handler.
     */
    fun getEmail(): String {
        return view!!.findViewById<EditTextMuseo500>(R.id.et_email).text.toString().trim()
    }

    fun isSignInMode(): Boolean {
        return isSignInWithEmail
    }

    private inner class EnterKeyListener(private val view: View) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Go on the password keyboard runs the same click path as tapping the button.
            // Returning true consumes the action; any other action returns false and gets default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                view.findViewById<CardView>(R.id.btn_signin).performClick()
                return true
            }
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.login_fragment_signin, container, false)
        txtSignInOrSignUpWithEmail = view.findViewById<TextViewMuseo500>(R.id.text_signin_btn)
        txtForgotPassword = view.findViewById<TextViewMuseo700>(R.id.forgot_password)
        btnSignInWithEmail = view.findViewById(R.id.btn_signin)
        etPassword = view.findViewById<EditTextMuseo500>(R.id.et_pswd)
        progressBar = view.findViewById(R.id.progress_signin)
        layoutTermsOfServices = view.findViewById(R.id.termsOfServiceLL)

        // Must come after the lateinit assignments above, because setSignInMode reads those fields
        // and would throw on unset ones.
        setSignInMode(false)

        view.findViewById<RelativeLayout>(R.id.btn_back_email).setOnClickListener {
            (activity as LoginActivity).goPreviousPage()
        }

        view.findViewById<TextViewMuseo700>(R.id.txt_terms_and_services).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.termsOfServiceUrl))
            // startActivity throws when no app can open the link; the user then sees the
            // no-browser message.
            try {
                startActivity(browserIntent)
            } catch (ignored: Exception) {
                (activity as LoginActivity).showMessage(AppConfig.defaultErrorMessageNoBrowserFound, 0)
            }
        }

        // Each new view adds two subscriptions; onDestroyView clears them so subscriptions from an
        // old view do not keep running.
        bindValidation(view)

        view.findViewById<CardView>(R.id.btn_signin).setOnClickListener {
            showProgress()
            val email = view.findViewById<EditTextMuseo500>(R.id.et_email).text.toString().trim()
            val password = view.findViewById<EditTextMuseo500>(R.id.et_pswd).text.toString().trim()
            attemptSignIn(email, password)
        }

        txtForgotPassword.setOnClickListener {
            (activity as LoginActivity).goNextPage(2)
        }

        view.findViewById<EditTextMuseo500>(R.id.et_pswd)
            .setOnEditorActionListener(EnterKeyListener(view))

        return view
    }

    /**
     * Callable only after onCreateView has assigned the widget fields and while a LoginActivity is
     * attached.
     */
    fun setSignInMode(signIn: Boolean) {
        isSignInWithEmail = signIn
        txtSignInOrSignUpWithEmail.setText(if (signIn) R.string.sign_in_with_email else R.string.sign_up_with_email)
        // Uses the same rule as PasswordValidator's short-input branch, so changing the mode
        // updates the link without waiting for the next debounced edit.
        txtForgotPassword.visibility = if (isSignInWithEmail && etPassword.text.toString().length < (activity as LoginActivity).passwordMinLength)
            View.VISIBLE else View.GONE
        layoutTermsOfServices.visibility = if (isSignInWithEmail) View.GONE else View.VISIBLE
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        // clear disposes both subscriptions but keeps the container usable, so the next
        // onCreateView can add new ones.
        validations.clear()
    }
}
