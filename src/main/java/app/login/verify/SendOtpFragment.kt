/*
 * Collects an email, shows a live mark of whether it looks valid, and sends it as an OTP request
 * through NetworkCaller. A tap on the submit card, or the keyboard's Go action routed to that
 * card, first refreshes the host's verify page, then checks the email locally before any network
 * call. While a request runs, the card is unclickable and a progress bar replaces its label, and
 * the reply restores it and passes a message to the host. A debounced Rx subscription drives the
 * validation icon until onDestroyView disposes it.
 */
package app.login.verify

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.ViewIds
import app.net.callback.ApiCallback
import app.network.NetworkCaller
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.font.EditText.EditTextMuseo500
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo500
import com.zenlafen.gre.section_login.activities.LoginActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import com.jakewharton.rxbinding2.widget.RxTextView
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Takes an email and requests an OTP for it. Its callbacks cast the host to LoginActivity, so this
 * fragment needs that activity as its host. A request's reply that arrives once the fragment is
 * detached is dropped.
 */
class SendOtpFragment : Fragment() {

    private val TAG: String = javaClass.simpleName

    /**
     * These four are set in onCreateView, so the helpers and getEmail/setEmail throw if called
     * before the view exists.
     */
    private lateinit var emailET : EditText
    private lateinit var btnSubmit : CardView
    private lateinit var textSubmit : TextView
    private lateinit var progressSubmit : ProgressBar
    /**
     * Stays null until setupEmailValidation runs, which is why disposal uses a safe call.
     */
    private var emailSubscription : Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View? = inflater.inflate(R.layout.login_fragment_sendotp, container, false)

        emailET = view!!.findViewById<EditTextMuseo500>(ViewIds.et_email)!!

        // Asks the host for page -1, the same call made after a successful request, without
        // sending anything.
        view!!.findViewById<RelativeLayout>(ViewIds.nav_layout)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val activity = activity as LoginActivity?
                activity!!.goNextPage(-1)
            }
        })
        btnSubmit = view!!.findViewById<CardView>(ViewIds.btn_submit)!!
        textSubmit = view.findViewById<TextViewMuseo500>(ViewIds.text_signin_btn)
        progressSubmit = view.findViewById<ProgressBar>(ViewIds.progress_submit)
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val email = emailET.text.toString().trim()
                val activity = activity as LoginActivity?
                activity!!.refreshVerifyFragment()
                sendOtpRequest(email)
            }
        })
        //EditText Listener
        emailET!!.setOnEditorActionListener(SubmitOnEnterListener(view!!))
        setupEmailValidation(view)
        return view
    }

    private fun restoreSubmitButton() {
        btnSubmit.setClickable(true)
        textSubmit.setVisibility(View.VISIBLE)
        progressSubmit.setVisibility(View.GONE)
    }

    private fun setupEmailValidation(view: View?)
    {
        // debounce emits only after 1000 ms without typing and delivers on a background scheduler,
        // hence observeOn main thread before views are touched.
        val emailChanges = RxTextView.textChanges(view!!.findViewById<EditTextMuseo500>(ViewIds.et_email)).debounce(1000, TimeUnit.MILLISECONDS)
            .map { charSequence -> charSequence.toString() }.observeOn(AndroidSchedulers.mainThread())
        // Error and completion are ignored; only each settled text value reaches the handler.
        emailSubscription = emailChanges.subscribeBy({ th -> }, { }, { strEmail ->
            if (strEmail.length < 5) view.findViewById<ImageView>(ViewIds.validationEmailIV).setVisibility(View.GONE)
            else {
                val activity = activity as LoginActivity?
                if (activity!!.isValidEmail(strEmail)) {
                    view.findViewById<ImageView>(ViewIds.validationEmailIV).setVisibility(View.VISIBLE)
                    view.findViewById<ImageView>(ViewIds.validationEmailIV).setImageResource(R.drawable.categories_ic_action_completed)
                } else {
                    view.findViewById<ImageView>(ViewIds.validationEmailIV).setVisibility(View.VISIBLE)
                    view.findViewById<ImageView>(ViewIds.validationEmailIV).setImageResource(R.drawable.ic_exclamation_solid_bg)
                }
            }
        })
    }

    private fun sendOtpRequest(email: String)
    {
        // The whole string must match AppConfig.allowedCharsEmail and contain both "@" and ".";
        // "ab@cd" fails for lacking "." and shows the input error with no request.
        if (Regex(AppConfig.allowedCharsEmail).matches(email) && email.contains("@") && email.contains(
                "."
            )
        ) {
            showSubmitLoading()
            // Without a context the loading state is already shown and no request is sent, so the
            // card stays unclickable.
            if (context != null) {
                val networkCaller = NetworkCaller(context!!)
                // 9 is the request type code of this OTP request
                networkCaller.sendRequest(
                    9,
                    object : ApiCallback {
                        override fun onSuccess(response: String) {
                            // If the fragment has lost its activity, the reply is dropped and the
                            // loading state is left as it is.
                            val activity = activity as LoginActivity? ?: return
                            activity.goNextPage(-1)
                            restoreSubmitButton()
                            // optString yields an empty string when "message" is absent; text that
                            // is not a JSON object makes JSONObject throw.
                            val message = JSONObject(response).optString("message")
                            activity.showMessage(message, -1)
                        }

                        override fun onFailure(error: String) {
                            // Unlike onSuccess, the button is restored before the activity check.
                            restoreSubmitButton()
                            val activity = activity as LoginActivity? ?: return
                            activity.showMessage(error, -1)
                        }
                    },
                    email
                )
            }
        } else {
            val activity = activity as LoginActivity?
            activity!!.showMessage(AppConfig.invalidKeyboardInputErrorMessage, -1)
        }
    }


    /**
     * Paired with restoreSubmitButton; in between, the card ignores taps, so repeat taps can't
     * start more requests.
     */
    private fun showSubmitLoading() {
        val activity = activity as LoginActivity?
        activity!!.hideKeyboard()
        btnSubmit.setClickable(false)
        textSubmit.setVisibility(View.INVISIBLE)
        progressSubmit.setVisibility(View.VISIBLE)
    }



    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops pending debounced values from reaching a layout that is being torn
        // down.
        emailSubscription?.dispose()
    }


    /**
     * Trims the same way sendOtpRequest's caller does, so the host reads the value that would be
     * sent.
     */
    fun getEmail(): String {
        return emailET!!.text.toString().trim()
    }

    fun setEmail(email: String) {
        // Setting text also feeds the textChanges stream, so the icon updates after the debounce.
        emailET!!.setText(email)
    }



    /**
     * Keeps the root view from onCreateView and looks up the submit card on each action.
     */
    internal inner class SubmitOnEnterListener(val view:View) : TextView.OnEditorActionListener {

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?):Boolean {
            // Only IME_ACTION_GO is consumed; other actions return false so the editor's default
            // handling still runs.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                view!!.findViewById<CardView>(ViewIds.btn_submit)!!.performClick()
                return true
            }
            return false
        }
    }
}
