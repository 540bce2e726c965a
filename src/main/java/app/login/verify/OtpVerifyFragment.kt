/*
 * Collects an OTP and a new password, checks both through the hosting LoginActivity, and sends
 * them with the email that activity supplies through NetworkCaller. Submitting disables the button
 * and shows a spinner. Either callback re-enables the button, then either hands the user id and
 * token to the activity or shows the error and remaining attempts, restarting the flow when none
 * are left. Separately, an Rx subscription watches the password field to toggle a validity icon;
 * it is created in onCreateView and disposed in onDestroyView. Every activity access casts to
 * LoginActivity, so the fragment only works inside one.
 */
package app.login.verify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.net.callback.ApiCallback
import app.network.NetworkCaller
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.section_login.activities.LoginActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.login_fragment_verify.view.*
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class OtpVerifyFragment : Fragment() {

    private lateinit var btnSubmit: CardView
    private lateinit var textSubmit: TextView
    private lateinit var progressSubmit: ProgressBar


    /**
     * Only gates the live icon: shorter input hides it rather than marking it invalid. The submit
     * check ignores this length and relies on isValidPassword alone.
     */
    private val minPasswordLength = 5

    /**
     * Kept so onDestroyView can dispose it; null until observePasswordInput runs.
     */
    private var passwordSubscription: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.login_fragment_verify, container, false)
        initView(view)
        setViewListener(view)
        return view
    }

    private fun setViewListener(inflatedView: View) {
        inflatedView.et_pswd.setOnEditorActionListener(
                TextView.OnEditorActionListener { view, actionId, keyEvent ->
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        // The keyboard's Go action reuses the submit click handler, so both paths
                        // run the same validation; returning true consumes the event.
                        inflatedView.btn_signin.performClick()
                        return@OnEditorActionListener true
                    }
                    false
                })

        observePasswordInput(inflatedView)
    }

    // Validates the password once typing pauses and shows the result icon
    private fun observePasswordInput(view: View) {
        // Debounce emits only after a full second with no further change, so typing "secret"
        // quickly yields a single check of "secret". Debounce delivers on a background scheduler,
        // so observeOn brings results back to the main thread before views are touched.
        val passwordChanges = RxTextView.textChanges(view.et_pswd).debounce(1000, TimeUnit.MILLISECONDS).map { charSequence -> charSequence.toString() }.observeOn(AndroidSchedulers.mainThread())
        // subscribeBy takes onError, onComplete, onNext in that order; stream errors are dropped
        // by EmptyErrorConsumer.
        passwordSubscription = passwordChanges.subscribeBy(EmptyErrorConsumer, EmptyAction, PasswordValidator(view))
    }

    private object EmptyErrorConsumer : (Throwable) -> Unit {
        override fun invoke(th: Throwable) { }
    }

    private object EmptyAction : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * Inner so it can read minPasswordLength and the fragment's activity. For example, "abcd"
     * hides the icon, while any string of five or more characters shows a check mark or an
     * exclamation mark depending on isValidPassword.
     */
    private inner class PasswordValidator(private val view: View) : (String) -> Unit {
        override fun invoke(it: String) {
            if (it.length < minPasswordLength) {
                view.validationPasswordIV.visibility = View.GONE
            } else if ((activity as LoginActivity).isValidPassword(it)) {
                view.validationPasswordIV.visibility = View.VISIBLE
                view.validationPasswordIV.setImageResource(R.drawable.categories_ic_action_completed)
            } else {
                view.validationPasswordIV.visibility = View.VISIBLE
                view.validationPasswordIV.setImageResource(R.drawable.ic_exclamation_solid_bg)
            }
        }

    }

    private fun initView(inflatedView: View) {
        btnSubmit = inflatedView.btn_signin
        textSubmit = inflatedView.text_signin_btn
        progressSubmit = inflatedView.progress_submit
        inflatedView.back.setOnClickListener { (activity as LoginActivity).restartTheAuthFlow() }
        inflatedView.btn_signin.setOnClickListener {
            val activity = activity as LoginActivity
            val email = activity.readSendOtpInput()
            val otp = inflatedView.et_otp.text.toString().trim()
            val password = inflatedView.et_pswd.text.toString().trim()
            // The password is checked before the OTP, so when both are invalid only the password
            // message appears.
            if (!activity.isValidPassword(password))
                activity.showMessage(AppConfig.invalidPasswordKeyboardInputErrorMessage, -1)
            else if (!activity.isValidOtp(otp))
                activity.showMessage(AppConfig.invalidOTPKeyboardInputErrorMessage, -1)
            else {
                // Disabling the button before the request starts blocks a second submission while
                // this one is in flight.
                showSubmitProgress()
                submitOtp(email = email, otp = otp, password = password, view = inflatedView)
            }
        }
    }

    private fun resetSubmitButton() {
        //enable button
        btnSubmit.isClickable = true
        textSubmit.visibility = View.VISIBLE
        progressSubmit.visibility = View.GONE
    }

    private fun submitOtp(email: String, otp: String, password: String, view: View) {
        val ctx = context ?: return
        NetworkCaller(ctx).sendRequest(10, object : ApiCallback {
            override fun onSuccess(response: String) {

                // Re-enabled first on every response, so the button is usable again even if
                // parsing fails below. A fragment detached meanwhile has no activity to report to.
                resetSubmitButton()
                if (activity == null) return
                try {
                    val jObj = JSONObject(response)
                    // A missing or non-boolean "success" field counts as failure.
                    if (jObj.optBoolean("success", false)) {
                        val userId: Int = jObj.optInt("user_id", -1)
                        (activity as LoginActivity).onLoginSuccess(userId = userId, email = email, token = jObj.optString("token"), isFromRegister = false)
                    } else {
                        // A missing "attempts_remaining" field is read as zero, which restarts the
                        // auth flow.
                        val attemptsRemaining: Int = jObj.optInt("attempts_remaining", 0)

                        if (attemptsRemaining == 0) {
                            // At zero the counter is hidden and the flow restarts, but the
                            // server's error message is still shown below.
                            view.attempts_remaining_tv.visibility = View.GONE
                            (activity as LoginActivity).restartTheAuthFlow()
                        } else {
                            // Picks singular or plural wording: 2 gives "2 tries left", 1 gives "1
                            // try left".
                            if (attemptsRemaining > 1)
                                view.attempts_remaining_tv.text = ("$attemptsRemaining tries left")
                            else
                                view.attempts_remaining_tv.text = ("$attemptsRemaining try left")
                            view.attempts_remaining_tv.visibility = View.VISIBLE
                        }
                        (activity as LoginActivity).showMessage(jObj.optString("error", AppConfig.defaultErrorMessage), Toast.LENGTH_SHORT)
                    }

                } catch (e: JSONException) {
                    // JSON error
                    (activity as LoginActivity).showMessage("An error occurred. Please try again.", Toast.LENGTH_SHORT)
                    // A body that is not valid JSON only produces the generic message; the counter
                    // and button state are left as they were.
                    e.printStackTrace()

                }

            }

            override fun onFailure(error: String) {
                resetSubmitButton()
                if (activity == null) return
                // A non-empty error string from the caller is shown as is; otherwise the default
                // message is used.
                if (error != "") {
                    (activity as LoginActivity).showMessage(error, Toast.LENGTH_SHORT)
                } else {
                    (activity as LoginActivity).showMessage(AppConfig.defaultErrorMessage, Toast.LENGTH_SHORT)
                }
            }

        }, email, otp, password)
    }

    private fun showSubmitProgress() {

        (activity as LoginActivity).hideKeyboard()

        //disable button
        btnSubmit.isClickable = false
        // INVISIBLE rather than GONE keeps the label's space, so the button keeps its size while
        // the spinner shows.
        textSubmit.visibility = View.INVISIBLE
        progressSubmit.visibility = View.VISIBLE

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops debounced emissions from reaching views that no longer exist.
        passwordSubscription?.dispose()
    }

    fun hideAttemptsRemaining() {
        // The non-null assertion throws if this is called before onCreateView or after
        // onDestroyView.
        view!!.attempts_remaining_tv.visibility = View.GONE
    }

}
