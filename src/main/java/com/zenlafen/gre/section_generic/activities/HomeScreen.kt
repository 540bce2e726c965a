/*
 * Runs the home screen: four shaped category buttons, plus profile and analytics icons. On
 * creation it first reads a cached server response to pick a review prompt, an update popup, a
 * deprecation dialog or a blocked-account dialog. Each category button accepts a touch only where
 * its drawn image has a non-zero pixel. A flag held for 500 ms stops repeated taps from starting
 * several category screens. After the listeners are set, a background database check of purchase
 * expiry may open the paywall, and dialog choices lead to the Intercom messenger, the store
 * listing or closing the app's task.
 */
package com.zenlafen.gre.section_generic.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

import com.zenlafen.gre.R
import com.zenlafen.gre.section_analytics.activities.AnalyticsActivity
import com.zenlafen.gre.section_catekt.activities.CategoriesActivity
import com.zenlafen.gre.section_paywall.activities.PaywallActivity
import com.zenlafen.gre.section_user_profile.activities.UserSectionActivity
import com.zenlafen.gre.helpers.AppConfig
import com.zenlafen.gre.helpers.IntercomHelper
import com.zenlafen.gre.helpers.SessionStore
import com.zenlafen.gre.helpers.CustomViews.PhoneVerificationDialog
import com.zenlafen.gre.helpers.CustomViews.TopPopup
import com.zenlafen.gre.helpers.database.AppDatabaseHelper as SQLiteHandler
import app.belnofen.DrillDialog

import io.intercom.android.sdk.Intercom

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import net.grandcentrix.tray.AppPreferences

import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class HomeScreen : AppCompatActivity() {

    /**
     * Created lazily by the first findCachedViewById call; nothing in this class clears it, so the
     * cached views belong to the layout set in onCreate.
     */
    private var viewCache: HashMap<Int, View>? = null

    // Looks a view up once and keeps it for later calls
    fun findCachedViewById(id: Int): View? {
        // On the first call this creates the map and leaves v null, so the view is looked up and
        // stored; later calls for the same id return the stored view without searching the
        // hierarchy again.
        var v = if (viewCache == null) { viewCache = HashMap(); null } else viewCache!![id]
        return v ?: findViewById<View>(id).also { viewCache!![id] = it }
    }

    /**
     * Shared by all four category buttons: an ACTION_UP on any one clears it, so a tap on a
     * different button within the next 500 ms is ignored too.
     */
    var categoryClickEnabled = true
    /**
     * Request code passed with the paywall launch in startActivityForResult.
     */
    private val PAYWALL_REQUEST = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        // Scene transitions and window fades need API 21; excluding the status and navigation bar
        // backgrounds keeps the system bars from fading with the content.
        if (Build.VERSION.SDK_INT >= 21) {
            val fade = Fade().apply {
                excludeTarget(android.R.id.statusBarBackground, true)
                excludeTarget(android.R.id.navigationBarBackground, true)
            }
            window.enterTransition = fade
            window.exitTransition = fade
        }
        // Runs synchronously from cached data, before the phone verification check and before any
        // click listener is set up.
        checkAppVersion()

        if (PhoneVerificationDialog.isVerificationRequired(this)) PhoneVerificationDialog(this).show()
        // Re-enables the category buttons 500 ms after a click
        val delayedClick = Observable.timer(500L, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())

        (findCachedViewById(R.id.userProfileIcon) as ImageView).setOnClickListener {
            startActivity(Intent(this, UserSectionActivity::class.java))
            overridePendingTransition(R.anim.slide_left_in, android.R.anim.fade_out)
        }
        (findCachedViewById(R.id.analyticsIcon) as ImageView).setOnClickListener {
            startActivity(Intent(this, AnalyticsActivity::class.java))
            overridePendingTransition(R.anim.slide_right_in, android.R.anim.fade_out)
        }

        (findCachedViewById(R.id.verbalButton) as ImageView).setOnTouchListener { v, event ->
            v.buildDrawingCache()
            // Snapshot of the button as drawn, so the pixel test follows its visible shape rather
            // than its rectangular bounds.
            var bmVerbalIcon = v.drawingCache
            var bmap = Bitmap.createBitmap(bmVerbalIcon)
            var pixel = 0
            // Only touches on non-transparent pixels of the image count
            try { pixel = bmap.getPixel(event.x.toInt(), event.y.toInt()) } catch (e: Exception) {}
            // A touch outside the bitmap makes getPixel throw and leaves pixel at 0, so a finger
            // dragged to x = -3 counts as transparent. Returning false on transparent pixels
            // leaves the event for other views, while returning true on ACTION_DOWN is what lets
            // this listener receive the later ACTION_UP.
            if (pixel != 0) {
                if (event.action == MotionEvent.ACTION_UP && categoryClickEnabled) {
                    categoryClickEnabled = false
                    // Each subscribe starts a fresh 500 ms timer whose callback runs on the main
                    // thread and re-enables all category buttons.
                    delayedClick.subscribe { categoryClickEnabled = true }
                    var intent = Intent(this, CategoriesActivity::class.java)
                    // The pairs link the icon and label to views with the same transition names in
                    // the started screen; here the name suffix equals this button's filterOrder.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById<View>(R.id.verbalIcon), "iconTransition0"), Pair.create(findViewById<View>(R.id.verbalText), "textTransition0"))
                    // These extras tell CategoriesActivity which section to open; filterID does
                    // not follow filterOrder (4, 1, 3, 2 for orders 0 to 3).
                    intent.putExtra("filter_short_name", "Verbal")
                    intent.putExtra("filterID", 4)
                    intent.putExtra("filterOrder", 0)
                    startActivity(intent, options.toBundle())
                }
                true
            } else false
        }

        (findCachedViewById(R.id.quantitativeButton) as ImageView).setOnTouchListener { v, event ->
            v.buildDrawingCache()
            var bmQuanIcon = v.drawingCache
            var bmap = Bitmap.createBitmap(bmQuanIcon)
            var pixel = 0
            try { pixel = bmap.getPixel(event.x.toInt(), event.y.toInt()) } catch (e: Exception) {}
            // Same pixel test and shared flag as the verbal button; only the views, transition
            // suffix 1 and extras differ.
            if (pixel != 0) {
                if (event.action == MotionEvent.ACTION_UP && categoryClickEnabled) {
                    categoryClickEnabled = false
                    delayedClick.subscribe { categoryClickEnabled = true }
                    var intent = Intent(this, CategoriesActivity::class.java)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById<View>(R.id.quantitativeIcon), "iconTransition1"), Pair.create(findViewById<View>(R.id.quantitativeText), "textTransition1"))
                    intent.putExtra("filter_short_name", "Quantitative")
                    intent.putExtra("filterID", 1)
                    intent.putExtra("filterOrder", 1)
                    startActivity(intent, options.toBundle())
                }
                true
            } else false
        }
        (findCachedViewById(R.id.vocabButton) as ImageView).setOnTouchListener { v, event ->
            v.buildDrawingCache()
            var bmVocabIcon = v.drawingCache
            var bmap = Bitmap.createBitmap(bmVocabIcon)
            var pixel = 0
            try { pixel = bmap.getPixel(event.x.toInt(), event.y.toInt()) } catch (e: Exception) {}
            // Same logic again, with transition suffix 2 and the vocab extras.
            if (pixel != 0) {
                if (event.action == MotionEvent.ACTION_UP && categoryClickEnabled) {
                    categoryClickEnabled = false
                    delayedClick.subscribe { categoryClickEnabled = true }
                    var intent = Intent(this, CategoriesActivity::class.java)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById<View>(R.id.vocabIcon), "iconTransition2"), Pair.create(findViewById<View>(R.id.vocabText), "textTransition2"))
                    intent.putExtra("filter_short_name", "Vocab")
                    intent.putExtra("filterID", 3)
                    intent.putExtra("filterOrder", 2)
                    startActivity(intent, options.toBundle())
                }
                true
            } else false
        }
        (findCachedViewById(R.id.writingButton) as ImageView).setOnTouchListener { v, event ->
            v.buildDrawingCache()
            var bmWritingIcon = v.drawingCache
            var bmap = Bitmap.createBitmap(bmWritingIcon)
            var pixel = 0
            try { pixel = bmap.getPixel(event.x.toInt(), event.y.toInt()) } catch (e: Exception) {}
            // Same logic again, with transition suffix 3 and the writing extras.
            if (pixel != 0) {
                if (event.action == MotionEvent.ACTION_UP && categoryClickEnabled) {
                    categoryClickEnabled = false
                    delayedClick.subscribe { categoryClickEnabled = true }
                    var intent = Intent(this, CategoriesActivity::class.java)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById<View>(R.id.writingIcon), "iconTransition3"), Pair.create(findViewById<View>(R.id.writingText), "textTransition3"))
                    intent.putExtra("filter_short_name", "Writing")
                    intent.putExtra("filterID", 2)
                    intent.putExtra("filterOrder", 3)
                    startActivity(intent, options.toBundle())
                }
                true
            } else false
        }
        // Started last; the query runs on an io thread and its result is posted to the main
        // thread, so the paywall can only open after onCreate has returned.
        checkSubscriptionExpiry()
    }

    private fun checkSubscriptionExpiry() {
        // fromCallable defers the expiry query until subscription. The result comes back on the
        // main thread because openPaywall starts an activity.
        val o = Observable.fromCallable(Callable<Boolean> { SQLiteHandler.getInstance(this).checkPurchaseExpired() })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        o.subscribeBy(onNext = { subscriptionExpired ->
            if (subscriptionExpired) {
                // An expired purchase opens the paywall and reports the user as unpaid through
                // IntercomHelper; an unexpired result does nothing.
                openPaywall()
                IntercomHelper.setPaidUser(false)
            }
        })
    }

    private fun checkAppVersion() {
        var responseData = JSONObject(SessionStore.getCachedResponse(this))
        // A missing "success" reads as 0; values other than 0 to 3 match no branch and show
        // nothing.
        var versionStatus = responseData.optInt("success", 0)
        when (versionStatus) {
            // Only status 0 can lead to the review prompt.
            0 -> if (shouldPromptReview()) showEnjoyDialog()
            1 -> {
                var messageData = responseData.optString("message", resources.getString(R.string.new_version_is_available))
                showUpdateDialog(messageData)
            }
            2 -> {
                // The default "</h>" splits into two empty parts, so both title and description
                // fall back to resource strings. For example, "Old build</h>Please update" gives
                // title "Old build" and description "Please update", while "Old build" alone keeps
                // that title with the default description.
                var messageData = responseData.optString("message", "</h>")
                // Title and description are separated by "</h>"
                val msgArray = messageData.split("</h>")
                val title: String = if (msgArray.isEmpty() || msgArray[0] == "") resources.getString(R.string.this_version_deprecated_title)
                else msgArray[0]
                val description: String = if (msgArray.size <= 1 || msgArray[1] == "") resources.getString(R.string.this_version_deprecated_content)
                else msgArray[1]
                showDeprecatedDialog(title, description)
            }
            3 -> {
                var messageData = responseData.optString("message", AppConfig.defaultErrorMessageBlock)
                showBlockedAccountDialog(messageData)
            }
        }
    }

    /**
     * Checks run in order: permanent cap, 30-day gap, prompt count, then action count. For
     * example, a prompt count of 7, a last prompt 40 days ago and 20 actions give true, while 21
     * actions give false.
     */
    private fun shouldPromptReview(): Boolean {
        val prefStore = AppPreferences(this)
        // 14 is the value showRateDialog writes when the user agrees to rate, so after that this
        // check ends every later prompt.
        if (prefStore.getInt(AppConfig.RATE_PROMPT_COUNT_KEY, 0) >= 14) return false
        // With no stored time the default 0 is the epoch, so the 30-day gap is met before the
        // first prompt.
        val lastPromptTime = Date(prefStore.getLong(AppConfig.LAST_PROMPT_TIME_KEY, 0L))
        val currentTime = Date()
        // At least 30 days since the last prompt
        if (((currentTime.time / 1000) - (lastPromptTime.time / 1000)) < 2592000) return false
        // A missing count, as before the first launch is counted, reads as 0.
        val promptCount = prefStore.getInt(AppConfig.PROMPT_COUNT_KEY, 0)
        // Zero is excluded because 0 % 15 == 0; counts of 15, 30 or 45 return true without
        // querying the database.
        if (promptCount != 0 && promptCount % 15 == 0) return true
        val actionsCount = SQLiteHandler.getInstance(this).countActionsTaken()
        // Zero actions is excluded the same way; 10, 20 or 30 actions qualify.
        return (actionsCount != 0 && actionsCount % 10 == 0)
    }

    private fun showBlockedAccountDialog(message: String) {
        // Unpurchased content is removed before the dialog appears, so this happens even if the
        // user never responds.
        SQLiteHandler.getInstance(this).removeUnpurchasedContent()
        val dialog = DrillDialog(this, resources.getString(R.string.this_account_has), message, "", "", resources.getString(R.string.contact_support), R.drawable.blocked_account, false)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setListener { which ->
            when (which) {
                // A value of 2 opens the Intercom messenger so the user can reach support; other
                // values do nothing here.
                2 -> Intercom.client().displayMessenger()
            }
        }
        dialog.show()
        // Fills the screen in both directions, unlike the other dialogs, which wrap their height.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Cancelling closes every activity in this task, so backing out leaves the app instead of
        // returning to the home screen.
        dialog.setOnCancelListener { finishAffinity() }
    }

    private fun showDeprecatedDialog(title: String, description: String) {
        var dialog = DrillDialog(this, title, description, "", "", resources.getString(R.string.update_to_latest_version), R.drawable.ic_deprecated, true)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setListener { which ->
            when (which) {
                // A value of 2 sends the user to the store listing to update.
                2 -> openStoreListing()
            }
        }
        dialog.show()
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // As with the blocked dialog, cancelling ends the whole task.
        dialog.setOnCancelListener { finishAffinity() }
    }

    private fun openPaywall() {
        var intent = Intent(this, PaywallActivity::class.java)
        // Marks this paywall launch as caused by an expired purchase.
        intent.putExtra("isExpired", true)
        startActivityForResult(intent, PAYWALL_REQUEST)
        overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out)
    }

    private fun showEnjoyDialog() {
        // The time is saved before the dialog shows, so even dismissing it restarts the 30-day
        // wait in shouldPromptReview.
        AppPreferences(this).put(AppConfig.LAST_PROMPT_TIME_KEY, System.currentTimeMillis())
        val dialog = DrillDialog(this, "Are you enjoying GREMax?", AppConfig.DIALOG_DESCRIPTION, "No I'm not", "", "Yes I am", R.drawable.ic_logo_circle, false)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // 0 opens the Intercom messenger and 2 moves on to the rating question; every value then
        // dismisses this dialog.
        dialog.setListener { which ->
            when (which) {
                0 -> Intercom.client().displayMessenger()
                2 -> showRateDialog()
            }
            dialog.dismiss()
        }
        // Tapping outside or pressing back just closes it; no cancel listener is set, so nothing
        // else is recorded.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun showRateDialog() {
        val dialog = DrillDialog(this, "Will you rate us on Play Store?", AppConfig.DIALOG_DESCRIPTION, "Not right now", "", "Sure, take me there", R.drawable.ic_logo_circle, false)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setListener { which ->
            when (which) {
                2 -> {
                    // Writing 14 reaches the cap checked in shouldPromptReview and stops all later
                    // review prompts. Declining leaves the count as it was, so the prompt can
                    // return after another 30 days.
                    AppPreferences(this@HomeScreen).put(AppConfig.RATE_PROMPT_COUNT_KEY, 14)
                    openStoreListing()
                }
            }
            dialog.dismiss()
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    private fun showUpdateDialog(message: String) {
        val logo = resources.getDrawable(R.drawable.ic_logo_circle)
        // The popup is attached to the root layout, and a callback value of 0 opens the store
        // listing.
        val topPopup = TopPopup(this, logo, message, findCachedViewById(R.id.rl_root) as RelativeLayout) { which ->
            when (which) {
                0 -> openStoreListing()
            }
        }
        topPopup.show()
    }

    private fun openStoreListing() {
        val appPackageName: String = packageName
        // The market: URI needs a store app. Without one, startActivity throws
        // ActivityNotFoundException and the web store page is opened instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    override fun onBackPressed() {
        // An OK result with an empty Intent is set before finishing, so a caller that started this
        // screen for a result receives RESULT_OK.
        setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

}
