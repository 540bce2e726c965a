/*
 * Drives a card-payment dialog whose state is controlled by its caller. onCreate inflates the
 * layout, shows the price, shows the Google Pay option only for the DIALOG_CANCELLED flow, and
 * wires the buttons to callback.onResult with action 1 (done, with the card), 2 (dismiss) or 3
 * (Google Pay). The close icon cancels the dialog instead. After that, the caller calls
 * showProcessing while a payment runs, then either showResult for the outcome or showCardInput to
 * return to card entry. Every method looks up views with findViewById, so they work only after
 * onCreate has set the content. Most wrap the lookups in empty catches, so a missing view is
 * silently skipped.
 */
package app.paywall.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import app.ViewIds
import com.bumptech.glide.Glide
import com.stripe.android.model.Card
import com.stripe.android.view.CardInputWidget
import com.zenlafen.gre.R
import com.zenlafen.gre.helpers.font.TextView.TextViewMuseo700
import com.zenlafen.gre.section_paywall.activities.PaywallActivity

class PaywallDialog(
    context: Context?,
    private val flowType: Int,
    private val price: Double,
    private val callback: PaywallDialogCallback?
) :
    Dialog(
        context!!
    ) {

    interface PaywallDialogCallback {
        fun onResult(action: Int, card: Card?)
    }

    private fun hideKeyboard() {
        try {
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With no focused view, `currentFocus!!` throws and the empty catch ignores it, so the
            // keyboard is simply left as it is.
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
        }
    }

    fun showCardInput() {
        try {
            val cardInput =
                findViewById<CardInputWidget>(ViewIds.cardInputWidget)
            cardInput.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
        // This is a separate try, so the progress and dismiss views are still hidden if the card
        // widget lookup fails.
        try {
            val progressContainer =
                findViewById<RelativeLayout>(ViewIds.progressContainer)
            progressContainer.visibility = View.INVISIBLE
            val cView = findViewById<CardView>(ViewIds.dialogStripeDismiss)
            cView.visibility = View.INVISIBLE
        } catch (e: Exception) {
        }
    }

    fun showResult(res: Int) {
        try {
            // DIALOG_PURCHASE_COMPLETE keeps the processing image and does not show the dismiss
            // button, so the user cannot leave while content downloads. DIALOG_VERIFIED shows
            // success with dismiss, and any other value shows failure with dismiss.
            if (res == PaywallActivity.DIALOG_PURCHASE_COMPLETE) {
                val txtView =
                    findViewById<TextViewMuseo700>(ViewIds.processingText)
                txtView.text = context.resources.getText(R.string.downloading_content)
                Glide.with(context).load(R.drawable.paywall_diag_payment_processing)
                    .into(findViewById<ImageView>(ViewIds.processingImage))
            } else  if (res == PaywallActivity.DIALOG_VERIFIED){
                val cView = findViewById<CardView>(ViewIds.dialogStripeDismiss)
                cView.visibility = View.VISIBLE
                val txtView =
                    findViewById<TextViewMuseo700>(ViewIds.processingText)
                txtView.text = context.resources.getText(R.string.success)
                Glide.with(context).load(R.drawable.paywall_diag_payment_success)
                    .into(findViewById<ImageView>(ViewIds.processingImage))
            } else {
                val cView = findViewById<CardView>(ViewIds.dialogStripeDismiss)
                cView.visibility = View.VISIBLE
                val txtView =
                    findViewById<TextViewMuseo700>(ViewIds.processingText)
                txtView.text = context.resources.getText(R.string.failure)
                Glide.with(context).load(R.drawable.paywall_diag_payment_failure)
                    .into(findViewById<ImageView>(ViewIds.processingImage))

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs outside the try, so the keyboard is hidden even when a view lookup above
        // failed.
        hideKeyboard()
    }

    fun setDoneClickable(flag: Boolean) {
        // There is no try here, unlike the other helpers, so a missing done button throws to the
        // caller. Nothing in this class sets the button back to clickable after the done click
        // disables it.
        val cView = findViewById<CardView>(ViewIds.dialogStripeDone)
        cView.isClickable = flag
    }

    fun setProcessingText(text: String) {
        try {
            val txtView =
                findViewById<TextViewMuseo700>(ViewIds.processingText)
            txtView.text = text
        } catch (e: Exception) {

        }
    }

    fun showProcessing() {
        hideKeyboard()
        // The card input lookup is outside the try, so a missing widget throws before the
        // processing text and progress are shown.
        val cardInput =
            findViewById<CardInputWidget>(ViewIds.cardInputWidget)
        cardInput.visibility = View.GONE
        try {
            val txtView =
                findViewById<TextViewMuseo700>(ViewIds.processingText)
            txtView.text = context.resources.getText(R.string.processing)
            Glide.with(context).load(R.drawable.paywall_diag_payment_processing)
                .into(findViewById<ImageView>(ViewIds.processingImage))
            val progressContainer =
                findViewById<RelativeLayout>(ViewIds.progressContainer)
            progressContainer.visibility = View.VISIBLE
        } catch (e: Exception) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_stripe_popup)
        if(flowType==PaywallActivity.DIALOG_CANCELLED){
            val googlePayButton = findViewById<View>(ViewIds.proceedWithGooglePay)
            googlePayButton.visibility = View.VISIBLE
            val orSeparator = findViewById<LinearLayout>(ViewIds.orSeparator)
            orSeparator.visibility = View.VISIBLE
            findViewById<View>(ViewIds.proceedWithGooglePay).setOnClickListener {
                // Action 3 passes no card; the caller handles Google Pay itself.
                callback?.onResult(3, null)
            }
        } else {
            val googlePayButton = findViewById<View>(ViewIds.proceedWithGooglePay)
            googlePayButton.visibility = View.GONE
            val orSeparator = findViewById<LinearLayout>(ViewIds.orSeparator)
            orSeparator.visibility = View.GONE
        }
        val priceView = findViewById<TextViewMuseo700>(ViewIds.textViewPay)
        val priceTxtContent = context.resources.getString(R.string.pay_9_99)
        // The resource string is a format pattern that receives the price as a Double.
        priceView.text = String.format(priceTxtContent, price)
        // Only when the device_type resource equals "and_phone" is the window stretched to full
        // width; other devices keep the dialog's default width.
        if(context.resources.getString(R.string.device_type)=="and_phone"){
            val lp = window?.attributes!!
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            window?.attributes = lp
        }
        val dismissButton = findViewById<CardView>(ViewIds.dialogStripeDismiss)
        dismissButton.setOnClickListener {
            callback?.onResult(2, null)
        }
        val ivClose = findViewById<ImageView>(ViewIds.closeButton)
        ivClose.setOnClickListener {
            cancel()
        }
        val progressContainer =
            findViewById<RelativeLayout>(ViewIds.progressContainer)
        progressContainer.visibility = View.INVISIBLE
        val cView = findViewById<CardView>(ViewIds.dialogStripeDone)
        cView.setOnClickListener {
            // The done button is disabled before reporting, so repeated taps cannot submit the
            // card twice while the payment runs.
            setDoneClickable(false)
            // The card is read only at tap time and may be null, for example when the widget holds
            // incomplete input; the callback must handle that.
            callback?.onResult(1, findViewById<CardInputWidget>(ViewIds.cardInputWidget).getCard())
        }
    }
}
